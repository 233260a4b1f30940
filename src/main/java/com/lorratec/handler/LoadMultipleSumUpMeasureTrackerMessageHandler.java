/*
 * Answers a request for measure tracker summaries of a list of doc ids, grouped by patient. The
 * user instance UID comes from the connection for TMR requests and from the message otherwise. It
 * is used first to load the summaries and then, when both it and the result are non-empty, to look
 * up the last tracker that user used for each patient. The reply carries both maps. On any
 * exception the error is logged and attached to the request message.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.LoadMultipleSumUpMeasureTrackerMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.server.MeasureTrackerServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class LoadMultipleSumUpMeasureTrackerMessageHandler implements MessageHandler<LoadMultipleSumUpMeasureTrackerMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);
	
	@Override
	public Message perform(LoadMultipleSumUpMeasureTrackerMessage msg, MomoRMIImpl momoRMIImpl)
			throws LorratecDBException, NoDBconnectionException {
		List<String> docIds = msg.getDocIds();
		boolean isFromTMR = msg.isFromTMR();
		UserInstance userInstance = null;
		// An empty default means that, when no UID is found, the last-used lookup below is
		// skipped.
		String userInstanceUID = "";
		if (isFromTMR) {
			userInstance = momoRMIImpl.getConnectionInfo().getUserInstance();
		} else {
			userInstanceUID = msg.getUserInstanceUid();
		}
		// For a TMR request the connection's user instance id is used; if the connection has none,
		// the UID stays empty.
		if (userInstance != null) {
			userInstanceUID = userInstance.getId();
		}
		boolean userWithManagementPermission = msg.getManagementPermission();

		LoadMultipleSumUpMeasureTrackerMessage answer = msg;

		try {
			// The detail string is built only when debug logging is on.
			if (LOGGER.isDebugEnabled()) {
				String requestDetails = "";
				if (isFromTMR)
					requestDetails = "for user [uid: " + userInstanceUID + " / login: " + userInstance.getLogin() + ", (" + userInstance.getName()
							+ ")]";
				else
					requestDetails = "from remote search for originating user";
				// A null doc id list is reported as size 0.
				LOGGER.debug("Harvesting measure tracker sum up list for provided doc ids [size:" + (docIds != null ? docIds.size() : "0") + "] "
						+ requestDetails + (userWithManagementPermission ? " with" : " without") + " management permission");
			}
			Map<Patient, List<MeasureTrackerDataModel>> result = MeasureTrackerServer.getInstance().loadMultipleSumUpMeasureTracker(docIds, isFromTMR,
					momoRMIImpl, userInstanceUID, userWithManagementPermission, msg.forRemoteSearch());

			// Starts as an empty map, so the reply carries a map even when the lookup is skipped.
			Map<Patient, MeasureTrackerDataModel> lastUsedResult = new HashMap<Patient, MeasureTrackerDataModel>();

			// The lookup needs a UID and at least one patient key; for example a TMR request whose
			// connection has no user instance keeps an empty UID and gets no last-used data.
			if (StringUtils.isNotEmpty(userInstanceUID) && result != null && !result.keySet().isEmpty()) {

				Set<Patient> patients = result.keySet();
				lastUsedResult = MeasureTrackerServer.getInstance().loadMultipleLastUsedMeasureTrackerForUserInstance(userInstanceUID, patients,
						momoRMIImpl);
			}

			answer = new LoadMultipleSumUpMeasureTrackerMessage(docIds, false, result, userWithManagementPermission, lastUsedResult, userInstanceUID);

		} catch (Exception e) {
			LOGGER.error("Error during the loading of the measure tracker sum up list for all provided doc ids", e);
			// The answer is still the incoming message at this point, so the error is attached to
			// the request and returned.
			answer.put(new ErrorMessage(e.getMessage()));
		}

		return answer;

	}

}
