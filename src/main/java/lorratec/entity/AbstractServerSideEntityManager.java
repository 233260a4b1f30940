/*
 * Runs as a named thread that registers itself, when constructed, as a group of online information
 * pages. It supplies two pages under the same two-level "Server Information" path. One page shows
 * the next scheduled reboot. Its right-click menu asks for an hh:mm time and queues a reboot daily
 * action on the reference entity. The other page lists the application profile's fields. The
 * reboot page reads the static fields lastReboot, checkReboot and rebootGap, which every instance
 * and both nested classes share.
 */
package lorratec.entity;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.RebootDailyAction;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;

/**
 * AbstractServerSideEntityManager describes common tasks for dedicated entities.
 */
public class AbstractServerSideEntityManager extends Thread implements IOnlineInfoGroup {

    /**
     * One logger shared by the outer class and the popup listener, used only for debug traces of
     * the scheduling dialog.
     */
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Added to lastReboot to compute the next reboot date shown in the table. Being static, a
     * change made through any manager affects every page.
     */
    protected static long rebootGap = 60 * 60 * 1000; // 1 hour
    /**
     * Must be true, together with a recorded lastReboot, for the table to show a date instead of
     * the scheduling hint.
     */
    protected static boolean checkReboot = false;
    protected static boolean rebootTonight = false;

    /**
     * Epoch milliseconds of the last reboot; -1 means none is recorded, and the table then shows
     * the hint row.
     */
    protected static long lastReboot = -1;

    /**
     * Page with one column and always exactly one row: either the next reboot date or an
     * invitation to right-click and schedule one.
     */
    public static  class RebootOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {
        @Override
        public Vector getPath() {
            // Identical to the path of ProfileOnlineInfo, so both pages appear side by side under
            // the same node.
            Vector path = new Vector();
            path.addElement("Lorratec");
            path.addElement("Server Information");
            return path;
        }

        @Override
        public String getName() {
            return "Reboot";
        }

        private final String[] columnNames = new String[] { "Next scheduled reboot" };

        private final int[] columnWidths = new int[] { -1 };

        @Override
        public int[] getColumnWidth() {
            return columnWidths;
        }

        @Override
        public TableModel getTableModel() {
            // A fresh model is built on each call, so the page always reflects the static fields
            // at the time it is requested.
            DefaultTableModel model = new DefaultReadOnlyTableModel(columnNames, 0);
            fillTableModel(model);
            return model;
        }
        private void fillTableModel(DefaultTableModel model) {

            // Removes every existing row first, so the same method can refresh a model that is
            // already displayed, as the popup handler does after scheduling.
            while (model.getRowCount() > 0) {
                model.removeRow(0);
            }
            // Example: if lastReboot is today at 10:00 and rebootGap keeps its one-hour default,
            // the row shows today at 11:00; with checkReboot false the hint is shown even when a
            // reboot is recorded.
            if ((lastReboot != -1) && checkReboot) {
                java.util.Date nextRebootDate = new java.util.Date(lastReboot + rebootGap);

                model.addRow(new String[] { nextRebootDate.toString() });
            } else
                model.addRow(new String[] { "Right click to schedule a reboot" });

        }

        @Override
        public JPopupMenu buildPopup(final javax.swing.table.TableModel modelParam, final int[] selectedRows, final int selectedCol,
                final java.awt.Frame parentFrame) {

            JPopupMenu menu = new JPopupMenu();
            // The cast requires the model from getTableModel, which is a DefaultTableModel; any
            // other model type would make it throw ClassCastException.
            final DefaultTableModel model = (DefaultTableModel)modelParam;
            JMenuItem scheduleRebootItem = new JMenuItem("Schedule a reboot");
            menu.add(scheduleRebootItem);
            scheduleRebootItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(getClass().getName() + " - showPopup() - Event: " + event.toString());
                    }
                    // getResult is read right after setVisible, so b is the button the user
                    // pressed in this dialog.
                    LorratecInputDialog td = new LorratecInputDialog(Language.translate("Set a reboot time"), Language.translate("Enter reboot time: hh:mm") + "\n",
                            thisLorratecApplication.getReferenceFrame(), "hh:mm", true);
                    td.setIcon(LorratecDialog.ICON_QUESTION);
                    td.setButtons(Language.translate("OK"), Language.translate("Cancel"));
                    td.setForced(true);
                    td.setVisible(true);
                    int b = td.getResult();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(getClass().getName() + " - showPopup() - Button " + b + " clicked");
                    }

                    // Index 0 is the first button passed to setButtons, the OK button; Cancel or
                    // any other result skips scheduling and goes straight to the refresh.
                    if (b == 0) {
                        String inputText = td.getInputText().trim();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(getClass().getName() + " - showPopup() - Input text: " + inputText);
                        }
                        // Non-lenient HH:mm parsing accepts 24-hour times and rejects out-of-range
                        // values such as 25:00 or 12:75 by throwing, which sends control to the
                        // error dialog.
                        java.text.SimpleDateFormat bsdf = new java.text.SimpleDateFormat();
                        bsdf.applyPattern("HH:mm");
                        bsdf.setLenient(false);

                        java.util.Date date = null;
                        java.util.Calendar calendar = null;
                        try {
                            // The parsed Date carries only hour and minute, on the first day of
                            // the epoch. The following calls copy today's day, month and year onto
                            // it, so that the comparison with now is meaningful.
                            date = bsdf.parse(inputText);
                            td.dispose();

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(getClass().getName() + " - showPopup() - Reboot time entered - Input hour: " + date.getHours() + " - Input minute: " + date.getMinutes());
                            }

                            calendar = java.util.Calendar.getInstance();
                            calendar.setTime(date);

                            calendar.set(java.util.Calendar.DAY_OF_MONTH, java.util.Calendar.getInstance().get(
                                    java.util.Calendar.DAY_OF_MONTH));
                            calendar.set(java.util.Calendar.MONTH, java.util.Calendar.getInstance().get(
                                    java.util.Calendar.MONTH));
                            calendar.set(java.util.Calendar.YEAR, java.util.Calendar.getInstance().get(
                                    java.util.Calendar.YEAR));
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(getClass().getName() + " - showPopup() - Calendar: " + calendar.getTime().toString());
                            }
                        } catch (Exception invalidDate) {
                            // On a parse failure calendar stays null, so the check below schedules
                            // nothing and the table is merely refreshed.
                            LorratecDialog newTd = new LorratecDialog(
                                                                    Language.translate("Date error"),
                                                                    Language.translate("Error parsing time.\nThe reboot time must match the following format: hh:mm\nWhere [hh] is a two digit hour and [mm] a two digit minute."),
                                                                    null, false);

                            newTd.setIcon(LorratecDialog.ICON_ERROR);
                            newTd.setButton(Language.translate("OK"));
                            newTd.setForced(true);
                            newTd.setVisible(true);
                        }
                        // Schedules only when parsing succeeded and the reference entity can hold
                        // daily actions. Example: at 14:00, entering 09:30 gives today at 09:30,
                        // which is not after now, so one day is added and tomorrow's day of week
                        // is passed to RebootDailyAction.
                        if ((calendar != null) && (thisLorratecApplication.getReferenceEntity() instanceof DailyActionContainer)) {
                        	// If the reboot time is before the current time, we reboot tomorrow.
                        	if (!calendar.getTime().after(new java.util.Date()))
                        		calendar.add(Calendar.DAY_OF_YEAR, 1);
                            ((DailyActionContainer)thisLorratecApplication.getReferenceEntity()).getDailyActionsManager().addDailyAction(
                                    new RebootDailyAction(calendar.get(java.util.Calendar.DAY_OF_WEEK), calendar.get(java.util.Calendar.HOUR_OF_DAY),
                                            calendar.get(java.util.Calendar.MINUTE), 1));

                        }
                    }

                    // Runs on every outcome, OK, Cancel or parse error, so the row always matches
                    // the current static reboot fields.
                    fillTableModel(model);
                }
            });

            return menu;
        }

    }

    /**
     * Two-column name/value page built from the application profile; the table has no rows when no
     * profile is available.
     */
    public static class ProfileOnlineInfo implements IOnlineInfo {

        public Vector getPath() {
            Vector path = new Vector();
            path.addElement("Lorratec");
            path.addElement("Server Information");
            return path;
        }
        public String getName() {
            return "Profile";
        }
        public TableModel getTableModel() {
            DefaultReadOnlyTableModel model = new DefaultReadOnlyTableModel(new Object[] { "Name", "Value" }, 0);

            entityProfile p = thisLorratecApplication.getApplicationProfile();
            if (p != null) {
                model.addRow(new String[] { "Name", p.getName() });
                model.addRow(new String[] { "Login", p.getLogin() });
                model.addRow(new String[] { "IP", p.getIp() });
                // The port is turned into a string by concatenation, because each row is a String
                // array.
                model.addRow(new String[] { "Port", "" + p.getPort() });
                model.addRow(new String[] { "address", p.getAddress() });
            }

            return model;
        }
        public int[] getColumnWidth() {
            // Returning null lets the viewer pick column widths itself.
            return null; // use default
        }

    }

    /**
     * Creates the manager thread and registers it as an online info group.
     */
    public AbstractServerSideEntityManager(String s) {
        // The string becomes the thread name.
        super(s);

        // Registration happens during construction, so each instance is listed as an online info
        // group even before the thread is started.
        lorratec.generic.onlineinfo.OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(this);
    }
    
   
    /**
     * Builds new page objects on each call, so each caller gets its own instances and models.
     */
    public Vector<IOnlineInfo> getOnlineinfos() {
        Vector result = new Vector();
        

        result.addElement(new RebootOnlineInfo());
        result.addElement(new ProfileOnlineInfo());
        return result;
    }
    
}
