/*
 * Menu action that, after a VIP access check, opens a progress dialog and queues a
 * DoseInformationCommand for the selected network documents. actionPerformed builds one
 * ServerSearchProgress and hands the same instance to both the DoseProgressDialogRunnable and the
 * command, so the two share it. The action is offered only in HE mode to admins or users holding
 * the OpenDoseInformation role, and is enabled only while the selection contains a network
 * document.
 */
package lorratec.entity.tmr.actions.dose;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.ServerSearchProgress;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.actions.BorneGUIActions;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.dose.commands.DoseInformationCommand;
import lorratec.entity.tmr.dose.gui.DoseInformationDialog;
import lorratec.entity.tmr.dose.gui.DoseProgressDialogRunnable;
import lorratec.entity.tmr.dose.model.DoseInformationModel;
import lorratec.entity.tmr.tmr;
import lorratec.generic.userPreferences.UserRole;
import lorratec.net.ClientSessionManager;
import lorratec.util.Language;

public class OpenDoseInformationAction extends BorneGUIAction {

    private DoseInformationDialog doseInformationDialog;

    public OpenDoseInformationAction(BorneGUI bg) {
        super(bg, "openDoseInformation", Language.translate("Open dose information"));
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        ServerSearchProgress serverSearchProgress = new ServerSearchProgress(getBrowser(), 2);
        if (BorneGUIActions.checkVipAccess(getBrowser())) {
            // invokeLater queues the dialog on the Swing event thread instead of showing it here,
            // while the command is submitted right away at normal priority with a new
            // DoseInformationModel.
            SwingUtilities.invokeLater(new DoseProgressDialogRunnable(getBrowser(), serverSearchProgress));
            getBrowser().getDMManager().setCommand(new DoseInformationCommand(getBrowser(), serverSearchProgress, getSelectedIds(), new DoseInformationModel()), CommandPriority.PRIORITY_NORMAL);
        }
    }

    @Override
    public boolean isActionEnabled() {
        return !getSelectedIds().isEmpty();
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE() && ClientSessionManager.currentUserIsAdminOrHasRole(UserRole.PredefinedRole.OpenDoseInformation.getId());
    }
    
    protected void setDoseInformationDialog(DoseInformationDialog doseInformationDialog) {
        this.doseInformationDialog = doseInformationDialog;
    }
    
    protected DoseInformationDialog getDoseInformationDialog() {
        return doseInformationDialog;
    }
    
    /**
     * Collects getElement().getI() for each selected element whose document is a network document;
     * other elements are skipped, so a selection with none yields an empty list and disables the
     * action.
     */
    private List<Integer> getSelectedIds() {
        List<BrowserElement> elements = getBrowser().getSelectedBrowserElements();
        List<Integer> selectedIds = new ArrayList<>();
        for (BrowserElement be : elements) {
            if (getBrowser().isNetworkDocument(be.getDoc())) {
                selectedIds.add(be.getElement().getI());
            }
        }
        return selectedIds;
    }
}
