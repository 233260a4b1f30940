/*
 * Keeps static counters and writes log lines about client connections and downloads. Connections
 * are held in a shared Vector, whose size is logged as the number of simultaneous connections. A
 * download writes one CSV line when it starts and another when it ends; the end line adds time and
 * speed and updates a running speed average and a total count. downloadCounter only reflects
 * downloads in progress when each addDownload is matched by a removeDownload. Getters and reset
 * methods expose these figures.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.net.ConnectionInfo;
import lorratec.profile.profile;

/**
 * Log information about download/connection ...
 */

public final class TmsMonitoring {

    private static final Logger TEST_STAT_DOWNLOAD_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STAT_DOWNLOAD);

    private static final Logger TEST_STAT_CONNECTION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_STAT_CONNECTION);

    private static final String CSV_SEPARATOR = ",";

    private static Calendar lastDownloadCalendar;
    private static Calendar lastUploadCalendar;

    /**
     * Vector synchronizes its own add and remove; the counters beside it are plain static fields
     * updated without a lock.
     */
    private static final Vector connectVector = new Vector();
    private static int connectionCounter = 0;
    private static int downloadCounter = 0;
    private static double downloadSpeedAverage = -1;
    private static int downloadSpeedAverageCounter = 0;
    private static long totalDownloadsCounter = 0;

    public static void addConnection(profile prof, String from, ConnectionInfo ci) {
        connectVector.addElement(ci);
        // The count is taken from the vector's size, so removing a ConnectionInfo that was never
        // added leaves the count unchanged.
        connectionCounter = connectVector.size();
        TEST_STAT_CONNECTION_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                + ";" + connectionCounter
                + ";simulatenous connection(s) (New from ;"
                + prof.getLogin()
                + ";" + from + ";version;" + (ci != null ? (ci.getClientEntityVersion() + ";TMHome;" + ci.isTMHome()) : "?")
                + ";)");
    }

    public static void removeConnection(profile prof, String from, ConnectionInfo ci) {
        connectVector.removeElement(ci);
        connectionCounter = connectVector.size();
        TEST_STAT_CONNECTION_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                + ";" + connectionCounter
                + ";simulatenous connection(s) (Released from ;"
                + (prof != null ? prof.getLogin() : "" + prof)
                + ";" + from + ";)");
    }

    public static void addDownload(String user, String from, String docId, long size) {
        downloadCounter++;
        TEST_STAT_DOWNLOAD_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                + CSV_SEPARATOR + user
                + CSV_SEPARATOR + from
                + CSV_SEPARATOR + docId
                + CSV_SEPARATOR + size 
                + CSV_SEPARATOR // empty time needed column
                + CSV_SEPARATOR // empty speed column
        );
        lastDownloadCalendar = Calendar.getInstance();
    }


    public static void removeDownload(String user, String from, String docId, long timeNeeded, long size) {
        float speed = -1;
        if(timeNeeded>0) {
            // The long division happens before the conversion to float. For example, size 10,000
            // and timeNeeded 3 give 3333, not 3333.33. When timeNeeded is 0 or less, speed stays
            // -1 and the average is left alone.
            speed = size/timeNeeded;
        }
        TEST_STAT_DOWNLOAD_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                +CSV_SEPARATOR+user
                +CSV_SEPARATOR+from
                +CSV_SEPARATOR+docId
                +CSV_SEPARATOR+size
                +CSV_SEPARATOR+timeNeeded
                +CSV_SEPARATOR+speed);

        downloadCounter--;

        if(speed>=0) {
            // Incremental mean: an average of 100 over 2 samples plus a new speed of 400 gives
            // (200 + 400) / 3 = 200. On the first sample the counter is 0, so the -1 starting
            // value drops out.
            downloadSpeedAverage = ((downloadSpeedAverage*downloadSpeedAverageCounter) + speed) / (downloadSpeedAverageCounter+1);
            downloadSpeedAverageCounter++;
        }

        totalDownloadsCounter++; // not synchronized, only used for statistics
    }

    public static void addUpload(String docId) {
        // Records only the time of the latest upload.
        lastUploadCalendar = Calendar.getInstance();
    }

    public static int getNumberOfDownload() {
        return downloadCounter;
    }

    public static Calendar getCalendarForLastDownload() {
        return lastDownloadCalendar;
    }

    public static Calendar getCalendarForLastUpload() {
        return lastUploadCalendar;
    }

    public static double getDownloadSpeedAverage() {
        return downloadSpeedAverage;
    }

    /**
     * Returns the average to its -1 no-sample value; the next sample then becomes the average on
     * its own.
     */
    public static void resetDownloadSpeedAverage() {
        downloadSpeedAverage = -1;
        downloadSpeedAverageCounter = 0;
    }

    public static long getTotalDownloadsCounter() {
        return totalDownloadsCounter;
    }

    public static void resetTotalDownloadsCounter() {
        totalDownloadsCounter = 0;
    }

}
