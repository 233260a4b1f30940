/*
 * Server-side listener that records note and message creations and deletions in two places. It
 * writes to the SQL access table when the event's database access is a LorratecSQL, and it sends
 * an audit entry built with AuditorBuilder. eventReceived dispatches on the four event types and
 * handles only events flagged as coming from TMR. Each handler wraps the two records in separate
 * try blocks, so a failed access-table write does not stop the audit and neither failure reaches
 * the event producer. The two message handlers also add every recipient as an audit destination.
 */
package lorratec.notes.tms;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.util.LorratecDBException;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * Create access logs for all notes and messages events
 *
 */
public class NoteAndMessageAccessLog implements IEventListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Simple constructor.
	 * Register the instance as {@link IEventListener} of the given producer
     * @param eventProducer the producer
	 */
	public NoteAndMessageAccessLog(IEventProducer eventProducer) {
		// Registering in the constructor means creating an instance is enough to start logging
		// events from this producer.
		eventProducer.addEventListener(this);
	}
	
	@Override
	public void eventReceived(Event event) {
		// Events of other types, or those not flagged as TMR, produce no log or audit.
		if (event instanceof NoteCreatedEvent){
			NoteCreatedEvent evt = (NoteCreatedEvent)event;
			if(evt.isFromTMR()){
				onNoteCreated(evt);
			}
		} 
		else if (event instanceof NoteDeletedEvent) {
			NoteDeletedEvent evt = (NoteDeletedEvent)event;
			if(evt.isFromTmr()){
				onNoteDeleted(evt);
			}
		} 
		else if (event instanceof NoteMessageCreatedEvent) {
			NoteMessageCreatedEvent evt = (NoteMessageCreatedEvent)event;
			if(evt.isFromTmr()){
				onNoteMessageCreated(evt);
			}
		} 
		else if (event instanceof NoteMessageDeletedEvent) {
			NoteMessageDeletedEvent evt = (NoteMessageDeletedEvent)event;
			if(evt.isFromTmr()){
				onNoteMessageDeleted(evt);
			}
		}
	}

	private void onNoteMessageDeleted(NoteMessageDeletedEvent evt) {
		final NoteMessage noteMessageDeleted = evt.getSource();
		LorratecDatabaseInterface dbAccess = evt.getDbAccess();
		// Other database interface types skip the access-table entry but still go on to the audit
		// below.
		if(dbAccess instanceof LorratecSQL){
			try {
				((LorratecSQL) dbAccess).updateAccessTable(-1, evt.getOwner(), 
						false, evt.getConnectionInfo(), "DELETE MESSAGE", "Deleted message=("+ noteMessageDeleted.toString() +
						"), study identifier = (" + evt.getStudyIdentifier().toString() + ")");
			} catch (LorratecDBException | NoDBconnectionException e) {
				LOGGER.error("NoteAndMessageAccessLog.onNoteMessageDeleted: ", e);
			}
		}
		
		// Catches any exception, such as a failure reading the connection's server address, so an
		// audit problem is only logged.
		try {
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(evt.getConnectionInfo(),
					evt.getStudyIdentifier(), evt.getOwner())
				.withAuditorEventType(AuditorEventType.AUDIT_REMOVE_MESSAGE);
			
			// Each recipient becomes a user destination with its id, login and the host address of
			// the connection's server.
			evt.getSource().getMessageRecipients()
				.forEach(element -> auditorBuilder.withUserDestination(element.getId(),
					element.getLogin(), evt.getConnectionInfo().getServer().getHostAddress())
				);
			
			Auditor.audit(auditorBuilder);
		} catch (Exception e) {
			LOGGER.error("Impossible to construct the audit element",e);
		}
	}

	private void onNoteMessageCreated(NoteMessageCreatedEvent evt) {
		final NoteMessage noteMessageCreated = evt.getSource();
		LorratecDatabaseInterface dbAccess = evt.getDbAccess();
		// Same two-step recording as message deletion, with the action "CREATE MESSAGE" and the
		// add-message audit type.
		if(dbAccess instanceof LorratecSQL){
			try {
				((LorratecSQL) dbAccess).updateAccessTable(-1, evt.getOwner(), 
						false, evt.getConnectionInfo(), "CREATE MESSAGE", "Created message=("+ noteMessageCreated.toString() +
						"), study identifier = (" + evt.getStudyIdentifier().toString() + ")");
			} catch (LorratecDBException | NoDBconnectionException e) {
				LOGGER.error("NoteAndMessageAccessLog.onNoteMessageCreated: ", e);
			}
		}
		
		try {
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(evt.getConnectionInfo(),
					evt.getStudyIdentifier(), evt.getOwner())
				.withAuditorEventType(AuditorEventType.AUDIT_ADD_MESSAGE);
			
			evt.getSource().getMessageRecipients()
				.forEach(element -> auditorBuilder.withUserDestination(element.getId(),
					element.getLogin(), evt.getConnectionInfo().getServer().getHostAddress())
				);
			
			Auditor.audit(auditorBuilder);
		} catch (Exception e) {
			LOGGER.error("Impossible to construct the audit element",e);
		}
	}
	
	private void onNoteDeleted(NoteDeletedEvent evt) {
		final Note noteDeleted = evt.getSource();
		LorratecDatabaseInterface dbAccess = evt.getDbAccess();
		// Only the access-table description differs from the message handlers: it embeds the
		// note's toString and the study identifier.
		if(dbAccess instanceof LorratecSQL){
			try {
				((LorratecSQL) dbAccess).updateAccessTable(-1, evt.getOwner(), 
						false, evt.getConnectionInfo(), "DELETE NOTE", "Deleted note=("+ noteDeleted.toString() +
						"), study identifier = (" + evt.getStudyIdentifier().toString() + ")");
			} catch (LorratecDBException | NoDBconnectionException e) {
				LOGGER.error("NoteAndMessageAccessLog.onNoteDeleted: ", e);
			}
		}
		
		try {
			// Note audits carry no user destinations, unlike the message audits.
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(evt.getConnectionInfo(),
					evt.getStudyIdentifier(), evt.getOwner())
				.withAuditorEventType(AuditorEventType.AUDIT_REMOVE_NOTE);
			
			Auditor.audit(auditorBuilder);
		} catch (Exception e) {
			LOGGER.error("Impossible to construct the audit element", e);
		}
	}
	
	
	private void onNoteCreated(NoteCreatedEvent evt) {
		final Note noteAdded = evt.getSource();
		LorratecDatabaseInterface dbAccess = evt.getDbAccess();
		// The access-table action recorded for note creation is "ADD NOTE", not "CREATE NOTE".
		if(dbAccess instanceof LorratecSQL){
			try {
				((LorratecSQL) dbAccess).updateAccessTable(-1, evt.getOwner(), 
						false, evt.getConnectionInfo(), "ADD NOTE", "Added note=("+ noteAdded.toString() +
						"), study identifier = (" + evt.getStudyIdentifier().toString() + ")");
			} catch (LorratecDBException | NoDBconnectionException e) {
				LOGGER.error("NoteAndMessageAccessLog.onNoteCreated: ", e);
			}
		}
		
		try {
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(evt.getConnectionInfo(),
					evt.getStudyIdentifier(), evt.getOwner())
				.withAuditorEventType(AuditorEventType.AUDIT_ADD_NOTE);
			
			Auditor.audit(auditorBuilder);
		} catch (Exception e) {
			LOGGER.error("Impossible to construct the audit element",e);
		}
	}
}
