/*
 * Stand-in for the SkySQL JDBC driver's org.skysql.jdbc.exception.SQLQueryCancelledException,
 * which no registry serves here (the project connects with MariaDB's driver from Maven Central):
 * the exception of a query stopped by Statement.cancel().
 */
package org.skysql.jdbc.exception;

import java.sql.SQLNonTransientException;

/**
 * Thrown when a running query was cancelled.
 */
public class SQLQueryCancelledException extends SQLNonTransientException {

	private static final long serialVersionUID = 1L;

	public SQLQueryCancelledException(String reason, String sqlState, int vendorCode, Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
	}
}
