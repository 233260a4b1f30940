/*
 * Carries a removed Note as its event source, together with its study, the owning profile,
 * connection information, database access and a TMR flag, all final. When the flag is true,
 * NoteAndMessageMailNotifier mails the note's author, passing the note and the study identifier to
 * the template.
 */
package lorratec.notes.tms;

import lorratec.db.ElMM;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.net.ConnectionInfo;
import lorratec.notes.Note;
import lorratec.profile.profile;
import lorratec.util.event.Event;

/**
 * Event raised when a {@link Note} is removed from a study
 */

public class NoteDeletedEvent extends Event<Note> {
    private final ElMM.StudyIdentifier studyIdentifier;
    /**
     * Gates the mail notification: NoteAndMessageMailNotifier ignores the event when this is
     * false.
     */
    private final boolean fromTmr;
    private final LorratecDatabaseInterface dbAccess;
    private final profile owner;
    private final ConnectionInfo connectionInfo;

    public NoteDeletedEvent(Note source, ElMM.StudyIdentifier studyIdentifier, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTmr) {
        super(source);
        this.studyIdentifier = studyIdentifier;
        this.owner = owner;
        this.connectionInfo = connectionInfo;
        this.dbAccess = dbAccess;
        this.fromTmr = fromTmr;
    }

    public ElMM.StudyIdentifier getStudyIdentifier() {
        return studyIdentifier;
    }

    public boolean isFromTmr() {
        return fromTmr;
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
