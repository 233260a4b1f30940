/*
 * Base for note events, adding to the study-scoped event the Note that the concrete add and delete
 * events apply to a document.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.Note;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public abstract class ClientNoteEvent extends ClientNoteAndMessageEvent {
    private final Note note;

    public ClientNoteEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, Note noteAdded) {
        super(source, study);
        this.note = noteAdded;
    }

    public Note getNote() {
        return note;
    }
}
