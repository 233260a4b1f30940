/*
 * Keeps one Lucene index directory under a configured root as the live index, and serves searchers
 * and writers for it. On construction it reads the root directory and tuning values, then loads
 * the current directory name from a properties file in that root. If there is no usable index, it
 * starts a background thread that waits for Storage and rebuilds everything. A full rebuild writes
 * into a fresh time-stamped directory through openIndexesForWriting, and closeIndexesAfterWriting
 * then promotes that directory to current. Incremental updates go through startIndexUpdate and
 * endIndexUpdate on the current writer. Older directories are then deleted by
 * deletePreviousIndexes.
 */
package lorratec.db.search.lucene;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;

import lorratec.db.DatabasePropertiesReader;
import lorratec.db.Storage;
import lorratec.db.search.lucene.analyzers.TMAnalyzerWrapper;
import lorratec.db.search.lucene.analyzers.TMPerFieldAnalyzerV2Wrapper;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.generic.ConfigurationFile;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public class IndexManager {
    /**
     * Shared logger; errors go here only when the watchdog is enabled, otherwise to
     * System_Out_Display.
     */
    private static final Logger       LUCENE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);
    private static IndexManager       instance      = null;

    public static final String        CURRENT_DIRECTORY    = "currentDirectory";
    public static final String        LAST_UPDATE   = "lastUpdate";

    private DirectoryReader           currentIndexReader;
    private IndexSearcher             currentIndexSearcher;
    private IndexWriterWithFinalize   currentIndexWriter;
    private IndexWriterWithFinalize   newIndexWriter;
    private ThreadLocal<TMAnalyzerWrapper> analyzer;
    private ConfigurationFile         config;
    private IndexDirProperties        indexDirProperties;

    private String                    newCandidateLastUpdateForUpdate;
    private String                    newCandidateLastUpdateForFullIndex;

    /**
     * Lazily builds the single instance; if the constructor throws, instance stays null and the
     * next call tries again.
     */
    public static IndexManager getInstance() throws IOException {
        if(instance == null) {
            instance = new IndexManager();
        }
        return instance;
    }

    /**
     * Writer whose finalize closes it and prunes older index directories, so a writer that is
     * replaced and dropped is cleaned up when the garbage collector finalizes it.
     */
    public class IndexWriterWithFinalize extends IndexWriter {

        public IndexWriterWithFinalize(Directory directory, IndexWriterConfig writerConfig) throws IOException {
            super(directory, writerConfig);
        }

        @Override
        public void finalize() throws Throwable {
            close();
            IndexManager.this.deletePreviousIndexes();
            super.finalize();
        }
    }
    public class IndexManagerException extends Exception {
        public IndexManagerException() {
        }
        public IndexManagerException(String message, Throwable cause) {
            super(message, cause);
        }
        public IndexManagerException(String message) {
            super(message);
        }
        public IndexManagerException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Properties persisted as indexDir.properties in the root index directory, holding
     * CURRENT_DIRECTORY and LAST_UPDATE.
     */
    public class IndexDirProperties extends Properties
    {
        public static final String FILENAME = "indexDir.properties";
        private boolean locked = false;
        public IndexDirProperties()
        throws Exception
        {
            File indexProperties = new File(rootIndexDir, FILENAME);
            // A missing file is not an error: the set stays empty, so currentIndexDir becomes null
            // and a background rebuild starts.
            if(!indexProperties.exists()) {
                System_Out_Display.addMsg("The index properties does not exist");
                return;
            }
            // A read-only file marks the set locked and aborts construction; the manager's
            // constructor treats this like any other start-up failure.
            if(!indexProperties.canWrite()) {
                locked = true;
                throw new IndexDirException("The Index Properties seems to be locked");
            }
            try (FileReader reader = new FileReader(indexProperties)) {
                load(reader);
            }
            catch(Exception e) {
                throw new IndexDirException("Unable to open the index dir properties file : " + e);
            }
        }

        /**
         * Each call rewrites the whole file with every property, so the file always mirrors memory
         * after a successful write.
         */
        public synchronized Object setIndexProperty(String key, String value) throws IOException {
            Object object = super.setProperty(key, value);
            try (FileWriter fw = new FileWriter(new File(rootIndexDir, FILENAME))) {
                store(fw, "Contain the properties used to perform searches");
            }
            return object;
        }

        public boolean isLocked()
        {
            return locked;
        }

        public class IndexDirException extends Exception
        {
            public IndexDirException(String msg)
            {
                super(msg);
            }
        }

    }

    /**
     * Lifecycle state; toString gives the label shown by getOnlineInfos.
     */
    private enum Status {
        NOT_INITIALIZED("Not initialized"),
        INITIALIZING("Initializing"),
        INITIALIZED("Initialized"),
        NOT_READY("Not Ready");

        private String status = "";
        Status(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }
    }

    private Status              luceneStatus = Status.NOT_INITIALIZED;
    private Version             version;

    private String              rootIndexDir;
    private String              currentIndexDir;
    private String              newIndexDir;

    private Calendar            fullIndexCreationStartDate = null;
    private long                lastFullIndexCreationDuration = 0;

    private Calendar            lastBackgroundIndexingStartTime = null;
    private long                lastBackgroundIndexingDuration = 0;
    private Calendar            lastBackgroundIndexingEndTime = null;

    /**
     * Batch size read from configuration; always positive after the constructor runs.
     */
    private int                 maxNumberOfElIInOneOperation;
    private static final int    DEFAULT_MAX_NUMBER_OF_ELI_IN_ONE_OPERATION = 10000;

    @SuppressWarnings("deprecation")
    private IndexManager() throws IOException {
        try {
            DatabasePropertiesReader dpr = new DatabasePropertiesReader();
            // the properties are absolutely needed to start TMS
            dpr.read();

            // Initialise l'objet de configuration
            File f = new File(dpr.getConfigPath(), "database.properties");
            // When the file is absent config stays null, so the lookup below throws and the catch
            // turns it into the mandatory-property IOException.
            if(f.exists()) {
                this.config = new ConfigurationFile(f);
            }
            rootIndexDir = config.getProperty("search.lucene.indexDirectory");
            if(rootIndexDir == null || rootIndexDir.isEmpty()) {
                throw new LorratecDBException("rootIndexDir cannot be null or empty");
            }
        } catch(Exception e) {
            String error = "Lucene Index Manager: the property database.properties/search.lucene.indexDirectory is mandatory";
            if(WatchdogManager.getInstance().isEnabled()) {
                LUCENE_LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing", "properties", error, e);
            } else {
                System_Out_Display.addEmergency(e, error);
            }
            throw new IOException("Lucene Index Manager: the property database.properties/search.lucene.indexDirectory is mandatory", e);
        }

        String versionProp = config.getProperty("search.lucene.version");
        // A missing or unknown version name makes valueOf throw, so the fallback is LUCENE_40.
        try{ version = Version.valueOf(versionProp); }
        catch (Exception e){ version = Version.LUCENE_40; }

        String maxNbElIString = config.getProperty("search.lucene.indexBuilder.maxNumberOfElIInOneOperation");
        // Parse errors are ignored: for "abc" the field stays 0, and 0 or a negative value such as
        // "-5" is replaced by 10000.
        try {
            if(StringUtils.isNotEmpty(maxNbElIString))
                this.maxNumberOfElIInOneOperation = Integer.parseInt(maxNbElIString);
        } catch (Exception e) {
        }
        if(this.maxNumberOfElIInOneOperation <= 0) {
            this.maxNumberOfElIInOneOperation = DEFAULT_MAX_NUMBER_OF_ELI_IN_ONE_OPERATION;
        }

        initAnalyzer();

        boolean initialized;
        try {
            // Order matters: the directory name must be known before a writer and reader can be
            // opened on it.
            initCurrentIndexDirectory();
            currentIndexWriter = initIndexWriter(new File(currentIndexDir));
            initCurrentReaderAndSearcher();
            initialized = true;
        } catch(LockObtainFailedException e) {
            System_Out_Display.addSaveError(e, "----- Lucene index locked. It seems to be in use (Other TMS running?). Lucene is not going to start.");
            initialized = false;
        } catch (Exception e) {
            String error = "Unable to start Lucene. A new indexing is going to be built";
            if(WatchdogManager.getInstance().isEnabled()) {
                LUCENE_LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing", null, error, e);
            } else {
                System_Out_Display.addEmergency(e, error);
            }
            // Any other failure discards the current directory, so the check below launches a full
            // rebuild instead of leaving Lucene unusable.
            currentIndexDir = null;
            initialized = true;
        }

        if(!initialized) {
            luceneStatus = Status.NOT_INITIALIZED;
            return;
        }

        if(currentIndexDir == null || !new File(currentIndexDir).exists()) {
            System_Out_Display.addSaveMsg("----- Lucene is not initialized. Impossible to use it right now. Launching background initialization.");
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        boolean firstTime = true;
                        // Polls every 10 seconds until Storage reports it is running, logging the
                        // wait only once.
                        while(!Storage.isRunning()) {
                            if(firstTime) {
                                System_Out_Display.addSaveMsg("[Lucene background initial full indexation] will start working when the Storage will be initialized");
                                firstTime = false;
                            }
                            Thread.sleep(10000);
                        }
                        if(!firstTime)
                            System_Out_Display.addSaveMsg("[Lucene background initial full indexation] really starting now");

                        IndexBuilder builder = new IndexBuilder(DailyActionManager.getLorratecSQL());
                        builder.rebuildIndexes();
                        System_Out_Display.addSaveMsg("----- Background Lucene indexation is finished. Ready to work !");
                    } catch(Throwable t) {
                        System_Out_Display.addSaveError(t);
                    }
                }
            };
            new Thread(r, "Lucene background initial full indexation").start();
            luceneStatus = Status.INITIALIZING;
        } else {
            luceneStatus = Status.INITIALIZED;
        }

        // With no current directory this returns early, so nothing is deleted before the first
        // rebuild promotes one.
        deletePreviousIndexes();
    }

    public int getMaxNumberOfElIInOneOperation() {
        return maxNumberOfElIInOneOperation;
    }

    /**
     * Returns null for a null name, a missing configuration or a read error, which is logged.
     */
    public String getConfigValue(String propertyName) {
        if(config == null || propertyName == null) {
            return null;
        }
        try {
            return config.getProperty(propertyName);
        } catch(IOException e) {
            System_Out_Display.addSaveError("IndexManager.getConfigValue("+propertyName+"): error : " + e);
            return null;
        }
    }

    public boolean isReady() {
        // Being INITIALIZED is not enough; at least one full or incremental indexing must have
        // stored LAST_UPDATE.
        return luceneStatus == Status.INITIALIZED && getProperty("lastUpdate") != null;
    }

    public boolean isNotInitialized() {
        return luceneStatus == Status.NOT_INITIALIZED;
    }

    /**
     * Reopens the reader only when the index changed since it was last opened; otherwise the
     * cached searcher is returned. The searcher must be given back with releaseIndexSearcher; the
     * replaced reader is closed once the last searcher using it is released.
     */
    public synchronized IndexSearcher getCurrentIndexSearcher() throws IOException {
        // openIfChanged returns null when nothing changed, so the same searcher is reused;
        // otherwise the manager drops its own reference to the old reader.
        DirectoryReader newIndexReader = DirectoryReader.openIfChanged(currentIndexReader);
        if(newIndexReader != null) {
            DirectoryReader oldIndexReader = currentIndexReader;
            currentIndexReader = newIndexReader;
            currentIndexSearcher = new IndexSearcher(currentIndexReader);
            oldIndexReader.decRef();
        }
        // The extra reference belongs to the caller and keeps the reader open until
        // releaseIndexSearcher.
        currentIndexSearcher.getIndexReader().incRef();
        return currentIndexSearcher;
    }

    /**
     * Must be called once for every getCurrentIndexSearcher call; a null searcher is ignored and
     * errors are only logged.
     */
    public void releaseIndexSearcher(IndexSearcher indexSearcher) {
        try {
            if(indexSearcher != null) {
                indexSearcher.getIndexReader().decRef();
            }
        } catch(IOException e) {
            System_Out_Display.addSaveError("IndexManager.releaseIndexSearcher: error : " + e);
        }
    }

    public IndexWriter getCurrentIndexWriter() {
        return currentIndexWriter;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Builds label and value pairs for display; the rows depend on whether a full rebuild or
     * background indexing is in progress.
     */
    public List<String[]>getOnlineInfos() {
        List<String[]> result = new ArrayList<>();
        result.add(new String[] {"Lucene status", luceneStatus.toString()});

        if(fullIndexCreationStartDate != null) {
            result.add(new String[] {"Full index building since", DateUtilities.calendarToStandardDateAndTimeFormat(fullIndexCreationStartDate)});
            result.add(new String[] {"Full index building directory", newIndexDir});
        } else {
            result.add(new String[] {"Last full index date", currentIndexDir == null ? "Unknown" : getIndexDate(currentIndexDir)});
            // A zero duration, as after a restart, is reloaded from the user preferences.
            if(lastFullIndexCreationDuration == 0)
                lastFullIndexCreationDuration = retrieveLastDuration();
            // Integer division gives whole seconds, for example 65432 ms shows as "65 sec".
            result.add(new String[] {"Last full index building duration", (lastFullIndexCreationDuration/1000) + " sec"});
        }

        if(lastBackgroundIndexingStartTime != null) {
            result.add(new String[] {"Background indexing currently running since", DateUtilities.calendarToStandardDateAndTimeFormat(lastBackgroundIndexingStartTime)});
        } else if(lastBackgroundIndexingEndTime != null) {
            result.add(new String[] {"Last background indexing duration", (lastBackgroundIndexingDuration/1000) + " sec"});
            result.add(new String[] {"Last background indexing end time", DateUtilities.calendarToStandardDateAndTimeFormat(lastBackgroundIndexingEndTime)});
        }

        result.add(new String[] {"Current index directory", currentIndexDir == null ? "Unknown" : currentIndexDir});
        result.add(new String[] {"Current index size", currentIndexDir == null ? "Unknown" : getIndexDirSize(currentIndexDir)});

        return result;
    }

    /**
     * Takes the text starting at the first underscore of the directory name, of the template
     * length plus one, and turns underscores into spaces; a name with no underscore or one
     * starting with it gives "UNKNOWN".
     */
    private String getIndexDate(String indexDirName) {
        File f = new File(indexDirName);
        int posOfFirstUnderscore = f.getName().indexOf("_");
        if(posOfFirstUnderscore <= 0) {
            return "UNKNOWN";
        }
        return f.getName().substring(posOfFirstUnderscore, posOfFirstUnderscore+"20130425_111712".length()+1).replace("_", " ");
    }

    private String getIndexDirSize(String indexDirName) {
        File f = new File(indexDirName);
        // Converts bytes to megabytes rounded to two decimals, for example 3670016 bytes gives
        // "3.5 Mbytes".
        double mBytes = FileUtilities.nbBytesInDirectory(f) / (1024.0*1024.0);
        return (Math.round(mBytes * 100.0) / 100.0) + " Mbytes";
    }

    /**
     * Starts a full rebuild into a new directory; only one may be open, and resetIndexWriter must
     * clear the field before another can start.
     */
    IndexWriter openIndexesForWriting()
    throws IndexBuilder.IndexException,
    IOException,
    IndexManagerException
    {
        // TODO : locks on newIndexWriter (double initialization)
        if(newIndexWriter != null) {
            throw new IndexManagerException("A index writer for writing a new full index already exists");
        }

        if(rootIndexDir == null)
            throw new IndexBuilder.IndexException("Unknown root index directory");
        // The name is "indexes_" plus the current date and time plus the version, so later builds
        // sort after earlier ones, which deletePreviousIndexes relies on.
        File newIndexDirectory = new File(rootIndexDir, "indexes_" +getNow()+ "_" + version);
        newIndexDir = newIndexDirectory.getPath();
        newIndexWriter = initIndexWriter(newIndexDirectory);
        // The timestamp is taken before any document is written, so rows changed during the
        // rebuild fall after the stored LAST_UPDATE.
        newCandidateLastUpdateForFullIndex = DateUtilities.calendarToStandardDateAndTimeFormat(Calendar.getInstance());

        return newIndexWriter;
    }

    /**
     * Does nothing unless openIndexesForWriting succeeded; otherwise it commits, promotes the new
     * directory and records the rebuild's start time as LAST_UPDATE.
     */
    public void closeIndexesAfterWriting()
    throws IOException
    {
        if(newIndexWriter != null) {
            newIndexWriter.commit();
            updateCurrentIndexDir();
            setProperty(LAST_UPDATE, newCandidateLastUpdateForFullIndex);
            newCandidateLastUpdateForFullIndex = null;
        }
    }

    public void resetIndexWriter() {
        newIndexWriter = null;
    }

    /**
     * Records the start time, then hands out the current writer; the time is stored only if
     * endIndexUpdate is called with true.
     */
    public IndexWriter startIndexUpdate() {
        newCandidateLastUpdateForUpdate = DateUtilities.calendarToStandardDateAndTimeFormat(Calendar.getInstance());
        return getCurrentIndexWriter();
    }

    /**
     * With storeDate false the changes are still committed but LAST_UPDATE keeps its old value.
     */
    public void endIndexUpdate(boolean storeDate) throws IOException {
        if(storeDate) {
            setProperty(LAST_UPDATE, newCandidateLastUpdateForUpdate);
        }
        currentIndexWriter.commit();
        newCandidateLastUpdateForUpdate = null;
    }

    public String getProperty(String name) {
        return indexDirProperties.getProperty(name);
    }
    
    /**
     * One analyzer per thread, created on first use with the configured version.
     */
    public TMAnalyzerWrapper getAnalyzer() {
        TMAnalyzerWrapper result = analyzer.get();
        if(result == null) {
            result = new TMPerFieldAnalyzerV2Wrapper(version);
            analyzer.set(result);
        }
        return result;
    }

    private void initAnalyzer(){
        this.analyzer = new ThreadLocal<>();
    }

    private void initCurrentIndexDirectory() throws Exception {
        indexDirProperties = new IndexDirProperties();
        currentIndexDir = indexDirProperties.getProperty(CURRENT_DIRECTORY);
    }

    /**
     * Persists the new directory first, then reopens the reader on it and makes the rebuild writer
     * the current writer; the old writer is only released to its finalize.
     */
    private void updateCurrentIndexDir() throws IOException {
        currentIndexDir = newIndexDir;
        newIndexDir = null;
        indexDirProperties.setIndexProperty(CURRENT_DIRECTORY, currentIndexDir);
        initCurrentReaderAndSearcher();
        currentIndexWriter = (newIndexWriter != null) ? newIndexWriter : initIndexWriter(new File(currentIndexDir));
    }

    /**
     * Each call opens the directory and builds a fresh config using the calling thread's analyzer.
     */
    private IndexWriterWithFinalize initIndexWriter(File indexDirectory) throws IOException {
        Directory directory = FSDirectory.open(indexDirectory);
        IndexWriterConfig config = new IndexWriterConfig(version, getAnalyzer());
        IndexWriterWithFinalize indexWriter;
        indexWriter = new IndexWriterWithFinalize(directory, config);
        return indexWriter;
    }

    /**
     * With no current directory the reader and searcher keep their previous values.
     */
    private void initCurrentReaderAndSearcher() throws IOException {
        if(currentIndexDir != null) {
            currentIndexReader = DirectoryReader.open(getDirectory(currentIndexDir));
            currentIndexSearcher = new IndexSearcher(currentIndexReader);
        }
    }

    /**
     * Logs which directory could not be opened and rethrows the original error.
     */
    private Directory getDirectory(String dir) throws IOException {
        File file = new File(dir);
        Directory directory = null;
        try {
            directory = FSDirectory.open(file);
            return directory;
        } catch(IOException e) {
            System_Out_Display.addSaveError("Impossible to read Index directory [" +dir+"] stored in file [currentDir.properties]");
            throw e;
        }
    }

    public void setFullIndexCreationStartDate(Calendar fullIndexCreationStartDate) {
        this.fullIndexCreationStartDate = fullIndexCreationStartDate;
    }

    /**
     * Ignored unless a start was recorded; clearing the start makes getOnlineInfos show the
     * finished duration, for example 10:00:00 to 10:02:30 gives 150000 ms, shown as 150 sec.
     */
    void setFullIndexCreationEndDate(Calendar endDate) {
        if(fullIndexCreationStartDate != null && endDate != null) {
            lastFullIndexCreationDuration = endDate.getTimeInMillis() - fullIndexCreationStartDate.getTimeInMillis();
            fullIndexCreationStartDate = null;
            saveLastDuration(lastFullIndexCreationDuration);
        }
    }

    /**
     * A cancel clears the start without recording a duration; finish records the end time and
     * duration only after a start.
     */
    public void setBackgroundIndexingStarting() {
        lastBackgroundIndexingStartTime = Calendar.getInstance();
    }

    public void setBackgroundIndexingCanceled() {
        lastBackgroundIndexingStartTime = null;
    }

    public void setBackgroundIndexingFinished() {
        if(lastBackgroundIndexingStartTime != null) {
            lastBackgroundIndexingEndTime = Calendar.getInstance();
            lastBackgroundIndexingDuration = lastBackgroundIndexingEndTime.getTimeInMillis() - lastBackgroundIndexingStartTime.getTimeInMillis();
            lastBackgroundIndexingStartTime = null;
        }
    }

    /**
     * Persists the duration in the per-user preferences node of this package so it is shown after
     * a restart; runtime errors are only logged.
     */
    private void saveLastDuration(long lastFullIndexCreationDuration) {
        try {
            Preferences preferences = Preferences.userNodeForPackage(this.getClass());
            preferences.putLong("lastFullIndexCreationDuration", lastFullIndexCreationDuration);
        } catch (RuntimeException e) {
            System_Out_Display.addSaveError(e);
        }
    }

    private long retrieveLastDuration() {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        return preferences.getInt("lastFullIndexCreationDuration", 0);
    }

    /**
     * Date and time joined by an underscore, used as the sortable part of new directory names.
     */
    private String getNow() {
        Calendar now = Calendar.getInstance();
        return DateUtilities.calendarToDicomDateFormat(now)+"_"+DateUtilities.calendarToDicomTimeFormat(now);
    }

    // delete the index directories sorted before the current one
    void deletePreviousIndexes() {
        System_Out_Display.addMsg("Lucene : try to deleted obsolete index directories");
        File rootDir = new File(rootIndexDir);
        if(!rootDir.exists()) {
            System_Out_Display.addMsg("Lucene error : no index dir defined");
            return;
        }

        String currentIndexDir = this.currentIndexDir;
        if(currentIndexDir == null || currentIndexDir.length() == 0) {
            System_Out_Display.addMsg("Lucene error : current index dir undefined");
            return;
        }

        // Only subdirectories count; the properties file in the root is never touched.
        File[] indexDirectories = rootDir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });

        // The TreeSet sorts by path, so every subdirectory whose absolute path sorts before the
        // current one is deleted, whatever its name, and the loop stops at the current one.
        Set<File> orderedIndexDirectories = new TreeSet<>(Arrays.asList(indexDirectories));
        for(File indexDir : orderedIndexDirectories) {
            if(new File(currentIndexDir).getAbsolutePath().compareTo(indexDir.getAbsolutePath()) <= 0)
                break;
            deleteDir(indexDir);
            System_Out_Display.addMsg("Lucene : index directory " +indexDir.getAbsolutePath() +" deleted");
        }

    }

    /**
     * Removes the directory's direct entries, then the directory itself; returns false for a
     * non-directory or when the final delete fails.
     */
    boolean deleteDir(File file) {
        if(!file.isDirectory()) {
            return false;
        }
        File[] children = file.listFiles();
        for(File child : children) {
            child.delete();
        }
        return file.delete();
    }

    private void setProperty(String name, String value) throws IOException{
        indexDirProperties.setIndexProperty(name, value);
    }
    
    
    
    
    /**
     * Escapes the characters of the Lucene query syntax, leaving the wildcards * and ? untouched.
     * 
     * @param s String which has to be escaped
     * @return the escaped string
     */
    public static String escapeAllExceptWildcards(String s) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // These characters are part of the query syntax and must be escaped
	    if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
		    || c == '^' || c == '[' || c == ']' || c == '\"' || c == '{' || c == '}' || c == '~'
		    || c == '|' || c == '&'  || c == '/'|| c == ' ' ) {
		sb.append('\\');
	    }
	    sb.append(c);
	}
	return sb.toString();
    }
    
    /**
     * Used around maintenance: isReady stays false until setInitialized restores INITIALIZED.
     */
    public void setNotReady() {
        luceneStatus = Status.NOT_READY;
    }

    public void setInitialized() {
        luceneStatus = Status.INITIALIZED;
    }

}
