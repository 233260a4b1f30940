/*
 * Stores files across several root directories (one per disk), tracks how many bytes each disk
 * holds, and deletes files already stored in this library once the total nears its limit.
 * onPropertyDefinition reads tab-separated per-disk lists and sums them into the inherited totals,
 * then checkVariables checks that the lists line up and creates any missing roots. execute
 * dispatches commands to storeContentIntoLibrary, which cleans if needed, picks the disk with the
 * most room, counts the bytes and then copies or moves the file, and to checkWhatToBackup.
 * Cleaning queries the database for documents whose url or urlBackup points into this library,
 * deletes their files and empties those columns. All byte counting goes through
 * incrementCurrentMediaOccupation, which writes the per-disk values back to the configuration.
 */
package telvetro.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.StorageLibrary;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.AppendFile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.MailSender;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.mail.MailProperties;

public class StorageLibraryCleaned extends StorageLibrary {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Root directories in configuration order; index i here matches index i in mediaMaxSizes,
     * currentMediaOccupations and mediaSizeAfterCleans, and every loop in this class indexes them
     * in parallel.
     */
    protected Vector<String> libraryRootPaths = new Vector();
    /**
     * Per-disk maximum sizes as Long; their sum is kept in the inherited mediaMaxSize, against
     * which all limits are checked.
     */
    protected Vector mediaMaxSizes = new Vector();
    /**
     * Per-disk byte counts as Long, changed only by incrementCurrentMediaOccupation, which keeps
     * the inherited currentMediaOccupation equal to their sum.
     */
    protected Vector currentMediaOccupations = new Vector();
    /**
     * -1 means no warning mail; any other value requires emailAddressForWarnings, which
     * checkVariables enforces.
     */
    protected long mediaWarningThreshold = -1;
    /**
     * Set by checkForWarningEmail after a send and cleared nowhere in this class, so warning mails
     * go out for at most one threshold crossing.
     */
    private boolean mediaWarningEmailSent = false;
    /**
     * Summed cleaning target; cleaning stops once the total falls to this value. -1 means unset,
     * which checkVariables rejects.
     */
    protected long mediaSizeAfterClean = -1;
    /**
     * Per-disk cleaning targets as Long, summed into mediaSizeAfterClean.
     */
    protected Vector mediaSizeAfterCleans = new Vector();
    /**
     * Read and set by clearStorageLibrary and cleared in its finally block, so a clean that throws
     * does not block later ones.
     */
    private boolean duringPathCleaning = false; // only one auto-clean at a time !! if a clean is already in progress we just pass ....

    /**
     * The command must be a couple whose second part is a String[] with the command name at index
     * 0; STORE_CONTENT and CHECK_WHAT_TO_BACKUP also take a Vector of arguments as the first part.
     * Bad input is logged and answered with null rather than thrown.
     */
    public Object execute(Object command) {
        if (!(command instanceof couple)) {
            System_Out_Display.addSaveError("StorageLibraryCleaned.execute: bad command format: class = " + command.getClass());
            return null;
        }

        if (!(((couple) command).getSecond() instanceof String[])) {
            System_Out_Display.addSaveError("StorageLibraryCleaned.execute: bad command format: second argument should be String[] type and is = " + ((couple) command).getFirst().getClass());
            return null;
        }

        String[] argument = (String[]) ((couple) command).getSecond();
        // Names are matched exactly and case-sensitively, and the first matching branch returns.
        if (argument[0] == null) {
            System_Out_Display.addSaveError("StorageLibraryCleaned.execute: bad command format: second argument contains a null command");
            return null;
        }

        System_Out_Display.addSaveMsg("StorageLibraryCleaned.execute(" + argument[0] + ")");

        /* CHECK_MEDIA_FINALISATION */
        if (argument[0].compareTo("CHECK_MEDIA_FINALISATION") == 0) {
            // Cleans only when the total already exceeds mediaMaxSize.
            checkLibraryMediaBurned();
            return null;
        }

        /* STORE_CONTENT */
        if (argument[0].compareTo("STORE_CONTENT") == 0) {
            if (!(((couple) command).getFirst() instanceof Vector)) {
                System_Out_Display.addSaveError("StorageLibraryCleaned.execute: 'STORE_CONTENT': bad command format: first argument should be 'Vector' type and is = " + ((couple) command).getFirst().getClass());
                return null;
            }
            try {
                // Expected layout: [0] source URL String, [1] size Long, [2] move Boolean. A wrong
                // element type ends in the ClassCastException branch. Example: ["/in/f.dat",
                // 1000L, true] moves the file and returns its new slash path.
                Vector v = (Vector) ((couple) command).getFirst();
                String origUrl = (String) v.elementAt(0);
                long blobSize = ((Long) v.elementAt(1)).longValue();
                boolean move = ((Boolean) v.elementAt(2)).booleanValue();

                String newUrl = storeContentIntoLibrary(origUrl, blobSize, move);
                return newUrl;
            } catch (ClassCastException cce) {
                System_Out_Display.addSaveError("StorageLibraryCleaned.execute: 'STORE_CONTENT': bad command format: parameter Vector must contain String, Long, Boolean");
                return null;
            } catch (Throwable t) {
                System_Out_Display.addSaveError(t, "");
                return null;
            }
        }

        /* CLEAN */
        if (argument[0].compareTo("CLEAN") == 0) {
            // Answers 0 without cleaning; clearStorageLibrary runs only from
            // storeContentIntoLibrary and checkLibraryMediaBurned.
            return new Integer(0);
        }

        /* GET_MEDIUM_NAME */
        if (argument[0].compareTo("GET_MEDIUM_NAME") == 0) {
            return null;
        }

        /* STORE_HEADER */
        if (argument[0].compareTo("STORE_HEADER") == 0) {
            // The exception object is returned as the result, not thrown, so callers must check
            // the type of what comes back.
            return new StorageInstructionNonSupportedException();
        }

        /* CHECK_WHAT_TO_BACKUP */
        if (argument[0].compareTo("CHECK_WHAT_TO_BACKUP") == 0) {
            if (!(((couple) command).getFirst() instanceof Vector)) {
                System_Out_Display.addSaveError("storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: first argument should be 'Vector' type and is = " + ((couple) command).getFirst().getClass());
                return null;
            }
            try {
                // Expected layout: [0] document id String, [1] element id String, [2] size Long;
                // only the element id and size reach checkWhatToBackup.
                Vector v = (Vector) ((couple) command).getFirst();
                String docId = (String) v.elementAt(0);
                String elId = (String) v.elementAt(1);
                long blobSize = ((Long) v.elementAt(2)).longValue();

                return checkWhatToBackup(docId, elId, blobSize);
            } catch (ClassCastException cce) {
                System_Out_Display.addSaveError("storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: parameter Vector must contain String, String, Long");
                return null;
            } catch (Throwable t) {
                System_Out_Display.addSaveError(t, "");
                return null;
            }
        }

        /* DAILY_ACTIONS_LOADED */
        if (argument[0].compareTo("DAILY_ACTIONS_LOADED") == 0) {
            return null;
        }
        // Unknown names are logged and answered with null, the same as malformed commands.
        System_Out_Display.addSaveError("StorageLibraryCleaned.execute: bad command format: second argument contains unknown command [" + argument[0] + "]");
        return null;
    }

    /**
     * onPropertyDefinition
     *
     * The core of this class ;) ! This is where we can handle StorageLibrary
     * parameters from configuration file...
     *
     * @param prop Property
     * @throws ConfigurationFileCommon.ParsingException
     * @return boolean
     */
    public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
            throws ConfigurationFileCommon.ParsingException {
        // Property names are lowercased, so keys are case-insensitive; values keep their case. The
        // per-disk keys append to their vectors without clearing them, so a key given twice
        // extends its list.
        try {
            String name = prop.getName().toLowerCase();
            String value = prop.getValue();

            switch (name) {
                case "libraryrootpath":
                    // Tab separates disks: "/d1\t/d2" gives two roots, in that order.
                    StringTokenizer st = new StringTokenizer(value, "\t");
                    while (st.hasMoreTokens()) {
                        String subValue = st.nextToken();
                        // Backslash paths are accepted but converted to '/', the same form
                        // storeContentIntoLibrary returns and the form
                        // incrementCurrentMediaOccupation compares against.
                        if (subValue.contains("\\")) {
                            System_Out_Display.addSaveError(("WARNING: StorageLibrary(" + libraryName + ") : use '/' instead of '\\' in configuration files for variable [" + name + "] in value [" + subValue + "]"));
                            libraryRootPaths.addElement(FileUtilities.convertPathToSlash(subValue));
                        } else {
                            libraryRootPaths.addElement(subValue);
                        }
                    }
                    if (libraryRootPaths.isEmpty()) {
                        System_Out_Display.addSaveError(("WARNING: StorageLibrary(" + libraryName + ") : invalid config variable in [" + name + "]"));
                        return false;
                    }
                    // The inherited single root is cleared; only the per-disk list is used, and
                    // checkVariables later sets the field to "".
                    libraryRootPath = null;
                    return true;

                case "mediamaxsize":
                    st = new StringTokenizer(value, "\t");
                    while (st.hasMoreTokens()) {
                        String subValue = st.nextToken();
                        try {
                            // A token that is not a number rejects the whole property, but tokens
                            // already appended before it stay in the vector.
                            mediaMaxSizes.addElement(new Long(subValue));
                        } catch (NumberFormatException nfe) {
                            System_Out_Display.addSaveError(nfe, "StorageLibrary(" + libraryName + "): number format exception for variable [" + name + "] with value [" + subValue + "]");
                            return false;
                        }
                    }
                    if (mediaMaxSizes.isEmpty()) {
                        System_Out_Display.addSaveError(("WARNING: StorageLibrary(" + libraryName + ") : invalid config variable in [" + name + "]"));
                        return false;
                    }
                    // The limit is the sum of all disks: "1000\t3000" gives mediaMaxSize 4000.
                    mediaMaxSize = 0;
                    for (int i = 0; i < mediaMaxSizes.size(); i++) {
                        mediaMaxSize += ((Long) mediaMaxSizes.elementAt(i)).longValue();
                    }
                    return true;

                case "currentmediaoccupation":
                    st = new StringTokenizer(value, "\t");
                    while (st.hasMoreTokens()) {
                        String subValue = st.nextToken();
                        try {
                            currentMediaOccupations.addElement(new Long(subValue));
                        } catch (NumberFormatException nfe) {
                            System_Out_Display.addSaveError(nfe, "StorageLibrary(" + libraryName + "): number format exception for variable [" + name + "] with value [" + subValue + "]");
                            return false;
                        }
                    }
                    if (currentMediaOccupations.isEmpty()) {
                        System_Out_Display.addSaveError(("WARNING: StorageLibrary(" + libraryName + ") : invalid config variable in [" + name + "]"));
                        return false;
                    }
                    // Same summing: "200\t500" gives a total occupation of 700.
                    currentMediaOccupation = 0;
                    for (int i = 0; i < currentMediaOccupations.size(); i++) {
                        currentMediaOccupation += ((Long) currentMediaOccupations.elementAt(i)).longValue();
                    }
                    return true;

                case "mediasizeafterclean":
                    st = new StringTokenizer(value, "\t");
                    while (st.hasMoreTokens()) {
                        String subValue = st.nextToken();
                        try {
                            mediaSizeAfterCleans.addElement(new Long(subValue));
                        } catch (NumberFormatException nfe) {
                            System_Out_Display.addSaveError("StorageLibrary(" + libraryName + "): number format exception for variable [" + name + "] with value [" + subValue + "]");
                            return false;
                        }
                    }
                    if (mediaSizeAfterCleans.isEmpty()) {
                        System_Out_Display.addSaveError(("WARNING: StorageLibrary(" + libraryName + ") : invalid config variable in [" + name + "]"));
                        return false;
                    }
                    // Summed target: "800\t2200" gives mediaSizeAfterClean 3000.
                    mediaSizeAfterClean = 0;
                    for (int i = 0; i < mediaSizeAfterCleans.size(); i++) {
                        mediaSizeAfterClean += ((Long) mediaSizeAfterCleans.elementAt(i)).longValue();
                    }

                    return true;

                case "mediawarningthreshold":
                    try {
                        // A single value over the whole library, not a tab-separated per-disk
                        // list.
                        mediaWarningThreshold = (new Long(value)).longValue();
                        return true;
                    } catch (NumberFormatException nfe) {
                        System_Out_Display.addSaveError(nfe, "StorageLibrary(" + libraryName + "): number format exception for variable [" + name + "] with value [" + value + "]");
                        return false;
                    }

                // other variables are handled by the basic loader
                default:
                    // The inherited loader gets the lowercased name; result 3 rejects the
                    // property, result 1 accepts it with a warning, and any other result accepts
                    // it silently.
                    int basicLoaderResult = onPropertyDefinition(name, value);
                    if (basicLoaderResult == 3) {
                        return false;
                    } else if (basicLoaderResult == 1) {
                        System_Out_Display.addSaveError("WARNING: StorageLibrary(" + libraryName + "): unexpected variable in configuration file [" + name + "]");
                    }
            }

            return true;

        }
        catch (Exception e) {
            // Any unexpected exception is reported and the property rejected rather than
            // propagated to the configuration parser.
            System_Out_Display.addSaveError("StorageLibrary.onPropertyDefinition: troubles during loading (" + prop + ") " + e.toString());
            return false;
        }
    }

    /**
     * checkVariables
     *
     * All variables loaded from configuration file must be checked during this
     * method. If one or more parameters are invalid, the executor must refuse
     * to start. For example, if a boolean is not "true" neither "false" an
     * exception is raised. This is the best place to try to open all files
     * which should be used during executor life, or to connect to the DB. A
     * command loader don't have to use such resources, so it is useless to
     * check their presence during checkVariables.
     *
     * @throws Exception
     * @return boolean
     */
    protected boolean checkVariables() throws Exception {
        // The inherited single-media fields are set to fixed values before the parent check runs,
        // because this class tracks media through the per-disk vectors instead.
        currentMediaIndex = 0;
        mediaRootName = "";
        libraryRootPath = "";
        if (!super.checkVariables()) {
            return false;
        }
        if (mediaWarningThreshold != -1 && emailAddressForWarnings == null) {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + libraryName + "): if mediaWarningThreshold is set then emailAddressForWarnings must be set.");
            return false;
        }
        // Passes only when mediaSizeAfterClean was configured and does not exceed mediaMaxSize,
        // e.g. 3000 against 4000; otherwise the else branch logs and throws. Each per-disk list
        // must have exactly as many entries as libraryRootPaths, because every loop indexes them
        // in parallel.
        if (mediaSizeAfterClean != -1 && mediaSizeAfterClean <= mediaMaxSize) {
            if (libraryRootPaths.size() != currentMediaOccupations.size()) {
                System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + libraryName + "): currentMediaOccupation must contain the same number of fields as libraryRootPath");
                throw new Exception("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must be defined and < mediaMaxSize");
            }
            if (libraryRootPaths.size() != mediaMaxSizes.size()) {
                System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + libraryName + "): mediaMaxSize must contain the same number of fields as libraryRootPath");
                throw new Exception("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must be defined and < mediaMaxSize");
            }
            if (libraryRootPaths.size() != mediaSizeAfterCleans.size()) {
                System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must contain the same number of fields as libraryRootPath");
                throw new Exception("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must be defined and < mediaMaxSize");
            }

            // Missing roots are created. A root that cannot be created is only reported and does
            // not stop startup, since the method still returns true.
            try {
                for (String path : libraryRootPaths) {
                    File f = new File(path);
                    if (!f.exists() || !f.isDirectory()) {
                        if (!f.mkdirs()) {
                            String error = "StorageLibrary(" + libraryName + "): impossible to create the directory for the first media [" + path + "]";
                            // When the watchdog is enabled the error is logged and reported as a
                            // failed task; otherwise it goes to the emergency display. The same
                            // pattern is used for every failure below.
                            if (WatchdogManager.getInstance().isEnabled()) {
                                LOGGER.error(error);
                                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage-check", "mkdir-lib-" + libraryName, error);
                            } else {
                                System_Out_Display.addEmergency(error);
                            }
                        }
                        else {
                            System_Out_Display.addSaveMsg("WARNING: StorageLIbrary(" + libraryName + "): directory [" + path + "] doesn't exist but has been successfully created.");
                        }
                    }
                }
            } catch (Throwable e) {
                System_Out_Display.addSaveError(e, "StorageLibrary(" + libraryName + ").checkVariables : Exception creating first directory");
            }

            return true;
        } else {
            System_Out_Display.addSaveError("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must be defined and < mediaMaxSize");
            throw new Exception("StorageLibrary.checkVariables(" + libraryName + "): mediaSizeAfterClean must be defined and < mediaMaxSize");
        }
    }    // checkVariables

    /**
     *
     * @param origUrl String
     * @param blobSize long
     * @param move boolean
     * @throws Exception
     * @return String
     */
    public synchronized String storeContentIntoLibrary(String origUrl, long blobSize, boolean move) throws Exception {
        // Synchronized like incrementCurrentMediaOccupation and checkWhatToBackup, so choosing a
        // disk and counting bytes happen under the instance lock. Any failure is rethrown as a
        // plain Exception carrying the cause text and the chosen URL.
        String newUrl = null;

        // The size is rounded once to mediaBlockSize, and the same rounded value is used for the
        // limit check, the warning check, the count and the undo.
        blobSize = FileUtilities.roundFileSizeToBlockSize(blobSize, mediaBlockSize);
        boolean counted = false;

        try {
            // étape 1: si nécessaire effacer le vieux media
            if (currentMediaOccupation + blobSize >= mediaMaxSize) {
                clearStorageLibrary();
            }

            // étape 2: détermine la nouvelle URL et le nouveau media
            newUrl = buildNewUrl(origUrl); // ceci choisit aussi le disque
            
            // étape 4: faut-il envoyer un email warning ?
            checkForWarningEmail(blobSize);

            // étape 5: update le currentMediaOccupation
            incrementCurrentMediaOccupation("LIB:" + libraryName + ":" + newUrl, blobSize);
            counted = true;

            // étape 3: copie ou déplace le fichier
            if (move) {
                FileRO original = StorageUtilities.getFileFromUrl(origUrl);
                FileRO destination = StorageUtilities.getFileFromUrl(newUrl);

                // si le fichier original n'existe plus, mais la destination existe et a une taille qui correspondant...
                // on suppose qu'on avait déjà fait le déplacement de ce fichier
                // on ne fera aucun déplacement.
                if (!original.exists() && destination.exists() && destination.length() == blobSize) {
                    System_Out_Display.addSaveMsg("WARNING: original file [" + original + "] doesn't exist anymore but destination [" + destination + "] exists with the correct length. I'll suppose it has already been moved and I won't try to move it again.");
                } else {
                    FileRO.throwIOExceptionIfReadOnly(original, origUrl);
                    if (!FileUtilities.moveFile(origUrl, newUrl, true)) {
                        String error = "StorageLibrary(" + libraryName + ").storeContentIntoLibrary: impossible to move [" + origUrl + "] to [" + newUrl + "]";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "move-" + origUrl, error);
                        } else {
                            System_Out_Display.addEmergency(error);
                        }
                        throw new IOException("StorageLibrary(" + libraryName + ").storeContentIntoLibrary: impossible to move [" + origUrl + "] to [" + newUrl + "]");
                    }
                }
            } else {
                FileUtilities.copyFile(origUrl, newUrl, true);
            }
        } catch (Throwable t) {
            // The undo uses the same key with the negated size. If the undo itself fails it is
            // only logged, so the original failure is still the one rethrown.
            if (counted) {
                try {
                    incrementCurrentMediaOccupation("LIB:" + libraryName + ":" + newUrl, -blobSize);
                } catch (Throwable t2) {
                    System_Out_Display.addSaveError(t2, "StorageLibrary(" + libraryName + ").storeContentIntoLibrary: occupation not restored for [" + newUrl + "]");
                }
            }
            throw new Exception("StorageLibrary(" + libraryName + ")( newUrl was [" + newUrl + "]) :" + t.toString());
        }

        return FileUtilities.convertPathToSlash(newUrl);
    }

     /**
      * Picks the disk with the most free space (maximum minus occupation). Example: maxima [1000,
      * 3000] and occupations [200, 2500] leave 800 and 500 free, so disk 0 is chosen. Ties keep
      * the lower index because only a strictly greater value replaces the choice. If no disk has
      * more than 0 free, bestDisk stays -1 and elementAt throws, which storeContentIntoLibrary
      * wraps. The result is a plain path; callers add the LIB prefix.
      */
     protected String buildNewUrl(String origUrl) {
        // on cherche le disque avec le plus de place disponible.
        long maxAvail = 0;
        int bestDisk = -1;
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            long available = (((Long) mediaMaxSizes.elementAt(i)).longValue())
                    - (((Long) currentMediaOccupations.elementAt(i)).longValue());
            if (available > maxAvail) {
                maxAvail = available;
                bestDisk = i;
            }
        }
        String newUrl = libraryRootPaths.elementAt(bestDisk) + "/";

        // on garde seulement le nom du fichier
        int i = origUrl.lastIndexOf("/");
        if (i != -1) {
            newUrl += origUrl.substring(i + 1);
        } else {
            newUrl += origUrl;
        }

        return newUrl;
    }

    /**
     * The test is strictly greater, unlike the >= in storeContentIntoLibrary, so a total exactly
     * at mediaMaxSize triggers no clean here.
     */
    public void checkLibraryMediaBurned() {
        if (currentMediaOccupation > mediaMaxSize) {
            clearStorageLibrary();
        }
    }

    /**
     * Every list is walked with the number of roots, which relies on the equal lengths that
     * checkVariables enforces.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("STORAGE LIBRARY CLEANED(");
        sb.append(libraryName);
        sb.append("): mediaRootPath = ");
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            sb.append("[");
            sb.append(libraryRootPaths.elementAt(i));
            sb.append("]");
        }
        sb.append("\n==== mediaMaxSize = ");
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            sb.append("[");
            sb.append((Long) mediaMaxSizes.elementAt(i));
            sb.append("]");
        }
        sb.append("==> ");
        sb.append(mediaMaxSize);
        sb.append(" bytes, mediaBlockSize = ");
        sb.append(mediaBlockSize);
        sb.append(" bytes, mediaWarningThreshold = ");
        sb.append(mediaWarningThreshold);
        sb.append(" bytes, \n====mediaSizeAfterClean = ");
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            sb.append("[");
            sb.append((Long) mediaSizeAfterCleans.elementAt(i));
            sb.append("]");
        }
        sb.append("==> ");
        sb.append(mediaSizeAfterClean);
        sb.append(" bytes, \n==== currentMediaOccupation = ");
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            sb.append("[");
            sb.append((Long) currentMediaOccupations.elementAt(i));
            sb.append("]");
        }
        sb.append("==> ");
        sb.append(currentMediaOccupation);
        sb.append(" bytes, emailAddressForWarnings = [");
        sb.append(emailAddressForWarnings);
        sb.append("]\n");
        return sb.toString();
    }

    /**
     * Holds nothing that needs releasing, so it always reports success.
     */
    public boolean finish() {
        return true;
    }

    /* private procedures.... */

    private void checkForWarningEmail(long blobSize) {
        // si > 1er seuil alors on doit envoyer un email 1 seul fois
        if (mediaWarningThreshold != -1 && !mediaWarningEmailSent) {
            // Mails are sent only when a store crosses the threshold: the total is below it before
            // and above it after. Example: threshold 3000, total 2900, file 200 gives 3100, so
            // mails go out; a total of exactly 3000 fails the first test and sends nothing. If
            // mail is disabled, nothing is sent and the flag stays false.
            if (currentMediaOccupation < mediaWarningThreshold
                    && currentMediaOccupation + blobSize > mediaWarningThreshold) {
                try {
                    if (MailProperties.isMailEnabled()) {
                        // emailAddressForWarnings is split on commas, and one mail goes to each
                        // recipient.
                        StringTokenizer st = new StringTokenizer(emailAddressForWarnings, ",");
                        while (st.hasMoreTokens()) {
                            String result = MailSender.sendMailTo(st.nextToken(), // -- recipient
                                    thisLorratecApplication.getApplicationName() + " - STORAGE LIBRARY (" + libraryName + ") - MEDIA NEARLY FULL", // -- Subject
                                    "Media [" + mediaRootName + "] occupation is " + currentMediaOccupation
                                    + " which is close to the maximum media acceptable size (" + mediaMaxSize + "). The oldest files of the media will be cleaned soon.", // -- messageBody
                                    null, // -- attachments
                                    "normal");

                            System_Out_Display.addMsg("StorageLibraryCleaned.checkForWarningEmail : email : " + result);
                            // The flag is set after a sendMailTo call returns; if the first send
                            // throws, it stays false and a later crossing tries again.
                            mediaWarningEmailSent = true;
                        }
                    }
                } catch (Throwable e) {
                    System_Out_Display.addSaveError(e, "StorageLibrary(" + libraryName + ").checkForWarningEmail : Exception in email sending");
                }
            }
        }
    }    // checkForWarningEmail    

    private void clearStorageLibrary() {
        // Returns at once when a clean is already running, so the caller carries on without
        // freeing anything.
        if (duringPathCleaning) {
            return;   // clean already in progress
        }
        duringPathCleaning = true;
        Vector elementsImpossibleToDelete = new Vector();
        try {
            boolean OKtoStop = false;
            System_Out_Display.addSaveMsg("STORAGE LIBRARY MAINTENANCE: clean : actual = " + currentMediaOccupation + " target = " + mediaSizeAfterClean);
            // Create the TM request: documents with url or urlBackup in this library
            TmRequest request = new TmRequest();
            // Matching any criterion makes the two prefix criteria alternatives (url or
            // urlBackup). The '%' closes the library prefix pattern, and each query returns at
            // most 1000 documents.
            request.setMatchingAny(true);
            request.setLimitNumberOfAnswers(true);
            request.setMaxNumberOfAnswers(1000);
            request.setResultType(1);
            request.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
            String startOfUrl = "LIB:" + libraryName + ":%";
            request.addCriteria(15, false, null, startOfUrl, null);
            request.addCriteria(32, false, null, startOfUrl, null);
            // get a LorratecSQL from DBmaintenance
            DBmaintenance DBmaintObject = DBmaintenance.getInstance();
            LorratecSQL tSQL = DBmaintObject.getLorratecSQL();

            // Elements that are cleaned get their url or urlBackup emptied in the DB. Each new
            // query therefore returns the next batch of up to 1000 documents. The loop ends when
            // the total falls to mediaSizeAfterClean or when a query returns no documents or
            // frees nothing.
            while (!OKtoStop) {
                // The same request runs on every pass; progress depends on cleanElement emptying
                // the matched columns so that the documents already cleaned drop out.
                Vector docs = tSQL.getDocHeaders(request, UserIdentification.getAdminUserIdentification(), false);
                int docsCount = docs == null ? 0 : docs.size();
                long freedInBatch = 0;
                for (int i = 0; i < docsCount && !OKtoStop; i++) {
                    DocMM doc = (DocMM) docs.elementAt(i);
                    // The target is checked after each document, so a batch can stop partway.
                    // Example: target 3000 and total 3100; a document freeing 200 brings the total
                    // to 2900, and the loop ends.
                    freedInBatch += cleanDoc(DBmaintObject, doc, elementsImpossibleToDelete);
                    if (currentMediaOccupation <= mediaSizeAfterClean)
                    {
                        OKtoStop = true;
                    }
                }
                // pour eviter les boucles Infinies
                if ((docsCount == 0 || freedInBatch == 0) && !OKtoStop) {
                    String error = "StorageLibraryManual.cleanStorageLibrary : no more resultsets and media not emptied enough !\n ====>> IMPOSSIBLE TO CLEAN PATH : ERROR !!!!!!!!!!!!!!!!";
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "clear-" + libraryName, error);
                    } else {
                        System_Out_Display.addEmergency(error);
                    }
                    OKtoStop = true;
                }
            }
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "StorageLibraryManual.cleanStorageLibrary: error = [" + e.toString() + "] : cleaning cancelled");
        }
        finally {
            // Cleared even after an exception, so the next trigger can clean again.
            duringPathCleaning = false;
        }

        // check if some files are impossible to delete...
        if (!elementsImpossibleToDelete.isEmpty()) {
            String s = "StorageLibraryManual.cleanStorageLibrary: impossible to delete following elements from the storageLibrary: ";
            for (int i = 0; i < elementsImpossibleToDelete.size(); i++) {
                s += (String) elementsImpossibleToDelete.elementAt(i) + ",";
            }
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(s);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_process", "delete-elements-" + libraryName, s);
            } else {
                System_Out_Display.addEmergency(s);
            }
        }
        return;
    }

    /**
     * Sums the bytes freed over every element of the document. The restOfDocDeleted flag returned
     * for one element is passed to the next.
     */
    private long cleanDoc(DBmaintenance dbMaintObject, DocMM doc, Vector elementsImpossibleToDelete) throws NoDBconnectionException, LorratecDBException {
        boolean restOfDocDeleted = false;

        long result = 0;
        for (int i = 0; i < doc.getElementsVector().size(); i++) {
            basicElHeader element = doc.getElementsVector().elementAt(i);
            couple res = cleanElement(dbMaintObject, doc, element, restOfDocDeleted, elementsImpossibleToDelete);

            long blobSize = (Long) res.getFirst();
            restOfDocDeleted = ((Boolean) res.getSecond()).booleanValue();

            result += blobSize;
        }
        return result;
    }

    /**
     * Each element is logged to a per-library cleaning log before deletion is tried. The file is
     * deleted and the occupation lowered only on success, and the database columns are emptied
     * only when the file was deleted. Returns a couple of freed bytes and the restOfDocDeleted
     * flag as received.
     */
    private couple cleanElement(DBmaintenance dbMaintObject, DocMM doc, basicElHeader element, boolean restOfDocDeleted, Vector elementsImpossibleToDelete) throws NoDBconnectionException, LorratecDBException {
        if (element == null) {
            return null;
        }

        String url = element.getUrl();
        String urlBackup = element.getBackupURL();
        long blobSize = element.getFinalBlobSize();
        //log file
        AppendFile logfile = new AppendFile(thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "StorageLibrary_" + libraryName + "_cleaning.log", true);
        logfile.write(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": document [" + doc.getId() + "] element [" + element.getI() + "] : url [" + url + "], urlBackup = [" + urlBackup + "], length = " + blobSize + " bytes: deleted by cleanElement");
        logfile.close();

        // 1. delete file if it exists
        boolean deleted = false;
        try {
            String urlToDelete = null;
            // The prefix includes the trailing ':', so library "A" does not match a URL of library
            // "AB". url takes priority over urlBackup.
            if (url.startsWith("LIB:" + libraryName + ":")) {
                urlToDelete = url;
            } else if (urlBackup.startsWith("LIB:" + libraryName + ":")) {
                urlToDelete = urlBackup;
            }

            FileRO f = StorageUtilities.getFileFromUrl(urlToDelete);
            FileRO.throwIOExceptionIfReadOnly(f, urlToDelete);
            if (!f.delete()) {
                elementsImpossibleToDelete.addElement(urlToDelete);
            } else {
                deleted = true;
                incrementCurrentMediaOccupation(urlToDelete, -blobSize);
            }
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "StorageLibraryCleaned.cleanElement - delete (" + element.getId() + "]");
        }

        // 2. update DB
        try {
            if (deleted) {
                // Single quotes are doubled so the id stays inside the SQL string literal.
                String safeElId = String.valueOf(element.getId()).replace("'", "''");
                // The two columns are checked independently, so when both point into this library,
                // both are emptied.
                if (url.startsWith("LIB:" + libraryName + ":")) {
                    dbMaintObject.executeUpdate("UPDATE MMel SET url='' WHERE elId='" + safeElId + "';");
                }
                if (urlBackup.startsWith("LIB:" + libraryName + ":")) {
                    dbMaintObject.executeUpdate("UPDATE MMel SET urlBackup='' WHERE elId='" + safeElId + "';");
                }
            } else {
                // A failed delete reports 0 bytes, which lets clearStorageLibrary see a batch that
                // freed nothing.
                blobSize = 0;
            }
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "StorageLibraryCleaned.cleanElement - update DB (" + element.getId() + "]");
        }

        return new couple<>(new Long(blobSize), new Boolean(restOfDocDeleted));
    }

    protected synchronized void incrementCurrentMediaOccupation(String url, long value) throws IOException, NumberFormatException {

        // on cherche le disque concerné par l'url
        int startIndex = ("LIB:" + libraryName + ":").length();
        int diskIndex = -1;

        for (int i = 0; i < libraryRootPaths.size(); i++) {
            int length = libraryRootPaths.elementAt(i).length();
            if (url.length() >= startIndex + length) {
                if (url.substring(startIndex, startIndex + length).equals(libraryRootPaths.elementAt(i))) {
                    diskIndex = i;
                    break;
                }
            }
        }

        if (diskIndex == -1) {
            throw new IOException("url [" + url + "] doesn't match with any of the configured disks. Impossible to update the media occupation");
        }

        // Both limits apply to the summed total only, and a breach throws before any counter
        // changes, so a failed call leaves the state as it was.
        if (currentMediaOccupation + value < 0) {
            throw new NumberFormatException("currentMediaOccupation must be -1 or >= 0");
        }
        if (currentMediaOccupation + value > mediaMaxSize) {
            throw new NumberFormatException("currentMediaOccupation (" + currentMediaOccupation + ") + value " + value + " must be <= mediaMaxSize (" + mediaMaxSize + ")");
        }

        System_Out_Display.addSaveMsg("StorageLibrary.incrementCurrentMediaOccupation : disk#" + diskIndex + " : current=" + ((Long) currentMediaOccupations.elementAt(diskIndex)).longValue() + " ==> total " + currentMediaOccupation + " + " + value + " = " + (currentMediaOccupation + value) + " bytes (" + ((currentMediaOccupation + value) / (1024 * 1024)) + " MBytes)");

        // The per-disk value and the total change together, so the total stays the sum of the
        // per-disk values.
        currentMediaOccupations.setElementAt(new Long(((Long) currentMediaOccupations.elementAt(diskIndex)).longValue() + value), diskIndex);
        currentMediaOccupation += value;

        // The values are joined with tabs, e.g. "250\t2500", the same format onPropertyDefinition
        // reads back on the next load.
        String textValue = "";
        for (int i = 0; i < libraryRootPaths.size(); i++) {
            if (i > 0) {
                textValue += "\t";
            }
            textValue += ((Long) currentMediaOccupations.elementAt(i));
        }
        // sauve les nouvelles valeurs dans le config.file
        configIndex.save("currentMediaOccupation", textValue);
    }

    public synchronized String checkWhatToBackup(String docId, String elId, long blobSize) {
        // Returns BACKUP_ALREADY_DONE only when the element row exists, url (or failing that
        // urlBackup) starts with "LIB:" plus this library's name, and the file exists with exactly
        // blobSize bytes. Every other case, errors included, returns BACKUP_TME_HEADER.
        String result = "BACKUP_TME_HEADER";
        try {
            // 1 MEDIA / DOCUMENT: CHECK STORAGE
            ResultSet rs = DBmaintenance.getInstance().getLorratecSQL().executeQuery("SELECT url, urlBackup FROM MMel WHERE elId='" + String.valueOf(elId).replace("'", "''") + "'", "checkWhatToBackup", null);
            String urlToCheck = null;
            if (!rs.next()) {
                return result;
            }

            String url = rs.getString("url");
            String urlBackup = rs.getString("urlBackup");
            if (url != null && url.startsWith("LIB:" + libraryName)) {
                urlToCheck = url;
            } else if (urlBackup != null && urlBackup.startsWith("LIB:" + libraryName)) {
                urlToCheck = urlBackup;
            }
            if (urlToCheck == null) {
                return result;
            }

            File f = StorageUtilities.getFileFromUrl(urlToCheck);
            // Example: the file has 1000 bytes and blobSize is 1000, so the result is
            // BACKUP_ALREADY_DONE; with blobSize 999 it is BACKUP_TME_HEADER.
            if (!f.exists() || f.length() != blobSize) {
                return result;
            }

            return "BACKUP_ALREADY_DONE";
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "Trying to checkStorage for elId = [" + elId + "]");
            return "BACKUP_TME_HEADER";
        }
    }

}
