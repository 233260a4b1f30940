/*
 * Runs a single RMI-exported worklist database server. It stores incoming worklist files in a SQL
 * database through an inner storer, copies their raw files into reader/yyyymm backup directories,
 * and forwards them to servers set up for worklist synchronization. getInstance builds the object
 * only when both worklist config files exist, and binds it under "WorklistDB" only when the
 * database already holds a 'worklists' table. Remote callers go through execute, which dispatches
 * add, query and meta-info messages. Local code uses the storer, the maintenance methods (backup,
 * optimize, purge, reload from backup files) and Swing actions that show, delete or forward a
 * stored worklist, all sharing the tSql connection made in the constructor.
 */
package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ProgressMonitor;

import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.db.DBmaintenance;
import lorratec.db.DatabaseWorklistPropertiesReader;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.LorratecWkDbSql;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.entity.tmwkl.WorklistOnlineInfoGroup;
import lorratec.generic.IRefuseIncomingConnectionsListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.interfaces.WorklistDbServerInterface;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.AddWorklistMessage;
import lorratec.service.interfaces.AddWorklistReturnMessage;
import lorratec.service.interfaces.GetWorklistMetaInfoMessage;
import lorratec.service.interfaces.GetWorklistMetaInfoResultMessage;
import lorratec.service.interfaces.QueryWorklistAnswerMessage;
import lorratec.service.interfaces.QueryWorklistMessage;
import lorratec.service.interfaces.QueryWorklistMessageTmSerializer;
import lorratec.util.ArrayUtilities;
import lorratec.util.CalendarUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.charset.Charsets;
import lorratec.worklist.StudyUIDManager;
import lorratec.worklist.TmWkDbRequest;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistListener;
import lorratec.worklist.WorklistStorer;

// by default, if message is not a Worklist Db Message, its method execute must return null
public class WorklistDbServer extends UnicastRemoteObject
        implements WorklistDbServerInterface, IRefuseIncomingConnectionsListener {

    /**
     * Worklist events go to the category logger; the default logger below is used for the
     * backup-finished message alone.
     */
    private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Set only by getInstance; getRunningInstance reads it without ever creating it.
     */
    private static WorklistDbServer instance = null;
    /**
     * Read from the application profile in the constructor; it stays 0 when that lookup throws,
     * and registerRMIServer then skips all registry work.
     */
    private int port;
    private LorratecWkDbSql tSql;
    WorklistStorer storer;
    /**
     * Tri-state start decision shared by all calls: null means undecided. FALSE is cached when the
     * config files are missing, export fails or the table check fails. TRUE is cached only when
     * the 'worklists' table is found. Once set, getInstance stops trying to build a server.
     */
    private static Boolean mustStart = null;
    /**
     * May be null (a warning is logged); it is handed unchanged to WorklistData.createFromFile and
     * Charsets.getCharset whenever worklist files are read.
     */
    private final String worklistEncoding;

    public static WorklistDbServer getInstance() {
        if (instance == null && mustStart == null) {
            // Falls back to the general config path when the SQL-specific one is unset or empty.
            String cfgPath = thisLorratecApplication.getProperties("localSQLConfigPath");
            if (cfgPath == null || cfgPath.isEmpty()) cfgPath = thisLorratecApplication.getProperties("localCfgPath");
            // Both the .dat and the .properties file must exist in that directory; if either is
            // missing, the decision is cached as FALSE and no server is ever built.
            if (!(new File(cfgPath, "databaseWorklist.dat").exists() && new File(cfgPath, "databaseWorklist.properties").exists())) {
                mustStart = Boolean.FALSE;
                return null;
            }
            try {
                instance = new WorklistDbServer();
                // The instance is kept and returned even when mustStart() says no; it is then
                // simply not bound in the registry.
                if (instance.mustStart()) {
                    instance.registerRMIServer();
                }
            } catch (RemoteException e) {
                WORKLIST_LOGGER.error("Impossible to start Worklist DB Server", e);
                mustStart = Boolean.FALSE;
                return null;
            }
            // Registered whether or not binding happened, so a later
            // unsetRefuseIncomingConnections call binds "WorklistDB" even for a server that was
            // not bound at start.
            thisLorratecApplication.addRefuseIncomingConnectionsListener(instance);
        }
        return instance;
    }

    public static WorklistDbServer getRunningInstance() {
        return instance;
    }

    /**
     * Port and SQL setup errors are logged and swallowed, so construction always reaches the
     * storer setup. The server may end up with port 0 or a tSql that never connected; mustStart()
     * later rejects an unconnected tSql.
     */
    public WorklistDbServer() throws RemoteException {
        super();
        try {
            this.port = ((entityProfile) thisLorratecApplication.getProfile()).getPort();
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Port used for Worklist DB server are not well defined");
        }

        try {
            // The SQL helper receives this server, so it exists before init() connects and before
            // the storer is created.
            tSql = new LorratecWkDbSql(this);
            tSql.init();
        } catch (Exception e) {
            WORKLIST_LOGGER.error("Problem while initializing WorklistDbServer", e);
        }

        // Listener properties are loaded before the storer is constructed.
        WorklistListener.loadProperties();

        storer = new Storer();
        worklistEncoding = thisLorratecApplication.getProperties("wkFileEncoding", null);
        if (worklistEncoding == null) {
            WORKLIST_LOGGER.warn("'wkFileEncoding' property is null. A default encoding will be used, but you should specify the encoding of the worklist files.");
        }
    }

    private LorratecWkDbSql getLorratecSql() {
        return tSql;
    }

    public WorklistStorer getWorklistStorer() {
        return storer;
    }

    /**
     * Storer bound to this server: it writes parsed worklists through tSql and writes backup
     * copies through storeWorklistFileInDirectory, so it works only on a fully constructed outer
     * instance.
     */
    private class Storer extends WorklistStorer {

        public Storer() {
            super();
        }

        /**
         * A generated study UID is pushed into worklistData before storing, so the stored record
         * and the backed-up file agree. Backup and forwarding run only when the database store
         * reports success and there is file data to keep.
         */
        public void addWkObject(WkObject wko, WorklistData worklistData) {
            String newStudyUID = addStudyUID(wko);
            if (newStudyUID != null && worklistData != null) {
                worklistData.setNewStudyUID(newStudyUID);
            }

            if (tSql.storeWorklist(wko, worklistData)) {
                // backup
                // forward
                if (worklistData != null) {
                    backupDataAndForward(wko, worklistData);
                }
            }
            if (WORKLIST_LOGGER.isDebugEnabled())
                WORKLIST_LOGGER.debug("STORED:" + wko.toString());
        }

        /**
         * Returns the newly generated UID, or null when the object already had one, when
         * 'studyUIDFile' is empty, or when both generators fail. In that last case the object is
         * stored without a UID.
         */
        private String addStudyUID(WkObject wko) {
            String ret;
            String baseUID = wko.getStudyUID();
            String newStudyUID = null;
            if (((baseUID == null) || baseUID.isEmpty()) && !thisLorratecApplication.getProperties("studyUIDFile").isEmpty()) {

                // With studyIUID-based identification a generated UID could not identify the
                // worklist, so the whole add is aborted with an exception instead.
                if ("studyIUID".equalsIgnoreCase(thisLorratecApplication.getProperties("worklistIdentification"))) {
                    ret = "WKManager.addWkObject: If identification is based on studyIUID, the studyIUID must be present in the worklist. See property 'worklistIdentification'";
                    WORKLIST_LOGGER.error("If identification is based on studyIUID, the studyIUID must be present in the worklist. See property 'worklistIdentification'");
                    throw new IllegalStateException(ret);
                }

                try {
                    newStudyUID = StudyUIDManager.getManager().getStudyUID(wko.getAccessionNumber());
                    wko.setStudyUID(newStudyUID);
                } catch (Throwable t) {
                    WORKLIST_LOGGER.error("problem --> generating new unsaved StudyUID", t);
                    // Second attempt uses the static generator when the manager fails; its errors
                    // are only logged.
                    try {
                        newStudyUID = StudyUIDManager.getNewStudyInstanceUID(wko.getAccessionNumber());
                        wko.setStudyUID(newStudyUID);
                    } catch (Throwable t2) {
                        WORKLIST_LOGGER.error("problem when generating new unsaved StudyUID", t2);
                    }
                }
            }
            return newStudyUID;
        }

        /*
        saves worklist file into the backup directory (unless worklistData already has a backupUrl)
        and forwards it to the synchronized servers when required
         */
        private void backupDataAndForward(WkObject wko, WorklistData worklistData) {
            // backup
            try {
                // When the primary identifier is temporary, the file content is replaced by the
                // serialized object before the backup is written. The backup then holds the
                // object's current fields rather than the received text.
                PersonIdentifiers personIdentifiers = wko.getPersonIdentifiers();
                if (personIdentifiers != null && personIdentifiers.getPrimaryIdentifier() != null &&
                        personIdentifiers.getPrimaryIdentifier().isTemporary()) {
                    worklistData.setFileContents(wko.serializeToString());
                }
                // A non-null backup URL means the file already sits on disk (reload sets it to the
                // file itself), so no second copy is made and that path is recorded as is.
                String url = worklistData.getBackupUrl();
                if (url == null) {
                    url = storeWorklistFileInDirectory(worklistData, tSql.getWorklistStorageInfo().getWorklistsBackupPath());
                }
                // The stored file URL is updated by the CRC of the data.
                tSql.updateWorklistFileUrl(worklistData.computeCrc(), url);
            } catch (IOException e) {
                WORKLIST_LOGGER.error("Impossible to addWkObject into file system: " + wko, e);
            }

            // The flag is set for files arriving through the remote addWorklist message. The
            // description sent with them has the form "name - modality - study date".
            if (worklistData.isMustPropagateWorklists()) {
                Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizeWorklistsServers();
                if (!remoteServers.isEmpty()) {
                    Vector<String> addresses = new Vector<>();
                    String worklistDescription = wko.getPatientName() + " - " + wko.getModality() + " - " + util_2.getStringFromDateCalendar(wko.getStudyDateAndTime(), 0);
                    for (RemoteServer srv : remoteServers) {
                        addresses.addElement(srv.getLorratecName());
                    }
                    routingDm.getDefaultRoutingDm().sendWorklists(addresses, worklistData, worklistDescription);
                }
            }
        }

        public boolean checkIfExistsInDB(String fileName, long crc) {
            return tSql.checkIfExistsInDB(fileName, crc);
        }

        public void handleDeleteWko(WkObject wko, WorklistData data) {
            // deleteYoungerOnly and deleteByRoom come from WorklistStorer. Backup and forwarding
            // of the delete file happen only when at least one row was removed.
            if (tSql.deleteFromWorklist(wko, data, deleteYoungerOnly, deleteByRoom) > 0) {
                if (data != null) {
                    backupDataAndForward(wko, data);
                }
            }

            if (WORKLIST_LOGGER.isDebugEnabled())
                WORKLIST_LOGGER.debug("DELETED:" + wko.toString());
        }

        public void handleUpdateWko(WkObject wko, WorklistData data) {
            // A count of zero or less means nothing matched, so the update is turned into an add.
            // That add does its own backup and forwarding, hence the else branch.
            if (tSql.updateFromWorklist(wko, data) <= 0) {
                WORKLIST_LOGGER.info("No worklist found for update, creating a new one");
                addWkObject(wko, data);
            } else {
                backupDataAndForward(wko, data);
                if (WORKLIST_LOGGER.isDebugEnabled())
                    WORKLIST_LOGGER.debug("UPDATED:" + wko.toString());
            }
        }

        /**
         * Never deletes anything: it copies the file into the erroneous-worklists directory and
         * returns true. It returns false when storage info is missing or any step throws.
         */
        public boolean deleteOnDisk(WorklistData data, WorklistListener.DeletePolicy deleteIfError) {
            try {
                DatabaseWorklistPropertiesReader.WorklistStorageInfo worklistStorageInfo = tSql.getWorklistStorageInfo();
                if (worklistStorageInfo == null) return false;
                File erroneousWorklistsPath = worklistStorageInfo.getErroneousWorklistsPath();
                storeWorklistFileInDirectory(data, erroneousWorklistsPath.getPath());
                return true;
            } catch (Throwable e) {
                WORKLIST_LOGGER.error("impossible to store errorenous worklist [" + data.getFileName() + "]");
                return false;
            }
        }

        public boolean deleteFromDB(WkObject wko, WorklistData data) {
            return tSql.deleteWorklistFromDB(wko);
        }
    }

    /**
     * Returns false when the storer is invalid or registration throws. It returns true when port
     * is 0 or less even though nothing was bound.
     */
    private boolean registerRMIServer() {
        try {
            if (!storer.isValid()) return false;

            // Register with the RMI registry service
            if (port > 0) {
                // Start RMI service, failures are ignored
                try {
                    RemoteServiceServerManager.startRMIService();
                } catch (Exception e) { }

                // While the application refuses connections, binding is skipped;
                // unsetRefuseIncomingConnections binds the same name later.
                if (!thisLorratecApplication.isRefuseIncomingConnections()) {
                    thisLorratecApplication.getRegistry().bind("WorklistDB", this); // Bind this WorklistDB to the specified name in the rmiregistry
                }
                WORKLIST_LOGGER.info("Binding WorklistDB");
                // Logs every name now in the registry, joined with ";".
                WORKLIST_LOGGER.info("after registering WorklistDB: services = " + ArrayUtilities.toString(thisLorratecApplication.getRegistry().list(), ";"));
            }
            return true;
        } catch (StubNotFoundException e) {
            WORKLIST_LOGGER.error("You forgot to compile the stubs!");
            return false;
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Error in registry start", e);
            return false;
        }
    }

    /**
     * Stores the worklist file in a yyyymm sub directory of the reader directory under the given base path.
     *
     * @param worklistData
     * @param worklistsBackupPath
     * @return String value returned by the creation of the file
     * @throws IOException
     */
    public String storeWorklistFileInDirectory(WorklistData worklistData, String worklistsBackupPath) throws IOException {
        // Target path is base/readerKey/yyyymm, where the reader key comes from the file's reader,
        // type and format. Calendar.MONTH is zero-based, so a March file gives month 2+1=3, padded
        // to "03" and appended to the four-digit year. The returned string is whatever createFile
        // returns, which callers store as the file URL.
        File wkBackupDirectory = null;
        try {
            Calendar fileDate = worklistData.getFileDate();
            String yyyymm = fileDate.get(Calendar.YEAR) + util_2.zeroPrepend(fileDate.get(Calendar.MONTH) + 1, 2);
            wkBackupDirectory = new File(new File(worklistsBackupPath,
                    storer.getReaderKeyFromConfig(worklistData.getFileReader(), worklistData.getFileType(), worklistData.getFileFormat())),
                    yyyymm);
            // An existing directory is reused. mkdirs returning false on a missing directory is
            // turned into an IOException.
            if (!wkBackupDirectory.exists() && !wkBackupDirectory.mkdirs()) {
                throw new IOException("Impossible to create worklist backup directory [" + wkBackupDirectory + "]");
            }
        return worklistData.createFile(wkBackupDirectory);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException("Impossible to store worklist [" + worklistData.getFileName() + "] into directory [" + wkBackupDirectory + "]: " + t.toString());
        }
    }

    public String toString() {
        return "Worklist DB Server / Port listening : " + port;
    }

    /**
     * Dispatches on the message's runtime type in this order. The TmSerializer query variant asks
     * for results wrapped in WkObjectSerialize.
     */
    public WorklistDbMessage execute(WorklistDbMessage argument) throws RemoteException {
        if (argument instanceof AddWorklistMessage) {
            return addWorklist((AddWorklistMessage) argument);
        } else if (argument instanceof QueryWorklistMessage) {
            return queryWorklist(((QueryWorklistMessage) argument).getRequest(), false);
        } else if (argument instanceof QueryWorklistMessageTmSerializer) {
            return queryWorklist(((QueryWorklistMessageTmSerializer) argument).getRequest(), true);
        } else if (argument instanceof GetWorklistMetaInfoMessage) {
            return getMetaInfoMessage((GetWorklistMetaInfoMessage) argument);
        }
        return null;
    }

    private GetWorklistMetaInfoResultMessage getMetaInfoMessage(GetWorklistMetaInfoMessage argument) {
        return new GetWorklistMetaInfoResultMessage(getWorklistMetaInfo());
    }

    /**
     * Builds the meta-info from the rooms and modalities currently known to tSql.
     */
    public WorklistStorer.WorklistMetaInfo getWorklistMetaInfo() {
        return new WorklistStorer.WorklistMetaInfo(
                tSql.getRooms(),
                tSql.getModalities());
    }

    /**
     * Throws RemoteException when the application refuses connections or storage reports full
     * disks. Any other failure, or a null list from findWorklists, yields an answer holding null
     * instead of an exception.
     */
    private QueryWorklistAnswerMessage queryWorklist(TmWkDbRequest request, boolean advancedSerializationForWkObject) throws RemoteException {
        if (thisLorratecApplication.isRefuseIncomingConnections() || Storage.isFull_RefuseNewDocs() || Storage.isBufferDiskFull()) {
            throw new RemoteException("Refuse incoming connections");
        }

        try {
            final Vector<WkObject> worklists = findWorklists(request, advancedSerializationForWkObject);
            if (worklists != null) {
                final QueryWorklistAnswerMessage answer = new QueryWorklistAnswerMessage(worklists);
                return answer;
            }
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Problem when queryWorklist(" + (request == null ? "NULL argu" : request));
        }
        return new QueryWorklistAnswerMessage(null);
    }

    /**
     * With advancedSerialization each result is wrapped in WkObjectSerialize and collected into a
     * new Vector. Otherwise the SQL result is returned directly. Errors are logged and give null.
     */
    public Vector<WkObject> findWorklists(TmWkDbRequest request, boolean advancedSerialization) {
        try {
            if (advancedSerialization) {
                return tSql.getWorklists(request).stream().map(WkObjectSerialize::new).collect(Collectors.toCollection(Vector::new));
            }
            return tSql.getWorklists(request);
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Problem while finding " + request, e);
        }
        return null;
    }

    @Deprecated
    public Vector<WkObject> findWorklists(TmWkDbRequest request) {
        return findWorklists(request, false);
    }

    /**
     * A null list is rejected. Every file is flagged for propagation and handed to the storer one
     * by one, and the reply reports success whatever each handleFile call returned.
     */
    private WorklistDbMessage addWorklist(AddWorklistMessage argument) {
        List<WorklistData> worklists = argument.getData();
        if (worklists == null) {
            return new AddWorklistReturnMessage(false, "file names and file contents must be not empty and have the same size");
        }
        for (WorklistData data : worklists) {
            data.setMustPropagateWorklists(true);
            storer.handleFile(data);
        }
        return new AddWorklistReturnMessage(true, (Hashtable) null);
    }

    /**
     * Unlike the remote path, the propagation flag is left as the caller set it.
     */
    public boolean addWorklist(WorklistData data) {
        return storer.handleFile(data);
    }

    /**
     * A cached decision is returned at once. A missing or unconnected tSql returns false without
     * caching, so a later call can check again.
     */
    private boolean mustStart() {
        if (mustStart != null) {
            return mustStart;
        }
        if (tSql == null || !tSql.isConnected()) return false;
        ResultSet rs = null;
        try {
            // MySQL-style table check: for a database named wk the filtered column is
            // Tables_in_wk, and any row means the table exists.
            rs = tSql.executeQuery("SHOW TABLES WHERE Tables_in_" + tSql.getConnectionInfo().getDatabaseName() + "='worklists';");
            if (rs.next()) {
                mustStart = Boolean.TRUE;
            } else {
                mustStart = Boolean.FALSE;
            }
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Problem while starting", e);
            mustStart = Boolean.FALSE;
        } finally {
            try {
                // Closing the statement also closes its result set, under JDBC rules.
                if (rs != null && rs.getStatement() != null) rs.getStatement().close();
            } catch (SQLException e) {
            }
        }
        return mustStart;
    }

    public String getBackupPath() {
        // Each link of the chain may be null; any null gives a null path.
        if (tSql != null && tSql.getWorklistStorageInfo() != null && tSql.getWorklistStorageInfo().getDbBackupPath() != null) {
            return tSql.getWorklistStorageInfo().getDbBackupPath().getBackupPath();
        }
        return null;
    }

    /**
     * Runs the table backup only when worklistFiles has rows. A count of 0 or the -1 error value
     * skips it. Returns null on success or skip, else the error text; the finished message is
     * logged in every case.
     */
    public String backupDB() {
        String errorMessage = null;
        if (getNbWorklistFiles() > 0) {
            errorMessage = DBmaintenance.getInstance().backupDbTables(DBmaintenance.getlistOfWorklistDbTables(), tSql.getConnectionInfo().getDatabaseName(), tSql.getWorklistStorageInfo().getDbBackupPath(), tSql);
        }
        LOGGER.info("============ BACKUP OF DATABASE FINISHED");
        if (errorMessage != null && !errorMessage.isEmpty()) {
            WORKLIST_LOGGER.error("Problem while backuping DB :" + errorMessage);
            return errorMessage;
        }
        return null;
    }

    /**
     * Returns the row count of worklistFiles, or -1 when the query fails or returns no row.
     */
    private long getNbWorklistFiles() {
        ResultSet rs = null;
        try {
            rs = tSql.executeQuery("SELECT count(*) from worklistFiles;");
            if (!rs.next()) return -1;
            return rs.getLong(1);
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Problem while getting NbWorklistFiles", e);
            return -1;
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) rs.getStatement().close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * A refuse-incoming-connections reason is registered for the duration and removed in finally,
     * even on exceptions. Both calls must use the same label string. Returns null on success, else
     * the error text.
     */
    public String optimizeTables(boolean onlyAnalyze) {
        String errorMessage;
        try {
            thisLorratecApplication.addNewRefuseIncomingConnectionsReason("Worklist DB backup");
            errorMessage = DBmaintenance.getInstance().optimizeTables(tSql, "WORKLIST DB");
            if (errorMessage == null || errorMessage.isEmpty()) return null;
            WORKLIST_LOGGER.error("Problem while optimizing tables: " + errorMessage);
            return errorMessage;
        } catch (Throwable t) {
            WORKLIST_LOGGER.error("Problem while optimizing tables", t);
            return t.toString();
        } finally {
            thisLorratecApplication.removeRefuseIncomingConnectionsReason("Worklist DB backup");
        }
    }

    public void reload(Component parent) {
        // Runs in the background: it empties both worklist tables, then replays every backed-up
        // file through the storer. If emptying fails, the reload is dropped so that no file is
        // stored twice.
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // Empty tables
                try {
                    tSql.executeUpdate("DELETE FROM worklists");
                    tSql.executeUpdate("DELETE FROM worklistFiles");
                } catch (SQLException e) {
                    return null;
                } catch (NoDBconnectionException e) {
                    return null;
                }
                // Reload tables
                String path = tSql.getWorklistStorageInfo().getWorklistsBackupPath();
                File directory = new File(path);
                File[] readerDirectories = directory.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                });
                // listFiles gives null when the backup path is missing or unreadable.
                if (readerDirectories == null) return null;
                for (File readerDir : readerDirectories) {
                    // The directory name is the reader key written by
                    // storeWorklistFileInDirectory; it is turned back into the reader, type and
                    // format strings set on each file below.
                    String[] reader = storer.getReaderConfigFromKey(readerDir.getName());
                    List<File> files = new ArrayList<>();

                    FileUtilities.findAllFiles(readerDir, files);

                    String note = "Reloading worklist files";
                    ProgressMonitor monitor = new ProgressMonitor(parent, note, " ", 0, files.size()-1);
                    monitor.setMillisToDecideToPopup(0);

                    // Oldest files first by modification time, so later updates and deletes are
                    // replayed after the files they change.
                    Collections.sort(files, new Comparator<File>() {
                        public int compare(File o1, File o2) {
                            return Long.compare(o1.lastModified(), o2.lastModified());
                        }
                    });

                    int i = 0;
                    for (File file : files) {
                        if(monitor.isCanceled()) break;
                        WorklistData data = WorklistData.createFromFile(file, worklistEncoding);
                        data.setFileReader(reader[0]);
                        data.setFileType(reader[1]);
                        data.setFileFormat(reader[2]);
                        // Pointing the backup URL at the file itself makes the storer record that
                        // path rather than copy the file again.
                        data.setBackupUrl(file.getAbsolutePath());
                        storer.handleFile(data);

                        monitor.setProgress(i++);
                        monitor.setNote(note+" ("+(i+1)+" / "+files.size()+")");
                    }
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Menu action that shows the raw files stored for one worklist id in a dialog.
     */
    public static class OpenWorklistFileAction extends AbstractAction {
        private final int wkI;
        private Frame parentFrame;

        public OpenWorklistFileAction(int wkI, Frame parentFrame) {
            super(Language.translate("Open worklist file(s)"));
            this.wkI = wkI;
            this.parentFrame=parentFrame;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                String filesContent = getInstance().getFilesContentForWkI(wkI);
                if (filesContent == null || filesContent.isEmpty()) {
                    // An empty or null result disables the action for later use, but the dialog is
                    // still shown this time.
                    setEnabled(false);
                }
                LorratecDialog.okCancelDialog(Language.translate("Worklist file content"),
                                             filesContent,
                                             parentFrame,
                                             0);
            } catch (Throwable e1) {
                WORKLIST_LOGGER.error("Problem while opening worklist file", e1);
            }
        }

    }

    /**
     * For each stored URL it appends a dashed header with the URL, then the file's lines. A file
     * that cannot be read gets an inline message instead of aborting. No rows gives the "NO MORE
     * FILE" text; a failed query gives null.
     */
    public String getFilesContentForWkI(int wkI) {
        ResultSet rs = null;
        String result = "";
        try {
            rs = tSql.executeQuery("SELECT url FROM worklistFiles WHERE wkI=" + wkI + ";");
            while (rs.next()) {
                String url = rs.getString("url");
                result += "----------------- " + url + " -------------------------\n";
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(url), Charsets.getCharset(worklistEncoding)));
                    // Reads lines only while the reader reports buffered data, adding a newline
                    // after each.
                    while (br.ready()) {
                        result += br.readLine() + "\n";
                    }
                    result += "\n";
                    br.close();
                } catch (Exception e) {
                    result += "Impossible to read this file";
                    WORKLIST_LOGGER.error("impossible to read file [" + url + "]", e);
                }
            }
            if (result.isEmpty()) {
                result = "----------------- NO MORE FILE -------------------------\n";
            }
            return result;
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("impossible to get files url for wkI=" + wkI, e);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) rs.getStatement().close();
            } catch (SQLException e) {
            }
        }
        return null;
    }

    public boolean deleteWorklistsOlderThan(int numberOfDays, boolean deleteFromDB, boolean deleteFiles) {
        // Returns false with no SQL helper, else the helper's own result.
        if (tSql != null) {
            return tSql.deleteWorklistsOlderThan(numberOfDays, deleteFromDB, deleteFiles);
        }
        WORKLIST_LOGGER.error("no DB connection");
        return false;
    }

    /**
     * Menu action that removes one worklist id from the database and refreshes the table only when
     * the delete succeeds.
     */
    public static class DeleteWorklistFromDBAction extends AbstractAction {

        private final int wkI;
        WorklistOnlineInfoGroup.WorklistDataTable table;

        public DeleteWorklistFromDBAction(int wkI, WorklistOnlineInfoGroup.WorklistDataTable table) {
            super(Language.translate("Delete worklist from DB"));
            this.wkI = wkI;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Reaches the outer private tSql through getInstance, which builds the server if
                // needed.
                if (getInstance().tSql.deleteWorklistFromDB(wkI)) {
                    table.refresh();
                }
            } catch (Throwable e1) {
                WORKLIST_LOGGER.error("Problem while delting worklist from db", e1);
            }
        }

    }

    /**
     * Sends each selected worklist to the single given server, one routing call per stored file.
     */
    public static class forwardWorklistAction extends AbstractAction {
        private List<WkObject> wkos;
        String remoteServerTmAddress;

        public forwardWorklistAction(List<WkObject> wkObjects, String remoteServerTmAddress) {
            super(Language.translateMessage("Forward to [{0}]", remoteServerTmAddress));
            this.wkos = wkObjects;
            this.remoteServerTmAddress = remoteServerTmAddress;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                for (WkObject wko : wkos) {
                    Vector<String> addresses = new Vector<>();
                    String worklistDescription = wko.getPatientName() + " - " + wko.getModality() + " - " + util_2.getStringFromDateCalendar(wko.getStudyDateAndTime(), 0);
                    addresses.addElement(remoteServerTmAddress);
                    forwardWorklistDataFromWko(wko, addresses, worklistDescription);
                }
            } catch (Throwable e1) {
                WORKLIST_LOGGER.error("Problem while forwarding worklist", e1);
            }
        }
    }

    /**
     * Reloads each file stored for the worklist, oldest first, then by name. It re-reads the
     * content from the file's URL and sends it with the type and format taken from the backup
     * path. Files that give no content are logged and skipped.
     */
    private static void forwardWorklistDataFromWko(WkObject wko, Vector<String> addresses, String worklistDescription) {
        String fileName = null;
        Calendar fileDate = null;
        String fileContent = null;
        ResultSet rs = null;
        try {
            rs = getInstance().getLorratecSql().executeQuery("SELECT fileName, date, url FROM worklistFiles WHERE wkI=" + wko.getInternalWkI() + " ORDER BY date, fileName;");
            while (rs.next()) {
                fileName = rs.getString("fileName");
                fileDate = CalendarUtilities.getCalendarFromString(rs.getString("date"), 0);
                String url = rs.getString("url");
                String[] typeFormat = extractTypeAndFormatFromUrl(url);
                try {
                    // Reset for each row, so a file that fails to open leaves it empty and is
                    // reported instead of sent.
                    fileContent = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(url), Charsets.getCharset(getInstance().worklistEncoding)));
                    while (br.ready()) {
                        fileContent += br.readLine() + "\n";
                    }
                    fileContent += "\n";
                    br.close();
                } catch (Exception e) {
                    WORKLIST_LOGGER.error("impossible to read file [" + url + "]", e);
                }
                if (!fileContent.isEmpty()) {
                    WorklistData wkD = new WorklistData(fileName, fileContent, fileDate);
                    // Type and format are only set when the URL could be parsed; otherwise the
                    // WorklistData keeps its defaults.
                    if (typeFormat != null) {
                        wkD.setFileType(typeFormat[0]);
                        wkD.setFileFormat(typeFormat[1]);
                    }

                    routingDm.getDefaultRoutingDm().sendWorklists(addresses, wkD, worklistDescription);
                } else {
                    WORKLIST_LOGGER.error("worklist file not found ==> impossible to forward the worklist");
                }
            }
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("impossible to get files url for wkObject " + wko, e);
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) rs.getStatement().close();
            } catch (SQLException e) {
            }
        }
    }

    /*
    @param url worklist url
    return [0]: fileType, [1]:fileFormat
     */
    private static String[] extractTypeAndFormatFromUrl(String url) {
        // Takes the path relative to the backup base and splits its leading part at the first
        // underscore. For "typeA_fmtB/sub/file" the underscore is at 5 and the slash at 10, giving
        // "typeA" and "fmtB". It returns null when there is no underscore, the path starts with
        // one, or no separator follows.
        if (url == null) return null;
        try {
            String dir = FileUtilities.getDirRelativeToBaseDir(url, getInstance().getLorratecSql().getWorklistStorageInfo().getWorklistsBackupPath());
            int index = dir.indexOf("_");
            if (index <= 0) return null;
            String[] result = new String[2];

            result[0] = dir.substring(0, index);
            int indexOfBackSlash = dir.indexOf("\\");
            int indexOfSlash = dir.indexOf("/");
            int indexOfEndOfTypeFormat = indexOfBackSlash;
            // With both separators present the nearer one wins; with only one present, that one is
            // used.
            if (indexOfEndOfTypeFormat > 0 && indexOfSlash > 0) {
                indexOfEndOfTypeFormat = Math.min(indexOfEndOfTypeFormat, indexOfSlash);
            }
            if (indexOfEndOfTypeFormat == -1) indexOfEndOfTypeFormat = indexOfSlash;

            result[1] = dir.substring(index + 1, indexOfEndOfTypeFormat);
            return result;
        } catch (Throwable t) {
            WORKLIST_LOGGER.error("impossible to extract file type and format from url [" + url + "]");
            return null;
        }
    }

    public List<WkObject> getTodaysWorklists() {
        return tSql.getTodaysWorklists();
    }

    /**
     * Unbinds the registry name used by registerRMIServer. An unbind of a name never bound just
     * logs the error.
     */
    public void setRefuseIncomingConnections() {
        try {
            thisLorratecApplication.getRegistry().unbind("WorklistDB");
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Error in unbinding 'WorklistDB'", e);
        }
    }

    /**
     * Binds the same name again; binding a name that is still bound fails and is only logged.
     */
    public void unsetRefuseIncomingConnections() {
        try {
            thisLorratecApplication.getRegistry().bind("WorklistDB", this); // Bind this WorklistDB to the specified name in the rmiregistry
        } catch (StubNotFoundException e) {
            WORKLIST_LOGGER.error("You forgot to compile the stubs!");
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Error in re-binding 'worklistDB'", e);
        }
    }

    /**
     * Runs a trivial query and closes its statement at once. Failures are logged, not thrown.
     */
    public void pingSqlConnection() {
        try {
            if (tSql != null) {
                ResultSet rs = tSql.executeQuery("SELECT 1;");
                if (rs != null && rs.getStatement() != null) rs.getStatement().close();
            }
        } catch (Throwable t) {
            WORKLIST_LOGGER.error("impossible to ping the database: " + t);
        }
    }

    public LorratecWkDbSql gettSql() {
        return tSql;
    }
}
