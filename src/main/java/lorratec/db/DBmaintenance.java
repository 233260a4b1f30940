package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.apache.jena.tdb.TDBBackup;
import org.apache.jena.tdb.base.file.Location;
import org.slf4j.Logger;

import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.admin.DBadmin;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.AppendFile;
import lorratec.util.CalendarUtilities;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

/**
 * DBmaintenance class. This class is running as a separate thread and performs
 * global database maintenance and storage operations.<BR>
 * It processes the queue of element backups, periodically checks the storage
 * library, backs up the database into files and provides restore, storage
 * coherency and cleaning operations.
 */
public class DBmaintenance extends Thread {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final Logger FILL_BACKUP_URL_LOGGER = LoggerFactory.getInstance()
        .getLogger(LoggerCategory.TM_FILL_BACKUP_URL_FROM_STORAGE_LIBRARY);

    private static final Logger FILL_DB_FROM_HEADERS_LOGGER = LoggerFactory.getInstance()
        .getLogger(LoggerCategory.TM_FILL_DB_FROM_HEADERS);

    private static final Logger DUPLICATE_TME_LOGGER = LoggerFactory.getInstance()
        .getLogger(LoggerCategory.TM_DUPLICATE_TME);

    private static final Logger NO_ELEMENTS_IN_DB_LOGGER = LoggerFactory.getInstance()
        .getLogger(LoggerCategory.TM_NO_ELEMENTS_IN_DB_FOR_THIS_FILE);

    /**
     * The backup paths
     */
    BackupPaths backupPaths = null;

    /**
     * Day of the month of the last maintenance. Initialized in the constructor,
     * then updated by the maintenance loop when the day changes.
     */
    private int lastMaintenanceDay = -1;

    /**
     * Period of the maintenance loop (default 10 mins, eventually read from the
     * configuration file). This is the time waited after the end of actions
     * and/or the system awakening before starting a new action
     */
    private long mOptimizeSleepPeriod = 600000;

    /**
     * Instance of LorratecSQL object
     */
    private LorratecSQL mLorratecSQL = null;

    /**
     * Static reference on this object or null. As this object is unique, this
     * reference is a singleton
     */
    private static DBmaintenance selfReference = null;

    /**
     * Counter used to avoid triggering too many emergencies during the backup
     */
    private int counterMaxEmergenciesImpossibleToBackup = -1;

    /**
     * Emergency threshold used to avoid triggering too many emergencies during
     * the backup
     */
    private static final int LIMIT_MAX_EMERGENCIES_IMPOSSIBLE_TO_BACKUP = 20;

    /**
     * The database maintenance object has not been initialized yet
     */
    public static final int STATUS_NOT_BORN = 0;

    /**
     * The database maintenance object has been created and is getting ready
     */
    public static final int STATUS_INITIALIZING = 1;

    /**
     * The database maintenance object is running normally
     */
    public static final int STATUS_RUNNING = 2;

    /**
     * The database maintenance object is closed
     */
    public static final int STATUS_CLOSED = 3;

    /**
     * The database maintenance object is in standby mode
     */
    public static final int STATUS_STAND_BY = 4;

    /** The database maintenance object must wake-up. */
    public static final int STATUS_MUST_WAKE_UP = 5;

    /**
     * Current status of the database maintenance object (one of the STATUS_* values)
     */
    private static int state = STATUS_NOT_BORN;

    /**
     * Internal command values
     */
    private static final int COMMAND_NOTHING = 0;
    private static final int COMMAND_BACKUP = 1;
    private static final int COMMAND_UPDATE_DB_BACKUP_PATH = 2;

    /**
     * List of pending commands.
     */
    private Vector<couple> commands = new Vector<>();

    // Lists of table names
    private static List<String> listOfTMSTables = null;
    private static List<String> listOfTMPTables = null;
    private static List<String> listOfWorklistDbTables = null;

    private String tdbDatabasePath;

    DatabasePropertiesReader databasePropertiesReader;

    /**
     * A public enum that gathers all url types
     *
     * @see DBmaintenance#reorganiseURLsAndStoragePaths(String, KindOfUrl, List, boolean)
     */
    public static enum KindOfUrl {
        URL,
        URL_BACKUP,
        ICON_URL
    }

    /**
     * Constructor. Initializes the database access and starts the maintenance
     * thread, unless the given state is <i>STATUS_STAND_BY</i>. Does nothing if
     * the database maintenance is already running.
     *
     * @param pState <i>STATUS_STAND_BY</i> to initialize without starting the thread
     * @throws LorratecDBException
     */
    @SuppressWarnings("deprecation")
	public DBmaintenance(int pState) throws LorratecDBException {
        System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0)
            + " |  (" + Thread.currentThread() + ") DBmaintenance.DBmaintenance(...)");

        while (state == STATUS_INITIALIZING) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        if (state == STATUS_RUNNING || state == STATUS_MUST_WAKE_UP) {
            return;
        }

        if (thisLorratecApplication.getBooleanProperty("refuseIncomingConnections", false)) {
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Configuration");
        }

        thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Application starting");
        try {
        	LOGGER.info("======== INITIALIZING DATABASE MAINTENANCE class");
            state = STATUS_INITIALIZING;

            // Set list of tables names
            if (listOfTMSTables == null) {
                listOfTMSTables = Arrays.asList("AccessLog", "CommunitySendStatus",
                    "DbVersion", "DicomInstance", "doseinformation", "doseinformationrx",
                    "doseMPPSInformation", "ElUserAccess", "Entity", "InternalCounter", "JoinDocEl",
                    "JoinElLabel", "joinMessageEl", "joinNoteEl", "joinuserrole", "Labels", "LinkedMMel",
                    "MeasureTracker", "MeasureTrackerEntry", "MeasureTrackerLesion",
                    "MM_description",
                    "MM_ExamOrient", "MM_ExamType", "mm_message", "mm_messageRecipient", "mm_note",
                    "MM_OrdPhys",
                    "MM_PerfPhys",
                    "MM_ReportComment",
                    "MM_seriesDescription",
                    "MM_studyDescription",
                    "MMdoc", "MMel", "pathsOccupation", "PersonIdentifier",
                    "Patient",
                    "Prefetcher", "preset", "property", "Synchronization",
                    "tempUpdateReportStatus", "User", "userinstance", "userrole");

                List<String> listOfAdditionalTMPTables = Arrays.asList("ReferringPhysician",
                    "ElementMedia", "ReferringMedia",
                    "QueueDescription", "QueueState",
                    "MediaInfo", "UnknownReferring",
                    "PublishingLanguage", "RepublishMedia",
                    "RepublishMediaSeries");

                listOfTMPTables = new ArrayList<>();
                listOfTMPTables.addAll(listOfTMSTables);
                listOfTMPTables.addAll(listOfAdditionalTMPTables);

                listOfWorklistDbTables = Arrays.asList("worklists", "worklistFiles",
                    "personidentifier", "patient");
            }

            // Reads configuration parameters
            databasePropertiesReader = new DatabasePropertiesReader();
            try {
                databasePropertiesReader.read();
            } catch (LorratecDBException ex) {
                state = STATUS_NOT_BORN;
                LOGGER.error("Error in reading the configuration file", ex);
                throw new LorratecDBFatalException(
                    "DBmaintenance.constructor: error in reading the configuration file: ["
                        + ex.toString() + "]");
            }
            mOptimizeSleepPeriod = databasePropertiesReader.getStorageInfo()
                .getOptimizeSleepPeriod() * 1000L;
            backupPaths = setBackupPaths(
                databasePropertiesReader.getStorageInfo().getBackupPath());

            LOGGER.info("DBmaintenance.constructor: OptimizeSleepPeriod = " + mOptimizeSleepPeriod + " msec");
            mLorratecSQL = new LorratecSQL(thisLorratecApplication.getProperties("lorratecName"), this);

            try {
                mLorratecSQL.init();
                mLorratecSQL.executeQuery("set session sort_buffer_size=16000000;");
                if (!mLorratecSQL.isConnected()) {
                    state = STATUS_NOT_BORN;
                    throw new LorratecDBException(
                        "DBmaintenance.constructor: Enable to start mySQL database access : null connection");
                }

                // Executes database upgrade
                mLorratecSQL.checkUpgradeDB();

                // Checks that the counters are valid
                mLorratecSQL.updateNextCounters();

                // Cleans tempUpdateReportStatus table.
                mLorratecSQL.purgeTempUpdateReportStatus();

            } catch (LorratecDBFatalException tdbe) {
                state = STATUS_NOT_BORN;
                throw tdbe;
            } catch (Exception d) {
                state = STATUS_NOT_BORN;
                throw new LorratecDBException(
                    "DBmaintenance.constructor: Unable to start mySQL database access ["
                        + d.toString() + "]");
            }

            // Cleans the em/ directory, deleting all files with the
            // ".tmp" extension.
            cleanEmPath();

            lastMaintenanceDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            state = STATUS_RUNNING;
            selfReference = this;

            System.out.println(
                "START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0)
                    + " |  (" + Thread.currentThread() + ") DBmaintenance.DBmaintenance done");

            if (pState == STATUS_STAND_BY) {
                state = pState;
            } else {
                // Start this new thread
                start();
            }
        } finally {
            thisLorratecApplication.removeRefuseIncomingConnectionsReason("Application starting");
        }
    }

    public static List<String> getListOfTMSTables() {
        return (listOfTMSTables);
    }

    public static List<String> getListOfTMPTables() {
        return (listOfTMPTables);
    }

    public static List<String> getlistOfWorklistDbTables() {
        return listOfWorklistDbTables;
    }

    /**
     * Returns true if the database maintenance has a <i>STATUS_RUNNING</i> or <i>STATUS_MUST_WAKE_UP</i> status
     *
     * @return true or false
     */
    @SuppressWarnings("deprecation")
	public static boolean isRunning() {
        while (state == STATUS_INITIALIZING) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        return (state == STATUS_RUNNING) || (state == STATUS_MUST_WAKE_UP);
    }

    /**
     * Returns <i>true</i> if the database maintenance object is not initialised yet.
     *
     * @return boolean value
     */
    public static boolean isNotInitialisedYet() {
        return (state == STATUS_INITIALIZING) || (state == STATUS_NOT_BORN);
    }

    /**
     * Closes the database connection and sets the status to <i>STATUS_CLOSED</i>
     *
     * @param killConnection if true, the connection is reset before being closed
     */
    public void close(boolean killConnection) {
    	LOGGER.info("======= CLOSING DATABASE MAINTENANCE class(killConnection = " + killConnection + ")");
        try {
            if (killConnection) {
                mLorratecSQL.resetConnection();
            }
            mLorratecSQL.closeDataBaseConnection(); // closes the database
        } catch (Exception TSe) {
        	LOGGER.error("DBmaintenance.close(): Exception in mLorratecSQL.finalize() = [" + TSe.toString() + "]");
        }
        
        mLorratecSQL = null;
        
        state = STATUS_CLOSED;
    }

    /**
     * Static method that return this unique instance of the DBmaintenance object
     * if it exists, otherwise it retuns <i>null</i>
     *
     * @return DBmaintenance this
     */
    public static DBmaintenance getInstance() {
        return (selfReference);
    }

    /**
     * Get the instance of LorratecSQL object
     *
     * @return a LorratecSQL object
     */
    public LorratecSQL getLorratecSQL() {
        return (mLorratecSQL);
    }

    /**
     * Sets the status of the database maintenance to <i>STATUS_MUST_WAKE_UP</i>
     */
    public void wakeUp() {
        state = STATUS_MUST_WAKE_UP;
    }

    /**
     * Main thread method. Every mOptimizeSleepPeriod (or as soon as commands are
     * pending), the command queue is processed. The storage library is checked
     * every hour.
     */
    @Override
    public void run() {

        setName("DBmaintenance");

        mLorratecSQL.setParentClass(this);

        long nextWakeupTime;
        long nextTimeToCheckLibrary = (new Date()).getTime() + 3600000;

        try {
        	// Finalizes the occupation computation of the storage
            Storage.getInstance().finalizeOccupationComputation();
            // Fill path statistics of available thumbnails by Storage Path
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Storage.getInstance().finalizeThumbOccupationComputation();
                }
            }).start();

            checkForUnfinishedBackups();

            nextWakeupTime = (new Date()).getTime() + mOptimizeSleepPeriod;
            while ((state == STATUS_RUNNING) || (state == STATUS_MUST_WAKE_UP)) {
                try { // Just to keep the CPU free
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                // Changes MUST_WAKE_UP to RUNNING
                if (state == STATUS_MUST_WAKE_UP) {
                    state = STATUS_RUNNING;
                }

                while (((new Date()).getTime() < nextWakeupTime) && (state == STATUS_RUNNING)
                    && commands.isEmpty()) {
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                    }
                }
                if (state == STATUS_MUST_WAKE_UP) {
                    state = STATUS_RUNNING;
                }
                nextWakeupTime = (new Date()).getTime() + mOptimizeSleepPeriod;

                if ((new Date()).getTime() > nextTimeToCheckLibrary) {
                    // triggers library check every hour
                    nextTimeToCheckLibrary = (new Date()).getTime() + 3600000;
                    Storage.getInstance().checkLibraryMediaBurned();
                    // Updates the storage paths with the actual size
                    Storage.getInstance().checkStorageSizeVsDiskSize();
                }

                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != lastMaintenanceDay) {
                    lastMaintenanceDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                }

                manageCommandQueue();
            }
        } catch (Throwable e) {
        	LOGGER.error("Problem", e);
        }
        state = STATUS_CLOSED;
        selfReference = null;
        
        if (mLorratecSQL != null) {
            mLorratecSQL.closeDataBaseConnection();
        }
        
        mLorratecSQL = null;

        LOGGER.info("======== DATABASE MAINTENANCE CLASS stopped");
    }

    /**
     * Manage the command queue
     */
    private void manageCommandQueue() {
        if (commands.isEmpty()) {
            return;
        }
        int command = -1;

        try {
            couple c = commands.elementAt(0);
            command = (Integer) c.getFirst();
            commands.removeElementAt(0);

            switch (command) {
                case COMMAND_NOTHING:
                    break;
                case COMMAND_BACKUP:
                    internalBackupElement((BackupQueueElement) c.getSecond());
                    break;
                case COMMAND_UPDATE_DB_BACKUP_PATH:
                    c = (couple) c.getSecond();
                    internalUpdateDBBackupPath((String) c.getFirst(), ((Integer) c.getSecond()).intValue());
                    break;
                default:
                	LOGGER.error("Unknown command [" + command + "]");
            }
        } catch (Throwable t) {
        	LOGGER.error("Error in executing the command [" + command + "]", t);
        }
    }

    /**
     * Check for backup element files not deleted properly.
     */
    private void checkForUnfinishedBackups() {
        try {
            Vector<BackupQueueElement> bqes = BackupQueueElement.makeListOfBackupQueueElements();
            if ((bqes == null) || bqes.isEmpty()) {
                return;
            }
            for (int i = 0; i < bqes.size(); i++) {
                if (VectorUtilities.contains(commands, new couple<>(COMMAND_BACKUP, bqes.elementAt(i)), new Comparator<couple>() {

                    @Override
                    public int compare(couple c1, couple c2) {
                        if ((c1 == null) || (c2 == null)) {
                            return 1;
                        }
                        BackupQueueElement bqe1 = (BackupQueueElement) c1.getSecond();
                        BackupQueueElement bqe2 = (BackupQueueElement) c2.getSecond();
                        if ((((Integer) c1.getFirst()).intValue() == ((Integer) c2.getFirst()).intValue())
                            && bqe1.getElementID().equals(bqe2.getElementID())) {
                            return 0;
                        }
                        return 1;
                    }
                })) {
                    continue;
                }
                commands.addElement(new couple<>(COMMAND_BACKUP, bqes.elementAt(i)));
            }

            bqes.removeAllElements();
            bqes = null;
        } catch (Throwable t) {
            LOGGER.error("Error while checking for unfinished backups", t);
        }
    }

    static BackupPaths setBackupPaths(String backupPath) throws LorratecDBException {
        BackupPaths backupPaths = new BackupPaths();

        // Checks that the backup path exist and is a directory.
        // If not, creates it.
        boolean success = true;

        File f = null;
        try {
            f = new File(backupPath);
            if (!f.exists()) {
                success = f.mkdirs();
            }
            if (success) {
                success = f.isDirectory();
            }
            if (success) {
                backupPaths.setBackupPath(FileUtilities.convertPathToFileSeparator(backupPath));
            }
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            throw new LorratecDBException(
                "DBmaintenance.setBackupPath: Impossible to create the backup directory ["
                    + backupPath + "]");
        }

        // Checks for backup.yesterday
        try {
            success = true;
            f = new File(backupPath + "/backup.yesterday");
            if (!f.exists()) {
                success = f.mkdirs();
            }
            if (success) {
                success = f.isDirectory();
            }
            if (success) {
                backupPaths.setBackupPathYesterday(
                    FileUtilities.convertPathToFileSeparator(
                        backupPaths.getBackupPath() + "/backup.yesterday"));
            }
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            throw new LorratecDBException(
                "DBmaintenance.setBackupPath: Impossible to create the backup directory ["
                    + backupPath + "/backup.yesterday]");
        }

        // Checks for backup.previousSunday
        try {
            success = true;
            f = new File(backupPath + "/backup.previousSunday");
            if (!f.exists()) {
                success = f.mkdirs();
            }
            if (success) {
                success = f.isDirectory();
            }
            if (success) {
                backupPaths.setBackupPathPreviousSunday(
                    FileUtilities.convertPathToFileSeparator(
                        backupPaths.getBackupPath() + "/backup.previousSunday"));
            }
            if (success) {
                backupPaths.setBackupPathMonthly(
                    FileUtilities.convertPathToFileSeparator(
                        backupPaths.getBackupPath() + "/backup."));
            }
        } catch (Exception e) {
            success = false;
        }
        if (!success) {
            throw new LorratecDBException(
                "DBmaintenance.setBackupPath: Impossible to create the backup directory ["
                    + backupPath + "/backup.previousSunday]");
        }

        return backupPaths;
    }

    /**
     * Returns the backup path.
     *
     * @return the backup path or <i>null</i> if an error occurred
     */
    public String getMainBackupPath() {
        if (backupPaths == null) {
            return null;
        }

        return backupPaths.getBackupPath();
    }

    /**
     * Backups the database tables (TMS or publisher tables) to the backup path,
     * then deletes the <i>.header</i> files of the given directory that have no
     * corresponding file in its <i>em</i> sub-directory.
     *
     * @param headersPath directory containing the DocMM headers (may be null)
     * @param publisherDB true to backup the publisher database
     * @return a String with a concatenation of error messages or null
     * @throws NoDBconnectionException
     */
    public String backupDB(String headersPath, boolean publisherDB) throws NoDBconnectionException {
        String errorMessage = backupDbTables(publisherDB ?  listOfTMPTables : listOfTMSTables,
        	    publisherDB ? "lorratecPublisherDB" : "lorratecDB",
        	    backupPaths, mLorratecSQL);

    	if (errorMessage != null) {
            return errorMessage;
        }
    	
        // Deletes the ".header" files having no corresponding file in em/
        try {
            if (headersPath != null) {
                File f = new File(headersPath);
                ExtOnlyFilter filter = new ExtOnlyFilter(".header");

                String[] dirHeaders = f.list(filter);
                if (dirHeaders != null) {
                    Vector<String> elIds = new Vector<>();
                    for (String dirHeader : dirHeaders) {
                        elIds.addElement(dirHeader.substring(0, dirHeader.indexOf(".header")));
                    }
                    f = new File(headersPath + File.separator + "em");
                    String[] dirEms = f.list();
                    String tempStr = null;
                    int j = 0;
                    if (dirEms != null) {
                        for (String dirEm : dirEms) {
                            j = dirEm.lastIndexOf(".");
                            if (j == -1) {
                                continue;
                            }
                            j = dirEm.lastIndexOf(".", j - 1);
                            if (j == -1) {
                                continue;
                            }
                            tempStr = dirEm.substring(0, j);
                            j = 0;
                            while (j < elIds.size()) {
                                if (tempStr.compareTo(elIds.elementAt(j)) == 0) {
                                    elIds.removeElementAt(j);
                                    j = elIds.size(); // to exit the loop
                                } else {
                                    j++;
                                }
                            }
                        }
                    }

                    for (int i = 0; i < elIds.size(); i++) {
                        f = new File(headersPath + File.separator + elIds.elementAt(i) + ".header");
                        f.delete(); // deletes the .header files having no file in em/
                    }
                }
            }
        } catch (Throwable e) {
            errorMessage = errorMessage
                + "DBmaintenance.backup. Error during the deletion of the .header files : "
                + e.toString() + "\n";
            LOGGER.error("Error during the deletion of the .header files : " + e.getMessage());
        }

        // Reports that the back up of the DB has finished
        LOGGER.info("============ BACKUP OF DATABASE FINISHED");

        if ((errorMessage != null) && !errorMessage.isEmpty()) {
            LOGGER.error(errorMessage);
            return errorMessage;
        } else {
            return null;
        }
    }

    /**
     * Returns the (normalized) backup path
     *
     * @return backup path
     */
    public String getBackupPath() {
        if (backupPaths != null) {
            return backupPaths.getBackupPath();
        } else {
            return null;
        }
    }

    /**
     * Backup db tables in path from parameters
     *
     * @param tables
     * @param databaseName
     * @param backupPaths
     * @param mLorratecSQL
     * @return a String with a concatenation of error messages or null
     */
    public String backupDbTables(Collection<String> tables, String databaseName, BackupPaths backupPaths, AbstractLorratecSQL mLorratecSQL) {

        if ((tables == null) || tables.isEmpty()) {
            return "No tables to backup";
        }
        String tempBackupPath = null;
        Calendar cal = Calendar.getInstance();
        
        // Builds the temporary backup path
        tempBackupPath = backupPaths.getBackupPath() + File.separator + "TempBackup";
        tempBackupPath = FileUtilities.convertPathToSlash(tempBackupPath + File.separator);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("DB Backup temp path = {}", tempBackupPath);
        }

        File f = null;
        String errorMessage = "";

        // Cleans temporary backup directory that should be empty
        try {
            FileUtilities.deleteDir(backupPaths.getBackupPath() + File.separator + "TempBackup", false, true);

            f = new File(backupPaths.getBackupPath(), "TempBackup");
            f.mkdirs();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DB Backup temp path correctly emptied ({})", f);
            }
        } catch (Exception e) {
            errorMessage = errorMessage
                + "DBmaintenance.backup: impossible to clean the temporary backup dir ["
                + (f != null ? f.getPath() : "null") + "] : " + e.toString() + "\n";
            LOGGER.error("Impossible to clean the temporary backup dir ["
                + (f != null ? f.getPath() : "null") + "] : " + e.getMessage());
        }

        try {

            // Backups the database using the configured external backup command
            errorMessage = errorMessage + backupDbTablesMySqlDump(databaseName, mLorratecSQL, tempBackupPath);

        } catch (Exception e1) {

            LOGGER.warn("[{}] Impossible to backup the database the new 4.90+ way ==> using the old way: " + e1, databaseName);

            try {

                thisLorratecApplication.addNewRefuseIncomingConnectionsReason("DB BACKUP [" + databaseName + "]");

                // As fall back, dumps the content of each table into text files with
                // SELECT ... INTO OUTFILE, along with the SHOW CREATE TABLE statements
                errorMessage = errorMessage + backupDbTablesOld(tables, databaseName, backupPaths, mLorratecSQL, tempBackupPath);

            } finally {
                // Allows connections again
                thisLorratecApplication.removeRefuseIncomingConnectionsReason("DB BACKUP [" + databaseName + "]");
            }
        }

        if (!errorMessage.isEmpty()) {
            String error = "DBmaintenance.backupDB: " + errorMessage;

            if (WatchdogManager.getInstance().isEnabled()) {

                LOGGER.error(error);

                // Error must be displayed to watchdog
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                    "db_maintenance", "db-backup", error);
            } else {

                // Saves emergency
                System_Out_Display.addEmergency(error);
            }
            return errorMessage;
        } else {

            if (WatchdogManager.getInstance().isEnabled()) {

                // Reports task completion
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(),
                    "db_maintenance", "db-backup", "DB backup ready");
            }
        }

        // This part describes the way the rotation is performed for the
        // database back up
        try {
            // Moves the previous sunday backup to a monthly backup if required
            f = new File(backupPaths.getBackupPathPreviousSunday());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Backup dir for previous sunday = {}", f);
            }

            // Checks if it's tuesday
            if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) && f.exists()) {
                try {
                    Calendar today = Calendar.getInstance();
                    boolean isNewMonth = (4 * (today.get(Calendar.WEEK_OF_YEAR) / 4))
                        == (today.get(Calendar.WEEK_OF_YEAR));
                    
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("KeepMonthlyBackup= [{}] and isNewMonth={}",
                            thisLorratecApplication.getProperties("keepMonthlyBackup"), isNewMonth);
                    }

                    if ((thisLorratecApplication.getProperties("keepMonthlyBackup").compareTo("yes") == 0)
                        && isNewMonth) {
                        String newBackupPathName = "" + today.get(Calendar.WEEK_OF_YEAR);
                        if (newBackupPathName.length() == 1) {
                            newBackupPathName = "0" + newBackupPathName;
                        }
                        newBackupPathName = backupPaths.getBackupPathMonthly() + today.get(Calendar.YEAR) + newBackupPathName;
                        f.renameTo(new File(newBackupPathName));
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Backup of previous month done in {}",
                                newBackupPathName);
                        }

                        f = new File(backupPaths.getBackupPathPreviousSunday());
                    } else {
                        FileUtilities.deleteDir(backupPaths.getBackupPathPreviousSunday(), false, true);
                    }
                } catch (Throwable e) {
                    errorMessage = errorMessage
                        + "DBmaintenance.backup: impossible to delete content of directory ["
                        + f.getName() + "] : " + e.toString() + "\n";
                    LOGGER.error("Impossible to delete content of directory ["
                        + f.getName() + "] : " + e.getMessage());
                }
            }
            if (!f.exists()) {
                f.mkdirs();
            }

            // Copies yesterday backup to previous sunday backup
            f = new File(backupPaths.getBackupPathYesterday());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Backup dir for yesterday = {}", f);
            }

            // Checks if it's tuesday
            if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) && f.exists()) {
                try {

                    File[] textFiles = (new File(backupPaths.getBackupPathPreviousSunday()))
                        .listFiles(new TextFileFilter());
                    for (File fileToDelete : textFiles) {
                        FileUtilities.deleteFileAndRetry(fileToDelete, 0, 1);
                    }

                    FileUtilities.copyDir(backupPaths.getBackupPathYesterday(),
                        backupPaths.getBackupPathPreviousSunday(), false);
                    FileUtilities.deleteDir(backupPaths.getBackupPathYesterday(), false, true);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Previous backup of yesterday ({}) moved to backup of previous Sunday ({})",
                            backupPaths.getBackupPathYesterday(),
                            backupPaths.getBackupPathPreviousSunday());
                    }

                } catch (Throwable e) {
                    errorMessage = errorMessage + "DBmaintenance.backup: impossible to rename directory ["
                        + f.getPath() + "] to [" + backupPaths.getBackupPathPreviousSunday() + "].\n";
                    LOGGER.error("Impossible to rename directory [" + f.getPath() + "] to ["
                        + backupPaths.getBackupPathPreviousSunday() + "].");
                }
            }

            if (!f.exists()) {
                f.mkdirs();
            }

            // Copies today backup to yesterday backup
            f = new File(backupPaths.getBackupPath());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Backup dir for today = {}, exists = {}",
                    f, f.exists());
            }
            if (f.exists()) {
                try {
                    File[] textFiles = (new File(backupPaths.getBackupPathYesterday()))
                        .listFiles(new TextFileFilter());
                    for (File fileToDelete : textFiles) {
                        FileUtilities.deleteFileAndRetry(fileToDelete, 0, 1);
                    }

                    FileUtilities.copyDir(backupPaths.getBackupPath(),
                        backupPaths.getBackupPathYesterday(), false);
                    FileUtilities.deleteDir(backupPaths.getBackupPath(), false, true);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Previous backup of today ({}) moved to backup of yesterday ({})",
                            backupPaths.getBackupPath(),
                            backupPaths.getBackupPathYesterday());
                    }
                } catch (Exception e) {
                    errorMessage = errorMessage + "DBmaintenance.backup: impossible to rename directory ["
                        + f.getPath() + "] to [" + backupPaths.getBackupPathYesterday() + "].\n";
                    LOGGER.error("DBmaintenance.backup: impossible to rename directory [" + f.getPath() + "] to ["
                        + backupPaths.getBackupPathYesterday() + "].");
                }

            } else {
                if (!f.mkdir()) {
                    errorMessage = errorMessage + "DBmaintenance.backup: impossible to create directory ["
                        + f.getPath() + "]\n";
                    LOGGER.error("DBmaintenance.backup: impossible to create directory ["
                        + f.getPath() + "]");
                }
            }

            // Copies the last database backup (which is in the "TempBackup"
            // directory) to the "today" backup directory
            f = new File(backupPaths.getBackupPath(), "TempBackup");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Temp backup path = {}", f);
            }

            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("List of files of {} that will be moved to {} = \n{}",
                        f.getPath(), backupPaths.getBackupPath(), f.list());
                }
                FileUtilities.copyDir(f.getPath(), backupPaths.getBackupPath(), false);
                FileUtilities.deleteDir(f.getPath(), false, false);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Temp backup ({}) moved to backup path ({}).",
                        f.getPath(), backupPaths.getBackupPath());
                }
            } catch (Throwable e) {
                errorMessage = errorMessage + "DBmaintenance.backup: impossible to rename directory ["
                    + f.getPath() + "] to [" + backupPaths.getBackupPath() + "].\n";
                LOGGER.error("DBmaintenance.backup: impossible to rename directory ["
                    + f.getPath() + "] to [" + backupPaths.getBackupPath() + "].");
            }

        } catch (Throwable e) {
            errorMessage = errorMessage + "DBmaintenance.backup: " + e + "\n";
            LOGGER.error("Problem : " + e.getMessage());
        }

        if (!errorMessage.isEmpty()) {
            String error = "DBmaintenance.backupDB: " + errorMessage;
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error);
                // Error must be displayed to watchdog
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                    "db_maintenance", "db-backup", error);
            } else {
                // Save emergency
                System_Out_Display.addEmergency(error);
            }
            return errorMessage;
        } else {
            if (WatchdogManager.getInstance().isEnabled()) {
                // Report task completion
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(),
                    "db_maintenance", "db-backup", "DB backup done");
            }
        }
        return null;
    }

    /**
     * Dumps the database into the temporary backup path using the external
     * backup command configured in the database properties, then zips the
     * generated text files.
     *
     * @param databaseName
     * @param mLorratecSQL
     * @param tempBackupPath
     * @return an error message, empty if none
     * @throws Exception if the backup command is not configured or fails to run
     */
    private String backupDbTablesMySqlDump(String databaseName, AbstractLorratecSQL mLorratecSQL, String tempBackupPath) throws Exception {
        LOGGER.info("============ BACKUP OF DATABASE [" + databaseName + "]");

        String backupCommand = null;
        backupCommand = (mLorratecSQL.getDatabasePropertiesReader() != null) ?
                mLorratecSQL.getDatabasePropertiesReader().getDatabaseBackupCommand(tempBackupPath) : null;
        if (backupCommand == null) {
            throw new LorratecDBException("DB backup technique 4.90+ not (correctly) configured");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting the external backup command");
        }
        Process myProcess = Runtime.getRuntime().exec(backupCommand);

        ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader("DB Backup", myProcess, false);
        errorReader.setReadErrorOutputStream(true);
        errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {

            @Override
            public void onNewLine(ProcessOutputStreamReader reader, String line) {
                LOGGER.error("DB Backup ERR:" + line);
            }
        });

        errorReader.start();

        ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader("DB Backup", myProcess, false);
        outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {

            @Override
            public void onNewLine(ProcessOutputStreamReader reader, String line) {
                LOGGER.info("DB Backup INF:" + line);
            }
        });

        outputReader.start();

        myProcess.waitFor();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("External backup command finished. Starting to zip");
        }

        File[] textFiles = (new File(tempBackupPath)).listFiles(new TextFileFilter());
        if (textFiles != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("List of files to zip: " + Arrays.asList(textFiles));
            }
            for (File textFile : textFiles) {
                zipFile(textFile);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("File " + textFile + " is zipped ");
                }
            }
        } else {
            return "Error. No files generated in the output directory";
        }

        return "";
    }

    /**
     * Fall back backup method: dumps each table into a text file and saves the
     * table creation statements, all under a global read lock.
     *
     * @param tables
     * @param databaseName
     * @param backupPaths
     * @param mLorratecSQL
     * @param tempBackupPath
     * @return an error message, empty if none
     */
    private String backupDbTablesOld(Collection<String> tables, String databaseName,
        BackupPaths backupPaths, LorratecDatabaseInterface mLorratecSQL, String tempBackupPath) {

        LOGGER.info("============ BACKUP OF DATABASE [" + databaseName + "] - OLD PRE-490 METHOD");

        /*
         * If the tables are being accessed, a lock will occur. Use this lock
         * only for the time necessary to back up the tables
         */
        String lockingSQL = "FLUSH TABLES WITH READ LOCK;";

        Vector<String> backupCommands = null;

        String errorMessage = "";

        // Builds backup commands
        backupCommands = new Vector<>();
        for (String table : tables) {
            backupCommands.addElement("SELECT SQL_NO_CACHE * FROM " + table
                + " INTO OUTFILE '" + tempBackupPath + table + ".backup.txt';");
        }

        try {
            // Flushes all tables, then locks the tables
            mLorratecSQL.lockLorratecSQL(lockingSQL, "DBmaintenance.backupDB");
            // Performs the backup
            for (int i = 0; i < backupCommands.size(); i++) {
                mLorratecSQL.executeUpdate(backupCommands.get(i));

                File[] textFiles = (new File(tempBackupPath)).listFiles(new TextFileFilter());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("List of files to zip: " + textFiles);
                }
                for (File textFile : textFiles) {
                    zipFile(textFile);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("File " + textFile + " is zipped ");
                    }
                }
            }

            backupCommands.clear();

            for (String table : tables) {
                backupCommands.add("SHOW CREATE TABLE " + table + ";");
            }

            StringBuilder createDatabaseSql = new StringBuilder();
            for (String command : backupCommands) {
                ResultSet rs = mLorratecSQL.executeQuery(command);

                if (rs.next()) {
                    createDatabaseSql.append(rs.getString("Create Table")).append(";\n\n");
                }
            }
            File schemaFile = new File(tempBackupPath, "databaseSchema.sql.backup.txt");
            FileUtilities.saveTextDefaultSysEncoding(createDatabaseSql.toString(), schemaFile);
            
            zipFile(schemaFile);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SHOW CREATE TABLEs done in {} and zipped.", schemaFile);
            }
        } catch (Throwable e) {
            errorMessage = errorMessage
                + "DBmaintenance.backup: impossible to backup the database : " + e.toString() + "\n";
            LOGGER.error("Impossible to backup the database", e);
        } finally {
            try {
                // Unlocks the tables
            	mLorratecSQL.unlockLorratecSQL("DBmaintenance.backupDB");
            } catch (Exception e) {
            }
        }

        return errorMessage;
    }

    // To filter the directory
    static class TextFileFilter implements FileFilter {

        @Override
        public boolean accept(File f) {
            return f.isFile() && f.getAbsolutePath().endsWith(".txt");
        }
    }

    // To filter the directory
    static class NquadsFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getAbsolutePath().endsWith(".nq");
        }
    }

    // Zips the file into <file>.zip and deletes the original file
    private static void zipFile(File file) {
        try {
            ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(file.getAbsolutePath() + ".zip"));
            zos.setUseZip64(Zip64Mode.Always);
            FileInputStream fis = new SentinelFileInputStream(file);

            ZipArchiveEntry entry = new ZipArchiveEntry(file.getName());
            zos.putArchiveEntry(entry);

            byte[] readBuffer = new byte[2048];
            int bytesIn = 0;

            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
            zos.closeArchiveEntry();
            fis.close();
            zos.close();
            file.delete();
        } catch (IOException ioe) {
        	LOGGER.error("Error occurred : " + ioe.getMessage());
        }
    }

    /**
     * Restores the backup files of the given folder into the database, then, if
     * a headers directory is given, stores the documents of its <i>.header</i>
     * files, relocating the element files found in the storage paths and
     * removing the elements whose file cannot be found.
     * A connection to the database should already be established
     *
     * @param zipFolder
     * @param headersDir
     * @param pLorratecSQL
     * @param publisherDB
     * @return true if all documents were stored
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    public boolean restoreDB(File zipFolder, String headersDir, LorratecSQL pLorratecSQL, 
    		boolean publisherDB) 
    		throws LorratecDBException, NoDBconnectionException {

    	restoreDBTables(publisherDB ? listOfTMPTables : listOfTMSTables,
                        publisherDB ? "lorratecPublisherDB" : "lorratecDB",
                        zipFolder,
                        mLorratecSQL);

        if (headersDir == null) {
            return true;
        }

        File f = new File(headersDir);

        String[] fileList = f.list(new ExtOnlyFilter(".header"));
        basicElHeader element = null;
        dm doc = null;
        boolean success = true;

        // Loads and stores each document
        for (String aFileList : fileList) {
            doc = new dm();
            if (doc.loadFromDisk(aFileList, headersDir)) {
                // Verifies the existence of the files
                for (int j = 0; j < doc.getNumberElements(); j++) {
                    element = doc.getElementsVector().elementAt(j);
                    try {
                        f = StorageUtilities.getFileFromUrl(element.getUrl());
                        if ((f == null) || !f.exists()) {
                            // Searches if the path of the file changed (scheme
                            // or StorageDir changed)
                            boolean found = false;
                            for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                                f = new File(storagePath.getPath(), element.getId() + ".tme");
                                if (f.exists()) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                LOGGER.error("Document [" + aFileList + "] : element [" + element.getId() + ".tme] not found");
                                doc.removeElement(element.getId());
                                element.finish();
                                element = null;
                                j--;
                            } else {
                                element.setUrl("DB:" + f.getCanonicalPath());
                            }
                        }
                    } catch (Exception e) {
                    	LOGGER.error("Impossible to instantiate the element [" + element.getId() + "] : " + e.getMessage());
                    }
                } // for j

                if (doc.getNumberElements() == 0) {
                    success = false;
                }
                if (success) {
                    try {
                        pLorratecSQL.storeDoc(doc, null, true, null);
                    } catch (Exception e) {
                    	LOGGER.error("Impossible to store the document [" + aFileList + "] : " + e.getMessage());
                        success = false;
                    }
                }
            } else {
            	LOGGER.error("Impossible to store the document [" + aFileList + "]");
                success = false;
            }
        }

        return success;
    }

    /**
     * Restores the given tables from the backup files using MySQL internal
     * tools (LOAD and LOCK). The zip files of the folder are extracted in its
     * <i>ext</i> sub-directory, the tables are locked, emptied and loaded from
     * the extracted files, then unlocked.<BR>
     * A connection to the database should already be established
     *
     * @param tables
     * @param databaseName
     * @param zipFolder
     * @param pLorratecSQL
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    public static void restoreDBTables(List<String> tables, String databaseName, File zipFolder, LorratecDatabaseInterface pLorratecSQL) throws LorratecDBException, NoDBconnectionException {
        Vector<String> restoreCommands = null;
        File f = null;
        int i = 0;

        /*
         * If the tables are being accessed, a lock will occur. Use this lock
         * only for the time necessary to restore the tables
         */
        String lockingSQL = "LOCK TABLES ";

        String backupPathSep = zipFolder + File.separator + "ext" + File.separator;
        backupPathSep = FileUtilities.convertPathToSlash(backupPathSep);

        unzipAll(zipFolder, new File(backupPathSep));

        boolean error = false;
        String missingFiles = "";
        for (String table : tables) {
            f = new File(backupPathSep + table + ".backup.txt");
            System.out.println("File path: " + f.getAbsolutePath());
            if (!f.exists()) {
                error = true;
                missingFiles = missingFiles + f + ",";
            }
        }

        if (error) {
            throw new LorratecDBException("DBmaintenance.restoreDB: Backup directory ["
                + ((zipFolder != null) ? zipFolder.getPath() : zipFolder)
                + "] not valid : Files [" + missingFiles + "] not found: restore no performed");
        }

        for (String table : tables) {
            lockingSQL = lockingSQL + table + " WRITE, ";
        }
        lockingSQL = lockingSQL.substring(0, lockingSQL.length() - 2) + ";";

        // Builds restore commands
        restoreCommands = new Vector<>();
        for (String table : tables) {
        	restoreCommands.addElement("DELETE FROM " + table + ";");
        }
        
        for (String table : tables) {
            restoreCommands.addElement("LOAD DATA INFILE '" + backupPathSep + table + ".backup.txt'"
                + " INTO TABLE " + table + ";");
        }
        // Performs the restore
        try {
            pLorratecSQL.lockLorratecSQL(lockingSQL, "DBmaintenance.restoreDB");
            for (i = 0; i < restoreCommands.size(); i++) {
                System.out.println("Executing restoreCommands " + i + ": " + restoreCommands.elementAt(i));
                pLorratecSQL.executeUpdate(restoreCommands.elementAt(i));
            }

        } catch (Throwable e) {
            throw new LorratecDBException("DBmaintenance.restoreDB: Error in restoring database : " + e.getMessage());
        } finally {
            try {
            	pLorratecSQL.unlockLorratecSQL("DBmaintenance.restoreDB");
            } catch (Throwable t) {
            	LOGGER.error("Unlocking tables : " + t.getMessage());
            }
        }
    }
    
    private static void unzipAll(File zipFolder, File directory) {
        try {
            directory.mkdirs();
            String extractionRoot = directory.getCanonicalPath() + File.separator;
            File[] zips = zipFolder.listFiles();
            for (File zip : zips) {
                if (zip.getAbsolutePath().endsWith(".zip")) {
                    ZipFile zipFile = new ZipFile(zip);
                    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
                    while (entries.hasMoreElements()) {
                        ZipArchiveEntry entry = entries.nextElement();
                        LOGGER.debug("Extracting file: " + entry.getName());
                        File target = new File(directory.getAbsolutePath() + File.separator + entry.getName());
                        if (!target.getCanonicalPath().startsWith(extractionRoot)) {
                            LOGGER.error("Skipping zip entry located outside the extraction directory: " + entry.getName());
                            continue;
                        }
                        copyInputStream(zipFile.getInputStream(entry),
                            new BufferedOutputStream(new FileOutputStream(target)));
                    }

                    zipFile.close();
                }
            }
        } catch (IOException ioe) {
        	LOGGER.error("I/O exception occurred ", ioe);
        }
    }

    public static void copyInputStream(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }

            in.close();
            out.close();
        } catch (IOException ioe) {
            LOGGER.error("Problem while copying inputStream : " + ioe.getMessage());
        }
    }

    /**
     * Checks the coherence between the url, urlBackup or iconUrl fields of the <i>
     * MMel</i> table and the storage paths. Puts in an Hashtable all elements
     * whose file could not be found.<br>
     * This function can take a long time on big databases.
     * @param urlPrefix the prefix of the url (LIB: or DB: only so far) 
     * @param urlToCheck one of : URL, URL_BACKUP, ICON_URL
     * @param listOfDirectories directories to take in account. Not taken into account if urlPrefix==DB and urlToCheck==KindOfUrl.URL
     * @param performSecondStep if true, the directories are parsed and the urls are reassigned to the files found
     * @return an Hashtable with the missing files (id,url)
     * @throws LorratecDBException
     */
    public Hashtable<Integer, String> reorganiseURLsAndStoragePaths(String urlPrefix, KindOfUrl urlToCheck, List<String> listOfDirectories, boolean performSecondStep) throws LorratecDBException {

        Hashtable<Integer, String> errors = new Hashtable<>();
        ResultSet rs = null;
        int elI = 0;
        int i = 0;
        long nbElements = 0;
        String fileExtension = null;

        NO_ELEMENTS_IN_DB_LOGGER.info("================================================================================\n"
        	+ "============ ReorganizeUrls and storagePaths : " + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + " =============");
        DUPLICATE_TME_LOGGER.info("================================================================================\n"
                + "============ ReorganizeUrls and storagePaths : " + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + " =============");

        // Reads information from database
        try {
            String sqlWhere = "";
            switch (urlToCheck) {
                case URL:
                    sqlWhere += "url LIKE '" + urlPrefix + "%'";
                    fileExtension = ".tme";
                    break;
                case URL_BACKUP:
                    sqlWhere += "urlBackup LIKE '" + urlPrefix + "%'";
                    fileExtension = ".tme";
                    break;
                case ICON_URL:
                    sqlWhere += "iconUrl LIKE '" + urlPrefix + "%'";
                    fileExtension = ".tmi";
                    break;
            }

            rs = executeQuery("SELECT COUNT(*) FROM MMel WHERE " + sqlWhere);
            if (rs.next()) {
                nbElements = rs.getInt(1);
            }

            rs = executeQuery("SELECT elI, url, iconUrl, urlBackup FROM MMel WHERE " + sqlWhere);

            // Checks each url
            while (rs.next()) {
                i++;
                if (i % 10000 == 0) {
                    LOGGER.info("reorganiseURLsAndStoragePaths: Checking DB url/urlBackup " + i + " / " + nbElements);
                }
                elI = rs.getInt("elI");
                if (KindOfUrl.URL == urlToCheck) {
                    reorganise_checkOneUrl(errors, elI, rs.getString("url"), true, urlPrefix);
                } else if (KindOfUrl.URL_BACKUP == urlToCheck) {
                    reorganise_checkOneUrl(errors, elI, rs.getString("urlBackup"), false, urlPrefix);
                } else if (KindOfUrl.ICON_URL == urlToCheck) {
                    reorganise_checkOneUrl(errors, elI, rs.getString("iconUrl"), false, urlPrefix);
                }
            } // while
            rs.close();
        } catch (Throwable e) {
        	LOGGER.error("Impossible to query the database", e);
            throw new LorratecDBException("Impossible to query the database");
        }

        LOGGER.info("reorganiseURLsAndStoragePaths: step 1 terminated. Number of missing files at this stage = " + errors.size());
        System.gc();

        if (!performSecondStep) {
            return errors;
        }

        // Parses all directories
        String directory = null;
        File f = null;

        // To set the url fields
        PreparedStatement psUpdateUrl = null;
        PreparedStatement psUpdateUrlB = null;
        PreparedStatement psUpdateIconUrl = null;
        PreparedStatement psSelect = null;

        // To count the elements having a given url
        PreparedStatement psCountUrl = null;
        PreparedStatement psCountUrlB = null;
        PreparedStatement psCountIconUrl = null;

        try {
            psUpdateUrl = mLorratecSQL.getConnection().prepareStatement("UPDATE MMel SET url=? WHERE elI=?;");
            psUpdateUrlB = mLorratecSQL.getConnection().prepareStatement("UPDATE MMel SET urlBackup=? WHERE elI=?;");
            psUpdateIconUrl = mLorratecSQL.getConnection().prepareStatement("UPDATE MMel SET iconUrl=? WHERE elI=?;");
            psSelect = mLorratecSQL.getConnection().prepareStatement("SELECT elI, url, iconUrl, urlBackup FROM MMel WHERE elId=?;");
            psCountUrl = mLorratecSQL.getConnection().prepareStatement("SELECT COUNT(*) as nb FROM MMel WHERE url=?;");
            psCountUrlB = mLorratecSQL.getConnection().prepareStatement("SELECT COUNT(*) as nb FROM MMel WHERE urlBackup=?;");
            psCountIconUrl = mLorratecSQL.getConnection().prepareStatement("SELECT COUNT(*) as nb FROM MMel WHERE iconUrl=?;");

            i = 0;
            if ((KindOfUrl.URL == urlToCheck) && "DB:".equals(urlPrefix)) {
                // Let's use the explicit list of the DB Storage paths
                listOfDirectories = new ArrayList<String>();
                for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                    listOfDirectories.add(storagePath.getPath());
                }
            }

            if ((listOfDirectories == null) || listOfDirectories.isEmpty()) {
                throw new IllegalArgumentException("the list of directories may not be empty");
            }

            nbElements = listOfDirectories.size();
            for (String fileN : listOfDirectories) {
                f = new File(fileN);

                LOGGER.info("reorganiseURLsAndStoragePaths: step2. Checking Storage path [" + f + "] (" + (++i) + " / " + nbElements + ")");
                directory = FileUtilities.convertPathToSlash(f.getCanonicalPath());
                if (!directory.endsWith("/")) {
                    directory += "/";
                }

                if (!f.isDirectory()) {
                	LOGGER.error("StoragePath [" + f + "] is not a directory. Skipping it");
                    continue;
                }

                String[] list = f.list(new ExtOnlyFilter(fileExtension));
                String originalUrl = null;

                // Parses files and assigns them to the url of the
                // corresponding elements
                for (String aList : list) {
                    psSelect.setString(1, aList.substring(0, aList.length() - fileExtension.length()));
                    rs = psSelect.executeQuery();
                    if (!rs.next()) { // The element does not exists in ths database
                    	LOGGER.error(urlPrefix + directory + aList + ": NO ELEMENT IN DB FOR THIS FILE");
                        NO_ELEMENTS_IN_DB_LOGGER.info(directory + aList);
                    } else {
                        if (KindOfUrl.URL == urlToCheck) {
                            originalUrl = rs.getString("url");
                            boolean update = true;
                            if ((originalUrl == null) || originalUrl.isEmpty()
                            	|| !(originalUrl.equalsIgnoreCase(urlPrefix + directory + aList)
                                    || originalUrl.equalsIgnoreCase(urlPrefix + "R-O:" + directory + aList))) {
                                if ((originalUrl != null) && originalUrl.startsWith(urlPrefix) && StorageUtilities.getFileFromUrl(originalUrl).exists()) {
                                	// If the current url points to an existing file not
                                	// shared with another entry, it is not reassigned
                                	psCountUrl.setString(1, originalUrl);
                                	ResultSet rs2 = psCountUrl.executeQuery();
                                	int nb = 0;
                                    if (rs2.next()) {
                                        nb = rs2.getInt("nb");
                                    }
                                	if (nb < 2) {
                                		DUPLICATE_TME_LOGGER.info(directory + aList);
                                		update = false;
                                	}                            	
                                }  
                                if (update) {
                                	// If a file is present on DB AND on LIB, keeps the DB url
                                    if (!urlPrefix.startsWith("LIB:") || (originalUrl == null) || !originalUrl.startsWith("DB:") || !StorageUtilities.getFileFromUrl(originalUrl).exists()) {
                                        elI = rs.getInt("elI");
                                        psUpdateUrl.setInt(2, elI);
                                        psUpdateUrl.setString(1, urlPrefix + directory + aList);
                                        psUpdateUrl.execute();
                                        LOGGER.info("DBmaintenance.reorganiseURLsAndStoragePath: " + (urlPrefix + directory + aList) + " ASSIGNED TO url of ELEMENT " + elI);
                                        // remove the url entry if present in errors (we may have both url and urlBackup errors)
                                        errors.remove(elI);
                                    }
                                }
                            }
                        } else if (KindOfUrl.URL_BACKUP == urlToCheck) {
                            originalUrl = rs.getString("urlBackup");
                            boolean update = true;
                            if ((originalUrl == null) || originalUrl.isEmpty() || !(originalUrl.equalsIgnoreCase(urlPrefix + directory + aList) || originalUrl.equalsIgnoreCase(urlPrefix + "R-O:" + directory + aList))) {
                                if ((originalUrl != null) && originalUrl.startsWith(urlPrefix) && StorageUtilities.getFileFromUrl(originalUrl).exists()) {
                                	// If the current url points to an existing file not
                                	// shared with another entry, it is not reassigned
                                	psCountUrlB.setString(1, originalUrl);
                                	ResultSet rs2 = psCountUrlB.executeQuery();
                                	int nb = 0;
                                    if (rs2.next()) {
                                        nb = rs2.getInt("nb");
                                    }
                                	if (nb < 2) {
                                		DUPLICATE_TME_LOGGER.info(directory + aList);
                                		update = false;
                                	}                            	
                                }  
                                if (update) {
                                	elI = rs.getInt("elI");
                                    psUpdateUrlB.setInt(2, elI);
                                    psUpdateUrlB.setString(1, urlPrefix + directory + aList);
                                    psUpdateUrlB.execute();
                                    LOGGER.info("DBmaintenance.reorganiseURLsAndStoragePath: " + (directory + aList) + " ASSIGNED TO urlBackup of ELEMENT " + elI);
                                    // remove the url entry if present in errors (we may have both url and urlBackup errors)
                                    errors.remove(elI);
                                }
                            }
                        } else if (KindOfUrl.ICON_URL == urlToCheck) {
                            originalUrl = rs.getString("iconUrl");
                            boolean update = true;
                            if ((originalUrl == null) || originalUrl.isEmpty() || !(originalUrl.equalsIgnoreCase(urlPrefix + directory + aList) || originalUrl.equalsIgnoreCase(urlPrefix + "R-O:" + directory + aList))) {
                                if ((originalUrl != null) && originalUrl.startsWith(urlPrefix) && StorageUtilities.getFileFromUrl(originalUrl).exists()) {
                                	// If the current url points to an existing file not
                                	// shared with another entry, it is not reassigned
                                	psCountIconUrl.setString(1, originalUrl);
                                	ResultSet rs2 = psCountIconUrl.executeQuery();
                                	int nb = 0;
                                    if (rs2.next()) {
                                        nb = rs2.getInt("nb");
                                    }
                                	if (nb < 2) {
                                		DUPLICATE_TME_LOGGER.info(directory + aList);
                                		update = false;
                                	}                            	
                                }  
                                if (update) {
                                	elI = rs.getInt("elI");
                                    psUpdateIconUrl.setInt(2, elI);
                                    psUpdateIconUrl.setString(1, urlPrefix + directory + aList);
                                    psUpdateIconUrl.execute();
                                    LOGGER.info("DBmaintenance.reorganiseURLsAndStoragePath: " + (directory + aList) + " ASSIGNED TO iconUrl of ELEMENT " + elI);
                                    // remove the url entry if present in errors (we may have both url and urlBackup errors)
                                    errors.remove(elI);
                                }
                            }
                        }
                        rs.close();
                    }
                }
                list = null;
                System.gc();
            } // for each directory
        } catch (Throwable e) {
        	LOGGER.error(directory + ";FATAL ERROR", e);
        }
        return errors;
    }

    private void reorganise_checkOneUrl(Hashtable<Integer, String> errors, int elI, String url, boolean isMainUrl, String urlPrefix) throws Exception {
        if ((url != null) && !url.isEmpty()) {
            FileRO f = StorageUtilities.getFileFromUrl(url);
            if ((f == null) || !f.exists()) {
                // Searches if the path of the file as changed (for ex.
                // /pool/ vs /pool2/)
                String fileName = StorageUtilities.getFileNameFromUrl(url);
                if (fileName == null) {
                    errors.put(elI, url);
                } else {
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    boolean found = false;
                    for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                        File path = new File(storagePath.getPath(), fileName);
                        if (path.exists()) {
                            LOGGER.info("reorganiseURLsAndStoragePaths: changing URL [" + url + "] to [" + path.toString().replace(File.separatorChar, '/') + "]");
                            executeUpdate("UPDATE MMel SET " + (isMainUrl ? "url" : "urlBackup") + " = '" + urlPrefix + path.getCanonicalPath().replace(File.separatorChar, '/') + "' WHERE elI = " + elI + ";");
                            found = true;
                        }
                    }
                    if (!found) {
                        errors.put(elI, fileName);
                        if (isMainUrl) {
                            executeUpdate("UPDATE MMel SET url = '' WHERE elI = " + elI + ";");
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreates the content of the Lorratec DB. This method parses all directories in the
     * provided list of directories and, for each directory, loads the <i>.
     * header</i> files and stores the documents into the database.<br>
     * It is assumed that the caller will check for the parameters size (number
     * of items in the list) and given directories validity (should they exist,
     * be an existing directory, etc.)<br>
     *
     * @param directories paths to parse
     * @return boolean status
     */
    public boolean fillDBFromHeaders(Vector<String> directories) {
        boolean result = true;
        // Parses all given directories
        File f = null;
        String directory = null;

        DocMM doc = null;
        try {
            for (int d = 0; d < directories.size(); d++) {
                directory = directories.elementAt(d);
                f = new File(directory);
                directory = FileUtilities.convertPathToSlash(directory);
                if (!directory.endsWith("/")) {
                    directory += "/";
                }

                if (!f.isDirectory()) {
                    FILL_DB_FROM_HEADERS_LOGGER.info(directory + ";NOT A DIRECTORY");
                    result = false;
                    continue;
                }

                String[] list = f.list(new ExtOnlyFilter(".header"));

                // Loads and stores each DocMM
                for (String aList : list) {
                    doc = new DocMM();
                    if (!doc.loadHeaderOnlyFromDisk(aList, directory, false, 2)) {
                        FILL_DB_FROM_HEADERS_LOGGER.info(directory + aList + ";IMPOSSIBLE TO LOAD THE DocMM");
                        result = false;
                        continue;
                    }

                    try {
                        mLorratecSQL.storeDoc(doc, doc.getCreator(), false, false, null);
                    } catch (Throwable t) {
                    	LOGGER.error("storing [" + directory + "/" + aList + "] : " + t.getMessage());
                        FILL_DB_FROM_HEADERS_LOGGER.info(directory + aList + ";IMPOSSIBLE TO STORE THE DocMM INTO DB");
                        result = false;
                        continue;
                    }
                    FILL_DB_FROM_HEADERS_LOGGER.info(directory + "/" + aList + ";STORED INTO DB");
                } // for each file
            } // for each directory
        } catch (Throwable e) {
        	FILL_DB_FROM_HEADERS_LOGGER.error(directory + ";FATAL ERROR");
            result = false;
            LOGGER.error("Impossible to query the database : " + e.getMessage());
        }

        return result;
    }

    /**
     * Saves the headers of the documents returned by the given sql query
     * (which must return a docId column) into the output path.
     *
     * @param sqlQuery
     * @param outputPath
     * @param gui
     * @return true if successful
     */
    public boolean saveDBtoHeaderFiles(String sqlQuery, String outputPath, DBadmin gui) {
        boolean result = false;

        Vector<String> docIds = new Vector<String>();

        ResultSet rs = null;
        try {
            if (gui != null) {
                gui.report("Querying DB", 2);
            }

            rs = mLorratecSQL.executeQuery(sqlQuery);
            while (rs.next()) {
                docIds.addElement(rs.getString("docId"));
            }
            if (gui != null) {
                gui.report("Loading " + docIds.size() + " DocMMs", 2);
            }

            Vector<DocMM> docmms;

            int MAX_HEADER_AT_A_TIME = 1000;
            int nbIter = 1 + (docIds.size() / MAX_HEADER_AT_A_TIME);
            Vector<String> docIds_iter;
            for (int i = 0; i < nbIter; i++) {
                docIds_iter = null;
                if (nbIter == 1) {
                    docIds_iter = docIds;
                } else { // load only a limited number of headers
                    docIds_iter = new Vector<String>();
                    for (int j = i * MAX_HEADER_AT_A_TIME; j < Math.min(docIds.size(), (i + 1) * MAX_HEADER_AT_A_TIME); j++) {
                        docIds_iter.addElement(docIds.elementAt(j));
                    }
                }
                docmms = mLorratecSQL.getDocHeaders(docIds_iter, UserIdentification.getAdminUserIdentification(), false, true);

                if (gui != null) {
                    gui.report("Loading preview icons (step " + (i + 1) + "/" + nbIter + ")", 2);
                }
                for (int j = 0; j < docmms.size(); j++) {
                    mLorratecSQL.getIcons(docmms.elementAt(j));
                }

                if (gui != null) {
                    gui.report("Saving files.header (step " + (i + 1) + "/" + nbIter + ")", 2);
                }
                for (int j = 0; j < docmms.size(); j++) {
                    if (j % 10 == 0) {
                        if (gui != null) {
                            gui.report(" " + j, 3);
                        }
                    }
                    docmms.elementAt(j).saveHeaderOnlyToDisk(outputPath, 2);
                }
            }

            result = true;
        } catch (Throwable e) {
            result = false;
            LOGGER.error("Impossible to query the database : " + e.getMessage());
        }

        return result;
    }

    /**
     * Fills the urlBackup of the elements (and their url if empty) from the
     * files located in the given (burned) library directories.
     * See also fillDBFromHeaders.
     *
     * @param directories the directories
     * @return true, if successful
     */
    public boolean fillBackupUrlFromStorageLibrary(Vector<String> directories) {
        boolean result = true;
        // Parses all given directories
        ResultSet rs = null;
        int elI = 0;
        String sql = null;
        File f = null;
        String directory = null;

        try {
            for (int d = 0; d < directories.size(); d++) {
                directory = directories.elementAt(d);
                f = new File(directory);
                directory = FileUtilities.convertPathToSlash(directory);
                if (!directory.endsWith("/")) {
                    directory += "/";
                }

                if (!f.isDirectory()) {
                    FILL_BACKUP_URL_LOGGER.info(directory + ";NOT A DIRECTORY");
                    result = false;
                    continue;
                }

                String[] list = f.list(new ExtOnlyFilter(".tme"));
                String elId = null; // extract elid

                for (String aList : list) {
                    elId = null;
                    elId = aList.substring(0, aList.length() - 4);
                    if (elId == null) {
                    	FILL_BACKUP_URL_LOGGER.info(directory + aList + ";IMPOSSIBLE TO EXTRACT elId");
                        result = false;
                        continue;
                    }

                    rs = executeQuery("SELECT elI, url FROM MMel WHERE elId='" + elId + "';");
                    if (!rs.next()) { // The element does not exists in ths database
                        FILL_BACKUP_URL_LOGGER.info(directory + aList + ";NO ELEMENT IN DB FOR THIS FILE");
                        result = false;
                        continue;
                    }

                    sql = "UPDATE MMel SET ";
                    if ((rs.getString("url") == null) || rs.getString("url").isEmpty()) {
                        sql += "url='LIB:dvd:" + directory + aList + "', ";
                    }
                    elI = rs.getInt("elI");
                    sql += "urlBackup='LIB:dvd:" + directory + aList + "' WHERE elI=" + elI + ";";
                    executeUpdate(sql);
                    FILL_BACKUP_URL_LOGGER.info(directory + "/" + aList + ";ASSIGNED TO ELEMENT " + elI);
                } // for each file
            } // for each directory
        } catch (Throwable e) {
        	FILL_BACKUP_URL_LOGGER.info(directory + ";FATAL ERROR");
            result = false;
            LOGGER.error("Impossible to query the database : " + e.getMessage());
        }

        return result;
    }

    /**
     * Checks system occupation. If the consumed capacity of the storage paths
     * is below their maximum and the system refuses new documents, the system
     * is marked as not full anymore.
     */
    public void checkSystemOccupation() {
        long sumConsumed = 0;
        long sumMax = 0;

        try {
            for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                sumConsumed += storagePath.getCurrentOccupation();
                sumMax += storagePath.getMaxOccupation();
            }
            LOGGER.info("DBmaintenance.checkSystemOccupation: consumed capacity = " + sumConsumed + " max = " + sumMax);
            if ((sumConsumed < sumMax) && (Storage.isFull_RefuseNewDocs())) {
                Storage.setSystemNotFullAnymore();
            }
        } catch (Throwable e) {
            LOGGER.error("Problem while checking system occupation : " + e.getMessage());
        }
    }

    /**
     * Cleans paths. If the consumed capacity of the storage paths exceeds their
     * maximum, the storage paths are cleaned while incoming connections are
     * refused. This method may take a while to return
     */
    public void cleanPaths() {
        long sumConsumed = 0;
        long sumMax = 0;

        try {

            for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                sumConsumed += storagePath.getCurrentOccupation();
                sumMax += storagePath.getMaxOccupation();
            }
            LOGGER.info("DBmaintenance: consumed capacity = " + sumConsumed + " max = " + sumMax);
            if (sumConsumed > sumMax) {
                try {
                    thisLorratecApplication.addNewRefuseIncomingConnectionsReason("DB/STORAGE CLEAN-UP");
                    Storage.getInstance().cleanPaths(this, sumConsumed);
                } finally {
                    thisLorratecApplication.removeRefuseIncomingConnectionsReason("DB/STORAGE CLEAN-UP");
                }
                // Check again the new occupation
                sumConsumed = 0;

                for (Storage.StoragePath storagePath : Storage.getStoragePaths()) {
                    sumConsumed += storagePath.getCurrentOccupation();
                }
                LOGGER.info("DBmaintenance: paths cleaned to " + sumConsumed);
                LOGGER.info("DBmaintenance: state = " + state);
            }
        } catch (Throwable e) {
            String error = "DBmaintenance.cleanPaths : unable to clean paths";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                    "db_maintenance", null, error, e);
            } else {
                // Saves emergency
                System_Out_Display.addEmergency(e, error);
            }
        }
    }

    /**
     * Remove the document/element from the Command queue (providing its id is given) 
     * to avoid trying to backup deleted elements
     *
     * @param docId the document id
     */
    public void removeDocumentFromCommandQueue(String docId) {
        removeElementFromCommandQueue(docId + ".1");
    }

    /**
     * Removes the given element id from the command queue.
     *
     * @param elId element id
     */
    public void removeElementFromCommandQueue(String elId) {
        if ((commands == null) || (elId == null)) {
            return;
        }
        couple c = null;
        int com = 0;
        BackupQueueElement bqe = null;
        for (int i = 0; i < commands.size(); i++) {
            c = commands.elementAt(i);
            com = ((Integer) c.getFirst()).intValue();
            if (com == COMMAND_BACKUP) {
                bqe = (BackupQueueElement) c.getSecond();
                if (elId.equals(bqe.getElementID())) {
                    LOGGER.info("DBmaintenance.removeFromCommandQueue: BQE for [" + elId + "] removed from queue");
                    commands.removeElementAt(i--);
                }
                bqe.deleteFromDisk();
            }
        }
    }

    /**
     * Optimizes and analyzes the tables of the database, refusing incoming
     * connections meanwhile.
     *
     * @param sqlConnection
     * @param dbNameForLogs
     * @return an error message or null
     * @throws NoDBconnectionException
     */
    public String optimizeTables(LorratecDatabaseInterface sqlConnection, String dbNameForLogs) throws NoDBconnectionException {

        String errorMessage = null;

        try {
            // Refuses incoming connections during the optimization
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason(dbNameForLogs + " Optimization");

            LOGGER.info("=========== " + dbNameForLogs + " Tables analyze and optimization");
            
            LOGGER.info("DBMaintenance.optimizeTables: start optimization");

            // Optimize the tables
            DatabaseOptimization dbOpt = new DatabaseOptimization();
	        dbOpt.init(sqlConnection);
	        dbOpt.optimizeDatabase(sqlConnection);

            // Makes an analyze
            LOGGER.info("DBMaintenance.optimizeTables: start analyze");
            dbOpt.analyzeDatabase(sqlConnection);

            LOGGER.info("=========== " + dbNameForLogs + " Tables analyzed/optimized");

        } catch (Throwable e) {
            errorMessage = "DBmaintenance.optimizeTables: " + e + "\n";
            LOGGER.error("Problem while optimizing Tables", e);
        } finally {
            try {
                // Unlocks the tables
            	thisLorratecApplication.removeRefuseIncomingConnectionsReason(dbNameForLogs + " Optimization");
                sqlConnection.unlockLorratecSQL("DBmaintenance.optimizeTables");
            } catch (Throwable e) {
            }
        }

        return errorMessage;
    }

    /**
     * SQL update method
     *
     * @param SQLcommand
     * @throws Exception
     */
    public void executeUpdate(String SQLcommand) throws Exception {
        LorratecSQL.executeUpdate(mLorratecSQL, SQLcommand);
    }

    /**
     * SQL query method
     *
     * @param SQLcommand
     * @return a ResultSet
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    ResultSet executeQuery(String SQLcommand) throws SQLException, NoDBconnectionException {
        return (mLorratecSQL.executeQuery(SQLcommand));
    }

    /**
     * Stores the element in the command queue and wakes the maintenance up
     * 30 seconds later
     *
     * @param bqe the BackupQueueElement to process
     */
    public void backupElement(BackupQueueElement bqe) {
        LOGGER.info("DBMaintenance.backupElement: set command to backup [" + bqe + "]");
        commands.addElement(new couple<>(COMMAND_BACKUP, bqe));
        Runnable wakeUpIn30Sec = new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException ie) {
                }
                state = DBmaintenance.STATUS_MUST_WAKE_UP;
            }
        };
        (new Thread(wakeUpIn30Sec)).start();
    }

    /**
     * Internal backup element method
     *
     * @param bqe
     */
    private void internalBackupElement(BackupQueueElement bqe) {
        String sql = null;
        try {
            if (!bqe.getNextRetryTime().before(Calendar.getInstance())) {
                commands.addElement(new couple<>(COMMAND_BACKUP, bqe));
                return;
            }
            LOGGER.info("DBMaintenance.internalBackupElement: " + (bqe));
            sql = Storage.getInstance().backupElement(bqe);
        } catch (IOException ioe) {
        	LOGGER.error("Problem with internalBackupElement : " + bqe.toString() + " : " + ioe.getMessage());
            if (bqe.increaseTryingNumber()) {
                bqe.saveToDisk();
                commands.addElement(new couple<>(COMMAND_BACKUP, bqe));
                return;
            }

            bqe.deleteFromDisk();
            LOGGER.error("Too many backup attemps for document " + bqe.getDocumentID() + ": stopping with this document");

            counterMaxEmergenciesImpossibleToBackup++;
            if ((counterMaxEmergenciesImpossibleToBackup == 0) 
            	|| (counterMaxEmergenciesImpossibleToBackup > LIMIT_MAX_EMERGENCIES_IMPOSSIBLE_TO_BACKUP)) {
                counterMaxEmergenciesImpossibleToBackup = 0;

                // Saves emergency
                String error = "DBmaintenance.internalBackupElement: Impossible to backup "
                    + LIMIT_MAX_EMERGENCIES_IMPOSSIBLE_TO_BACKUP + " elements (last="
                    + bqe.getElementID() + ") after " + bqe.getTryingNumber() + " retries";

                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                        "db_maintenance", "backup-element", error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
            }
            return;
        }
        bqe.deleteFromDisk();
        if (sql != null) {
            commands.addElement(new couple<>(COMMAND_UPDATE_DB_BACKUP_PATH, new couple<>(sql, 5)));
            state = DBmaintenance.STATUS_MUST_WAKE_UP;
        }
        return;
    }

    /** 
     * Internal update DB backup path method
     *
     * @param sql
     * @param maxNbRetries
     */
    private void internalUpdateDBBackupPath(String sql, int maxNbRetries) {
    	try {
            executeUpdate(sql);
        } catch (Throwable t) {
        	LOGGER.error("sql = [" + sql + "]");
        	if ((--maxNbRetries) > 0) {
                commands.addElement(new couple<>(COMMAND_UPDATE_DB_BACKUP_PATH, new couple<>(sql, maxNbRetries)));
                state = DBmaintenance.STATUS_MUST_WAKE_UP;
            }
        }
    }


    /**
     * Clean em path.
     */
    private void cleanEmPath() {
        // Searches for all ".tmp" files in the em directory
        // Removes them
        try {
            String emPath = thisLorratecApplication.getMandatoryProperty("localHeaderPath") + File.separator + "em";
            File f = new File(emPath);
            if ((f == null) || !f.exists()) {
            	LOGGER.error("emPath [" + emPath + "] doesn't exist");
            }
            String[] list = f.list(new ExtOnlyFilter(".tmp"));
            
            File f2;
            if (list != null) {
                for (String aList : list) {
                    f2 = new File(emPath + File.separator + aList);
                    if ((f2 == null) || !f2.delete()) {
                    	LOGGER.error("Impossible to delete [" + f2.getAbsolutePath() + "]");
                    }
                }
            }
        } catch (Throwable t) {
        	LOGGER.error("Impossible to clean the emPath", t);
        }
    }

    /**
     * Checks background storage paths against database and reports missing (missingUrls) and/or corrupted files (<i>file.length != blobSize</i>, 
     * implying size check overhead).
     * 
     * <i>This method may take a while to complete on big databases!</i> 
     * 
     * @param typeOfUrl url, iconUrl (not taken in account for corruption), lowResUrl (will perform a length check), urlBackup
     * @param gui
     * @param missingUrls passed by reference if not null. Will contain the list of missing files
     * @return the names of the log files reporting problems, or null if none
     * @throws Exception
     */
    public String checkStoragePathsAgainstUrl(String typeOfUrl, DBadmin gui, Hashtable<String, String> missingUrls) throws Exception {
        String errorFileNameMissing = thisLorratecApplication.getProperties("localSysInfoPath")
        		+ File.separator + "checkStoragePathsAgainst" + (typeOfUrl) + "_missing.log";

        String errorFileNameBadLength = thisLorratecApplication.getProperties("localSysInfoPath")
        		+ File.separator + "checkStoragePathsAgainst" + (typeOfUrl) + "_badLength.log";
        
        AppendFile errorLogMissing = new AppendFile(errorFileNameMissing);
        AppendFile errorLogBadLength = new AppendFile(errorFileNameBadLength);
        boolean someFilesAreMissing = false; // only missing, same as missingUrls
        boolean someFilesHaveABadLength = false; // only corrupted
        ResultSet rs = null;
        String elId = null;
        String url = null;
        long blobSize = 0;
        File f = null;
        int index = 0;

        try {
            errorLogMissing.write("============================ NEW SCAN "
                + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                + " ==============================");

            errorLogBadLength.write("============================ NEW SCAN "
                + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                + " ==============================");
            
            
            int nbOfUrl = 0;

            rs = executeQuery("SELECT count(*) FROM MMel WHERE NOT(" + typeOfUrl + " IS NULL) AND " + typeOfUrl + "<>'';");
            if (rs.next()) {
                nbOfUrl = rs.getInt(1);
            }
            if (gui != null) {
                gui.report("Number of URLS to check " + nbOfUrl, 2);
            }

            int currentLimit = 0;
            int BATCH_DOCUMENTS_COUNT = 100000;
            while (currentLimit < nbOfUrl) {
            	rs = executeQuery("SELECT elId, " + typeOfUrl + ", blobSize FROM MMel WHERE NOT(" 
            			+ typeOfUrl + " IS NULL) AND " + typeOfUrl + "<>'' ORDER BY elI DESC"
            			+ " LIMIT " + currentLimit + " , " + BATCH_DOCUMENTS_COUNT + ";");           
            
            	while (rs.next()) {
            		elId = rs.getString("elId");
                    url = rs.getString(typeOfUrl);
                    blobSize = rs.getLong("blobSize");
                    if ((url != null) && (url.startsWith("DB:") || url.startsWith("LIB:"))) {
                        f = StorageUtilities.getFileFromUrl(url);
                        if ((f != null) && f.exists()) {
                            // checks file length vs. entry length, except for iconUrl
                            if ((!"iconUrl".equals(typeOfUrl)) && f.length() != blobSize) {
                                errorLogBadLength.write(elId + "\t" + url + "\t" + blobSize + "\t" + f.length());                    
                                someFilesHaveABadLength = true;                      			
                                if (LOGGER.isDebugEnabled()) {
                                	LOGGER.error("Bad length for file [" + url + "]. MMel.blobSize = " + blobSize + ", file size = "  + f.length());
                                }
                            } 
                        } else {
                        	errorLogMissing.write(elId + "\t" + url); 
                        	if (missingUrls != null) {
                        		missingUrls.put(elId, url);
                        	}
                        	someFilesAreMissing = true;
                        	if (LOGGER.isDebugEnabled()) {
                        		LOGGER.error("Missing file [" + url + "]");
                        	}
                        }
                    }

                    if (gui != null) {
                        if ((index++) % 100 == 0) {
                        	gui.report("checking url #" + index + "/" + nbOfUrl, 2);
                        }
                    }
                }
                currentLimit += BATCH_DOCUMENTS_COUNT;
            }
            errorLogMissing.write("============================ SCAN correctly finished @"
                    + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                    + " ==============================");
            errorLogBadLength.write("============================ SCAN correctly finished @"
                    + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                    + " ==============================");
        } finally {
            if (errorLogMissing != null) {
                errorLogMissing.close();
            }
            if (errorLogBadLength != null) {
                errorLogBadLength.close();
            }
        }
        String result = "";
        if (someFilesAreMissing) {
        	result = errorFileNameMissing;
        }
        if (someFilesHaveABadLength) {
        	if (someFilesAreMissing) {
            	result += " and "+errorFileNameBadLength;
            }
        	else {
            	result = errorFileNameBadLength;            		
            }
        }
        if (!result.isEmpty()) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Checks that all directories containing DB files are declared as storage
     * paths, and reports the missing declarations.
     *
     * @return false if the check could not be performed
     */
    public boolean checkDatabasePropertiesCoherency() {
        try {
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Check Database Coherency");

            Hashtable<String, Long> occupationPerPath = new Hashtable<>();
            Long currentOccup;
            boolean finished = false;
            int index = 0;
            int step = 25000;
            ResultSet rs;
            String path = null;
            String sql = "SELECT url, blobSize FROM MMel WHERE url LIKE 'DB:%' ORDER BY elI LIMIT ";
            while (!finished) {
                rs = executeQuery(sql + index + "," + step + ";");
                finished = true;
                while (rs.next()) {
                    finished = false;
                    path = StorageUtilities.getDirectoryFromUrl(rs.getString("url"));
                    currentOccup = occupationPerPath.get(path);
                    if (currentOccup != null) {
                        currentOccup = currentOccup + rs.getInt("blobSize");
                    } else {
                        currentOccup = Long.valueOf(rs.getInt("blobSize"));
                    }
                    occupationPerPath.put(path, currentOccup);
                }
                index = index + step;
            }
            String errorMessage1 = "";	// formatted : Directories not matching DBstoragePath
            String errorMessage2 = "";	// formatted : DBstoragePath properties if they have to be created
            // Sorts the paths for clarity
            Vector<String> paths = new Vector<String>();
            for (String foundPath : occupationPerPath.keySet()) {
                VectorUtilities.addInSortedVector(paths, foundPath, new VectorUtilities.StringComparator(true));
            }
            Storage.StoragePath storagePath;
            long occupation;
            
            for (String foundPath : paths) {
                storagePath = Storage.getStoragePathFromDirectory(foundPath);
                if (storagePath == null) {
                	occupation = (occupationPerPath.get(foundPath).longValue()) / (1024 * 1024);
                    errorMessage1 += "There are files in directory [" + foundPath + "] occupying "
                        + Storage.round1Dec(occupation) + " Mbytes.\n";
                    errorMessage2 += "DBstoragePath=" + foundPath + "\t-" + occupation + "\t"
                        + (int) (occupation * 0.99) + "\t"
                        + (Storage.getStoragePaths().firstElement()).getOnDelete() + "\n";
                }
            }
            
            if (!errorMessage1.isEmpty()) {
                String error = errorMessage1 + "Suggestion: add in database.properties the line(s):\n" + errorMessage2;
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                        "db_optimization", "database-properties-coherency", error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
            } else {
                if (WatchdogManager.getInstance().isEnabled()) {
                    WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(),
                        "db_optimization", "database-properties-coherency", "DB properties coherency OK");
                }
            }

            return true;
        } catch (Throwable e) {
        	LOGGER.error("Problem while checking database properties coherency", e);
            return false;
        } finally {
            thisLorratecApplication.removeRefuseIncomingConnectionsReason("Check Database Coherency");
        }
    }
    
    /**
     * Cleans the DicomInstance tables from entries older than numberOfDaysToStore days
     *
     * @param numberOfDaysToStore the number of days
     * @return an error message or null
     */
    public String cleanDicomInstanceTable(int numberOfDaysToStore) {
        String errorMessage = null;

        try {
            Calendar thresholdDate = Calendar.getInstance();
            thresholdDate.add(Calendar.DAY_OF_YEAR, -numberOfDaysToStore);
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Cleaning DicomInstance table");
            LOGGER.info("=========== DicomInstance table cleaning");

            // Locks the DicomInstance and MMel tables
            mLorratecSQL.lockLorratecSQL("LOCK TABLE DicomInstance WRITE, MMel WRITE;", "DBmaintenance.cleanDicomInstanceTable");

        	executeUpdate("DELETE FROM dicominstance WHERE eli< (SELECT MIN(eli) FROM mmel WHERE creationDate>=" + util_2.Quote(CalendarUtilities.getStringFromDateCalendar(thresholdDate, 0)) + ");");
        	
        	executeQuery("OPTIMIZE TABLE DicomInstance;");
            LOGGER.info("=========== DicomInstance table cleaned");
        } catch (Throwable e) {
            errorMessage = "DBmaintenance.cleanDicomInstanceTable: " + e + "\n";
            LOGGER.error("Problem while cleaning DicomInstance Table", e);
        } finally {
            try {
                thisLorratecApplication.removeRefuseIncomingConnectionsReason("Cleaning DicomInstance table");
                mLorratecSQL.unlockLorratecSQL("DBmaintenance.cleanDicomInstanceTable");
            } catch (Throwable e) {
            }
        }

        return errorMessage;
    }

    /**
     * Remove patients double entry
     *
     * @param dbInterface the database interface
     * @return removed duplicated patients number, or -1 on error
     */
    public static int removePatientsDoubleEntries(LorratecDatabaseInterface dbInterface) {
        int nbRemoved = 0;
        try {
            ResultSet rs = dbInterface.executeQuery("SELECT"
                + " name as nm, personidentifier.value, issuerOid, birthdate, COUNT(*) AS nb FROM patient"
                + " LEFT JOIN personidentifier USING (patientI) WHERE typeCode=" + util_2.trimAndQuote(String.valueOf(IdType.PRIMARY))
                + " GROUP BY replace(replace(replace(replace(name, '^', ' '), '-', ' '), '''', ' '), ',', ' '), "
                + "personidentifier.value, birthdate HAVING nb>1;");
            String name = null;
            String primary = null;
            String birthdate = null;
            String oid = null;
            String sql = null;
            while (rs.next()) {
                name = rs.getString("nm");
                primary = rs.getString("value");
                oid = rs.getString("issuerOid");
                birthdate = rs.getString("birthDate");
                LOGGER.info("PatientsDoubleEntries: dealing with [" + name + " - " + primary + " - " + birthdate + "]");

                sql = "SELECT DISTINCT patient.*, personidentifier.*, personIdentifier.value FROM Patient"
                    + " LEFT JOIN personidentifier USING (patientI) WHERE patient.patientI in"
                    + " (SELECT patientI FROM patient LEFT JOIN personidentifier USING (patientI) WHERE name "
                    + (name != null ? ("LIKE " + util_2.Quote(lorratec.util.StringUtilities.replace(name, " ", "_"))) : "IS NULL")
                    + " AND value " + util_2.QuotePlusOperator(primary)
                    + " AND issuerOid " + util_2.QuotePlusOperator(oid)
                    + " AND birthDate " + util_2.QuotePlusOperator(birthdate)
                    + ");";
                ResultSet rsPat = dbInterface.executeQuery(sql);
                int patientI;
                TreeMap<Integer, Patient> patients = new TreeMap<Integer, Patient>();
                Patient patient;
                Issuer local = IssuerManager.getInstance().getLocal();
                Issuer temp = IssuerManager.getInstance().getTemp();

                while (rsPat.next()) {
                    patientI = rsPat.getInt("patientI");
                    patient = patients.get(patientI);
                    if (patient == null) {
                        patient = new Patient(rsPat.getString("name"), 
                            util_2.getCalendarFromString(rsPat.getString("birthdate"), 0));
                            
                        patients.put(patientI, patient);
                        patient.setPatientI(patientI);
                        patient.setBirthPlace(rsPat.getString("birthPlace"));
                        patient.setVipStatus((rsPat.getInt("vipStatus") == 1));
                        patient.setStatus(rsPat.getInt("status"));
                        patient.setSex(rsPat.getString("sex"));
                    }

                    IdType idType;
                    String issuerName = rsPat.getString("issuerName");

                    String issuerOid = rsPat.getString("issuerOid");
                    idType = IdType.SECONDARY;

                    Issuer identifierIssuer = new Issuer(null, issuerName, issuerOid);
                    if (issuerOid != null) {
                        if (Issuer.compare(local, identifierIssuer) || Issuer.compare(temp, identifierIssuer)) {
                            idType = IdType.PRIMARY;
                        }
                    }

                    PersonIdentifier pid = new PersonIdentifier(idType, rsPat.getString("value"), issuerName, issuerOid, rsPat.getString("typeCode"));

                    patient.addId(pid);
                }
                rsPat.close();

                // Merges patients data
                patient = null;
                List<String> listOfPatientIToRemove = new ArrayList<String>();

                if (!patients.isEmpty()) {
                    patient = mergePatientData(patients);
                    listOfPatientIToRemove.addAll(patients.keySet().stream().map(Object::toString).collect(Collectors.toSet()));

                    if (patient == null) {
                        LOGGER.error("Unable to merge patient with patientI {}", listOfPatientIToRemove);
                        continue;
                    } else {
                        // Keeps the merged patient (its patientI is used to update the MMel)
                        listOfPatientIToRemove.remove(String.valueOf(patient.getPatientI()));
                    }
                }

                if (patient == null) {
                    LOGGER.error("Impossible to find the patients ");
                    continue;
                } else if (listOfPatientIToRemove.isEmpty()) {
                    LOGGER.error("Impossible to find the patients corresponding to [" + name + " - " + primary + " - " + birthdate + "]. This situation should never happen !!");
                    continue;
                }

                String patientIs = "";
                for (String s : listOfPatientIToRemove) {
                    patientIs += s + ",";
                }
                patientIs = patientIs.substring(0, patientIs.length() - 1);

                // Links all MMel to the kept patient
                dbInterface.executeUpdate("UPDATE MMel SET patientI=" + patient.getPatientI() + " WHERE patientI IN (" + patientIs + ");");
                // Updates the kept patient entry with the merged data
                String sqlUpdate = "";
                if (StringUtils.isNotEmpty(patient.getName())) {
                    sqlUpdate += "name = " + util_2.Quote(patient.getName()) + ",";
                }
                if ((patient.getSex() != null) && StringUtils.isNotEmpty(patient.getSex().toString())) {
                    sqlUpdate += "sex = '" + patient.getSex().getDicomEquivalent() + "',";
                }
                if (patient.getStatus() > 0) {
                    sqlUpdate += "status=" + patient.getStatus() + ",";
                }
                if (patient.getVipStatus()) {
                    sqlUpdate += "vipStatus=1,";
                }
                if (StringUtils.isNotEmpty(patient.getBirthPlace())) {
                    sqlUpdate += "birthPlace=" + util_2.trimAndQuote(patient.getBirthPlace()) + ",";
                }
                if (!sqlUpdate.isEmpty()) {
                    dbInterface.executeUpdate("UPDATE Patient SET " + sqlUpdate.substring(0, sqlUpdate.length() - 1) + " WHERE patientI=" + patient.getPatientI() + ";");
                }

                // Removes the other patients
                dbInterface.executeUpdate("DELETE FROM Patient WHERE patientI IN (" + patientIs + ");");
                dbInterface.executeUpdate("DELETE FROM personidentifier WHERE patientI IN (" + patientIs + ");");
                
                // Updates the person identifiers data
                for (PersonIdentifier identifier : (patient.getPersonIdentifiers()).getAllIdentifiers()) {
                    LorratecSqlHelper.updatePersonIdentifier(dbInterface, identifier, patient.getPatientI());
                }
                nbRemoved += listOfPatientIToRemove.size();
            }

            rs.close();

            return nbRemoved;
        } catch (Throwable t) {
            LOGGER.error("Impossible to remove patients double entries", t);
            return -1;
        }
    }

    /**
     * Merges the data of the duplicated patient in order to finalize the patient before deleting the other entries.
     * If an error is found during this merge, returns null and the patient should not be merged.
     *
     * @param duplicates the duplicate patients
     * @return the merged patient or null if the patient should not be merged
     */
    private static Patient mergePatientData(TreeMap<Integer, Patient> duplicates) {
    	Patient result = new Patient();
    	List<String> names = new ArrayList<>();
    	int status = 0;
    	boolean vipStatus = false;
    	PersonIdentifiers personIdentifiers = null;
        
    	for (Patient patient : duplicates.values()) {
    		if (personIdentifiers == null) {
    			personIdentifiers = patient.getPersonIdentifiers();
    		} else {
    			personIdentifiers = completePersonIdentifiersToRemoveDuplicates(personIdentifiers, patient.getPersonIdentifiers());
    			if (personIdentifiers == null) {
                	LOGGER.warn("Remove patients double entries aborted: PatientI = {}", duplicates.keySet());
                	return null;
    			}
            }
            
            if ((patient.getSex() != null) && StringUtils.isNotEmpty(patient.getSex().toString())) {
                if ((result.getSex() == null) || StringUtils.isEmpty(result.getSex().toString())) {
                    result.setSex(patient.getSex());
                } else if ((!patient.getSex().equals(Person.PersonSex.UNKNOWN))) {
                    if (result.getSex().equals(Person.PersonSex.UNKNOWN)) {
                        result.setSex(patient.getSex());
                    } else if (!patient.getSex().equals(result.getSex())) {
                        LOGGER.warn("Different sexes have been found for a duplicate patient {} and {}", patient.getSex(), result.getSex());
                        LOGGER.warn("Remove patients double entries aborted: PatientI = {}", duplicates.keySet());
                        return null;
                    }
                }
            }
            
            if (!names.contains(patient.getName())) {
            	names.add(patient.getName());
            }
            if (patient.getStatus() > status) {
            	status = patient.getStatus();
            }
            if (!vipStatus && patient.getVipStatus()) {
            	vipStatus = true;
            }
            if (StringUtils.isEmpty(result.getBirthPlace()) && StringUtils.isNotEmpty(patient.getBirthPlace())) {
            	result.setBirthPlace(patient.getBirthPlace());
            }
    	}

		// Finds the best name
		String name = StringUtilities.getBestName(names, "^-',");
    	
    	result.setName(name);
        result.setVipStatus(vipStatus);
        result.setStatus(status);
        result.setPersonIdentifiers(personIdentifiers);
        result.setPatientI(duplicates.lastKey());
        
        return result;
    }
    
    /**
     * Completes the person identifiers before merging patients in order to remove duplicates.
     * If the two identifiers have two patient IDs from the same issuer and those have different numbers, null is returned as it should not we treated.
     *
     * @param identifiers the identifiers to complete
     * @param toAdd the identifiers to add
     * @return the completed identifiers or null if the identifiers could not be treated
     */
    private static PersonIdentifiers completePersonIdentifiersToRemoveDuplicates(PersonIdentifiers identifiers, PersonIdentifiers toAdd) {
    	PersonIdentifiers result = identifiers.clone();
    	
    	for (PersonIdentifier identifier : toAdd.getOtherPatientIds()) {
    		PersonIdentifier id = result.getIdentifierFromIssuer(identifier.getIssuerObject());

    		if (id != null) {
    			if (!id.getValue().equals(identifier.getValue())) {
    				LOGGER.warn("Unable to merge patients: Two patients with the same local ID have an ID with different values {} and {}", identifier, id);
    				return null;
    			}
			} else {
    			result.addOtherPatientId(identifier);
    		}
    	}
    	
    	return result;
    }

    private static int countCharOccurenceInString(String str, char c) {
        int pos;
        int nbr = 0;
        while (str != null) {
            pos = str.indexOf(c);
            if (pos != -1) {
                nbr++;
                if (pos < str.length()) {
                    str = str.substring(pos + 1);
                } else {
                    str = null;
                }
            } else {
                str = null;
            }
        }
        return nbr;
    }

    /**
     * Pings the database connection to keep it alive. Errors are logged.
     */
    public void pingSqlConnection() {
        try {
            if (mLorratecSQL != null) {
                mLorratecSQL.executeQuery("SELECT 1;");
            }
        } catch (Throwable t) {
        	LOGGER.error("impossible to ping the database : " + t.getMessage());
        }
    }

    /**
     * Back up the Jena TDB
     *
     * @return error message, empty if none
     */
    public String backupTDB() {
    	StringBuilder errorSb = new StringBuilder();

    	try {

            // Disables incoming connections while backup
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason("TDB BACKUP");

            // Gets the database configuration path
            String configPath = thisLorratecApplication.getProperties("localSQLConfigPath");
            if ((configPath == null) || configPath.isEmpty()) {
                configPath = thisLorratecApplication.getProperties("localCfgPath");
            }

            // Reads the triplestore path from the configuration file
            (new ConfigurationFile(new File(configPath + "/database.properties"))).load(new ConfigurationFileCommon.IConfigurationFileListener() {

                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException {
                    if ((prop != null) && 
                    	"measuresStorePath".equals(prop.getName()) && 
                    	prop.getValue() != null) {
                        tdbDatabasePath = prop.getValue();
                        return true;
                    }
                    return false;
                }
            });

            if ((tdbDatabasePath == null) || tdbDatabasePath.isEmpty()) {
                return "Unable to find triplestore database path from database.properties";
            }

            LOGGER.info("============ BACKUP OF JENA TRIPLESTORE [" + tdbDatabasePath + "]");

            // Check and create the backup folder
            File jenaBackupDir = new File(FileUtilities.convertPathToSlash(backupPaths.getBackupPath() + File.separator + "JenaBackup"));
            if (!jenaBackupDir.exists()) {
                jenaBackupDir.mkdirs();
            }
            // Clean the temp folder to backup the Jena DB
            String jenaTempPath = FileUtilities.convertPathToSlash(backupPaths.getBackupPath() + File.separator + "JenaBackup" + File.separator + "Temp");
            FileUtilities.deleteDir(jenaTempPath, false, true);
            File jenaTempDir = new File(jenaTempPath);
            jenaTempDir.mkdirs();

            // Make the Jena Backup
            File backupFile = new File(jenaTempPath + File.separator + "backup.nq");
            TDBBackup.backup(Location.create(tdbDatabasePath), backupFile.getPath());
            // Zip the file
            zipFile(backupFile);

            // Copy last backup to yesterday backup
            if (jenaBackupDir.exists()) {
                try {
                    File yesterday = new File(jenaBackupDir.getPath() + File.separator + "yesterday");

                    if (!yesterday.exists()) {
                        yesterday.mkdirs();
                    }

                    FileUtilities.copyDir(jenaBackupDir.getPath(), yesterday.getPath(), false);
                    FileUtilities.deleteDir(jenaBackupDir.getPath(), false, true);

                } catch (Exception e) {
                	String error = "DBmaintenance.backup: impossible to rename directory ["
                		+ jenaBackupDir.getPath() + "] to [ " + jenaBackupDir.getPath()
                		+ File.separator + "yesterday]";
                	errorSb.append(error);
                    LOGGER.error(error);
                }
            }

            // Copy today backup
            try {
                FileUtilities.copyDir(jenaTempPath, jenaBackupDir.getPath(), false);

                // Delete eventual nquads files
                File[] nquadsFiles = jenaBackupDir.listFiles(new NquadsFileFilter());
                for (File fileToDelete : nquadsFiles) {
                    FileUtilities.deleteFileAndRetry(fileToDelete, 0, 1);
                }

                FileUtilities.deleteDir(jenaTempPath, false, false);
            } catch (Throwable e) {
                String error = "DBmaintenance.backup: impossible to rename directory [" + jenaTempPath + "] to [" + jenaBackupDir.getPath() + "]";
                errorSb.append(error);
                LOGGER.error(error);
            }

            LOGGER.info("============ BACKUP OF JENA TRIPLESTORE FINISHED");
        } catch (Exception e) {
            errorSb.append("An error occured while processing Jena TDB Backup: " + e.getMessage());
        } finally {
            thisLorratecApplication.removeRefuseIncomingConnectionsReason("TDB BACKUP");
        }

        return errorSb.toString();
    }
}
