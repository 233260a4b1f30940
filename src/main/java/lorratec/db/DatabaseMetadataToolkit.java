/*
 * Static helpers that read JDBC DatabaseMetaData through the connection of an AbstractLorratecSQL:
 * table names, column descriptions, primary-key columns and the indexes each column belongs to,
 * plus a mapping of java.sql.Types codes to names. Each query method obtains metadata through
 * getMD, walks the returned ResultSet into a plain collection and closes the set in a finally
 * block, so the caller never handles a ResultSet. TableMetadata and ColumnMetadata read one
 * metadata row by JDBC column position, and ColumnMetadata reuses the type-name mapping.
 */
package lorratec.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import lorratec.util.LorratecDBException;

/**
 * This static class is just a bunch of routines for manipulating
 * database metadata.
 *
 */
public final class DatabaseMetadataToolkit {
    /**
     * Private so the class cannot be instantiated; its methods are all static.
     */
    private DatabaseMetadataToolkit() {
    }

    /**
     * Throws LorratecDBException instead of returning null when no SQL wrapper or connection is
     * available.
     */
    private static DatabaseMetaData getMD(AbstractLorratecSQL tmSQL) throws SQLException, LorratecDBException {
        if (null == tmSQL) {
            throw new LorratecDBException("DatabaseMetadataToolkit:getMd => tmSQL is null! This should never happen!");
        }
        Connection con = tmSQL.getConnection();
        if (null == con) {
            throw new LorratecDBException("DatabaseMetadataToolkit:getMd => cannot retrieve connection to database! This should never happen!");
        }

        return con.getMetaData();
    }

    public static Collection<String> getTableNames(AbstractLorratecSQL tmSQL) throws SQLException, LorratecDBException {
        ArrayList<String> result = new ArrayList<String>();
        // A null catalog and schema with the % pattern match every table name, and a null type
        // list admits every table type the driver reports, so views may appear alongside tables.
        ResultSet tables = getMD(tmSQL).getTables(null, null, "%", null);
        try {
            while (tables.next()) {
                TableMetadata tbl = new TableMetadata(tables);
                result.add(tbl.getName());
            }
        } finally {
            tables.close();
        }
        return result;
    }

    public static Collection<ColumnMetadata> getColumnMetadataForTable(AbstractLorratecSQL tmSQL, String tableName) throws SQLException, LorratecDBException {
        ArrayList<ColumnMetadata> columnData = new ArrayList<ColumnMetadata>();
        Hashtable<String,String> hash = new Hashtable<String,String>();
        // tableName is passed as a JDBC name pattern, so % and _ in it act as wildcards, and one
        // column can come back once per matching table or schema.
        ResultSet fieldSet = getMD(tmSQL).getColumns(null, null, tableName, null);
        try {
            while (fieldSet.next()) {
                ColumnMetadata column = new ColumnMetadata(fieldSet);
                // Keeps the first row for each column name: rows ID, NAME, ID give two entries.
                if (!hash.containsKey(column.getName())) {
                    hash.put(column.getName(), "");
                    columnData.add(column);
                }
            } // while columns remain (duplicate rows will be blocked)
        } finally {
            fieldSet.close();
        }
        hash.clear();
        return columnData;
    }

    public static Map<String,String> getPrimaryKeysAsHashForTable(AbstractLorratecSQL tmSQL, String tableName) throws SQLException, LorratecDBException {
        ResultSet pks = getMD(tmSQL).getPrimaryKeys(null, null, tableName);
        Hashtable<String,String> keys = new Hashtable<String,String>();
        try {
            while(pks.next()) {
                // Key and value are both the column name, so the map acts as a set of primary-key
                // columns; an empty map means the driver reported no primary key.
                keys.put(pks.getString("column_name"), pks.getString("column_name"));
            }
        } finally {
            pks.close();
        }
        return keys;
    }

    public static Map<String,String> getIndexInfoForTable(AbstractLorratecSQL tmSQL, String tableName) throws SQLException, LorratecDBException {
        // unique=false includes non-unique indexes, and approximate=false asks the driver for
        // accurate rather than cached values.
        ResultSet indexes = getMD(tmSQL).getIndexInfo(null, null, tableName, false, false);
        Hashtable<String,String> result = new Hashtable<String,String>();
        try {
            while(indexes.next()) {
                // Rows of type tableIndexStatistic have a null column name, and Hashtable rejects null
                // keys, so such rows are skipped.
                String colName = indexes.getString("column_name");
                if(null==colName) {
                    continue;
                }
                String idxName = indexes.getString("index_name");
                // The value collects bracketed index names per column: a column in indexes PK_T
                // and IX_A ends as [PK_T][IX_A]; checking with brackets stops a repeated index
                // name being added twice and keeps IX_A from matching inside IX_AB.
                String currentContent = result.get(colName);
                if(null==currentContent) {
                    currentContent="["+ idxName + "]";
                } else {
                    if(!currentContent.contains("["+idxName+"]")) {
                        currentContent+="["+ idxName + "]";
                    }
                }
                result.put(colName,currentContent);
            }
        } finally {
            indexes.close();
        }
        return result;
    }

    public static String convertIntSQLTypeToString(int sqlType) {
        // Codes not listed below, such as Types.NVARCHAR, keep this default.
        String result = "Unknown type";
        switch (sqlType)
        {
            case Types.BIT :
                result = "BIT";
                break;
            case Types.TINYINT :
                result = "TINYINT";
                break;
            case Types.BIGINT :
                result = "BIGINT";
                break;
            case Types.LONGVARBINARY :
                result = "LONGVARBINARY";
                break;
            case Types.VARBINARY :
                result = "VARBINARY";
                break;
            case Types.BINARY :
                result = "BINARY";
                break;
            case Types.LONGVARCHAR :
                result = "LONGVARCHAR";
                break;
            case Types.NULL :
                result = "NULL";
                break;
            case Types.CHAR :
                result = "CHAR";
                break;
            case Types.NUMERIC :
                result = "NUMERIC";
                break;
            case Types.DECIMAL :
                result = "DECIMAL";
                break;
            case Types.INTEGER :
                result = "INTEGER";
                break;
            case Types.SMALLINT :
                result = "SMALLINT";
                break;
            case Types.FLOAT :
                result = "FLOAT";
                break;
            case Types.REAL :
                result = "REAL";
                break;
            case Types.DOUBLE :
                result = "DOUBLE";
                break;
            case Types.VARCHAR :
                result = "VARCHAR";
                break;
            case Types.BOOLEAN :
                result = "BOOLEAN";
                break;
            case Types.DISTINCT :
                result = "DISTINCT";
                break;
            case Types.CLOB :
                result = "CLOB";
                break;
            case Types.BLOB :
                result = "BLOB";
                break;
            case Types.ARRAY :
                result = "ARRAY";
                break;
            case Types.STRUCT :
                result = "STRUCT";
                break;
            case Types.REF :
                result = "REF";
                break;
            case Types.DATALINK :
                result = "DATALINK";
                break;
            case Types.DATE :
                result = "DATE";
                break;
            case Types.TIME :
                result = "TIME";
                break;
            case Types.TIMESTAMP :
                result = "TIMESTAMP";
                break;
            case Types.JAVA_OBJECT :
                result = "JAVA_OBJECT";
                break;
            case Types.OTHER :
                result = "OTHER";
                break;
        }

        return result;
    }

    // sub-classes below

    static class TableMetadata {
        private String name;
        protected TableMetadata(ResultSet table) throws SQLException {
            // Column 3 of a getTables row is TABLE_NAME in the JDBC specification.
            this.name = table.getString(3);
        }
        public String getName() {
            return name;
        }
    }

    public static class ColumnMetadata {
        private String name;
        private int type;
        private int size;
        private String defaultValue;
        private String nullable;
        /**
         * Positions follow the JDBC getColumns layout: 4 COLUMN_NAME, 5 DATA_TYPE, 7 COLUMN_SIZE,
         * 13 COLUMN_DEF and 18 IS_NULLABLE; getInt gives 0 when the size is SQL NULL.
         */
        protected ColumnMetadata(ResultSet column) throws SQLException {
            this.name = column.getString(4);
            this.type = column.getInt(5);
            this.size = column.getInt(7);
            this.defaultValue = column.getString(13);
            this.nullable = column.getString(18);
        }
        public String getName() {
            return name;
        }
        public int getType() {
            return type;
        }
        public int getSize() {
            return size;
        }
        public String getDefaultValue() {
            return defaultValue;
        }
        /**
         * Returns the IS_NULLABLE text as read, which JDBC defines as YES, NO, or empty when
         * unknown.
         */
        public String isNullable() {
            return nullable;
        }
        /**
         * Maps the stored java.sql.Types code to its name, so unlisted codes give Unknown type.
         */
        public String getTypeAsString() {
            return DatabaseMetadataToolkit.convertIntSQLTypeToString( this.type );
        }
    }

}
