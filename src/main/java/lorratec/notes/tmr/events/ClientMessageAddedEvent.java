/*
 * Adds the carried message to an ElMM document when that document has a study identifier that
 * matches the event's study. A document from another study, or one with no identifier, is left
 * untouched.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public class ClientMessageAddedEvent extends ClientMessageEvent {

    public ClientMessageAddedEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, NoteMessage message) {
        super(source, study, message);
    }

    @Override
    public void updateDocument(ElMM elmm) {
        if ((elmm.getStudyIdentifier() != null)) {
            if (elmm.getStudyIdentifier().isSameStudy(getStudy())) {
                elmm.addNoteMessage(getNoteMessage());
            }
        }
    }
}
