/*
 * Carries a newly added NoteMessage as its event source, together with its study, owner profile,
 * connection information, database access and a TMR flag, all final. When the flag is true,
 * NoteAndMessageMailNotifier uses the database access to load the message's thread and mails every
 * user of that thread except the author.
 */
package lorratec.notes.tms;

import lorratec.db.ElMM;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.net.ConnectionInfo;
import lorratec.notes.NoteMessage;
import lorratec.profile.profile;
import lorratec.util.event.Event;

/**
 * Event raised when a {@link lorratec.notes.NoteMessage} is added to a study
 */

public class NoteMessageCreatedEvent extends Event<NoteMessage> {
    private final ElMM.StudyIdentifier studyIdentifier;
    /**
     * Used by NoteAndMessageMailNotifier to read the thread messages, so it must still be usable
     * when listeners receive the event.
     */
    private final LorratecDatabaseInterface dbAccess;
    private final boolean fromTmr;
    private final profile owner;
    private final ConnectionInfo connectionInfo;

    public NoteMessageCreatedEvent(NoteMessage source, ElMM.StudyIdentifier studyIdentifier, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTmr) {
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

    public LorratecDatabaseInterface getDbAccess() {
        return dbAccess;
    }

    public boolean isFromTmr() {
        return fromTmr;
    }

    public profile getOwner() {
        return owner;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
