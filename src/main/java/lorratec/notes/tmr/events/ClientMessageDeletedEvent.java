/*
 * Removes the carried message from an ElMM document, but only when the document has a study
 * identifier that matches the event's study. Any other document is not changed.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public class ClientMessageDeletedEvent extends ClientMessageEvent {

    public ClientMessageDeletedEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, NoteMessage message) {
        super(source, study, message);
    }

    @Override
    public void updateDocument(ElMM elmm) {
        if (elmm.getStudyIdentifier() != null && elmm.getStudyIdentifier().isSameStudy(this.getStudy())) {
            elmm.removeNoteMessage(getNoteMessage());
        }
    }
}
