/*
 * Records that one user changed the read state of a note message, along with database access and a
 * TMR flag. As in the archive event, the message is both the event source and a separate field
 * holding the same reference. NoteAndMessageMailNotifier does not react to this event type.
 */
package lorratec.notes.tms;

import lorratec.db.LorratecDatabaseInterface;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.NoteMessage;
import lorratec.util.event.Event;

public class NoteMessageReadEvent extends Event<NoteMessage> {
    private final LorratecDatabaseInterface dbAccess;
    private final boolean fromTmr;
    private final NoteMessage noteMessage;
    /**
     * The user whose read state changed, not necessarily the author of the message.
     */
    private final UserInstance userInstance;
    private final boolean read;

    public NoteMessageReadEvent(NoteMessage noteMessage, UserInstance userInstance, boolean read, LorratecDatabaseInterface dbAccess, boolean fromTmr) {
        super(noteMessage);
        this.noteMessage = noteMessage;
        this.userInstance = userInstance;
        this.read = read;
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

    /**
     * The read flag passed to the constructor.
     */
    public boolean isRead() {
        return read;
    }
}
