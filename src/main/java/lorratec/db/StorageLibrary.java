/*
 * Provides the shared base for a storage library that writes content onto a sequence of numbered
 * media directories under one root path. init loads two per-library files from a given directory:
 * a .cfg with settings and an .index with the current medium index and occupation, each property
 * arriving back on this object as the load listener. checkVariables then validates the values and
 * can rebuild a missing index from the directories on disk. The protected helpers advance media
 * and account for written bytes, each rewriting the index file through saveConfigIndex.
 * checkWhatToBackup consults the MMel table to decide whether an element's blob, and for .tme
 * files its header, is already stored here.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.extension.Extension;
import lorratec.generic.ConfigurationFile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.MailSender;
import lorratec.util.SafeFileWriter;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.mail.MailProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * Storing content, finishing, executing instructions and parsing the Property form of each setting
 * are left to concrete classes; the instance itself is the listener passed to both
 * ConfigurationFile loads in init.
 */
public abstract class StorageLibrary implements Extension, ConfigurationFileCommon.IConfigurationFileListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // RETURN VALUES FOR STORAGE
    public static final int STATUS_OK = 0;
    /**
     * STATUS_PROPERTY_NOT_FOUND means the key is outside the shared set handled here, not that its
     * value was bad; a value that cannot be parsed yields STATUS_FATAL_ERROR.
     */
    public static final int STATUS_PROPERTY_NOT_FOUND = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FATAL_ERROR = 3;

    public static final String INSTRUCTION_STORE_CONTENT = "STORE_CONTENT";
    public static final String INSTRUCTION_CHECK_MEDIA_FINALISATION = "CHECK_MEDIA_FINALISATION";
    public static final String INSTRUCTION_GET_MEDIUM_NAME = "GET_MEDIUM_NAME";

    public static final String INSTRUCTION_STORE_HEADER = "STORE_HEADER";
    public static final String INSTRUCTION_CHECK_WHAT_TO_BACKUP = "CHECK_WHAT_TO_BACKUP";

    public static final String IS_REAL_TAPES = "IS_REAL_TAPES";

    /** STORAGE LIBRARY SPECIFIC PROPERTIES **/
    protected boolean initialised = false;

    /**
     * Must be set through setIndex before init, because it names both configuration files and
     * prefixes every "LIB:" url this library recognises in checkWhatToBackup.
     */
    protected String libraryName = null;
    protected String libraryRootPath = null;
    protected String mediaRootName = null;
    /**
     * A value of -1 in these numeric fields means not yet read from a file; checkVariables treats
     * that sentinel as undefined, so a configured value of -1 looks the same as a missing one.
     */
    protected long mediaMaxSize = -1;
    protected long mediaBlockSize = -1;
    protected int nbMediasInLibraries = -1;
    /**
     * The media-count warning in increaseCurrentMediaIndex fires only while this is above zero, so
     * the default -1 turns it off.
     */
    protected int nbMediasInLibrariesThreshold = -1;
    protected String emailAddressForWarnings = null;
    protected Vector emailContentOfMedia = null;
    /**
     * Kept as a float and advanced by mediumIndexStep, while directory names use only its integer
     * part; for example 4.5 maps to the same directory as 4.0.
     */
    protected float currentMediaIndex = -1;
    protected long currentMediaOccupation = -1;
    protected ConfigurationFile configCfg = null;
    protected String configFileName = null;
    protected ConfigurationFile configIndex = null;
    protected String indexFileName = null;
    protected float mediumIndexStep=1f;

    public StorageLibrary() { }

    /**
     * Once it has succeeded, further calls return true at once; otherwise it needs exactly one
     * argument, the directory holding <libraryName>.storageLibrary.cfg and
     * <libraryName>.storageLibrary.index, and returns false if either file cannot be loaded.
     */
    public boolean init(String[] args) {
        if (initialised) {
            return true; // already initialised
        }

        if (libraryName==null || libraryName.isEmpty()){
            System_Out_Display.addSaveError("Library name may not be empty");
            return false;
        }

        //
        // Test if there are parameters.
        // If there is not, print an error message and return false.
        //
        if (args.length == 1) {
            String path = args[0];

            this.configFileName = path + File.separator + this.libraryName + ".storageLibrary.cfg";
            try {
                this.configCfg = new ConfigurationFile(new File(this.configFileName));
                // Passing this as the listener makes each property in the file reach
                // onPropertyDefinition while the file loads.
                this.configCfg.load(this);
            } catch (Exception e) {
                System_Out_Display.addSaveError(e, "StorageLibrary(" + this.libraryName + ").constructor: configuration File ["
                        + this.configFileName + "] not Present");
                return false;
            }


            this.indexFileName = path + File.separator + this.libraryName + ".storageLibrary.index";
            try {
                this.configIndex = new ConfigurationFile(new File(this.indexFileName));
                // Both files must be loaded before checkVariables runs, since it relies on the
                // stored index and occupation read from this one.
                this.configIndex.load(this);
            } catch (Exception e) {
                System_Out_Display.addSaveError(e, "StorageLibrary(" + this.libraryName + ").constructor: configuration File ["
                        + this.indexFileName + "] not Present");
                return false;
            }

            try {
                // A false result only logs an error and initialisation still succeeds; only a
                // thrown exception, raised for a missing root path, media name or maximum size,
                // makes init fail.
                if (!this.checkVariables()) {
                    System_Out_Display.addSaveError("StorageLibrary(" + this.libraryName + "): there were errors when loading the configuration files");
                }
            } catch (Throwable t) {
                System_Out_Display.addSaveError("StorageLibrary(" + this.libraryName + "): there were fatal errors when loading the configuration files");
                return false;
            }

            System_Out_Display.addSaveMsg(this.toString());
            this.initialised = true;
            return this.initialised;

        } else {
            System_Out_Display.addSaveError("StorageLibrary(" + this.libraryName + ").init: there must be one argument: the configuration file path");
            return false;
        }
    }

    /**
     * Sets libraryName, which init requires; a null or empty name is rejected and leaves the
     * previous value in place.
     */
    public boolean setIndex(String libraryName){
        if (libraryName==null || libraryName.isEmpty()){
            System_Out_Display.addSaveError("Library name may not be empty");
            return false;
        }
        this.libraryName = libraryName;
        return true;
    }

    public boolean loadExtension(Map<String,String> args) {
        return true;
    }

    public abstract boolean finish();

    public abstract Object execute(Object input);

    public String getIndex() { return this.libraryName; }

    public abstract boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property)
            throws ConfigurationFileCommon.ParsingException;

    /**
     * Handles the keys shared by all libraries by matching the lowercase key exactly; a null key
     * makes the switch throw, which the outer catch turns into STATUS_FATAL_ERROR.
     */
    protected int onPropertyDefinition(String key, String value) {
        //
        // Test all properties

        try {
            switch (key) {
            case "emailaddressforwarnings":
                this.emailAddressForWarnings = value;
                return STATUS_OK;

            case "emailcontentofmedia":
                // An empty list is stored as null, so later code needs only a null check to know
                // there is nothing to send.
                this.emailContentOfMedia = PropertiesObjects.getPropertiesFromList(value, 1);
                if ((this.emailContentOfMedia != null) && (this.emailContentOfMedia.isEmpty())) {
                    this.emailContentOfMedia = null;
                }
                return STATUS_OK;

            case "libraryrootpath":
                this.libraryRootPath = FileUtilities.convertPathToFileSeparator(value);
                return STATUS_OK;

            case "mediamaxsize":
                try {
                    this.mediaMaxSize = new Long(value).longValue();
                } catch (NumberFormatException nfe) {
                    System_Out_Display.addSaveError(nfe, "StorageLibrary(" + this.libraryName + "): number format exception for variable [" + key + "] with value [" + value + "]");
                    return STATUS_FATAL_ERROR;
                } // try / catch
                return STATUS_OK;

            case "mediablocksize":
                try {
                    // Parsed as an int, so a block size beyond the int range is reported as a
                    // format error even though the field is a long.
                    this.mediaBlockSize = Integer.valueOf(value).intValue();
                } catch (NumberFormatException nfe) {
                    System_Out_Display.addSaveError(nfe, "StorageLibrary(" + this.libraryName + "): number format exception for variable [" + key + "] with value [" + value + "]");
                    return STATUS_FATAL_ERROR;
                } // try / catch
                return STATUS_OK;

            case "mediarootname":
                this.mediaRootName = value;
                return STATUS_OK;

            case "currentmediaindex":
                try {
                    this.currentMediaIndex = new Float(value).floatValue();
                } catch (NumberFormatException nfe) {
                    System_Out_Display.addSaveError("StorageLibrary(" + this.libraryName + "): number format exception for variable [" + key + "] with value [" + value + "]");
                    return STATUS_FATAL_ERROR;
                } // try / catch
                return STATUS_OK;

            case "currentmediaoccupation":
                try {
                    this.currentMediaOccupation = new Long(value).longValue();
                } catch (NumberFormatException nfe) {
                    System_Out_Display.addSaveError("StorageLibrary(" + this.libraryName + "): number format exception for variable [" + key + "] with value [" + value + "]");
                    return STATUS_FATAL_ERROR;
                } // try / catch
                return STATUS_OK;
            }
            // Any key not matched above ends here, leaving the caller free to handle it as one of
            // its own properties.
            return STATUS_PROPERTY_NOT_FOUND;
        } catch (Exception e) {
            System_Out_Display.addSaveError("StorageLibrary.onPropertyDefinition: troubles during loading(" + key
                    + "," + value + ") " + e.toString());
            return STATUS_FATAL_ERROR;
        } // try / catch
    }

    //
    // title: checkVariables
    // This method will test if all situations are Ok and compatible between them.
    // If some properties are not defined or some others have conflinting values,
    // this methods warn about it.
    //
    protected boolean checkVariables() throws Exception {
        // A missing root path, media name or maximum size throws, which makes init fail; a missing
        // block size or warning address only clears ok.
        boolean ok = true;
        if (this.libraryRootPath == null) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): libraryRootPath not defined");
            throw new Exception("StorageLibrary.checkVariables(" + this.libraryName + "): libraryRootPath not defined");

        } else {
            File f = null;
            f = new File(this.libraryRootPath + File.separator);
            // The root must already exist as a directory; nothing is created here.
            if (!(f.exists() && f.isDirectory())) {
                System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): libraryRootPath [" + this.libraryRootPath
                        + "] doesn't exist or is not a directory");
                throw new Exception("StorageLibrary.checkVariables(" + this.libraryName + "): libraryRootPath ["
                        + this.libraryRootPath + "] doesn't exist or is not a directory");
            }
            // endif file doesn't exist
        }
        // endif libraryRootPath == null

        if (this.mediaRootName == null) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): mediaRootName not defined");
            throw new Exception("StorageLibrary.checkVariables(" + this.libraryName + "): mediaRootName not defined");
        }

        if (this.mediaMaxSize == -1) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): mediaMaxSize not (correctly) defined");
            throw new Exception("StorageLibrary.checkVariables(" + this.libraryName + "): mediaMaxSize not (correctly) defined");
        }

        if (this.mediaBlockSize == -1) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): mediaBlockSize not (correctly) defined");
            ok = false;
        }

        if (this.emailAddressForWarnings == null) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + this.libraryName + "): emailAddressForWarnings not defined");
            ok = false;
        }

        // If either index value still holds the -1 sentinel, a rebuild from disk is attempted;
        // whether or not it works, false is returned so that init logs the problem.
        if ((this.currentMediaIndex == -1) || (this.currentMediaOccupation == -1)) {
            if (this.tryToComputeTheMediaIndexAndOccupation()) {
                String error = "StorageLibrary.checkVariables(" + this.libraryName + "): currentMediaOccupation and/or currentMediaOccupation not (correctly) defined. Seems to be correctly rebuilt";
                // The message goes to the watchdog when it is enabled and is otherwise shown as an
                // emergency message.
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "config-check", error);
                }
                else {
                    System_Out_Display.addEmergency(error);
                }
            } // Rebuilt successfully
            else {
                String error = "StorageLibrary.checkVariables(" + this.libraryName + "): currentMediaOccupation and/or currentMediaOccupation not (correctly) defined. Impossible to rebuild it";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "config-check", error);
                }
                else {
                    System_Out_Display.addEmergency(error);
                }
            } // NO definition possible
            return false;
        } // Not (correctly) defined

        return ok;
    }

    //
    // Try to see if ungiven parameters can be computed from current directory state
    //
    private boolean tryToComputeTheMediaIndexAndOccupation() {
        //
        // Try to rebuild media occupation
        //
        File f = new File(this.libraryRootPath);
        System_Out_Display.addSaveMsg("StorageLibrary index file reconstruction: rebuild it from the root path [" + this.libraryRootPath + "]");
        String rootContent[] = f.list();
        int maxMediaIndex = -1;

        // Looks for subdirectories named mediaRootName followed by an integer; with mediaRootName
        // MEDIA, entries MEDIA00003, MEDIA00007 and MEDIAold give maxMediaIndex 7, and the last
        // entry is ignored as non-numeric.
        for (String dir : rootContent) {
            if (new File(libraryRootPath, dir).isDirectory() && dir.startsWith(this.mediaRootName)) {
                int mediaIndex = -1;
                try {
                    mediaIndex = Integer.parseInt(dir.substring(this.mediaRootName.length()));
                } catch (Throwable e) {
                    // Not an int value: not taken into account for value
                }
                if (mediaIndex > maxMediaIndex) maxMediaIndex = mediaIndex;
            }// endif is a direcotry and begins with mediaRootName
        }// Next files

        System_Out_Display.addSaveMsg("StorageLibrary index file reconstruction: " + rootContent.length + " directories found. Max mediaIndex = " + maxMediaIndex);
        if (maxMediaIndex == -1) {
            System_Out_Display.addSaveMsg("StorageLibrary index file reconstruction: files list = " + Arrays.toString(rootContent));
        }
        long mediumOccupation = 0;
        if (maxMediaIndex != -1) {
            f = new File(this.getMediaDirectory(maxMediaIndex));
            mediumOccupation = FileUtilities.directoryLengthRecursive(f);
            System_Out_Display.addSaveMsg("StorageLibrary index file reconstruction: medium occupation for this media = " + mediumOccupation);
        } // Media found, try to compute its occupation

        // Values are adopted only when the newest medium holds data; an empty newest directory, or
        // no media at all, leaves the fields at -1 and reports failure.
        if (mediumOccupation > 0) {
            this.currentMediaIndex = maxMediaIndex;
            this.currentMediaOccupation = mediumOccupation;
            // Writing the values at once means the next init reads them back instead of rebuilding
            // again.
            this.saveConfigIndex();
            System_Out_Display.addSaveMsg("ERRONEOUS currentMediaIndex or currentMediaOccupation has been rebuilt and saved. New values: index = " + this.currentMediaIndex + ", occupation = " + this.currentMediaOccupation + " bytes");
            return true;
        }

        return false;
    }

    public abstract String storeContentIntoLibrary(String content, long fileLength, boolean doNotWriteOnCurrentMedia) throws Exception;

    /**
     * Accepts 0 to mediaMaxSize inclusive and rewrites the index file on every accepted call; the
     * log divides by 1048576 bytes per MByte, so 5242880 is logged as 5 MBytes.
     */
    protected synchronized void setCurrentMediaOccupation(long value) throws java.io.IOException, NumberFormatException {
        if (value < 0) throw new NumberFormatException("currentMediaOccupation must be -1 or >= 0");
        if (value > this.mediaMaxSize) throw new NumberFormatException("currentMediaOccupation (" + value + ") must be <= mediaMaxSize (" + this.mediaMaxSize + ")");
        this.currentMediaOccupation = value;

        System_Out_Display.addSaveMsg("StorageLibrary.setCurrentMediaOccupation : " + value + " bytes (" + (value / 1048576) + " MBytes)");
        this.saveConfigIndex();
        return;
    }

    /**
     * The resulting sum is checked before anything changes, so a rejected call leaves the
     * occupation as it was; a negative value is allowed while the sum stays at or above zero, for
     * example 1000 + (-400) = 600.
     */
    protected synchronized void incrementCurrentMediaOccupation(long value) throws java.io.IOException, NumberFormatException {
        if ((this.currentMediaOccupation + value) < 0) throw new NumberFormatException("currentMediaOccupation must be -1 or >= 0");
        if ((this.currentMediaOccupation + value) > this.mediaMaxSize) throw new NumberFormatException("currentMediaOccupation ("
                + this.currentMediaOccupation + ") + value " + value + " must be <= mediaMaxSize (" + this.mediaMaxSize
                + ")");

        System_Out_Display.addSaveMsg("StorageLibrary.incrementCurrentMediaOccupation : " + this.currentMediaOccupation
                + " + " + value + " = " + (this.currentMediaOccupation + value) + " bytes ("
                + ((this.currentMediaOccupation + value) / 1048576) + " MBytes)");
        this.currentMediaOccupation = this.currentMediaOccupation + value;

        this.saveConfigIndex();
        return;
    }

    /**
     * Rewrites the whole index file with both current values as key = value lines; write errors
     * are only logged, so callers carry on with the in-memory values even when the file was not
     * updated.
     */
    private synchronized void saveConfigIndex() {
        File outFile = new File(this.indexFileName);
        BufferedWriter config_out_new = null;
        try {
            config_out_new = new BufferedWriter(new SafeFileWriter(outFile));
            config_out_new.write("currentMediaIndex = " + this.currentMediaIndex);
            config_out_new.newLine();
            config_out_new.write("currentMediaOccupation = " + this.currentMediaOccupation);
            config_out_new.newLine();
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "Impossible to write the index file [" + this.indexFileName + "]");
        } finally {
            if (config_out_new != null) {
                try {
                    // Close the output stream
                    config_out_new.flush();
                    config_out_new.close();
                } catch (java.io.IOException e) {
                    System_Out_Display.addSaveError(e, "Impossible to close the index file [" + this.indexFileName + "]");
                } // try / catch
            }
        }
    } // saveConfigIndex

    /**
     * Finds libraryRootPath in the path, then mediaRootName after it, and parses exactly the five
     * characters that follow; root /lib, name MEDIA and path /lib/MEDIA00012/a give 12. Any
     * failure, including fewer than five characters left, returns -1.
     */
    protected synchronized float extractMediaIndexFromDirectoryName(String directory) throws NumberFormatException {
        int index;

        try {
            int i = FileUtilities.convertAnyPathToFileSeparator(directory).indexOf(FileUtilities.convertAnyPathToFileSeparator(this.libraryRootPath));
            if (i == -1) {
                System_Out_Display.addSaveError("StorageLibrary.extractMediaIndexFromDirectoryName (" + this.libraryName + "): impossible to extract libraryRootPath ["
                        + this.libraryRootPath + "] from url [" + directory + "]");
                return -1;
            }
            int j = directory.indexOf(this.mediaRootName, i + this.libraryRootPath.length());
            if (j == -1) {
                System_Out_Display.addSaveError("StorageLibrary.extractMediaIndexFromDirectoryName (" + this.libraryName + "): impossible to extract mediaRootName ["
                        + this.mediaRootName + "] from url [" + directory + "]");
                return -1;
            }

            index = Integer.valueOf(directory.substring(j + this.mediaRootName.length(), j + this.mediaRootName.length() + 5)).intValue();

        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "StorageLibrary.extractMediaIndexFromDirectoryName (" + this.libraryName + ")");
            return -1;
        } // try / catch

        return index;

    } // extractMediaIndexFromDirectoryName

    /**
     *
     * @param index
     * @return adequate String with libraryRootPath + mediaRootName and 5 digits for index
     */
    protected String getMediaDirectory(float index) {
        return this.getMediaDirectory(index, null);
    }

    /**
     * A non-null mediumRootDirectory replaces libraryRootPath as the parent directory; the int
     * cast drops any fraction of the index.
     */
    protected String getMediaDirectory(float index, String mediumRootDirectory) {
        return (mediumRootDirectory != null ? mediumRootDirectory : this.libraryRootPath) + File.separator + this.mediaRootName
                + util_2.zeroPrepend((int) (index), 5);
    }

    protected void increaseCurrentMediaIndex() throws IOException {
        this.increaseCurrentMediaIndex(null);
    }

    /**
     * The index is advanced before the directory is created, and a failed mkdir is only reported,
     * so the new index is saved even when its directory could not be made.
     */
    protected void increaseCurrentMediaIndex(String writeCacheDirectory) throws IOException { // if writeCacheDirectory is !null, use this dir and not libraryRootPath
        this.currentMediaIndex += mediumIndexStep;
        try {
            String newDirectory = this.getMediaDirectory(this.currentMediaIndex, writeCacheDirectory);
            File f = new File(newDirectory);
            if (!f.mkdir()) {
                String error = "StorageLibrary(" + this.libraryName + "): impossible to create the new directory for the new media [" + newDirectory + "]";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "create-dir", error);
                }
                else {
                    System_Out_Display.addEmergency(error);
                }
            }

        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "StorageLibrary(" + this.libraryName + ")." + "increaseCurrentMediaIndex : Exception creating new directory");
        } // try / catch

        if ((this.nbMediasInLibrariesThreshold > 0) && (this.currentMediaIndex > this.nbMediasInLibrariesThreshold)) {
            try {
                // emailAddressForWarnings is read as a comma-separated list of addresses.
                StringTokenizer st = new StringTokenizer(this.emailAddressForWarnings, ",");
                while (st.hasMoreTokens()) {
                    System_Out_Display.addSaveError("WARNING: StorageLibrary(" + this.libraryName + "): " + "LIBRARY IS NEARLY FULL !! (media " + this.currentMediaIndex
                            + " / " + this.nbMediasInLibraries + " in usage)");

                    if (MailProperties.isMailEnabled()) {
                        String result = MailSender.sendMailTo(st.nextToken(), "STORAGE LIBRARY (" + this.libraryName + ") WARNING EMAIL", "LIBRARY IS NEARLY FULL !! (media "
                                + this.currentMediaIndex + " / " + this.nbMediasInLibraries + " in usage)", null, "high");

                        System_Out_Display.addMsg("StorageLibrary.increaseCurrentMediaIndex : email : " + result);

                    }
                }
            } catch (Throwable e) {
                System_Out_Display.addSaveError(e, "StorageLibrary(" + this.libraryName + ")." + "increaseCurrentMediaIndex : Exception in email sending");
            } // try / catch
        }
        System_Out_Display.addSaveMsg("StorageLibrary.setCurrentMediaIndex: " + this.currentMediaIndex);
        this.saveConfigIndex();
    }

    protected String buildNewUrl(String origUrl, float mediaIndex) {
        return this.buildNewUrl(origUrl, mediaIndex, null);
    }

    /**
     * Keeps only the part of origUrl after its last forward slash and places it in the target
     * medium directory; .../MEDIA00002/a.tme with index 5 becomes <root><sep>MEDIA00005<sep>a.tme,
     * and a url without a slash is appended whole.
     */
    protected String buildNewUrl(String origUrl, float mediaIndex, String mediumRootDirectory) {
        String newUrl = this.getMediaDirectory(mediaIndex, mediumRootDirectory) + File.separator;
        int i;
        if ((i = origUrl.lastIndexOf("/")) != -1) {
            newUrl += origUrl.substring(i + 1);
        } else {
            newUrl += origUrl;
        }
        return newUrl;
    }

    public abstract void checkLibraryMediaBurned();

    public abstract String toString();

    public static class StorageInstructionNonSupportedException {}
    // when an instruction was sent but the implementation does not support it.

    public synchronized String checkWhatToBackup(String docId, String elId, long blobSize) {
        String urlToCheck;
        String result = "BACKUP_TME_HEADER";
        try {

            // Quotes are doubled so the id cannot break out of the SQL literal
            String safeElId = (elId == null) ? null : elId.replace("'", "''");
            // Only the first returned row is examined.
            ResultSet rs = DBmaintenance.getInstance().getLorratecSQL().executeQuery("SELECT url, urlBackup FROM MMel WHERE elId='" + safeElId + "'", "checkWhatToBackup", null);
            urlToCheck = null;
            if (rs.next()) {
                String url = rs.getString("url");
                String urlBackup = rs.getString("urlBackup");
                // The main url is preferred over urlBackup, and each counts only when it starts
                // with LIB: followed by this library's name.
                if (url != null && url.startsWith("LIB:" + this.libraryName)) {
                    urlToCheck = url;
                } else if ((urlBackup != null) && (urlBackup.startsWith("LIB:" + this.libraryName))) {
                    urlToCheck = urlBackup;
                }
                if (urlToCheck != null) {
                    File f = StorageUtilities.getFileFromUrl(urlToCheck);
                    if (f.exists() && (f.length() == blobSize)) {
                        result = urlToCheck;
                    }
                }
            }

            // The default value and any url that does not end in .tme are returned here without a
            // header check.
            if (!result.endsWith(".tme")) {
                return result;
            }
            if (urlToCheck == null) {
                return result;
            }

            // The header is looked for in a header subdirectory beside the stored file, named
            // after docId; LIB:x/MEDIA00002/a.tme with docId 42 gives
            // LIB:x/MEDIA00002/header/42.header.
            urlToCheck = urlToCheck.substring(0, urlToCheck.lastIndexOf("/")) + "/header/" + docId + ".header";

            if (urlToCheck == null) {
                return result;
            }

            File f = StorageUtilities.getFileFromUrl(urlToCheck);
            if (f.exists() && f.length() > 0) {
                return "BACKUP_ALREADY_DONE";
            }
            return result;

        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "Trying to checkStorage for elId = [" + elId + "]");
            return "BACKUP_TME_HEADER";
        } // try / catch
    }
}
