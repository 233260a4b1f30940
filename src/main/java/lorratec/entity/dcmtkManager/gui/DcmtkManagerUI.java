/*
 * Shows the five port lists (Store, Worklist, QR, MPPS and Storage Commit) as tabs of PortGridList
 * views and keeps each tab's icon in step with port health. A background thread started by the
 * constructor loops without end. Every 1.5 seconds it counts, per list, the ports whose isOK is
 * false and swaps the tab icon between the ok and cancel images. On exit, a worker checks for
 * still-active processes, can offer to kill them, and then calls the base exit.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import lorratec.awt.EntityGUI;
import lorratec.awt.ImageIconManager;
import lorratec.awt.SwingWorker;
import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.entity.dcmtkManager.DcmtkList;
import lorratec.entity.dcmtkManager.dcmtkManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

public class DcmtkManagerUI extends EntityGUI {
    private JTabbedPane plTabPane = new JTabbedPane();
    /**
     * These are shared static icons. The monitor compares tab icons with these exact instances to
     * decide whether a swap is needed.
     */
    private final static Icon okIcon = ImageIconManager.getInstance().retrieveIconFromName("ok.gif");
    private final static Icon koIcon = ImageIconManager.getInstance().retrieveIconFromName("cancel_16.png");

    /**
     * The same list objects back the tab views and the monitor pass, so a port added to or removed
     * from a list is counted on the next pass.
     */
    private DcmtkList storePortsList;
    private DcmtkList wklPortsList;
    private DcmtkList qrPortsList;
    private DcmtkList mppsPortsList;
    private DcmtkList storageCommitPortsList;

    public DcmtkManagerUI(int size_x, int size_y, int pos_x, int pos_y,
                          DcmtkList storeList, DcmtkList wklList, DcmtkList qrList, DcmtkList mppsList, DcmtkList storageCommitList) {
        super(size_x, size_y, pos_x, pos_y);
        this.storePortsList = storeList;
        this.wklPortsList = wklList;
        this.qrPortsList = qrList;
        this.mppsPortsList = mppsList;
        this.storageCommitPortsList = storageCommitList;

        // The tab order fixes the indexes 0 to 4 that checkMonitorThread reads and writes. Adding,
        // removing or reordering a tab means changing those indexes too.
        plTabPane.addTab("Store", okIcon, new PortGridList(this, storePortsList, DcmtkHandler.PortType.Store, "storeColumnsConfig"));
        plTabPane.addTab("Worklist", okIcon, new PortGridList(this, wklPortsList, DcmtkHandler.PortType.Worklist, "worklistColumnsConfig"));
        plTabPane.addTab("QR", okIcon, new PortGridList(this, qrPortsList, DcmtkHandler.PortType.QR, "qrColumnsConfig"));
        plTabPane.addTab("MPPS", okIcon, new PortGridList(this, mppsPortsList, DcmtkHandler.PortType.Mpps, "mppsColumnsConfig"));
        plTabPane.addTab("S. Commit", okIcon, new PortGridList(this, storageCommitPortsList, DcmtkHandler.PortType.StorageCommit, "storageCommitColumnsConfig"));

        getExtendedPanel().setLayout(new BorderLayout());
        getExtendedPanel().add(plTabPane, BorderLayout.CENTER);
        // This is called last, after all five tabs exist, because the monitor reads the icons at
        // indexes 0 to 4 straight away.
        checkMonitorThread();
    }

    public void checkMonitorThread() {
        new Thread() {
            @Override
            public void run() {
                // The failure counters are per pass. They are reset after each sleep, so a port
                // that recovers no longer counts.
                int storeKO = 0;
                int wklKO = 0;
                int qrKO = 0;
                int mppsKO = 0;
                int storageCommitKO = 0;
                while (true) {
                    for (int i = 0; i < storePortsList.size(); i++) {
                        if (!storePortsList.get(i).isOK()) {
                            storeKO++;
                        }
                    }
                    // An icon changes only when the target differs from the current one. For
                    // example, two store ports with one not OK give storeKO 1, so an ok icon
                    // becomes the cancel icon. When both are OK again on a later pass, storeKO is
                    // 0 and the icon turns back.
                    if (storeKO > 0 && plTabPane.getIconAt(0).equals(okIcon)) {
                        plTabPane.setIconAt(0, koIcon);
                    } else if (storeKO == 0 && plTabPane.getIconAt(0) == koIcon) {
                        plTabPane.setIconAt(0, okIcon);
                    }
                    for (int i = 0; i < wklPortsList.size(); i++) {
                        if (!wklPortsList.get(i).isOK()) {
                            wklKO++;
                        }
                    }
                    if (wklKO > 0 && plTabPane.getIconAt(1).equals(okIcon)) {
                        plTabPane.setIconAt(1, koIcon);
                    } else if (wklKO == 0 && plTabPane.getIconAt(1) == koIcon) {
                        plTabPane.setIconAt(1, okIcon);
                    }
                    for (int i = 0; i < qrPortsList.size(); i++) {
                        if (!qrPortsList.get(i).isOK()) {
                            qrKO++;
                        }
                    }
                    if (qrKO > 0 && plTabPane.getIconAt(2).equals(okIcon)) {
                        plTabPane.setIconAt(2, koIcon);
                    } else if (qrKO == 0 && plTabPane.getIconAt(2) == koIcon) {
                        plTabPane.setIconAt(2, okIcon);
                    }
                    for (int i = 0; i < mppsPortsList.size(); i++) {
                        if (!mppsPortsList.get(i).isOK()) {
                            mppsKO++;
                        }
                    }
                    if (mppsKO > 0 && plTabPane.getIconAt(3).equals(okIcon)) {
                        plTabPane.setIconAt(3, koIcon);
                    } else if (mppsKO == 0 && plTabPane.getIconAt(3) == koIcon) {
                        plTabPane.setIconAt(3, okIcon);
                    }
                    for (int i = 0; i < storageCommitPortsList.size(); i++) {
                        if (!storageCommitPortsList.get(i).isOK()) {
                            storageCommitKO++;
                        }
                    }
                    if (storageCommitKO > 0 && plTabPane.getIconAt(4).equals(okIcon)) {
                        plTabPane.setIconAt(4, koIcon);
                    } else if (storageCommitKO == 0 && plTabPane.getIconAt(4) == koIcon) {
                        plTabPane.setIconAt(4, okIcon);
                    }

                    try {
                        // The 1500 ms between passes sets how quickly a tab icon follows a port's
                        // state.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop keeps going.
                        e.printStackTrace();
                    }

                    storeKO = 0;
                    wklKO = 0;
                    qrKO = 0;
                    mppsKO = 0;
                    storageCommitKO = 0;
                }
            }
        }.start();
    }

    /**
     * Do some things when we exit the GUI
     */
    protected void doExit() {
        // Run the check in a worker thread, then exit once it has finished
        SwingWorker<Object> worker = new SwingWorker<Object>() {
            // Processes are killed only when validateInput passes and the user chose OK. Any
            // exception is reported, and the exit still goes ahead through finished.
            public Object construct() {
                if (dcmtkManager.isStillProcessActive()) {
                    try {
                        KillRunningPortsGUI killGui = new KillRunningPortsGUI(DcmtkManagerUI.this, Language.translate("Warning : Ports still running"));
                        killGui.setVisible(true);
                        if (killGui.validateInput()) {
                            if (killGui.isOkResult()) {
                                // killAllProcess runs without any further check. If the dialog is
                                // cancelled, the ports keep running while finished still calls the
                                // base exit.
                                dcmtkManager.killAllProcess();
                            }
                        }
                    } catch (Exception e1) {
                        System_Out_Display.addSaveError(e1.getMessage());
                        e1.printStackTrace();
                    }
                }
                return null;
            }

            public void finished() {
                // Call the default exit implementation
                DcmtkManagerUI.super.doExit();
            }
        };
        // Launch the worker to do his thing
        worker.start();
    }
}
