/*
 * Applies one user's archive or unarchive change to the matching message in an ElMM document of
 * the same study. It marks that user's recipient entry and, when the user wrote the message, the
 * message's closed state.
 */
package lorratec.notes.tmr.events;

import lorratec.db.ElMM;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;

public class ClientMessageArchiveEvent extends ClientMessageEvent {
    private final boolean isArchive;
    private final String userId;

    public ClientMessageArchiveEvent(ClientNotesAndMessagesNotifier source, ElMM.StudyIdentifier study, NoteMessage message, boolean archive, String userId) {
        super(source, study, message);
        this.isArchive = archive;
        this.userId = userId;
    }

    @Override
    public void updateDocument(ElMM elmm) {
        // Like the add events, a document without a study identifier is skipped here.
        if (elmm.getStudyIdentifier() != null && elmm.getStudyIdentifier().isSameStudy(getStudy())) {
            String id = getNoteMessage().getId();
            for (NoteMessage message : elmm.getNoteMessages()) {
                if (message.getId().equals(id)) {
                    // Only the first recipient entry whose user id matches is updated, because the
                    // break stops the scan there.
                    for (NoteMessage.RecipientInformation recipient : message.getMessageRecipientInformation()) {
                        if (recipient.getUserInstance().getId().equals(userId)) {
                            recipient.setArchived(isArchive);
                            break;
                        }
                    }
                    // The author check runs separately from the recipient check, so a user who is
                    // both recipient and author gets both flags set to the same value.
                    if (message.getUserId().equals(userId)) {
                        message.setClosed(isArchive);
                    }
                }
            }
        }
    }
}
