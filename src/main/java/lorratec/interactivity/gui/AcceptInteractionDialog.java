/*
 * Asks the local user whether to accept an interaction request, showing the given message with
 * Start and Cancel buttons. initDialog rebuilds the button row and adds a Minimize & Start button
 * only when some Viewer is showing. That button minimises the viewers through the InteractiveSlave
 * singleton and then clicks Start. validateInput accepts in every case.
 */
package lorratec.interactivity.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.ViewerManager;
import lorratec.interactivity.tmr.InteractiveSlave;
import lorratec.om.Viewer;
import lorratec.util.Language;

public class AcceptInteractionDialog extends AbstractOkCancelDialog
{
	private	JButton	bMinimizeAndStart	= new JButton(Language.translate("Minimize & Start"));
	private	String	message				= "Interaction request";

	public AcceptInteractionDialog(Frame owner, String title, String message)
	{
		super(owner, title);
		this.message = message;
	}

	protected void initDialog()
	{
		super.initDialog();
		super.getMainPanel().setLayout(new BorderLayout());
		super.getMainPanel().add(new JLabel(message+"\n "+Language.translate("Do you accept ?")), BorderLayout.CENTER);
		getOkButton().setText(Language.translate("Start"));
		bMinimizeAndStart.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Minimises first, then reuses Start's click handling so both buttons close the
				// dialog the same way.
				InteractiveSlave.getInstance().setViewersMinimization();
				AcceptInteractionDialog.this.getOkButton().doClick();
			}
		});

		// Cleared so the buttons are re-added in this order: optional minimise, Start, Cancel.
		getButtonPanel().removeAll();
		List<Viewer> vList = ViewerManager.getViewerList();
		// opened Viewer
		boolean openViewer = false;
		for (Viewer viewer : vList)
			if (viewer.isShowing())
				openViewer = true;
		if (openViewer)
			getButtonPanel().add(bMinimizeAndStart);
		getButtonPanel().add(getOkButton());
		getButtonPanel().add(getCancelButton());

		pack();
		getOkButton().requestFocusInWindow();
	}

	protected boolean validateInput()
	{
		return true;
	}
}
