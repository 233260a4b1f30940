package com.lorratec.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorratec.CachedObjectFilenameFilter;
import com.lorratec.config.jackson.IndentObjectMapper;
import com.lorratec.core.utils.FilenameComparator;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.slf4j.Logger;

/**
 * Abstract class that provides the default methods to persist/load the objects stored in a CachedRest<br>
 * <i>This class should be extended by the front layer classes</i>.
 */
public abstract class PersistentCachedRest<T> implements Observer {

    private static final Logger LOGGER                   = LoggerFactory.getInstance().getDefaultLogger();

    private static final Charset                                          CHARSET              = StandardCharsets.UTF_8;
    private static final String                                           HISTORY_SUB_FOLDER   = "history";
    /**
     * Names have second resolution, so a second archive in the same second gets the same name and
     * is skipped.
     */
    private static final SimpleDateFormat                                 HISTORY_DATE_FORMAT  = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private static final int                                              HISTORY_NUMBER_DEFAULT = 10;
    private              File                                             persistenceFolder;
    private              File                                             historyFolder;
    private              File                                             currentPersistedFile;
    private              int                                              historyNumber        = HISTORY_NUMBER_DEFAULT;
    /** The cached REST object. */
    protected final      CachedRest<T>                                    cachedRest;

    /**
     * Instantiates a new Persistent cached REST.<br>
     * Check if the folders exists to archive the file. If one of the folder doesn't exist, it is created.
     *
     * @param cachedRest the cached REST object used to manage the cache.
     * @param folder     the folder where the cache is persisted in current.
     */
    public PersistentCachedRest(CachedRest<T> cachedRest, String folder) {
        this.cachedRest = cachedRest;
        cachedRest.addObserver(this);

        File directory = new File(folder);
        File folderHistory = new File(directory, HISTORY_SUB_FOLDER);
        if (!folderHistory.exists()) {
            boolean creationResult = folderHistory.mkdirs();
            if (!creationResult) {
                // getPersistentFileName is abstract and called from this constructor, so overrides
                // must not rely on subclass fields, which are not yet initialised.
                LOGGER.error("The folder used to store the {} doesn't exist and it is not possible to create it", getPersistentFileName());
            } else {
                persistenceFolder = directory;
                historyFolder = folderHistory;
                LOGGER.warn("The provided folder [" + folderHistory + "] doesn't exist and has been created");
            }
        }

        // Check if the folder are correctly initialized
        if ((directory != null) && directory.exists() && (folderHistory != null) && folderHistory.exists()) {
            persistenceFolder = directory;
            historyFolder = folderHistory;
            currentPersistedFile = new File(persistenceFolder, getPersistentFileName() + getFilenameFilter().getFilenameExtension());
        }
    }

    /** Reload config. */
    public void reloadConfig() {
        cachedRest.reloadConfig();
    }

    /**
     * Gets the max number of files archived in the history folder
     * @return the max number of history files
     */
    public int getHistoryNumber() {
        return historyNumber;
    }

    /**
     * Fill #cache of the cachedRest.<br>
     *
     * @param resultSuperRefresh the result of refresh in the class that extends it
     */
    public synchronized boolean refreshCache(boolean resultSuperRefresh) {
        // The flag is cleared first, so every path ends by setting it from this refresh's own
        // outcome.
        this.cachedRest.setCacheFilled(false);

        boolean isRefreshOk = true;
        isRefreshOk &= resultSuperRefresh;
        if (isRefreshOk) {
            // The cache has been saved correctly in the cachedRest.cache : save it to disk
            boolean resultPersist = writeCacheOnDisk();
            if (resultPersist) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cache correctly saved in the local {} file", getPersistentFileName());
                }
            } else {
                LOGGER.warn("A problem occurs during the persistence of the cache in the local file ({})", getPersistentFileName());
            }
            // The cache counts as filled only when the remote refresh and the disk write both
            // succeed, even though the in-memory cache is already refreshed.
            this.cachedRest.setCacheFilled(isRefreshOk && resultPersist);
        } else {
            // There is a problem to save the cache in the cachedRest.cache : Load the last file saved
            LOGGER.warn("A problem occured during the connection to the centralized config [{}], trying to use local {} file [{}]", cachedRest.getBasicRestClient().getUrl(),
                    getPersistentFileName(), currentPersistedFile);
            // A null currentPersistedFile means the folders were never initialised, so no local
            // copy can be loaded.
            isRefreshOk = (currentPersistedFile != null) && loadCacheFromFile();
            this.cachedRest.setCacheFilled(isRefreshOk);
        }
        return this.cachedRest.isCacheFilled();
    }

    /**
     *
     * @return true if the persistence has been correctly performed
     */
    protected boolean writeCacheOnDisk() {
        // TODO: Manage a lockfile during persistence
        boolean isPersistenceOk = true;
        // The current file is saved before archiving. The archive therefore copies the newly
        // written content, not the previous one.
        if (persistenceFolder != null) {
            boolean resultSaveCache = saveCacheInFile();
            isPersistenceOk &= resultSaveCache;
            if (isPersistenceOk) {
                boolean resultArchive = archiveCurrentCache();
                isPersistenceOk &= resultArchive;
            }
        } else {
            LOGGER.error("Unable to persist the cache in local because the needed folders are not available");
            isPersistenceOk = false;
        }
        return isPersistenceOk;
    }

    /**
     * Archive the current cache file and remove/delete the files reaching the max number of history files.
     * @return true if the history folder could be managed and no archiving error occurred
     */
    private boolean archiveCurrentCache() {
        if ((persistenceFolder != null) && (historyFolder != null)) {
            /* ========================================================
             * Archive the current cache file in the history folder
             * ========================================================
             */
            // Compare the previous history file and the current cache to be sure that the cache has changed.
            boolean mustBeArchived = true;
            File latestHistory = getLatestHistoryFile();
            try {
                // The file is archived when there is no history yet, or when the current file
                // differs from the newest archive. If the comparison fails, mustBeArchived stays
                // true.
                mustBeArchived = ((latestHistory == null) || ((currentPersistedFile.exists()) && (!FileUtils.contentEquals(currentPersistedFile, latestHistory))));
            } catch (IOException e) {
                LOGGER.warn("A problem occurs during the comparison of the files", e);
            }
            // Archive the current cache
            if (mustBeArchived) {
                File toArchive = new File(currentPersistedFile.getAbsolutePath());
                String archiveFilename =
                        getPersistentFileName() + "_" + HISTORY_DATE_FORMAT.format(new Date()) + getFilenameFilter().getFilenameExtension();
                File archived = new File(historyFolder, archiveFilename);
                try {
                    if (!archived.exists()) {
                        Files.copy(toArchive.toPath(), archived.toPath());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("The current {} file has been archived to the file [" + archived.getAbsolutePath() + "]", getPersistentFileName());
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("The current {} file was not archived because it already exists", getPersistentFileName());
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error("Unable to archive the current {} file", getPersistentFileName(), e);
                    // An archive failure returns before pruning, so the history folder can exceed
                    // getHistoryNumber() until the next successful write.
                    return false;
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("The current {} file was not archived because no change detected", getPersistentFileName());
                }
            }

            /* ========================================================
             * Remove the files archived to exceed the max number
             * ========================================================
             */
            File[] history = historyFolder.listFiles(getFilenameFilter());
            // Index 0 after sorting is treated as the newest, both here and in
            // getLatestHistoryFile. With 10 kept and 13 present, indexes 10 to 12 are deleted.
            // Delete failures are only logged and do not change the result.
            if (history.length > getHistoryNumber()) {
                Arrays.sort(history, new FilenameComparator());
                for (int i = getHistoryNumber(); i<history.length; i++) {
                    boolean resultDelete = history[i].delete();
                    if (resultDelete) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("History file [" + history[i].getAbsolutePath() + "] deleted according the max number of history files [" +
                                    getHistoryNumber() + "]");
                        }
                    } else {
                        LOGGER.warn("Unable to delete history file [" + history[i] + "]");
                    }
                }
            }
        } else {
            LOGGER.error("The folder are not correctly initialized to manage the history files.");
            return false;
        }
        return true;
    }

    private boolean saveCacheInFile() {
        boolean isSavingOk = true;
        // Writing to a .tmp file and then moving it means a failed serialisation never truncates
        // the existing file, which stays available to loadCacheFromFile.
        File tempFile = new File(currentPersistedFile.getAbsolutePath() + ".tmp");
        // Persist the new elements in a temporary file
        try (FileWriterWithEncoding fileWriter = new FileWriterWithEncoding(tempFile, CHARSET, false)) {
            getObjectMapper().writeValue(fileWriter, cachedRest.getCache());
        } catch (IOException e) {
            LOGGER.error("Unable to write the cache in the file", e);
            isSavingOk = false;
        }
        if (!isSavingOk) {
            tempFile.delete();
            return false;
        }
        // Replace the existing file
        try {
            Files.move(tempFile.toPath(), currentPersistedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Unable to replace the file " + currentPersistedFile.getAbsolutePath(), e);
            tempFile.delete();
            isSavingOk = false;
        }
        return isSavingOk;
    }

    /**
     * Load elements from the current persisted file.<br>
     * If the current file were not found, the last file persisted is used to load the elements.
     *
     * @return true if the elements were loaded.
     */
    private boolean loadCacheFromFile() {
        boolean isLoadingOk = true;
        File persistedFile;
        if (currentPersistedFile.exists()) {
            persistedFile = currentPersistedFile;
        } else {
            LOGGER.warn("The file [{}] was not found, try using an history file.", currentPersistedFile.getAbsolutePath());
            persistedFile = getLatestHistoryFile();
            if (persistedFile == null) {
                LOGGER.error("No history file found neither.");
                isLoadingOk = false;
            }
        }

        if (isLoadingOk && (persistedFile != null)) {
            LOGGER.info("Loading local elements from the file [{}].", persistedFile.getAbsolutePath());
            try {
                // Loaded entries are added to whatever the cache already holds; nothing is cleared
                // first. The cache's monitor is held while adding.
                synchronized (cachedRest.getCache()) {
                    // The element type is taken from the direct generic superclass. The concrete
                    // class must therefore extend PersistentCachedRest with a concrete type
                    // argument, otherwise the cast throws ClassCastException, which the
                    // IOException handler does not catch.
                    ParameterizedType genericSuperclass = (ParameterizedType) this.getClass().getGenericSuperclass();
                    Class<T> entityClass = (Class<T>) genericSuperclass.getActualTypeArguments()[0];

                    List<T> props =
                            getObjectMapper().readValue(FileUtils.readFileToString(persistedFile, CHARSET),
                                    getObjectMapper().getTypeFactory().constructCollectionType(List.class, entityClass));

                    // A null or empty list adds nothing, yet the load still reports success.
                    if ((props != null) && !props.isEmpty()) {
                        for (T prop : props) {
                            this.cachedRest.addObjectToCache(prop);
                        }
                    }
                }
                LOGGER.info("Configuration has been read from local file [{}]", persistedFile.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.error("An error occurs during the loading of the file [{}]", persistedFile.getAbsolutePath(), e);
                isLoadingOk = false;
            }
        }
        return isLoadingOk;
    }

    /**
     * Gets the latest history file.
     *
     * @return the latest history file
     */
    private File getLatestHistoryFile() {
        File historyFiles = null;
        File[] history = historyFolder.listFiles(getFilenameFilter());
        // An empty history folder yields null, which callers treat as "no history".
        if (history.length > 0) {
            Arrays.sort(history, new FilenameComparator());
            historyFiles = history[0];
        }
        return historyFiles;
    }

    /**
     * Gets the object mapper used to serialize & deserialize the objects
     *
     * @return the object mapper
     */
    public ObjectMapper getObjectMapper() {
        // A new mapper is returned on each call. Overrides must read back the format they write,
        // since the same method serves saving and loading.
        return new IndentObjectMapper();
    }

    /**
     * Gets the filename filter.  It is used to find the files when loading the persisted cache.
     *
     * @return the filename filter
     */
    public CachedObjectFilenameFilter getFilenameFilter() {
        // The filter's extension is also appended to the current and archived file names, so files
        // written here match the filter when the folder is listed.
        return new CachedObjectFilenameFilter();
    }

    /**
     * Gets the base filename for the current persisted cache file.
     * @return persistent file name
     */
    public abstract String getPersistentFileName();

    /**
     * Gets cached rest.
     *
     * @return the cached rest
     */
    public abstract CachedRest<T> getCachedRest();

    @Override
    public void update(Observable o, Object arg) {
        // The CachedRest must notify with a non-null Boolean. Any other argument fails the cast or
        // the unboxing.
        refreshCache((boolean) arg);
    }
}
