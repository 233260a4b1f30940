/*
 * Adds one note to a study on the server and, when the server answers with the stored Note,
 * broadcasts a note-added event to client listeners. The first element of the reply decides the
 * outcome: an ErrorMessage is logged, a Note fires the event and returns true, and any other reply
 * returns false with no event.
 */
package lorratec.notes.command;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.Note;
import lorratec.notes.message.AddNoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientNoteAddedEvent;

public class AddNoteCommand extends AbstractNoteAndMessageCommand {

	private static final Logger LOGGER = 
		LoggerFactory.getInstance().getDefaultLogger();

	private final Note note;
	private final ElMM.StudyIdentifier study;
	
	public AddNoteCommand(Note n, ElMM.StudyIdentifier study, JFrame frame) {
		this.note = n;
		this.study = study;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
		Message mess = momo.sendMessage(
				new AddNoteMessage(this.note, study, true)); 
		// An empty reply also passes this test, then fails the inner check and returns false.
		if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
			if (!(mess.isEmpty()) && mess.first() instanceof Note) {
				Note noteAdded = (Note)mess.first();
				ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
					.fireEvent(new ClientNoteAddedEvent(
							ClientNotesAndMessagesNotifier.getInstance(), 
							this.study, 
							noteAdded));
				// The event carries the Note returned by the server, not the one that was sent.
				return true;
			}
		}
		else {
			Object error = mess.get(1);
			String messErr = ((ErrorMessage)mess.first()).getMessage();
			LOGGER.error(
					"Server returned an error ("+error+") :"+messErr);
		}
		return false;
	}

}
