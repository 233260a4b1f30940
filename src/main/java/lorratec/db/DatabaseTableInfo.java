/*
 * Turns one database table's columns into a read-only table model for the online-info display. The
 * constructor only stores the table name and the SQL access object. getTableModel builds the model
 * lazily on its first call: it queries column metadata, primary keys and index info through
 * DatabaseMetadataToolkit, adds one row per column, and caches the result so later calls return
 * the same instance. A metadata failure is reported through System_Out_Display. The cached model
 * then keeps the column headers and any rows added before the failure, and it is never rebuilt.
 */
package lorratec.db;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.DatabaseMetadataToolkit.ColumnMetadata;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public class DatabaseTableInfo implements IOnlineInfo
{
    private String                   tableName = null;
    private AbstractLorratecSQL       tmSQL     = null;
    /**
     * Cached result of getTableModel; once set to a non-null value it is never replaced.
     */
    private DefaultReadOnlyTableModel model    = null;

    /**
     * Constructor
     * @param tableName
     * @param tmSQL
     */
    public DatabaseTableInfo(String tableName, AbstractLorratecSQL tmSQL)
    {
        super();
        setTableName(tableName);
        setTmSQL(tmSQL);
        // Starts uncached so the first getTableModel call queries the database.
        setModel(null);
    }

    /* (non-Javadoc)
     * @see lorratec.generic.onlineinfo.IOnlineInfo#getColumnWidth()
     */
    public int[] getColumnWidth()
    {
        // No preferred widths are supplied; null is returned for every table.
        return null;
    }

    /* (non-Javadoc)
     * @see lorratec.generic.onlineinfo.IOnlineInfo#getName()
     */
    public String getName()
    {
        // The display name is the raw table name passed to the constructor.
        return getTableName();
    }

    /* (non-Javadoc)
     * @see lorratec.generic.onlineinfo.IOnlineInfo#getPath()
     */
    public Vector getPath()
    {
        // Every instance returns an equal fixed three-level path, built as a new Vector on each
        // call.
        return VectorUtilities.toVector(new String[]
        {
                "Lorratec",
                "Database",
                "Structure and indexes"
        });
    }

    /* (non-Javadoc)
     * @see lorratec.generic.onlineinfo.IOnlineInfo#getTableModel()
     */
    public TableModel getTableModel()
    {
        // Built only once; later calls, even after a failed load, return the cached model.
        if (getModel() == null)
        {
            DefaultReadOnlyTableModel model = new DefaultReadOnlyTableModel();
            // The seven identifiers fix the column order that each addRow array below must follow.
            model.setColumnIdentifiers(new Object[]
            {
                    "Column name",
                    "Column type",
                    "Primary key",
                    "Indexes",
                    "Column size",
                    "Column default",
                    "Is nullable"
            });
            try
            {
                // The three lookups run before any row is added, so a failure in any of them
                // leaves the model with headers only.
                Collection<ColumnMetadata> columns = DatabaseMetadataToolkit.getColumnMetadataForTable(tmSQL, tableName);
                Map<String, String> pks = DatabaseMetadataToolkit.getPrimaryKeysAsHashForTable(tmSQL, tableName);
                Map<String, String> indexes = DatabaseMetadataToolkit.getIndexInfoForTable(tmSQL, tableName);
                Iterator<ColumnMetadata> itColumn = columns.iterator();
                while (itColumn.hasNext())
                {
                    ColumnMetadata column = itColumn.next();
                    String columnName = column.getName();
                    // Both maps are keyed by column name, and a column missing from a map shows
                    // "-". For example, a column that is not part of the key and has no index gets
                    // "-" in both the Primary key and Indexes columns.
                    String pkIdentifier = (pks.get(columnName) != null) ? pks.get(columnName) : "-";
                    String indexStr = (indexes.get(columnName) != null) ? indexes.get(columnName) : "-";
                    model.addRow(new Object[]
                    {
                            columnName,
                            column.getTypeAsString(),
                            pkIdentifier,
                            indexStr,
                            column.getSize(),
                            column.getDefaultValue(),
                            column.isNullable()
                    });
                }
            }
            catch (SQLException | LorratecDBException sqle)
            {
                // The error is logged rather than rethrown, so the caller still gets a model.
                System_Out_Display.addSaveError(sqle);
            }
            // Cached even when partial, so a failing table is not queried again on every call.
            setModel(model);
        }
        return getModel();
    }

    //#############################################################################
    /**
     * Method setTableName.
     * @param tableName
     */
    private void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Method getTableName.
     * @return String
     */
    private String getTableName()
    {
        return tableName;
    }

    /**
     * Method setTmSQL.
     * @param tmSQL
     */
    private void setTmSQL(AbstractLorratecSQL tmSQL)
    {
        this.tmSQL = tmSQL;
    }

    //#############################################################################
    /**
     * Method setModel.
     * @param model
     */
    private void setModel(DefaultReadOnlyTableModel model)
    {
        this.model = model;
    }

    /**
     * Method getModel.
     * @return DefaultReadOnlyTableModel
     */
    private DefaultReadOnlyTableModel getModel()
    {
        return model;
    }
}
