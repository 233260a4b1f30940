/*
 * Requests the user's presets for the manager's category and the current session's site. A
 * returned preset list is loaded into the given PresetManager through ClientPresetDataManager. The
 * send runs in a loop that restarts the connection and retries once after a plain RemoteException;
 * a second failure or a ServerException ends the attempt. A reply whose first entry is an
 * ErrorMessage is shown in an error dialog and logged. Every exception is caught and logged rather
 * than passed on.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.PresetData;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.image.ClientPresetDataManager;
import lorratec.om.image.PresetManager;
import lorratec.service.interfaces.GetUserPresetDataFromServerMessage;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Get the UserPreset from the Server. The received Presets are given to the {@link PresetManager}
 */
public class GetUserPresetDataCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private final PresetManager manager;

  /**
   * A New GetUserPresetDataCommand
   *
   * @param manager A PresetManager to register the UserPresets in
   */
  public GetUserPresetDataCommand(final PresetManager manager) {
    super();
    this.manager = manager;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(final DMManager dm) {
    // Kept outside the loop so that only one restart-and-retry is allowed.
    boolean retried = false;
    try {
      boolean retry = true;
      while (retry) { // while the failed user does not cancel the connection
        dm.getOpenMomoAndThrowExceptionOnCancel(null);
        try {
          // The same client supplies both the connection for the message and the session site
          // inside it, so both come from the connection opened just above.
          momo client = dm.getMomo();
          Message answer =
              client.sendMessage(
                  new GetUserPresetDataFromServerMessage(
                      thisLorratecApplication.getUserIdentification(),
                      manager.getCategory(),
                      client.getClientSession().getSite()));
          // An empty answer, or a first entry of any other type, changes nothing and still ends
          // the loop.
          if (!answer.isEmpty()) {
            if (answer.first() instanceof PresetData.PresetDataList) {
              ClientPresetDataManager.getInstance()
                  .loadFromPresetDataList(manager, (PresetData.PresetDataList) answer.first());
            }
            if (answer.first() instanceof ErrorMessage) {
              LorratecDialog.errorDialog(
                  thisLorratecApplication.getReferenceFrame(),
                  Language.translate("Save user preset"),
                  Language.translate("Fail to save user preset"));
              LOGGER.error(
                  "DeleteUserPresetDataOnServer: server returned an error :"
                      + ((ErrorMessage) answer.first()).getMessage());
            }
          }
          // A server-reported error is not retried; only a RemoteException repeats the loop.
          retry = false;
        } catch (RemoteException e) {
          // Trace: on the first plain RemoteException, retried is set, the connection is restarted
          // and the message is sent again. A second one is rethrown, and the handler below logs it
          // as a connection failure.
          if (retried || e instanceof ServerException) {
            throw e; // second time we forward exception
          }
          retried = true;
          // The error is logged only after the restart returns; if the restart throws, the outer
          // handlers take over instead.
          dm.restartMomoAndThrowExceptionOnCancel(null); // retry....
          LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (final InterruptedException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (final RemoteException e) {
      LOGGER.error("Connection failed: " + e.getMessage(), e);
    } catch (final Throwable e) {
      // Catching Throwable means nothing leaves performCommand, unlike the download and export
      // commands, which rethrow unchecked.
      LOGGER.error("Unexpected exception: " + e.getMessage(), e);
    }
  }
}
