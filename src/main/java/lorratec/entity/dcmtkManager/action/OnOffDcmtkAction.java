/*
 * Calls setOn on each port selected in the PortGridList when the On/Off action fires; an empty
 * selection does nothing.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.gui.PortGridList;

public class OnOffDcmtkAction extends AbstractAction {
    private final PortGridList portGriList;

    public OnOffDcmtkAction(PortGridList p) {
        super("On/Off");
        this.portGriList = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DcmtkHandler[] selectedPort = portGriList.getSelectedPort();
        // Each handler decides what setOn does; no state is kept here between clicks.
        for (DcmtkHandler aSelectedPort : selectedPort) {
            aSelectedPort.setOn();
        }
    }
}
