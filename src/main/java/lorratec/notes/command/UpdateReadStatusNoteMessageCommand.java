/*
 * Sets the read or unread status of a collection of messages for the current user on the server,
 * then fires one read-status event for each message the server returns. The whole collection goes
 * out in one request together with the UserInstance and the read flag. Each event repeats that
 * flag and the user's id, so listeners can update per-user read markers. A List as the first
 * element of the reply means success, an ErrorMessage is recorded and shown as a dialog, and any
 * other reply returns false.
 */
package lorratec.notes.command;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;

import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.UpdateReadStatusNoteMessageMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientMessageReadStatusEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class UpdateReadStatusNoteMessageCommand extends AbstractNoteAndMessageCommand {

	
	private Collection<NoteMessage> noteMessage;
	private final ElMM.StudyIdentifier study;
	private final boolean read;

	
	public UpdateReadStatusNoteMessageCommand(Collection<NoteMessage> n, ElMM.StudyIdentifier study, 
			boolean read, JFrame frame) {
		this.noteMessage = n;
		this.study = study;
		this.read = read;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
		// Taken from the application at call time; the base class reaches this method only when a
		// user is logged in.
		UserInstance userInstance = thisLorratecApplication.getCurrentUserInstance();
		Message mess = momo.sendMessage(
				new UpdateReadStatusNoteMessageMessage(noteMessage, study, userInstance, read, true)); 
		if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
			if (!(mess.isEmpty()) && mess.first() instanceof List) {
				@SuppressWarnings("unchecked")
				List<NoteMessage> notesDeleted = (List<NoteMessage>)mess.first();
				// Iterates over the list the server returns, not the collection that was sent. An
				// empty list returns true and fires no events.
				for (NoteMessage noteUpdated : notesDeleted) {
					ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
						.fireEvent(new ClientMessageReadStatusEvent(
								ClientNotesAndMessagesNotifier.getInstance(), 
								study, 
								noteUpdated, 
								read, 
								userInstance.getId()
								));
				}
				return true;
			}
		}
		else {
			Object error = mess.get(0);
			String messErr = ((ErrorMessage)mess.first()).getMessage();
			System_Out_Display.addSaveError("UpdateReadStatusNoteMessageCommand: server returned an error ("+error+") :"+messErr);
			LorratecDialog.errorDialog(Language.translate("Update the read status of a message"), 
					  thisLorratecApplication.getReferenceFrame());
		}
		return false;
	}

}
