/*
 * Adds a new port of one type. A modal InfosPortUI gathers the port's settings, and the resulting
 * handler is first written to the config file. It goes into the shared DcmtkList only if that save
 * succeeds. A failed save is logged and the list is left unchanged, so the list never shows a port
 * that the file lacks.
 */
package lorratec.entity.dcmtkManager.action;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkList;
import lorratec.entity.dcmtkManager.gui.InfosPortUI;

public class AddDcmtkAction extends AbstractAction {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private final DcmtkHandler.PortType type;
    private final JFrame owner;
    private final DcmtkList dcmtkList;

    public AddDcmtkAction(JFrame owner, DcmtkHandler.PortType type, DcmtkList dcmtkList) {
        super("Add");
        this.owner = owner;
        this.type = type;
        this.dcmtkList = dcmtkList;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes null where ModifyDcmtkAction passes the port being edited, because there is no
        // existing port yet.
        InfosPortUI addPortUI = new InfosPortUI(owner, type, "Add", true, null);
        addPortUI.setVisible(true);
        if (addPortUI.isOkResult()) {
            DcmtkHandler dcmtk = addPortUI.getDcmtkProcessHandler();
            if (dcmtk.saveInFile()) {
                dcmtkList.add(dcmtk);
            } else {
                LOGGER.error("Error in adding port : Problem when saving cfg file");
            }
        }
    }
}
