/*
 * Shows a dialog with three password fields (old, new, and new again), arranged as a column of
 * labels beside a column of fields. The title names the current user's displayed identification.
 * When validateInput runs, it copies all three fields into strings and stores the new and old
 * values for the getters. It rejects an empty new password, or a repeat that does not match, by
 * throwing an Exception whose message is two translated lines joined by a newline.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * A dialog that shows a dialog to change the user password
 * 
 */
public class ChangePassword extends AbstractDialogOld {
    /**
     * Created in buildTheGUI; null until the constructor has run it.
     */
    private JPasswordField oldPasswordText = null;
    private JPasswordField passwordText = null;
    private JPasswordField passwordTwiceText = null;
    /**
     * Set only by validateInput, and set even when validation then throws, so the getters return
     * null before the first validation.
     */
    private String newPassword;
    private String oldPassword;

    /**
     * Constructor
     * 
     * @param owner
     */
    public ChangePassword(JFrame owner) {
        // buildTheGUI later replaces this generic title with one that names the user.
        super(owner, Language.translate("Change Password"));
        // Runs before buildTheGUI, which fills the panel returned by getMainPanel.
        buildMainPane();
        buildTheGUI();
    }

    /**
     * Proprety getter
     * 
     * @return the new password
     */
    public String getNewPassword() {
        return newPassword;
    }

    /**
     * Proprety getter
     * 
     * @return the old password
     */
    public String getOldPassword() {
        return oldPassword;
    }

    private void buildTheGUI() {
        JPanel mainPanel = this.getMainPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BorderLayout());
        JPanel labelPane = new JPanel();
        // Zero rows and one column means any number of rows in a single column with 5-pixel gaps;
        // both panes receive three components, so each label lines up with its field.
        labelPane.setLayout(new GridLayout(0, 1, 5, 5));
        JPanel fieldPane = new JPanel();
        fieldPane.setLayout(new GridLayout(0, 1, 5, 5));
        String displayedUserIdentification = thisLorratecApplication.getUserIdentification()
                .getDisplayedUserIdentification();

        // The {0} placeholder is filled with the displayed user identification.
        this.setTitle(Language.translateMessage("Change password for {0}", displayedUserIdentification));
        JLabel oldPasswordLabel = new JLabel(Language.translate("Old password"));
        labelPane.add(oldPasswordLabel);
        // The old-password field keeps the default echo character, while both new-password fields
        // set '*' explicitly.
        oldPasswordText = new JPasswordField(15);
        oldPasswordLabel.setLabelFor(oldPasswordText);
        fieldPane.add(oldPasswordText);

        JLabel passwordLabel = new JLabel(Language.translate("New password"));
        labelPane.add(passwordLabel);
        passwordText = new JPasswordField(15);
        passwordText.setEchoChar('*');
        passwordLabel.setLabelFor(passwordText);
        fieldPane.add(passwordText);

        JLabel passwordTwiceLabel = new JLabel(Language.translate("New password (once again)"));
        labelPane.add(passwordTwiceLabel);
        passwordTwiceText = new JPasswordField(15);
        passwordTwiceText.setEchoChar('*');
        passwordTwiceLabel.setLabelFor(passwordTwiceText);
        fieldPane.add(passwordTwiceText);
        mainPanel.add(labelPane, BorderLayout.WEST);
        mainPanel.add(fieldPane, BorderLayout.CENTER);
        // Sizes the dialog to the preferred size of the 15-column fields and their labels.
        pack();
    }

    /**
     * Checks that the new password is not empty and was typed twice the same
     */
    @Override
    protected boolean validateInput() throws Exception {
        // getPassword returns a char array, which String.valueOf turns into a String; an empty
        // field gives "".
        newPassword = String.valueOf(this.passwordText.getPassword());
        String newPwd2 = String.valueOf(this.passwordTwiceText.getPassword());
        oldPassword = String.valueOf(this.oldPasswordText.getPassword());

        // On an empty new password, focus moves to the new-password field before the exception is
        // thrown.
        if (newPassword.isEmpty()) {
            passwordText.requestFocus();
            throw new Exception(Language.translate("The password may not be empty") + "\n"
                    + Language.translate("Check the spelling of your password"));
        }
        // Exact, case-sensitive comparison, so "Secret1" and "secret1" are rejected; focus is not
        // moved in this case.
        if (!newPassword.equals(newPwd2)) {
            throw new Exception(
                    Language.translate("The two occurencies of the new password are not the same") + "\n"
                            + Language.translate("Check the spelling of your password"));
        }
        return true;
    }
}
