/*
 * Saves a measure tracker, either on a remote server or locally. The target is the server named
 * inside the data model. TMR requests for a non-local server are forwarded there, and the remote
 * reply is returned. In every other case the tracker is saved locally, recorded as the user's
 * last-used tracker, and, for TMR requests, queued to all update-status remote servers with the
 * TMR flag cleared.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.SaveMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerVisibilityMode;
import com.lorratec.server.MeasureTrackerServer;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

/**
 * To process the save of a measure tracker
 */
public class SaveMeasureTrackerMessageHandler implements MessageHandler<SaveMeasureTrackerMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

  @Override
  public Message perform(SaveMeasureTrackerMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
    MeasureTrackerDataModel dataModel = msg.getMeasureTrackerDataModel();
    boolean isFromTMR = msg.isFromTMR();
    String userInstanceUID = msg.getUserInstanceUID();

    Message answer = msg;
    try {
      // The target server comes from the tracker data model, not from the message.
      String serverName = dataModel.getServerName();
      LOGGER.info("Saving the provided measure tracker [" + dataModel.toString() + "]");

      // A forwarded save skips all local work, including the last-used update and the fan-out to
      // other servers.
      if (isFromTMR && !MomoRMIImpl.isLocalServer(serverName)) {
        answer = MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer(momoRMIImpl, msg, serverName);

      } else {
        // saveModel runs first, then updateLastUsedMeasureTracker. If the save throws, the
        // last-used record is left untouched.
        MeasureTrackerServer.getInstance().saveModel(dataModel, momoRMIImpl.getLorratecSQL(), momoRMIImpl.getConnectionInfo());

        /*
         * save this Measure Tracker as the "last used" Measure Tracker for this USER/Workstation
         */
        MeasureTrackerServer.getInstance().updateLastUsedMeasureTracker(dataModel, momoRMIImpl.getLorratecSQL(), userInstanceUID);

        // The local reply carries the saved model and the TMR flag, with a null user instance UID.
        answer = new SaveMeasureTrackerMessage(dataModel, isFromTMR, null);

        /*
         * Forward the measure tracker to the "Update Status Remote Servers" when the request comes from TMR
         */
        if (isFromTMR) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Forwarding the SaveMeasureTrackerMessage for measure tracker '"
                + dataModel.getId() + "' to all \"Update Status Remote Servers\"");
          }

          // PRIVATE trackers are still forwarded; the warning is logged, and the forward goes
          // ahead regardless.
          if (dataModel.getTrackerVisibilityMode() == MeasureTrackerVisibilityMode.PRIVATE) {
            LOGGER.warn("Forwarding PRIVATE measure tracker '"
                + dataModel.getId() + "' to all \"Update Status Remote Servers\". "
                + "ATTENTION preMFUv3 remote servers don't support this PRIVACY feature. "
                + "The measure tracker will not have PRIVACY mode within these servers and it will be visible by everyone on these servers");
          }

          Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
          // Forwarded with the TMR flag false and the original user instance UID. When this
          // handler runs on a receiving server, it saves the tracker there without forwarding it
          // again.
          SaveMeasureTrackerMessage forwardMsg = new SaveMeasureTrackerMessage(dataModel, false, msg.getUserInstanceUID());
          // Needs the tracker's patient to be non-null. If it is null, this throws and the catch
          // block reports an error after the local save has already succeeded.
          String forwardDescription = "MeasureTrackerSave:" + dataModel.getPatient().getLastName();

          routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
              new SendMessageToRemoteServerReceiverVector(forwardMsg, forwardDescription),
              remoteServers);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error during the saving of the provided measure tracker [" + dataModel.toString() + "]", e);
      // On a local failure the request itself is returned with the error attached. A forwarded
      // reply never reaches this block, because the forward method catches its own exceptions.
      answer.put(new ErrorMessage(e.getMessage()));
    }
    return answer;
  }
}
