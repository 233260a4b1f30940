/*
 * Carries a removed NoteMessage as its event source, with the same study, owner, connection,
 * database access and TMR fields as the creation event. When the flag is true,
 * NoteAndMessageMailNotifier loads the thread through this event's database access and mails its
 * users, leaving out the message's author.
 */
package lorratec.notes.tms;

import lorratec.db.ElMM;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.net.ConnectionInfo;
import lorratec.notes.NoteMessage;
import lorratec.profile.profile;
import lorratec.util.event.Event;

public class NoteMessageDeletedEvent extends Event<NoteMessage> {
    private final ElMM.StudyIdentifier studyIdentifier;
    /**
     * Gates the mail notification: NoteAndMessageMailNotifier ignores the event when this is
     * false.
     */
    private final LorratecDatabaseInterface dbAccess;
    private final boolean isFromTmr;
    private final profile owner;
    private final ConnectionInfo connectionInfo;

    public NoteMessageDeletedEvent(NoteMessage source, ElMM.StudyIdentifier studyIdentifier, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean isFromTmr) {
        super(source);
        this.studyIdentifier = studyIdentifier;
        this.owner = owner;
        this.connectionInfo = connectionInfo;
        this.dbAccess = dbAccess;
        this.isFromTmr = isFromTmr;
    }

    public ElMM.StudyIdentifier getStudyIdentifier() {
        return studyIdentifier;
    }

    public LorratecDatabaseInterface getDbAccess() {
        return dbAccess;
    }

    public boolean isFromTmr() {
        return isFromTmr;
    }

    public profile getOwner() {
        return owner;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
