package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.extention.ExtensionManager;
import lorratec.generic.userPreferences.UserRole;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.util.LorratecDBException;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger REPORT_STATUS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORT_STATUS);
  private static Long maxReportModifDuration;

  public static class DocumentTooOldException extends IllegalAccessException {
    public DocumentTooOldException(String msg) {
      super(msg);
    }
  }

  public static class IllegalReportStatusException extends IllegalAccessException {
    public int oldStatus;
    public int newStatus;

    public IllegalReportStatusException(String msg, int old, int newT) {
      super(msg);
      oldStatus = old;
      newStatus = newT;
    }
  }

  /**
   * This method can be used to update the report status.
   *
   * @param updateReportStatusInfo Information about the study
   * @param updateIfNotNullOnly    report date and doctor are only written when they are given
   * @return number of updated rows
   * @throws NoDBconnectionException
   * @throws IllegalReportStatusException The current user tries to make an incorrect modification. Only Admin can rollback some report status.
   * @throws DocumentTooOldException      This method cannot be applied on document whose the modification date is too old
   * @throws LorratecDBException
   */

  public int updateReportStatus(UpdateReportStatusInfo updateReportStatusInfo, boolean updateIfNotNullOnly) throws NoDBconnectionException, IllegalReportStatusException, DocumentTooOldException, LorratecDBException {
    String patientName = updateReportStatusInfo.getPatientName();
    String patientId = updateReportStatusInfo.getPatientId();
    String examIndex = updateReportStatusInfo.getExamIndex();
    Calendar acqDate = updateReportStatusInfo.getAcqDate();
    String studyInstanceUid = updateReportStatusInfo.getStudyInstanceUid();
    UserIdentification userIdentification = updateReportStatusInfo.getUserIdentification();
    int status = updateReportStatusInfo.getStatus();
    ReportDoctor doctor = updateReportStatusInfo.getDoctor();
    PathologyInformation pathology = updateReportStatusInfo.getPathology();
    String comment = updateReportStatusInfo.getComment();
    Calendar reportDate = updateReportStatusInfo.getReportDate();

    String SQLcommand = null;
    try {
      userIdentification = userIdentification.getNormalized(getTmsAddress());
      checkIfReportStatusUpdatable(updateReportStatusInfo);
      String select = StudyIdentifierDAO.generateSqlSelectForUpdateReportStatus(updateReportStatusInfo);
      ResultSet rs = executeQuery(select);
      int modifiedRows = -1;
      int count = 0;
      StringBuilder elIs = new StringBuilder("");
      List<Integer> listOfElIs = new ArrayList<>();
      StringBuilder docIds = new StringBuilder("");
      int maxStatus = -1;
      long maxReportDate = -1;
      while (rs.next()) {
        count++;

        int eli = rs.getInt("elI");
        if (elIs.length() != 0) {
          elIs.append(",");
        }
        elIs.append(eli);

        listOfElIs.add(eli);

        int doci = rs.getInt("docI");
        if (docIds.length() != 0) {
          docIds.append(",");
        }
        docIds.append(doci);
        maxStatus = Math.max(maxStatus, rs.getInt("reportStatus"));
        String date = rs.getString("reportDate");
        if (date != null && !date.isEmpty() && util.getCalendarFromString(date, 1) != null) {
          maxReportDate = Math.max(maxReportDate, util.getCalendarFromString(date, 1).getTime().getTime());
        }
      }
      if (count == 0) {
        LOGGER.info("No document found. Report status is not updated");
        storeInReportStatusTempTable(updateReportStatusInfo);
        return 0;
      }


      if (maxStatus == 4 && status < 4 || maxStatus == 5 && status < 5) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Trying to change status from " + maxStatus + " to " + status);
        }
        if (hasUserAdminRole(userIdentification, UserRole.PredefinedRole.ReportStatusAdministrator)) {
          LOGGER.info("ReportStatusChanged: administrator can change the report status");
        } else { //user is not allowed to change the report status. Only administrators can do a rollback
          LOGGER.info("ReportStatusChanged: user is not allowed to change the report status");
          throw new IllegalReportStatusException("Status of document cannot be changed from " + maxStatus + " to " + status, maxStatus, status);
        }
      }
      if (maxStatus == 4 && status == 4) {
        if (maxReportModifDuration > 0 && maxReportDate > 0 && Calendar.getInstance().getTime().getTime() - maxReportDate > maxReportModifDuration) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trying to change status from " + maxStatus + " to " + status);
          }
          if (hasUserAdminRole(userIdentification, UserRole.PredefinedRole.ReportStatusAdministrator)) {
            LOGGER.info("ReportStatusChanged: administrator can change the report status");
          } else { //user is not allowed to change the report status. Only administrators can do a rollback
            LOGGER.info("ReportStatusChanged: user is not allowed to change the report status");
            throw new IllegalReportStatusException("Status of document cannot be changed from " + maxStatus + " to " + status, maxStatus, status);
          }
        }
      }

      if (maxStatus >= 4 && maxStatus > status) {
        LOGGER.info("Report status downgrade from " + maxStatus + " to " + status + " : [" + updateReportStatusInfo.toString() + "]");
      }

      String performingName = computePerformingPhysicianFromReportDoctor(doctor);

      //building the command and update the parent
      SQLcommand = "UPDATE MMel SET reportStatus=" + status;
      //repComI : ReportComment
      if (comment != null) {
        int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ReportComment", "repComI", "reportComment", comment == null ? "" : comment);
        if (repComI >= 0) {
          SQLcommand += ", repComI=" + repComI;
        }
      }
      // ReportDate set to NULL and reportDoctor emptied when the status is 1
      if (status == 1) {
        SQLcommand += ", reportDate= NULL, reportDoctor=''";
      } else {
        if (updateIfNotNullOnly) {
          if (reportDate != null) {
            SQLcommand += ", reportDate=" + util.Quote(util.getStringFromCalendar(reportDate, 1));
          }
          if (doctor != null && doctor.getName() != null) {
            SQLcommand += ", reportDoctor=" + util.Quote(doctor.getName());
          }
        } else {
          SQLcommand += ", reportDate=" + util.Quote(util.getStringFromCalendar(reportDate == null ? Calendar.getInstance() : reportDate, 1)) + ", reportDoctor=" + util.Quote(doctor != null && doctor.getName() != null ? doctor.getName() : "");
        }
      }
      //perfPhysI: Performing physician
      if (!performingName.isEmpty() && updateReportStatusInfo.mustPerformingBeUpdated()) {
        int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", performingName);
        if (perfPhysI >= 0) {
          SQLcommand += ", perfPhysI=" + perfPhysI;
        }
      }

      if (pathology != null) {
        SQLcommand += ", pathology=" + util.Quote(pathology.getUniqueId());
      }
      SQLcommand += " WHERE elI IN (" + elIs.toString() + ");";

      try {
        SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
        if (searchEngineExtension != null) {
          searchEngineExtension.updateReportStatus(listOfElIs, status, doctor != null && doctor.getName() != null ? doctor.getName() : "", comment, pathology == null ? "" : pathology.getUniqueId(), reportDate == null ? Calendar.getInstance() : reportDate);
        }
      } catch (Exception e) {
        LOGGER.error("Impossible to update the report status in the SearchEngine", e);
      }

      modifiedRows = executeUpdate(SQLcommand);
      LOGGER.info("ReportStatusChange: Number of modified rows:" + modifiedRows);
      //update the last modification date of the documents
      SQLcommand = "UPDATE MMdoc SET lastModifDate=NOW() WHERE docI IN ( " + docIds.toString() + " )";
      executeUpdate(SQLcommand);
      try {
        if (REPORT_STATUS_LOGGER.isDebugEnabled()) {
          REPORT_STATUS_LOGGER.debug(" [" + patientName + "] [" + patientId + "] examIndex [" + examIndex + "] acqDate [" + util.getStringFromDateCalendar(acqDate, 1) + "] stInstId[" + studyInstanceUid + "] reportStatus [" + status + "] doctor [" + doctor + "] + comment [" + comment + "] oldStatus [" + maxStatus + "] pathology [" + pathology + "] elI [" + elIs.toString() + "]");
        } else {
          REPORT_STATUS_LOGGER.info("Report of exam {} (IUId:{}) for patient Id {} is updated from {} to {} by {} - Comment length:{}", examIndex, studyInstanceUid, patientId, maxStatus, status, doctor, comment != null ? comment.length() : 0);
        }
      } catch (Throwable t) {
        LOGGER.error("Error while logging report status", t);
      }
      //update the date of the last document for the users with access to these elements
      SQLcommand = "SELECT userI FROM ElUserAccess WHERE elI IN ( " + elIs.toString() + " )";
      ResultSet r = executeQuery(SQLcommand);
      while (r.next()) {
        UserParam u = Users.getUserParams(r.getInt("userI"));
        if (u != null && reportDate != null) {
          u.setLastDocDate(reportDate.getTime());
        }
      }
      return modifiedRows;
    } catch (SQLException | StudyIdentifierDAO.InvalidParameterException e) {
      throw new LorratecDBException(e.getMessage() + " when performing [" + SQLcommand + "]", e);
    }
  }

  public UpdateReportStatusInfo checkCurrentUpdateReportStatusInfo(UpdateReportStatusInfo updateReportStatusInfo) {
    UpdateReportStatusInfo currentDatabaseReportStatus = null;
    String select = null;
    try {
      select = StudyIdentifierDAO.generateSqlSelectForCheckUpdateReportStatus(updateReportStatusInfo);
      ResultSet rs = executeQuery(select);
      if (rs.next()) {
        currentDatabaseReportStatus = new UpdateReportStatusInfo();
        currentDatabaseReportStatus.setDoctor(new ReportDoctor(rs.getString("MMel.reportDoctor")));
        String date = rs.getString("MMel.reportDate");
        if (StringUtils.isNotEmpty(date)) {
          currentDatabaseReportStatus.setReportDate(util.getCalendarFromString(date, 0));
        }
        currentDatabaseReportStatus.setStatus(rs.getInt("MMel.reportStatus"));
        currentDatabaseReportStatus.setExamIndex(updateReportStatusInfo.getExamIndex());
        currentDatabaseReportStatus.setStudyInstanceUid(updateReportStatusInfo.getStudyInstanceUid());
      }
      rs.close();

      // The current state is only returned when nothing was found or when status 3 was set by another doctor
      if (currentDatabaseReportStatus == null || (currentDatabaseReportStatus.getStatus() == 3) && !currentDatabaseReportStatus.getDoctor().equals(updateReportStatusInfo.getDoctor())) {
        return currentDatabaseReportStatus;
      } else {
        return null;
      }
    } catch (StudyIdentifierDAO.InvalidParameterException | SQLException | NoDBconnectionException e) {
      e.printStackTrace();
      return currentDatabaseReportStatus;
    }
  }

  /**
   * Search and returns the Series IUID from a given ElId
   * Return null if nothing found
   *
   * @param elId : element Id
   * @return Series IUID (or null !)
   * @throws NoDBconnectionException if the connection fails
   * @throws LorratecDBException      if the query fails
   */

  public String getSeriesUIDFromElId(String elId) throws NoDBconnectionException, LorratecDBException {
    ResultSet rs = null;
    String serieIUID = null;
    String SQLcommand = "SELECT seriesIUID FROM MMEL WHERE elId = " + util.Quote(elId) + ";";
    try {
      rs = executeQuery(SQLcommand);
      while (rs.next()) {
        serieIUID = rs.getString("seriesIUID");
      }
    } catch (NoDBconnectionException e) {  // NOTE: keep this block before Throwable case!
      throw new NoDBconnectionException("LorratecSQL.getSeriesUIDFromElId : " + e.getMessage(), e);
    } catch (Throwable te) {
      SQLerror(te, "LorratecSQL.getSeriesUIDFromElId: Error in sending to the database the command [" + SQLcommand + "]", false);
      throw new LorratecDBException("LorratecSQL.getSeriesUIDFromElId: Error in sending to the database the command [" + SQLcommand + "]");
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return serieIUID;
  }

  /**
   * Gets list of SeriesUID for a given study
   *
   * @param studyIdentifier Information used to identify the study
   * @return list of serie UID corresponding to this study
   * @throws NoDBconnectionException
   * @throws LorratecDBException
   * @throws StudyIdentifierDAO.InvalidParameterException
   */
  public List<String> getSeriesUIDFromStudy(ElMM.StudyIdentifier studyIdentifier) throws NoDBconnectionException, LorratecDBException, StudyIdentifierDAO.InvalidParameterException {
    List<String> result = new ArrayList<>();
    String sql = StudyIdentifierDAO.generateSqlSelectForGetSeriesUidFromStudy(studyIdentifier);
    try {
      ResultSet rs = executeQuery(sql);
      while (rs.next()) {
        String serieUID = rs.getString("seriesIUID");
        if (serieUID != null) {
          result.add(serieUID);
        }
      }
      return result;
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage() + ". Query :" + sql, e);
    }
  }

  /**
   * Gets list of elID corresponding to study identifier
   *
   * @param studyIdentifier
   * @return : the list of elID for a study
   * @throws NoDBconnectionException
   * @throws LorratecDBException
   * @throws StudyIdentifierDAO.InvalidParameterException
   */
  public List<String> getElIDFromStudyIdentifier(ElMM.StudyIdentifier studyIdentifier) throws NoDBconnectionException, LorratecDBException, StudyIdentifierDAO.InvalidParameterException {
    List<String> result = new ArrayList<>();
    String sql = StudyIdentifierDAO.generateSqlSelectForSelectElIDFromStudy(studyIdentifier);
    try {
      ResultSet rs = executeQuery(sql);

      while (rs.next()) {
        String elID = rs.getString("elID");
        if (elID != null) {
          result.add(elID);
        }
      }
      return result;
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage() + ". Query :" + sql, e);
    }
  }



  private void storeInReportStatusTempTable(UpdateReportStatusInfo updateInfo) throws SQLException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException {
    if (updateInfo == null) {
      return;
    }
    String sql = StudyIdentifierDAO.generateSqlSelectForTempUpdateReportStatus(updateInfo);
    ResultSet rs = executeQuery(sql);
    if (rs.next()) {
      int id = rs.getInt("id");
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE id=" + id);
    }

    sql = "INSERT INTO tempUpdateReportStatus " +
            "(time_stamp, examIndex, acquisitionDate, studyIUID, reportStatus, reportDoctor, reportComment, reportDate, pathology)" +
            " VALUES " +
            "(NOW()," + util.Quote(updateInfo.getExamIndex()) +
            "," + util.Quote(util.getStringFromCalendar(updateInfo.getAcqDate(), 0)) +
            "," + util.Quote(updateInfo.getStudyInstanceUid() != null ? updateInfo.getStudyInstanceUid() : "") + "," +
            updateInfo.getStatus() + "," +
            (updateInfo.getDoctor() == null ? "''" : util.Quote(updateInfo.getDoctor().getName())) + "," +
            util.Quote(updateInfo.getComment() == null ? "''" : updateInfo.getComment()) + "," + //reportcomment
            util.Quote(util.getStringFromCalendar(updateInfo.getReportDate(), 0)) + "," +
            (updateInfo.getPathology() == null ? "''" : util.Quote(updateInfo.getPathology().getUniqueId())) + ");"; //pathology

    executeUpdate(sql);
  }


  private boolean checkIfAReportStatusIsStoredInTempTableForThisDoc(UpdateReportStatusInfo updateInfoToBeFilled, ElMM el) throws SQLException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException {
    String sql = StudyIdentifierDAO.generateSqlSelectForTempUpdateReportStatus(el);
    ResultSet rs = executeQuery(sql);
    if (rs.next()) {
      int id = rs.getInt("id");
      updateInfoToBeFilled.setStatus(rs.getInt("reportStatus"));
      updateInfoToBeFilled.setDoctor(new ReportDoctor(rs.getString("reportDoctor")));
      updateInfoToBeFilled.setComment(rs.getString("reportComment"));
      String dateString = rs.getString("reportDate");
      if (dateString != null) {
        updateInfoToBeFilled.setReportDate(util.getCalendarFromString(dateString, 0));
      }
      updateInfoToBeFilled.setPathology(PathologyInformation.createFromUniqueId(rs.getString("pathology")));
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE id=" + id);
      return true;
    }
    return false;
  }

  void purgeTempUpdateReportStatus() {
    Calendar oneWeekAgo = Calendar.getInstance();
    oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
    try {
      executeUpdate("DELETE FROM tempUpdateReportStatus WHERE time_stamp<" + util.Quote(util.getStringFromCalendar(oneWeekAgo, 1)));
    } catch (Throwable e) {
      LOGGER.error("Impossible to purge the table 'tempUpdateReportStatus'", e);
    }
  }
  
  public int updateElementStatus(UpdateElementStatusInfo info) {

    int updatedRows = -1;

    LOGGER.info("LorratecSQL.updateElementStatus: " + info);
    String SQLcommand = null;

    if (info == null) {
      LOGGER.error("LorratecSQL.updateElementStatus: info may not be Null");
      return updatedRows;
    }

    ResultSet rs = null;
    String docIList = "";

    Hashtable<Integer, String> elementsStatus = new Hashtable<>();
    try {
      Vector<String> elIds = info.getElIds();

      SQLcommand = "SELECT docI, MMel.elI, status FROM MMel, JoinDocEl WHERE JoinDocEl.elI=MMel.elI AND (";

      if (info.getSeriesIUID() != null) {
        SQLcommand += "seriesIUID=" + util.Quote(info.getSeriesIUID());
      }

      if (elIds != null && !elIds.isEmpty()) {
        if (info.getSeriesIUID() != null) {
          SQLcommand += " OR ";
        }
        SQLcommand += "elId IN (";
        for (int i = 0; i < elIds.size(); i++) {
          if (i > 0) {
            SQLcommand += ",";
          }
          SQLcommand += util.Quote(elIds.elementAt(i));
        }
        SQLcommand += ")";
      }
      SQLcommand += ");";

      rs = executeQuery(SQLcommand);

      while (rs.next()) {
        if (!docIList.isEmpty()) {
          docIList += ",";
        }
        docIList += rs.getString("docI");
        elementsStatus.put(rs.getInt("elI"), rs.getString("status"));
      }
      //build the new status
      Enumeration<Integer> enumeration = elementsStatus.keys();
      while (enumeration.hasMoreElements()) {
        Integer elI = enumeration.nextElement();
        String status = elementsStatus.get(elI);
        if (info.getUpdate() != null && !info.getUpdate().isEmpty()) {
          status = basicElHeader.updateStatus(status, info.getUpdate());
        }
        if (info.getRemove() != null && !info.getRemove().isEmpty()) {
          status = basicElHeader.removeStatus(status, info.getRemove());
        }
        elementsStatus.put(elI, status);
      }
    } catch (Throwable t) {
      LOGGER.error("for [" + info + "], sql=[" + SQLcommand + "]", t);
      return updatedRows;
    }
    //update the status
    try {
      if (elementsStatus.isEmpty()) {
        return 0;
      }
      SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
      Vector<String> updates = new Vector<>();
      Enumeration<Integer> enumeration = elementsStatus.keys();
      while (enumeration.hasMoreElements()) {
        Integer elI = enumeration.nextElement();
        String status = elementsStatus.get(elI);
        updates.addElement("UPDATE MMel SET status=" + util.Quote(status) + " WHERE elI=" + elI + ";");

        try {
          if (searchEngineExtension != null) {
            List<Integer> elIs = new ArrayList<>();
            elIs.add(elI);
            searchEngineExtension.updateStatus(elIs, null, status, this);
          }
        } catch (Exception e) {
          LOGGER.error("Impossible to update element status in the SearchEngine", e);
        }
      }
      updates.addElement("UPDATE MMdoc SET lastModifDate='" + util.getStringFromCalendar(Calendar.getInstance(), 0) + "' WHERE docI IN (" + docIList + ");");
      for (int i = 0; i < updates.size(); i++) {
        SQLcommand = updates.elementAt(i);
        executeUpdate(SQLcommand);
      }
      LOGGER.info("LorratecSQL.updateElementStatus: " + info.getPatientName() + ": " + (updates.size() - 1) + " elements updated");
      updatedRows = updates.size() - 1;
    } catch (Throwable t) {
      LOGGER.error("for [" + info + "], sql=[" + SQLcommand + "]", t);
      return updatedRows;
    }
    return updatedRows;
  }

  public void updateReportStatus(List<Integer> elIs, int status, ReportDoctor doctor, String comment, PathologyInformation pathology, Calendar reportDate) throws NoDBconnectionException, LorratecDBException {
    if (elIs == null || elIs.isEmpty()) {
      return;
    }
    try {
      String performingName = computePerformingPhysicianFromReportDoctor(doctor);

      //building the command and update the parent
      String SQLcommand = "UPDATE MMel SET reportStatus=" + status;
      //repComI
      int repComI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_ReportComment", "repComI", "reportComment", comment == null ? "" : comment);
      if (repComI >= 0) {
        SQLcommand += ", repComI=" + repComI;
      }
      SQLcommand += ", reportDate=" + util.Quote(util.getStringFromCalendar(reportDate == null ? Calendar.getInstance() : reportDate, 1)) + ", reportDoctor=" + util.Quote(doctor != null && doctor.getName() != null ? doctor.getName() : "");

      if (!performingName.isEmpty() && status != 4 && status != 5 && status != 2) {
        int perfPhysI = LorratecSqlHelper.getFieldIForMMelSubTable(this, "MM_perfPhys", "perfPhysI", "performingPhysician", performingName);
        if (perfPhysI >= 0) {
          SQLcommand += ", perfPhysI=" + perfPhysI;
        }
      }

      SQLcommand += ", pathology=" + util.Quote(pathology == null ? "" : pathology.getUniqueId()) +
              " WHERE elI IN (" + LorratecSqlHelper.vectorToString(elIs) + ");";

      int modifiedRows = executeUpdate(SQLcommand);
      LOGGER.info("updateReportStatus: Number of modified rows:" + modifiedRows);

      try {
        SearchEngineExtension searchEngineExtension = ExtensionManager.getSearchEngineExtension();
        if (searchEngineExtension != null) {
          searchEngineExtension.updateReportStatus(elIs, status, doctor != null && doctor.getName() != null ? doctor.getName() : "", comment, pathology == null ? "" : pathology.getUniqueId(), reportDate == null ? Calendar.getInstance() : reportDate);
        }
      } catch (Exception e) {
        LOGGER.error("Impossible to update the report status in the SearchEngine", e);
      }
    } catch (SQLException e) {
      throw new LorratecDBException(e.getMessage(), e);
    }
  }

  private String computePerformingPhysicianFromReportDoctor(ReportDoctor doctor) {
    String performingName = "";
    if (doctor != null) {
      performingName = doctor.getPerformingName();
      if (performingName == null || performingName.isEmpty()) {
        performingName = doctor.getName() != null ? doctor.getName() : "";
      }
    }
    return performingName;
  }
}
