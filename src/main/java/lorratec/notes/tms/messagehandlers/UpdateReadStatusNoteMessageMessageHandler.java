/*
 * Marks a batch of note messages as read or unread for a user. Each message in the request is
 * updated separately through NoteDAO, and every non-null result is gathered into the answer. For
 * TMR requests, the whole original batch is re-queued to the update-status remote servers with
 * false as the last argument. Database, SQL and connection errors are logged and answered as an
 * ErrorMessage.
 */
package lorratec.notes.tms.messagehandlers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.UpdateReadStatusNoteMessageMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class UpdateReadStatusNoteMessageMessageHandler implements MessageHandler<UpdateReadStatusNoteMessageMessage> {

	@Override
	public Message perform(UpdateReadStatusNoteMessageMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Message answer = new Message();
		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			studyIdentifier.adaptPNandPID();
			// Collects only the messages the DAO reports as updated, so its size can be smaller
			// than the request's batch.
			final Collection<NoteMessage> updatedMessages = new ArrayList<>();
			// Updates are applied one message at a time. An exception on one message leaves
			// earlier updates in place and skips the rest.
			for (final NoteMessage noteMessage : msg.getNoteMessages()) {
				// The user instance and read flag come from the request and are the same for every
				// message in the batch.
				final NoteMessage messageUpdated = NoteDAO.getInstance().updateReadStatusNoteMessage(studyIdentifier, noteMessage, msg.getUserInstance(),
						msg.isRead(), momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
				if (messageUpdated != null) {
					System_Out_Display.addSaveMsg("UpdateReadStatusNoteMessageMessageHandler.perform: message updated: " + messageUpdated.toString());
					updatedMessages.add(messageUpdated);
				} else {
					// The error text prints the whole request collection, not just the message
					// that failed.
					System_Out_Display
							.addSaveError("UpdateReadStatusNoteMessageMessageHandler.perform: message (" + msg.getNoteMessages().toString() + ") not updated");
				}
			}
			// Answered even when empty. For example, three requested messages with one null result
			// give a collection of two.
			answer.put(updatedMessages);
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The forwarded request reuses the original collection, read flag and user
				// instance, so remote servers receive the full batch even when some local updates
				// failed.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(
						new UpdateReadStatusNoteMessageMessage(msg.getNoteMessages(), studyIdentifier, msg.getUserInstance(), msg.isRead(), false),
						studyIdentifier.toShortString()), remoteServers);
			}
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			// Exceptions are caught here, so the caller always gets a Message back, holding an
			// ErrorMessage on failure.
			System_Out_Display.addSaveError(e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
