/*
 * Base class for label commands that run against a DMManager. performCommand calls
 * performLabelCommand once the profile has a login. After a RemoteException it restarts momo and
 * tries one more time. Failures are shown in error dialogs. Unless setSilent(true) was called,
 * reportSuccess or reportFailure then runs on the value stored in succeeded.
 */
package lorratec.om.label;

import java.rmi.RemoteException;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public abstract class LabelCommand extends DMManagerCommand {

  private boolean succeeded = false;
  private boolean silent = false;

  public LabelCommand() {
    super(null);
  }

  @Override
  public void performCommand(DMManager dm) {
    boolean retried = false;
    try {
      boolean retry = true;
      // The loop runs at most twice: the first RemoteException marks it retried and restarts momo,
      // and a second one is rethrown to the outer handler.
      while(retry) {
        // The open momo is fetched again at the start of every attempt, including the one after a
        // restart.
        dm.getOpenMomo();
        try {
          String user = thisLorratecApplication.getProfile().getLogin();
          // A missing or empty login is raised as a RemoteException, so it is also retried once
          // after a restart and then shown as a connection failure.
          if (user != null && !user.isEmpty()) {
            succeeded = performLabelCommand(dm);
            retry = false;
          } else {
            System_Out_Display.addSaveError("DmManager.ReportStatusChange: Permission denied: no user login");
            throw new RemoteException();
          }
        } catch (RemoteException e) {
          if (retried) {
            throw e;
          }

          retried = true;
          retry = true;
          dm.restartMomo();
        }
      }
    } catch (momo.momoInternalErrorException mkoie) {
      // momoInternalErrorException is not retried; it goes straight to the internal error dialog.
      LorratecDialog.dialog(Language.translate("Internal error"),
                           Language.translate("An internal error occurred. Contact your system administrator."),
                           Language.translate("OK"),
                           null,
                           thisLorratecApplication.getReferenceFrame(),
                           LorratecDialog.ICON_ERROR);
    } catch (RemoteException re) {
      // This is reached when the second attempt also throws a RemoteException.
      System_Out_Display.addSaveError(re, "Connection failed: " + re.getMessage());
      LorratecDialog.dialog(Language.translate("Connection failed"),
                           Language.translate("Impossible to connect the TM-Server.") + "\n" + re.getMessage(),
                           Language.translate("OK"),
                           null,
                           thisLorratecApplication.getReferenceFrame(),
                           LorratecDialog.ICON_ERROR);
    } catch (Throwable t) {
      // The catch covers every other Throwable, including runtime exceptions and Errors thrown by
      // performLabelCommand.
      System_Out_Display.addSaveError(t, "unexpexted exception: " + t.getMessage());
      LorratecDialog.dialog(Language.translate("Unexpected error"),
                           Language.translate("Unexpected error during connection with the server.")
                           + "\n" + Language.translate("Please retry later"),
                           Language.translate("OK"),
                           null,
                           thisLorratecApplication.getReferenceFrame(),
                           LorratecDialog.ICON_ERROR);
    }

    // The report runs after any error dialog, so a failure normally shows the dialog first and
    // then reportFailure.
    if (!silent) {
      if (succeeded) {
        reportSuccess(dm);
      } else {
        reportFailure(dm);
      }
    }
  }

  protected abstract void reportFailure(DMManager dm);

  protected abstract void reportSuccess(DMManager dm);

  protected abstract boolean performLabelCommand(DMManager dm) throws RemoteException, momo.momoInternalErrorException;

  @Override
  public abstract String toString() ;

  public void setSilent(boolean silent) {
    this.silent = silent;
  }

  /**
   * Holds the result of performLabelCommand and is false until that method first succeeds.
   */
  public boolean isSucceeded() {
    return succeeded;
  }
}
