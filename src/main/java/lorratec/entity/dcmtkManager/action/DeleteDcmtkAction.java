/*
 * Deletes the ports selected in a PortGridList after the user confirms in a DeletePortUI that
 * shows how many are selected. Each port is removed from the config file first and only then from
 * the DcmtkList. If the file removal fails, the port stays listed, an error is reported, and the
 * loop goes on with the rest.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkList;
import lorratec.entity.dcmtkManager.gui.DeletePortUI;
import lorratec.entity.dcmtkManager.gui.PortGridList;
import lorratec.util.System_Out_Display;

public class DeleteDcmtkAction extends AbstractAction {
    private final DcmtkHandler.PortType type;
    private final PortGridList portGriList;
    private final JFrame owner;
    private final DcmtkList dcmtkList;

    public DeleteDcmtkAction(JFrame owner, DcmtkHandler.PortType type, DcmtkList dcmtkList, PortGridList p) {
        super("Delete");
        this.owner = owner;
        this.type = type;
        this.portGriList = p;
        this.dcmtkList = dcmtkList;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The count is taken when the dialog opens. With nothing selected, the dialog shows the
        // singular wording and nothing is removed afterwards.
        DeletePortUI deletePortUI = new DeletePortUI(owner, type, portGriList.getSelectedPort().length);
        deletePortUI.setVisible(true);
        if (deletePortUI.isOkResult()) {
            // The selection is read again after the dialog closes, so the ports deleted are those
            // selected at that moment.
            if (portGriList.getSelectedPort().length > 0) {
                DcmtkHandler[] selectedPort = portGriList.getSelectedPort();
                for (DcmtkHandler dcmtk : selectedPort) {
                    if (dcmtk.removeInFile()) {
                        dcmtkList.remove(dcmtk);
                    } else {
                        System_Out_Display.addSaveError("Error in removing port : Problem when saving cfg file");
                    }
                }
            }
        }
    }
}
