/*
 * Prints the current image by passing command code 3 to the window's addACommand, bound to the
 * platform menu-shortcut key plus P.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Print the current image
 * 
 * @see ImageWindow#addACommand(int)
 */
public class PrintAction extends ImageWindowAction {

	public PrintAction(ImageWindow iw) {
		super(iw, "Print", Language.translate("Paper (Print on paper)"),
				"print_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().addACommand(3);
	}

	@Override
	public boolean isValid() {
		// Offered only when the printPermission property equals exactly "yes"; the comparison is
		// case-sensitive, so "Yes" or "true" hide the action.
		return thisLorratecApplication.getProperties("printPermission")
				.compareTo("yes") == 0;
	}

	@Override
	public boolean isActionEnabled() {
		// Greyed out until the window has finished decompressing its images, so printing never
		// starts on partial data.
		return getImageWindow().isDecompressionFinished();
	}
}
