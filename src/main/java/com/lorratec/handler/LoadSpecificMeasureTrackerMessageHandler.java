/*
 * Answers a request to load one measure tracker. When the request is flagged as from TMR and names
 * a server that is not local, the message is relayed through
 * MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer and the remote reply is returned.
 * Otherwise the tracker is loaded here through MeasureTrackerServer with this server's SQL access,
 * and the result is wrapped in a new message that keeps the flag and server name.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadSpecificMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.server.MeasureTrackerServer;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

/**
 * To process the load of a specific measure tracker
 */
public class LoadSpecificMeasureTrackerMessageHandler implements MessageHandler<LoadSpecificMeasureTrackerMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

  @Override
  public Message perform(LoadSpecificMeasureTrackerMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
    MeasureTrackerDataModel tracker = msg.getMeasureTrackerDataModel();
    boolean isFromTMR = msg.isFromTMR();
    String serverName = msg.getServerName();

    // Starts as the request, so if the load throws before a reply exists, the error is attached to
    // the incoming message and that message is sent back.
    Message answer = msg;
    try {
      if (isFromTMR && !MomoRMIImpl.isLocalServer(serverName)) {
        answer = MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer(momoRMIImpl, msg, serverName);

      } else {
        MeasureTrackerDataModel model = MeasureTrackerServer.getInstance().loadSpecificMeasureTracker(tracker, momoRMIImpl.getLorratecSQL());
        answer = new LoadSpecificMeasureTrackerMessage(model, isFromTMR, serverName);
      }
      // Logged only after the load or forward has returned; a failure skips this line and goes to
      // the error log.
      LOGGER.info("Loading specific measure tracker with id [" + (tracker != null ? tracker.getId() : "null") + "]");
    } catch (Exception e) {
      LOGGER.error("Error during the loading of the specific measure tracker with id [" + (tracker != null ? tracker.getId() : "null") + "]", e);
      answer.put(new ErrorMessage(e.getMessage()));
    }
    return answer;
  }
}
