/*
 * Finds InnoDB indexes whose buffer-pool pages are sparsely filled and rebuilds them by dropping
 * and re-adding them, or by optimizing the whole table when the primary key is among them. init()
 * runs the buffer-pool query and stores the result in tablesIndexes, and it also sets the database
 * field that later queries are built from. optimizeDatabase() and analyzeDatabase() do nothing
 * until init() has succeeded. Each pass first calls lockTables() and stops if it returns false,
 * then works table by table. Each step reports success or failure to the watchdog when it is
 * enabled, and otherwise sends failures to the emergency display.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;

import lorratec.util.System_Out_Display;

/**
 * This class optimize the MySQL database.
 *
 */
public class DatabaseOptimization
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Null until init() gets a result; while it is null, both the optimize and analyze passes
     * return at once.
     */
    private TablesIndexes tablesIndexes = null;

    /**
     * Current schema name, read by getTablesAndIndexesToOptimize(). It is concatenated into the
     * information_schema queries and the OPTIMIZE TABLE statement, so those methods depend on
     * init() having run.
     */
    private String database = null;

    /**
     * Maps each table name, in schema.table form, to the names of its indexes chosen for
     * rebuilding. It is backed by a Hashtable, so adding a table a second time replaces its
     * earlier list, and getTables() returns keys in no set order.
     */
    public static class TablesIndexes
    {
        private Hashtable<String, List<String>> list = new Hashtable<String, List<String>>();

        public void addTableIndexes(String table, List<String> indexesNames)
        {
            if (table.contains("/")) // table is not having the right name when using indexes list retrieved from INNODB_BUFFER_PAGE
            {
                // String.replace changes every slash, so "shop/orders" becomes "shop.orders", the
                // form later passed to ANALYZE TABLE and split at its first dot.
                table = table.replace("/", ".");
            }
            list.put(table, indexesNames);
        }

        public String[] getTables()
        {
            // Each call fills and returns a new array, so a caller can iterate one array while
            // calling again.
            String[] result = new String[list.size()];
            list.keySet().toArray(result);

            return result;
        }

        public List<String> getIndexesForTable(String table)
        {
            // Returns null for a table that was never added.
            return list.get(table);
        }

        /**
         * True when one of the table's index names equals "primary", ignoring case; a table not in
         * the map gives false.
         */
        public boolean needToOptimizePrimary(String table)
        {
            List<String> indexes = list.get(table);
            if (indexes == null)
            {
                return false;
            }

            for (String index : indexes)
            {
                if ("primary".equalsIgnoreCase(index))
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public String toString()
        {
            return "TablesIndexes: " + list;
        }
    }

    /**
     * @brief Constructor.
     */
    public DatabaseOptimization()
    {

    }

    /**
     * Queries only while tablesIndexes is null, so after one success later calls do nothing. If
     * the query failed and returned null, the next call tries again.
     */
    public void init(LorratecDatabaseInterface sqlConnection)
    {
        if (tablesIndexes == null)
        {
            tablesIndexes = getTablesAndIndexesToOptimize(sqlConnection);
        }
    }

    /**
     * Runs after lockTables() succeeds. A table whose list includes the primary key gets the full
     * rebuild in optimizeAllKeys(); any other table has only its listed indexes dropped and
     * re-added. unlockTables() runs in finally, even when locking returned false.
     */
    public void optimizeDatabase(LorratecDatabaseInterface sqlConnection)
    {
        if (tablesIndexes == null)
        {
            return;
        }

        try
        {
            if (!lockTables(tablesIndexes.getTables(), sqlConnection))
            {
                return;
            }

            for (String table : tablesIndexes.getTables())
            {
                if (tablesIndexes.needToOptimizePrimary(table))
                {
                    optimizeAllKeys(sqlConnection, table);
                }
                else
                {
                    optimizeSecondaryKeys(sqlConnection, table, tablesIndexes.getIndexesForTable(table));
                }
            }
        }
        finally
        {
            unlockTables(sqlConnection);
        }
    }

    public void analyzeDatabase(LorratecDatabaseInterface sqlConnection)
    {
        if (tablesIndexes == null)
        {
            return;
        }

        try
        {
            if (!lockTables(tablesIndexes.getTables(), sqlConnection))
            {
                return;
            }

            for (String table : tablesIndexes.getTables())
            {
                // Names come from TablesIndexes in schema.table form, e.g. ANALYZE TABLE
                // shop.orders;.
                sqlConnection.executeUpdate("ANALYZE TABLE " + table + ";");
            }

            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "analyse-tables", "DB table analysis OK");
            }
        }
        catch (Throwable t)
        {
            // A failure on any table, including partway through the loop, ends the loop, so later
            // tables are not analyzed.
            String error = "DatabaseOptimization: IMPOSSIBLE TO ANALYZE TABLES: " + t;
            // When the watchdog is enabled the error is logged and reported as a failed task;
            // otherwise only the emergency display receives it.
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "analyse-tables", error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }
        }
        finally
        {
            unlockTables(sqlConnection);
        }
    }

    private void unlockTables(LorratecDatabaseInterface sqlConnection)
    {
    }

    /**
     * Locks the tables to be optimized.
     */
    private boolean lockTables(String[] tables, LorratecDatabaseInterface sqlConnection)
    {
        // With no tables there is nothing to lock; returning false makes the caller skip its whole
        // pass.
        if ((tables == null) || (tables.length == 0))
        {
            return false;
        }

        try
        {
            // The lock is taken by running FLUSH TABLES through lockLorratecSQL under the
            // "DatabaseOptimization" owner name.
            sqlConnection.lockLorratecSQL("FLUSH TABLES;", "DatabaseOptimization");
            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "lock-tables", "DB lock table done");
            }
        }
        catch (Throwable t)
        {
            String error = "DatabaseOptimization: IMPOSSIBLE TO OPTIMIZE TABLES: impossible to lock tables: " + t;
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "lock-tables", error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }

            // False tells the caller to abandon the pass; the failure has already been reported.
            return false;
        }

        return true;
    }

    private void optimizeAllKeys(LorratecDatabaseInterface sqlConnection, String table)
    {
        List<String> listOfSecondaryKeys = new ArrayList<String>();
        List<String> sqls = new ArrayList<String>();
        try
        {
            // Keeps only the part after the first dot, so "shop.orders" becomes "orders", because
            // the STATISTICS queries compare table_name without the schema.
            if (table.contains("."))
            {
                table = table.substring(table.indexOf(".") + 1);
            }
            String sqlDrop = "ALTER TABLE " + table;
            // Lists every non-primary index of the table; DISTINCT is needed because STATISTICS
            // has one row per indexed column.
            String sqlListSecondaryKeys = "SELECT DISTINCT(INDEX_NAME) FROM information_schema.STATISTICS WHERE ";
            sqlListSecondaryKeys += " table_schema='" + database + "' AND table_name='" + table + "' AND index_name!='PRIMARY';";
            ResultSet rs = sqlConnection.executeQuery(sqlListSecondaryKeys);

            boolean found = false;
            while (rs.next() == true)
            {
                listOfSecondaryKeys.add(rs.getString(1));
                found = true;
            }

            if (found == true) // Secondary keys
            {
                for (String index : listOfSecondaryKeys)
                {
                    sqlDrop += " DROP INDEX " + index + ",";
                }
                // Drops all secondary indexes in one ALTER TABLE, and the substring cuts the
                // trailing comma, e.g. "ALTER TABLE orders DROP INDEX a, DROP INDEX b".
                sqls.add(sqlDrop.substring(0, sqlDrop.length() - 1));
            }

            // Placed between the drop and the re-adds, so the table is optimized while holding
            // only its primary key.
            sqls.add("OPTIMIZE TABLE " + database + "." + table + ";");

            // The re-add statements are generated now, before anything is executed, because once
            // the drop runs those definitions are gone from information_schema.
            if (found == true) // Adding secondary keys
            {
                for (String index : listOfSecondaryKeys)
                {
                    // Builds the statement text in SQL from the index's rows: UNIQUE INDEX when
                    // NON_UNIQUE is 0, with columns joined in SEQ_IN_INDEX order, e.g. "ALTER
                    // TABLE shop.orders ADD INDEX a (col1,col2) ;". An index that yields no row
                    // adds nothing to the list.
                    String sqlAdd = "SELECT CONCAT('ALTER TABLE ', TABLE_SCHEMA, '.', TABLE_NAME,' ADD ', IF(NON_UNIQUE=0,'UNIQUE INDEX ','INDEX '), ";
                    sqlAdd += "INDEX_NAME, ' (', GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX),') ;') FROM information_schema.STATISTICS WHERE table_schema='" + database + "' AND ";
                    sqlAdd += "table_name='" + table + "' AND index_name='" + index + "' GROUP BY INDEX_NAME ORDER BY SEQ_IN_INDEX;";
                    rs = sqlConnection.executeQuery(sqlAdd);
                    if (rs.next() == true)
                    {
                        sqls.add(rs.getString(1));
                    }
                }
            }
 
            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "all-list-indexes-" + table, "DB list all indexes done");
            }
        }
        catch (Throwable t)
        {
            String error = "DatabaseOptimization.optimizeAllKeys(" + table + "): IMPOSSIBLE TO OPTIMIZE TABLES: impossible to get the list of indexes : " + t;
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "all-list-indexes-" + table, error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }

            return;
        }

        // Holds the statement being run so a failure message can name it.
        String currentSql = null;
        try
        {
            // All collected statements run in one transaction. On any failure the error names the
            // failing SQL and a rollback is attempted; if the rollback itself fails, that goes to
            // the save-error display.
            sqlConnection.startTransaction();
            for (String sql : sqls)
            {
                currentSql = sql;
                sqlConnection.executeUpdate(sql);
            }
            sqlConnection.commitTransaction();

            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "all-optimize-table-" + table, "DB optimize table done");
            }
        }
        catch (Throwable t)
        {
            String error = "DatabaseOptimization.optimizeAllKeys(" + table + ") : IMPOSSIBLE TO OPTIMIZE TABLES: (" + currentSql + "): " + t;
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "all-optimize-table-" + table, error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }

            try
            {
                sqlConnection.rollbackTransaction();
            }
            catch (Throwable tt)
            {
                System_Out_Display.addSaveError("DatabaseOptimization.optimizeAllKeys: impossible to rollback: " + tt);
            }
        }
    }

    private void optimizeSecondaryKeys(LorratecDatabaseInterface sqlConnection, String table, List<String> indexesForTable)
    {
        List<String> sqls = new ArrayList<String>();
        // Built before the schema prefix is stripped, so this ALTER TABLE keeps the schema.table
        // name. Each listed index becomes a DROP KEY clause and the trailing comma is cut. Lists
        // from TablesIndexes always hold at least one index.
        String sqlDrop = "ALTER TABLE " + table;
        for (String index : indexesForTable)
        {
            sqlDrop += " DROP KEY " + index + ",";
        }
        sqls.add(sqlDrop.substring(0, sqlDrop.length() - 1));

        // The name without the schema is needed for the table_name filter in information_schema.
        if (table.contains("."))
        {
            table = table.substring(table.indexOf(".") + 1);
        }

        try
        {
            // Definitions are read before any drop runs, as in optimizeAllKeys(). Unlike that
            // method, no OPTIMIZE TABLE is added; dropping and re-adding the listed indexes is the
            // whole rebuild.
            for (String index : indexesForTable)
            {
                String sqlAdd = "SELECT CONCAT('ALTER TABLE ', TABLE_SCHEMA, '.', TABLE_NAME,' ADD ', IF(NON_UNIQUE=0,'UNIQUE INDEX ','INDEX '), ";
                sqlAdd += "INDEX_NAME, ' (', GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX),') ;') FROM information_schema.STATISTICS WHERE table_schema='" + database + "' AND ";
                sqlAdd += "table_name='" + table + "' AND index_name='" + index + "' GROUP BY INDEX_NAME ORDER BY SEQ_IN_INDEX;";
                ResultSet rs = sqlConnection.executeQuery(sqlAdd);
                if (rs.next() == true)
                {
                    sqls.add(rs.getString(1));
                }
            }

            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "sec-list-indexes-" + table, "DB list indexes done");
            }
        }
        catch (Throwable t)
        {
            String error = "DatabaseOptimization.optimizeSecondaryKeys(" + table + "): IMPOSSIBLE TO OPTIMIZE TABLES: impossible to get the list of indexes : " + t;
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "sec-list-indexes-" + table, error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }

            return;
        }

        // Records the full statement list before any of it is executed.
        System_Out_Display.addSaveMsg("DatabaseOptimization.optimizeSecondaryKeys: about to optimize " + table + ". Updates executed = " + sqls);

        String currentSql = null;
        try
        {
            sqlConnection.startTransaction();
            for (String sql : sqls)
            {
                currentSql = sql;
                sqlConnection.executeUpdate(sql);
            }
            sqlConnection.commitTransaction();

            if (WatchdogManager.getInstance().isEnabled())
            {
                WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db_optimization", "sec-optimize-table-" + table, "DB optimise table done");
            }
        }
        catch (Throwable t)
        {
            String error = "DatabaseOptimization.optimizeSecondaryKeys(" + table + ") : IMPOSSIBLE TO OPTIMIZE TABLES: (" + currentSql + "): " + t;
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db_optimization", "sec-optimize-table-" + table, error);
            }
            else
            {
                System_Out_Display.addEmergency(error);
            }

            try
            {
                sqlConnection.rollbackTransaction();
            }
            catch (Throwable tt)
            {
                System_Out_Display.addSaveError("DatabaseOptimization.optimizeSecondaryKeys: impossible to rollback: " + tt);
            }
        }
    }

    /**
     * Returns null on any failure, which lets init() retry later. On success the map may be empty,
     * and then lockTables() makes every pass return early.
     */
    private TablesIndexes getTablesAndIndexesToOptimize(LorratecDatabaseInterface sqlConnection)
    {
        TablesIndexes result = new TablesIndexes();

        try
        {
            // Side effect: stores the connection's current schema in the database field, which all
            // later queries use.
            ResultSet rs = sqlConnection.executeQuery("SELECT DATABASE();");
            if (rs.next() == true)
            {
                database = rs.getString(1);
            }

            // Groups buffer-pool pages by table and index. It keeps groups where usedPageSize
            // (average DATA_SIZE divided by 16000) is below 0.6 and there are more than 1000
            // pages; e.g. 1500 pages averaging 8000 bytes give 0.5 and are kept. Only names
            // starting with the schema and a slash match, and GEN_CLUST_INDEX rows are excluded.
            String sql = "SELECT TABLE_NAME,INDEX_NAME,COUNT(1) AS nbPages, ROUND(AVG(DATA_SIZE)/16000,2) AS usedPageSize,";
            sql += "SUM(DATA_SIZE) AS realNbkB, COUNT(1)*16*1024 AS usedNbkB FROM ";
            sql += "INFORMATION_SCHEMA.INNODB_BUFFER_PAGE WHERE TABLE_NAME LIKE '" + database + "/%' AND INDEX_NAME != 'GEN_CLUST_INDEX' GROUP BY TABLE_NAME,INDEX_NAME ";
            sql += "HAVING usedPageSize < " + 0.6 + " AND nbPages > " + 1000 + ";";

            String table = "";
            List<String> indexes = new ArrayList<String>();
            rs = sqlConnection.executeQuery(sql);
            // Collects one list per run of consecutive rows with the same TABLE_NAME. A list is
            // stored when the name changes, and once more after the loop for the last table.
            while (rs.next() == true)
            {
                String thisTable = rs.getString("TABLE_NAME");
                if (!thisTable.equals(table))
                {
                    // The empty-string start value means no table has been seen yet, so nothing is
                    // stored on the first row.
                    if (!table.isEmpty())
                    {
                        result.addTableIndexes(table, indexes);
                    }

                    indexes = new ArrayList<String>();
                    table = thisTable;
                }

                indexes.add(rs.getString("INDEX_NAME"));
            }

            if (!table.isEmpty())
            {
                result.addTableIndexes(table, indexes);
            }
        }
        catch (Throwable t)
        {
            System_Out_Display.addSaveError("DatabaseOptimization.getTablesAndIndexesToOptimize: " + t);
            return null;
        }

        return result;
    }
}
