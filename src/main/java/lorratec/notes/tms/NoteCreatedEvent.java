/*
 * Carries a newly added Note as its event source, together with its study, the owning profile,
 * connection information, database access and a TMR flag. All fields are final and set only in the
 * constructor. NoteAndMessageMailNotifier acts on this event only when the flag is true, and it
 * has no mail for created notes.
 */
package lorratec.notes.tms;

import lorratec.db.ElMM;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.net.ConnectionInfo;
import lorratec.notes.Note;
import lorratec.profile.profile;
import lorratec.util.event.Event;

/**
 * Event raised when a {@link Note} is added to a study
 */

public class NoteCreatedEvent extends Event<Note> {
    private final ElMM.StudyIdentifier studyIdentifier;
    /**
     * Read through isFromTMR, spelled differently from the isFromTmr getter on the other events.
     */
    private final boolean fromTMR;
    /**
     * Kept so that listeners can query the database through the connection used for the change.
     */
    private final LorratecDatabaseInterface dbAccess;
    private final profile owner;
    private final ConnectionInfo connectionInfo;

    public NoteCreatedEvent(Note source, ElMM.StudyIdentifier studyIdentifier, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTMR) {
        super(source);
        this.studyIdentifier = studyIdentifier;
        this.owner = owner;
        this.connectionInfo = connectionInfo;
        this.dbAccess = dbAccess;
        this.fromTMR = fromTMR;
    }

    public ElMM.StudyIdentifier getStudyIdentifier() {
        return studyIdentifier;
    }

    public boolean isFromTMR() {
        return fromTMR;
    }

    public LorratecDatabaseInterface getDbAccess() {
        return dbAccess;
    }

    public profile getOwner() {
        return owner;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
