/*
 * Reads and writes rows of the externalaccesscode table, which ties a study instance UID and an
 * accession number to an external access code. One shared instance comes from getInstance, and
 * initialize must give it a LorratecDatabaseInterface before any other call, since every method
 * uses dbAccess directly. Each method builds an SQL string from values passed through util_2.Quote
 * and runs it. Result rows become ExternalAccessCodeElement objects through
 * constructExternalAccessCodeElement. Database errors are logged rather than thrown.
 */
package lorratec.db.externalaccesscode.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.db.util_2;

public final class ExternalAccessCodeDAO {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final ExternalAccessCodeDAO INSTANCE = new ExternalAccessCodeDAO();
	/**
	 * This is null until initialize runs; a call made before that throws NullPointerException,
	 * which the catch blocks do not handle.
	 */
	private LorratecDatabaseInterface dbAccess;

	public static ExternalAccessCodeDAO getInstance() {
		return INSTANCE;
	}

	private ExternalAccessCodeDAO() {}

	public void initialize(LorratecDatabaseInterface lorratecSQL) {
		this.dbAccess = lorratecSQL;
	}

	public List<ExternalAccessCodeElement> getAll() {
		List<ExternalAccessCodeElement> results = new ArrayList<>();
		String sqlSelect = "SELECT * FROM externalaccesscode";

		try (ResultSet rs = dbAccess.executeQuery(sqlSelect)) {
			// Rows are added one at a time, so an empty table gives an empty list. An SQLException
			// partway through returns the rows read before it.
			if (rs.next()) {
				do {
					results.add(constructExternalAccessCodeElement(rs));
				} while (rs.next());
			}
		} catch (NoDBconnectionException | SQLException e) {
			LOGGER.error("Problem while trying to get all ExternalAccessCode", e);
		}
		return results;
	}

	public ExternalAccessCodeElement getFromStudyInstanceUID(String studyInstanceUID) {
		ExternalAccessCodeElement result = null;
		String sqlSelect = "SELECT * FROM externalaccesscode WHERE studyIUID = " + util_2.Quote(studyInstanceUID);

		try (ResultSet rs = dbAccess.executeQuery(sqlSelect)) {
			// Only the first matching row is used; null comes back both when nothing matches and
			// when the query fails.
			if (rs.next()) {
				result = constructExternalAccessCodeElement(rs);
			}
		} catch (NoDBconnectionException | SQLException e) {
			LOGGER.error("Problem while trying to get ExternalAccessCode with studyInstanceUID = " + studyInstanceUID, e);
		}
		return result;
	}

	public ExternalAccessCodeElement getFromAccessionNumber(String accessionNumber) {
		ExternalAccessCodeElement result = null;
		String sqlSelect = "SELECT * FROM externalaccesscode WHERE accessionNumber = " + util_2.Quote(accessionNumber);

		try (ResultSet rs = dbAccess.executeQuery(sqlSelect)) {
			// Same first-row rule as getFromStudyInstanceUID: null means either no match or a
			// logged failure.
			if (rs.next()) {
				result = constructExternalAccessCodeElement(rs);
			}
		} catch (NoDBconnectionException | SQLException e) {
			LOGGER.error("Problem while trying to get ExternalAccessCode with accession number = " + accessionNumber, e);
		}
		return result;
	}

	/**
	 * Reads the current row by column name, so the cursor must already sit on a row.
	 */
	private ExternalAccessCodeElement constructExternalAccessCodeElement(ResultSet rs) throws SQLException {
		String studyIUID = rs.getString("studyIUID");
		String accessionNumber = rs.getString("accessionNumber");
		String externalAccessCode = rs.getString("externalAccessCode");
		return new ExternalAccessCodeElement(studyIUID, accessionNumber, externalAccessCode);
	}

	public int insert(ExternalAccessCodeElement element) {
		String sqlInsert = "INSERT INTO externalaccesscode (studyIUID, accessionNumber, externalAccessCode) VALUES(" +
				util_2.Quote(element.getStudyInstanceUID()) + "," +
				util_2.Quote(element.getAccessionNumber()) + "," +
				util_2.Quote(element.getExternalAccessCode()) +
				");";

		try {
			return dbAccess.executeUpdate(sqlInsert);
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to insert an element int he ExternalAccessCode table : " + element, e);
		}
		// Reached only after a logged failure, so callers see 0 for an error.
		return 0;
	}

	public int update(ExternalAccessCodeElement element) {
		String sqlInsert = "UPDATE externalaccesscode SET " +
				"accessionNumber = " + util_2.Quote(element.getAccessionNumber()) + ", " +
				"studyIUID = " + util_2.Quote(element.getStudyInstanceUID()) +
				" WHERE externalAccessCode = " + util_2.Quote(element.getExternalAccessCode()) +
				";";

		try {
			return dbAccess.executeUpdate(sqlInsert);
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Problem while trying to insert an element int he ExternalAccessCode table : " + element, e);
		}
		return 0;
	}
}
