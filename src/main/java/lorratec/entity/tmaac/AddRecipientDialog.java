package lorratec.entity.tmaac;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;

import lorratec.db.UserParam;
import lorratec.util.Language;
import lorratec.util.userManager;

/**
 * Modal dialog that lists every known user and sends the chosen users' addresses to both the TMAAC
 * side and the TMAA side.
 */
class AddRecipientDialog extends JDialog {

	private static final long serialVersionUID = 7303528994437915681L;
	
	private final JButton addButton = new JButton(Language.translate("Add selected recipients"));
	private final DefaultListModel userListModel = new DefaultListModel();
	private final JList userList = new JList();
	private final userManager userManagerInstance = userManager.getDefaultInstance();
	/** The users as listed; a reload gives userManager a new list, so the rows stay in step with this one */
	private final List shownUsers = userManagerInstance.getUsers();
	@SuppressWarnings("rawtypes")
	private String selectedRecipients[] = new String[0];

	AddRecipientDialog(final TMAACGui referenceFrame) {
		super(referenceFrame, true);
		setTitle(Language.translate("Choose a recipient"));
		userList.setModel(userListModel);
		// Each row shows the user name only, and the row index is resolved back to its user in
		// the list shown when Add is pressed.
		for (int i = 0; i < shownUsers.size(); i++) {
			userListModel.addElement(((UserParam) shownUsers.get(i)).getName());
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(userList, BorderLayout.CENTER);
		getContentPane().add(addButton, BorderLayout.SOUTH);
		pack();
		addButton.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			public void actionPerformed(final ActionEvent e) {
				readSelectedRecipients();
				// Both calls receive the same array and filter list. Tmaac is updated before Tmaa.
				referenceFrame.addRecipientsInTmaac(selectedRecipients, referenceFrame.getFilterInstancesToUpdate());
				referenceFrame.addRecipientsInTmaa(selectedRecipients, referenceFrame.getFilterInstancesToUpdate());
			}
		});
		// Releases the dialog's resources once it closes.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(final WindowEvent e) {
				dispose();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void readSelectedRecipients() {
		final int[] selectedIndices = userList.getSelectedIndices();
		final Vector recipients = new Vector();
		for (int i = 0; i < selectedIndices.length; i++) {
			final UserParam userParam = (UserParam) shownUsers.get(selectedIndices[i]);
			// Comma-separated addresses give one recipient each, as userManager.findUser splits them.
			final StringTokenizer addresses = new StringTokenizer(userParam.getTmAddress(), ",");
			while (addresses.hasMoreTokens()) {
				recipients.addElement(addresses.nextToken());
			}
		}
		selectedRecipients = new String[recipients.size()];
		for (int i = 0; i < recipients.size(); i++) {
			selectedRecipients[i] = (String) recipients.elementAt(i);
		}
	}

}
