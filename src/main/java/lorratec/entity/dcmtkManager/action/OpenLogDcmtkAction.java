/*
 * Opens the log of each selected port in an external viewer, starting one cmd.exe process per
 * port. The log path is built under .\sysinfo from the port type and port number. An IOException
 * from starting one process ends the loop, so the ports after it get no viewer.
 */
package lorratec.entity.dcmtkManager.action;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.dcmtkManager;
import lorratec.entity.dcmtkManager.gui.PortGridList;

public class OpenLogDcmtkAction extends AbstractAction {
    private final PortGridList portGriList;

    public OpenLogDcmtkAction(PortGridList p) {
        super("Open Log");
        this.portGriList = p;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            DcmtkHandler[] selectedPorts = portGriList.getSelectedPort();
            for (DcmtkHandler selectedPort : selectedPorts) {
                // A type not matched below leaves the path empty, and the viewer is then started
                // with no file argument.
                String logFile = "";
                if (selectedPort.getType() == DcmtkHandler.PortType.Store) {
                    // For example, a Store port 104 gives .\sysinfo\msgS104.log. Worklist, QR,
                    // Mpps and StorageCommit ports use the prefixes msgW, msgQR, msgM and msgSC.
                    logFile = ".\\sysinfo\\msgS" + selectedPort.getPort() + ".log";
                } else if (selectedPort.getType() == DcmtkHandler.PortType.Worklist) {
                    logFile = ".\\sysinfo\\msgW" + selectedPort.getPort() + ".log";
                } else if (selectedPort.getType() == DcmtkHandler.PortType.QR) {
                    logFile = ".\\sysinfo\\msgQR" + selectedPort.getPort() + ".log";
                } else if (selectedPort.getType() == DcmtkHandler.PortType.Mpps) {
                    logFile = ".\\sysinfo\\msgM" + selectedPort.getPort() + ".log";
                } else if (selectedPort.getType() == DcmtkHandler.PortType.StorageCommit) {
                    logFile = ".\\sysinfo\\msgSC" + selectedPort.getPort() + ".log";
                }
                // The command runs through cmd.exe with the viewer under the base path.
                Runtime.getRuntime().exec("cmd.exe /k start " + dcmtkManager.absoluteLocalBasePath + File.separator + dcmtkManager.openLogExe + " " + logFile);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
