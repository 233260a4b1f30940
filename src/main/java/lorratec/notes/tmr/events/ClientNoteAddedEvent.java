/*
 * Adds the carried note to an ElMM document whose study identifier matches the event's study. A
 * document with no identifier, or one that belongs to another study, is left as it is.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.Note;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public class ClientNoteAddedEvent extends ClientNoteEvent {

    public ClientNoteAddedEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, Note noteAdded) {
        super(source, study, noteAdded);
    }

    @Override
    public void updateDocument(ElMM elmm) {
        if ((elmm.getStudyIdentifier() != null)) {
            if (elmm.getStudyIdentifier().isSameStudy(getStudy())) {
                elmm.addNote(getNote());
            }
        }
    }
}
