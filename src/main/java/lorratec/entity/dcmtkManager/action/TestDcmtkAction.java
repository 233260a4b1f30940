/*
 * Backs the Dicom Echo action by calling test on each port selected in the PortGridList, in the
 * order returned. An empty selection does nothing, and each handler deals with its own result.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.gui.PortGridList;

public class TestDcmtkAction extends AbstractAction {
    private final PortGridList portGriList;

    public TestDcmtkAction(PortGridList p) {
        super("Dicom Echo");
        this.portGriList = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DcmtkHandler[] selectedPort = portGriList.getSelectedPort();
        for (DcmtkHandler aSelectedPort : selectedPort) {
            aSelectedPort.test();
        }
    }
}
