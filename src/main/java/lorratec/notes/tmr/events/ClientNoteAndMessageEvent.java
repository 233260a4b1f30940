/*
 * Root of the note and message events: an Event sourced by the notifier that carries the study it
 * concerns and requires every concrete subclass to apply its change to a given ElMM document.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.util.event.Event;

public abstract class ClientNoteAndMessageEvent extends Event<ClientNotesAndMessagesNotifier> {
    protected final ElMM.StudyIdentifier study;

    public ClientNoteAndMessageEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study) {
        super(source);
        this.study = study;
    }

    public ElMM.StudyIdentifier getStudy() {
        return study;
    }

    public abstract void updateDocument(ElMM elmm);
}
