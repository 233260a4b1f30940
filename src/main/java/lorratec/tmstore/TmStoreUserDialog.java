/*
 * Modal dialog that collects the user's name, email and consent before giving access to the TM
 * Store. The constructor reads the current session's user and site, then lays out read-only site
 * and login rows, editable name and email fields, a consent text and an agreement checkbox. OK
 * stays disabled until the checkbox is ticked. onOk validates both fields, puts the edited values
 * on a new user object and sends it through TmStoreManager on a SwingWorker. A true result opens
 * the store and a false one shows an error, and in both cases the dialog then closes.
 */
package lorratec.tmstore;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.profile.entityProfile;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogCommon;

public class TmStoreUserDialog extends JDialog {

    protected final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Kept so the dialog can be positioned relative to its owner after layout.
     */
    private JFrame parentFrame;

    /**
     * userInstance and siteName are filled from the current session in the constructor; without a
     * session both stay null.
     */
    private UserInstance userInstance;

    private String siteName;

    private JTextField mailField;

    private JTextField nameField;
    
    private JButton okButton;

    /**
     * Its selection enables OK and is also sent with the update as the consent flag.
     */
    private JCheckBox agreeBox;


    public TmStoreUserDialog(JFrame parentFrame) {

        // Passing true makes the dialog modal, so the caller's setVisible(true) blocks until the
        // dialog is hidden or disposed.
        super(parentFrame, true);
        this.parentFrame = parentFrame;

        ClientSession session = ClientSessionManager.getCurrentSession();

        if (session != null) {
            userInstance = session.getUserInstance();
            // The site shown is derived from the session's server name, not entered by the user.
            siteName = entityProfile.getHospitalNameFromTmAddress(session.getServerName());
        }

        buildTheGui();
    }

    private void buildTheGui() {

        // Closing through the window frame only disposes the dialog; no update is sent.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {

                Object object = event.getSource();
                if (object == TmStoreUserDialog.this) {
                    dispose();
                }
            }
        });
        setTitle("TM-Store");
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Create title banner
        JLabel title = new JLabel("TM-Store : " + Language.translate("User profile creation"),
                ImageIconManager.getInstance().retrieveDefaultIcon("tmstore_32.png"), SwingConstants.CENTER);
        title.setHorizontalAlignment(SwingConstants.LEFT);
        title.setIconTextGap(15);
        title.setFont(title.getFont().deriveFont(20f).deriveFont(Font.BOLD));
        title.setOpaque(true);
        title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
        title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
        title.setBorder(new EmptyBorder(5, 5, 5, 5));
        GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GBC.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL)
                .setSpan(2, 1);
        contentPane.add(title, gbc);

        // Create Site name row
        JLabel siteLabel = new JLabel(Language.translate("Site name") + " :");
        gbc = new GBC(0, 1).setWeight(0.1, 0).setAnchor(GBC.LINE_START).setInsets(10, 30, 0, 10);
        contentPane.add(siteLabel, gbc);
        JLabel siteValue = new JLabel(siteName);
        siteValue.setFont(siteValue.getFont().deriveFont(Font.BOLD));
        gbc = new GBC(1, 1).setWeight(0.9, 0).setAnchor(GBC.LINE_START).setInsets(10, 0, 0, 10);
        contentPane.add(siteValue, gbc);

        // Create login row
        JLabel loginLabel = new JLabel(Language.translate("Login") + " :");
        gbc = new GBC(0, 2).setWeight(0.1, 0).setAnchor(GBC.LINE_START).setInsets(10, 30, 0, 10);
        contentPane.add(loginLabel, gbc);
        JLabel loginValue = new JLabel(userInstance.getLogin());
        loginValue.setFont(siteValue.getFont().deriveFont(Font.BOLD));
        gbc = new GBC(1, 2).setWeight(0.9, 0).setAnchor(GBC.LINE_START).setInsets(10, 0, 0, 10);
        contentPane.add(loginValue, gbc);

        // Create name row
        JLabel nameLabel = new JLabel(Language.translate("User name") + " :");
        gbc = new GBC(0, 3).setWeight(0.1, 0).setAnchor(GBC.LINE_START).setInsets(10, 30, 0, 10);
        contentPane.add(nameLabel, gbc);
        // Name and email are prefilled from the session user, so the user only has to correct
        // them.
        nameField = new JTextField(userInstance.getName());
        gbc = new GBC(1, 3).setWeight(0.9, 0).setAnchor(GBC.LINE_START).setInsets(10, 0, 0, 30).setFill(GBC.HORIZONTAL);
        contentPane.add(nameField, gbc);

        // Create mail row
        JLabel emailLabel = new JLabel(Language.translate("Email") + " :");
        gbc = new GBC(0, 4).setWeight(0.1, 0).setAnchor(GBC.LINE_START).setInsets(10, 30, 0, 10);
        contentPane.add(emailLabel, gbc);
        mailField = new JTextField(userInstance.getMail());
        gbc = new GBC(1, 4).setWeight(0.9, 0).setAnchor(GBC.LINE_START).setInsets(10, 0, 0, 30).setFill(GBC.HORIZONTAL);
        contentPane.add(mailField, gbc);


        // The consent wording comes from getConsentMessage, possibly from a localized text file;
        // the area is read-only and wraps on word boundaries.
        JTextArea textConscent = new JTextArea(getConsentMessage());
        textConscent.setWrapStyleWord(true);
        textConscent.setLineWrap(true);
        textConscent.setBorder(null);
        textConscent.setEditable(false);

        gbc = new GBC(0, 5).setSpan(2, 1).setWeight(1.0, 0.1).setAnchor(GBC.LINE_END).setInsets(50, 30, 0, 30).setFill(GBC.BOTH);
        contentPane.add(textConscent, gbc);

        agreeBox = new JCheckBox(Language.translate("I agree"));

        // Each toggle of the box re-evaluates the OK button through onAgree.
        agreeBox.addActionListener(event -> onAgree());
        agreeBox.requestFocus();

        gbc = new GBC(0, 6).setSpan(2, 1).setWeight(1.0, 0.9).setAnchor(GBC.FIRST_LINE_END).setInsets(10, 0, 0, 30);
        contentPane.add(agreeBox, gbc);

        // ------- Create OK and Cancel buttons panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        gbc = new GBC(0, 7).setWeight(1, 0).setFill(GBC.BOTH).setInsets(10).setSpan(2, 1);
        contentPane.add(buttonPanel, gbc);

        // Ok button
        okButton = new JButton(Language.translate("OK"));
        okButton.setPreferredSize(new Dimension(80, 20));
        okButton.addActionListener(event -> onOk());
        // OK starts disabled; only ticking the agreement box enables it.
        okButton.setEnabled(false);
        gbc = new GBC(0, 0).setWeight(1, 1).setAnchor(GBC.LINE_END).setInsets(0, 0, 0, 10);
        buttonPanel.add(okButton, gbc);

        // Cancel button
        JButton cancelButton = new JButton(Language.translate("Cancel"));
        cancelButton.setPreferredSize(new Dimension(80, 20));
        cancelButton.addActionListener(event -> onCancel());
        cancelButton.requestFocus();
        gbc = new GBC(1, 0).setWeight(0, 1).setAnchor(GBC.LINE_END);
        buttonPanel.add(cancelButton, gbc);

        // pack sizes the dialog to its components before it is positioned over the parent frame.
        pack();
        setPreferredSize(new Dimension(500, 600));
        AbstractDialog.positionRelativeToOwner(this, parentFrame);

    }

    /**
     * Enables OK exactly while the box is ticked, so unticking it disables OK again.
     */
    public void onAgree() {
        okButton.setEnabled(agreeBox.isSelected());
    }

    /**
     * Closes without saving; TmStoreAction does not open the store in this case.
     */
    public void onCancel() {

        setVisible(false);
        dispose();
    }

    /**
     * Rejects a name or email that is empty or only whitespace, for example "   ", with a warning
     * and leaves the dialog open; otherwise it sends the update in the background.
     */
    public void onOk() {

        if (StringUtils.isEmpty(nameField.getText()) || StringUtils.isBlank(nameField.getText())) {
            LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("Your name must be provided"),
                    this, LorratecDialogCommon.ICON_WARNING);
        }
        else if (StringUtils.isEmpty(mailField.getText()) || StringUtils.isBlank(mailField.getText())) {
            LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("Your email must be provided"),
                    this, LorratecDialogCommon.ICON_WARNING);
        }
        else {
            // The edited name and email are set on a new UserInstance built from the session user,
            // rather than on the session user itself.
            UserInstance modifiedUser = new UserInstance(userInstance);
            modifiedUser.setName(nameField.getText());
            modifiedUser.setMail(mailField.getText());

            // doInBackground runs the update off the event dispatch thread; done runs back on the
            // event dispatch thread, where dialogs and the store can be opened.
            SwingWorker swingWorker = new SwingWorker<Boolean, Object>() {

                @Override
                protected Boolean doInBackground() throws Exception {

                    // Yields true only when TmStoreManager reports a successful update; an
                    // exception thrown here surfaces from get() in done.
                    return TmStoreManager.getInstance().updateUserInformation(modifiedUser, agreeBox.isSelected());
                }

                @Override
                protected void done() {

                    try {
                        // If the background call threw, get() throws and the catch ignores it; the
                        // close calls below are then skipped and the dialog stays open.
                        boolean result = get();
                        if (result) {
                            TmStoreManager.getInstance().openTmStore();
                        }
                        else {
                            LorratecDialog.okDialog(Language.translate("Warning"),
                                    Language.translate("A problem occurs, try again later"), TmStoreUserDialog.this,
                                    LorratecDialog.ICON_ERROR);
                        }
                        // This is reached for both true and false results, so the dialog closes
                        // after the store is opened or the error dialog is shown.
                        setVisible(false);
                        dispose();
                    } catch (Exception ex) {
                        // Nothing to do here
                    }

                }
            };
            swingWorker.execute();

        }

    }

    /**
     * Builds localBasePath/data/UserConsent_<code>.txt, where code is the current language's
     * translation of "EN", and tries UserConsent_EN.txt if that file is missing. The trimmed UTF-8
     * content of a found file replaces the default translated question unless the file is empty; a
     * missing file or a read error keeps the default.
     */
    private static String getConsentMessage() {

        String message = Language
                .translate("Do you agree to share your personal information with Lorratec to access to the TM-Store?");
        // For example, a language whose translation of "EN" is "FR" reads UserConsent_FR.txt.
        String language = Language.translate("EN");
        String path = thisLorratecApplication.getAbsolutePathProperty("localBasePath") + File.separator + "data" + File.separator +
                "UserConsent" + "_" + language + ".txt";
        File file = new File(path);
        try {
            if (file.exists()) {
                try (InputStream is = new FileInputStream(file)) {
                    String fileMessage = IOUtils.toString(is, Charset.forName("UTF-8"));
                    // An empty localized file keeps the default text and does not fall back to the
                    // English file.
                    message = StringUtils.isNotEmpty(fileMessage) ? fileMessage.trim() : message;
                }
            }
            else {
                path = thisLorratecApplication.getAbsolutePathProperty("localBasePath") + File.separator + "data" +
                        File.separator + "UserConsent" + "_" + "EN" + ".txt";
                file = new File(path);
                if (file.exists()) {
                    try (InputStream is = new FileInputStream(file)) {
                        String fileMessage = IOUtils.toString(is, Charset.forName("UTF-8"));
                        message = StringUtils.isNotEmpty(fileMessage) ? fileMessage.trim() : message;
                    }
                }
            }

        } catch (IOException e) {
            // Read failures are logged with the path that was tried, and the default message is
            // returned.
            LOGGER.error("Unable to load the content of the file " + path, e);
        }
        return message;
    }
}
