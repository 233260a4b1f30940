/*
 * Keeps an in-memory list of media and mirrors it in the ElementMedia and MediaInfo tables. Each
 * media is a group of media items tied to element ids, and it is handed to the export extensions
 * that ExtensionManager returns for a queue name. Other threads feed the scheduler through
 * notifyNewLines, the setCommand* methods and the notifyMedia* callbacks. The thread started by
 * init loops: it stores new lines, executes queued commands, drops, suspends and queues media,
 * flags media that print too long and writes changed item states. Each pass then waits up to ten
 * seconds on the commands vector, and a new command ends that wait early. init opens the
 * LorratecSQL connection that the database methods use.
 */
package lorratec.entity.tmp;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.audit.model.atna.StudyInstanceDetails;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.LinkedMultiValueMap;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.EntityGUI;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.externalaccesscode.dao.ExternalAccessCodeDAO;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.om.routingDm.routingDm;
import lorratec.util.Condition;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

import telvetro.entity.tmp.QueueManager;

/**
 * The TMP Scheduler class.
 * <p>The scheduler is responsible for:</p>
 * <ul>
 * <li>managing the relation between media and items</li>
 * <li>managing the relation between physicians and media destinations</li>
 * <li>queuing media to the appropriate export extensions</li>
 * </ul>
 */
public class Scheduler extends Thread {

    //~ Static fields/initializers -----------------------------------------------------------------

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Receives one line for each automatic or manual burning order and for each burning success or
     * failure.
     */
    private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    /**
     * Written only by addPublishing, one line per finished medium, with the elapsed publishing
     * time in seconds.
     */
    private static final Logger TEST_STAT_PUBLISHING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STAT_PUBLISHING);
    /**
     * Expressed in minutes. init multiplies the value by 60000, so the default of 120 gives
     * 7,200,000 milliseconds.
     */
    private static final int DEFAULT_MAX_PRINTING_TIME = 120;

    //~ Instance fields ----------------------------------------------------------------------------

    private int maxPrintingTime;
    /**
     * Media currently tracked by the scheduler. They are loaded at startup by rebuildMediaList and
     * added by storeNewLines and loadMediaFromDatabase. Entries are removed by the run loop once a
     * media reports it must leave the scheduler.
     */
    private Vector<Media> medias;
    /**
     * Inbox of lines that have not been stored yet. notifyNewLines fills it and run drains it, and
     * both do so while synchronized on this vector.
     */
    private Vector<MediaElementLine> newLines;
    /**
     * Maps each filter name to its TMPFilter. It is built in run before rebuildMediaList, because
     * media loading, storeNewLines and loadMediaFromDatabase look up filters by the name stored in
     * the database.
     */
    private Map<String,TMPFilter> filtersH;
    /**
     * Queue descriptions read from QueueDescription in id order. They are used as extension names
     * and as the set of valid names for queuesGeneratingPublishingStatus.
     */
    private List<String> queueIndexes;
    /**
     * Holds the media ids for which a failure emergency was already raised. This stops
     * notifyMediaFailed from raising it twice and lets notifyMediaFinished clear it on success.
     */
    private Hashtable<Integer,Integer> emergenciesSentForMediaIs;
    /**
     * Created and initialised in init. Every query, update and transaction in this class goes
     * through this connection.
     */
    private LorratecSQL mLorratecSQL;
    /**
     * Set by finish. The run loop checks it between each of its steps and leaves at the next
     * check.
     */
    private boolean stop;

    //~ Static fields/initializers -----------------------------------------------------------------

    /** Add elements to media command. */
    public static final int COMMAND_ADD_ELEMENT_TO_MEDIA = 0;

    /** Delete media command. */
    public static final int COMMAND_DELETE_MEDIA = 1;

    /** Move to top command. */
    public static final int COMMAND_MOVE_TO_TOP = 2;

    /** Print media command. */
    public static final int COMMAND_PRINT_MEDIA = 3;

    /** Suspend media command. */
    public static final int COMMAND_SUSPEND_MEDIA = 4;

    /** Requeue media in printing state */
    public static final int COMMAND_REQUEUE_PRINTING_MEDIAS = 5;

    //~ Instance fields ----------------------------------------------------------------------------

    private Vector<couple<Integer, Vector<?>>> commands;
    /**
     * Maps each element id to its header. addDocMMs and loadListOfElements fill it,
     * deleteFromInternalTables removes from it, and it is handed to Media.mustBeQueued on every
     * pass.
     */
    private Hashtable<String, basicElHeader> listOfElements;

    // Key and value: the queue index, in lower case
    private Hashtable<String, String> queuesGeneratingPublishingStatus;

    /**
     * Eager singleton, created when the class loads. The public constructor still allows other
     * instances.
     */
    private static final Scheduler INSTANCE = new Scheduler();

    //~ Constructors -------------------------------------------------------------------------------

    public Scheduler() {
        // The constructor only allocates collections. The database connection and maxPrintingTime
        // are set by init, and filtersH is set by run.
        medias = new Vector<Media>();
        newLines = new Vector<MediaElementLine>();
        queueIndexes = new ArrayList<String>();
        emergenciesSentForMediaIs = new Hashtable<Integer,Integer>();
        commands = new Vector<couple<Integer, Vector<?>>>();
        listOfElements = new Hashtable<String, basicElHeader>();
        // Null means that every queue propagates publishing status. run replaces it with a table
        // only when the configured list parses fully.
        queuesGeneratingPublishingStatus = null;
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Starts the scheduler's <code>Thread</code>.
     *
     * @return  <code>true</code> if the scheduler started sucessfully
     */
    public boolean init() {
        // Returns true without starting the thread when layoutsPath is absent or empty, so a true
        // result does not prove the loop is running. It returns false only when the database
        // connection cannot be opened.
        String layoutsPath = thisLorratecApplication.getProperties("layoutsPath");

        if ((layoutsPath == null) || layoutsPath.isEmpty()) {
            LOGGER.warn("'layoutsPaths' is not defined ==> not starting the Scheduler.");

            return true;
        }

        try {
            // The scheduler passes itself to LorratecSQL along with the configured lorratecName.
            mLorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), this);
            mLorratecSQL.init();
        } catch (Throwable e) {
            LOGGER.error("Cannot connect to database [{}]", e.toString());

            return false;
        }
        maxPrintingTime = DEFAULT_MAX_PRINTING_TIME;
        try {
            // A missing property makes Integer.valueOf throw NumberFormatException, as does a
            // non-numeric one. Both are caught and the default of 120 minutes is kept.
            maxPrintingTime = Integer.valueOf(thisLorratecApplication.getProperties(
                        "maxPrintingTime"));
        } catch (Exception e) {
            LOGGER.error("Invalid 'maxPrintingTime' configuration parameter [{}]",
                thisLorratecApplication.getProperties("maxPrintingTime"));
        }
        // For example, 30 minutes becomes 1,800,000 ms. Values above 35791 minutes exceed the int
        // range after this multiplication.
        maxPrintingTime *= 60000; // conversion from minutes to milliseconds

        LOGGER.info("Max printing time allowed for a media = {} milliseconds", maxPrintingTime);
        setName("Scheduler");
        // Thread.start runs run() on a new thread named "Scheduler". A second start on the same
        // Thread throws IllegalThreadStateException.
        start();

        return true;
    }

    /**
     * Stops the scheduler's thread.
     */
    public void finish() {
        stop = true;
    }

    /**
     * Main method. This method is started by init and it will continuously monitor for
     * new media elements or media element updates, and take actions in consequence.
     * 
     */
    public void run() {
        // Runs the scheduler thread and returns only after the loop ends. The loop ends when stop
        // is set, when an Error or checked Throwable escapes it, or when initialisation fails. It
        // then releases its collections and closes the database connection.
        Media            tempMedia = null;
        Vector<MediaElementLine> tempNewLines = new Vector<MediaElementLine>();
        Calendar         time      = null;

        // On failure, finish sets stop, so the later setup still runs but the while loop is
        // skipped and cleanup follows directly.
        if (!initialiseSortAndQueues()) {
            LOGGER.error("Fatal error in Sort and Queues initialisation");

            if ((thisLorratecApplication.getReferenceEntity() != null) &&
                    (thisLorratecApplication.getReferenceEntity() instanceof tmp)) {
                if ((thisLorratecApplication.getReferenceFrame() != null) &&
                        (thisLorratecApplication.getReferenceFrame() instanceof EntityGUI)) {
                    ((EntityGUI) thisLorratecApplication.getReferenceFrame()).setBasicInfo(
                        "fatal error in Sort and Queues initialisation. See log files for more information.");
                }
            }

            finish();
        }

        try {
            // Expects a comma-separated list of queue names. For example "'CD', Web" yields "CD"
            // and "Web", stored in lower case as "cd" and "web".
            String q = thisLorratecApplication.getProperties("queuesGeneratingPublishingStatus");

            if ((q != null) && !q.isEmpty()) {
                StringTokenizer st = new StringTokenizer(q, ",");
                String s;

                while (st.hasMoreTokens()) {
                    // Removes single quotes and all whitespace from each token before it is
                    // compared against queueIndexes.
                    s = st.nextToken().replaceAll("['\\s]+", "");

                    // The match is case-sensitive against queueIndexes. One unknown name throws
                    // into the catch, which discards the whole setting and falls back to null, so
                    // every queue propagates.
                    if (!queueIndexes.contains(s)) {
                        throw new Exception();
                    }

                    if (queuesGeneratingPublishingStatus == null) {
                        queuesGeneratingPublishingStatus = new Hashtable<String, String>();
                    }
                    // The value is stored in lower case as well as the key. notifyMediaFinished
                    // and notifyMediaFailed call Hashtable.contains, which tests values rather
                    // than keys.
                    queuesGeneratingPublishingStatus.put(s.toLowerCase(), s.toLowerCase());
                }
            }
        } catch (Throwable t) {
            LOGGER.error(
                "Invalid value for 'queuesGeneratingPublishingStatus' variable (correct values are {}). Generating publishingStatus for every queue",
                queueIndexes);
            queuesGeneratingPublishingStatus = null;
        }

        TMPFilterList filters     = null;
        int           i;



        try {
            // Copies the singleton filter list into a name-keyed table. With duplicate names, the
            // later filter replaces the earlier one.
            filters = TMPFilterList.getInstance();
            filtersH = new Hashtable<String, TMPFilter>(filters.size());
            for (i = 0; i < filters.size(); i++) {
                TMPFilter f = filters.elementAt(i);
                filtersH.put(f.getName(), f);
            }
            filters = null;

            // Polls every 100 ms until TMPCManager exists and blocks the thread until then. An
            // interrupt during this sleep escapes to the outer catch and ends run.
            while (TMPCManager.getInstance() == null) {
                Thread.sleep(100);
            }

            TMPCManager.getInstance().setFiltersList (filtersH);

            // Must follow the filtersH setup, because reloaded media items look up their filters
            // by name in it.
            rebuildMediaList();

            while (!stop) {
                try {
                    // get all elements in 'newLines' and put them in 'tempNewLines'
                    // then remove all elements from 'newLines'
                    synchronized (newLines) {
                        // Moves the whole inbox into the local vector under the lock. Callers of
                        // notifyNewLines are held only for this copy and not during the database
                        // writes.
                        if (!newLines.isEmpty() && tempNewLines.isEmpty()) {
                            while (!newLines.isEmpty()) {
                                tempNewLines.addElement(newLines.elementAt(0));
                                newLines.removeElementAt(0);
                            }
                        }
                    }

                    if (stop) {
                        break;
                    }

                    // store new lines and empty 'tempNewLines'
                    // 'tempNewLines' kept its content if an error occured so that the task
                    // will be tried later
                    if (!tempNewLines.isEmpty()) {
                        // storeNewLines removes each line from the front of the vector once it is
                        // stored. Anything left here is the failed line and the lines after it.
                        storeNewLines(tempNewLines, null);

                        if (!tempNewLines.isEmpty()) {
                            // Lines that were not stored go back to the end of newLines, behind
                            // any lines that arrived meanwhile, and are retried on a later pass.
                            synchronized (newLines) {
                                for (i = 0; i < tempNewLines.size(); i++) {
                                    newLines.addElement(tempNewLines.elementAt(i));
                                }
                            }
                            tempNewLines.removeAllElements();
                        }
                    }

                    if (stop) {
                        break;
                    }

                    // Runs the commands queued by other threads. Print, suspend, delete and add
                    // commands can each block for about ten seconds in retrieveMedia when the
                    // media is not found.
                    manageCommandsQueue();

                    if (stop) {
                        break;
                    }

                    // remove media which must be removed
                    for (i = (medias.size() - 1); i >= 0; i--) {
                        tempMedia = medias.elementAt(i);

                        if (tempMedia.mustBeRemovedFromScheduler()) {
                            medias.removeElementAt(i);
                        }
                    }

                    if (stop) {
                        break;
                    }

                    // suspend media if needed
                    for (i = 0; i < medias.size(); i++) {
                        tempMedia = medias.elementAt(i);

                        if (tempMedia.mustBeSuspended()) {
                            LOGGER.info("Suspending: {}", tempMedia);
                            // Uses the same global state 6 that suspendMedia writes. Here it is
                            // persisted only through reflectStatesIntoDB at the end of the pass.
                            tempMedia.setGlobalState(6);
                        }
                    }

                    if (stop) {
                        break;
                    }

                    // queue media on their destination, if they can be queued
                    for (i = 0; i < medias.size(); i++) {
                        tempMedia = medias.elementAt(i);

                        // Media.mustBeQueued receives the element header table and this scheduler.
                        // Media are examined in list order, which notifyMediaFailed changes by
                        // moving transiently failed media to the end.
                        if (tempMedia.mustBeQueued(listOfElements, this)) {
                            PERF_LOGGER.info("Automatic burning order for medium: " + tempMedia);
                            
                            sendMediaToQueue(tempMedia);
                        }
                    }

                    if (stop) {
                        break;
                    }

                    for (i = 0; i < medias.size(); i++) {
                        tempMedia = medias.elementAt(i);

                        // For media in state 3, the completion time of the first item serves as
                        // the printing start. With a start of 10:00 and the default limit, the
                        // media is flagged after 12:00.
                        if (tempMedia.getState() == 3) {
                            // Reads the first item without checking the item count, so media in
                            // this state are expected to hold at least one item.
                            time = tempMedia.getMediaItems().elementAt(0).getCompletionTime();
                            if ((time != null) &&
                                    ((time.getTime().getTime() + maxPrintingTime) < Calendar.getInstance().getTime().getTime())) {

                                String error = "Scheduler.run: media (" + tempMedia.getMediaI() + ", " + tempMedia.getName() + ") printing time is too long";
                                // Reports to the watchdog when it is enabled, otherwise raises an
                                // emergency keyed "publication_process-" plus the media id.
                                if (WatchdogManager.getInstance().isEnabled()) {
                                    LOGGER.error(error);
                                    WatchdogManagerHelper.notifyTaskFailed (WatchdogManager.getInstance(), "publication_process", Integer.toString (tempMedia.getMediaI()), error);
                                } else {
                                    System_Out_Display.addEmergency("publication_process-"+tempMedia.getMediaI(), error);
                                }

                                // printing took too long: reset the completion time and force the error state
                                tempMedia.getMediaItems().elementAt(0).setCompletionTime (null);
                                // With the completion time cleared, the time check above no longer
                                // matches this media, so it is reported once rather than on every
                                // pass.
                                tempMedia.setGlobalState(7);
                            }
                        }
                    }

                    if (stop) {
                        break;
                    }

                    //save all states changes
                    reflectStatesIntoDB();

                    tempMedia = null;

                    try {
                        synchronized (commands) {
                            // Sleeps up to 10 seconds. setCommand calls notifyAll and ends the
                            // wait early. notifyNewLines does not notify, so new lines may wait up
                            // to one full interval.
                            commands.wait(10000);
                        }
                    } catch (Exception e) {
                        // do nothing, method will loop again after the exception
                    }
                } catch (RuntimeException e) {
                    // Only RuntimeExceptions are survived here, and the loop continues with the
                    // next pass. Errors and checked throwables fall through to the outer catch and
                    // stop the thread.
                    LOGGER.error("Fatal error (in continue loop)", e);
                }         
            }
        } catch (Throwable t) {
            LOGGER.error("Fatal error ( in exit loop)", t);
        }

        // Cleanup after the loop clears and nulls the shared collections and closes the database
        // connection.
        if (medias != null) {
            medias.removeAllElements();
            medias = null;
        }

        if (newLines != null) {
            newLines.removeAllElements();
            newLines = null;
        }

        if (filtersH != null) {
            filtersH.clear();
            filtersH = null;
        }

        if (queueIndexes != null) {
            queueIndexes.clear();
            queueIndexes = null;
        }

        if (mLorratecSQL != null) {
            mLorratecSQL.closeDataBaseConnection();
            mLorratecSQL = null;
        }
    }

    /**
     * Fills queueIndexes from QueueDescription and reads the localTMPTools file into a
     * name-to-values map. Each extension registered for a queue is initialised with that queue's
     * values and sent the "SCHEDULER" command with this scheduler. Notifier extensions follow. A
     * failed queue query is only logged and leaves queueIndexes empty. The method returns false
     * only for an empty tools path or an unreadable tools file.
     */
    private boolean initialiseSortAndQueues() {
        String          sql = "SELECT description FROM QueueDescription WHERE id>0 ORDER BY id;";
        ResultSet       rs = null;

        try {
            rs = mLorratecSQL.executeQuery(sql);

            while (rs.next()) {
                queueIndexes.add(rs.getString(1));
            }
        } catch (Throwable e) {
            LOGGER.error("Error during query [{}] ", sql, e);
        }
        rs = null;

        final Hashtable<String, Vector<String>> TMPtools = new Hashtable<String,Vector<String>>();
        String        path = thisLorratecApplication.getProperties("localTMPTools");
        if (path.compareTo("") == 0) {
            LOGGER.error("No local TMPTools path");
            return false;
        }

        try {
            ConfigurationFile configFile = new ConfigurationFile(new File(path));
            // A property name that repeats in the file accumulates its values in file order. A
            // file with two lines for "CD" gives the CD extensions a two-element tools array.
            configFile.load(new ConfigurationFileCommon.IConfigurationFileListener() {
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                        throws ConfigurationFileCommon.ParsingException {
                    Vector<String> list = TMPtools.get(prop.getName());
                    if (list == null) {
                        list = new Vector<String>();
                        TMPtools.put(prop.getName(), list);
                    }
                    list.addElement(prop.getValue());
                    return true;
                }

            });
        } catch (Exception e) {
            LOGGER.error("Impossible to load TMPtools descriptor [{}]: ", path, e.toString());
            return false;
        }

        String[] cmd = new String[1];
        String[] tools = null;

        cmd[0] = "SCHEDULER";
        for (String queueIndexe : queueIndexes) {
            List<Extension> ext = ExtensionManager.getExtension(queueIndexe);

            if ((ext != null) && !ext.isEmpty()) {
                for (Extension anExt : ext) {
                    // When a queue has extensions but no tools entry, the error is logged and
                    // shown in the GUI, and that extension is skipped without initialisation. The
                    // method still returns true.
                    Vector<String> list = TMPtools.get(queueIndexe);
                    if (list == null) {
                        LOGGER.error("No TMPtools description for queue [{}]", queueIndexe);
                        if ((thisLorratecApplication.getReferenceEntity() != null) &&
                                (thisLorratecApplication.getReferenceEntity() instanceof tmp)) {
                            if ((thisLorratecApplication.getReferenceFrame() != null) &&
                                    (thisLorratecApplication.getReferenceFrame() instanceof EntityGUI)) {
                                ((EntityGUI) thisLorratecApplication.getReferenceFrame()).setBasicInfo(
                                    "fatal error in Sort and Queues initialisation. See log files for more information.");
                            }
                        }
                        continue;
                    }
                    tools = new String[list.size()];
                    for (int j = 0; j < list.size(); j++) {
                        tools[j] = list.elementAt(j);
                    }
                    // init must run before execute. The couple carries this scheduler so the
                    // extension can call back into it.
                    anExt.init(tools);
                    anExt.execute(new couple<Object, String[]>(this, cmd));
                }
            } else {
                LOGGER.warn("No extension found for queue [{}]", queueIndexe);
            }

        }

        cmd[0] = "SCHEDULER";
        // Notifier extensions are initialised with null tools and receive the same "SCHEDULER"
        // command as the queue extensions.
        List<Extension> ext = ExtensionManager.getExtension("notifier");
        for (Extension anExt : ext) {
            anExt.init(null);
            anExt.execute(new couple<Object, String[]>(this, cmd));
        }
        return true;
    }

    /**
     * Reloads every media that has items in states 0 to 3 with a single joined query, ordered by
     * mediaI. Consecutive rows sharing a mediaI become the items of one Media. Rows with mediaI 5,
     * 5, 8 give media 5 with two items and media 8 with one.
     */
    private void rebuildMediaList() {
        String      sql = "SELECT ElementMedia.*, ReferringPhysician.*, MediaInfo.* FROM MediaInfo, MMel, ElementMedia " +
            "LEFT JOIN ReferringPhysician ON ReferringPhysician.refI=ElementMedia.refI " +
            "WHERE ElementMedia.elId=MMel.elId AND ElementMedia.mediaI=MediaInfo.mediaI AND state IN (";
        sql += "0,1,2,3)";
        sql += " ORDER BY ElementMedia.mediaI, examIndex, acquisitionDate;";

        ResultSet    rs  = null;
        MediaItem    mediaItem = null;
        Vector<String> elementIds = new Vector<String>();
        // These different sentinels make the first row always start a new Media, since no real id
        // is expected to equal -1.
        int          lastMediaI = -1;
        int          mediaI     = -2;
        Media        media       = null;

        try {
            rs = mLorratecSQL.executeQuery(sql);

            while (rs.next()) {
                mediaI = rs.getInt("ElementMedia.mediaI");

                if (mediaI != lastMediaI) {
                    // A Media is appended only when the next id begins or after the last row. If
                    // the query fails midway, the media being built at that moment is not added.
                    if (media != null) {
                        medias.addElement(media);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("New media = {}", media);
                        }
                    }

                    media = new Media();
                    media.setName(rs.getString("MediaInfo.name"));
                    media.setLanguage(rs.getString("MediaInfo.language"));

                    AnonymousInfo anonym = new AnonymousInfo(rs.getString("MediaInfo.anonymousPatientName"),
                                                             rs.getString("MediaInfo.anonymousPatientId"),
                                                             rs.getString("MediaInfo.anonymousAccessionNumber"),
                                                             rs.getInt("MediaInfo.removeNonAnonymousInfo") > 0);
                    // Anonymisation info is attached only when at least one anonymous field is
                    // present or the remove flag is set. Otherwise the media carries none.
                    if (anonym.getPatientName() != null || (anonym.getPrimaryIdentifier() != null && anonym.getPrimaryIdentifier().getValue() != null) ||
                        anonym.getAccessionNumber() != null || anonym.mustRemoveAllNonAnonymousInfo()) {
                        media.setAnonymisationInfo(anonym);
                    }

                    MediaAuditInfo auditInfo = new MediaAuditInfo();
                    auditInfo.setUser(rs.getString("MediaInfo.userName"));
                    auditInfo.setUserIp(rs.getString("MediaInfo.userIp"));
                    auditInfo.setUserEntity(rs.getString("MediaInfo.sourceEntity"));
                    auditInfo.setOsUser(rs.getString("MediaInfo.osUser"));
                    media.setAuditInfo(auditInfo);

                    lastMediaI = mediaI;
                }
                mediaItem = new MediaItem(mLorratecSQL);
                mediaItem.setElementID(rs.getString("elID"));

                // Collects the ids whose headers are not cached yet, without duplicates.
                // loadListOfElements then fetches them all in one call after the loop.
                if (listOfElements.get(mediaItem.getElementID()) == null) {
                    VectorUtilities.addElementUnique(elementIds, mediaItem.getElementID());
                }

                mediaItem.setFilter(filtersH.get(rs.getString("filter")));
                mediaItem.setState(rs.getInt("state"));
                // Items found in state 2 or 3 are reloaded as state 1 in memory. The database row
                // keeps its value until an item state change is written back.
                if ((mediaItem.getState() == 2) || (mediaItem.getState() == 3)) {
                    mediaItem.setState(1);
                }
                mediaItem.setArrivalTime(util_2.getCalendarFromString (LorratecSqlHelper.getDatetimeString(rs, "arrivalTime") , 0));
                mediaItem.setCompletionTime(util_2.getCalendarFromString (LorratecSqlHelper.getDatetimeString(rs, "completionTime") , 0));

                // These media-level fields are set again on every row of the same media, so the
                // values from its last row remain.
                media.setLayoutName(rs.getString("contentLayoutID"));
                media.setMediaI(mediaI);
                media.setReferringPhysician(new Doctor(rs.getInt("refI"),
                                                       rs.getString("ReferringPhysician.name"),
                                                       rs.getString("refID"), null));
                media.setQueue(rs.getInt("queue"));
                media.addMediaItem(mediaItem);
                mediaItem = null;
            }

            if (media != null) {
                medias.addElement(media);
                LOGGER.info("New media = {}", media);
            }
        } catch (Throwable e) {
            LOGGER.error("Error during query {}", sql, e);
        }
        // Runs even after a query error, with whatever ids were gathered before it.
        loadListOfElements(elementIds);
        rs         = null;
        mediaItem  = null;
        media      = null;
    }

    // get the media from the local media list.
    // if not found, load it from the DB.
    // as media are added to the local media list as soon as new lines are inserted into the DB (see Scheduler::storeNewLines)
    // if media is not found, it probably means it has NOT been added yet to the DB, so retry a few times
    private Media retrieveMedia(int mediaI)
    {
        Media          tempMedia = null;
        int            i = 0;
        boolean          found     = false;
        int            retries;

        for (retries = 0; retries < 2; retries++) {
            for (i = 0; i < medias.size(); i++) {
                tempMedia = medias.elementAt(i);

                if (tempMedia.getMediaI() == mediaI) {
                    found = true;
                    break;
                }
            }

            // not found in local media list
            if (!found) {
                // load it from DB
                tempMedia = loadMediaFromDatabase(mediaI);
            }

            // successfully found or loaded, return it
            if (tempMedia != null) {
                return tempMedia;
            }

            // still not found ? wait a bit!
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignore) { }
        }

        tempMedia = null;

        return null;
    }

    /**
     * Unlike retrieveMedia, this does one lookup with no retry or sleep. A database load still
     * appends the result to medias.
     */
    public Media getMedia(int mediaI, boolean loadFromDBIfNotInLocal) {
        for (int i=0; i<medias.size(); i++) {
            if (medias.elementAt(i).getMediaI() == mediaI) {
                return medias.elementAt(i);
            }
        }
        // if not found in local media list... load it from the DB
        if (loadFromDBIfNotInLocal) {
            return loadMediaFromDatabase (mediaI);
        } else {
            return null;
        }
    }

    /**
     * Builds one Media from all of its ElementMedia rows whatever their state and appends it to
     * medias. Callers search the local list first. An unknown filter name throws into the catch.
     * Items read before that row stay on the media, which is still added and returned.
     */
    private Media loadMediaFromDatabase(int mediaI)
    {
        String      sql = "SELECT ElementMedia.*, ReferringPhysician.*, MediaInfo.* FROM MediaInfo, MMel, ElementMedia LEFT JOIN ReferringPhysician ON ReferringPhysician.refI=ElementMedia.refI " +
            "WHERE ElementMedia.elId=MMel.elId AND ElementMedia.mediaI=MediaInfo.mediaI AND ElementMedia.mediaI=" +
            mediaI + " ORDER BY examIndex, acquisitionDate;";
        ResultSet    rs = null;
        MediaItem    mediaItem = null;
        Media        media = null;
        String         filterName;

        try {
            rs = mLorratecSQL.executeQuery(sql);

            while (rs.next()) {
                // The id is re-read from the row, so the Media receives the id the database
                // returns for this query.
                mediaI      = rs.getInt("ElementMedia.mediaI");
                mediaItem = new MediaItem(mLorratecSQL);
                mediaItem.setElementID(rs.getString("elID"));
                filterName = rs.getString("filter");
                if (filtersH.get(filterName) == null) {
                    throw new FileNotFoundException("Filter name [" + filterName + "] is not correct");
                }
                mediaItem.setFilter(filtersH.get(filterName));

                if (mediaItem.getFilter() == null) {
                    throw new Exception("Scheduler.loadMediaFromDatabase: filter [" +
                                        rs.getString("filter") + "] doesn't exist");
                }

                mediaItem.setState( rs.getInt("state"));
                // Items in state 2 or 3 become state 1, as in rebuildMediaList.
                if ((mediaItem.getState() == 2) || (mediaItem.getState() == 3)) {
                    mediaItem.setState(1);
                }
                mediaItem.setArrivalTime (util_2.getCalendarFromString (LorratecSqlHelper.getDatetimeString(rs, "arrivalTime") , 0));

                mediaItem.setCompletionTime (util_2.getCalendarFromString (LorratecSqlHelper.getDatetimeString(rs, "completionTime") , 0));

                if (media == null) {
                    media = new Media();
                    media.setName(rs.getString("MediaInfo.name"));
                    media.setLanguage(rs.getString("MediaInfo.language"));

                    AnonymousInfo anonym = new AnonymousInfo(rs.getString("MediaInfo.anonymousPatientName"),
                                                             rs.getString("MediaInfo.anonymousPatientId"),
                                                             rs.getString("MediaInfo.anonymousAccessionNumber"),
                                                             rs.getInt("MediaInfo.removeNonAnonymousInfo") > 0);
                    // Here a non-null primary identifier object is enough to attach the info.
                    // rebuildMediaList also requires the identifier's value to be non-null.
                    if (anonym.getPatientName() != null || anonym.getPrimaryIdentifier() != null ||
                        anonym.getAccessionNumber() != null || anonym.mustRemoveAllNonAnonymousInfo()) {
                        media.setAnonymisationInfo(anonym);
                    }
                }

                media.setLayoutName(rs.getString("contentLayoutID"));
                media.setMediaI(mediaI);
                media.setReferringPhysician(new Doctor(rs.getInt("refI"),
                                                       rs.getString("ReferringPhysician.name"),
                                                       rs.getString("refID"), null));
                media.setQueue(rs.getInt("queue"));
                media.addMediaItem(mediaItem);

                // A fresh audit info object is built from every row and replaces the previous one,
                // so the last row's audit columns are kept.
                MediaAuditInfo auditInfo = new MediaAuditInfo();
                auditInfo.setOsUser(rs.getString("osUser"));
                auditInfo.setUserEntity(rs.getString("sourceEntity"));
                auditInfo.setUserIp(rs.getString("userIp"));
                auditInfo.setUser(rs.getString("userName"));
                media.setAuditInfo(auditInfo);
            }
        } catch (Throwable e) {
            LOGGER.error("Error during query [{}] ", sql, e);
        }
        rs = null;
        mediaItem = null;

        if (media != null) {
            medias.addElement(media);
        }

        return media;
    }

    /**
     * Adds new lines to the scheduler's list of new lines.
     *
     * @param   param  list of new lines to add to the Scheduler
     * @param   docMMs  list of <code>DocMM</code> in 'param' (if any)
     * @see #storeNewLines(Vector, Vector)
     */
    public void notifyNewLines(Vector param, Vector docMMs) {
        MediaElementLine mel = null;

        if (param == null) {
            return;
        }

        synchronized (newLines) {
            try {
                for (int i = 0; i < param.size(); i++) {
                    mel = (MediaElementLine) param.elementAt(i);
                    newLines.addElement(mel);
                }
            } catch (Throwable e) {
                LOGGER.error("Failed to notify new lines", e);
            }
        }
        if (docMMs != null) {
            addDocMMs(docMMs);
        }
        mel = null;
    }

    /**
     * Attempts to save all new lines to the database and to add them to the correct media's
     * list of media items.
     * <p>Note that when this method is called not because the <code>Scheduler</code> was
     * notified of new lines, but in order to process old lines stored in the database (at
     * startup), the <i>DocMM</i> vector parameter is <code>null</code>.</p>
     *
     * @param   lines  list of media element lines
     *
     * @return  <code>true</code> if all new lines were sucessfully saved
     *
     * @see basicElHeader
     *
     */
    public boolean storeNewLines(Vector<MediaElementLine> lines, Vector<dm> docMMs) {
        LOGGER.info("Store new lines({})", lines);

        MediaElementLine currentNewLine = null;
        StringBuffer sqlSB = null;
        MediaItem        mediaItem       = null;
        Media        media = null;

        try {
            int nbLines = lines.size();

            for(int l = 0; l < nbLines; l ++) {
                // Always reads index 0, because each successful iteration removes the head. The
                // loop count was fixed before it started.
                currentNewLine = lines.elementAt(0);
                sqlSB = new StringBuffer("INSERT INTO ElementMedia SET elID=");
                sqlSB.append(util_2.Quote(currentNewLine.getElementID())).append(", contentLayoutID=").
                    append(util_2.Quote(currentNewLine.getLayoutName())).append(", filter=").
                    append(util_2.Quote(currentNewLine.getFilterName())).append(", refI=");

                if (currentNewLine.getReferringPhysician() != null) {
                    sqlSB.append((currentNewLine.getReferringPhysician().getDoctorI()));
                } else {
                    sqlSB.append("0");
                }

                sqlSB.append(", mediaI=").append((currentNewLine.getMediaI())).append(", queue=").
                    append((currentNewLine.getQueue())).append(", state=").
                    append(currentNewLine.getState()).append(", arrivalTime='").
                    append(util_2.getStringFromCalendar(currentNewLine.getArrivalTime() , 0));

                if (null != currentNewLine.getCompletionTime()) {
                    sqlSB.append("', completionTime='").
                            append(util_2.getStringFromCalendar(currentNewLine.getCompletionTime() , 0)).append("';");
                } else {
                    // A line with no completion time stores SQL NULL rather than a formatted date.
                    sqlSB.append("', completionTime=NULL;");
                }

                try {
                    mLorratecSQL.startTransaction();
                    try {
                        mLorratecSQL.executeUpdate(sqlSB.toString());
                    } catch (Throwable t) {
                        // A duplicate ElementMedia row is recognised from the exception text and
                        // tolerated with a warning. The transaction goes on to the MediaInfo step
                        // and commits.
                        if (t instanceof SQLException && t.toString().contains("Duplicate entry")) {
                            LOGGER.warn("Duplicate entry: {}", t);
                        } else {
                            throw t;
                        }
                    }
                    sqlSB = null;


                    ResultSet rs = mLorratecSQL.executeQuery("SELECT mediaI FROM MediaInfo WHERE mediaI=" + currentNewLine.getMediaI() + ";");
                    // MediaInfo is touched only when the line carries a media name. An existing
                    // row is updated without audit columns, and a new row is inserted with them.
                    if (currentNewLine.getMediaName() != null) {
                        if (rs.next()) {
                            mLorratecSQL.executeUpdate("UPDATE MediaInfo SET name=" + util_2.Quote(currentNewLine.getMediaName()) + ", language=" + util_2.Quote(currentNewLine.getLanguage()) +
                                                       getSQLAnonymisationUpdateString(currentNewLine) + " WHERE mediaI=" + currentNewLine.getMediaI() + ";");
                        } else {
                            mLorratecSQL.executeUpdate("INSERT INTO MediaInfo SET mediaI=" + currentNewLine.getMediaI() + ", name=" + util_2.Quote(currentNewLine.getMediaName()) + ", language=" +
                                                       util_2.Quote(currentNewLine.getLanguage()) + getSQLAnonymisationUpdateString(currentNewLine) +
                                                       getSQLMediaAuditInfo(currentNewLine.getAuditInfo()) +";");
                        }
                    }

                    mLorratecSQL.commitTransaction();
                  } catch (Exception e) {
                     // Rolls back the ElementMedia insert together with any MediaInfo change, then
                     // rethrows so the outer catch returns false with this line still at the head.
                     mLorratecSQL.rollbackTransaction();
                     throw e;
                  }

                mediaItem = new MediaItem(mLorratecSQL);

                mediaItem.setElementID(currentNewLine.getElementID());
                // An unknown filter name leaves the item's filter null, because the map lookup
                // returns null.
                mediaItem.setFilter(filtersH.get(currentNewLine.getFilterName()));
                mediaItem.setState(currentNewLine.getState());
                mediaItem.setArrivalTime(currentNewLine.getArrivalTime());
                mediaItem.setCompletionTime(currentNewLine.getCompletionTime());

                media = null;

                // The first stored line of a media creates the Media from its own fields. Later
                // lines for the same mediaI only add items, and their media-level fields are not
                // applied.
                for (int i = 0; i < medias.size(); i++) {
                    if (medias.elementAt(i).getMediaI() == currentNewLine.getMediaI()) {
                        media = medias.elementAt(i);
                        media.addMediaItem(mediaItem);

                        break;
                    }
                }

                if (media == null) {
                    media = new Media();
                    media.setName(currentNewLine.getMediaName());
                    media.setLayoutName(currentNewLine.getLayoutName());
                    media.setMediaI(currentNewLine.getMediaI());
                    media.setReferringPhysician(currentNewLine.getReferringPhysician());
                    media.setQueue(currentNewLine.getQueue());
                    media.setLanguage(currentNewLine.getLanguage());
                    media.setAnonymisationInfo(currentNewLine.getAnonymizationInfo());
                    media.addMediaItem(mediaItem);
                    media.setAuditInfo(currentNewLine.getAuditInfo());
                    medias.addElement(media);
                }

                lines.removeElementAt(0);
            }
        } catch (NoDBconnectionException e) {
            LOGGER.error("No connection to database", e);
            return false;
        } catch (Throwable e) {
            LOGGER.error("Fatal error, cannot store new lines", e);
            return false;
        }
        if (docMMs != null) {
            addDocMMs(docMMs);
        }
        mediaItem = null;
        media = null;
        currentNewLine = null;

        return true;
    }

    /**
     * Returns a fragment that starts with a comma, for appending to a MediaInfo INSERT. A null
     * audit info yields an empty string, so the statement stays valid.
     */
    private String getSQLMediaAuditInfo(MediaAuditInfo auditInfo) {
        String sql = "";
        if (auditInfo != null) {
            sql += ", userName=" + util_2.Quote(auditInfo.getUser());
            sql += ", osUser=" + util_2.Quote(auditInfo.getOsUser());
            sql += ", userIp=" + util_2.Quote(auditInfo.getUserIp());
            sql += ", sourceEntity=" + util_2.Quote(auditInfo.getUserEntity());
        }
        return sql;
    }

    /**
     * Builds a comma-prefixed assignment list containing only the anonymous fields present. For a
     * name plus the remove flag, it gives ",anonymousPatientName=<quoted
     * name>,removeNonAnonymousInfo=1". No anonymisation info yields an empty string.
     */
    private String getSQLAnonymisationUpdateString(MediaElementLine currentNewLine) {
        AnonymousInfo anonym = currentNewLine.getAnonymizationInfo();
        String sql = "";

        if (anonym == null) {
            return sql;
        }

        if (anonym.getPatientName() != null) {
            sql += ",anonymousPatientName=" + util_2.Quote(anonym.getPatientName());
        }

        // The patient id is written only when its value is non-empty. This differs from the name
        // and accession number, which are written whenever they are non-null.
        if (anonym.getPrimaryIdentifier() != null && StringUtils.isNotEmpty(anonym.getPrimaryIdentifier().getValue())) {
            sql += ",anonymousPatientId=" + util_2.Quote(anonym.getPrimaryIdentifier().getValue());
        }

        if (anonym.getAccessionNumber() != null) {
            sql += ",anonymousAccessionNumber=" + util_2.Quote(anonym.getAccessionNumber());
        }

        if (anonym.mustRemoveAllNonAnonymousInfo()) {
            sql += ",removeNonAnonymousInfo=1";
        }

        return sql;    
    }

    /**
     * Updates all new item states into the database.
     * 
     */
    public boolean reflectStatesIntoDB() {
        Media media = null;
        MediaItem mi = null;
        StringBuffer sql = null;

        for (int i = 0; i < medias.size(); i++) {
            media = medias.elementAt(i);

            for (int j = 0; j < media.getMediaItems().size(); j++) {
                mi = media.getMediaItems().elementAt(j);

                if (mi.hasStateChanged()) {
                    sql = new StringBuffer("UPDATE ElementMedia SET state=");
                    sql.append(mi.getState()).append(" WHERE elID=").
                        append(util_2.Quote(mi.getElementID())).append(" AND mediaI=").
                        append(media.getMediaI()).append(";");

                    try {
                        mLorratecSQL.executeUpdate(sql.toString());
                    } catch (Throwable e) {
                        LOGGER.error("Failed to reflect states into database", e);
                        return false;
                    }
                    sql = null;
                    mi.setStateChanged(false);
                }
            }
            mi = null;
        }
        media = null;
        return true;
    }

    /**
     * Commands the queuing of a <code>Media</code> to a destination
     *
     * @param   media  the media to queue
     */
    private void sendMediaToQueue(Media media) {
        media.setGlobalState(2);

        String         queue = Correspondancies.getExportMediaFromI(media.getQueue());
        List<Extension> ext   = ExtensionManager.getExtension(queue);

        if (ext.isEmpty()) {
            ext = ExtensionManager.getExtension("Web");

            if (ext.isEmpty()) {
                LOGGER.error("No extension defined for the queue [{}]", media.getQueue());
            }
        }

        String[] cmd = new String[1];

        cmd[0] = "QUEUE_MEDIA";

        // Every matching extension receives the media with the "QUEUE_MEDIA" command.
        for(Extension anExt : ext) {
            anExt.execute(new couple<Object, String[]>(media, cmd));
        }
    }

    /**
     * Returns the length of the queue the <code>Media</code> is destined to.
     *
     * @param   media  the media whose queue is inspected
     */
    int getQueueLength(Media media) {
        String         queue = Correspondancies.getExportMediaFromI(media.getQueue());
        List<Extension> ext   = ExtensionManager.getExtension(queue);
        String[] cmd = new String[1];

        cmd[0] = "GET_QUEUE_LENGTH";

        int length = 0;

        if ((ext != null) && !ext.isEmpty()) {
            // The extension's result is cast to Integer and unboxed into an int.
            length = (Integer) ext.get(0).execute(new couple<Object, String[]>(media, cmd));
        }
        LOGGER.info("Queue length: queue = {} , media = {}, length = {}", ext, media.getMediaI(), length);

        return length;
    }

    /**
     * Collects the extensions of every known queue, in queueIndexes order. Each of them must be a
     * QueueManager, otherwise the cast throws ClassCastException.
     */
    public List<QueueManager> getAllQueues() {
        List<QueueManager> result = new ArrayList<QueueManager>();

        for (String queueIndexe : queueIndexes) {
            final List<Extension> ext = ExtensionManager.getExtension(queueIndexe);
            for (Extension extension : ext) {
                result.add((QueueManager)extension);
            }
        }
        return result;
    }


    /**
     * Notifies the scheduler that a media has been published.
     *
     * @param   mediaI  the media identifier
     */
    public void notifyMediaFinished(int mediaI, Vector<String> elIds, String queueName) {
        PERF_LOGGER.info("Medium #" + mediaI + " correctly burned");

        if (emergenciesSentForMediaIs.get(mediaI) != null) {
            emergenciesSentForMediaIs.remove(mediaI);

            String msg = "TMP [" + thisLorratecApplication.getProperties("lorratecName") + "] medium " + mediaI +
                " has been published";

            if (WatchdogManager.getInstance().isEnabled()) {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "publication_process", Integer.toString (mediaI), msg);
            } else {
                System_Out_Display.removeEmergency("publication_process-"+mediaI, msg);
            }
        }

        Media tempMedia = null;

        for (int i = 0; i < medias.size(); i++) {
            tempMedia = medias.elementAt(i);

            if (tempMedia.getMediaI() == mediaI) {
                tempMedia.setGlobalState (4, elIds);

                break;
            }
        }
        if (null != tempMedia) {
            // The completion time held by tempMedia serves as the start of publishing.
            // addPublishing receives the difference from now in milliseconds.
            Calendar start = tempMedia.getCompletionTime();
            if (null != start) {
                addPublishing (mediaI, (Calendar.getInstance().getTime().getTime() - start.getTime().getTime()));
            }
        }

        tempMedia = null;

        StringBuffer sql = new StringBuffer("UPDATE ElementMedia SET state=");
        sql.append(4).append(", completionTime='").
            append(util_2.getStringFromCalendar (Calendar.getInstance() , 0)).append("' WHERE mediaI=").
            append("" + mediaI);
        // With element ids, only those rows are updated, for example "AND elId IN(<quoted
        // a>,<quoted b>)". With null, every row of the media is set to state 4.
        if (elIds != null) {
            sql.append(" AND elId IN(");
            for (int i = 0; i < elIds.size(); i++) {
                sql.append(util_2.Quote(elIds.elementAt(i)));
                if (i < (elIds.size() - 1)) {
                    sql.append(",");
                }
            }
            sql.append(")");
        }
        sql.append(";");

        try {
            mLorratecSQL.executeUpdate(sql.toString());
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            return;
        }
        sql = null;

        boolean propagate = true;
        if (queuesGeneratingPublishingStatus != null) {
            // Propagation is skipped only when a list of queues is configured and the lower-cased
            // queue name is not among its values.
            if (!queuesGeneratingPublishingStatus.contains(queueName.toLowerCase())) {
                propagate = false;
            }
        }
        updateDocMMStatus(mediaI, "[TMPPT]", elIds, propagate);
        auditPublishingJob(mediaI, elIds, queueName, true);
    }

    /**
     * Converts milliseconds to whole seconds by integer division, so 95,400 ms is logged as 95.
     */
    private void addPublishing(int mediaI, long time){

        TEST_STAT_PUBLISHING_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ";" + "mediaI,time(sec);" + mediaI + ";" + (int)(time/1000L));
    }


    /**
     * Notifies the scheduler that the publishing of a media failed.
     *
     * @param   mediaI  the media identifier
     */

    public void notifyMediaFailed(int mediaI, String reason, String queueName, boolean isTransient) {
        LOGGER.error("Failed media. mediaI = {}, reason = [{}]", mediaI, reason);
        PERF_LOGGER.info("Medium #" + mediaI + " burning failed (" + reason + ")");

        Media tempMedia = null;
        Media erroneousMedia = null;

        for (int i = 0; i < medias.size(); i++) {
            tempMedia = medias.elementAt(i);
            if (tempMedia.getMediaI() == mediaI) {
                erroneousMedia = tempMedia;
                break;
            }
        }

        tempMedia = null;

        if (StringUtils.isNotEmpty(thisLorratecApplication.getProperties("generateEmergencyIfErrorInQueue")) &&
                thisLorratecApplication.getProperties("generateEmergencyIfErrorInQueue").toLowerCase().contains(queueName.toLowerCase()) &&
                (emergenciesSentForMediaIs.get(mediaI) == null)) {
            emergenciesSentForMediaIs.put(mediaI, mediaI);

            String error = "TMP [" + thisLorratecApplication.getProperties("lorratecName") + "]: impossible to publish medium " +
                    (erroneousMedia != null ? erroneousMedia.toString() : "#" + mediaI) + " to queue [" + queueName + "]: reason = " + reason;

            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed (WatchdogManager.getInstance(), "publication_process", Integer.toString (mediaI), error);
            } else {
                System_Out_Display.addEmergency("publication_process-"+mediaI, error);
            }
        }

        // A transient failure puts the media back into state 1 so it can be queued again. Any
        // other failure uses state 7, the same state the run loop forces for overlong printing.
        int newState = isTransient ? 1 : 7;

        if (erroneousMedia != null) {
            erroneousMedia.setGlobalState (newState);

            // Moving a transiently failed media to the end of the list makes the run loop examine
            // the other media first on the next queuing pass.
            if (isTransient && medias.contains(erroneousMedia)) {
                medias.remove(erroneousMedia);
                medias.add(erroneousMedia);
            }
        }

        // Unlike the success path, this update has no element filter, so every row of the media
        // gets the new state and the current completion time.
        StringBuffer sql = new StringBuffer("UPDATE ElementMedia SET state=");
        sql.append(newState).append(", completionTime='").
            append(util_2.getStringFromCalendar (Calendar.getInstance(), 0)).append("' WHERE mediaI=").
            append("" + mediaI).append(";");

        try {
            mLorratecSQL.executeUpdate(sql.toString());
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            return;
        }
        sql = null;

        boolean propagate = true;
        if (queuesGeneratingPublishingStatus != null) {
            if (!queuesGeneratingPublishingStatus.contains(queueName.toLowerCase())) {
                propagate = false;
            }
        }
        updateDocMMStatus(mediaI, "[TMPER]", null, propagate);
        // The elements come from the media itself, which getMedia may load from the database when
        // it is no longer in the local list.
        auditPublishingJob(mediaI, getElIdsFromMedia(getMedia(mediaI, true)), queueName, false);

    }

    /**
     * Delegates the lookup to the ExternalAccessCodeDAO singleton. The local media list is not
     * involved.
     */
    public ExternalAccessCodeElement getExternalAccessCodeElementFromStudyInstanceUID(String studyInstanceUID) {
        return ExternalAccessCodeDAO.getInstance().getFromStudyInstanceUID(studyInstanceUID);
    }

    public ExternalAccessCodeElement getExternalAccessCodeElementFromAccessionNumber(String accessionNumber) {
        return ExternalAccessCodeDAO.getInstance().getFromAccessionNumber(accessionNumber);
    }

    /**
     * Local and remote holders are notified only when the DAO reports a positive insert count.
     */
    public int saveExternalAccessCodeElement(String studyInstanceUID, String accessionNumber, String externalAccessCode) {
        int result = ExternalAccessCodeDAO.getInstance().insert(new ExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode));

        if (result > 0) {
            notifyUpdateExternalAccessCode(studyInstanceUID, accessionNumber, externalAccessCode, true);
        }
        return result;
    }

    /**
     * The notification sends the element's current study UID, accession number and code, and only
     * after a positive update count.
     */
    public int updateExternalAccessCodeElement(ExternalAccessCodeElement element) {
        int result = ExternalAccessCodeDAO.getInstance().update(element);

        if (result > 0) {
            notifyUpdateExternalAccessCode(element.getStudyInstanceUID(), element.getAccessionNumber(), element.getExternalAccessCode(), true);
        }
        return result;
    }

    /**
     * Process a PRINT command.
     *
     * @param   mediaI  the media identifier
     *
     * @see Media
     * @see TMPFilter
     */
    public void printMedia(int mediaI, int nbCopies) {
        Media tempMedia = null;
        tempMedia = retrieveMedia(mediaI);

        if ((tempMedia != null) && tempMedia.mayBePrinted()) {
            tempMedia.setNbCopies(nbCopies);
            LOGGER.info("Sending to queue: {}", tempMedia);

            PERF_LOGGER.info("Manual burning order for medium: " + tempMedia);

            sendMediaToQueue(tempMedia);
            tempMedia = null;
        }
        tempMedia = null;
    }

    /**
     * Process a DELETE command.
     *
     * @param   mediaI  the media identifier
     */
    public void deleteMedia(int mediaI) {
        Media tempMedia = null;
        StringBuffer sql = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying to find the media to delete (" + mediaI + ")");
        }

        tempMedia = retrieveMedia(mediaI);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("tempMedia = " + tempMedia);

            if (tempMedia != null) {
                LOGGER.debug("tempMedia.mayBeDeleted = " + tempMedia.mayBeDeleted());
            }
        }

        if ((tempMedia != null) && tempMedia.mayBeDeleted()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Starting the deletion of a media");
            }

            tempMedia.setGlobalState(5);

            sql = new StringBuffer("UPDATE ElementMedia SET state=");
            sql.append(5).append(" WHERE mediaI=").
                append(tempMedia.getMediaI()).append(";");

            try {
                mLorratecSQL.executeUpdate(sql.toString());
            } catch (Throwable e) {
                LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The following media has been deleted : " + tempMedia);
            }
        }
        sql = null;
        tempMedia = null;
    }

    /**
     * Process a SUSPEND command.
     *
     * @param   mediaI  the media identifier
     *
     * @return  <code>true</code> if the command executed sucessfully
     */
    private boolean suspendMedia(int mediaI) {
        Media  tempMedia   = null;
        StringBuffer sql         = null;
        boolean           updateDB = false;

        tempMedia = retrieveMedia(mediaI);

        // retrieveMedia can return null, and such a media is refused like any other.
        if ((tempMedia != null) && tempMedia.mayBeSuspended()) {
            if (tempMedia.getState() == 2) {
                List<Extension> ext = null;

                ext = ExtensionManager.getExtension(Correspondancies.
                                                        getExportMediaFromI(tempMedia.getQueue()));

                if ((ext == null) || ext.isEmpty()) {
                    LOGGER.error("Impossible to find queue [{}]", tempMedia.getQueue());

                    return false;
                } else if (ext.size() > 1) {
                    LOGGER.error("Queue [{}] should be unique !", tempMedia.getQueue());

                    return false;
                }

                String[] cmd = new String[1];

                cmd[0] = "SUSPEND_MEDIA";
                // The extension receives the media id, not the Media, and its Boolean result
                // decides whether state 6 is written.
                updateDB = ((Boolean) ext.get(0).execute(new couple<Object, String[]>(mediaI, cmd)));
            } else {
                updateDB = true;
            }

            if (updateDB) {
                tempMedia.setGlobalState(6);

                sql = new StringBuffer("UPDATE ElementMedia SET state=");
                sql.append(6).append(" WHERE mediaI=").append(tempMedia.getMediaI()).append(";");
                try {
                    mLorratecSQL.executeUpdate(sql.toString());
                } catch (Throwable e) {
                    LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
                    return false;
                }
            }
        } else {
            LOGGER.error("Media suspension refused : {}", tempMedia);
        }
        sql = null;
        tempMedia = null;

        return true;
    }

    /**
     * Removes the given elements from the media.
     *
     * @param   mediaI  the media identifier
     * @param   elementIDs  Elements to be removed from the media
     *
     * @return  <code>true</code> if the command executed sucessfully
     */
    boolean removeElementsFromMedia(int mediaI, Vector elementIDs) {
        Media       tempMedia      = null;
        StringBuffer sql = null;

        if ((elementIDs == null) || elementIDs.isEmpty()) {
            return true;
        }

        // retrieveMedia can return null when the media cannot be found.
        tempMedia = retrieveMedia(mediaI);
        if (tempMedia == null) {
            LOGGER.error("Impossible to find media [{}]", mediaI);
            return false;
        }

        // Remove the elements from the current media
        for (int j = 0; j < elementIDs.size(); j++) {
            tempMedia.deleteElement((String) elementIDs.elementAt(j));
        }

        sql = new StringBuffer("DELETE FROM ElementMedia WHERE mediaI=").
            append(tempMedia.getMediaI()).append(" AND elID in (");
        for (int j = 0; j < elementIDs.size(); j++) {
            if (j > 0) {
                sql.append(",");
            }
            sql.append(util_2.Quote((String) elementIDs.elementAt(j)));
        }
        sql.append(");");

        try {
            mLorratecSQL.executeUpdate(sql.toString());
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            return false;
        }

        if (tempMedia.getNbItems() == 0) {
            deleteMedia(mediaI);
        }

        sql = null;
        tempMedia = null;

        return true;
    }

    /**
     * Add the given elements into the media.
     *
     * @param   mediaI  the media identifier
     * @param   elementIDs  existing Elements to be add into the media
     *
     * @return  <code>true</code> if the command executed sucessfully
     */
    private boolean addElementsIntoMedia(int mediaI, Vector elementIDs) {

        Media       tempMedia = null;
        StringBuffer sqlSB =  new StringBuffer("INSERT INTO ElementMedia VALUES ");
        int i;

        if ((elementIDs == null) || elementIDs.isEmpty()) {
            return true;
        }

        // retrieveMedia can return null when the media cannot be found.
        tempMedia = retrieveMedia(mediaI);
        if (tempMedia == null) {
            LOGGER.error("Impossible to find media [{}]", mediaI);
            return false;
        }

        // Add element in the current media and in the ElementMedia table
        for ( i = 0; i < elementIDs.size(); i++) {
            if (!tempMedia.containsElement((String) elementIDs.elementAt(i))) {
                sqlSB.append(" (");
                sqlSB.append(util_2.Quote((String) elementIDs.elementAt(i))).append(",").append(util_2.Quote(tempMedia.getLayoutName())).append(",");

                if (!tempMedia.getMediaItems().isEmpty() &&
                        (tempMedia.getMediaItems().elementAt(0).getFilter() != null)) {
                    sqlSB.append(util_2.Quote(tempMedia.getMediaItems().elementAt(0).getFilter().getName())).append(",");
                } else {
                    sqlSB.append(",");
                }

                if (tempMedia.getRef() != null) {
                    sqlSB.append(((tempMedia.getRef()).getDoctorI())).append(",");
                } else {
                    sqlSB.append("0,");
                }

                sqlSB.append(tempMedia.getMediaI()).append(",").append(tempMedia.getQueue()).append(",");
                sqlSB.append(0).append(",'");
                sqlSB.append(util_2.getStringFromCalendar(Calendar.getInstance(), 0)).append("',''),");
            }
        }

        try {
            String sql = sqlSB.toString();
            // Drops the trailing comma left after the last row.
            sql = sql.substring(0, (sql.length() - 1));
            mLorratecSQL.executeUpdate(sql);
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sqlSB, e);
            return false;
        }

        for (i = 0; i < medias.size(); i++) {
            tempMedia = medias.elementAt(i);

            if (tempMedia.getMediaI() == mediaI) {
                for (int j = 0; j < elementIDs.size(); j++) {
                    tempMedia.addElement((String) elementIDs.elementAt(j));
                }

                break;
            }
        }
        sqlSB = null;
        tempMedia = null;

        return true;
    }

    /**
     * @param   mediaI  the media identifier to move to the top of its queue
     * @param   queue  the queue identifier to send the command to
     */
    private void moveToTopOfQueue(int mediaI, int queue) {
        List<Extension> ext = null;

        ext = ExtensionManager.getExtension(Correspondancies.getExportMediaFromI(queue));

        if (ext == null) {
            LOGGER.error("Impossible to find queue [{}]", queue);
            return;
        }

        String[] cmd = new String[1];

        cmd[0] = "MOVE_TO_TOP";

        for(Extension anExt : ext) {
            anExt.execute(new couple<Object, String[]>(mediaI, cmd));
        }
    }

    /**
     * The checked flag is written as 1 or 0, and the row is matched on the quoted name.
     */
    public void updateUnknownReferring(UnknownReferring ref) {
        String sql = "UPDATE UnknownReferring SET checked=" + (ref.isChecked() ? "1" : "0") + ",alias=" + ref.getAliasReferring() + " WHERE name=" + util_2.Quote(ref.getName()) + ";";

        try {
            mLorratecSQL.executeUpdate(sql);
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
        }
    }

    public Object updateReferring(Doctor ref, Vector refLayouts) {
        String sql = null;
        ResultSet rs = null;

        try {
            if (ref.getDoctorI() == 0) {
                sql = "SELECT name FROM ReferringPhysician WHERE name=" + util_2.Quote(ref.getName()) + " AND refID=" + util_2.Quote(ref.getPrimaryIdentifierValue()) + ";";
                rs = mLorratecSQL.executeQuery(sql);
                if (rs.next()) {
                    return "The combination (Name, ID) must be unique";
                }
            }
        } catch (NoDBconnectionException e) {
            LOGGER.error("No database connection", e);
            return "Problem with database connection";
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            return "Problem with database";
        }

        try {
            mLorratecSQL.lockLorratecSQL ("LOCK TABLES ReferringPhysician WRITE, ReferringMedia WRITE;", "Scheduler.updateReferring");
            if (ref.getDoctorI() == 0) {
                // Find the next refI
                sql = "SELECT max(refI) FROM ReferringPhysician;";
                rs = mLorratecSQL.executeQuery(sql);
                int nextRefI = 0;
                if (rs.next()) {
                    nextRefI = 1 + rs.getInt(1);
                }
                // nextRefI stays 0 only when the max query returns no row. The finally block still
                // runs after this return, so the unlock is attempted twice, and both attempts
                // swallow exceptions.
                if (nextRefI == 0) {
                    try {
                        mLorratecSQL.unlockLorratecSQL ("Scheduler.updateReferring");
                    } catch (Exception e) {
                    }
                    LOGGER.error("Impossible to get nextRefI");
                    return "Problem with the database";
                }
                // Insert the referring in the database.

                ref.setDoctorI(nextRefI);

                sql = "INSERT INTO ReferringPhysician SET refI=" + nextRefI + ",name=" + util_2.Quote(ref.getName()) + ",refID=" + util_2.Quote(ref.getPrimaryIdentifierValue()) + ",export=" + (ref.receivesMedia() ? "1" : "0") + ",language=" + util_2.Quote(ref.getLanguage()) + ";";
            } else {
                sql = "UPDATE ReferringPhysician SET name=" + util_2.Quote(ref.getName()) + ",refID=" + util_2.Quote(ref.getPrimaryIdentifierValue()) + ",export=" + (ref.receivesMedia() ? "1" : "0") + ",language=" + util_2.Quote(ref.getLanguage()) + " WHERE refI=" + ref.getDoctorI() + ";";
            }
            mLorratecSQL.executeUpdate(sql);

            // Add the layout associations
            sql = "DELETE FROM ReferringMedia WHERE refI=" + ref.getDoctorI() + ";";
            mLorratecSQL.executeUpdate(sql);

            couple<?,?> layout = null;
            if (refLayouts != null) {
                for (int i = 0; i < refLayouts.size(); i++) {
                    layout = (couple<?,?>) refLayouts.elementAt(i);
                    sql = "INSERT INTO ReferringMedia SET refI=" + ref.getDoctorI() + ",contentLayoutID=" + util_2.Quote((String)layout.getFirst());
                    mLorratecSQL.executeUpdate(sql);
                }
            }

        } catch (NoDBconnectionException e) {
            LOGGER.error("No database connection", e);
            return "Problem with database connection";
        } catch (Throwable e) {
            LOGGER.error("Failed to update the database. SQL=[{}]", sql, e);
            return "Problem with the database";
        } finally {
            try {
                mLorratecSQL.unlockLorratecSQL ("Scheduler.updateReferring");
            } catch (Exception e) {
            }
        }
        return ref.getDoctorI();
    }

    /**
     * Add a command to the scheduler's commands queue.
     *
     * @param   comm  the command identifier
     * @param   param  the vector of parameters for the command
     *
     * @return <code>true</code>
     */
    private boolean setCommand(int comm, Vector param) {
        synchronized (commands) {
            commands.addElement(new couple<Integer, Vector<?>>(comm, param));
            commands.notifyAll();
        }

        return true;
    }

    /**
     * Sets all the parameters for a deletion command and sends to setCommand
     * method to be taken into account.
     * 
     * @param mediaI the media id
     * 
     */
    void setCommandDeleteMedia(int mediaI) {
        Vector param = new Vector();

        param.addElement(mediaI);
        setCommand(COMMAND_DELETE_MEDIA, param);
    }

    /**
     * Sets all the parameters for an add command and sends to setCommand
     * method to be taken into account.
     * 
     * @param mediaI the media id
     * @param elementIDs the elements to add
     * 
     */
    public void setCommandAddElementsIntoMedia(int mediaI, Vector elementIDs) {
        // Index 0 holds the media id and index 1 holds the vector of element ids, the order
        // manageCommandsQueue reads back.
        Vector param = new Vector();

        param.addElement(mediaI);
        param.addElement(elementIDs);
        setCommand(COMMAND_ADD_ELEMENT_TO_MEDIA, param);
    }

    /**
     * Sets all the parameters for a move to top command and sends to setCommand
     * method to be taken into account.
     * 
     * @param mediaI the media id
     * @param queue the queue number
     */
    public void setCommandToMoveToTopOfQueue(int mediaI, int queue) {
        // Index 1 carries the numeric queue that moveToTopOfQueue maps to an extension name.
        Vector param = new Vector();

        param.addElement(mediaI);
        param.addElement(queue);
        setCommand(COMMAND_MOVE_TO_TOP, param);
    }

    /**
     * Index 1 carries the copy count that printMedia sets on the media.
     */
    public void setCommandToPrintMedia(int mediaI, int nbCopies) {
        Vector param = new Vector();

        param.addElement(mediaI);
        param.addElement(nbCopies);
        setCommand(COMMAND_PRINT_MEDIA, param);
    }

    public void setCommandToSuspendMedia(int mediaI) {
        Vector param = new Vector();

        param.addElement(mediaI);
        setCommand(COMMAND_SUSPEND_MEDIA, param);
    }

    /**
     * Client commands processing method.
     * 
     * 
     */
    private void manageCommandsQueue() {
        couple<?, ?>   theCommand;
        int              comm;
        Vector           params;
        int              mediaI;
        Vector<couple<Integer, Vector<?>>> tmpCommands = new Vector<couple<Integer, Vector<?>>>();

        synchronized (commands) {
            tmpCommands.addAll(commands);
            commands.removeAllElements();
        }

        for (int i = 0; i < tmpCommands.size(); i++) {
            theCommand = tmpCommands.elementAt(i);
            comm = (Integer) theCommand.getFirst();
            params = (Vector<?>) theCommand.getSecond();

            mediaI = -1;

            switch (comm) {
            case COMMAND_PRINT_MEDIA:
                mediaI = (Integer) params.elementAt(0);

                int nbCopies = (Integer) params.elementAt(1);
                printMedia(mediaI, nbCopies);

                break;

            case COMMAND_SUSPEND_MEDIA:
                mediaI = (Integer) params.elementAt(0);

                suspendMedia(mediaI);

                break;

            case COMMAND_DELETE_MEDIA:
                deleteMedia(((Integer) params.elementAt(0)));

                break;

            case COMMAND_ADD_ELEMENT_TO_MEDIA:
                mediaI = (Integer) params.elementAt(0);

                addElementsIntoMedia(mediaI, ((Vector) params.elementAt(1)));

                break;

            case COMMAND_MOVE_TO_TOP:
                mediaI = (Integer) params.elementAt(0);

                int queue = (Integer) params.elementAt(1);
                moveToTopOfQueue(mediaI, queue);

                break;

            case COMMAND_REQUEUE_PRINTING_MEDIAS:
                String index = (String) params.elementAt(0);
                internalRequeuePrintingMedias(index);

                break;

            default:
                break;
            }
        }
    }

    /**
     * Sets all the parameters for a requeue command and sends to setCommand
     * method to be taken into account.
     * 
     * @param index queue index
     */
    public void requeuePrintingMedias(String index) {
        Vector param = new Vector();

        param.addElement(index);
        setCommand(COMMAND_REQUEUE_PRINTING_MEDIAS, param);
    }

    /**
     * Maps the queue name to its number and moves every media of that queue in state 3 to state 7.
     * A LorratecDBException from the name lookup is logged and nothing changes.
     */
    private void internalRequeuePrintingMedias(String index) {    
        try {
            final int queueNumber = Correspondancies.getIFromExportMedia(index);
            Vector mediasToRequeue = VectorUtilities.collect(medias, new Condition() {
                @Override
                public boolean test(Object object) {
                    Media media = (Media) object;
                    return media.getState() == 3 && queueNumber == media.getQueue();
                }
            });

            for (int i = 0; i < mediasToRequeue.size(); i++) {
                Media media = (Media) mediasToRequeue.elementAt(i);
                LOGGER.info("Scheduler.internalRequeuePrintingMedias : was printing before TMPTool reboot ==> setting in error " + media.getMediaI() + " - " + media.getName());

                media.setGlobalState(7);
            }
        } catch (LorratecDBException e) {
            LOGGER.error("dbException ", e);
        }
    }

    /**
     * Collects the element ids, from the database when none are given. It loads their documents as
     * admin and stamps the status on every element, then propagates it only when propagate is
     * true. If the ElMM elements belong to more than one patient, it returns without propagating,
     * and elements already stamped keep the status.
     */
    private void updateDocMMStatus(int mediaI, String status, Vector elIds, boolean propagate) {
        String sql = null;
        Vector         docIds = new Vector();
        Vector         docs = null;
        UpdateElementStatusInfo info = new UpdateElementStatusInfo();

        info.setMediumID(mediaI);
        info.setUpdate(status);

        try {
            if (elIds == null) {
                sql = "SELECT elId FROM ElementMedia WHERE mediaI=" + mediaI + ";";
                ResultSet rs = mLorratecSQL.executeQuery(sql);

                while (rs.next()) {
                    String elId = rs.getString("elId");
                    info.addElId(elId);
                    docIds.addElement(DocMM.getDocIdFromElementId(elId));
                }
            } else {
                for (int i = 0; i < elIds.size(); i++) {
                    docIds.addElement(DocMM.getDocIdFromElementId((String) elIds.elementAt(i)));
                    info.addElId((String) elIds.elementAt(i));
                }
            }

            // A medium with no element rows ends here with an error, and no document lookup is
            // made.
            if (docIds.isEmpty()) {
                LOGGER.error("Failed to update DocMM status: no documents found for medium {}", mediaI);
                return;
            }

            docs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);

            basicElHeader bel = null;
            DocMM doc = null;
            Patient patient = null;

            if (docs != null) {
                for (int i = 0; i < docs.size(); i++) {
                    doc = (DocMM) docs.elementAt(i);

                    for (basicElHeader bel1 : doc.getElementsVector()) {
                        bel = bel1;
                        if (bel instanceof ElMM) {
                            if (patient == null) {
                                patient = ((ElMM) bel).getPatient();
                            } else {
                                if (!patient.equalsCaseInsensitive(((ElMM) bel).getPatient())) {
                                    LOGGER.info("No notification [{}] for medium [{}] because more than one patient on this medium", status, mediaI);
                                    return;
                                }
                            }
                        }
                        bel.setPublishingStatus(status);
                    }
                }

                info.setPatientId(patient.getPrimaryIdentifierValue());
                info.setPatientName(patient.getName());

                if (propagate) {
                    notifyNewMediumStatus(info, true);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error while updating Document status", t);
        }
    }

    /**
     * Always applies the status locally. Only scheduler-originated updates are forwarded to the
     * servers in the update-status list, addressed by their Lorratec names. RuntimeExceptions are
     * logged and rethrown to the caller.
     */
    public static void notifyNewMediumStatus(UpdateElementStatusInfo info, boolean fromScheduler) {
        try {
            // update DocMM status locally
            routingDm.getDefaultRoutingDm().updateElementStatusLocally(info, fromScheduler);

            if (fromScheduler) {
                // remotely notifies the update status remote servers of the new status (if any)
                Vector remoteServers = RemoteServersList.getInstance().getUpdateStatusRemoteServers();

                if (!remoteServers.isEmpty()) {
                    Vector addresses = new Vector();

                    for (int i = 0; i < remoteServers.size(); i++) {
                        RemoteServer srv = (RemoteServer) remoteServers.elementAt(i);
                        addresses.addElement(srv.getLorratecName());
                    }

                    routingDm.getDefaultRoutingDm().updateElementStatusRemotely(info, addresses);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to notify new medium status", e);
            throw e;
        }
    }

    /**
     * Like notifyNewMediumStatus, except that remote forwarding targets every known remote server
     * rather than only the update-status ones.
     */
    public static void notifyUpdateExternalAccessCode(String studyInstanceUID, String accessionNumber, String externalAccessCode, boolean fromScheduler) {
        try {
            // update ExternalAccessCode locally
            routingDm.getDefaultRoutingDm().updateExternalAccessCodeLocally(studyInstanceUID, accessionNumber, externalAccessCode, fromScheduler);

            if (fromScheduler) {
                // remotely notifies the remote servers of the new ExternalAccessCode
                List<RemoteServer> remoteServers = RemoteServersList.getInstance().getRemoteServers();

                if (!remoteServers.isEmpty()) {
                    List<String> addresses = new ArrayList<String>();

                    for (RemoteServer remoteServer : remoteServers) {
                        addresses.add( remoteServer.getLorratecName());
                    }

                    routingDm.getDefaultRoutingDm().updateExternalAccessCodeRemotely(studyInstanceUID, accessionNumber, externalAccessCode, addresses);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to notify updated ExternalAccessCode", e);
            throw e;
        }
    }

    /**
     * Caches every non-null element header by id. A header with an id already present replaces the
     * previous one.
     */
    private void addDocMMs(Vector docMMs) {
        if (docMMs != null) {
            DocMM             doc      = null;
            basicElHeader      bel      = null;
            Vector             elements = null;

            for (int i = 0; i < docMMs.size(); i++) {
                doc = (DocMM) docMMs.elementAt(i);
                elements = doc.getElementsVector();

                for (int k = 0; k < elements.size(); k++) {
                    bel = (basicElHeader) elements.elementAt(k);

                    if (bel != null) {
                        listOfElements.put(bel.getId(), bel);
                    }
                }
            }
        }
    }

    /**
     * Resolves the element ids to document ids and fetches all of their headers in one call to
     * fill listOfElements. An empty vector returns before any query. A failure is logged and
     * leaves the table partly filled.
     */
    private void loadListOfElements(Vector elementIds) {
        if (elementIds.isEmpty()) {
            return;
        }

        Vector docMMs = null;
        DocMM   doc     = null;
        Vector   docIds  = new Vector();

        try {
            for (int i = 0; i < elementIds.size(); i++) {
                docIds.addElement(DocMM.getDocIdFromElementId((String) elementIds.elementAt(i)));
            }
            docMMs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);

            for (int i = 0; i < docMMs.size(); i++) {
                doc = (DocMM) docMMs.elementAt(i);

                for (basicElHeader bel : doc.getElementsVector()) {
                    listOfElements.put(bel.getId(), bel);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Impossible to load this list of elId from DB [{}]", elementIds, t);
        }
    }

    /**
     * Removes the elements of a deleted document from the
     * internal tables.
     * 
     * @param doc the deleted document.
     * 
     */
    public void deleteFromInternalTables(DocMM doc) {
        if (doc == null) {
            return;
        }

        Vector elementIDs = doc.getAllElementIDs();

        synchronized (medias) {
            for (int i = 0; i < medias.size(); i++) {
                Media medium = medias.elementAt(i);
                medium.removeElements(elementIDs);
            }
        }

        synchronized (listOfElements) {
            for (basicElHeader bel : doc.getElementsVector()) {
                listOfElements.remove(bel.getId());
            }
        }
    }


    /**
     * Renames the media in memory if it is tracked, then updates MediaInfo whether or not it was
     * found. A database failure is only logged.
     */
    public void updateMediaName(int mediaI, String name) {
       Media m;

        for (int i=0; i<medias.size(); i++) {
            if (medias.elementAt(i).getMediaI() == mediaI) {
                m = medias.elementAt(i);
                m.setName (name);
                break;
             }
        }


        try {
            mLorratecSQL.executeUpdate ("UPDATE MediaInfo SET name=" + util_2.Quote(name) + " WHERE mediaI=" +mediaI + ";");
        } catch (Throwable t) {
            LOGGER.error("Impossible to update the media name ({}) for mediaI {} into DB", name, mediaI, t);
         }

    }


    /**
     * Matches each document by the id of its first element. It returns one media id per matching
     * ElementMedia row, so a media holding several of the documents appears several times. An
     * empty or null collection returns an empty list without a query.
     */
    public List<Integer> findMediasOfDocuments(Collection<DocMM> docHeaders) throws SQLException, NoDBconnectionException {
        List<Integer> result = new ArrayList<Integer>();
        if (CollectionUtils.isNotEmpty(docHeaders)) {
            List<String> elIds = VectorUtilities.collect(docHeaders, new Operation<DocMM, String>() {

                public String perform(DocMM object) {
                    return util_2.Quote(object.getFirstElement().getId());
                }
            });
            String sql = "SELECT mediaI FROM ElementMedia WHERE elID in (" + StringUtilities.concatenateStrings(elIds, ",") + ")";
            try(ResultSet rs = mLorratecSQL.executeQuery(sql)) {
                int mediaI;
                while (rs.next()) {
                    mediaI = rs.getInt("ElementMedia.mediaI");
                    result.add(mediaI);
                }
            }
        }
        return result;
    }

    /**
     * Retrieve media and list of (published) elIds whose
     * retention time ("retentionTimeTMPweb", in days) is not exceeded.
     */
    public LinkedMultiValueMap<Integer, String> findMediasAndElIdsOfDocuments(Collection<DocMM> docHeaders) throws SQLException, NoDBconnectionException {
        LinkedMultiValueMap<Integer, String> result = new LinkedMultiValueMap<Integer, String>();
        if (CollectionUtils.isNotEmpty(docHeaders)) {
            int retentionTime = thisLorratecApplication.getIntProperty ("retentionTimeTMPweb", -1);
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

            List<String> elIds = VectorUtilities.collect(docHeaders, new Operation<DocMM, String>() {

                public String perform(DocMM object) {
                    return util_2.Quote(object.getFirstElement().getId());
                }
            });
            String sql = "SELECT mediaI, elID, completionTime FROM ElementMedia WHERE elID in (" + StringUtilities.concatenateStrings(elIds, ",") + ")";
            try(ResultSet rs = mLorratecSQL.executeQuery(sql)) {
                int mediaI;
                String elID;
                while (rs.next()) {
                    mediaI = rs.getInt("ElementMedia.mediaI");
                    elID = rs.getString("ElementMedia.elID");
                    if (retentionTime > -1) {
                        Calendar completionTime = util_2.getCalendarFromString(rs.getString("ElementMedia.completionTime"), 0);
                        if (completionTime != null) {
                            // Integer division truncates to whole days, so 29.9 elapsed days
                            // counts as 29.
                            long completionTimeDays = (currentTimeInMillis - completionTime.getTimeInMillis()) / (24*60*60*1000);
                            if (retentionTime > completionTimeDays) { // keep result only if retention is not exceeded
                                result.add(mediaI, elID);
                            }
                        }
                    } else {
                        result.add(mediaI, elID);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the media ids with rows in state 6 or 7 for the queue. In MySQL, curdate() is the
     * current date at midnight, so a lastXHours of 24 reaches back to midnight of the previous
     * day, not 24 hours before now. A queue id of 0 or less returns an empty list. A null
     * connection triggers init, which also starts the scheduler thread.
     */
    public List<Integer> findMediasWithQueueIdAndLastXHours(int queueId, int lastXHours) throws SQLException, NoDBconnectionException {
        List<Integer> result = new ArrayList<Integer>();
        if (queueId > 0) {
            String sql = "SELECT mediaI FROM ElementMedia WHERE state IN (6,7) AND queue = "+queueId+" AND (arrivalTime > date_sub(curdate(), interval " + lastXHours + " HOUR))";
            if (mLorratecSQL == null) {
                init();
            }
            try(ResultSet rs = mLorratecSQL.executeQuery(sql)) {
                int mediaI;
                while (rs.next()) {
                    mediaI = rs.getInt("ElementMedia.mediaI");
                    result.add(mediaI);
                }
            }
        }
        return result;


    }



    /**
     * Maps each element id to its document id with DocMM.getDocIdFromElId, keeping order and
     * duplicates.
     */
    private List<String> getDocIdsFromElIds(List<String> elIds) {
        List<String> docIds = new ArrayList<String>();       
        Iterator<String> it = elIds.iterator();
        while (it.hasNext()) {
            docIds.add(DocMM.getDocIdFromElId(it.next()));
        }
        return docIds;
    }

    /**
     * Builds and sends an export audit event for the media. The operator identity is used only
     * when the OS user, user name and IP are all non-empty. Patient and study details come from
     * the first document's first element, and one series entry is added for each document whose
     * first element is an ElMM. Any failure is logged, including the case where no documents come
     * back.
     */
    private void auditPublishingJob(int mediaI, List<String> elIds, String queueName, boolean succeeded) {
        try {
            final Media media = getMedia(mediaI, true);
            if (media != null && media.getAuditInfo() != null) {
                final MediaAuditInfo auditInfo = media.getAuditInfo();
                AuditorBuilder auditorBuilder;
                if (StringUtils.isNotEmpty(auditInfo.osUser) && StringUtils.isNotEmpty(auditInfo.user) && StringUtils.isNotEmpty(auditInfo.userIp)) {
                    auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(auditInfo.osUser, auditInfo.user, auditInfo.userIp);
                } else {
                    auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder();
                }
                List<DocMM> docs;
                auditorBuilder.withMediaDestination(String.valueOf(media.getMediaI()), getAuditMediaType(queueName));
                docs = mLorratecSQL.getDocHeaders(getDocIdsFromElIds(elIds), UserIdentification.getAdminUserIdentification(), false, false);

                final DocMM firstDoc = docs.get(0);
                auditorBuilder.withPatientInformation(firstDoc.getFirstElement().getPatient().getPrimaryIdentifierValue(),
                        firstDoc.getFirstElement().getPatient().getName());

                final basicElHeader firstBel = firstDoc.getFirstElement();
                if (firstBel instanceof ElMM) {
                    StudyInstanceDetails studyDetails =
                            new StudyInstanceDetails(((ElMM) firstBel).getExamIndex(),
                                    ((ElMM) firstBel).getDicomSOPClassUID(), 1);
                    auditorBuilder.withStudyInstance(StringUtils.trim(((ElMM) firstBel).getStudyInstanceUID()), studyDetails);
                }

                for (DocMM docMM : docs) {
                    final basicElHeader bel = docMM.getFirstElement();
                    if (bel instanceof ElMM) {
                        auditorBuilder.withSerieInstance(StringUtils.trim(((ElMM)bel).getSeriesInstanceUID()), docMM.getId());
                    }
                }
                auditorBuilder.withSuccess(succeeded).withAuditorEventType(AuditorEventType.AUDIT_EXPORT);
                Auditor.audit(auditorBuilder);
            } else {
                LOGGER.error("Cannot generate audit event, media {} or associated audit info not found", mediaI);
            }
        } catch (Throwable t) {
            LOGGER.error("Failed to generate audit event for media {}", mediaI, t);
        }
    }

    /**
     * Chooses the audit media type by substring, checked in order: "web", then "cd", then
     * "printer", ignoring case. "WebCD" therefore gives DCM_URI, and any unmatched name gives
     * DCM_FILM.
     */
    private MediaTypeEnum getAuditMediaType(String queueName) {
        if (queueName.toLowerCase().contains("web")) {
            return MediaTypeEnum.DCM_URI;
        } else if (queueName.toLowerCase().contains("cd")) {
            return MediaTypeEnum.DCM_CD;
        } else if (queueName.toLowerCase().contains("printer")) {
            return MediaTypeEnum.DCM_PAPER_DOCUMENT;
        } else {
            return MediaTypeEnum.DCM_FILM;
        }
    }

    /**
     * Returns the element ids of the media's items, in item order.
     */
    private Vector<String> getElIdsFromMedia(Media media) {
        Vector<String> elIds = new Vector<String>();

        for (MediaItem item : media.getMediaItems()) {
            elIds.add(item.getElementID());
        }

        return elIds;
    }
}
