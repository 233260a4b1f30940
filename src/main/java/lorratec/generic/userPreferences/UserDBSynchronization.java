/*
 * Keeps a fixed set of user tables in step between this server and remote servers by exchanging
 * row maps in messages and merging them by uid and modification time. In master mode each remote
 * server is asked for its rows changed since a per-server date, those rows are merged into the
 * local tables, and the merged local rows are then pushed back to every server that answered, to
 * overwrite its copy. In single-server mode the local changes are sent to a configured master,
 * which merges them and replies with its own rows, and these then overwrite the local copy. Every
 * merge runs in one database transaction through `update`, which shifts remote timestamps by the
 * difference between the two clocks and records the time of the last merge per server in a
 * Synchronization table. The next request window is that recorded time minus 14 days. An
 * online-info panel lists those times and offers a Synchronize action.
 */
package lorratec.generic.userPreferences;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.awt.SwingWorker;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.routingDm.AbstractFastReceiverVector;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.entityProfile;
import lorratec.util.CalendarUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.receiverArray;

/**
 * One instance holds the database interface and the busy flag that all synchronization paths
 * share.
 */
public class UserDBSynchronization {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Every synchronized table must have both of these columns. Column names are compared in lower
     * case, and `getTableData` rejects any table that lacks either one.
     */
    private static final String UID_COLUMN = "uid";
    private static final String LAST_MODIF_DATE_COLUMN = "lastmodifdate";

    /**
     * Built on the first `getInstance` call with the database interface of the daily-action
     * manager.
     */
    private static UserDBSynchronization instance = null;
    /**
     * Set under the instance lock and cleared in the finally block of a master run, so a second
     * master run that starts meanwhile stops at once. It is also readable through
     * `isSynchronizing()`.
     */
    private boolean isSynchronizing = false;
    /**
     * Every query, prepared statement and transaction in this class goes through this interface.
     * It can be swapped with `setLorratecSQL` or through the package-private constructor.
     */
    private LorratecDatabaseInterface lorratecSQL = null;

    public static UserDBSynchronization getInstance() {
        if (instance == null) {
            instance = new UserDBSynchronization();
        }
        return instance;
    }

    /**
     * Until this is called, the last-synchronization panel is not registered and its Synchronize
     * popup cannot be reached.
     */
    public void initialize() {
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new UserDBSynchronizationOnlineInfo());
    }

    /**
     * Presents one row per remote server with the time of the last merge, and gives the panel a
     * popup whose single item starts `synchronize()`.
     */
    public class UserDBSynchronizationOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

        @Override
        public int[] getColumnWidth() {
            return new int[]{50, 50};
        }

        @Override
        public String getName() {
            return "Last synchronisation";
        }

        @Override
        public Vector getPath() {
            Vector<String> path = new Vector<String>();
            path.addElement("Lorratec");
            path.addElement("Users");
            return path;
        }

        @Override
        public TableModel getTableModel() {
            // Built fresh from the Synchronization table on every call. When `getLastUpdateTimes`
            // fails it returns null, so the model stays empty. Rows follow `HashMap` iteration
            // order, not server name or date.
            DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Server", "Date"}, 0);
            Map<String, Date> updateTimes = getLastUpdateTimes();
            if (updateTimes != null) {
                Set<String> keySet = updateTimes.keySet();
                for (String server : keySet) {
                    model.addRow(new Object[]{server, updateTimes.get(server)});
                }
            }
            return model;
        }

        @Override
        public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
            JPopupMenu popupMenu = new JPopupMenu();
            JMenuItem item = new JMenuItem("Synchronize");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs on the event thread. In master mode `MasterSynchronization.perform`
                    // detects this and moves the work to a worker thread. In single-server mode
                    // the command is only queued, so the UI is not blocked in either case.
                    synchronize();
                }
            });
            popupMenu.add(item);
            return popupMenu;
        }

    }

    private UserDBSynchronization() {
        this(DailyActionManager.getLorratecSQL());
    }

    /**
     * Lets a caller supply another database interface in place of the one from the daily-action
     * manager.
     */
    UserDBSynchronization(LorratecDatabaseInterface sql) {
        this.lorratecSQL = sql;
    }

    /**
     * Scheduled action that starts a master run. Most failures inside the run are logged there, so
     * false is returned only when a throwable escapes `startMasterSynch`.
     */
    public static class UserDBSynchronizationDailyAction extends DailyAction {

        public UserDBSynchronizationDailyAction(XmlUtilities xml) {
            super(xml);
        }

        @Override
        protected boolean perform() throws Exception {
            try {
                UserDBSynchronization.getInstance().startMasterSynch();
                return true;
            } catch (Throwable e) {
                System_Out_Display.addSaveError(e, "Impossible to synchronize DB");
                return false;
            }
        }
    }

    /*
     SECTION: code to send all tables' content to master
     */
    public UserTableSendMessage getTables(Date modifiedSinceDate) throws SQLException, NoDBconnectionException {
        // Wraps the rows of every configured table changed since the date, or all rows when it is
        // null. The message adds this server's name and the current time.
        return new UserTableSendMessage(getTableList(modifiedSinceDate), modifiedSinceDate);
    }

    /**
     * Runs one query per table in `tables`, with no uid filter, so every configured table appears
     * as a key even when its list is empty. The first failing table aborts the whole result.
     */
    Map<String, List<Map<String, Object>>> getTableList(Date modifiedSinceDate) throws SQLException, NoDBconnectionException {
        Map<String, List<Map<String, Object>>> list = new HashMap<String, List<Map<String, Object>>>();
        for (String table : tables) {
            List<Map<String, Object>> tableData = getTableData(table, modifiedSinceDate, null);
            list.put(table, tableData);
        }
        return list;
    }

    /**
     * Works in three modes: rows changed since a date, rows whose uid is in `uids`, or all rows. A
     * non-null date wins over `uids`. Each row becomes a map from lower-case column name to value.
     */
    private List<Map<String, Object>> getTableData(String table, Date modifiedSinceDate, Collection<Object> uids) throws SQLException, NoDBconnectionException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // An empty uid collection returns an empty list without querying, which keeps the
        // statement from ending in an empty `IN ()`.
        if (uids != null && uids.isEmpty()) {
            return list;
        }

        // Table names reach this point only from the fixed `tables` array, or after `update` has
        // checked them against it.
        String command = "SELECT * FROM " + table;
        if (modifiedSinceDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(modifiedSinceDate);
            // The `>=` comparison includes rows modified exactly at the since-date.
            command = command + " WHERE " + LAST_MODIF_DATE_COLUMN + " >= " + util_2.Quote(CalendarUtilities.getStringFromCalendar(calendar, 0));
        } else if (uids != null) {
            Vector<String> quotedUids = VectorUtilities.collect(uids, new Operation<Object, String>() {
                @Override public String perform(Object object) {
                    return util_2.Quote(object.toString());
                }
            });
            // Each uid is quoted by `util_2.Quote` and joined with commas. For uids a and b the
            // filter is `uid IN (` + Quote(a) + `,` + Quote(b) + `)`.
            command = command + " WHERE " + UID_COLUMN + " IN (" + StringUtilities.concatenateStrings(quotedUids, ",") + ")";
        }
        ResultSet rs = lorratecSQL.executeQuery(command);
        try {
            ResultSetMetaData metaData = rs.getMetaData();

            // Names are lower-cased so the required-column check and the row keys do not depend on
            // how the database reports case. `updateTableData` relies on these lower-case keys
            // when it matches remote columns and reads `uid`.
            Collection<String> columnNames = new ArrayList<String>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columnNames.add(metaData.getColumnName(i).toLowerCase());
            }
            // The exception propagates. In `getTableList` it aborts the list, and inside `update`
            // it leads to a rollback.
            if (!columnNames.contains(UID_COLUMN) || !columnNames.contains(LAST_MODIF_DATE_COLUMN)) {
                throw new SQLException("Table "+table+" does not contain columns "+UID_COLUMN+" and "+LAST_MODIF_DATE_COLUMN+" --> it can not be synchronized");
            }

            Object obj;
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (String column : columnNames) {
                    try {
                        obj = rs.getObject(column);
                        if (obj != null && obj instanceof Blob) {
                            Blob blob = (Blob) obj;
                            // Large objects are turned into a byte array or a String, so each row
                            // map holds plain values that can be put into a message. The blob
                            // length is cast to int before the read.
                            obj = blob.getBytes(1, (int) blob.length());
                        } else if (obj != null && obj instanceof Clob) {
                            Clob clob = (Clob) obj;
                            try (Reader reader = clob.getCharacterStream()) {
                                obj = FileUtilities.getText(new BufferedReader(reader));
                            } catch (IOException e) {
                                // Only logged, so `obj` keeps the Clob as it was read and the row
                                // is still added.
                                System_Out_Display.addSaveError(e, "Impossible to convert CLob to java String");
                            }
                        }
                    } catch (SQLException e) {
                        // This catch also covers failures while reading Blob and Clob values. Any
                        // SQLException other than this zero-date case aborts the whole read.
                        if (e.getSQLState() != null && "S1009".equals(e.getSQLState()) && e.getMessage().contains("0000-00-00 00:00:00")) {
                            // eat exception in case of lastmodifdate (long value) contains 0000-00-00 00:00:00
                            // as lastmodifdate should not contain this date but any long value
                            obj = 0L;
                        } else {
                            throw e;
                        }
                    }
                    row.put(column, obj);
                }
                list.add(row);
            }
        } finally {
            if (rs != null & rs.getStatement() != null) {
                // Closing the statement also closes its result set under JDBC rules.
                rs.getStatement().close();
            }
        }
        return list;
    }
    /*
     END SECTION: code to send all tables' content to master
     */
    /*
     SECTIN: code to receive all tables' content and answser with ours
     */
    public UserTableOverwriteMessage updateAndSendTables(UserTableUpdateMessage message) throws SQLException, NoDBconnectionException {
        Date modifiedSinceDate = message.getModifiedSinceDate();
        update(message.getDate(), message.getServerName(), message.getTables(), false, false);
        return new UserTableOverwriteMessage(getTableList(modifiedSinceDate), modifiedSinceDate);
    }

    /**
     * Applies the reply to a single-server update. When the message carries no since-date, every
     * local row of each received table is deleted before the remote rows are inserted.
     */
    public void overwriteTables(UserTableOverwriteMessage message) throws SQLException, NoDBconnectionException {
        update(message.getDate(), message.getServerName(), message.getTables(), true, message.getModifiedSinceDate() == null);
    }

    /**
     * Synchronized on the instance, so merges from different messages never interleave.
     * `deltaDate` is the local clock minus the sender's message time. For example, a message
     * stamped 10:00:00 that is merged at 10:00:05 gives 5000 ms, and a remote row modified at
     * 09:59:00 is then compared as 09:59:05. Time spent in transit is counted inside that delta.
     */
    private synchronized void update(Date remoteDate, String serverName, Map<String, List<Map<String, Object>>> remoteTableList, boolean overwrite, boolean overwriteAllData) throws SQLException, NoDBconnectionException {
        Date localDate = new Date();
        long deltaDate = localDate.getTime() - remoteDate.getTime();

        Set<String> tables = remoteTableList.keySet();
        try {
            lorratecSQL.startTransaction();
            for (String table : tables) {
                // A table name that is not in `tables` is logged and ignored, and the rest of the
                // batch still applies.
                if (!Arrays.asList(UserDBSynchronization.tables).contains(table)) {
                    System_Out_Display.addSaveError("  UserDBSynchronization.update: skipping unknown table " + table + " from server " + serverName);
                    continue;
                }
                List<Map<String, Object>> tableData = remoteTableList.get(table);
                System_Out_Display.addSaveMsg("  UserDBSynchronization.update: " + (overwrite ? (overwriteAllData ? "overwriting all" : "overwriting") : "updating") + " table " + table + " from server " + serverName + " with " + tableData.size() + " rows");

                updateTableData(serverName, table, tableData, deltaDate, overwrite, overwriteAllData);
            }

            // The sync time is written inside the same transaction, so a rollback also keeps the
            // previous time. It records when this merge started in local time.
            setLastUpdateTime(serverName, new Date(localDate.getTime()));
            lorratecSQL.commitTransaction();
        } catch (Throwable e) {
            // Any failure undoes every table changed in this batch, and the throwable is then
            // passed on to the caller.
            lorratecSQL.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Returns null when the server has no row in Synchronization. On the first SQLException it
     * restarts the connection and tries once more. A second failure is rethrown, and a failed
     * restart is wrapped around the first error. Each attempt closes its statement in the finally
     * block.
     */
    private Date getLastUpdateTime(String serverName) throws SQLException, NoDBconnectionException {
        PreparedStatement statement = null;
        boolean retried = false;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                statement = lorratecSQL.getConnection().prepareStatement(
                        "SELECT lastSynchDate FROM Synchronization WHERE serverName=?");
                statement.setString(1, serverName);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    Date date = rs.getTimestamp("lastSynchDate");
                    // `toCalendar` handles a stored null date, so this log line does not fail when
                    // `lastSynchDate` is null.
                    System_Out_Display.addSaveMsg("  UserDBSynchronization: last update time for " + serverName + " is " + CalendarUtilities.getStringFromCalendar(toCalendar(date), 0));
                    return date;
                } else {
                    return null;
                }
            } catch (SQLException t) {
                if (!retried) {
                    try {
                        lorratecSQL.restartConnection();
                    } catch (Exception e2) {
                        System_Out_Display.addSaveError("UserDBSynchronization: impossible to restart the database connection: " + e2);
                        throw new SQLException(t);
                    }
                } else {
                    throw t;
                }
                retried = true;
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than throwing when the query fails, and the panel treats null as an
     * empty table.
     */
    public Map<String, Date> getLastUpdateTimes() {
        try {
            ResultSet resultSet = lorratecSQL.executeQuery("SELECT serverName, lastSynchDate FROM Synchronization");
            Map<String, Date> result = new HashMap<String, Date>();
            while (resultSet.next()) {
                String server = resultSet.getString("serverName");
                Date date = resultSet.getTimestamp("lastSynchDate");
                result.put(server, date);
            }
            return result;

        } catch (SQLException e) {
            System_Out_Display.addSaveError(e, "UserDBSynchronisation.getLastUpdateTime: " + e);
            return null;
        } catch (NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "UserDBSynchronisation.getLastUpdateTime: " + e);
            return null;
        }
    }

    private void setLastUpdateTime(String serverName, Date cal) throws SQLException, NoDBconnectionException {
        PreparedStatement statement = lorratecSQL.getConnection().prepareStatement(
                "INSERT INTO Synchronization SET serverName=?, lastSynchDate=? ON DUPLICATE KEY UPDATE lastSynchDate=?");
        System_Out_Display.addSaveMsg("  UserDBSynchronization: set last update time for " + serverName + " to "
                + CalendarUtilities.getStringFromCalendar(toCalendar(cal), 0));
        try {
            statement.setString(1, serverName);
            statement.setTimestamp(2, new Timestamp(cal.getTime()));
            statement.setTimestamp(3, new Timestamp(cal.getTime()));
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /**
     * Merges one table. It validates the remote columns, optionally deletes local rows, loads the
     * local rows that share the remote uids, and then inserts the missing rows or updates the
     * older ones. It returns the number of rows reported changed. Database errors are logged and
     * rethrown so that `update` rolls back.
     */
    private int updateTableData(String serverName, String table, List<Map<String, Object>> remoteTableData, long deltaDate, boolean overwrite, boolean overwriteAllData) throws SQLException, NoDBconnectionException {
        // Guards against an overwrite with no remote rows, which would otherwise delete local
        // rows, or the whole table when all data is overwritten. In that case nothing is changed
        // and 0 is returned.
        if (overwrite && remoteTableData.isEmpty()) {
            System_Out_Display.addSaveMsg("UserDBSynchronisation.updateTableData: trying to overwrite my table " + table + " with empty table: ABORTING");
            return 0;
        }

        try {
            Set<String> localColumns = getColumnNames(table);
            for (Map<String, Object> remoteRow : remoteTableData) {
                for (String column : remoteRow.keySet()) {
                    // Each remote key must name a local column when lower-cased, and a null key is
                    // rejected. These keys are later pasted into the INSERT and UPDATE text, so
                    // this check limits them to existing columns.
                    if (column == null || !localColumns.contains(column.toLowerCase())) {
                        throw new SQLException("Table " + table + " does not contain column " + column);
                    }
                }
            }

            // Uids are gathered as strings. They drive the partial delete and the lookup of local
            // rows.
            List<Object> uids = VectorUtilities.collect(remoteTableData, new Operation<Map<String, Object>, Object>() {
                @Override public Object perform(Map<String, Object> map) {
                    return map.get(UID_COLUMN).toString();
                }
            });

            if (overwrite) {
                if (overwriteAllData) {
                    // Removes every local row, including rows the remote side lacks, so the table
                    // ends up as an exact copy of the remote rows. The later lookup then finds
                    // nothing, and every remote row is inserted.
                    String sQLcommand = "DELETE FROM " + table;

                    lorratecSQL.executeUpdate(sQLcommand);
                } else {
                    Vector<String> quotedUids = VectorUtilities.collect(uids, new Operation<Object, String>() {
                        @Override public String perform(Object object) {
                            return util_2.Quote(object.toString());
                        }
                    });

                    // Deletes only the rows whose uid came from remote, so those rows are
                    // re-inserted from remote data while rows with other uids stay.
                    String sQLcommand = "DELETE FROM " + table + " WHERE " + UID_COLUMN + " IN (" + StringUtilities.concatenateStrings(quotedUids, ",") + ")";

                    lorratecSQL.executeUpdate(sQLcommand);
                }
            }

            // After an overwrite delete this returns no rows, so every remote row takes the insert
            // path.
            List<Map<String, Object>> localTableData = getTableData(table, null, uids);
            Map<Object, Map<String, Object>> uidToRowLocalMap = new HashMap<Object, Map<String, Object>>();
            for (Map<String, Object> map : localTableData) {
                // The map is keyed by the local uid value, but it is looked up with the remote uid
                // string, so a row matches only when the local uid reads back as an equal String.
                uidToRowLocalMap.put(map.get(UID_COLUMN), map);
            }

            int nbRows = 0;
            PreparedStatement statementInsert = null;
            PreparedStatement statementUpdate = null;
            try {
                Map<String, Object> localRow;
                for (Map<String, Object> remoteRow : remoteTableData) {
                    String remoteUID = (String) remoteRow.get(UID_COLUMN);

                    localRow = uidToRowLocalMap.get(remoteUID);
                    long remoteRowUpdateInLocalTime = 0;
                    Object lastModifObject = remoteRow.get(LAST_MODIF_DATE_COLUMN);
                    Date remoteRowUpdate = null;
                    // The modification time may come as a Timestamp or as a Long, such as the 0L
                    // fallback in `getTableData`. For example, a Long of 1000 with a delta of 5000
                    // gives 6000 local milliseconds. With any other value `remoteRowUpdate` stays
                    // null and the shifted time is 5000, the delta alone.
                    if (lastModifObject instanceof Timestamp) {
                        remoteRowUpdate = (Timestamp) lastModifObject;
                        remoteRowUpdateInLocalTime = remoteRowUpdate.getTime() + deltaDate;
                    } else if (lastModifObject instanceof Long) {
                        remoteRowUpdateInLocalTime = (Long) lastModifObject + deltaDate;
                        remoteRowUpdate = new Date((Long) lastModifObject);
                    }
                    Date remoteRowUpdateInLocalTimeCal = new Date(remoteRowUpdateInLocalTime);

                    if (localRow == null) {
                        try {
                            // Both statements are prepared once per table from the first row that
                            // needs them, and later rows are bound from their own key sets. This
                            // assumes every remote row of a table carries the same columns.
                            if (statementInsert == null) {
                                // The placeholders are the modification date, then the other
                                // columns, and `uid` last, which is the order `executeUpdate`
                                // binds.
                                String cmd = "INSERT INTO " + table + " SET " + getRowUpdateCommand(remoteRow.keySet()) + ", " + UID_COLUMN + "=?";
                                statementInsert = lorratecSQL.getConnection().prepareStatement(cmd);
                            }

                            //insert
                            nbRows += executeUpdate(table, remoteRow, remoteUID, remoteRowUpdate, statementInsert, overwrite);
                        
                        } catch (SQLException e) {
                            // A failed insert, for example a clash on another unique key, falls
                            // back to a key-based update. The row is not counted, and the batch
                            // continues.
                            tryToUpdateAFailedInsert(table, remoteRow, lorratecSQL);
                        }
                    } else {
                        Timestamp localRowUpdate = null;
                        if (localRow.get(LAST_MODIF_DATE_COLUMN) instanceof Timestamp) {
                            localRowUpdate = (Timestamp) localRow.get(LAST_MODIF_DATE_COLUMN);
                        }

                        // The row is updated when the local time is missing, or when the remote
                        // time differs from the local one and the shifted remote time is later.
                        // For example, local 10:00 against remote 10:02 with a +5 s delta gives
                        // 10:02:05, so the row is updated. A remote time equal to the local one,
                        // such as a row copied earlier by an insert, is skipped.
                        if (localRowUpdate == null || ((remoteRowUpdate == null || localRowUpdate.getTime() != remoteRowUpdate.getTime())
                                && remoteRowUpdateInLocalTimeCal.after(localRowUpdate))) {
                            if (statementUpdate == null) {
                                String cmd = "UPDATE " + table + " SET " + getRowUpdateCommand(remoteRow.keySet()) + " WHERE " + UID_COLUMN + "=?";
                                statementUpdate = lorratecSQL.getConnection().prepareStatement(cmd);
                            }

                            try {
                                //update
                                nbRows += executeUpdate(table, remoteRow, remoteUID, remoteRowUpdateInLocalTimeCal, statementUpdate, overwrite);
                            } catch (SQLException e) {
                                // A duplicate-entry error costs only this row. Any other error
                                // aborts the table and so the whole transaction.
                                if (e.toString().toLowerCase().contains("duplicate entry")) {
                                    LOGGER.warn("Impossible to update table '{}' from server '{}' for value uid '{}' because of a duplicate entry (remote value with same uid and another main key but this main key already exists on local server. Skipping this line.", table, serverName, remoteRow.get("uid"));
                                } else {
                                    throw e;
                                }
                            }
                        }
                    }
                }
            } finally {
                // Both statements are closed even when a row fails, because they may be reused
                // across many rows of the table.
                if (statementInsert != null) {
                    statementInsert.close();
                }
                if (statementUpdate != null) {
                    statementUpdate.close();
                }
            }
            System_Out_Display.addSaveMsg("  UserDBSynchronization.updateTableData: modified " + nbRows + " rows in table " + table);
            return nbRows;
            
        } catch (SQLException | NoDBconnectionException t) {
            System_Out_Display.addSaveError(t, "  UserDBSynchronization.updateTableData: ABORTING update of table " + table + ": " + t);
            throw t; //throw again as expected
        }
    }

    /**
     * Called when inserting a remote row failed: tries to update the local row matching the remote row
     * on the largest unique key that does not contain the uid column. Any error is only logged and the
     * row is left unsynchronized.
     */
    private void tryToUpdateAFailedInsert(String table, Map<String, Object> remoteRow, LorratecDatabaseInterface lorratecSQL) {
        //maybe we can try to update an existing row having after uid unique keys
        try {
            DatabaseMetaData metaData = lorratecSQL.getConnection().getMetaData();
            Map<String, List<String>> keysDef = new HashMap<String, List<String>>();
            String schemaName = lorratecSQL.getConnection().getCatalog();
            // Groups the columns of every unique index by index name. An index can span several
            // rows of metadata, one per column.
            try (ResultSet indexInfo = metaData.getIndexInfo(null, schemaName, table, false, false)) {
                while (indexInfo.next()) {
                    if (indexInfo.getInt("NON_UNIQUE") == 0) {
                        String keyName = indexInfo.getString("INDEX_NAME");
                        List<String> columns = keysDef.computeIfAbsent(keyName, k -> new ArrayList<>());
                        columns.add(indexInfo.getString("COLUMN_NAME"));
                    }
                }
            }

            List<String> keyColumns = null;
            // Picks the unique key with the most columns among those without a `uid` column. On a
            // tie, the candidate met first in `HashMap` iteration is kept.
            for (List<String> candidate : keysDef.values()) {
                if (candidate != null && !candidate.contains(UID_COLUMN)) {
                    if (keyColumns == null) {
                        keyColumns = candidate;
                        continue;
                    }
                    if (keyColumns.size() < candidate.size()) {
                        keyColumns = candidate;
                    }
                }
            }
            if (keyColumns != null) {
                String sql = "SELECT lastModifDate FROM " + table;
                String sqlWhere = " WHERE ";
                for (String column : keyColumns) {
                    //here we should use a PrepareStatement, not so important for this exceptional cases
                    sqlWhere += column + "=" + util_2.Quote(remoteRow.get(column.toLowerCase())) + " AND ";
                }
                // Drops the trailing " AND ", which is five characters long.
                sqlWhere = sqlWhere.substring(0, sqlWhere.length()-5);
                sql += sqlWhere + ";";

                Date lastModifDate = null;
                ResultSet rs = lorratecSQL.executeQuery(sql);
                if (rs.next()) {
                    lastModifDate = rs.getTimestamp(1);
                }
                rs.close();

                // A remote time stored as a Long makes this cast fail. The outer catch then only
                // logs it.
                Date remoteLastModifDate = (Date) remoteRow.get(LAST_MODIF_DATE_COLUMN);
                //let's keep it simple, maybe timestamp conversion could be better but not so important
                boolean mustUpdate = lastModifDate == null || lastModifDate.before(remoteLastModifDate);
                if (mustUpdate) {
                    sql = "UPDATE " + table + " SET ";
                    for (String column : remoteRow.keySet()) {
                        // The uid and the key columns are left out of the SET list, so the matched
                        // local row keeps its own uid and key values.
                        if (!UID_COLUMN.equals(column.toLowerCase()) && !keyColumns.contains(column)) {
                            //here we should use a PrepareStatement, not so important for this exceptional cases
                            sql += column + "=" + util_2.Quote(remoteRow.get(column)) + ",";
                        }
                    }
                    sql = sql.substring(0, sql.length() - 1) + sqlWhere + ";";
                    lorratecSQL.executeUpdate(sql);
                }

                LOGGER.debug("UserDbSynchro: impossible to insert row ==> updating existing one in table '{}', {}", table, remoteRow);
            } else {
                //let's keep it so, maybe for the softwares using this table it is on purpose
                LOGGER.debug("UserDbSynchro: impossible to insert row and no keys to update ==> let's keep it unsynchronized in table '{}', {}", table, remoteRow);
            }
        } catch (Exception e) {
            //let's keep it so, maybe for the softwares using this table it is on purpose
            LOGGER.info("UserDbSynchro: impossible to insert row and error while trying to update it ==> let's keep it unsynchronized: table '{}', {}" + e, table, remoteRow);
        }
    }

    /**
     * The `1=0` condition returns no rows but full metadata. The names are lower-cased to match
     * the lower-case keys in the row maps.
     */
    private Set<String> getColumnNames(String table) throws SQLException, NoDBconnectionException {
        Set<String> columnNames = new HashSet<String>();
        ResultSet rs = lorratecSQL.executeQuery("SELECT * FROM " + table + " WHERE 1=0");
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columnNames.add(metaData.getColumnName(i).toLowerCase());
            }
        } finally {
            if (rs != null && rs.getStatement() != null) {
                rs.getStatement().close();
            }
        }
        return columnNames;
    }

    /**
     * Binds the timestamp and the column values, puts the uid in the last slot, and returns the
     * number of rows the database reports as changed.
     */
    private int executeUpdate(String table, Map<String, Object> remoteRow, String remoteUID,
            Date remoteRowUpdateInLocalTimeCal, PreparedStatement statement, boolean overwrite) throws SQLException {

        int nextPosition = fillRowUpdateCommand(statement, remoteRow, remoteRowUpdateInLocalTimeCal);

        statement.setString(nextPosition, remoteUID);

        return statement.executeUpdate();
    }

    /**
     * Builds the SET list for columns {uid, lastmodifdate, name, role} as "lastmodifdate= ?, name=
     * ?, role= ?". The modification date always comes first, and the uid is left out because
     * callers append it. The exclusion is case-sensitive.
     */
    private String getRowUpdateCommand(Set<String> columns) {
        String command = LAST_MODIF_DATE_COLUMN + "= ?";
        for (String column : columns) {
            if (!column.equals(LAST_MODIF_DATE_COLUMN) && !column.equals(UID_COLUMN)) {
                command += ", " + column + "= ?";
            }
        }
        return command;
    }

    /**
     * Mirrors `getRowUpdateCommand`: slot 1 is always the modification time, and the other columns
     * follow in the key set's iteration order. For a row with name and role these take slots 2 and
     * 3, and 4 is returned for the uid.
     */
    private int fillRowUpdateCommand(PreparedStatement statement, Map<String, Object> row, Date remoteRowUpdateInLocalTimeCal) throws SQLException {
        statement.setTimestamp(1, new Timestamp(remoteRowUpdateInLocalTimeCal.getTime()));
        Set<String> keySet = row.keySet();
        int i = 2;
        for (String column : keySet) {
            if (!column.equals(LAST_MODIF_DATE_COLUMN) && !column.equals(UID_COLUMN)) {
                statement.setObject(i++, row.get(column));
            }
        }
        //return next position which can be filled
        return i;
    }
    /*
     END SECTION: code to receive all tables' content and answser with ours
     */
    /*
     SECTION: code to synchronize with all servers
     */
    public void startMasterSynch() {
        new MasterSynchronization().perform();
    }

    private class MasterSynchronization {

        /**
         * When called on the event thread it re-runs itself on a worker thread and returns.
         * Otherwise it claims the busy flag under the instance lock. Phase one pulls and merges
         * each remote server's rows, and phase two pushes the merged local rows back to the
         * servers that succeeded.
         */
        private void perform() {
            if (SwingUtilities.isEventDispatchThread()) {
                SwingWorker<Object> swingWorker = new SwingWorker<Object>("UserDBSynchronization") {
                    @Override
                    public Object construct() {
                        MasterSynchronization.this.perform();
                        return null;
                    }
                };
                swingWorker.start();
                return;
            }
            synchronized (UserDBSynchronization.this) {
                if (isSynchronizing) {
                    System_Out_Display.addSaveMsg("UserDBSynchronization: a synchronization is already busy. Abort this one.");
                    return;
                }
                isSynchronizing = true;
            }
            try {
                System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: START synchronizing user tables with remote servers");
                Vector<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizeUsersRemoteServers();

                if (!remoteServers.isEmpty()) {
                    Map<String, Boolean> succeededRemoteSearchServerNames = new HashMap<String, Boolean>();

                    Date earliestModifiedSinceDate = null;
                    for (int i = 0; i < remoteServers.size(); i++) {
                        RemoteServer srv = remoteServers.elementAt(i);
                        // Null means no earlier merge or a database error, and either way the
                        // server is asked for all of its rows.
                        Date modificationDateRequest = computeModifiedSinceDateForServer(srv.getLorratecName());
                        if (modificationDateRequest == null) {
                            System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: START retrieving data from " + srv.getLorratecName());
                        } else {
                            System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: START retrieving data from " + srv.getLorratecName()
                                    + " modified since " + CalendarUtilities.getStringFromCalendar(toCalendar(modificationDateRequest), 0));
                        }
                        UserTableRequestCommand command = new UserTableRequestCommand(srv, modificationDateRequest);
                        // Waits at most 300000 ms. If no answer has arrived by then, `isSucceeded`
                        // is still false and the server is left out of both phases.
                        queueReceiverVectorAndWait(command, 300000);

                        if (command.isSucceeded()) {
                            try {
                                Date modifiedSinceDate = command.modifiedSinceDateRemoteValue;
                                update(command.messageDate, command.messageServerName, command.messageTables, false, false);
                                // Keeps the earliest since-date returned by any server. This is
                                // the value adjusted by `getModifiedSinceDate`.
                                if (modifiedSinceDate != null && (earliestModifiedSinceDate == null || earliestModifiedSinceDate.after(modifiedSinceDate))) {
                                    earliestModifiedSinceDate = modifiedSinceDate;
                                }
                                // True means the server sent all of its rows, so it will receive a
                                // full overwrite. A server whose merge failed is not added and
                                // gets nothing back.
                                succeededRemoteSearchServerNames.put(srv.getLorratecName(), modifiedSinceDate == null);
                                if (modifiedSinceDate == null) {
                                    System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: DONE updating data from " + srv.getLorratecName());
                                } else {
                                    System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: DONE updating data from " + srv.getLorratecName()
                                            + " since " + CalendarUtilities.getStringFromCalendar(toCalendar(modifiedSinceDate), 0));
                                }
                            } catch (SQLException | NoDBconnectionException e) {
                                System_Out_Display.addSaveError(e, "UserDBSynchronization.MasterSynchronization: FAILED updating data from " + srv.getLorratecName() + " : " + e.getMessage());
                            }
                        }
                    }

                    try {
                        Map<String, List<Map<String, Object>>> tableList = null;
                        Map<String, List<Map<String, Object>>> allTableList = null;
                        // Both lists are built at most once and shared by every server of their
                        // kind. Servers with a later since-date may therefore receive rows they
                        // already hold.
                        for (String serverName : succeededRemoteSearchServerNames.keySet()) {
                            boolean updateAll = succeededRemoteSearchServerNames.get(serverName);
                            if (updateAll) {
                                if (allTableList == null) {
                                    allTableList = getTableList(null);//get all data
                                }
                                System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableOverwriteCommand: START overwriting all table data on " + serverName);
                                UserTableOverwriteCommand command = new UserTableOverwriteCommand(serverName, allTableList, null);
                                queueReceiverVectorAndWait(command, 150000);
                            } else {
                                if (tableList == null) {
                                    tableList = getTableList(earliestModifiedSinceDate);//get updated data since earliestModifiedSinceDate
                                }
                                System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableOverwriteCommand: START overwriting recent table data on " + serverName + " since " + CalendarUtilities.getStringFromCalendar(toCalendar(earliestModifiedSinceDate), 0));
                                UserTableOverwriteCommand command = new UserTableOverwriteCommand(serverName, tableList, earliestModifiedSinceDate);
                                queueReceiverVectorAndWait(command, 150000);
                            }
                        }
                        System_Out_Display.addSaveMsg("UserDBSynchronization.MasterSynchronization: DONE synchronizing user tables with remote servers");
                    } catch (SQLException | NoDBconnectionException e) {
                        System_Out_Display.addSaveError(e, "UserDBSynchronization.MasterSynchronization: FAILED synchronizing user tables with remote servers" + e.getMessage());
                    }
                }
            } finally {
                // Cleared in the finally block, so an exception in either phase does not leave
                // later runs blocked.
                isSynchronizing = false;
            }
        }

        /**
         * Queues the command, then waits in one-second slices until it has no receiver arrays left
         * or the timeout in milliseconds passes. The `notify` in `performRemotely` can end a slice
         * early, and an interruption is only logged before the wait goes on.
         */
        private void queueReceiverVectorAndWait(AbstractReceiverVector receiverVector, int timeout) {
            routingDm.getDefaultRoutingDm().queueReceiverVector(receiverVector);
            synchronized (receiverVector) {
                long startWaiting = Calendar.getInstance().getTimeInMillis();
                while (Calendar.getInstance().getTimeInMillis() - startWaiting < timeout && receiverVector.getReceiverArrays().length != 0) {
                    try {
                        receiverVector.wait(1000);
                    } catch (InterruptedException e) {
                        System_Out_Display.addSaveError(e);
                    }
                }
            }
        }

        /**
         * Asks one server for its rows and stores the reply in fields that `perform` reads after
         * the wait.
         */
        public class UserTableRequestCommand extends AbstractFastReceiverVector {

            private final Calendar startTime = Calendar.getInstance();
            private boolean succeeded = false;
            private Date messageDate;
            private String messageServerName;
            private Map<String, List<Map<String, Object>>> messageTables;
            private final Date modifiedSinceDate;
            /**
             * The since-date echoed by the remote side, after the shift applied by
             * `getModifiedSinceDate`. Null means the remote side sent all of its rows.
             */
            private Date modifiedSinceDateRemoteValue;

            public UserTableRequestCommand(RemoteServer server, Date modifiedSinceDate) {
                super("UserTableRequestCommand", server.getLorratecName());
                this.modifiedSinceDate = modifiedSinceDate;
            }

            @Override
            public String getName() {
                return "UserTableRequestCommand to " + getDestinationServer() + " at " + DateFormat.getInstance().format(startTime.getTime());
            }

            @Override
            public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
                try {
                    Message answer = currentMomo.sendMessage(new UserTableRequestMessage(thisLorratecApplication.getProperties("lorratecName"), modifiedSinceDate));

                    // Only an empty answer returns false. An error reply, or a reply of another
                    // type, still returns true and leaves `succeeded` false.
                    if (answer.isEmpty()) {
                        return false;
                    }
                    if (answer instanceof UserTableSendMessage) {
                        UserTableSendMessage message = (UserTableSendMessage) answer;
                        messageDate = message.getDate();
                        messageServerName = message.getServerName();
                        messageTables = message.getTables();
                        modifiedSinceDateRemoteValue = message.getModifiedSinceDate();
                        succeeded = true;
                        System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableRequestCommand: DONE retrieving data from " + remoteServer.getLorratecName());
                    } else if (answer.first() instanceof ErrorMessage) {
                        System_Out_Display.addSaveError("UserDBSynchronization.MasterSynchronization: ERROR retrieving data from " + remoteServer.getLorratecName() + ": " + ((ErrorMessage) answer.first()).getMessage());
                    }
                } finally {
                    synchronized (this) {
                        // Wakes `queueReceiverVectorAndWait`, which waits on this same object.
                        notify();
                    }
                }
                return true;
            }

            public boolean isSucceeded() {
                return succeeded;
            }
        }

        /**
         * Pushes a table list to one server. A null since-date makes the receiver delete each
         * table before inserting the rows.
         */
        public class UserTableOverwriteCommand extends AbstractFastReceiverVector {

            private final String serverName;
            private final Calendar startTime = Calendar.getInstance();
            private final Map<String, List<Map<String, Object>>> tableList;
            private final Date modifiedSinceDate;

            private UserTableOverwriteCommand(String serverName, Map<String, List<Map<String, Object>>> tableList, Date modifiedSinceDate) {
                super("UserTableOverwriteCommand", serverName);
                this.serverName = serverName;
                this.tableList = tableList;
                this.modifiedSinceDate = modifiedSinceDate;
            }

            @Override
            public String getName() {
                return "UserTableOverwriteCommand to " + getDestinationServer() + " at " + DateFormat.getInstance().format(startTime.getTime());
            }

            @Override
            public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
                try {
                    // Sent with no answer expected beyond an empty reply or an error, which is
                    // only logged.
                    Message answer = currentMomo.sendMessage(new UserTableOverwriteMessage(tableList, modifiedSinceDate));
                    if (!answer.isEmpty()) {
                        if (answer.first() instanceof ErrorMessage) {
                            System_Out_Display.addSaveError("UserDBSynchronization.UserTableOverwriteCommand: ERROR overwriting tables on " + serverName + ": " + ((ErrorMessage) answer.first()).getMessage());
                        }
                    } else {
                        System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableOverwriteCommand: DONE overwriting tables on " + serverName);
                    }
                } finally {
                    synchronized (this) {
                        notify();
                    }
                }
                return true;
            }
        }
    }
    /*
     END SECTION: code to synchronize with all servers
     */
    /*
     SECTION: code to synchronize with 1 server
     */
    public void synchronize() {
        // With no master server configured, this server runs a master synchronization itself.
        // Otherwise the update command is only queued, so the DONE message means "queued", not
        // "finished".
        String serverName = thisLorratecApplication.getProperties("userDBMasterServer");
        if (serverName == null || serverName.isEmpty()) {
            try {
                startMasterSynch();
            } catch (Throwable e) {
                System_Out_Display.addSaveError("UserDBSynchronization.MasterSynchronization: ERROR synchronizing user tables with remote servers");
            }
        } else {
            try {
                System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableUpdateCommand: START updating and retrieving tables from " + serverName);
                Date modifiedSinceDate = computeModifiedSinceDateForServer(serverName);
                UserTableUpdateCommand command = new UserTableUpdateCommand(serverName, modifiedSinceDate);
                routingDm.getDefaultRoutingDm().queueReceiverVector(command);
                System_Out_Display.addSaveMsg("UserDBSynchronization.UserTableUpdateCommand: DONE updating and retrieving tables from " + serverName);
            } catch (Throwable e) {
                System_Out_Display.addSaveError("UserDBSynchronization.UserTableUpdateCommand: ERROR updating and retrieving tables from " + serverName);
            }
        }
    }

    /**
     * Returns null when the server was never merged or the database read fails, which leads to a
     * full exchange. Otherwise it returns the last merge time moved back 14 days, since adding to
     * a day field shifts the date by whole days.
     */
    private Date computeModifiedSinceDateForServer(String serverName) {
        try {
            //get and compute date at which we want to send our updates to the other server
            Date lastUpdateTime = getLastUpdateTime(serverName);
            if (lastUpdateTime == null) {
                return null;
                //first time update, so ask for ALL updated tables
            } else {
                //ask for updated tables in remote which is as old as our last update - 2 weeks and we'll send our updated tables from this date
                Date modifiedSinceDate = null;
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastUpdateTime);
                    calendar.add(Calendar.DAY_OF_WEEK, -14);
                    modifiedSinceDate = calendar.getTime();
                } catch (Exception e) {
                    System_Out_Display.addSaveError(e);
                }
                return modifiedSinceDate;
            }
        } catch (SQLException e) {
            System_Out_Display.addSaveError(e);
            return null;
        } catch (NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
            return null;
        }
    }

    /**
     * Single-server exchange: sends this server's rows changed since the date, then applies the
     * master's reply as an overwrite.
     */
    public class UserTableUpdateCommand extends AbstractFastReceiverVector {

        private final Calendar startTime = Calendar.getInstance();
        private final Date modifiedSinceDate;

        private UserTableUpdateCommand(String serverName, Date modifiedSinceDate) {
            super("UserTableUpdateCommand", serverName);
            this.modifiedSinceDate = modifiedSinceDate;
        }

        @Override
        public String getName() {
            return "UserTableOverwriteCommand to " + getDestinationServer() + " at " + DateFormat.getInstance().format(startTime.getTime());
        }

        @Override
        public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
            // The local rows are read when the command runs, not when it is queued.
            Message answer = currentMomo.sendMessage(new UserTableUpdateMessage(UserDBSynchronization.this.getTableList(modifiedSinceDate), modifiedSinceDate));
            if (!answer.isEmpty()) {
                if (answer instanceof UserTableOverwriteMessage) {
                    UserTableOverwriteMessage overwriteMessage = (UserTableOverwriteMessage) answer;
                    // A reply without a since-date marks a full copy, so the local tables are
                    // cleared and rebuilt from it.
                    UserDBSynchronization.this.update(overwriteMessage.getDate(), overwriteMessage.getServerName(), overwriteMessage.getTables(), true, ((UserTableOverwriteMessage) answer).getModifiedSinceDate() == null);
                    return true;
                } else if (answer.first() instanceof ErrorMessage) {
                    System_Out_Display.addSaveError("UserDBSynchronization.UserTableUpdateCommand: ERROR updating and retrieving tables from " + getDestinationServer() + ": " + ((ErrorMessage) answer.first()).getMessage());
                    return false;
                }
            }
            // Reached for an empty answer or for a reply that is neither an overwrite message nor
            // an error.
            return false;
        }
    }
    /*
     END SECTION: code to synchronize with 1 server
     */

    /*
     SECTION: message definition
     */
    public static class UserTableRequestMessage extends Message {

        static final long serialVersionUID = 123456L;

        public UserTableRequestMessage(String masterLorratecName, Date modifiedSinceDate) {
            put(masterLorratecName);
            put(modifiedSinceDate == null ? null : modifiedSinceDate.getTime());
        }

        public String getMasterLorratecName() {
            if (size() > 0) {
                return (String) get(0);
            }
            return null;
        }

        public Date getModifiedSinceDate() {
            if (size() > 1 && get(1) != null) {
                return new Date((Long) get(1));
            }
            return null;
        }
    }

    /**
     * Holds the sender name at index 0, the tables at index 1, the creation time at index 2 and
     * the since-date in milliseconds, or null, at index 3.
     */
    public static class UserTableSendMessage extends Message {

        static final long serialVersionUID = 123456L;

        public UserTableSendMessage(Map<String, List<Map<String, Object>>> tables, Date modifiedSinceDate) {
            put(thisLorratecApplication.getProperties("lorratecName"));
            put(tables);
            put(new Date());
            put(modifiedSinceDate != null ? modifiedSinceDate.getTime() : null);
        }

        public String getServerName() {
            return (String) get(0);
        }

        public Map<String, List<Map<String, Object>>> getTables() {
            return (Map<String, List<Map<String, Object>>>) get(1);
        }

        public Date getDate() {
            return (Date) get(2);
        }

        public Date getModifiedSinceDate() {
            if (size() > 3 && get(3) != null) {
                long date = (Long) get(3);
                // Moves the since-date earlier by the gap between the reader's current time and
                // the message's creation time. For example, a stored 1000000 ms read 5000 ms after
                // the creation time gives 995000 ms.
                date -= new Date().getTime() - getDate().getTime();
                return new Date(date);
            }
            return null;
        }
    }

    /**
     * Same layout as its parent. The type alone tells the receiver to overwrite its tables.
     */
    public static class UserTableOverwriteMessage extends UserTableSendMessage {

        static final long serialVersionUID = 123456L;

        public UserTableOverwriteMessage(Map<String, List<Map<String, Object>>> tables, Date modifiedSinceDate) {
            super(tables, modifiedSinceDate);
        }
    }

    /**
     * Same layout as its parent. The type alone marks a single-server update that expects an
     * overwrite reply.
     */
    public static class UserTableUpdateMessage extends UserTableSendMessage {

        static final long serialVersionUID = 123456L;

        public UserTableUpdateMessage(Map<String, List<Map<String, Object>>> tables, Date modifiedSinceDate) {
            super(tables, modifiedSinceDate);
        }
    }

    /*
     END SECTION: message definition
     */
    public boolean isSynchronizing() {
        return isSynchronizing;
    }

    public LorratecDatabaseInterface getLorratecSQL() {
        return lorratecSQL;
    }

    public void setLorratecSQL(LorratecDatabaseInterface lorratecDatabaseInterface) {
        this.lorratecSQL = lorratecDatabaseInterface;
    }

    //config
    private static String[] tables = new String[]{"userInstance", "userRole", "joinuserrole", "property", "preset"};

    /**
     * @return the date as a calendar, null for null (for the log messages)
     */
    private static Calendar toCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
