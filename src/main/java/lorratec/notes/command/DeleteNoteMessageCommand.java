/*
 * Deletes a message from a study on the server and fires one message-deleted event for each
 * NoteMessage in the list the server sends back. A single request can therefore report several
 * removed messages. Success requires a List as the first element of the reply. An ErrorMessage is
 * recorded and shown as an error dialog, and other replies return false without a dialog.
 */
package lorratec.notes.command;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JFrame;

import lorratec.db.ElMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;
import lorratec.notes.message.DeleteNoteMessageMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientMessageDeletedEvent;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class DeleteNoteMessageCommand extends AbstractNoteAndMessageCommand {

	
	private NoteMessage noteMessage;
	private final ElMM.StudyIdentifier study;

	
	public DeleteNoteMessageCommand(NoteMessage n, ElMM.StudyIdentifier study, JFrame frame) {
		this.noteMessage = n;
		this.study = study;
	}
	
	@Override
	protected boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception {
			Message mess = momo.sendMessage(
					new DeleteNoteMessageMessage(noteMessage, study, true)); 
			if (mess.isEmpty() || !(mess.first() instanceof ErrorMessage)) {
				if (!(mess.isEmpty()) && mess.first() instanceof List) {
					@SuppressWarnings("unchecked")
					List<NoteMessage> notesDeleted = (List<NoteMessage>)mess.first();
					for (NoteMessage noteDeleted : notesDeleted) {
						ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
							.fireEvent(new ClientMessageDeletedEvent(
									ClientNotesAndMessagesNotifier.getInstance(), 
									study, 
									noteDeleted
									));
					}
					// Returned even when the list is empty and no events were fired.
					return true;
				}
			}
			else {
				Object error = mess.get(0);
				String messErr = ((ErrorMessage)mess.first()).getMessage();
				System_Out_Display.addSaveError("DeleteNoteMessageCommand: server returned an error ("+error+") :"+messErr);
				LorratecDialog.errorDialog(Language.translate("Delete a message"), 
						  thisLorratecApplication.getReferenceFrame());
			}
			return false;
	}
}
