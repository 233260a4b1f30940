/*
 * Checks for a newer application jar through BackEndUpgradeClient while a non-modal progress
 * dialog is shown, then closes the dialog whatever the outcome. If a jar was downloaded, the user
 * is asked to restart now or later; otherwise an information dialog says no upgrade is needed.
 * Nothing happens when the client reports itself not valid.
 */
package lorratec.upgrade;

import java.awt.Dialog;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecIndeterminateProgressDialog;

public class GetLatestJarUpgradeClient {

	public void perform() {

		BackEndUpgradeClient backEndUpgradeClient = new BackEndUpgradeClient();
		if ((backEndUpgradeClient != null) && (backEndUpgradeClient.isValid())) {

			String title = Language.translate("Progress");
			String msg = Language.translate("Checking the latest JAR version") + " ...";
			LorratecIndeterminateProgressDialog progressDialog = new LorratecIndeterminateProgressDialog(thisLorratecApplication.getReferenceFrame(), title, msg);
			progressDialog.setModal(false);
			progressDialog.setVisible(true);
			boolean isThereANewJar = false;
			// A failure is recorded and leaves isThereANewJar false, so the user then sees the
			// "latest version" dialog.
			try {
				isThereANewJar = backEndUpgradeClient.getTheNewUpdateInfo();
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e);
			} finally {
				// Placed in finally so the progress dialog is closed even after a Throwable.
				progressDialog.dispose();
			}

			if (isThereANewJar) {
				LorratecDialog td = new LorratecDialog("Application restart",
						Language.translate("A new version of the program has been downloaded") + ".\n"
								+ Language.translate("You must restart the application to take it into account") + "\n"
								+ Language.translate("Would you like to do it now?"), thisLorratecApplication.getReferenceFrame(),
						Dialog.ModalityType.APPLICATION_MODAL);
				td.setButtons(Language.translate("Restart now"), Language.translate("Later"));
				td.setIcon(LorratecDialog.ICON_QUESTION);
				td.setForced(true);
				td.setVisible(true);
				// Result 0 is the first button, "Restart now"; "Later" or any other result skips
				// the restart.
				boolean restartNow = (td.getResult() == 0);

				if (restartNow) {
					// Only a BorneGUI frame is closed through its own closeApplication. Any other
					// frame type ends the process with the REFERENCE_FRAME_NOT_INSTANCEOF_BORNEGUI
					// exit code.
					if (thisLorratecApplication.getReferenceFrame() instanceof BorneGUI)
						((BorneGUI) thisLorratecApplication.getReferenceFrame()).closeApplication();
					else
						ExitDoor.exit(ExitCode.REFERENCE_FRAME_NOT_INSTANCEOF_BORNEGUI.getExitCode(), getClass().getName(), null, "Not a BorneGUI Frame");
				}

			} else {
				LorratecDialog.okDialog(Language.translate("Upgrade error"), Language.translate("You already have the latest version of the program.") + "\n" + Language.translate("No upgrade needed"),
						thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_INFORMATION);
			}
		}
	}
}
