/*
 * Deletes a note message, or a whole thread, from a study. A message with a reference id is
 * deleted alone. A message without one is treated as the start of a thread, and every message
 * NoteDAO lists for that thread is deleted one by one. Successfully deleted messages are gathered
 * into one list for the answer. For TMR requests, the original delete request is queued for the
 * update-status remote servers, which receive the single request message rather than the expanded
 * list.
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
import lorratec.notes.message.DeleteNoteMessageMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class DeleteNoteMessageMessageHandler implements MessageHandler<DeleteNoteMessageMessage> {

	@Override
	public Message perform(DeleteNoteMessageMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Message answer = new Message();
		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			studyIdentifier.adaptPNandPID();
			List<NoteMessage> deletedNoteMessage = new ArrayList<>();
			// This branch decides the scope: a non-null reference id deletes one message, and a
			// null one expands to the thread.
			if (msg.getNoteMessage().getMessageRefId() != null) {
				// A null result means nothing is added, so the answer list stays empty.
				NoteMessage noteMessageDeleted = NoteDAO.getInstance().deleteNoteMessage(studyIdentifier, msg.getNoteMessage(), momoRMIImpl.getOwner(),
						momoRMIImpl.getConnectionInfo(), momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
				if (noteMessageDeleted != null) {
					System_Out_Display.addSaveMsg("Note message deleted :" + noteMessageDeleted);
					deletedNoteMessage.add(noteMessageDeleted);
				}
			} else {
				// a message without reference starts a thread: delete the whole thread
				List<NoteMessage> list = NoteDAO.getInstance().getThreadMessages(msg.getNoteMessage(), momoRMIImpl.getLorratecSQL());
				// A null thread list is tolerated and yields an empty answer list. For example, a
				// list of four messages where one delete returns null gives three entries.
				if (list != null) {
					for (NoteMessage noteMessage : list) {
						// Each thread member is deleted on its own DAO call with the same owner
						// and connection info, so a failure thrown midway stops the loop after
						// earlier deletions have already run.
						NoteMessage noteMessageDeleted = NoteDAO.getInstance().deleteNoteMessage(studyIdentifier, noteMessage, momoRMIImpl.getOwner(),
								momoRMIImpl.getConnectionInfo(), momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
						if (noteMessageDeleted != null) {
							System_Out_Display.addSaveMsg("Note message deleted (complete thread) :" + noteMessageDeleted);
							deletedNoteMessage.add(noteMessageDeleted);
						}
					}
				}
			}
			// The list, possibly empty, is always answered on success, which lets callers tell
			// which messages were actually removed.
			answer.put(deletedNoteMessage);
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The forwarded copy is built from the request's message with false as the last
				// argument, so the receiving side gets the thread start again, not the list.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
						new SendMessageToRemoteServerReceiverVector(new DeleteNoteMessageMessage(msg.getNoteMessage(), studyIdentifier, false),
								studyIdentifier.toShortString()),
						remoteServers);
			}
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			// Errors are logged and returned in the answer instead of being thrown from perform.
			System_Out_Display.addSaveError(e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
