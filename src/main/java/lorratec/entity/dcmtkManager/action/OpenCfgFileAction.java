/*
 * Opens the ports config by calling openCfgFile on the DcmtkList given at construction, always
 * with the fixed argument 0 and without regard to any port selection.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkList;

public class OpenCfgFileAction extends AbstractAction {
    private final DcmtkList dcmtkList;

    public OpenCfgFileAction(DcmtkHandler.PortType type, DcmtkList dcmtkList) {
        super("Open config ports");
        this.dcmtkList = dcmtkList;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dcmtkList.openCfgFile(0);
    }
}
