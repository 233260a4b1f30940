/*
 * Opens the label management window from a menu entry for users allowed to manage labels. Whether
 * the entry is shown (isValid) depends on mode, permissions and a browser DMManager. Whether it
 * can be clicked (isActionEnabled) only needs an open client session.
 */
package lorratec.entity.tmr.actions.label;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.net.ClientSessionManager;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.gui.LabelManagementWindow;
import lorratec.util.Language;

/**
 * Action "manage labels"
 * 
 */
public class LabelManagementAction extends Action {

    /**
     * Action id
     */
    public static final String ID = "labelManagement";

    /**
     * Owner window of the dialog (labels management window)
     */
    private final JFrame owner;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param owner  Owner window of the dialog
     */
    public LabelManagementAction(JFrame owner) {
        super(ID, Language.translate("Label management"), "label_32.png");
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new window is created on each trigger, owned by the frame given to the constructor.
        LabelManagementWindow dialog = new LabelManagementWindow(owner);
        dialog.setVisible(true);
    }

    @Override
    public boolean isValid() {
        // In stand-alone mode the entry is never valid, whatever the permissions.
        if (tmr.isStandAlone()) {
            return false;
        }
        // Requires tmr.isTmrHE(), at least one of the two management permissions, and an existing
        // browser DMManager.
        return tmr.isTmrHE()
               && (ClientLabelManager.getInstance().isLabelManagementAllowed()
               || ClientLabelManager.getInstance().isLabelExtraManagementAllowed())
               && DMManager.getBrowserDMManager() != null;
    }

    @Override
    public boolean isActionEnabled() {
        return ClientSessionManager.getCurrentSession() != null;
    }

}
