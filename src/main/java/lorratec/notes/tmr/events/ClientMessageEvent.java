/*
 * Base for message events: adds to the study-scoped note and message event the NoteMessage that
 * subclasses add to, remove from or update in a document through updateDocument.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public abstract class ClientMessageEvent extends ClientNoteAndMessageEvent {
    private final NoteMessage noteMessage;

    public ClientMessageEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, NoteMessage message) {
        super(source, study);
        this.noteMessage = message;
    }

    public NoteMessage getNoteMessage() {
        return noteMessage;
    }
}
