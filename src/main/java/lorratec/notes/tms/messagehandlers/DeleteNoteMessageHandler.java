/*
 * Deletes a note from a study through NoteDAO. It answers with the deleted note when the DAO
 * returns one. For requests coming from TMR, it queues a copy of the original delete request for
 * the update-status remote servers. Database, SQL and connection failures are logged and returned
 * as an ErrorMessage.
 */
package lorratec.notes.tms.messagehandlers;

import java.sql.SQLException;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.Note;
import lorratec.notes.message.DeleteNoteMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class DeleteNoteMessageHandler implements MessageHandler<DeleteNoteMessage> {

	@Override
	public Message perform(DeleteNoteMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Message answer = new Message();

		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			studyIdentifier.adaptPNandPID();
			// The owner and connection info come from the service instance, not from the request.
			final Note noteDeleted = NoteDAO.getInstance().deleteNote(studyIdentifier, msg.getNote(), momoRMIImpl.getOwner(), momoRMIImpl.getConnectionInfo(),
					momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
			// A null result leaves the answer empty, with no error entry.
			if (noteDeleted != null) {
				System_Out_Display.addSaveMsg("Note deleted :" + noteDeleted);
				answer.put(noteDeleted);
			}
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The forwarded request carries the note from the incoming message, not
				// noteDeleted, so it is sent even when nothing was deleted locally.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
						new SendMessageToRemoteServerReceiverVector(new DeleteNoteMessage(msg.getNote(), studyIdentifier, false), studyIdentifier.toShortString()),
						remoteServers);
			}
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			// Catching these exceptions means a failed delete still returns a normal Message.
			System_Out_Display.addSaveError(e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
