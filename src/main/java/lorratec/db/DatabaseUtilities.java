package lorratec.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Helpers on the results of SQL queries.
 */
public final class DatabaseUtilities {

	private DatabaseUtilities() {
	}

	/**
	 * @return true when the result set has a column of this name (or label), compared without
	 *         regard to case
	 */
	public static boolean isColumnPresentInResultSet(ResultSet rs, String columnName) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		// JDBC numbers the columns from 1, hence 1 to the column count inclusive.
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// The label is checked as well as the name, so a column renamed with AS is found under
			// either.
			if (columnName.equalsIgnoreCase(metaData.getColumnLabel(i)) || columnName.equalsIgnoreCase(metaData.getColumnName(i))) {
				return true;
			}
		}
		return false;
	}
}
