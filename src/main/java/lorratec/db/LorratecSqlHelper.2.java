package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

public final class LorratecSqlHelper {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Adds a user to the database, takes its index from the internal counters
	 * and reloads the users list in memory.
	 */
	public static void addUser(LorratecDatabaseStoreInterface tSql,
			UserParam localUser, boolean lockTables,
			UserInstance connectedUser) throws LorratecDBException,
			NoDBconnectionException {
		int nextUserI = 0;
		Vector createSqlCommands = new Vector();
		String sql = null;

		ResultSet rs;

		if (localUser == null) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addUser: invalid user [" + localUser
							+ "]");
		}

		if ((localUser.getName() == null) || (localUser.getTmAddress() == null)) {
			throw new LorratecDBException(
					"LorratecSQL.addUser: invalid user [" + localUser
							+ "]");
		}

		// A user without a reference TMS defaults to this store's own TMS address.
		if (localUser.getReferenceTms() == null) {
			localUser.setReferenceTms(tSql.getTmsAddress());
		}

		// get the internal counters

		try {
			if (lockTables) {
				tSql.lockLorratecSQL("LOCK TABLES User WRITE, InternalCounter WRITE;",
						"LorratecSQL.addUser");
			}
			// Counter read and increment are separate statements; without the table lock two
			// callers can read the same nextUserI and insert duplicate ids.
			rs = tSql.executeQuery("SELECT nextUserI FROM InternalCounter;");

			rs.next();
			nextUserI = rs.getInt(1);

			localUser.setUserI(nextUserI);
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addUser : "
					+ e.toString());
		} catch (Exception e) {
			// If SQLerror returns instead of throwing, nextUserI stays 0 and the insert goes ahead
			// with userI=0.
			tSql.SQLerror(e,
					"LorratecSqlHelper.addUser: Unable to get the internal counters value",
					true);
		}

		// insert into User table

		if (localUser.getLanguage() == null) {
			// Missing language defaults to "EN" before the INSERT is built.
			localUser.setLanguage("EN");
		}
		sql = "INSERT INTO User SET " + "userI=" + nextUserI
				+ ", name="
				+ util.Quote(localUser.getName()) + ", " + "tmAddress="
				+ util.Quote(localUser.getTmAddress()) + ", "
				+ "referenceTMS=" + util.Quote(localUser.getReferenceTms()) + ", "
				+ "publicKey=" + util.byteArrayToHexaString(localUser.getPublicKey())
				+ ", " + "language=" + util.Quote(localUser.getLanguage()) + ", "
				+ "skillLevelAdmin=" + localUser.getSkillLevelAdmin()
				+ ";" ;
		createSqlCommands.addElement(sql);

		// update the internal counters
		sql = "UPDATE InternalCounter SET nextUserI=" + (nextUserI + 1) + ";" ;
		createSqlCommands.addElement(sql);

		// The INSERT and the counter UPDATE run in one transaction, so a failure leaves neither
		// applied and the next userI is not consumed.
		try {
			tSql.startTransaction();

			for (int i = 0; i < createSqlCommands.size(); i++) {
				sql = (String) createSqlCommands.elementAt(i);
				tSql.executeUpdate(sql);
			}

			// Log User Creation :
			if (connectedUser != null) {
				// A failed access log entry is only logged and does not abort the user creation.
				try {
					tSql.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),
							null, "WebAdmin", -1, null, "",
							"Add UserParam : " + nextUserI);
				} catch (SQLException | NoDBconnectionException e) {
					LOGGER.error("Add access log error", e) ;
				}
			}
			// Commit comes after the access log so the log entry belongs to the same transaction
			// as the user rows.
			tSql.commitTransaction();
		} catch (NoDBconnectionException e) {
			try {
				tSql.rollbackTransaction();
			} catch (SQLException e1) {
				System_Out_Display
						.addSaveError("LorratecSqlHelper.addUser: impossible to rollback: "
								+ e1);
			}
			throw new NoDBconnectionException("LorratecSqlHelper.addUser : "
					+ e.toString());
		} catch (Exception e) {
			try {
				tSql.rollbackTransaction();
			} catch (SQLException e1) {
				System_Out_Display
						.addSaveError("LorratecSqlHelper.addUser: impossible to rollback: "
								+ e1);
			}
			tSql
					.SQLerror(
							e,
							"LorratecSqlHelper.addUser: Error in adding the user to the database at SQL command ["
									+ sql + "]", false);
			throw new LorratecDBException(
					"LorratecSqlHelper.addUser: Error in adding the user to the database at SQL command ["
							+ sql + "]");
		} finally {
			// Unlock runs on every exit path, including exceptions, so the tables are never left
			// locked; unlock errors are dropped so they cannot mask the original exception.
			if (lockTables) {
				try {
					tSql.unlockLorratecSQL("LorratecSqlHelper.addUser");
				} catch (Exception e) {}
			}
		}

		// update the users list in memory
		Users.initialize(tSql, true) ;
	}

	/********************************************************************************/
	/*                                                                              */
	/* ENTITY RELATED METHODS */
	/*                                                                              */
	/********************************************************************************/

	static void addEntity(LorratecDatabaseStoreInterface tSql,
			EntityParam localEntity, boolean lockTables)
			throws LorratecDBException, NoDBconnectionException {
		int nextEntityI = 0;
		Vector rollbackSqlCommands = new Vector();
		Vector createSqlCommands = new Vector();
		String sql = null;

		ResultSet rs;

		if (localEntity == null) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: invalid entity ["
							+ localEntity + "]");
		}

		if (!localEntity.isCorrect()) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: invalid entity ["
							+ localEntity + "]");
		}

		if (localEntity.getReferenceTms() == null) {
			localEntity.setReferenceTms(tSql.getTmsAddress());
		}

		// get the internal counters

		try {
			if (lockTables) {
				tSql.lockLorratecSQL("LOCK TABLES Entity WRITE, InternalCounter WRITE;",
						"LorratecSQL.addEntity");
			}
			// Counter read and increment are separate statements; only the table lock (lockTables
			// true) keeps two callers from reading the same nextEntityI.
			rs = tSql.executeQuery("SELECT nextEntityI FROM InternalCounter;");

			rs.next();
			nextEntityI = rs.getInt(1);
			// restore the internal counters on rollback
			sql = "UPDATE InternalCounter SET nextEntityI=" + nextEntityI
					+ ";" ;
			rollbackSqlCommands.addElement(sql);
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addEntity : "
					+ e.toString());
		} catch (Exception e) {
			tSql
					.SQLerror(
							e,
							"LorratecSqlHelper.addEntity: Unable to get the internal counters value",
							true);
		}

		// insert into Entity table
		sql = "INSERT INTO Entity SET " + "entityI=" + nextEntityI + ", "
				+ "entityType=" + localEntity.getEntityTypeCode() + ", "
				+ "name=" + util.Quote(localEntity.getName()) + ", ip="
				+ util.Quote(localEntity.getIp()) + ", " + "port="
				+ localEntity.getPort() + ", tmAddress="
				+ util.Quote(localEntity.getTmAddress()) + ", referenceTMS="
				+ util.Quote(localEntity.getReferenceTms()) + ", publicKey="
				+ util.byteArrayToHexaString(localEntity.getPublicKey())
				+ ";" ;

		createSqlCommands.addElement(sql);

		sql = "DELETE FROM Entity " + "WHERE entityI=" + nextEntityI
				+ ";" ;
		rollbackSqlCommands.addElement(sql);

		// update the internal counters
		sql = "UPDATE InternalCounter SET nextEntityI=" + (nextEntityI + 1)
				+ ";" ;
		createSqlCommands.addElement(sql);

		// Cleared so the error message names the statement that failed, not the last one built.
		sql = null;
		try {
			// No transaction here: each statement commits on its own, so a failure after the
			// INSERT is undone only by the compensating statements in rollbackSqlCommands.
			for (int i = 0; i < createSqlCommands.size(); i++) {
				sql = (String) createSqlCommands.elementAt(i);
				tSql.executeUpdate(sql);
			}
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addEntity : "
					+ e.toString());
		} catch (Exception e) {
			tSql.SQLerror(e,
							"LorratecSqlHelper.addEntity: Error in adding the entity to the database at SQL command ["
									+ sql + "]", false);
			// the previous SQL statements have been already performed. try now
			// to rollback
			for (int j = 0; j < rollbackSqlCommands.size(); j++) {
				System_Out_Display.addSaveError(
						  "LorratecSqlHelper.addEntity: ROLLBACK ["
								+ rollbackSqlCommands.elementAt(j) + "]");
				try {
					tSql.executeUpdate((String) rollbackSqlCommands.elementAt(j));
				} catch (Exception e1) {
				}
			}

			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: Error in adding the entity to the database at SQL command ["
							+ sql + "]");
		}

		finally {
			try {
				if (lockTables) {
					tSql.unlockLorratecSQL("LorratecSqlHelper.addEntity");
				}
			} catch (Exception e) {}
		}

		// update the entity list in memory
		EntityList.initialize(null, true) ;
	}

}
