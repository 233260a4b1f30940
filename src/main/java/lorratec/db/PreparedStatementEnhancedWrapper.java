/*
 * Wraps one PreparedStatement and forwards each typed setter to it. When the boxed value is null
 * it calls setNull with the JDBC type matching that setter; otherwise it unboxes the value into
 * the primitive setter. execute then runs the statement with the parameters set so far.
 */
package lorratec.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Prepared statement that takes boxed values: a null value sets the parameter to SQL NULL of the
 * matching type instead of failing on unboxing.
 */
public class PreparedStatementEnhancedWrapper {

	private final PreparedStatement preparedStatement;

	/**
	 * Parameter indexes are passed through unchanged, so they start at 1 as in JDBC.
	 */
	public PreparedStatementEnhancedWrapper(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
	}

	public void setString(int parameterIndex, String value) throws SQLException {
		if (value == null) {
			preparedStatement.setNull(parameterIndex, Types.VARCHAR);
		} else {
			preparedStatement.setString(parameterIndex, value);
		}
	}

	public void setDouble(int parameterIndex, Double value) throws SQLException {
		if (value == null) {
			preparedStatement.setNull(parameterIndex, Types.DOUBLE);
		} else {
			preparedStatement.setDouble(parameterIndex, value);
		}
	}

	public void setFloat(int parameterIndex, Float value) throws SQLException {
		if (value == null) {
			// A Float is sent as Types.REAL, the JDBC single-precision type; Types.FLOAT is double
			// precision in JDBC.
			preparedStatement.setNull(parameterIndex, Types.REAL);
		} else {
			preparedStatement.setFloat(parameterIndex, value);
		}
	}

	public void setShort(int parameterIndex, Short value) throws SQLException {
		if (value == null) {
			preparedStatement.setNull(parameterIndex, Types.SMALLINT);
		} else {
			preparedStatement.setShort(parameterIndex, value);
		}
	}

	public void setInt(int parameterIndex, Integer value) throws SQLException {
		if (value == null) {
			preparedStatement.setNull(parameterIndex, Types.INTEGER);
		} else {
			preparedStatement.setInt(parameterIndex, value);
		}
	}

	/**
	 * Returns true when the statement produced a result set, false for an update count or no
	 * result.
	 */
	public boolean execute() throws SQLException {
		return preparedStatement.execute();
	}
}
