/*
 * Appends one log item as a single '!'-separated line to the sent-filters log, first creating the
 * file and its parent directory when the file does not exist. The field order matches what the
 * reader's parseLine expects: specific, filter, recipient count, handled/total images, status,
 * acquisition date, recipient list, processing date, series IUID and, when present, document id.
 * The writer is a lazily created singleton, and it keeps no state between calls; the file it
 * writes to is opened and closed inside each log call.
 */
package lorratec.entity.tmaa.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import lorratec.util.AppendFile;
import lorratec.util.DateUtilities;
import lorratec.util.SentinelRandomAccessFile;

/**
 * Objects of this class know how to write into 'ProcessedFilterLog.getLogFilePath()'.
 */
public class ProcessedFilterLogWriter {

    /**
     * Class follows the singleton pattern.
     *
     * @return the only one instance
     */
    public static synchronized ProcessedFilterLogWriter getUniqueInstance(){
        if (uniqueInstance == null){
            uniqueInstance = new ProcessedFilterLogWriter();
        }
        return uniqueInstance;
    }

    // -------------------------------------------------------------

    /**
     * Logs 'itemToLog' into 'ProcessedFilterLog.getLogFilePath()'; if we couldn't create the logfile a {@link IOException }
     * is thrown.
     * @param itemToLog the item to append to the log file
     * @throws IOException if the log file couldn't be created or written
     */
    public void log(ProcessedFilterLogItem itemToLog)
    throws IOException {
        AppendFile logfileToEdit= null;
        try {
            // create log file if necessary
            createLogFileIfNecessary();

            // log 'itemToLog'
            logfileToEdit = new AppendFile(ProcessedFilterLog.getLogFilePath(), true);

            // The total is written as '?' when it equals Integer.MAX_VALUE, so 3 handled images
            // give '3/?', and the reader then fails to parse '?' and leaves the total at 0. The
            // processing date written is the current time of logging, not a date taken from the
            // item.
            String lineToAppend =
                "!" + itemToLog.getDicomSpecific() +
                "!" + itemToLog.getFilterName() +
                "!" + itemToLog.getNumberOfRecipients() +
                "!" + itemToLog.getNumberOfHandledImages() + "/" +
                      ((itemToLog.getTotalNumberOfImages() != Integer.MAX_VALUE) ?
                      ("" + itemToLog.getTotalNumberOfImages()) : "?") +
                "!" + itemToLog.getStatus() +
                "!" + DateUtilities.calendarToStandardDateAndTimeFormat(itemToLog.getAcquisitionDate()) +
                "!" + itemToLog.getRecipientsListAsString() +
                "!" + DateUtilities.calendarToStandardDateAndTimeFormat(Calendar.getInstance()) +
                "!" + itemToLog.getSeriesIUID();
            // Only 4_00 items can carry a document id, and it is appended only when non-null, so
            // otherwise the reader finds no last token and keeps docId null.
            if (itemToLog instanceof ProcessedFilterLogItem4_00){
                ProcessedFilterLogItem4_00 item400 = (ProcessedFilterLogItem4_00)itemToLog;
                if (item400.getDocId() != null) {
                    lineToAppend += "!" + item400.getDocId();
                }
            }

            logfileToEdit.write(lineToAppend);
        }
        finally {
            // Closing in finally releases the file even when formatting or writing throws, and the
            // exception still propagates to the caller.
            if (logfileToEdit != null){
                logfileToEdit.close();
            }
        }
    }

    // -------------------------------------------------------------

    private void createLogFileIfNecessary()
    throws IOException {
        // An existing log is left as it is, and new lines are appended to it.
        if (new File(ProcessedFilterLog.getLogFilePath()).exists()){
            return;
        }

        RandomAccessFile file = null;
        try {
            File logFile = new File(ProcessedFilterLog.getLogFilePath());
            // Makes the parent directory before creating the file; if it still does not exist,
            // createNewFile throws IOException, which reaches the caller of log.
            logFile.getParentFile().mkdir();
            logFile.createNewFile();
            
            file = new SentinelRandomAccessFile(logFile, "rw");
        }
        finally {
            if (file != null){
                file.close();
            }
        }
    }

    // -------------------------------------------------------------

    private ProcessedFilterLogWriter(){
    }

    // -------------------------------------------------------------

    private static ProcessedFilterLogWriter uniqueInstance = null;
}
