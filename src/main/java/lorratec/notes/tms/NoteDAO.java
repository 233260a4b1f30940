/*
 * Stores, reads and soft-deletes notes and threaded messages that hang off the elements of a
 * study, through SQL strings built with util_2.Quote on mm_note, mm_message, their join tables and
 * mm_messageRecipient. A single lazily created instance registers itself as a store-document
 * listener. When a document is stored, its new elements receive links to the study's existing
 * notes and messages, and the notes and messages carried by its first element are added as well.
 * Write methods open a transaction on the given dbAccess, write rows, touch lastModifDate of the
 * affected documents and commit. They then fire an event through the shared producer, and deletes
 * and status changes also notify the search engine extension.
 */
package lorratec.notes.tms;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElMM.StudyIdentifier;
import lorratec.db.IStoreDocListener;
import lorratec.db.NoDBconnectionException;
import lorratec.db.SearchEngineExtension;
import lorratec.db.StudyIdentifierDAO;
import lorratec.db.StudyIdentifierDAO.InvalidParameterException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.extention.ExtensionManager;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ConnectionInfo;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.notes.NoteMessage.RecipientInformation;
import lorratec.profile.profile;
import lorratec.util.CalendarUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

/**
 * Implementing IStoreDocListener lets LorratecSQL call onDocStored after a document is saved;
 * getInstance registers the instance when it creates it.
 */
public final class NoteDAO implements IStoreDocListener{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Window used by isNoteAlreadyLinkedToStudy: 15 × 60 × 1000 = 900000 ms, compared against a
     * millisecond difference between two creation times.
     */
    private static final int UPLOADER_TIME_RANGE_NOTE_CREATION = 15 * 60 * 1000; // 15 minutes (expressed in milliseconds)

    public static final String TM_UPLOADER_USER = "tm-uploader";

    /**
     * Holds the one instance that getInstance creates on its first call and returns on every later
     * call.
     */
    private static NoteDAO dao;

    /**
     * Every note and message event this DAO fires goes through this single producer, which
     * getEventProducer exposes to other code.
     */
    private IEventProducer eventProducer = new DefaultEventProducer();

    private NoteDAO() {
    }

    /**
     * On the first call this creates the instance and registers it with
     * LorratecSQL.addStoreDocListener, so the registration happens together with the creation;
     * later calls skip both steps and return the stored object.
     */
    public static NoteDAO getInstance(){
        if (dao == null){
            dao = new NoteDAO();
            LorratecSQL.addStoreDocListener(dao);
        }
        return dao;
    }

    /**
     * Runs the element query that StudyIdentifierDAO builds for the study and returns the elI of
     * every row, in result order. An empty list means no element of the study is stored, which
     * addNote retries once and the readers turn into an empty result.
     */
    private List<Integer> getStudyElIs(StudyIdentifier study, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException, InvalidParameterException
    {
        //Correctly retrieving all notes matching study Uids
        String query = StudyIdentifierDAO.generateSqlSelectForSelectElIFromStudy(study);

        List<Integer> elIs = new ArrayList<>();


        ResultSet rs = null;
        try
        {
            // The result set is read to its end inside the try, and SQL or connection errors reach
            // the caller unchanged.
            rs = dbAccess.executeQuery(query);
            while (rs.next())
            {
                elIs.add(rs.getInt("elI"));

            }
            return  elIs;
        }
        catch (SQLException | NoDBconnectionException e)
        {
            throw e;
        }
    }


    /**
     * Stores a note, or reuses the stored note with the same uid, and links it to every element of
     * the study that it is not yet linked to. All database writes happen in one transaction, which
     * is committed in the finally block only when commitTransaction was set. Returns null when
     * dbAccess is null or the study has no elements even after a retry. The creation event fires
     * only for a newly inserted row. Any Throwable is turned into LorratecDBException, except
     * NoDBconnectionException, which is rethrown as is.
     */
    public Note addNote(StudyIdentifier study, Note note, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTMR) throws NoDBconnectionException, LorratecDBException{
        // The finally block reads this flag to choose between commit and rollback. It becomes true
        // only after every write succeeded, and the catch resets it.
        boolean commitTransaction = false;
        try
        {
            if(dbAccess == null){
                return null;
            }

            //Correctly retrieving all notes matching study Uids
            List<Integer> studyElIs = getStudyElIs(study, dbAccess);
            // An empty element list gets exactly one retry after a 3000 ms pause that blocks the
            // calling thread. An InterruptedException from the sleep lands in the catch below and
            // leaves as a LorratecDBException.
            if(studyElIs.isEmpty()){
                Thread.sleep(3000); // retry once after 3 seconds
                studyElIs = getStudyElIs(study, dbAccess);
                if(studyElIs.isEmpty())
                    return null;
            }

            // A note without an id receives a fresh random UUID for its row and is always
            // inserted. A note with an id is looked up by uid, and a non-negative noteI marks it
            // as already stored, so no second mm_note row is written.
            String id = note.getId();
            int noteI = -1;
            boolean isNoteAlreadyInTheDb = false;
            if(id == null){
                id = UUID.randomUUID().toString();
            }
            else{
                noteI = getNoteIFromUid(id, dbAccess);
                if(noteI >= 0){
                    isNoteAlreadyInTheDb = true;
                }
            }

            // The transaction opens only after the element and uid lookups, so those reads run
            // outside it.
            dbAccess.startTransaction();

            if(!isNoteAlreadyInTheDb){
                // Each value goes through util_2.Quote. The creation date is formatted by
                // util_2.getStringFromCalendar with format selector 1, while the readers parse it
                // back with selector 0.
                String insertNoteSql = "INSERT INTO mm_note SET "
                        + "noteUid=" + util_2.Quote(id)
                        + " , userUid=" + util_2.Quote(note.getUserId())
                        + " , dateCreated=" + util_2.Quote(util_2.getStringFromCalendar(note.getCreationDate(), 1))
                        + " , content=" + util_2.Quote(note.getContent())
                        + ";";
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("NoteDAO.addNote(): " + insertNoteSql);
                }
                dbAccess.executeUpdate(insertNoteSql);

                // The key read right after the insert becomes noteI for the join rows and for the
                // reload further down.
                noteI = dbAccess.getLastInsertId();

            }


            // For a stored note, this collects the elements it already links to, so the loop below
            // adds only the missing links. For a new note it stays empty.
            Collection<Integer> elIOfNote = new ArrayList<>();
            if(isNoteAlreadyInTheDb){

                String selectElIOfNote = "SELECT elI from joinNoteEl WHERE noteI =" + util_2.Quote(noteI) ;

                ResultSet rsElIOfNote = dbAccess.executeQuery(selectElIOfNote);

                while (rsElIOfNote.next())
                {
                    elIOfNote.add(rsElIOfNote.getInt("elI"));
                }

            }



            String insertNoteJoinElSql = "INSERT INTO joinNoteEl (noteI, elI) VALUES ";
            List<String> joinElts = new ArrayList<>();
            for (Integer elI : studyElIs) {
                // An element gets a join row only when the note does not link to it yet. A new
                // note must also fail the similarity check: if any undeleted note on the study has
                // the same user and content within 15 minutes, no join row is written for it. The
                // just-inserted row has no join rows yet, so it cannot match itself. Example:
                // study elements [10, 11, 12] and a stored note already linked to 10 give the rows
                // (n, 11) and (n, 12).
                if(!elIOfNote.contains(elI) && (isNoteAlreadyInTheDb || !isNoteAlreadyLinkedToStudy(note, studyElIs, dbAccess)))
                    joinElts.add("(" + util_2.Quote(noteI) + ", " + util_2.Quote(elI) + ")");
            }
            // With an empty joinElts nothing stands between VALUES and the semicolon, which the
            // suffix test below uses to skip sending the statement.
            insertNoteJoinElSql = insertNoteJoinElSql + StringUtilities.concatenateStrings(joinElts, ", ") + ";";
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("NoteDAO.addNote(): " + insertNoteJoinElSql);
            }

            // The insert runs only when at least one join row was built. An existing note that is
            // already linked to every element writes nothing here.
            if (!insertNoteJoinElSql.endsWith(" VALUES ;")) {// joinElIs contains no element
                dbAccess.executeUpdate(insertNoteJoinElSql);
            }

            //Update document LastModifDate
            updateDocumentsLastModifDate(dbAccess, studyElIs);

            // The flag is set before the reload and the event, but the commit waits for the
            // finally block. The reload and the event listeners therefore still run inside the
            // open transaction, and an exception from either resets the flag in the catch and
            // rolls back every write.
            commitTransaction = true;


            // The reload by noteI returns the stored values with the user's name from
            // UserInstance. When the join with UserInstance finds no row, the passed note is
            // returned as it came in.
            Note addedNote = getNoteFromId(noteI, dbAccess);
            if (addedNote != null) {
                note = addedNote;
            }

            // A note that was already stored only gains missing links and fires no creation event.
            if (note != null && !isNoteAlreadyInTheDb) {
                eventProducer.fireEvent(new NoteCreatedEvent(note, study, owner, connectionInfo, dbAccess, fromTMR));
            }

            return note;
        } catch (Throwable e) {
            // The error is logged and the transaction rolled back here, before the exception is
            // sorted into the types the caller declares.
            commitTransaction = false;
            LOGGER.error("A problem occurs during the addNote", e);
            try
            {
                dbAccess.rollbackTransaction();
                LOGGER.error("Impossible to create a new note ({})", note);
            }
            catch (Exception rollbackException)
            {
                LOGGER.error("Unable to rollback the transaction", rollbackException);
            }
            // A LorratecDBException raised inside the try keeps its own type.
            if (e instanceof LorratecDBException)
            {
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException)
            {
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        } finally
        {
            try
            {
                // This commits when the flag is set and otherwise rolls back, which also runs
                // after the catch. A failing commit or rollback becomes a LorratecDBException that
                // takes the place of whatever result or exception came from above.
                if (dbAccess != null && commitTransaction)
                {
                    dbAccess.commitTransaction();
                }
                else if (dbAccess != null)
                {
                    // in case of exception, the transaction must be rollbacked
                    dbAccess.rollbackTransaction();
                }
            } catch (SQLException e)
            {
                throw new LorratecDBException("Unable to commit the transaction", e);
            }
        }
    }



    /**
     * Loads every undeleted note linked to the study's elements; the list is never empty here, so
     * the loader does not return null. A note matches when its user equals the new note's user,
     * ignoring case, and its content is identical. The stored note's user is the login column
     * looked up per row, or the raw userUid when no user row exists.
     */
    private boolean isNoteAlreadyLinkedToStudy(Note note, List<Integer> studyElIs, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException {

        Collection<Note> results = getNotesFromListOfElI(studyElIs, dbAccess);

        for (Note result : results) {
            if(result != null && result.getUser() != null && result.getContent() != null && note != null
                    && result.getUser().equalsIgnoreCase(note.getUser()) && result.getContent().equals(note.getContent())){

                // Both instants are turned into local date-times in the system default zone before
                // they are compared.
                LocalDateTime fromDate = LocalDateTime.ofInstant(result.getCreationDate().toInstant(), ZoneId.systemDefault());
                LocalDateTime toDate = LocalDateTime.ofInstant(note.getCreationDate().toInstant(), ZoneId.systemDefault());

                // The difference is measured in milliseconds, the same unit as
                // UPLOADER_TIME_RANGE_NOTE_CREATION, whatever the variable name says.
                long minutesBetween = ChronoUnit.MILLIS.between(fromDate, toDate);

                // Math.abs makes the window symmetric. Example: stored note at 10:00:00 and new
                // note at 10:14:59 give 899000 < 900000, a match; 10:15:00 gives 900000, no match.
                if(Math.abs(minutesBetween) < UPLOADER_TIME_RANGE_NOTE_CREATION){
                    return true;
                }


            }
        }

        return false;
    }


    /**
     * Inserts the message and its recipients unless a message with the same uid exists, links it
     * to the study elements it lacks, touches the document dates, commits and reloads it. Unlike
     * addNote, this does no retry and no similarity check, and it still commits the message when
     * the study has no elements. Only a newly inserted message fires the creation event.
     */
    public NoteMessage addNoteMessage(StudyIdentifier study, NoteMessage noteMessage, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTMR) throws SQLException, NoDBconnectionException, LorratecDBException
    {
        try
        {
            // The transaction starts first, so the uid lookup and the element query below also run
            // inside it.
            dbAccess.startTransaction();

            String id = noteMessage.getId();
            int noteMessageI = -1;
            boolean isNoteMessageAlreadyInTheDB = false;
            if(id == null){
                id = UUID.randomUUID().toString();
            }
            else{
                noteMessageI = getNoteMessageIFromUid(id, dbAccess);
                if(noteMessageI >= 0){
                    isNoteMessageAlreadyInTheDB = true;
                }
            }

            if(!isNoteMessageAlreadyInTheDB){
                // messageRefUid is the column getThreadMessages matches, along with messageUid, to
                // gather the messages of one thread.
                String insertNoteMessageSql = "INSERT INTO mm_message SET "
                        + "messageUid=" + util_2.Quote(id)
                        + " , userUid=" + util_2.Quote(noteMessage.getUserId())
                        + " , dateCreated=" + util_2.Quote(util_2.getStringFromCalendar(noteMessage.getCreationDate(), 1))
                        + " , content=" + util_2.Quote(noteMessage.getContent())
                        + " , messageRefUid=" + util_2.Quote(noteMessage.getMessageRefId())
                        + ";";
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("NoteDAO.addNoteMessage(): " + insertNoteMessageSql);
                }
                dbAccess.executeUpdate(insertNoteMessageSql);

                // The key read right after the insert is used for the recipient rows, the join
                // rows and the reload.
                noteMessageI = dbAccess.getLastInsertId();

                // Recipient rows are written only together with a new message. For a message
                // already stored, the passed recipients are neither compared nor added. Example:
                // recipients u1 and u2 give VALUES (m, 'u1'), (m, 'u2').
                List<UserInstance> recipients = noteMessage.getMessageRecipients();
                if(!recipients.isEmpty()) {
                    String insertRecipientsSql = "INSERT INTO mm_messageRecipient (messageI, recipientUid) VALUES ";
                    List<String> joinElts = new ArrayList<>();
                    for (UserInstance recipient : recipients) {
                        joinElts.add("(" + util_2.Quote(noteMessageI) + ", " + util_2.Quote(recipient.getId()) + ")");
                    }
                    insertRecipientsSql = insertRecipientsSql + StringUtilities.concatenateStrings(joinElts, ", ") + ";";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("NoteDAO.addNoteMessage(): " + insertRecipientsSql);
                    }

                    dbAccess.executeUpdate(insertRecipientsSql);
                }

            }

            // With no study elements, the linking is skipped, while a new message row and its
            // recipients are still committed.
            List<Integer> studyElIs = getStudyElIs(study, dbAccess);
            if (!studyElIs.isEmpty()) {
                // For a stored message, this holds the elements it already links to, so only the
                // missing links are inserted.
                Collection<Integer> elIOfMessage = new ArrayList<>();
                if(isNoteMessageAlreadyInTheDB){

                    String selectElIOfMessage = "SELECT elI from joinMessageEl WHERE messageI =" + util_2.Quote(noteMessageI) ;

                    ResultSet rsElIOfMessage = dbAccess.executeQuery(selectElIOfMessage);

                    while (rsElIOfMessage.next())
                    {
                        elIOfMessage.add(rsElIOfMessage.getInt("elI"));
                    }
                }

                String insertNoteJoinElSql = "INSERT INTO joinMessageEl (messageI, elI) VALUES ";
                List<String> joinElts = new ArrayList<>();
                for (Integer elI : studyElIs) {
                    if(!elIOfMessage.contains(elI))
                        joinElts.add("(" + util_2.Quote(noteMessageI) + ", " + util_2.Quote(elI) + ")");
                }
                insertNoteJoinElSql = insertNoteJoinElSql + StringUtilities.concatenateStrings(joinElts, ", ") + ";";
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("NoteDAO.addNoteMessage(): " + insertNoteJoinElSql);
                }

                // The same empty-list test as in addNote skips the insert when no join row was
                // built.
                if (!insertNoteJoinElSql.endsWith("VALUES ;")) {
                    dbAccess.executeUpdate(insertNoteJoinElSql);
                }

            }
            //Update document LastModifDate
            updateDocumentsLastModifDate(dbAccess, studyElIs);


            // The commit comes before the reload and the event, so a failure in either no longer
            // undoes the writes but still leaves the method as an exception.
            dbAccess.commitTransaction();

            // The passed object is replaced by the stored row joined to UserInstance, which
            // carries the recipients' read and archived flags. The result is null when no row
            // matches, and then no event fires and null is returned.
            noteMessage = getNoteMessageFromId(noteMessageI, dbAccess);
            if(noteMessage != null && !isNoteMessageAlreadyInTheDB) {
                eventProducer.fireEvent(new NoteMessageCreatedEvent(noteMessage, study, owner, connectionInfo, dbAccess, fromTMR));
            }
            return noteMessage;
        }
        catch (Throwable e)
        {
            // LorratecDBException and NoDBconnectionException keep their types after the rollback,
            // and any other Throwable is wrapped using its toString text.
            dbAccess.rollbackTransaction();
            LOGGER.error("Impossible to create a new message (" + (noteMessage != null ? noteMessage.toString() : "null") + ")", e);
            if (e instanceof LorratecDBException){
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException){
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
    }


    /**
     * Soft-deletes by stamping dateDeleted with NOW(). The join rows stay, but every reader that
     * filters on dateDeleted = 0 stops returning the note. The study identifier is not used in the
     * SQL, only for the event and the search engine.
     */
    public Note deleteNote(StudyIdentifier studyIdentifier, Note note, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTMR) throws LorratecDBException, NoDBconnectionException, SQLException {
        Note deletedNote = null;
        try
        {
            dbAccess.startTransaction();

            // The row is found by uid alone. An unknown uid updates nothing, the reload below
            // yields null, no event fires and null is returned.
            String deleteNoteSql = "UPDATE mm_note SET dateDeleted=NOW()" + " WHERE noteUid=" + util_2.Quote(note.getId()) + ";";
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("NoteDAO.deleteNote(): " + deleteNoteSql);
            }
            dbAccess.executeUpdate(deleteNoteSql);


            //Update document LastModifDate
            updateDocumentsLastModifDate(dbAccess, getElIsOfNote(dbAccess, note));


            // The commit comes before the reload, event and search-engine call, so failures there
            // do not undo the soft delete.
            dbAccess.commitTransaction();

            // The lookup by uid does not filter on dateDeleted, so the just-deleted row is found
            // as long as its user row exists in UserInstance.
            deletedNote = getNoteFromUid(note.getId(), dbAccess);
            if(deletedNote != null)
                eventProducer.fireEvent(new NoteDeletedEvent(deletedNote, studyIdentifier, owner, connectionInfo, dbAccess, fromTMR));

            // A search-engine failure is only logged and does not change the returned note.
            try {
                SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                if (extension != null) {
                    extension.deleteNote(studyIdentifier, deletedNote);
                }
            }
            catch (Exception e){
                LOGGER.error("Impossible to delete a note in the SearchEngine", e);
            }
            return deletedNote;
        }
        catch (Throwable e)
        {
            dbAccess.rollbackTransaction();
            LOGGER.error("Trying to delete note (id: " + note.getId() + ")", e);
            if (e instanceof LorratecDBException){
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException){
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
    }

    /**
     * Soft-deletes the message row by uid and touches the dates of the documents whose elements
     * link to it. Unlike deleteNote, it fires the event and returns the passed object without
     * reloading, so the event fires even when no row matched the uid. It also catches Exception
     * instead of Throwable.
     */
    public NoteMessage deleteNoteMessage(StudyIdentifier study, NoteMessage noteMessage, profile owner, ConnectionInfo connectionInfo, LorratecDatabaseInterface dbAccess, boolean fromTmr) throws LorratecDBException, NoDBconnectionException, SQLException{
        try
        {
            dbAccess.startTransaction();

            String deleteNoteMessageSql = "UPDATE mm_message SET dateDeleted=NOW()" + " WHERE messageUid=" + util_2.Quote(noteMessage.getId()) + ";";
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("NoteDAO.deleteNoteMessage(): " + deleteNoteMessageSql);
            }
            dbAccess.executeUpdate(deleteNoteMessageSql);

            //Update document LastModifDate
            updateDocumentsLastModifDate(dbAccess, getElIsOfNoteMessage(dbAccess, noteMessage));

            // The commit comes before the event and the search-engine call, so their failures do
            // not undo the delete.
            dbAccess.commitTransaction();

            eventProducer.fireEvent(new NoteMessageDeletedEvent(noteMessage, study, owner, connectionInfo, dbAccess, fromTmr));

            // A search-engine failure is only logged and the message is still returned.
            try {
                SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                if (extension != null) {
                    extension.deleteNoteMessage(study, noteMessage, dbAccess);
                }
            }
            catch (Exception e){
                LOGGER.error("Impossible to delete a message in the SearchEngine", e);
            }
            return noteMessage;
        }
        catch (Exception e)
        {
            dbAccess.rollbackTransaction();
            LOGGER.error("Trying to delete message (id: " + noteMessage.getId() + ")", e);
            if (e instanceof LorratecDBException){
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException){
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
    }

    /**
     * Any id ≤ 0, including the -1 sentinel, returns null without a query. The inner join with
     * UserInstance hides notes whose userUid has no user row. There is no dateDeleted filter, so
     * deleted notes are returned too, and only the first row is used.
     */
    Note getNoteFromId(int id, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (id <= 0)
        {
            return null;
        }
        String selectNoteSql = "SELECT mm_note.*, UserInstance.name FROM mm_note, UserInstance WHERE mm_note.noteI = " + id + " AND UserInstance.uid = mm_note.userUid;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteFromId(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<Note> notesFromRS = getNotesFromResultSet(rs, dbAccess);
        if (!notesFromRS.isEmpty())
        {
            return notesFromRS.get(0);
        }
        return null;
    }

    /**
     * Like getNoteFromId, this includes soft-deleted notes and needs a matching UserInstance row.
     * A null uid returns null without a query.
     */
    Note getNoteFromUid(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null)
        {
            return null;
        }
        String selectNoteSql = "SELECT mm_note.*, UserInstance.name FROM mm_note, UserInstance WHERE mm_note.noteUid = " + util_2.Quote(uid) + " AND UserInstance.uid = mm_note.userUid;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteFromUid(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<Note> notesFromRS = getNotesFromResultSet(rs, dbAccess);
        if (!notesFromRS.isEmpty())
        {
            return notesFromRS.get(0);
        }
        return null;
    }

    /**
     * Returns the noteI of the first row with this uid, or -1 for a null or unknown uid. A
     * soft-deleted row also counts, so addNote reuses it without clearing dateDeleted.
     */
    private int getNoteIFromUid(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null)
        {
            return -1;
        }
        String selectNoteSql = "SELECT noteI FROM mm_note WHERE mm_note.noteUid = " + util_2.Quote(uid);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteIFromUid(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        if (rs.next())
        {
            return rs.getInt("noteI");
        }
        return -1;
    }

    /**
     * Returns the messageI of the first row with this uid, or -1, counting soft-deleted rows the
     * same way.
     */
    private int getNoteMessageIFromUid(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null)
        {
            return -1;
        }
        String selectMessageSql = "SELECT messageI FROM mm_message WHERE mm_message.messageUid = " + util_2.Quote(uid);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getMessageIFromUid(): " + selectMessageSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectMessageSql);
        if (rs.next())
        {
            return rs.getInt("messageI");
        }
        return -1;
    }

    /**
     * A null uid counts as deleted. Otherwise the result is true only when a row with this uid has
     * a nonzero dateDeleted and a matching UserInstance row, so an unknown uid yields false.
     */
    public boolean isThisNoteDeleted(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null)
        {
            return true;
        }
        String selectNoteSql = "SELECT mm_note.*, UserInstance.user, UserInstance.name FROM mm_note, UserInstance WHERE mm_note.noteUid = " + util_2.Quote(uid) + " AND UserInstance.uid = mm_note.userUid AND mm_note.dateDeleted <> 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.IsThisNoteDeleted(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<Note> notesFromRS = getNotesFromResultSet(rs, dbAccess);
        return !notesFromRS.isEmpty();
    }

    /**
     * Ids ≤ 0 return null without a query. Deleted messages are included, and building the first
     * row also runs one recipients query.
     */
    NoteMessage getNoteMessageFromId(int id, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (id <= 0)
        {
            return null;
        }
        String selectNoteSql = "SELECT mm_message.*, UserInstance.name FROM mm_message, UserInstance WHERE mm_message.messageI = " + util_2.Quote(id) + " AND UserInstance.uid = mm_message.userUid;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteMessageFromId(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<NoteMessage> notesMessageFromRS = getNoteMessagesFromResultSet(rs, dbAccess);
        if (!notesMessageFromRS.isEmpty())
        {
            return notesMessageFromRS.get(0);
        }
        return null;
    }

    /**
     * An empty uid is treated like null and returns null without a query.
     */
    NoteMessage getNoteMessageFromUid(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null || uid.isEmpty())
        {
            return null;
        }
        String selectNoteSql = "SELECT mm_message.*, UserInstance.name FROM mm_message, UserInstance WHERE mm_message.messageUid = " + util_2.Quote(uid) + " AND UserInstance.uid = mm_message.userUid;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteMessageFromUid(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<NoteMessage> notesMessageFromRS = getNoteMessagesFromResultSet(rs, dbAccess);
        if (!notesMessageFromRS.isEmpty())
        {
            return notesMessageFromRS.get(0);
        }
        return null;
    }

    /**
     * listOfElIs is a preformatted comma-separated list inserted into IN (...) as is. Null or
     * empty input returns null, and otherwise the map is empty when nothing matches. Only
     * undeleted messages are returned, grouped by element.
     */
    public Map<Integer, List<NoteMessage>> getNoteMessagesFromListOfElI(String listOfElIs, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException{

        if (listOfElIs == null || listOfElIs.isEmpty())
        {
            return null;
        }

        String selectMessageSql = "SELECT elI, mm_message.*, UserInstance.name FROM mm_message,JoinMessageEl,UserInstance WHERE "
                + "mm_message.messageI = JoinMessageEl.messageI AND "
                + "UserInstance.uid = mm_message.userUid AND "
                + "JoinMessageEl.elI IN (" + listOfElIs + ") AND "
                + "mm_message.dateDeleted = 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getMessagesFromListOfElI(): " + selectMessageSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectMessageSql);



        Map<Integer, List<NoteMessage>> result = new HashMap<>();
        // The cache makes a message linked to several elements one shared object, built once with
        // one recipients query. Example: message 7 linked to elements 3 and 4 gives {3: [m7], 4:
        // [m7]}, with the same instance in both lists.
        Map<Integer, NoteMessage> noteCache = new HashMap<>();

        while (rs.next())
        {
            int elI = rs.getInt("elI");

            List<NoteMessage> notes = result.get(elI);
            if (notes == null)
            {
                notes = new ArrayList<>();
                result.put(elI, notes);
            }

            int noteI = rs.getInt("mm_message.messageI");
            NoteMessage note = noteCache.get(noteI);
            if (note == null)
            {
                note = getNoteMessageFromResultSetItem(rs, dbAccess);
                noteCache.put(noteI, note);
            }

            notes.add(note);
        }

        return result;
    }

    /**
     * Consumes the result set to its end and builds one message per row, each with its own
     * recipients query.
     */
    private List<NoteMessage> getNoteMessagesFromResultSet(ResultSet rs, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException
    {
        List<NoteMessage> noteMessages = new ArrayList<>();
        while (rs.next())
        {
            NoteMessage noteMessage = getNoteMessageFromResultSetItem(rs, dbAccess);
            noteMessages.add(noteMessage);
        }
        return noteMessages;
    }

    /**
     * The row must carry the mm_message columns and UserInstance.name, so every query feeding this
     * method selects both.
     */
    private NoteMessage getNoteMessageFromResultSetItem(ResultSet rs, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException
    {
        String messageId = rs.getString("mm_message.messageUid");
        String user = rs.getString("UserInstance.name");
        String userUid = rs.getString("mm_message.userUid");
        Calendar calendar = CalendarUtilities.getCalendarFromString(rs.getString("mm_message.dateCreated"), 0);
        String content = rs.getString("content");
        String messageRefId = rs.getString("messageRefUid");
        Boolean closedStatus = rs.getBoolean("closedStatus");

        // A second query runs per message row, while the outer result set is still being read.
        List<RecipientInformation> recipients = getRecipientsOf(rs.getInt("mm_message.messageI"), dbAccess);

        return new NoteMessage(messageId, user, userUid, calendar, content, recipients, messageRefId, closedStatus);
    }

    /**
     * Returns each recipient row with its read and archived flags. Recipients whose uid
     * ServerUserInstancesManager does not resolve are dropped without notice.
     */
    private List<RecipientInformation> getRecipientsOf(int noteMessageI, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException{
        String selectRecipientsSql = "SELECT mm_messageRecipient.recipientUid as uid, mm_messageRecipient.readStatus as readStatus, mm_messageRecipient.archivedStatus as archivedStatus"
                + " FROM mm_messageRecipient"
                + " WHERE mm_messageRecipient.messageI = " + util_2.Quote(noteMessageI) + ";";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getRecipientsOf(): " + selectRecipientsSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectRecipientsSql);

        List<RecipientInformation> userInstances = new ArrayList<>();

        while (rs.next()){
            String uid = rs.getString("uid");
            boolean isRead = rs.getBoolean("readStatus");
            boolean isArchived = rs.getBoolean("archivedStatus");
            UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(uid);
            if(userInstance != null){
                userInstances.add(new RecipientInformation(userInstance, isRead, isArchived));
            }
        }
        return userInstances;
    }

    /**
     * Finds the recipients by message uid through a join, including deleted messages, and returns
     * only the resolved UserInstance objects; unknown uids are dropped.
     */
    private List<UserInstance> getRecipientsOf(String noteMessageUid, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException{
        String selectRecipientsSql = "SELECT mm_messageRecipient.recipientUid as uid"
                + " FROM mm_message, mm_messageRecipient"
                + " WHERE mm_message.messageUid = " + util_2.Quote(noteMessageUid) + " AND mm_message.messageI = mm_messageRecipient.messageI;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getRecipientsOf(): " + selectRecipientsSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectRecipientsSql);

        List<UserInstance> userInstances = new ArrayList<>();

        while (rs.next()){
            String uid = rs.getString("uid");
            UserInstance userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromId(uid);
            if(userInstance != null){
                userInstances.add(userInstance);
            }
        }
        return userInstances;
    }

    /**
     * Null or empty input returns null. There is no UserInstance join here, so the row builder
     * looks up the user's login with one query per row. A note linked to several of the elements
     * appears once per link, which getNotesFromStudyIndentifier removes.
     */
    Collection<Note> getNotesFromListOfElI(List<Integer> listOfElI, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {

        if (listOfElI == null || listOfElI.isEmpty())
        {
            return null;
        }

        String selectNotesSql = "SELECT mm_note.* FROM mm_note,JoinNoteEl WHERE "
                + "mm_note.noteI = JoinNoteEl.noteI AND "
                + "JoinNoteEl.elI IN (" + VectorUtilities.toString(listOfElI, ",") + ") AND "
                + "mm_note.dateDeleted = 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNotesFromElI(): " + selectNotesSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNotesSql);

        return getNotesFromResultSet(rs, dbAccess,false);
    }

    /**
     * Null or empty input returns null. A message linked to several of the elements appears once
     * per link, and each row builds a new object with its own recipients query, as there is no
     * cache here.
     */
    public Collection<NoteMessage> getNoteMessagesFromListOfElI(List<Integer> listOfElI, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException{

        if (listOfElI == null || listOfElI.isEmpty()){
            return null;
        }

        String selectMessageSql = "SELECT elI, mm_message.*, UserInstance.name FROM mm_message,JoinMessageEl,UserInstance WHERE "
                + "mm_message.messageI = JoinMessageEl.messageI AND "
                + "UserInstance.uid = mm_message.userUid AND "
                + "JoinMessageEl.elI IN (" + VectorUtilities.toString(listOfElI, ",") + ") AND "
                + "mm_message.dateDeleted = 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNoteMessagesFromElI(): " + selectMessageSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectMessageSql);

        return getNoteMessagesFromResultSet(rs, dbAccess);
    }

    /**
     * The element list is a preformatted string placed into IN (...) as is. Notes are grouped per
     * element and only undeleted ones are kept. Unlike the message variant, a note linked to two
     * elements is built twice, each time with its own login lookup.
     */
    public Map<Integer, List<Note>> getNotesFromListOfElI(String listOfElIs, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {

        if (listOfElIs == null || listOfElIs.isEmpty())
        {
            return null;
        }

        String selectNotesSql = "SELECT elI, mm_note.* FROM mm_note,JoinNoteEl WHERE "
                + "mm_note.noteI = JoinNoteEl.noteI AND "
                + "JoinNoteEl.elI IN (" + listOfElIs + ") AND "
                + "mm_note.dateDeleted = 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.getNotesFromElI(): " + selectNotesSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNotesSql);

        Map<Integer, List<Note>> result = new HashMap<>();

        while (rs.next())
        {
            int elI = rs.getInt("elI");

            List<Note> notes = result.get(elI);
            if (notes == null)
            {
                notes = new ArrayList<>();
                result.put(elI, notes);
            }

            Note note = getNoteFromResultSetItem(rs, dbAccess, false);

            notes.add(note);
        }

        return result;
    }

    /**
     * Defaults to reading the user name from UserInstance.name, which the query must select.
     */
    private List<Note> getNotesFromResultSet(ResultSet rs, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException {
        return getNotesFromResultSet(rs, dbAccess, true);
    }

    /**
     * Reads the result set to its end, turning every row into a Note in result order.
     */
    private List<Note> getNotesFromResultSet(ResultSet rs, LorratecDatabaseInterface dbAccess, boolean takeAccountOfTheUser) throws SQLException, NoDBconnectionException
    {
        List<Note> notes = new ArrayList<>();
        while (rs.next())
        {
            notes.add(getNoteFromResultSetItem(rs, dbAccess, takeAccountOfTheUser));
        }
        return notes;
    }

    /**
     * With takeAccountOfTheUser the name comes from the joined UserInstance.name column. Otherwise
     * one query per row reads the login column from userinstance for the note's userUid, and the
     * raw userUid is used when no user row exists.
     */
    private Note getNoteFromResultSetItem(ResultSet rs, LorratecDatabaseInterface dbAccess, boolean takeAccountOfTheUser) throws SQLException, NoDBconnectionException
    {
        String noteId = rs.getString("mm_note.noteUid");
        String userUid = rs.getString("mm_note.userUid");
        Calendar dateCreated = CalendarUtilities.getCalendarFromString(rs.getString("mm_note.dateCreated"), 0);
        String content = rs.getString("content");

        String user;
        if(takeAccountOfTheUser){
            user = rs.getString("UserInstance.name");
        }
        else{
            ResultSet resultSet = dbAccess.executeQuery("SELECT * FROM userinstance where uid = " + util_2.Quote(userUid) + ";");
            if(resultSet.next())
                user = resultSet.getString("login");
            else
                user = userUid;
        }

        return new Note(noteId, user, userUid, dateCreated, content);
    }

    /**
     * Returns the producer through which every note and message event of this DAO is fired.
     */
    public IEventProducer getEventProducer()
    {
        return eventProducer;
    }

    /**
     * Reduces the study's undeleted notes to one per uid, the last row read winning, and returns
     * the HashMap's values view, which has no defined order. A study without elements gives an
     * empty list. With elements, the loader never returns null here.
     */
    Collection<Note> getNotesFromStudyIndentifier(StudyIdentifier studyIdentifier, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException, InvalidParameterException
    {

        List<Integer> studyElIs = getStudyElIs(studyIdentifier, dbAccess);

        if(studyElIs.isEmpty()){
            return new ArrayList<>(0);
        }

        //Keeps a single note per ID
        Map<String, Note> idNoteMap = new HashMap<>();
        Collection<Note> notes = getNotesFromListOfElI(studyElIs, dbAccess);
        for (Note note : notes)
        {
            idNoteMap.put(note.getId(), note);
        }

        return idNoteMap.values();
    }

    /**
     * Reduces the study's undeleted messages to one per uid, the same way as for notes. The result
     * is the unordered values view, or an empty list when the study has no elements.
     */
    Collection<NoteMessage> getNoteMessagesFromStudyIndentifier(StudyIdentifier studyIdentifier, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException, InvalidParameterException
    {
        List<Integer> studyElIs = getStudyElIs(studyIdentifier, dbAccess);

        if(studyElIs.isEmpty()){
            return new ArrayList<>(0);
        }

        //Keeps a single message per ID
        Map<String, NoteMessage> idMessageMap = new HashMap<>();
        Collection<NoteMessage> messages = getNoteMessagesFromListOfElI(studyElIs, dbAccess);
        for (NoteMessage note : messages)
        {
            idMessageMap.put(note.getId(), note);
        }
        return idMessageMap.values();
    }

    /**
     * Maps the given elements to their documents through joinDocEl and sets lastModifDate to NOW()
     * on them. An empty list sends no query. Example: elements 10 and 11, both in document 5, give
     * the list "5,5", and document 5 is updated once.
     */
    void updateDocumentsLastModifDate(LorratecDatabaseInterface dbAccess,List<Integer> elIs) throws SQLException, NoDBconnectionException {
        if(elIs.isEmpty())
            return;

        List<String> listOfDocI = new ArrayList<>();
        ResultSet rs = dbAccess.executeQuery("SELECT docI FROM joinDocEl WHERE joinDocEl.elI in (" + StringUtilities.concatenateStrings(elIs, ", ")+ ");");
        while (rs.next())
        {
            listOfDocI.add("" + rs.getInt("docI"));
        }
        dbAccess.executeUpdate("UPDATE MMdoc SET lastModifDate=NOW() WHERE docI in (" + StringUtilities.concatenateStrings(listOfDocI, ",") +");");
    }

    /**
     * Returns the elements linked to the note by uid, including those of a soft-deleted note, so
     * deleteNote still finds them after its update.
     */
    private List<Integer> getElIsOfNote(LorratecDatabaseInterface dbAccess, Note note) throws SQLException, NoDBconnectionException
    {
        List<Integer> listOfElI = new ArrayList<>();
        ResultSet rs = dbAccess.executeQuery("SELECT joinnoteel.elI FROM joinnoteel,mm_note WHERE joinnoteel.noteI = mm_note.noteI AND mm_note.noteUid=" + util_2.Quote(note.getId()) + ";");
        while (rs.next())
        {
            listOfElI.add(rs.getInt("elI"));
        }
        return listOfElI;
    }

    /**
     * Returns the elements linked to the message by uid, with no dateDeleted filter, so deletes
     * and status changes find them.
     */
    private List<Integer> getElIsOfNoteMessage(LorratecDatabaseInterface dbAccess, NoteMessage noteMessage) throws SQLException, NoDBconnectionException{
        List<Integer> listOfElI = new ArrayList<>();

        String sql = "SELECT joinmessageel.elI FROM joinmessageel,mm_message WHERE joinmessageel.messageI = mm_message.messageI AND mm_message.messageUid=" + util_2.Quote(noteMessage.getId()) + ";";

        ResultSet rs = dbAccess.executeQuery(sql);
        while (rs.next())
        {
            listOfElI.add(rs.getInt("elI"));
        }

        return listOfElI;
    }

    /**
     * Casts the header to ElMM without a check, so a different header type throws
     * ClassCastException past the catch. It passes null owner and connection info and fromTMR
     * false, and turns the caught errors into a logged null.
     */
    public NoteMessage addNoteMessage(LorratecDatabaseInterface db, basicElHeader header, NoteMessage noteMessage){
        StudyIdentifier studyIdentifier = ((ElMM) header).getStudyIdentifier();
        try {
            return addNoteMessage(studyIdentifier, noteMessage, null, null, db, false);
        } catch (SQLException | LorratecDBException | NoDBconnectionException e) {
            LOGGER.error("Problem while adding message", e);
            return null;
        }
    }



    /**
     * Same casting and defaults as the message variant. Failures are logged and give null, and
     * addNote declares no SQLException to catch.
     */
    public Note addNote(LorratecDatabaseInterface db, basicElHeader header, Note note){
        StudyIdentifier studyIdentifier = ((ElMM) header).getStudyIdentifier();
        try {
            return addNote(studyIdentifier, note, null, null, db, false);
        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error("Problem while adding note", e);
            return null;
        }
    }


    /**
     * Compares ids with equals against the recipients resolved by ServerUserInstancesManager, so a
     * recipient row with an unknown uid never counts.
     */
    public boolean isRecipientOfTheMessage(NoteMessage noteMessage, UserInstance userInstance, LorratecDatabaseInterface dbAccess) throws SQLException, NoDBconnectionException{
        List<UserInstance> recipients = getRecipientsOf(noteMessage.getId(), dbAccess);

        UserInstance userRecipient = (UserInstance)CollectionUtils.find(recipients, new Predicate<UserInstance>() {
            @Override
            public boolean evaluate(UserInstance object) {
                return object.getId().equals(userInstance.getId());
            }
        });

        return userRecipient != null;
    }

    /**
     * A user who is not a recipient gets an info log and null, and no transaction is opened. For a
     * recipient, this sets their readStatus, touches the document dates, commits, fires the read
     * event and informs the search engine. It returns the passed object unreloaded, so its
     * recipient flags are as they were passed.
     */
    public NoteMessage updateReadStatusNoteMessage(StudyIdentifier study, NoteMessage noteMessage, UserInstance userInstance, boolean read, LorratecDatabaseInterface dbAccess, boolean fromTmr) throws SQLException, NoDBconnectionException, LorratecDBException{
        try
        {
            List<UserInstance> recipients = getRecipientsOf(noteMessage.getId(), dbAccess);

            UserInstance userRecipient = (UserInstance)CollectionUtils.find(recipients, new Predicate<UserInstance>() {
                @Override
                public boolean evaluate(UserInstance object) {
                    return object.getId().equals(userInstance.getId());
                }
            });

            if(userRecipient != null){

                dbAccess.startTransaction();

                // The boolean is concatenated as the text true or false. The multi-table update is
                // limited to this message's row for this one recipient.
                String updateReadStatusNoteMessageSql = "UPDATE mm_messageRecipient, mm_message SET readStatus=" + read
                        + " WHERE messageUid=" + util_2.Quote(noteMessage.getId())
                        + " AND mm_messageRecipient.messageI = mm_message.messageI "
                        + " AND recipientUid=" + util_2.Quote(userInstance.getId())
                        + ";";
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("NoteDAO.updateReadStatusNoteMessage: " + updateReadStatusNoteMessageSql);
                }
                dbAccess.executeUpdate(updateReadStatusNoteMessageSql);

                //Update document LastModifDate
                updateDocumentsLastModifDate(dbAccess, getElIsOfNoteMessage(dbAccess, noteMessage));

                dbAccess.commitTransaction();

                eventProducer.fireEvent(new NoteMessageReadEvent(noteMessage, userInstance, read, dbAccess, fromTmr));

                // Both paths return the passed message, so a search-engine failure is only logged.
                try {
                    SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                    if (extension != null) {
                        extension.updateReadStatusNoteMessage(study, noteMessage, dbAccess);
                    }
                    return noteMessage;
                }
                catch (Exception e){
                    LOGGER.error("Impossible to update the 'read' status in the SearchEngine", e);
                    return noteMessage;
                }
            }

            LOGGER.info("The given user (" + userInstance.getId() + ") is not a recipient of the message (" + noteMessage.getId() + ")");
            return null;
        }
        catch (Throwable e)
        {
            dbAccess.rollbackTransaction();
            LOGGER.error("Trying to update read status of the message (id: " + noteMessage.getId() + " - new read status: " + Boolean.toString(read) + ")", e);
            if (e instanceof LorratecDBException){
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException){
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
    }

    /**
     * A recipient sets their own archivedStatus, and the author sets closedStatus on the message.
     * An author who is also a recipient triggers both updates. Anyone else gets an info log and
     * null without a transaction. A successful call returns the message reloaded by uid, or null
     * when its user row is missing.
     */
    public NoteMessage archiveNoteMessage(StudyIdentifier study, NoteMessage noteMessage, UserInstance userInstance, boolean archived, LorratecDatabaseInterface dbAccess, boolean fromTmr) throws SQLException, NoDBconnectionException, LorratecDBException{
        try
        {
            List<UserInstance> recipients = getRecipientsOf(noteMessage.getId(), dbAccess);

            UserInstance userRecipient = (UserInstance)CollectionUtils.find(recipients, new Predicate<UserInstance>() {
                @Override
                public boolean evaluate(UserInstance object) {
                    return object.getId().equals(userInstance.getId());
                }
            });

            // The author test compares the message's stored user id with the user's id.
            boolean isAuthor = noteMessage.getUserId().equals(userInstance.getId());

            if(userRecipient != null || isAuthor ){
                dbAccess.startTransaction();

                if(userRecipient != null){
                    String archiveNoteMessageSql = "UPDATE mm_messageRecipient, mm_message SET archivedStatus=" + archived
                            + " WHERE messageUid=" + util_2.Quote(noteMessage.getId())
                            + " AND mm_messageRecipient.messageI = mm_message.messageI "
                            + " AND recipientUid=" + util_2.Quote(userInstance.getId())
                            + ";";
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("NoteDAO.archiveNoteMessage: for recipient" + archiveNoteMessageSql);
                    }
                    dbAccess.executeUpdate(archiveNoteMessageSql);
                }

                if(isAuthor){
                    // closedStatus is written as the SQL literal TRUE or FALSE and is shared by
                    // every recipient, unlike the per-recipient archivedStatus.
                    String archiveNoteMessageSql = "UPDATE mm_message SET closedStatus=" + (archived ? "TRUE" : "FALSE")
                            + " WHERE messageUid=" + util_2.Quote(noteMessage.getId())
                            + ";";
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("NoteDAO.archiveNoteMessage: for author " + archiveNoteMessageSql);
                    }
                    dbAccess.executeUpdate(archiveNoteMessageSql);

                }


                //Update document LastModifDate
                updateDocumentsLastModifDate(dbAccess, getElIsOfNoteMessage(dbAccess, noteMessage));

                dbAccess.commitTransaction();

                eventProducer.fireEvent(new NoteMessageArchivedEvent(noteMessage, userInstance, archived, dbAccess, fromTmr));

                try {
                    SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                    if (extension != null) {
                        // The search engine receives isAuthor so it can tell a closing by the
                        // author from an archive by a recipient.
                        extension.archiveNoteMessage(study, noteMessage, isAuthor, dbAccess);
                    }
                }
                catch (Exception e){
                    LOGGER.error("Impossible to archive a note or message in the SearchEngine", e);
                }

                // The reload runs after the commit, so the returned message carries the new
                // archivedStatus or closedStatus.
                return getNoteMessageFromUid(noteMessage.getId(), dbAccess);
            }

            LOGGER.info("The given user (" + userInstance.getId() + ") is not a recipient or the author of the message (" + noteMessage.getId() + ")");
            return null;
        }
        catch (Throwable e)
        {
            dbAccess.rollbackTransaction();
            LOGGER.error("Trying to update archive status of the message (id: " + noteMessage.getId() + " - new archive status: " + Boolean.toString(archived) + ")", e);
            if (e instanceof LorratecDBException){
                throw (LorratecDBException) e;
            }
            if (e instanceof NoDBconnectionException){
                throw (NoDBconnectionException) e;
            }
            throw new LorratecDBException(e.toString());
        }
    }

    /**
     * The thread root is the message's own uid when it has no reference, and otherwise its
     * reference. The query selects the root and every message pointing at it, deleted ones
     * included, and NoteMessage.sortNoteMessageThreads groups them.
     */
    public List<NoteMessage> getThreadMessages(NoteMessage noteMessage, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException{
        String refId;
        if(noteMessage.getMessageRefId() == null){
            refId = noteMessage.getId();
        }
        else{
            refId = noteMessage.getMessageRefId();
        }

        String selectNoteSql = "SELECT mm_message.*, UserInstance.name FROM mm_message, UserInstance WHERE ( mm_message.messageRefUid = " + util_2.Quote(refId) + " OR mm_message.messageUid = " + util_2.Quote(refId) + ") AND UserInstance.uid = mm_message.userUid;";

        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<NoteMessage> messages = getNoteMessagesFromResultSet(rs, dbAccess);
        List<List<NoteMessage>> threads = NoteMessage.sortNoteMessageThreads(messages);
        // One root uid should give at most one thread; more than one raises
        // IllegalArgumentException, and none returns an immutable empty list.
        if(threads.size() > 1){
            throw new IllegalArgumentException("NoteDAO.getThreadMessages: more than one thread found! " + threads.size());
        }

        if(threads.isEmpty()){
            return Collections.emptyList();
        }

        return threads.get(0);
    }

    /**
     * A null uid counts as deleted. Otherwise the result is true only when the row with this uid
     * has a nonzero dateDeleted and a matching UserInstance row, so an unknown uid yields false.
     */
    public boolean isThisNoteMessageDeleted(String uid, LorratecDatabaseInterface dbAccess) throws NoDBconnectionException, SQLException
    {
        if (uid == null)
        {
            return true;
        }
        String selectNoteSql = "SELECT mm_message.*, UserInstance.user, UserInstance.name FROM mm_message, UserInstance WHERE mm_message.messageUid = " + util_2.Quote(uid) + " AND UserInstance.uid = mm_message.userUid AND mm_message.dateDeleted <> 0;";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.IsThisNoteMessageDeleted(): " + selectNoteSql);
        }
        ResultSet rs = dbAccess.executeQuery(selectNoteSql);
        List<NoteMessage> noteMessagesFromRS = getNoteMessagesFromResultSet(rs, dbAccess);
        return !noteMessagesFromRS.isEmpty();
    }

    /**
     * Returns true for a null uid. Throws LorratecDBException when the user is not a recipient of
     * the message, instead of returning false.
     */
    public boolean isThisNoteMessageArchived(String uid, String userInstanceUid, LorratecDatabaseInterface dbAccess) throws LorratecDBException, NoDBconnectionException, SQLException{
        if (uid == null)
        {
            return true;
        }

        // This reads the per-recipient flag, not closedStatus, so an author who is not a recipient
        // gets the exception even after closing the message. The lookup ignores dateDeleted. With
        // several matching rows only the first is read.
        String isArchivedSql = "SELECT mm_messageRecipient.archivedStatus"
                + " FROM mm_message, mm_messageRecipient "
                + " WHERE messageUid=" + util_2.Quote(uid)
                + " AND mm_messageRecipient.messageI = mm_message.messageI "
                + " AND recipientUid=" + util_2.Quote(userInstanceUid)
                + ";";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.isThisNoteMessageArchived(): " + isArchivedSql);
        }
        ResultSet rs = dbAccess.executeQuery(isArchivedSql);
        if (rs.next())
        {
            return rs.getBoolean("mm_messageRecipient.archivedStatus");
        }
        throw new LorratecDBException("NoteDAO.isThisNoteMessageArchived: no message (" + uid + ") with recipient ("+ userInstanceUid + ") in table mm_messageRecipient");
    }

    /**
     * Returns true for a null uid. Throws LorratecDBException when the user is not a recipient, the
     * same as isThisNoteMessageArchived.
     */
    public boolean isThisNoteMessageRead(String uid, String userInstanceUid, LorratecDatabaseInterface dbAccess) throws LorratecDBException, NoDBconnectionException, SQLException{
        if (uid == null)
        {
            return true;
        }

        // Reads this recipient's readStatus row, including for soft-deleted messages, and only the
        // first matching row is used.
        String isReadSql = "SELECT mm_messageRecipient.readStatus"
                + " FROM mm_message, mm_messageRecipient "
                + " WHERE messageUid=" + util_2.Quote(uid)
                + " AND mm_messageRecipient.messageI = mm_message.messageI "
                + " AND recipientUid=" + util_2.Quote(userInstanceUid)
                + ";";
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("NoteDAO.isThisNoteMessageRead(): " + isReadSql);
        }
        ResultSet rs = dbAccess.executeQuery(isReadSql);
        if (rs.next())
        {
            return rs.getBoolean("mm_messageRecipient.readStatus");
        }
        throw new LorratecDBException("NoteDAO.isThisNoteMessageRead: no message (" + uid + ") with recipient ("+ userInstanceUid + ") in table mm_messageRecipient");
    }



    /**
     * Runs only when the document's first element is an ElMM. Because the new elements are stored
     * by now, each stored note and message of the study is re-added by uid. That adds only the
     * missing join rows, writes no new rows and fires no creation events. Each add runs its own
     * transaction and logs its own failure, so the loop goes on.
     */
    void addNoteAndMessagesToNewDocumentsOfStudy(DocMM doc, List<Integer> createdElIs, LorratecDatabaseInterface lorratecSQL){
        basicElHeader basicElHeader = doc.getFirstElement();
        if(basicElHeader instanceof ElMM){
            ElMM elmm = (ElMM)basicElHeader;
            ElMM.StudyIdentifier studyIdentifier = elmm.getStudyIdentifier();
            try {
                // The lists come from the study's elements as they stand now, new ones included,
                // with one entry per uid.
                Collection<Note> notesFromStudyIndentifier = getNotesFromStudyIndentifier(studyIdentifier, lorratecSQL);
                for (Note note : notesFromStudyIndentifier) {
                    addNote(lorratecSQL, basicElHeader, note);
                }

                Collection<NoteMessage> notesMessagesFromStudyIndentifier = getNoteMessagesFromStudyIndentifier(studyIdentifier, lorratecSQL);
                for (NoteMessage message : notesMessagesFromStudyIndentifier) {
                    addNoteMessage(lorratecSQL, basicElHeader, message);
                }
            } catch (NoDBconnectionException | SQLException | InvalidParameterException e) {
                LOGGER.error("Probblem while adding note and messages to new documents of study", e);
            }
        }
    }

    /**
     * When elements were created, this first updates the report status of the new document and
     * spreads the study's notes and messages to them. It then always adds the messages and then
     * the notes carried by the first element. Those with a stored uid only gain missing links, and
     * those without an id get new rows.
     */
    @Override
    public void onDocStored(DocMM doc, Vector<Integer> createdElIs, LorratecSQL lorratecSQL) throws NoDBconnectionException, LorratecDBException{

        if (!createdElIs.isEmpty())
        {
            lorratecSQL.updateReportStatusOfNewDocument(doc, createdElIs);
            addNoteAndMessagesToNewDocumentsOfStudy(doc, createdElIs, lorratecSQL);
        }
        // Runs even when createdElIs is empty, so the carried items are still stored and linked to
        // the study's elements.
        for (NoteMessage noteMessage : doc.getFirstElement().getNoteMessages()) {
            addNoteMessage(lorratecSQL, doc.getFirstElement(), noteMessage);
        }
        for (Note note : doc.getFirstElement().getNotes()) {
            addNote(lorratecSQL, doc.getFirstElement(), note);
        }
    }
}
