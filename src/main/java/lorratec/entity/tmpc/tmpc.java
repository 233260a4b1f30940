/*
 * Starts the publisher controller entity: it installs remote-service socket factories, runs a
 * local automatic upgrade when one is due, and opens the main TMPCGUI window only when no upgrade
 * was performed; cleanup releases that window.
 */
package lorratec.entity.tmpc;

import lorratec.entity.BasicEntity;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.upgrade.PerformUpgrade;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class tmpc extends BasicEntity {

    private TMPCGUI TMPCgui = null;
	
    public tmpc() {
        super("TM-PublisherController");
        enableSplash(Language.translate("TMPC - TM-Publisher Controller"));
    }

    @Override
    protected boolean initialize(String[] args) {
        RemoteServiceServerManager.installSocketFactories();
    	
        boolean localUpgradeDone = false;
        try {
            PerformUpgrade upgrade = new PerformUpgrade(thisLorratecApplication.getProperties());
            boolean upgradeWillBeDone = upgrade.checkLocalIfToUpgrade(null, false);
            if (upgradeWillBeDone) {
                localUpgradeDone = upgrade.doUpgrade();
            }
        } catch (Exception e) {
            // Upgrade failures are logged and reported in a dialog, then startup continues and
            // opens the window as if no upgrade was due.
            System_Out_Display.addSaveError("tmpc.run: Exception in upgrade = " + e.toString());
            LorratecDialog.dialog(Language.translate("Automatic upgrade"), Language.translate("Impossible to perform the automatic upgrade") + "\n" + Language.translate("Contact your local IT manager"), Language.translate("OK"), null, TMPCgui, LorratecDialog.ICON_ERROR);
        }
        // After a completed upgrade the window is not created and false is returned.
        if (localUpgradeDone) {
            return false;
        } else {
            TMPCgui = new TMPCGUI(Language.translate("TM-Publisher Controller") + " " + thisLorratecApplication.getFullJarInfoVersionNumber());
            TMPCgui.setVisible(true);
            return true;
        }
    }

    @Override
    protected void cleanup() {
        // Runs only when initialize built the window; the reference is cleared so a second call
        // does nothing, and any Throwable is logged rather than thrown.
        if (TMPCgui != null) {
            try {
                TMPCgui.dispose();
                TMPCgui.finalize();
                TMPCgui = null;
            }
            catch(Throwable throwable) {
                System_Out_Display.addSaveError("tmpc.cleanup: Exception in cleanup = " + throwable.getMessage());
            }
        }
    }
}
