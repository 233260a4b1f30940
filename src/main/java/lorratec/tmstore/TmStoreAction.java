/*
 * Menu action that opens the TM Store for the current client session, first showing a consent
 * dialog when TmStoreManager reports the user has not yet consented. The action is available only
 * when the store is allowed and a session is open.
 */
package lorratec.tmstore;

import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;

public class TmStoreAction extends BorneGUIAction {

    public static final String ACTION_ID = "openTmStore";

    private static final String ACTION_NAME = Language.translate("TM Store");

    private static final String ICON_NAME = "tmstore_32.png";


    public TmStoreAction(BorneGUI bg) {

        super(bg, ACTION_ID, ACTION_NAME, ICON_NAME);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // With no current session a click does nothing, which matches the session check in
        // isValid.
        ClientSession session = ClientSessionManager.getCurrentSession();

        if (session != null) {
            if (!TmStoreManager.getInstance().isUserConsenting()) {
                // The dialog is modal, so this call blocks until the dialog is closed; after a
                // successful update, the dialog itself opens the store.
                TmStoreUserDialog dialog = new TmStoreUserDialog(thisLorratecApplication.getReferenceFrame());
                dialog.setVisible(true);
            }
            else {
                TmStoreManager.getInstance().openTmStore();
            }
        }
    }

    @Override
    public boolean isValid() {

        return TmStoreManager.getInstance().isTmStoreAllowed() && (ClientSessionManager.getCurrentSession() != null);
    }

    public JButton getMenuBarButton() {

        // Binding the button to this action makes a click call actionPerformed; the action icon,
        // cast to ImageIcon, is rescaled to 16x16 for the menu bar.
        JButton button = new JButton(this);
        button.setIcon(
                new ImageIcon(((ImageIcon) getIcon()).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        return button;
    }
}
