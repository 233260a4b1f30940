/*
 * Handles a request to add a message to a study's notes. It adapts the study identifier, stores
 * the message through NoteDAO, offers the result to the search engine extension when one exists,
 * answers with the stored message, and queues a copy for the update-status remote servers when the
 * request comes from TMR. Search engine errors are only logged. LorratecDBException, SQLException
 * and NoDBconnectionException end up as an ErrorMessage in the answer, so perform declares no
 * checked exceptions.
 */
package lorratec.notes.tms.messagehandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.SQLException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.SearchEngineExtension;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extention.ExtensionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.AddNoteMessageMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.routingDm.SendMessageToRemoteServerReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class AddNoteMessageMessageHandler implements MessageHandler<AddNoteMessageMessage> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	public Message perform(AddNoteMessageMessage msg, MomoRMIImpl momoRMIImpl) {
		Message answer = new Message();

		try {
			final ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
			studyIdentifier.adaptPNandPID();
			// Storing comes first, so the search engine step and the forwarding both work on the
			// DAO's returned message.
			final NoteMessage messageAdded = NoteDAO.getInstance().addNoteMessage(studyIdentifier, msg.getMessage(), momoRMIImpl.getOwner(),
					momoRMIImpl.getConnectionInfo(), momoRMIImpl.getLorratecSQL(), msg.isFromTmr());
			// add the message in the search engine if the search
			// engine extension is active
			try {
				final SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
				if (extension != null) {
					// Unlike the note handler, indexing a message also receives the SQL helper
					// from the service instance.
					extension.addNoteMessage(studyIdentifier, messageAdded, momoRMIImpl.getLorratecSQL());
				}
			} catch (final Exception e) {
				// whatever goes wrong here, the message stays inserted
				AddNoteMessageMessageHandler.LOGGER.error("Impossible to add a message in the SearchEngine", e);
			}
			// A null result leaves the answer without any message. The TMR forwarding below runs
			// whatever this check finds and sends messageAdded as it is.
			if (messageAdded != null) {
				AddNoteMessageMessageHandler.LOGGER.info("Message added (" + messageAdded.toString() + ")");
				answer.put(messageAdded);
			}
			// Tele-Medicine
			if (msg.isFromTmr()) {
				final Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();
				routingDm.getDefaultRoutingDm().queueRemoteServerReceiverVector(new SendMessageToRemoteServerReceiverVector(
						new AddNoteMessageMessage(messageAdded, studyIdentifier, false), studyIdentifier.toShortString()), remoteServers);
			}
		} catch (LorratecDBException | SQLException | NoDBconnectionException e) {
			// The error is logged and also returned, so a failed insert yields an answer holding
			// only the ErrorMessage.
			AddNoteMessageMessageHandler.LOGGER.error(e.getMessage(), e);
			answer.put(new ErrorMessage(e.getMessage()));
		}
		return answer;
	}
}
