/*
 * Archives or unarchives a message, or a whole thread, for a given user. The request's message
 * decides the scope. If it has a reference id, only that message is processed. Without one,
 * NoteDAO supplies the thread's messages, and each is archived in turn. Each message the DAO
 * returns is collected into the answer. For TMR requests, the original request is re-queued to the
 * update-status remote servers.
 */
package lorratec.notes.tms.messagehandlers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.ArchiveNoteMessageMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class ArchiveNoteMessageMessageHandler implements MessageHandler<ArchiveNoteMessageMessage> {

	@Override
	public Message perform(ArchiveNoteMessageMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Message answer = new Message();

		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			studyIdentifier.adaptPNandPID();
			// a message without reference starts a thread: archive the whole thread
			List<NoteMessage> toUpdate = new ArrayList<>();
			// A non-null reference id means a single message. For example, if getThreadMessages
			// returns three messages for a thread start, three separate archive calls follow.
			if (msg.getNoteMessage().getMessageRefId() != null) {
				toUpdate.add(msg.getNoteMessage());
			} else {
				List<NoteMessage> list = NoteDAO.getInstance().getThreadMessages(msg.getNoteMessage(), momoRMIImpl.getLorratecSQL());
				toUpdate.addAll(list);
			}
			final List<NoteMessage> updatedMessages = new ArrayList<>();
			for (final NoteMessage noteMessage : toUpdate) {
				// Each message is archived on its own call with the request's user and archived
				// flag. A null result is logged and skipped, so the answer list can be shorter
				// than toUpdate.
				final NoteMessage messageUpdated = NoteDAO.getInstance().archiveNoteMessage(studyIdentifier, noteMessage, msg.getUserInstance(),
						msg.isArchived(), momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
				if (messageUpdated != null) {
					System_Out_Display.addSaveMsg("ArchiveNoteMessageMessageHandler.perform: message archived: " + messageUpdated.toString());
					updatedMessages.add(messageUpdated);
				} else {
					// The error text names the message from the request, not the loop item that
					// failed.
					System_Out_Display.addSaveError("ArchiveNoteMessageMessageHandler.perform: message (" + msg.getNoteMessage().toString() + ") not archived");
				}
			}
			// The list is put into the answer even when it is empty, so callers always find a list
			// unless an error occurred.
			answer.put(updatedMessages);
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The forwarded copy carries the request's single message, not the expanded thread
				// list, with false as the last argument.
				routingDm.getDefaultRoutingDm()
						.queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(new ArchiveNoteMessageMessage(msg.getNoteMessage(),
								studyIdentifier, msg.getUserInstance(), msg.isArchived(), false), studyIdentifier.toShortString()), remoteServers);
			}
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			// Errors go to the display log and are returned as an ErrorMessage, not rethrown.
			System_Out_Display.addSaveError(e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
