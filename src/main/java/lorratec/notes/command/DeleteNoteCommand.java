/*
 * Deletes one note of a study on the server and, when the server returns the deleted Note, fires a
 * note-deleted event so client views can drop it. An ErrorMessage reply is recorded through
 * System_Out_Display and reported with a translated error dialog. An empty or unrecognised reply
 * returns false without any notice.
 */
package lorratec.notes.command;

import java.rmi.RemoteException;

import javax.swing.JFrame;

import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.Note;
import lorratec.notes.message.DeleteNoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientNoteDeletedEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class DeleteNoteCommand extends AbstractNoteAndMessageCommand {

	
	private Note note;
	private final ElMM.StudyIdentifier study;
	
	public DeleteNoteCommand(Note n, ElMM.StudyIdentifier s, JFrame frame) {
		this.note = n;
		this.study = s;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
		Message mess = momo.sendMessage(
				new DeleteNoteMessage(note, study, true)); 
		if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
			// Only a Note as the first element counts as success. The event carries the Note
			// returned by the server, not the note that was sent.
			if (!(mess.isEmpty()) && mess.first() instanceof Note) {
				Note noteDeleted = (Note)mess.first();
				ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
					.fireEvent(new ClientNoteDeletedEvent(
							ClientNotesAndMessagesNotifier.getInstance(), 
							study, 
							noteDeleted));
				return true;
			}
		}
		else {
			// The error text is recorded in the save-error display instead of the logger, and the
			// dialog below tells the user.
			Object error = mess.get(0);
			String messErr = ((ErrorMessage)mess.first()).getMessage();
			System_Out_Display.addSaveError("DeleteNoteCommand: server returned an error ("+error+") :"+messErr);
			LorratecDialog.errorDialog(Language.translate("Delete a note"), 
					  thisLorratecApplication.getReferenceFrame());
		}
		return false;
	}

}
