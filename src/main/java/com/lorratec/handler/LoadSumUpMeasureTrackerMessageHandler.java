/*
 * Answers a request for a patient's sum-up list of measure trackers. TMR requests that name a
 * remote server are forwarded there and the remote reply is returned. Any other request is served
 * by MeasureTrackerServer against the local SQL access, and the list is returned in a new message
 * with the same patient, flag and server name.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadSumUpMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.server.MeasureTrackerServer;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

/**
 * To process the load of the sum up measure tracker list
 */
public class LoadSumUpMeasureTrackerMessageHandler implements MessageHandler<LoadSumUpMeasureTrackerMessage> {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

  @Override
  public Message perform(LoadSumUpMeasureTrackerMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
    Patient patient = msg.getPatient();
    boolean isFromTMR = msg.isFromTMR();
    String serverName = msg.getServerName();

    // Defaults to the request so the catch block always has a message to carry the ErrorMessage.
    Message answer = msg;
    try {
      if (isFromTMR && !MomoRMIImpl.isLocalServer(serverName)) {
        answer = MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer(momoRMIImpl, msg, serverName);
      } else {
        // Uses the patient exactly as received; the list comes back inside the reply instead of
        // being sent alone.
        List<MeasureTrackerDataModel> list = MeasureTrackerServer.getInstance().loadSumUpMeasureTracker(patient, momoRMIImpl.getLorratecSQL());
        answer = new LoadSumUpMeasureTrackerMessage(patient, isFromTMR, list, serverName);
      }
      LOGGER.info("Loading measure tracker sum up list for patient [" + patient + "]");
    } catch (Exception e) {
      LOGGER.error("Error during the loading of the measure tracker sum up list for tha patient [" + patient + "]", e);
      answer.put(new ErrorMessage(e.getMessage()));
    }
    return answer;
  }
}
