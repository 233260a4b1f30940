/*
 * Writes text lines to the end of a file and, for rotating files, shifts old contents into
 * numbered backup files once the file grows past a size limit. A constructor opens the file for
 * read-write and moves to its end, then write adds a line and close releases it. Size limits are
 * read from application properties once per file name and kept in a static map shared by all
 * instances. Open and write failures are not thrown; they are logged once per file name until a
 * later successful write clears that state.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;

@Deprecated
public class AppendFile extends AppendFileCommon {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private RandomAccessFile raf = null;

    /**
     * Default size limit in bytes (500 × 1024), used when no property gives one.
     */
    private static final int LOG_FILE_SIZE = 512000;
    private static final int NB_LOG_BAK_FILES = 10;
    private static final String PROP_LOG_FILE_SIZE = "logFileSize";
    private static final int BAK_FILES_NB_DIGIT = 3;

    private String fileName = null;

    /**
     * File names whose last open or write failed; it is shared across threads and is only touched
     * while holding its own lock.
     */
    private static Set<String> filesInError = new HashSet<String>();

    /**
     * Maps each file name to the limits read on its first rotating open, so later opens skip the
     * property lookup.
     */
    private static Map<String, AppendFileSettings> instanciatedFiles = new HashMap<String, AppendFileSettings>();

    public AppendFile(String filename) {
        fileName = filename;
        try {
            raf = new SentinelRandomAccessFile(filename, "rw");
            // Seeking to the current length makes every write append after any existing content.
            raf.seek(raf.length());
        } catch (Exception e) {
            reportError(filename, e);
        }
    }

    /**
     * When isRotatingFile is true, the current file may be moved to a backup name before the file
     * is reopened, so this instance then starts with an empty file.
     */
    public AppendFile(String filename, boolean isRotatingFile) {
        fileName = filename;
        File origFile = new File(filename);
        if (isRotatingFile) {
            AppendFileSettings fileSettings = new AppendFileSettings(LOG_FILE_SIZE,
                    NB_LOG_BAK_FILES);
            // Get the maximum file size and the number of backup files in
            // properties or use default values.
            if (!instanciatedFiles.containsKey(filename)) {
                try {
                    String config = null;
                    // The per-file property, named after the file's base name, takes priority over
                    // the generic one.
                    String specificPropName = PROP_LOG_FILE_SIZE + "."
                            + origFile.getName();

                    if (!thisLorratecApplication.getProperties(
                            specificPropName).isEmpty()) { // specifique file
                        // property
                        config = thisLorratecApplication
                        .getProperties(specificPropName);
                    } else if (!thisLorratecApplication.getProperties(
                            PROP_LOG_FILE_SIZE).isEmpty()) { // generic property
                        config = thisLorratecApplication
                                .getProperties(PROP_LOG_FILE_SIZE);
                    }

                    // If neither property is set, config stays null and the tokenizer throws; the
                    // catch below then keeps the defaults.
                    StringTokenizer st = new StringTokenizer(config, ",");
                    // The value is "sizeKB[,backups]": for example, "200,5" gives 204800 bytes and
                    // 5 backups. If the backup count fails to parse, the size already set is kept.
                    fileSettings.setMaxFileSize(Integer.parseInt(st.nextToken())*1024); // *1024 because in properties it's a KB value
                    if (st.hasMoreTokens())
                        fileSettings.setMaxBackup(Integer.parseInt(st
                                .nextToken()));
                } catch (Throwable t) {
                    // A missing or malformed property only leaves the defaults in place, noted at
                    // debug level.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Impossible to initialise '"
                                + PROP_LOG_FILE_SIZE
                                + "' variable. Using default value instead ("
                                + LOG_FILE_SIZE + ")");
                    }
                }
                // The settings are stored even after a parse failure, so a later open of the same
                // name does not retry the lookup.
                instanciatedFiles.put(filename, fileSettings);
            } else {
                fileSettings = instanciatedFiles.get(filename);
            }

            // Check the size of the log
            long fileLength = origFile.length();
            // Rotation happens only when the size strictly exceeds the limit, and only here at
            // open time, never during writes.
            if (fileLength > fileSettings.getMaxFileSize()) {

                // Delete the oldest Backup
                File backupFile = new File(filename
                        + "."
                        + util_2.zeroPrepend(fileSettings.getMaxBackup(),
                        BAK_FILES_NB_DIGIT) + ".bak");
                // The backup at index maxBackup would be overwritten by the shift, so it is
                // removed first.
                if (backupFile.exists())
                    deleteMsgBak(backupFile);

                // Move the backup files to the right names
                for (int i = fileSettings.getMaxBackup() - 1; i >= 0; i--) {
                    // The loop counts down so that each target name is already free. With
                    // maxBackup 10, backup 9 becomes 10, then 8 becomes 9, and so on.
                    backupFile = new File(filename + "."
                            + util_2.zeroPrepend(i, BAK_FILES_NB_DIGIT)
                            + ".bak");
                    // At index 0 the live file itself is used, so it becomes backup 1 and backup
                    // index 0 is never created.
                    if (i == 0)
                        backupFile = new File(filename);

                    if (backupFile.exists())
                        renameMsgBak(backupFile, filename + "."
                                + util_2.zeroPrepend(i + 1, BAK_FILES_NB_DIGIT) + ".bak");
                }
            }
        }
        try {
            raf = new SentinelRandomAccessFile(filename, "rw");
            raf.seek(raf.length());
        } catch (Exception e) {
            reportError(filename, e);
        }
    }

    @Override
    public void write(String s) {
        try {
            if (raf != null) {
                // RandomAccessFile.writeBytes keeps only the low byte of each char, and each line
                // ends with the platform separator.
                raf.writeBytes(s + System.getProperty("line.separator"));
                signalSuccess();
            }
        } catch (Exception e) {
            reportError(fileName, e);
        }
    }

    @Override
    public void close() {
        try {
            // raf is null when opening failed, so write and close then do nothing.
            if (raf != null)
                raf.close();
        } catch (Exception e) {
            reportError(fileName, e);
        }
    }

    /**
     * Logs only the first failure for a name. Later failures stay silent until signalSuccess
     * removes the name.
     */
    private static void reportError(String filename, Exception e) {
        boolean reportError = false;
        synchronized (filesInError) {
            if (!filesInError.contains(filename)) {
                filesInError.add(filename);
                reportError = true;
            }
        }
        if (reportError)
            LOGGER.error("Cannot open file [ " + filename + "]", e);
    }

    /**
     * A successful write re-enables error logging for this file name.
     */
    private void signalSuccess() {
        synchronized (filesInError) {
            filesInError.remove(fileName);
        }
    }

    private void renameMsgBak(File backupFile, String newName) {
        try {

            // The error dialog below is shown only if this call throws.
            backupFile.renameTo(new File(newName));

        } catch (Throwable e) {
            LorratecDialog.dialog(Language.translate("Error"), Language
                    .translate("The Lorratec Medical application may become unstable if you do not resolve the following problem.")
                    + "\n\n"
                    + Language
                    .translate("There was an error in the management of the logfile.")
                    + "\n"
                    + Language
                    .translate("Impossible to move the log file from disk")
                    + "\n"
                    + "("
                    + backupFile
                    + ")\n"
                    + Language.translate("Try to delete it by yourself."),
                    Language.translate("OK"),
                    null,
                    null,
                    LorratecDialog.ICON_ERROR);
        }

    }

    private void deleteMsgBak(File backupFile) {
        // A false result from delete shows an error dialog asking the user to remove the file by
        // hand.
        if (!backupFile.delete()) {
            LorratecDialog.dialog(Language.translate("Error"), Language
                    .translate("The Lorratec Medical application may become unstable if you do not resolve the following problem.")
                    + "\n\n"
                    + Language
                    .translate("There was an error in the management of the logfile.")
                    + "\n"
                    + Language
                    .translate("Impossible to delete the backup log file from disk")
                    + "\n"
                    + "("
                    + backupFile
                    + ")\n"
                    + Language.translate("Try to delete it by yourself."),
                    Language.translate("OK"),
                    null,
                    null,
                    LorratecDialog.ICON_ERROR);
        }
    }

    /**
     * Per-file rotation limits. maxFileSize is in bytes and maxBackup is the highest backup index
     * kept.
     */
    private static class AppendFileSettings {
        private int maxFileSize = LOG_FILE_SIZE;
        private int maxBackup = NB_LOG_BAK_FILES;

        public AppendFileSettings(int maxFileSize, int maxBackup) {
            super();
            this.maxBackup = maxBackup;
            this.maxFileSize = maxFileSize;
        }

        public int getMaxFileSize() {
            return maxFileSize;
        }

        public void setMaxFileSize(int maxFileSize) {
            this.maxFileSize = maxFileSize;
        }

        public int getMaxBackup() {
            return maxBackup;
        }

        public void setMaxBackup(int maxBackup) {
            this.maxBackup = maxBackup;
        }

    }
}
