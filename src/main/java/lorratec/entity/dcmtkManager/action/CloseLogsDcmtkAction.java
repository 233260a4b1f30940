/*
 * Closes the open port log views by logging a message and asking dcmtkManager to kill the
 * processes named tail.exe; it does not use any port selection.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.entity.dcmtkManager.dcmtkManager;
import lorratec.util.System_Out_Display;

public class CloseLogsDcmtkAction extends AbstractAction {
    public CloseLogsDcmtkAction() {
        super("Close all logs");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System_Out_Display.addSaveMsg("Kill all tail.exe process to close logs");
        dcmtkManager.killProcessByName("tail.exe");
    }
}
