/*
 * Reports which filmer destination actions succeeded and which failed after a send, and offers to
 * retry. The map given to the constructor is read once to build a two-column grid with one row per
 * action: the status on the left and the action's formatted description on the right. The OK
 * button is labelled Retry and is always accepted.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.om.FilmerDestinationAction;
import lorratec.util.Language;

public class FilmerSendErrorDialog extends AbstractOkCancelDialog {

	HashMap<FilmerDestinationAction, Boolean> actions;

	public FilmerSendErrorDialog(Frame owner, HashMap<FilmerDestinationAction, Boolean> actions) {
		super(owner, Language.translate("Error while sending from filmer"), Language.translate("Retry"));
		this.actions = actions;
		constructDialog();
		// The content is added after constructDialog, and pack then sizes the window to fit it.
		constructGui();
		pack();
	}

	private void constructGui() {
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		String subtitleText = String.format("<html><div style=line-height:1.6>%s</div></html>", Language.translate("Some of the actions failed.")
				+ Language.translate("Please find hereunder the list of actions and their status.") + "<br>" + Language.translate("Click on retry to retry the failed action(s).") +

		"<br>"
				+ Language.translate("To retry with other destination(s), click on cancel and choose another preset."));

		JLabel subtitle = new JLabel(subtitleText);
		subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(subtitle);

		mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
		// An empty label adds one more line of spacing below the rigid gap.
		mainPanel.add(new JLabel(""));

		// Zero rows with two columns lets the grid grow by one row per action; the row order
		// follows the HashMap's iteration order, which is not guaranteed.
		JPanel statusPanel = new JPanel(new GridLayout(0, 2));
		statusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		for (FilmerDestinationAction action : actions.keySet()) {
			// Values are unboxed here, so every key must map to a non-null Boolean; failures are
			// shown in bold.
			if (actions.get(action) == true) {
				statusPanel.add(new JLabel(Language.translate("SUCCESS")));
			} else {
				statusPanel.add(new JLabel("<html><div style=line-height:1.6><b>" + Language.translate("FAILURE") + "</b></div></html>"));
			}

			statusPanel.add(new JLabel(String.format("<html><div style=line-height:1.6>%s</div></html>", action.toStringFormatted())));
		}
		mainPanel.add(statusPanel);
	}

	@Override
	protected boolean validateInput() throws Exception {
		// There is nothing to check, so Retry is always accepted.
		return true;
	}

}
