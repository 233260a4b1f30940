/*
 * Runs as a background server task that loops every five minutes until status becomes STOP. Each
 * cycle checks whether database maintenance has finished starting within twenty minutes of the
 * loop's start. If not, it raises a watchdog failure or an emergency message, and clears it once
 * maintenance starts. Each cycle also leaves the buffer-disk-full state when enough space is free
 * and pings the maintenance and worklist SQL connections. Status lives in shared static fields,
 * and setStatus is how other threads stop the loop. The class also adds a memory entry to the
 * online info and can schedule a reboot through inherited fields.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.DBmaintenance;
import lorratec.db.Storage;
import lorratec.db.util_2;
import lorratec.entity.AbstractServerSideEntityManager;
import lorratec.entity.BasicEntity;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.WorklistDbServer;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class TMSManager extends AbstractServerSideEntityManager {
    private static final Logger REBOOT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REBOOT);

    // defines
    final static int CHECK_SPACE_DISK = 0;
    final static int STOP = 1;
    final static int NORMAL = 2;
    final static int STORAGE_FULL = 3;
    final static int securityRatio = 80;

    // variables
    static volatile int status = CHECK_SPACE_DISK;
    static float spaceLeft = 0;
    static long dateT = 0;


    /**
     * Reported by MemoryOnlineInfo; starts at -1.
     */
    private static long totalMem = -1;

    private static long limitMem = -1;

    public TMSManager() {
        super("TMSManager");
        dateT = new Date().getTime();
        instantiate();
    }

    public void instantiate() {
    }

    @Override
    public void run() {
        // 20*60*1000 = 1,200,000 ms, which matches the 1200 sec quoted in the error message.
        final long MAX_DB_INIT_TIME = 20*60*1000;
        long initMustBeFinishedAt = new Date().getTime() + MAX_DB_INIT_TIME;
        int waitTime = 5;
        boolean emergencyNotStartedSent = false;
        while (status != STOP) {
            checkMaximumSize();
            try {
                // With waitTime 5 this is 300,000 ms. An interruption is only logged, so the cycle
                // goes on.
                sleep(60000 * waitTime); // timeout in minutes
            } catch (Exception e) {
                System_Out_Display.addSaveError("TMSManager.run: error in sleeping TMSManager : " + e.toString());
            }
            // The deadline is checked only after each sleep. While maintenance is still not
            // initialised, the failure is reported again every cycle. The flag makes the "started"
            // message go out once, on the first cycle after recovery.
            if(DBmaintenance.isNotInitialisedYet() && new Date().getTime() > initMustBeFinishedAt) {
                String error = "The DB maintenance class doesn't succeed in starting correctly (max acceptable starting time for DB = 1200 sec)";
                if (WatchdogManager.getInstance().isEnabled()) {
                    REBOOT_LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_maintenance", "restart", error);

                } else
                    System_Out_Display.addEmergency("DB_NOT_STARTED", error);
                emergencyNotStartedSent = true;
            } else if(emergencyNotStartedSent) {
                String msg = "The DB maintenance class started";
                if (WatchdogManager.getInstance().isEnabled()) {
                    WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_maintenance", "restart", msg);
                } else
                    System_Out_Display.removeEmergency("DB_NOT_STARTED", msg);
                emergencyNotStartedSent = false;
            }

            // Free space is checked only while the disk is marked full.
            if (Storage.isBufferDiskFull()) {
                testIfSystemIsStillFull();
            }

            pingMaintenanceSqls();

            // Resets status every cycle unless STOP has been set, so STOP takes effect at the
            // next loop test.
            synchronized (TMSManager.class) {
                if (status != STOP) {
                    status = CHECK_SPACE_DISK;
                }
            }
        }
    }


    /**
     * Ping all the open SQL connections used by dbMaintenance and WorklistDbServer
     */
    private void pingMaintenanceSqls() {
        DBmaintenance.getInstance().pingSqlConnection();
        if (WorklistDbServer.getRunningInstance() != null) {
            WorklistDbServer.getRunningInstance().pingSqlConnection();
        }
    }


    /**
     * Checks the free disk space at the header path and leaves the disk-full state if there is enough
     */
    private void testIfSystemIsStillFull() {
        // Does nothing when localHeaderPath is missing or empty.
        final String headerPath = thisLorratecApplication.getProperties("localHeaderPath");
        if ((headerPath != null) && (!headerPath.isEmpty())) {
            final long diskFreeSpace = FileUtilities.computeDiskFreeSpace(headerPath);
            if (diskFreeSpace > 500) // exit the disk full state above 500 free
            {
                Storage.setBufferDiskFull(false);
            }
        }
    }


    /**
     * Takes the same class lock as the reset at the end of run, so a STOP set here cannot be
     * overwritten by that reset.
     */
    public static synchronized void setStatus(int stat) {
        status = stat;
    }

    /**
     * Logs a timestamped reboot line, then asks BasicEntity to restart.
     */
    public static void reboot() {
        REBOOT_LOGGER.warn(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": REBOOT - TMS");
        BasicEntity.getInstance().restart();
    }

    /**
     * Accepts only future dates. It stores now as lastReboot and the gap up to the date, so a date
     * one hour ahead gives rebootGap 3,600,000 ms. A past or current date returns false and
     * changes nothing.
     */
    public boolean setReboot(Date dateOfReboot) {
        Date currentDate = new Date();
        if (dateOfReboot.after(currentDate)) {
            lastReboot = currentDate.getTime();
            rebootGap = dateOfReboot.getTime() - lastReboot;
            checkReboot = true;
            return true;
        } else {
            return false;
        }
    }

    public static synchronized void checkMaximumSize() {
    }

    @Override
    public Vector<IOnlineInfo> getOnlineinfos() {
        // Adds the memory entry to the inherited online info list.
        Vector result = super.getOnlineinfos();
        result.addElement(new MemoryOnlineInfo());
        return result;
    }

    /**
     * Table shown under Lorratec, Server Information, with the current Total and Limit values as
     * two rows.
     */
    public static class MemoryOnlineInfo implements IOnlineInfo {

        @Override
        public Vector getPath() {
            Vector path = new Vector();
            path.addElement("Lorratec");
            path.addElement("Server Information");

            return path;
        }

        @Override
        public String getName() {
            return "Memory";
        }

        @Override
        public TableModel getTableModel() {
            return new DefaultReadOnlyTableModel(new Object[][]{{"Total", new Long(totalMem)}, {"Limit", new Long(limitMem)}},
                    new Object[]{"Name", "Value"});
        }

        @Override
        public int[] getColumnWidth() {
            return new int[]{10, -1};
        }

    }


}
