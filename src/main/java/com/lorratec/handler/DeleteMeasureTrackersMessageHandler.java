/*
 * Handles a request to delete measure trackers by grouping them by server name and processing each
 * group. A group goes to its remote server when the request came from TMR and that server is not
 * local; otherwise it is deleted locally through MeasureTrackerServer, and for TMR requests a copy
 * is also queued to the remote servers that take status updates. The el ids returned by each
 * forward or local delete are gathered into a new reply message. Any exception is logged and an
 * error is attached to whatever message the answer currently holds.
 */
package com.lorratec.handler;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.message.DeleteMeasureTrackersMessage;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.server.MeasureTrackerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class DeleteMeasureTrackersMessageHandler implements MessageHandler<DeleteMeasureTrackersMessage> {
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE_TRACKER);

	@Override
	public Message perform(DeleteMeasureTrackersMessage msg, MomoRMIImpl momoRMIImpl)
			throws LorratecDBException, NoDBconnectionException {

		List<MeasureTrackerDataModel> trackers = msg.getTrackersToDelete();
		boolean deleteMeasures = msg.deleteMeasures();
		boolean isFromTMR = msg.isFromTMR();

		// Defaults to the incoming message, which is returned unchanged for a null or empty
		// tracker list.
		Message answer = msg;

		try {

			if (trackers != null && !trackers.isEmpty()) {
				// classify the models for servers
				Map<String, List<MeasureTrackerDataModel>> classifiedList = new HashMap<>();
				for (MeasureTrackerDataModel tracker : trackers) {
					String serverName = tracker.getServerName();
					List<MeasureTrackerDataModel> list = classifiedList.get(serverName);
					if (list == null) {
						list = new ArrayList<>();
						classifiedList.put(serverName, list);
					}
					list.add(tracker);
				}

				List<String> elIdToUpdate = new ArrayList<>();

				for (String serverName : classifiedList.keySet()) {
					List<MeasureTrackerDataModel> trackersToDel = classifiedList.get(serverName);
					// Only TMR requests are forwarded; a non-TMR request is always handled
					// locally, whatever the server name.
					if (isFromTMR && !MomoRMIImpl.isLocalServer(serverName)) {
						// forward the msg
						Message transformedMsg = new DeleteMeasureTrackersMessage(trackersToDel, deleteMeasures, isFromTMR);
						answer = MeasureTrackerMessageHandlerUtilities.forwardMsgToRemoteServer(momoRMIImpl, transformedMsg, serverName);
						// The remote reply is cast to a delete message; a failed cast is caught by
						// the handler below like any other error.
						elIdToUpdate.addAll(((DeleteMeasureTrackersMessage) answer).getElIdsToUpdate());

					} else {
						// Local deletion returns the el ids that need updating, and they are added
						// to the same list as the forwarded results.
						List<String> tmpElIds = MeasureTrackerServer.getInstance().deleteMeasureTracker(trackersToDel, deleteMeasures,
								momoRMIImpl.getLorratecSQL());
						elIdToUpdate.addAll(tmpElIds);
						if (isFromTMR) {
							// will need to broadcast the delete everywhere. No
							// need to wait for an answer. Use the default
							// routingDM outgoing deliverer.
							Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
							// The copy carries false as the TMR flag. If it reaches this handler
							// it therefore takes the local branch and is not broadcast again.
							DeleteMeasureTrackersMessage forwardMsg = new DeleteMeasureTrackersMessage(trackersToDel, deleteMeasures, false);
							String forwardDescription = "MeasureTrackerDelete";
							// Queued on the default routing object without waiting for a reply.
							routingDm.getDefaultRoutingDm()
									.queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(forwardMsg, forwardDescription), remoteServers);
						}
					}
				}

				// build the answer for the TMR
				answer = new DeleteMeasureTrackersMessage(trackers, deleteMeasures, isFromTMR, true, elIdToUpdate);
			}

		} catch (Exception e) {
			LOGGER.error("Error during the delete of the provided measure trackers", e);
			// If a failure comes after a forward, the error is attached to that forwarded reply
			// rather than to the request.
			answer.put(new ErrorMessage(e.getMessage()));
		}

		return answer;
	}

}
