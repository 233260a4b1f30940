/*
 * Marks a message as archived or unarchived for the current user on the server, then fires one
 * archive event for each message the server reports as changed. The request carries the logged-in
 * UserInstance and the archived flag. The same flag and the user's id go into every event, so
 * listeners can apply the change per user. A List as the first element of the reply means success,
 * and an ErrorMessage is written to the save-error display and shown as a dialog.
 */
package lorratec.notes.command;

import java.rmi.RemoteException;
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
import lorratec.notes.message.ArchiveNoteMessageMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientMessageArchiveEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class ArchiveNoteMessageCommand extends AbstractNoteAndMessageCommand {

	
	private NoteMessage noteMessage;
	private final ElMM.StudyIdentifier study;
	private final boolean archived;

	
	public ArchiveNoteMessageCommand(NoteMessage n, ElMM.StudyIdentifier study, 
			boolean archived, JFrame frame) {
		this.noteMessage = n;
		this.study = study;
		this.archived = archived;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
		// Read again here instead of being passed in; the base class calls this method only when
		// it is non-null, so getId() below has a user to read.
		UserInstance userInstance = thisLorratecApplication.getCurrentUserInstance();
		Message mess = momo.sendMessage(
				new ArchiveNoteMessageMessage(noteMessage, study, userInstance, archived, true)); 
		if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
			if (!(mess.isEmpty()) && mess.first() instanceof List) {
				@SuppressWarnings("unchecked")
				List<NoteMessage> notesDeleted = (List<NoteMessage>)mess.first();
				// An empty list still returns true, and no events are fired.
				for (NoteMessage noteUpdated : notesDeleted) {
					ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
						.fireEvent(new ClientMessageArchiveEvent(
								ClientNotesAndMessagesNotifier.getInstance(), 
								study, 
								noteUpdated, 
								archived, 
								userInstance.getId()
								));
				}
				return true;
			}
		}
		else {
			Object error = mess.get(0);
			String messErr = ((ErrorMessage)mess.first()).getMessage();
			System_Out_Display.addSaveError("ArchiveNoteMessageCommand: server returned an error ("+error+") :"+messErr);
			LorratecDialog.errorDialog(Language.translate("Archive a message"), 
					  thisLorratecApplication.getReferenceFrame());
		}
		return false;
	}
}
