/*
 * Forward dialog in which the receivers are picked through a `ChooseAUser` window opened from a
 * button placed in the inherited receivers panel. Whatever that window returns replaces the
 * inherited recipients list.
 */
package lorratec.awt.forward;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import lorratec.awt.ImageIconManager;
import lorratec.entity.tmr.DMManager;
import lorratec.util.Language;

public class ForwardToUsersDialog extends ForwardDialog {
	public ForwardToUsersDialog(DMManager dmmP, JFrame parent) {
		super(dmmP, parent, Language.translate("Forward selected document(s)"), ImageIconManager.getInstance().retrieveDefaultIcon("forward_32.png"));

		// GUI building
		buildGUI();
	}

	private void buildGUI() {
		getChooseReceiversPanel().setLayout(new FlowLayout(FlowLayout.LEFT));

		JLabel label = new JLabel(Language.translate("Destination(s)") + " :");
		getChooseReceiversPanel().add(label);
		JButton chooseReceivers = new JButton(Language.translate("Choose receivers"));
		chooseReceivers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseReceivers_Action(e);
			}
		});
		getChooseReceiversPanel().add(chooseReceivers);
	}

	/**
	 * Passes the current recipients to the chooser and reads its address list back once
	 * `setVisible` returns. The dialog is then disposed, so each click builds a fresh chooser.
	 */
	private void chooseReceivers_Action(ActionEvent event) {
		ChooseAUser cau = new ChooseAUser(getParentFrame(), recipients);
		cau.setVisible(true);
		recipients = cau.getAddress();
		cau.dispose();
	}

}
