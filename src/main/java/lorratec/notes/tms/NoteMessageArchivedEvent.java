/*
 * Records that a note message was archived or unarchived for one user, along with database access
 * and a TMR flag. The message is passed to the superclass constructor and also kept in its own
 * field, so getNoteMessage and the event source refer to the same object.
 * NoteAndMessageMailNotifier does not react to this event type.
 */
package lorratec.notes.tms;

import lorratec.db.LorratecDatabaseInterface;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.NoteMessage;
import lorratec.util.event.Event;

public class NoteMessageArchivedEvent extends Event<NoteMessage> {
    private final LorratecDatabaseInterface dbAccess;
    private final boolean fromTmr;
    private final NoteMessage noteMessage;
    private final UserInstance userInstance;
    /**
     * True for archiving and false for unarchiving, exactly as passed to the constructor.
     */
    private final boolean isArchived;

    public NoteMessageArchivedEvent(NoteMessage noteMessage, UserInstance userInstance, boolean archived, LorratecDatabaseInterface dbAccess, boolean fromTmr) {
        super(noteMessage);
        this.noteMessage = noteMessage;
        this.userInstance = userInstance;
        this.isArchived = archived;
        this.dbAccess = dbAccess;
        this.fromTmr = fromTmr;
    }

    public LorratecDatabaseInterface getDbAccess() {
        return dbAccess;
    }

    public boolean isFromTmr() {
        return fromTmr;
    }

    public NoteMessage getNoteMessage() {
        return noteMessage;
    }

    public UserInstance getUserInstance() {
        return userInstance;
    }

    public boolean isArchived() {
        return isArchived;
    }
}
