/*
 * Handles a request to add a note to a study. The study identifier is adapted, the note is stored
 * through NoteDAO, and then the note is offered to the search engine extension if one is
 * registered. The stored note goes into the answer. When the request says it comes from TMR, a
 * copy is queued for the remote servers listed for status updates. Search engine failures are only
 * logged. Database and connection failures become an ErrorMessage in the answer rather than
 * leaving this block.
 */
package lorratec.notes.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.SearchEngineExtension;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extention.ExtensionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.Note;
import lorratec.notes.message.AddNoteMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class AddNoteMessageHandler implements MessageHandler<AddNoteMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	public Message perform(AddNoteMessage msg, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
		Note noteAdded = null;
		Message answer = new Message();
		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			// Runs on the identifier object before any DAO call, so storing, indexing and
			// forwarding all use that same object after the call.
			studyIdentifier.adaptPNandPID();
			noteAdded = NoteDAO.getInstance().addNote(studyIdentifier, msg.getNote(), momoRMIImpl.getOwner(), momoRMIImpl.getConnectionInfo(),
					momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
			// add the note in the search engine if the search
			// engine extension is active
			try {
				final SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
				if (extension != null) {
					extension.addNote(studyIdentifier, noteAdded);
				}
			} catch (final Exception e) {
				// whatever goes wrong here, the note stays inserted
				AddNoteMessageHandler.LOGGER.error("Impossible to add a note in the SearchEngine", e);
			}
			// A null result from the DAO falls back to the note carried by the request, so the
			// answer and the forwarded copy still hold a note. Only the search engine call gets
			// the raw DAO result.
			final Note note = noteAdded == null ? msg.getNote() : noteAdded;
			AddNoteMessageHandler.LOGGER.info("Note added (" + note.toString() + ")");
			answer.put(note);
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final List<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				// The forwarded copy is built with false as its last argument, whereas this branch
				// only runs when the incoming request reported isFromTmr as true.
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(
						new SendMessageToRemoteServerReceiverVector(new AddNoteMessage(note, studyIdentifier, false), studyIdentifier.toShortString()),
						remoteServers);
			}
		} catch (LorratecDBException | NoDBconnectionException e) {
			// Because both checked exceptions are caught here, the caller receives a normal
			// Message holding an ErrorMessage, not a thrown exception.
			AddNoteMessageHandler.LOGGER.error(e.getMessage(), e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
