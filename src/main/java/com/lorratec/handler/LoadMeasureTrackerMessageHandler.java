/*
 * Answers a request for the last working measure tracker of a patient and user instance. A TMR
 * request naming a non-local server is forwarded there and the remote reply is returned as is.
 * Otherwise the tracker is loaded locally and a new message echoes the patient, flag, server name
 * and UID with the loaded model. On any exception the error is logged and attached to the current
 * answer.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.server.MeasureTrackerServer;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class LoadMeasureTrackerMessageHandler implements MessageHandler<LoadMeasureTrackerMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	@Override
	public Message perform(LoadMeasureTrackerMessage msg, MomoRMIImpl momoRMIImpl)
			throws LorratecDBException, NoDBconnectionException {

		String userInstanceUID = msg.getUserInstanceUID();
		Patient patient = msg.getPatient();
		boolean isFromTMR = msg.isFromTMR();
		String serverName = msg.getServerName();

		Message answer = msg;

		try {

			// Non-TMR requests are always served locally, whatever server name they carry.
			if (isFromTMR && !MomoRMIImpl.isLocalServer(serverName)) {
				answer = MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer(momoRMIImpl, msg, serverName);
			} else {
				MeasureTrackerDataModel model = MeasureTrackerServer.getInstance().loadLastMeasureTracker(patient, momoRMIImpl.getLorratecSQL(),
						userInstanceUID);
				// The reply repeats the request's fields so the caller can match it, adding the
				// loaded model.
				answer = new LoadMeasureTrackerMessage(patient, isFromTMR, model, serverName, userInstanceUID);
			}

			// Logged on both the forwarding and the local path.
			LOGGER.info("Loading last working measure tracker for userInstance and patient [" + patient + "]");

		} catch (Exception e) {
			LOGGER.error("Error during the loading of the last working measure tracker for the userInstance and patient [" + patient + "]", e);
			answer.put(new ErrorMessage(e.getMessage()));
		}

		return answer;
	}

}
