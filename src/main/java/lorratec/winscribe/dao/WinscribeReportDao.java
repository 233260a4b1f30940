/*
 * Stores and maintains rows of the winscribereport table, keyed by patientId, studyId and
 * reportNumber, through a database handle passed in by each caller. Every statement is built as a
 * string with values wrapped by util_2.Quote. Database and connection errors are logged and not
 * rethrown, so callers see no failure signal. The exception is getLastReport, which returns null
 * in that case. delete(String,String) first calls getLastReport and then removes only the row it
 * found.
 */
package lorratec.winscribe.dao;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;
import lorratec.winscribe.orm.WinscribeReport;

public final class WinscribeReportDao {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Eagerly created single instance; the private constructor prevents others.
   */
  private static final WinscribeReportDao INSTANCE = new WinscribeReportDao();

  public static WinscribeReportDao getInstance() {
    return INSTANCE;
  }

  private WinscribeReportDao() {
  }

  /**
   * Returns null when either id is blank, when no row matches, or when the query fails. The loop
   * overwrites result on each row, so with several matches the row the database returns last wins,
   * as the query has no ORDER BY.
   */
  public WinscribeReport getLastReport(String patientId, String studyId, LorratecDatabaseInterface dbAccess) {
    WinscribeReport result = null;
    if (StringUtils.isBlank(patientId) || StringUtils.isBlank(studyId)) {
      return result;
    }
    String sqlSelect = "SELECT * FROM winscribereport WHERE patientId = " +  //$NON-NLS-1$
      util_2.Quote(patientId) + " AND studyId = " + //$NON-NLS-1$
      util_2.Quote(studyId);

    // Try-with-resources closes the result set on both normal and error exits.
    try (ResultSet rs = dbAccess.executeQuery(sqlSelect) ) {
      if (rs.next()) {
        do {
          String patientIdFromSelect = rs.getString("patientId"); //$NON-NLS-1$
          String studyIdFromSelect = rs.getString("studyId"); //$NON-NLS-1$
          // JDBC getInt yields 0 for a NULL column, so a missing number becomes 0, not null.
          Integer reportNumberFromSelect = rs.getInt("reportNumber"); //$NON-NLS-1$
          result = new WinscribeReport(patientIdFromSelect, studyIdFromSelect, reportNumberFromSelect);
        } while (rs.next());
      }
    } catch (NoDBconnectionException | SQLException e) {
      LOGGER.error("Problem while trying to get WinscribeReport for patientId = '"+patientId+"' and studyId = '"+studyId+"'",e );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    return result;
  }

  /**
   * With ON DUPLICATE KEY UPDATE patientId=patientId, inserting an existing key changes nothing
   * instead of raising a duplicate-key error.
   */
  public void create(WinscribeReport winscribeReport, LorratecDatabaseInterface dbAccess) {
    String sqlInsert =  "INSERT INTO winscribereport " + //$NON-NLS-1$
      "(patientId,studyId,reportNumber) VALUES (" + //$NON-NLS-1$
         util_2.Quote(winscribeReport.getPatientId()) + "," + //$NON-NLS-1$
      util_2.Quote(winscribeReport.getStudyId()) + "," + //$NON-NLS-1$
      util_2.Quote(winscribeReport.getReportNumber()) + ") " + //$NON-NLS-1$
      " ON DUPLICATE KEY UPDATE patientId=patientId ;"; //$NON-NLS-1$
    try {
      dbAccess.executeUpdate(sqlInsert);
    } catch (SQLException |  NoDBconnectionException e) {
      LOGGER.error("Problem while trying to create WinscribeReport : "+winscribeReport , e); //$NON-NLS-1$
    }
  }

  /**
   * Moves every row of the old patient and study pair to the new pair, whatever its reportNumber.
   */
  public void update(String oldPatientId,String newPatientId, String oldStudyId,String newStudyId, LorratecDatabaseInterface dbAccess) {
    String sqlUpdate =  "UPDATE winscribereport SET "+ //$NON-NLS-1$
      "patientId="+util_2.Quote(newPatientId)+ //$NON-NLS-1$
      ",studyId="+util_2.Quote(newStudyId)+ //$NON-NLS-1$
      " WHERE patientId="+util_2.Quote(oldPatientId)+  //$NON-NLS-1$
      " AND studyId="+util_2.Quote(oldStudyId)+"   ;"; //$NON-NLS-1$ //$NON-NLS-2$
    try {
      dbAccess.executeUpdate(sqlUpdate);
    } catch (SQLException |  NoDBconnectionException e) {
      LOGGER.error("Problem while trying to update WinscribeReport", e); //$NON-NLS-1$
    }
  }

  /**
   * Renames the patient on all of that patient's rows, across every study.
   */
  public void update(String oldPatientId,String newPatientId, LorratecDatabaseInterface dbAccess) {
    String sqlUpdate =  "UPDATE winscribereport SET "+ //$NON-NLS-1$
      "patientId="+util_2.Quote(newPatientId)+ //$NON-NLS-1$
      " WHERE patientId="+util_2.Quote(oldPatientId)+  //$NON-NLS-1$
      "   ;"; //$NON-NLS-1$
    try {
      dbAccess.executeUpdate(sqlUpdate);
    } catch (SQLException |  NoDBconnectionException e) {
      LOGGER.error("Problem while trying to update WinscribeReport", e); //$NON-NLS-1$
    }
  }

  /**
   * Only the single row chosen by getLastReport is removed; other report numbers for the same pair
   * stay.
   */
  public void delete(String patientId, String studyId, LorratecDatabaseInterface dbAccess) {
    WinscribeReport lastReport = getLastReport(patientId, studyId, dbAccess);
    // nothing to delete when no report was found
    if (lastReport != null) {
      delete(lastReport, dbAccess);
    }
  }

  /**
   * Matches on all three columns, so exactly one report number is targeted.
   */
  public void delete(WinscribeReport winscribeReport, LorratecDatabaseInterface dbAccess) {
    String sqlDelete =  "DELETE FROM winscribereport " + //$NON-NLS-1$
      "WHERE patientId = "+util_2.Quote(winscribeReport.getPatientId()) + //$NON-NLS-1$
      " AND studyId = "+util_2.Quote(winscribeReport.getStudyId()) + " AND reportNumber = "+util_2.Quote(winscribeReport.getReportNumber());  //$NON-NLS-1$ //$NON-NLS-2$
    try {
      dbAccess.executeUpdate(sqlDelete);
    } catch (SQLException |  NoDBconnectionException e) {
      LOGGER.error("Problem while trying to create WinscribeReport : "+winscribeReport , e); //$NON-NLS-1$
    }
  }
}
