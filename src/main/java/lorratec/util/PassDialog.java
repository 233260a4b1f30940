/*
 * Modal login dialog that collects a user name, a password and, for some installations, a location
 * choice between "On site" and "At home". The constructor lays out labels and fields in a grid
 * inside mainPanel, with the buttons and an initially empty server caption beneath them. OK, plain
 * Enter in the password field and Cancel or Escape set the public finish and result flags and
 * dispose the dialog. Callers then read the entries back through the getters. A static last user
 * name is shared by every instance: OK stores it, and showing the dialog copies it into an empty
 * name field. setVisible always does its work on the event dispatch thread.
 */
package lorratec.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorratec.awt.AbstractDialog;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;

/**
 * Login dialog.
 */
public class PassDialog extends JDialog {

    /**
     * Scales the preferred height of both text fields: for example, a default height of 20 pixels
     * becomes (int)(20 * 1.15) = 23.
     */
    private static final float FONT_RESIZE_FACTOR = 1.15f;

    /**
     * Only onOK and onCancel set finish and result: both set finish to true, and only onOK sets
     * result to true.
     */
    public boolean finish = false;
    public boolean result = false;
    private JPanel mainPanel = null;
    private JPanel buttonsPanel = null;
    private JLabel nameLabel = null;
    private JLabel passwordLabel = null;
    private JLabel connectionLabel = null;
    // as title
    private JLabel serverLabel = null;
    private JTextField nameText = null;
    private JPasswordField passwordText = null;
    private JComboBox connectionText = null;
    private JButton buttonOK = null;
    private JButton buttonCancel = null;
    private MyKeyboardAdapter keyboardAdapter = null;
    private MyActionListener actionListener = null;
    /**
     * Static, so it is shared by all dialogs. onOK and setLastTypedUserName write it,
     * resetLastTypedUserName clears it, and setVisible(true) uses it to prefill an empty name
     * field.
     */
    private static String lastTypedUserName = null;

    public PassDialog(Frame parent) {
        // The title is the translated "Authentication", with the "epr.extraLoginTitleText"
        // property appended in EPR mode. The final true makes the dialog modal.
        super(parent, Language.translate("Authentication") + (TMRCommander.isEPRMode() ? (" " + thisLorratecApplicationCommon.getProperties("epr.extraLoginTitleText", "")) : ""), true);

        Dimension d = null;

        // Each listener is a single instance shared by several components, and it is created
        // before those components so it can be registered as they are built.
        keyboardAdapter = new MyKeyboardAdapter();
        actionListener = new MyActionListener();
//- Create main gridbagpanel to lay out the components
        GridBagLayout gbl = new GridBagLayout();
        // The content pane holds only mainPanel, placed at cell (1,1) and filling it; every
        // visible control lives inside mainPanel.
        getContentPane().setLayout(gbl);
        GridBagConstraints cMain = new GridBagConstraints();
        cMain.gridheight = 1;
        cMain.gridwidth = 1;
        cMain.gridx = 1;
        cMain.gridy = 1;
        cMain.anchor = GridBagConstraints.NORTH;
        cMain.fill = GridBagConstraints.BOTH;
        mainPanel = new JPanel();
        GridBagLayout gblMain = new GridBagLayout();
        mainPanel.setLayout(gblMain);
        // A single constraints object is reused for every cell, so gridx, gridwidth and insets
        // carry over until a later block overrides them. For example, gridx stays 1 for all three
        // labels and switches to 2 only at the name field.
        GridBagConstraints c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;

        //
        // Name
        //
        c.gridx = 1;
        // Only the first row gets a top inset of 10; the rows below use 0, so the spacing between
        // rows comes from the bottom insets.
        c.insets = new Insets(10, 20, 10, 10);
        c.gridy = 1;
        c.gridwidth = 1;
        nameLabel = new JLabel(Language.translate("Name") + ":");
        gblMain.setConstraints(nameLabel, c);
        mainPanel.add(nameLabel);

        //
        // Password
        //
        passwordLabel = new JLabel(Language.translate("Password") + ":");
        c.gridy = 2;
        c.insets = new Insets(0, 20, 10, 10);
        gblMain.setConstraints(passwordLabel, c);
        mainPanel.add(passwordLabel);

        //
        // Connection
        //
        boolean displayConnection = !thisLorratecApplication.getBooleanProperty("TMHome", false);
        // The location row is shown only when the "TMHome" property is false and the instance is
        // TMR or bigger.
        displayConnection = displayConnection && thisLorratecApplication.isCurrentInstanceTMRorBigger();

        connectionLabel = new JLabel(Language.translate("Location") + ":");
        c.gridy = 3;
        c.insets = new Insets(0, 20, 10, 10);
        gblMain.setConstraints(connectionLabel, c);
        // The label is always created and constrained but added only when the row is shown;
        // isTmHomeUser still reads the combo when the row is hidden.
        if (displayConnection) {
            mainPanel.add(connectionLabel);
        }

        // add text fields, buttons
        //
        // Name
        //
        nameText = new JTextField(10);
        // Increase size of Text components
        nameText.setPreferredSize(new Dimension(nameText.getPreferredSize().width, (int) (nameText.getPreferredSize().height * FONT_RESIZE_FACTOR)));
        // Fields go in column 2, on the same rows as their labels (1 to 3).
        c.gridy = 1;
        c.gridx = 2;
        c.insets = new Insets(10, 20, 10, 20);
        gblMain.setConstraints(nameText, c);
        mainPanel.add(nameText);
        nameText.addKeyListener(keyboardAdapter);

        //
        // Password
        //
        passwordText = new JPasswordField(10);
        // Increase size of Text components
        passwordText.setPreferredSize(new Dimension(passwordText.getPreferredSize().width, (int) (passwordText.getPreferredSize().height * FONT_RESIZE_FACTOR)));
        c.gridy = 2;
        c.insets = new Insets(0, 20, 10, 20);
        gblMain.setConstraints(passwordText, c);
        passwordText.setEchoChar('*');
        // The same key adapter is attached to both fields: plain Enter in the name field moves
        // focus to the password field, and plain Enter in the password field submits.
        passwordText.addKeyListener(keyboardAdapter);
        mainPanel.add(passwordText);

        //
        // Connection
        //
        connectionText = new JComboBox(new String[]{Language.translate("On site"), Language.translate("At home")});
        // Index 1 ("At home") is preselected only when the row is hidden even though the instance
        // is TMR or bigger, that is, when TMHome is true. Trace: TMHome true and TMR gives
        // displayConnection false, so !false && true selects 1. For an instance that is not TMR,
        // the second test is false and index 0 is selected.
        connectionText.setSelectedIndex(!displayConnection && thisLorratecApplication.isCurrentInstanceTMRorBigger() ? 1 : 0);

        c.gridy = 3;
        c.insets = new Insets(0, 20, 10, 20);
        gblMain.setConstraints(connectionText, c);
        // d is never assigned, so null is passed here, and Swing then lets the combo's UI compute
        // these sizes.
        connectionText.setMinimumSize(d);
        connectionText.setPreferredSize(d);
        if (displayConnection) {
            mainPanel.add(connectionText);
        }
        //
        // add main panel to the dialog
        //
        gbl.setConstraints(mainPanel, cMain);
        getContentPane().add(mainPanel);

        //
        // 2) ---- buttons panel ------------------------------------------------------------------------------------------
        //
        // add buttons (ok/cancel)
        buttonsPanel = new JPanel();
        // The buttons are right-aligned with a 10-pixel gap and no vertical gap.
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonOK = new JButton(Language.translate("OK"));
        buttonOK.addActionListener(actionListener);
        buttonOK.setDefaultCapable(true);
        buttonsPanel.add(buttonOK);
        buttonCancel = new JButton(Language.translate("Cancel"));
        buttonCancel.addActionListener(actionListener);
        buttonsPanel.add(buttonCancel);

        // c.gridy is still 3 from the location row, so the buttons go to row 4 in column 2. That
        // row is used even when the location row is hidden, in which case GridBagLayout simply
        // leaves the empty row with no height.
        c.gridy++;
        c.gridx = 2;
        c.insets = new Insets(10, 0, 5, 0);
        gblMain.setConstraints(buttonsPanel, c);
        mainPanel.add(buttonsPanel);

        //
        // 3) ---- server login panel ------------------------------------------------------------------------------------------
        //
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = 1;
        // The server caption sits in row 5 under the buttons and stays empty until setServer gives
        // it text.
        c.gridy++;
        c.gridx = 2;
        serverLabel = new JLabel();
        serverLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // make serverLabel smaller
        Font titleFont = serverLabel.getFont();
        // The font is italic at 90% of the default size, truncated: a 12-point font becomes
        // (int)10.8 = 10.
        serverLabel.setFont(new Font(titleFont.getName(), Font.ITALIC, (int) (titleFont.getSize() * 0.9)));
        gblMain.setConstraints(serverLabel, c);
        mainPanel.add(serverLabel);

        //
        // add listeners
        //
        AbstractDialog.addEscapeActionListener(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        //
        // pack dialog
        //
        AbstractDialog.equalizeButtonSizes(buttonsPanel);
        pack();
    }

    // ==============================================================================================
    /**
     * Cancel.
     */
    private void onCancel() {
        // Cancel leaves lastTypedUserName untouched, so only a confirmed login changes the
        // remembered name.
        finish = true;
        result = false;
        dispose();
    }

    public void setVisible(boolean visible) {
        // When called off the event dispatch thread, the method re-runs itself on that thread
        // through invokeAndWait. Because the dialog is modal, that call returns only after the
        // dialog has closed.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setVisible(visible);
                    }
                });
            } catch (InterruptedException | InvocationTargetException consumed) {
                System_Out_Display.addSaveError(consumed);
            }
            return;
        }
        // Hiding skips the prefill, the positioning and the focus setup, and calls straight
        // through to JDialog; onOK relies on this path.
        if (!visible) {
            super.setVisible(visible);
            return;
        }
        // The remembered name is filled in only when the field is empty, so a name given earlier
        // through setUserName or forceUserName is kept.
        if ((nameText != null) && ("".equals(nameText.getText())) && (lastTypedUserName != null)) {
            nameText.setText(lastTypedUserName);
        }
        Container owner = getParent();
        // The dialog is centred on its owner only when the owner is a visible Window with a
        // non-zero width and height. Otherwise it is placed relative to the screen.
        if ((owner != null) && (owner instanceof Window) && ((Window) owner).isVisible() && (owner.getBounds().width != 0) && (owner.getBounds().height != 0)) {
            AbstractDialog.positionRelativeToOwner(this, owner);
        } else {
            AbstractDialog.positionRelativeToScreen(this);
        }
        LorratecSwingUtilities.setToFront(this);

        // When the window opens, focus goes to the name field if it is blank after trimming;
        // otherwise it goes to the password field, so a prefilled name lands the user on the
        // password.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if ((nameText != null) && (nameText.getText().trim().compareTo("") == 0)) // nameText has no content
                {
                    nameText.requestFocus();
                } else if (passwordText != null) {
                    passwordText.requestFocus();
                }
            }
        });
        // For a modal dialog this call blocks until onOK or onCancel closes it.
        super.setVisible(visible);
    }

    public static void resetLastTypedUserName() {
        lastTypedUserName = null;
    }

    /**
     * The modal argument is not used; the dialog is always modal because the other constructor is
     * called.
     */
    public PassDialog(Frame parent, boolean modal) {
        this(parent);
    }

    /**
     * Get the UserName the user has entered into the UserName field
     *
     * @return User Name
     */
    public String getUserName() {
        return nameText.getText();
    }

    public boolean isTmHomeUser() {
        // Index 1 is "At home". This also returns true when the location row is hidden but index 1
        // was preselected.
        return (connectionText.getSelectedIndex() == 1);
    }

    /**
     * Get the password the user has entered into the password field
     *
     * @return password
     */
    public String getPassword() {
        return String.valueOf(passwordText.getPassword());
    }

    /**
     * Sets the userName field text, and set focus to the password field if
     * userName is not an empty string ("").
     *
     * @param name a String containing the new userName text
     */
    public void setUserName(String name) {
        nameText.setText(name);
        // name must not be null; an empty string keeps the focus where it is.
        if (name.compareTo("") != 0) {
            passwordText.requestFocus();
        }
    }

    public void forceUserName(String name) {
        setUserName(name);
        // Makes the name read-only after setting it, so focus moves to the password field for any
        // non-empty name.
        nameText.setEditable(false);
        nameText.setBackground(nameText.getBackground());
    }

    /**
     * Sets the password field text
     *
     * @param pass a String containing the new password text
     */
    public void setPassword(String pass) {
        passwordText.setText(pass);
    }

    private class MyActionListener implements ActionListener {

        /**
         * Called when one of the standard buttons(OK, cancel) is pressed.
         */
        public void actionPerformed(ActionEvent e) {
            // Buttons are matched by identity, because one listener serves both.
            if (e.getSource() == buttonOK) {
                onOK();
            } else if (e.getSource() == buttonCancel) {
                onCancel();
            }
        }
    }

//- KeybordAdapter for check ENTER key press
    private class MyKeyboardAdapter extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            int modifiers = e.getModifiers();
            // Only a bare Enter counts: with Shift, Ctrl or another modifier, getModifiers() is
            // non-zero and the key is ignored.
            if ((modifiers == 0) && (keyCode == KeyEvent.VK_ENTER)) {

                if (e.getSource() == nameText) {
                    passwordText.requestFocus();
                } else // source == password
                {
                    if (e.getSource() == buttonCancel) {
                        onCancel();
                    } else {
                        onOK();
                    }
                }
            }
        }
    }

    private void onOK() {
        // The flags are set before hiding so that a caller blocked in setVisible(true) sees the
        // outcome. The name is then saved for the next dialog instance to prefill.
        finish = true;
        result = true;
        setVisible(false);
        lastTypedUserName = nameText.getText();
        dispose();
    }

    public static void setLastTypedUserName(String userName) {
        lastTypedUserName = userName;
    }

    public static String getLastTypedUserName() {
        return lastTypedUserName;
    }

    /**
     * Set server name in dialog title. This server must not be the default
     * server, which is the one to which client is normally connected.
     *
     * @param name of server
     */
    public void setServer(String name) { // showLogin the server name only if it is not set to default server
        // If the name matches the profile found through the "defaultServer" property, the method
        // returns and leaves the caption as it was.
        entityProfile defaultProfile = entityProfile.findProfile(thisLorratecApplication.getProperties("defaultServer"));
        if ((defaultProfile != null) && (defaultProfile.getName() != null) && (defaultProfile.getName().equals(name))) {
            return;
        } // set name if set, otherwise clear the label

        // A null or empty name clears the caption; otherwise it shows the translated "Login to"
        // followed by the quoted name.
        if ((name != null) && (!name.isEmpty())) {
            serverLabel.setText(Language.translate("Login to") + " \"" + name + "\"");
        } else {
            serverLabel.setText("");
        }
    }
}// end of Class
