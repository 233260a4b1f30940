/*
 * Edits each selected port in turn. For every handler, an InfosPortUI opened on that handler
 * collects the port, options, brand, description, modality, room and DICOM path. An OK result
 * passes all seven values to the handler's modify method. A false return is reported as a config
 * file save error, and cancelling one dialog skips that port and moves to the next.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.gui.InfosPortUI;
import lorratec.entity.dcmtkManager.gui.PortGridList;
import lorratec.util.System_Out_Display;

public class ModifyDcmtkAction extends AbstractAction {
    private final DcmtkHandler.PortType type;
    private final PortGridList portGridList;
    private final JFrame owner;

    public ModifyDcmtkAction(JFrame owner, DcmtkHandler.PortType type, PortGridList p) {
        super("Modify");
        this.owner = owner;
        this.type = type;
        this.portGridList = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The loop runs on a new thread, so actionPerformed returns at once while the dialogs are
        // shown one after another.
        new Thread() {
            @Override
            public void run() {
                DcmtkHandler[] selectedPort = portGridList.getSelectedPort();
                for (DcmtkHandler dcmtk : selectedPort) {
                    InfosPortUI modifyPortUI = new InfosPortUI(owner, type, "Modify", false, dcmtk);
                    modifyPortUI.setVisible(true);
                    if (modifyPortUI.isOkResult()) {
                        if (!dcmtk.modify(modifyPortUI.getPort(), modifyPortUI.getOptions(), modifyPortUI.getBrand(),
                                modifyPortUI.getDescription(), modifyPortUI.getModality(), modifyPortUI.getRoom(),
                                modifyPortUI.getDicompath())) {
                            System_Out_Display.addSaveError("Error in modifying port : Problem when saving cfg file");
                        }
                    }
                }
            }
        }.start();
    }
}
