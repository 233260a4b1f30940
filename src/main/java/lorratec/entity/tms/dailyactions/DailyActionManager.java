/*
 * Runs one background scheduler that keeps picking, from a shared observable list of daily
 * actions, the action with the earliest next start time. Once that time has come, it runs the
 * action on its own thread and waits for it, up to the action's maximum execution time. Between
 * runs the scheduler waits on this object's monitor, either until the next start time or with no
 * limit. List changes (through the observer callback), adding an action, forcing one to run now,
 * or exit() set a wake flag and notify it. If an action has not reported success after the wait,
 * it is cleaned up, may be reported to the watchdog or the emergency display, and its thread is
 * interrupted. The two database helpers are static and created lazily on first request.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.LorratecSQL;
import lorratec.db.LorratecWkDbSql;
import lorratec.net.WorklistDbServer;
import lorratec.util.DateUtilities;
import lorratec.util.System_Out_Display;

public class DailyActionManager implements Runnable, Observer {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);
    /**
     * Set only by exit() and tested at the top of each loop pass, so an action the loop is already
     * waiting on is still waited for before the loop stops.
     */
    private boolean exit;
    /**
     * Set under this object's monitor by every wake-up source. The idle branch consumes it instead
     * of waiting, so a notify sent while the loop was scanning or running an action still causes a
     * rescan.
     */
    private boolean wakeRequested;
    /**
     * The list is built with this manager and observed by it, so changes to the list reach
     * update().
     */
    private final DailyActionsList actions = new DailyActionsList(this);
    private Thread thread;
    /**
     * Static, so the helpers are shared by every manager instance in the process.
     */
    private static LorratecSQL mLorratecSQL;
    private static LorratecWkDbSql lorratecWkDbSql;

    public DailyActionManager() {
        actions.addObserver(this);
        // The thread is only created here; start() starts it.
        thread = new Thread(this, "DailyActionsManager");
    }

    public DailyActionManager(boolean isDailyActionsInOnlineInfoVisible) {
        actions.addObserver(this);
        // Same as the no-argument constructor, but it also passes the visibility flag on to the
        // list.
        actions.setDailyActionsInOnlineInfo(isDailyActionsInOnlineInfoVisible);
        thread = new Thread(this, "DailyActionsManager");
    }

    /**
     * On the first call, creates the helper and runs one session setup query. If that query
     * throws, the field is reset to null, so this call returns null and the next call tries again
     * from scratch.
     */
    public static LorratecSQL getLorratecSQL() {
        if (mLorratecSQL == null) {
            mLorratecSQL = LorratecSQL.initNewLorratecSQL(null);
            // Raises the answer cap to one million rows for this shared helper.
            mLorratecSQL.setMaxAbsoluteNumberOfDbAnswers(1000000); // 1million
            try {
                mLorratecSQL.executeQuery("set session sort_buffer_size=16000000;");
            } catch (Exception e) {
                LOGGER.error("Problem with lorratecSql", e);
                mLorratecSQL = null;
            }
        }
        return mLorratecSQL;
    }

    public static LorratecWkDbSql getLorratecWkDbSql() {
        // Created only when a worklist database server instance exists. Otherwise this returns
        // null, and a later call tries again.
        if (lorratecWkDbSql == null && WorklistDbServer.getInstance() != null) {
            lorratecWkDbSql = LorratecWkDbSql.initNewLorratecWkDbSQL(null);
        }
        return lorratecWkDbSql;
    }

    @Override
    public void run() {
        // Renames the running thread, replacing the name given in the constructor.
        Thread.currentThread().setName("Daily action manager");
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Started");
            }
            while (!exit) {
                DailyAction nextAction = null;
                // The scan holds the list's lock so index-based access stays consistent while
                // other threads add actions. Actions with no next start time are skipped. Because
                // after() is strict, ties keep the earlier element: start times 10:00, 09:00 and
                // 09:00 select index 1.
                synchronized (actions) {
                    for (int i = 0; i < actions.size(); i++) {
                        DailyAction action = actions.elementAt(i);
                        if (action.getNextExecutionStartTime() != null && (nextAction == null
                                || nextAction.getNextExecutionStartTime().after(action.getNextExecutionStartTime()))) {
                            nextAction = action;
                        }
                    }
                }
                // Runs the action when its start time is now or already past. Otherwise the loop
                // goes idle.
                if (nextAction != null
                        && !(nextAction.getNextExecutionStartTime().after(Calendar.getInstance()))) {
                    try {

                        // Launch the action in its own thread so that it can be interrupted after its
                        // max execution time

                        final DailyAction currentAction = nextAction;
                        Thread currentActionThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LOGGER.info("Launching action [" + currentAction.getName() + "]");
                                currentAction.performAction();
                                LOGGER.info("Done with action [" + currentAction.getName() + "]");
                            }
                        }, "DAILY-ACTION:" + nextAction.getName());
                        // Called before the thread starts. The poll below treats a non-null last
                        // start time as the sign that this run has begun.
                        currentAction.resetTimes();
                        currentActionThread.start();
                        // wait for currentAction to start
                        boolean started = false;
                        // Polls every 10 ms. This relies on performAction setting the last start
                        // time; until that happens, this loop keeps the scheduler here.
                        while (!started) {
                            if (currentAction.getLastExecutionStartTime() != null) {
                                started = true;
                            }
                            else {
                                Thread.sleep(10);
                            }
                        }

                        // wait on the action's own lock so that we can resume now if the action is done
                        synchronized (currentAction.synchro) {
                            if (LOGGER.isDebugEnabled()) {
                                Calendar lastExecStart = currentAction.getLastExecutionStartTime();
                                Calendar lastExecEnd = currentAction.getLastExecutionEndTime();
                                Calendar now = Calendar.getInstance();
                                LOGGER.debug("Last Exec Start Cal = "
                                        + (lastExecStart != null ? DateUtilities
                                                .calendarToStandardDateAndTimeFormat(lastExecStart)
                                                : "??")
                                        + ", Last Exec End Cal = "
                                        + (lastExecEnd != null ? DateUtilities
                                                .calendarToStandardDateAndTimeFormat(lastExecEnd) : "??")
                                        + ", Last Exec Start Time = "
                                        + (lastExecStart != null ? lastExecStart.getTimeInMillis() : "??")
                                        + ", Last Exec End Time = "
                                        + (lastExecEnd != null ? lastExecEnd.getTimeInMillis() : "??")
                                        + ", Now = "
                                        + DateUtilities
                                                .calendarToStandardDateAndTimeFormat(now)
                                        + ", End after Start ? = "
                                        + ((lastExecEnd != null && lastExecStart != null)
                                                ? lastExecEnd.getTimeInMillis() >= lastExecStart
                                                        .getTimeInMillis()
                                                : "??")
                                        + ", End before Now ? = "
                                        + (lastExecEnd != null
                                                ? lastExecEnd.getTimeInMillis() <= now.getTimeInMillis()
                                                : "??"));
                            }
                            // The action counts as already finished when its end time exists, is
                            // not before its start, and is not in the future. In that case waiting
                            // is skipped, because a notify on synchro sent before this wait would
                            // otherwise be missed.
                            if (currentAction.getLastExecutionEndTime() != null
                                    && currentAction.getLastExecutionEndTime().getTimeInMillis() >= currentAction.getLastExecutionStartTime()
                                    .getTimeInMillis()
                                    && currentAction.getLastExecutionEndTime().getTimeInMillis() <= (Calendar
                                            .getInstance().getTimeInMillis())) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.info("Action [" + currentAction.getName() + "] already finished");
                                }
                            } else {
                                // The maximum time is in seconds. For example, 300 gives
                                // wait(300000) in ms. Zero or a negative value waits with no limit
                                // until the action notifies synchro.
                                if (currentAction.getMaxExecutionTime() > 0) {
                                    currentAction.synchro.wait(currentAction.getMaxExecutionTime() * 1000);
                                } else {
                                    currentAction.synchro.wait();
                                }
                            }
                        }
                        // Half a second of grace before the return code is read.
                        Thread.sleep(500);
                        // Check execution time
                        if (!currentAction.getLastReturnCode()) {
                            // It hasnt finished or exit with an error, so we need to interrupt the execution
                            // thread
                            try {
                                // Cleanup runs before the interrupt below. A throwable from it is
                                // only logged, so the interrupt is still attempted.
                                currentAction.cleanUp();
                            } catch (Throwable t) {
                                LOGGER.error("Trying to interrupt the thread [" + nextAction.getName()
                                        + "] that runs for a too long time", t);
                            }
                            Thread.sleep(500);

                            String errorMsg = currentAction.getLastErrorMessage();
                            // A non-blank last error message is treated as failure and reported. A
                            // blank one is logged as a successful stop, even though the return
                            // code was false.
                            if (StringUtils.isNotBlank(errorMsg)) {
                                LOGGER.error(
                                        "[{}] failed or still executing after max execution time ({}) sec). Trying to kill it and go to the next action. Error message: {}",
                                        nextAction.getName(), nextAction.getMaxExecutionTime(), errorMsg);
                                String error = "Daily action [" + nextAction.getName()
                                        + "] failed or still executing after max execution time ("
                                        + nextAction.getMaxExecutionTime()
                                        + " sec). Trying to kill it and go to the next action.";
                                // When the watchdog is enabled, the failure goes to it under the
                                // task id "da-" plus the action name. Otherwise it goes to the
                                // emergency display.
                                if (WatchdogManager.getInstance().isEnabled()) {
                                    LOGGER.error(error);
                                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(),
                                            "daily_action", "da-" + nextAction.getName(), error);
                                } else {
                                    System_Out_Display.addEmergency(error);
                                }
                            } else {
                                LOGGER.info("[{}] stopped successfully.",
                                        nextAction.getName());
                            }
                            try {
                                currentActionThread.interrupt();
                            } catch (Throwable t) {
                                LOGGER.error("Trying to interrupt the thread [" + nextAction.getName()
                                        + "] that runs for a too long time", t);
                            }
                        }
                    } catch (Throwable t) {
                        // Any throwable raised while handling this action is logged, and the outer
                        // loop carries on scanning.
                        LOGGER.error("Executing action [" + nextAction.getName()
                                + "]. Continuing with next actions", t);
                    }
                }
                else {
                    try {
                        // Holds the same monitor as exit(), update(), addDailyAction() and
                        // executeDailyActionNow(), so a wake flag set by them is either seen here
                        // or followed by a notify that ends the wait.
                        synchronized (this) {
                            if (wakeRequested) {
                                wakeRequested = false;
                            }
                            else if (nextAction == null) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Wait forever");
                                }
                                this.wait();
                            }
                            else {
                                // Milliseconds until the next start. For example, a start at 10:30
                                // with now at 10:00 gives 1800000 ms, logged as 30 minutes.
                                long waitTime = nextAction.getNextExecutionStartTime().getTime().getTime()
                                        - Calendar.getInstance().getTime().getTime();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Wait for " + (int) (waitTime / 1000 / 60) + " minutes");
                                }
                                // If the start time passed during the scan, waitTime is zero or
                                // negative and the loop rescans at once.
                                if (waitTime > 0) {
                                    this.wait(waitTime); // only wait if a positive wait time is expected
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only ends this wait; the loop goes on to the next pass.
                        LOGGER.debug("Wait interrupted", e);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime exception escaping the loop ends the scheduler thread for good. After
            // that, no further actions run until a new thread is started.
            String error = "DailyActionsManager: unexpected runtime exception: exiting";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.error(error, e);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", null,
                        error, e);
            } else {
                System_Out_Display.addEmergency(e, error);
            }
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exiting");
            }
        }
    }

    /**
     * Setting wakeRequested along with exit makes a pending or current idle wait return so the
     * loop test sees exit. This does not interrupt a wait on a running action's synchro.
     */
    public synchronized void exit() {
        exit = true;
        wakeRequested = true;
        this.notify();
    }

    @Override
    public synchronized void update(Observable o, Object arg) {
        if (o.equals(actions)) {
            wakeRequested = true;
            this.notify();
        }
    }

    /**
     * The list is started before the scheduler thread. Per Thread.start, a second call throws
     * IllegalThreadStateException.
     */
    public void start() {
        actions.start();
        thread.start();
    }

    public DailyActionsList getActionsList() {
        return actions;
    }

    public void addDailyAction(DailyAction newAction) {
        // A rejected action is only logged, and the wake-up below is still sent.
        if (!actions.addDailyAction(newAction)) {
            LOGGER.error("{} - addDailyAction() - Could not add action - Action: {}", this.getClass()
                    .getName(), newAction.toString());
        }
        synchronized (this) {
            wakeRequested = true;
            this.notify();
        }
    }

    /**
     * Setting the next start time to now makes the action due on the next scan. It runs first only
     * if no other due action has an earlier start time.
     */
    void executeDailyActionNow(DailyAction dailyAction) {
        dailyAction.setNextExecutionStartTime(Calendar.getInstance());
        synchronized (this) {
            wakeRequested = true;
            this.notify();
        }
    }

    /**
     * Lookup is delegated to the list.
     */
    public DailyAction getDailyActionByType(String type) {
        return actions.getDailyActionOfType(type);
    }
}
