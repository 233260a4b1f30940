/*
 * Adds a message to a study on the server and announces it to client listeners through a
 * message-added event. A NoteMessage as the first element of the reply fires the event and returns
 * true. An ErrorMessage as the first element is logged and shown to the user as an error dialog
 * titled with the translated action. Any other reply, or an empty one, returns false without a
 * dialog.
 */
package lorratec.notes.command;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.AddNoteMessageMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientMessageAddedEvent;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class AddNoteMessageCommand extends AbstractNoteAndMessageCommand {

	private static final Logger LOGGER = 
		LoggerFactory.getInstance().getDefaultLogger();

	private NoteMessage message;
	private ElMM.StudyIdentifier study;
	
	public AddNoteMessageCommand(NoteMessage m, ElMM.StudyIdentifier study, JFrame frame) {
		this.message = m;
		this.study = study;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
		
		Message mess = dm.getMomo().sendMessage(
				new AddNoteMessageMessage(this.message, study, true)); 
		// An empty reply passes this outer test but fails the inner one, so it ends in return
		// false with no message to the user.
		if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
			if (!(mess.isEmpty()) && mess.first() instanceof NoteMessage) {
				NoteMessage noteAdded = (NoteMessage)mess.first();
				ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
					.fireEvent(new ClientMessageAddedEvent(
							ClientNotesAndMessagesNotifier.getInstance(), 
							study, 
							noteAdded));
				return true;
			}
		}
		else {
			Object error = mess.get(0);
			String messErr = ((ErrorMessage)mess.first()).getMessage();
			LOGGER.error(
					"AddMessageAction: server returned an error ("+error+") :"+messErr);
			// Shown on top of the logging, so the user sees that the add failed even though the
			// base class treats this as a normal return.
			LorratecDialog.errorDialog(Language.translate("Add a message"), 
					  thisLorratecApplication.getReferenceFrame());
		}
		return false;
	}
}
