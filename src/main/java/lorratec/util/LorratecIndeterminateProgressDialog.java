/*
 * Shows a fixed message above a progress bar in indeterminate mode, for work whose length is
 * unknown. The constructors only store the message, which initDialog lays out in the main panel.
 */
package lorratec.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;

public class LorratecIndeterminateProgressDialog extends AbstractDialog {

	protected String msg;

	public LorratecIndeterminateProgressDialog(Frame owner, String title, String msg) {
		super(owner, title);
		this.msg = msg;
	}

	public LorratecIndeterminateProgressDialog(Dialog owner, String title, String msg) {
		super(owner, title);
		this.msg = msg;
	}

	@Override
	protected void initDialog() {
		JPanel content = getMainPanel();
		content.setLayout(new GridBagLayout());
		JLabel label = new JLabel(msg);
		GBC gbc;
		gbc = new GBC(0, 0).setWeight(1, 0).setInsets(10, 10, 10, 10);
		content.add(label, gbc);

		JProgressBar jProgressBar = new JProgressBar(0, 100);
		jProgressBar.setIndeterminate(true);
		// Row 0 holds the label with no vertical weight, so row 1 takes all extra height. The bar
		// stretches only horizontally, and its 0 to 100 range plays no part while it is
		// indeterminate.
		gbc = new GBC(0, 1).setWeight(1, 1).setInsets(20, 10, 20, 10).setFill(GridBagConstraints.HORIZONTAL);
		content.add(jProgressBar, gbc);

	}

}
