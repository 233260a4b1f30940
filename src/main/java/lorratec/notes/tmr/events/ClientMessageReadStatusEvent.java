package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

/**
 * Event raised when a recipient marks a message read or unread; only that recipient's flag changes
 * in the matching document.
 */
public class ClientMessageReadStatusEvent extends ClientMessageEvent {
    private final boolean readstatus;
    private final String userId;

    public ClientMessageReadStatusEvent(ClientNotesAndMessagesNotifier source,  ElMM.StudyIdentifier study, NoteMessage message, boolean readStatus, String userId) {
        super(source, study, message);
        this.readstatus = readStatus;
        this.userId = userId;
    }

    @Override
    public void updateDocument(ElMM elmm) {
        if (elmm.getStudyIdentifier() != null && elmm.getStudyIdentifier().isSameStudy(getStudy())) {
            String id = getNoteMessage().getId();
            for (NoteMessage message : elmm.getNoteMessages()) {
                // Every message with this id is updated, not just the first one found.
                if (message.getId().equals(id)) {
                    for (NoteMessage.RecipientInformation recipient : message.getMessageRecipientInformation()) {
                        if (recipient.getUserInstance().getId().equals(userId)) {
                            recipient.setRead(readstatus);
                            // Only the first recipient entry for this user is changed; the
                            // author's state is left as it is.
                            break;
                        }
                    }
                }
            }
        }
    }
}
