/*
 * Keeps the daily actions loaded from the files ending in action.xml, in the folder named by the
 * localDailyActionsPath property, and publishes them to Observable listeners and, optionally, to
 * the online info view. start loads the files once, then registers an OnlineInfoAdapter if the
 * visibility flag is still true; the adapter's Reload menu item calls loadFromFiles again. Every
 * load ends with checkActionsCoherency, which may append default storage-check and database-backup
 * actions and then runs each extension, before observers are notified. The adapter, the coherency
 * check and getDailyActionOfType all read the same dailyActions vector.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.util_2;
import lorratec.entity.tms.tms;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;

public class DailyActionsList extends Observable {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);
    /**
     * Replaced by a fresh Vector on every load rather than cleared; every action added here has
     * first had setManager called with dailyActionManager.
     */
    private Vector<DailyAction> dailyActions = new Vector<>();
    private static final String configFileExtension = "action.xml";
    /**
     * Read only in start, so changing it after start neither registers nor removes the online info
     * group.
     */
    private boolean isDailyActionsInOnlineInfoVisible = true;
    private final DailyActionManager dailyActionManager;

    public DailyActionsList(DailyActionManager dailyActionManager) {
        this.dailyActionManager = dailyActionManager;
    }

    void start() {
        try {
            // Load errors are logged, not rethrown, so the online info group is still registered
            // when loading fails.
            loadFromFiles(false);
        } catch (Exception e) {
            LOGGER.error("Error while loading daily actions", e);
        }
        if (isDailyActionsInOnlineInfoVisible) {
            OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new OnlineInfoAdapter());
        }
    }

    public void setDailyActionsInOnlineInfo(boolean visible) {
        isDailyActionsInOnlineInfoVisible = visible;
    }

    /**
     * Loads the daily actions from the configuration files. Any existing daily
     * action is removed.
     */
    public synchronized void loadFromFiles(boolean isReloading) {
        File cfgFolder = new File(thisLorratecApplication.getProperties("localDailyActionsPath"));

        // A missing folder returns before dailyActions is touched, so the previously loaded
        // actions stay in place and observers are not notified.
        if (!(cfgFolder.exists())) {
            LOGGER.error("Error loading daily action files : configuration directory does not exist (see 'localDailyActionsPath' property) " + cfgFolder.getAbsolutePath());
            return;
        }

        // Only names ending in action.xml are kept; for example 'backup.action.xml' passes while
        // 'backup.xml' does not.
        String[] files = cfgFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(configFileExtension);
            }
        });

        dailyActions = new Vector<>();
        for (String fileName : files) {
            File file = new File(cfgFolder, fileName);
            String message = "Loading daily action " + file;
            try {
                // Each file is loaded on its own: any Throwable is logged and that file skipped,
                // so one bad file does not stop the others, and a null result is left out without
                // a message.
                DailyAction action = DailyAction.loadDailyAction(file, isReloading);

                if (action != null) {
                    action.setManager(dailyActionManager);
                    dailyActions.addElement(action);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(message + ": OK");
                }
            } catch (Throwable e) {
                LOGGER.error("Error loading daily action file {}", file.getAbsolutePath(), e);
            }

        }

        // The coherency check runs on the new list before observers are told, so they also see any
        // automatically added defaults; addDailyAction inside it sends its own notification as
        // well.
        checkActionsCoherency();
        setChanged();
        notifyObservers();
    }

    public boolean addDailyAction(DailyAction newAction) {
        // Null is rejected with false and no change; any other action is appended without a
        // duplicate check and observers are notified.
        if (newAction != null) {
            newAction.setManager(dailyActionManager);
            dailyActions.addElement(newAction);
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    // ==================================================================
    // VIEW
    // ==================================================================
    /**
     * Inner class implementing the online info interfaces for the list of
     * daily actions.
     */
    private class OnlineInfoAdapter implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

        public OnlineInfoAdapter() {
        }

        @Override
        public Vector getOnlineinfos() {
            // The group lists itself as the first entry, followed by each daily action in list
            // order.
            Vector result = new Vector();
            result.addElement(this);
            result.addAll(dailyActions);
            return result;
        }

        @Override
        public Vector getPath() {
            // Position of the group in the online info tree; Reload appends getName to it, giving
            // lorratec / daily actions, to refresh that branch.
            Vector result = new Vector();
            result.addElement("lorratec");
            return result;
        }

        @Override
        public String getName() {
            return "daily actions";
        }

        @Override
        public TableModel getTableModel() {
            // One row per daily action
            DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"name", "type", "next date", "file", "comment", "last start date", "last end date", "last error message"}, 0);
            // Rows follow the order of dailyActions, which buildPopup relies on when it maps a
            // selected row index back to an action.
            for (int i = 0; i < dailyActions.size(); ++i) {
                DailyAction action = dailyActions.elementAt(i);
                // Dates are formatted by util_2.getStringFromCalendar with format 1; a missing
                // next date shows '-' and missing last dates show nothing. The status reads
                // 'Succeeded' when the last return code is true or the action has no end time yet,
                // otherwise 'Fail:' followed by the last error message.
                model.addRow(new String[]{
                    action.getName(),
                    action.getShortType(),
                    action.getNextExecutionStartTime() != null ? util_2.getStringFromCalendar(action.getNextExecutionStartTime(), 1) : "-",
                    action.getFile() != null ? action.getFile().getPath() : Language.translate("No file"),
                    action.getDescription(),
                    action.getLastExecutionStartTime() != null ? util_2.getStringFromCalendar(action.getLastExecutionStartTime(), 1) : "",
                    action.getLastExecutionEndTime() != null ? util_2.getStringFromCalendar(action.getLastExecutionEndTime(), 1) : "",
                    action.getLastReturnCode() || action.getLastExecutionEndTime() == null ? "Succeeded" : "Fail:" + action.getLastErrorMessage()
                });
            }
            return model;
        }

        @Override
        public int[] getColumnWidth() {
            return null;
        }

        @Override
        public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem reloadMenuItem = new JMenuItem("Reload");
            menu.add(reloadMenuItem);
            reloadMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Reload passes isReloading as true, then tells the online info manager
                        // that this group's content changed and that the tree under lorratec /
                        // daily actions changed; any exception is logged and shown in an error
                        // dialog.
                        DailyActionsList.this.loadFromFiles(true);
                        OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(OnlineInfoAdapter.this);
                        ArrayList<String> modifiedPath = new ArrayList<>(getPath());
                        modifiedPath.add(getName());
                        OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(modifiedPath);
                    } catch (Exception error) {
                        LOGGER.error("Error while loading the actions", error);
                        LorratecDialog.forceDialog("Error", "The following error occurred while trying to reload the actions:\n" + error.toString(), "OK", null, null, LorratecDialog.ICON_ERROR);
                    }
                }
            });
            // Execute and open-file entries appear only for a single selection; selectedRows[0] is
            // used directly as an index into dailyActions, matching the row order built in
            // getTableModel.
            if (selectedRows.length == 1) {
                // force the immediate execution of the action
                menu.add(new JMenuItem(new ExecuteDailyActionNowAction(dailyActions.get(selectedRows[0]), parentFrame, dailyActionManager)));
                // If the selected row has an existing file, we offer to open the file
                String fileName = (String) model.getValueAt(selectedRows[0], 3);
                if (fileName != null && !fileName.isEmpty()) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        menu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
                        menu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
                    }
                }
            }
            return menu;
        }
    }

    // ============================================================
    // METHODES NECESSAIRES POUR LE VECTOR
    // ============================================================
    public synchronized DailyAction elementAt(int index) {
        return dailyActions.elementAt(index);
    }

    public boolean isEmpty() {
        return dailyActions.isEmpty();
    }

    public int size() {
        return dailyActions.size();
    }

    /**
     * Checks that daily actions configured on this app are coherent, and if not
     * add default useful actions
     */
    public void checkActionsCoherency() {
        // An existing storage check counts only if its next start is within 24 hours of now; the
        // loop stops at the first one that qualifies.
        boolean okWithCheckStorageOccupation = false;
        for (int i = 0; i < size() && !okWithCheckStorageOccupation; i++) {
            DailyAction da = elementAt(i);
            if (da instanceof CheckStorageOccupationDailyAction) {
                CheckStorageOccupationDailyAction cs = (CheckStorageOccupationDailyAction) da;
                Calendar nextExecution = cs.getNextExecutionStartTime();
                Calendar maxDelay = Calendar.getInstance();
                // Calendar is lenient by default, so adding 24 to the hour rolls into the next
                // day: at 22:00 the hour becomes 46, read as 22:00 tomorrow.
                maxDelay.set(Calendar.HOUR_OF_DAY, maxDelay.get(Calendar.HOUR_OF_DAY) + 24);
                // Calendar.after returns false for a null argument, so an action with no next
                // start time is treated like one more than 24 hours away.
                if (maxDelay.after(nextExecution)) {
                    okWithCheckStorageOccupation = true;
                } else {
                    LOGGER.info("CheckStorageOccupation class executes in more than 24 hours [{}]", cs);
                }
            }
        }
        // The default is added only when the reference entity is a tms; when a valid action
        // exists, or the entity is not a tms, a watchdog completion is reported instead if the
        // watchdog is enabled.
        if (!okWithCheckStorageOccupation && thisLorratecApplication.getReferenceEntity() instanceof tms) {
            String error = "THERE IS NO CheckStorageOccupation VALID DAILY ACTION DEFINED IN LESS THAN 24h. Adding an action @04h30";

            // The failure goes to the watchdog when it is enabled, and to the emergency display
            // otherwise.
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.warn(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-coherency-storage-occupation", error);
            } else {
                System_Out_Display.addEmergency(error);
            }
            // Added through addDailyAction, so the new action gets the manager and observers are
            // notified at once.
            addDailyAction(new CheckStorageOccupationDailyAction("Daily storage occupation check and cleanup (automatically created)", -1, 4, 30, 2));
        } else if (WatchdogManager.getInstance().isEnabled()) {
            WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "daily_action", "da-coherency-storage-occupation", "CheckStorageOccupation DA configured");
        }

        // Same 24-hour check and fallback as above, applied to database backup actions and
        // reported under their own watchdog task name.
        boolean okWithBackupDB = false;
        for (int i = 0; i < size() && !okWithBackupDB; i++) {
            DailyAction da = elementAt(i);
            if (da instanceof BackupDBDailyAction) {
                BackupDBDailyAction cs = (BackupDBDailyAction) da;
                Calendar nextExecution = cs.getNextExecutionStartTime();
                Calendar maxDelay = Calendar.getInstance();
                maxDelay.set(Calendar.HOUR_OF_DAY, maxDelay.get(Calendar.HOUR_OF_DAY) + 24);
                if (maxDelay.after(nextExecution)) {
                    okWithBackupDB = true;
                } else {
                    LOGGER.info("BackupDB class executes in more than 24 hours [{}]", cs);
                }
            }
        }
        if (!okWithBackupDB && thisLorratecApplication.getReferenceEntity() instanceof tms) {
            String error = "THERE IS NO BackupDB VALID DAILY ACTION DEFINED IN LESS THAN 24h. Adding an action @01h20";
            if (WatchdogManager.getInstance().isEnabled()) {
                LOGGER.warn(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-coherency-backup", error);
            } else {
                System_Out_Display.addEmergency(error);
            }
            addDailyAction(new BackupDBDailyAction("Daily backupDB (automatically created)", -1, 1, 20, 2));
        } else if (WatchdogManager.getInstance().isEnabled()) {
            WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "daily_action", "da-coherency-backup", "Backup DA configured");
        }

        List<Extension> extensions = ExtensionManager.getExtensions();
        if (!extensions.isEmpty()) {
            // Extension: when some daily actions have been loaded.
            String[] args = new String[1];
            args[0] = "DAILY_ACTIONS_LOADED";
            // Each extension receives a couple made of a one-element vector holding this list and
            // the single argument DAILY_ACTIONS_LOADED.
            Vector vector = new Vector();
            vector.addElement(this);
            for (Extension ext : extensions) {
                ext.execute(new couple(vector, args));
            }
        }
    }

    public DailyAction getDailyActionOfType(String type) {
        // Returns the first action whose getType equals type, or null for a null type or when
        // nothing matches.
        if (type == null) {
            return null;
        }
        for (DailyAction action : dailyActions) {
            if (type.equals(action.getType())) {
                return action;
            }
        }
        return null;
    }

}
