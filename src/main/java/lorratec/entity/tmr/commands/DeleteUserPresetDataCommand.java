/*
 * Asks the server to delete one user preset over the connection held by the DMManager. When the
 * first send fails with a plain RemoteException, it restarts that connection and retries once. If
 * the server reply's first entry is an ErrorMessage, the user sees an error dialog and the message
 * is logged. Connection failures are only logged. Whatever the outcome, the controller progress is
 * then set with -1 and 1.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.interfaces.DeleteUserPresetDataOnServerMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/** Delete a specific User Preset */
public class DeleteUserPresetDataCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private final PresetData preset;

  /**
   * Delete a Preset
   *
   * @param preset The Preset to request the deletion for
   */
  public DeleteUserPresetDataCommand(final PresetData preset) {
    super();
    this.preset = preset;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(final DMManager dm) {
    // Set on the first RemoteException so that a second one is rethrown rather than retried. It
    // lives outside the loop so its value survives each pass.
    boolean retried = false;
    try {
      boolean retry = true;
      while (retry) { // while the failed user does not cancel the connection
        // Each pass first obtains an open connection, so the pass after a restart goes through
        // this call again.
        dm.getOpenMomoAndThrowExceptionOnCancel(null);
        try {
          Message answer =
              dm.getMomo()
                  .sendMessage(
                      new DeleteUserPresetDataOnServerMessage(
                          thisLorratecApplication.getUserIdentification(), preset));

          if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            LorratecDialog.errorDialog(
                thisLorratecApplication.getReferenceFrame(),
                Language.translate("Delete user preset"),
                Language.translate("Fail to delete user preset"));
            LOGGER.error(
                "DeleteUserPresetDataOnServer: server returned an error :"
                    + ((ErrorMessage) answer.first()).getMessage());
          }
          // Reached both on success and on a server-reported error, so an error reply is not
          // retried; only a RemoteException keeps the loop going.
          retry = false;
        } catch (RemoteException e) {
          // A ServerException is rethrown at once, and so is any RemoteException after one retry;
          // both land in the outer RemoteException handler. Trace: the first send fails with a
          // plain RemoteException, retried becomes true and the connection is restarted; if the
          // second send also fails, it is rethrown.
          if (retried || e instanceof ServerException) {
            throw e; // second time we forward exception
          }
          retried = true;
          dm.restartMomoAndThrowExceptionOnCancel(null); // retry....
          LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (final InterruptedException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (final RemoteException e) {
      LOGGER.error("Connection failed: " + e.getMessage(), e);
    } catch (final Throwable e) {
      LOGGER.error("Unexpected exception: " + e.getMessage(), e);
    }
    // Runs after success and after every failure, since the handlers above catch all Throwables.
    dm.setControlerProgress(-1, 1);
  }
}
