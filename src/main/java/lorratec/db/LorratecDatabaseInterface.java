/*
 * Declares the database calls the rest of the program makes through one connection: single and
 * batched updates, queries, explicit transactions, table locks, access logging, connection restart
 * and patient lookup by identifiers. Most methods declare both SQLException and
 * NoDBconnectionException, so callers must handle both.
 */
package lorratec.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.LorratecDBException;

public interface LorratecDatabaseInterface
{
	int executeUpdate(String sql) throws SQLException, NoDBconnectionException;

	/**
	 * The batch form takes two flags: one treats a statement that changes no row as an error, and
	 * the other rolls back when a statement fails. It returns an int, like executeUpdate.
	 */
	int executeUpdates(String[] sqls, boolean throwErrorIfZeroUpdated, boolean doRollbackIfError) throws SQLException,
			NoDBconnectionException;

	ResultSet executeQuery(String sql) throws SQLException, NoDBconnectionException;

	ResultSet executeQuery(String sql, String f1, String f2) throws SQLException, NoDBconnectionException;

	void startTransaction() throws SQLException, NoDBconnectionException;

	void commitTransaction() throws SQLException, NoDBconnectionException;

	int getLastInsertId() throws SQLException, NoDBconnectionException;

	void rollbackTransaction() throws SQLException, NoDBconnectionException;

	void addAccessLog(String queryType, String TMsTmAddress, String user, String queryParam1, String result, int nReturnedRows, Calendar date, String IP, String tmVersion)
			throws SQLException, NoDBconnectionException;

	/**
	 * Undoes lockLorratecSQL on the same table name; every lock needs a matching unlock.
	 */
	void unlockLorratecSQL(String tableName) throws SQLException, NoDBconnectionException;

	/**
	 * Pairs with unlockLorratecSQL on the same table name. The lock type is passed as a plain
	 * string.
	 */
	void lockLorratecSQL(String tableName, String locktype) throws SQLException, NoDBconnectionException;

	Connection getConnection();

	/**
	 * Declared as throwing, so it may raise LorratecDBException in place of returning.
	 */
	void SQLerror(Throwable err, String msg, boolean logFile) throws LorratecDBException, LorratecDBException;

	void restartConnection() throws SQLException, LorratecDBException;

	/**
	 * The result is a list, so one set of identifiers, family name and birth date can match
	 * several patients or none.
	 */
	List<Patient> findPatientIFromIdentifiers(PersonIdentifiers pids, String familyName, Calendar birthDay) throws LorratecDBException,
			NoDBconnectionException, LorratecDBException;
}
