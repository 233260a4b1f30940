/*
 * Removes the carried note from an ElMM document when that document has a study identifier that
 * matches the event's study; other documents are not touched.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.Note;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public class ClientNoteDeletedEvent extends ClientNoteEvent {

    public ClientNoteDeletedEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, Note noteDeleted) {
        super(source, study, noteDeleted);
    }

    @Override
    public void updateDocument(ElMM elmm) {
        if (elmm.getStudyIdentifier() != null && elmm.getStudyIdentifier().isSameStudy(this.getStudy())) {
            elmm.removeNote(getNote());
        }
    }
}
