package lorratec.db;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserRole;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

/**
 * Database access for patients, elements, documents, icons and internal counters. Every query
 * method turns a lost connection into NoDBconnectionException and any other failure into
 * LorratecDBException whose message holds the failing SQL text.
 */
public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // VIP STATUS
    public void updatePatientVipStatus(Patient pat, boolean newVipStatus) throws LorratecDBException, NoDBconnectionException {
        // A null patient is a silent no-op. The patientI is resolved first, because the fallback
        // WHERE clause and the MMdoc touch below both depend on it.
        if (pat == null) return;
        int patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, pat);
        String sql = null;
        try {
            sql = "UPDATE Patient LEFT JOIN PersonIdentifier USING (patientI) SET ";
            sql += "vipStatus=" + (newVipStatus ? "1" : "0");
            // When both the name and the primary identifier are known, every Patient row that
            // matches them under the local issuer is updated, and not only the row with this
            // patientI.
            if ((pat.getPrimaryIdentifierValue() != null) && (pat.getName() != null)) {
                sql = sql + " WHERE name=" + util_2.Quote(pat.getName()) + " AND value = " + util_2.Quote(pat.getPrimaryIdentifierValue()) + " AND issuerOid=" + util_2.Quote(IssuerManager.getInstance().getLocal().oid) + ";";
            } else {
                sql = sql + " WHERE patientI=" + patientI + ";";
            }
            executeUpdate(sql);

            String listOfDocI = "";
            String listOfElI = "";

            // The ids are accumulated as "1,2,3,". The trailing comma is stripped before the IN
            // list is built, and a length above 1 means at least one row was found.
            ResultSet rs = executeQuery("SELECT docI,MMel.elI FROM joinDocEl, MMel WHERE joinDocEl.elI=MMel.elI AND patientI=" + patientI + ";");
            while (rs.next()) {
                listOfDocI += rs.getInt("docI") + ",";
                listOfElI += rs.getInt("elI") + ",";
            }

            if (listOfDocI.length() > 1) {
                // Touching lastModifDate on the patient's documents marks them as changed after
                // the VIP update.
                executeUpdate("UPDATE MMdoc SET lastModifDate=NOW() WHERE docI in (" + listOfDocI.substring(0, listOfDocI.length() - 1) + ");");
            }

            try {
                Calendar date = Calendar.getInstance();
                LOGGER.info(util_2.getStringFromCalendar(date, 1) + " - [" + pat.getName() + "] [vip status set to " + newVipStatus + "]");
            } catch (Throwable t) {
                LOGGER.error("Error while logging report status", t);
            }


            // When the patient has any element, every user's last-document date is moved to now.
            if ((listOfElI != null) && (listOfElI.length() > 1)) {
                Date now = Calendar.getInstance().getTime();
                for (UserParam param : Users.getUsersParams())
                    param.setLastDocDate(now);
            }

            if (pat != null) {
                // Audit failures are logged and swallowed so that they never undo or fail the
                // database update.
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder().
                            withPatientInformation(pat.getPrimaryIdentifierValue(), pat.getName(), "Modification of the Vip status to : " + newVipStatus)
                            .withAuditorEventType(AuditorEventType.AUDIT_VIP_PATIENT);
                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]");
        }

    }


    public Vector<Integer> getElIFromPatientI(int patientI) throws LorratecDBException, NoDBconnectionException {
        // Non-positive indexes return null, not an empty vector. Callers must handle both cases.
        if (patientI <= 0) return null;
        String sql = null;
        ResultSet rs = null;
        Vector<Integer> result = new Vector<Integer>();
        try {
            sql = "SELECT elI FROM MMEL WHERE patientI=" + patientI + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.addElement(rs.getInt("elI"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getElIFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }

    @Override
    public Map<String, Integer> getElIsOfElIds(List<String> elIds) throws LorratecDBException, NoDBconnectionException {
        Map<String, Integer> returnValues = new HashMap<>();
        String sql = null;
        ResultSet rs = null;
        try {
            List<String> quotedElIds = new ArrayList<String>();
            for (String elId : elIds) {
                quotedElIds.add(util_2.Quote(elId));
            }
            // An empty input produces "IN ('')" instead of "IN ()", which would be invalid SQL.
            // Any elId missing from MMEL is simply absent from the returned map.
            sql = "SELECT elI, elId FROM MMEL WHERE elId in (" + (quotedElIds.isEmpty() ? "''" : StringUtilities.concatenateStrings(quotedElIds, ",")) + ");";
            rs = executeQuery(sql);
            while (rs.next()) {
                int elI = rs.getInt("elI");
                String elId = rs.getString("elId");
                returnValues.put(elId, elI);
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.getElIsOfElIds : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getElIsOfElIds: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.getElIsOfElIds: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return returnValues;
    }

    public List<String> getDocIdsFromPatientI(int patientI) throws LorratecDBException, NoDBconnectionException {
        // As in getElIFromPatientI, a non-positive patientI returns null.
        if (patientI <= 0) return null;
        String sql = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            sql = "SELECT docId FROM MMDoc, joinDocEl, MMel WHERE joindocel.docI=MMdoc.docI and joindocel.eli=mmel.eli AND patientI=" + patientI + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.add(rs.getString("docId"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : " + e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "LorratecSQL.getDocIsFromPatientI: Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("LorratecSQL.getDocIsFromPatientI: Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }


    public List<String> getDocIdsFromExamIndex(String examIndex) throws LorratecDBException, NoDBconnectionException {
        String sql = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            sql = "SELECT docId FROM MMDoc, joinDocEl, MMel WHERE joindocel.docI=MMdoc.docI and joindocel.eli=mmel.eli AND mmel.examIndex=" + util_2.Quote(examIndex) + ";";
            rs = executeQuery(sql);
            while (rs.next()) {
                result.add(rs.getString("docId"));
            }
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException(e.getMessage(), e);
        } catch (Throwable te) {
            SQLerror(te, "Error in sending to the database the command [" + sql + "]", false);
            throw new LorratecDBException("Error in sending to the database the command [" + sql + "]");
        } finally {
            try {
                rs.close();
            } catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
            }
        }
        return result;
    }


    /**
     * Read the counter tables, and if the high value set in the counter tables is wrong, set it above the highest stored value
     */
    void updateNextCounters() throws Exception {
        String sql = null;
        try {
            // All counter sources and InternalCounter are write-locked together so that no insert
            // can take a new index between reading a MAX and writing the counter. The finally
            // block always releases the lock, even when a step throws.
            lockLorratecSQL("LOCK TABLES InternalCounter WRITE, MMdoc WRITE, MMel WRITE, JoinDocEl WRITE, ElUserAccess WRITE, Patient WRITE, User WRITE, Entity WRITE, Labels WRITE;", "LorratecSQL.updateNextCounters");
            try {
                // Each counter is repaired in its own try block, so a failure on one counter is
                // logged and the remaining counters are still checked.
                sql = "SELECT MAX(docI) FROM MMdoc;";
                ResultSet rs = executeQuery(sql);
                int maxDocI = 0;
                if (rs.next())
                    maxDocI = rs.getInt(1);

                // JoinDocEl can reference a docI that MMdoc no longer holds, so the larger of the
                // two maxima is used. For example, MMdoc max 40 and JoinDocEl max 42 give nextDocI
                // = 43.
                sql = "SELECT MAX(docI) FROM JoinDocEl;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxDocI))
                    maxDocI = rs.getInt(1);

                // An empty table yields MAX = NULL, which getInt reads as 0, so the counter is
                // left unchanged rather than being reset to 1.
                if (maxDocI > 0) {
                    sql = "UPDATE InternalCounter SET nextDocI=" + (maxDocI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }

            try {
                sql = "SELECT MAX(elI) FROM MMel;";
                ResultSet rs = executeQuery(sql);
                int maxElI = 0;
                if (rs.next())
                    maxElI = rs.getInt(1);

                // The element counter must clear every table that stores an elI, namely MMel,
                // JoinDocEl and ElUserAccess.
                sql = "SELECT MAX(elI) FROM JoinDocEl;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxElI))
                    maxElI = rs.getInt(1);

                sql = "SELECT MAX(elI) FROM ElUserAccess;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxElI))
                    maxElI = rs.getInt(1);

                if (maxElI > 0) {
                    sql = "UPDATE InternalCounter SET nextElI=" + (maxElI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }

            try {
                // The numeric part of a docId is the text that follows the server identifier and
                // one separator character. For example, with identifier "SRV", the docid
                // "X.SRV.123" gives 123. Only docIds that contain this server's identifier are
                // counted.
                String serverIdentifierForDocId = DocMMHelper.getServerIdentifierForDocId(thisLorratecApplication.getProperties("lorratecName"));
                sql = "select MAX(CAST(SUBSTRING(docid, LOCATE('" + serverIdentifierForDocId + "',docid)+length('" + serverIdentifierForDocId + "')+1) AS SIGNED)) AS nextDocID FROM mmdoc WHERE docid LIKE '%" + serverIdentifierForDocId + "%';";
                ResultSet rs = executeQuery(sql);
                int maxDocId = 0;
                if (rs.next())
                    maxDocId = rs.getInt(1);
                sql = "SELECT nextDocId FROM InternalCounter;";
                rs = executeQuery(sql);
                if (rs.next()) {
                    // nextDocId is only ever raised, never lowered. Falling below a stored docId
                    // is reported through the watchdog when it is enabled and otherwise as an
                    // emergency on the console.
                    if (rs.getInt(1) < maxDocId) {
                        String error = "InternalCounter.nextDocId value (" + rs.getInt(1) + ") < a current docId stored in the table (" + maxDocId + ") for generating server [" + serverIdentifierForDocId + "]. Has the server been wrongly reinstalled ????";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "update-counter", error);
                        } else {
                            System_Out_Display.addEmergency(error);
                        }
                        sql = "UPDATE InternalCounter SET nextDocId=" + (maxDocId + 1);
                        executeUpdate(sql);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                // Here MAX + 1 is taken before the test, so an empty Patient table gives i = 1 and
                // nextPatientI is set to 1. This differs from the docI, elI and userI steps, which
                // leave their counters untouched when the table is empty.
                sql = "SELECT MAX(patientI) FROM Patient;";
                ResultSet rs = executeQuery(sql);
                int i = 0;
                if (rs.next())
                    i = rs.getInt(1) + 1;
                if (i > 0) {
                    sql = "UPDATE InternalCounter SET nextPatientI=" + i;
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                sql = "SELECT MAX(userI) FROM User;";
                ResultSet rs = executeQuery(sql);
                int maxUserI = 0;
                if (rs.next()) maxUserI = rs.getInt(1);

                sql = "SELECT MAX(userI) FROM ElUserAccess;";
                rs = executeQuery(sql);
                if (rs.next() && (rs.getInt(1) > maxUserI))
                    maxUserI = rs.getInt(1);

                if (maxUserI > 0) {
                    sql = "UPDATE InternalCounter SET nextUserI=" + (maxUserI + 1);
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                // Only the exception text is logged here, without the stack trace.
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.toString());
            }
            try {
                // As with patients, an empty Entity table sets nextEntityI to 1.
                sql = "SELECT MAX(entityI) FROM Entity;";
                ResultSet rs = executeQuery(sql);
                int i = 0;
                if (rs.next()) i = rs.getInt(1) + 1;
                if (i > 0) {
                    sql = "UPDATE InternalCounter SET nextEntityI=" + i;
                    executeUpdate(sql);
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
            try {
                String serverIdentifierForDocId = DocMMHelper.getServerIdentifierForDocId(thisLorratecApplication.getProperties("lorratecName"));
                // This mirrors the docId check for labels but casts to UNSIGNED. A value above the
                // int range can therefore make getInt fail, in which case the error is caught and
                // logged.
                sql = "select MAX(CAST(SUBSTRING(labelId, LOCATE('" + serverIdentifierForDocId + "',labelId)+length('" + serverIdentifierForDocId + "')+1) AS UNSIGNED)) AS nextlabelId FROM labels WHERE labelId LIKE '%" + serverIdentifierForDocId + "%';";
                ResultSet rs = executeQuery(sql);
                int maxLabelId = 0;
                if (rs.next())
                    maxLabelId = rs.getInt(1);

                sql = "SELECT nextLabelId FROM InternalCounter;";
                rs = executeQuery(sql);
                if (rs.next()) {
                    if (rs.getInt(1) < maxLabelId) {
                        String error = "InternalCounter.nextLabelId value (" + rs.getInt(1) + ") < a current labelId stored in the table (" + maxLabelId + ") for generating server [" + serverIdentifierForDocId + "]. Has the server been wrongly reinstalled ????";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage_check", "update-counter", error);
                        } else {
                            System_Out_Display.addEmergency(error);
                        }
                        sql = "UPDATE InternalCounter SET nextLabelId=" + (maxLabelId + 1);
                        executeUpdate(sql);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("LorratecSQL.updateNextCounters: sql = [" + sql + "], error = " + e.getMessage(), e);
            }
        } finally {
            try {
                unlockLorratecSQL("LorratecSQL.updateNextCounters");
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
        }
    }

    public Vector<String> getIconUrls(Vector<String> docId) throws LorratecDBException, NoDBconnectionException {
        if (docId == null) return null;
        // docIds are sent in IN lists of at most 500 per query. For example, 1200 ids take three
        // queries, with 500, 500 and 200 ids.
        int MAX_NB_ITEMS = 500;
        Vector<String> resp = new Vector<String>();
        for (int pos = 0; pos < docId.size(); pos = pos + MAX_NB_ITEMS) {
            String sql = "SELECT elId, iconUrl FROM MMdoc, JoinDocEl, MMel WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI=MMel.elI AND docId IN (";
            for (int i = pos; i < Math.min(docId.size(), pos + MAX_NB_ITEMS); i++) {
                if (i > pos)
                    sql = sql + ",";
                sql = sql + util_2.Quote((String) docId.elementAt(i));
            }
            sql = sql + ");";
            try {
                ResultSet rs = executeQuery(sql);
                // The result is a flat list of alternating entries: elId, iconUrl, elId, iconUrl,
                // and so on.
                while (rs.next()) {
                    resp.addElement(rs.getString("elId"));
                    resp.addElement(rs.getString("iconUrl"));
                }
            } catch (NoDBconnectionException e) {
                throw new NoDBconnectionException("LorratecSQL.getDocIDList: " + e.getMessage(), e);
            } catch (SQLException e) {
                // An SQL failure in one batch is logged and the loop goes on to the next batch.
                // The returned list may therefore be partial instead of causing an exception.
                SQLerror(e, "LorratecSQL.getDocIDList:Unable to execute the SQL request [" + sql + "]", true);
            }
        }

        return resp;
    }

    /**
     * Get the icon byte array from the db
     *
     * @param dm The document to icon to set
     * @return true if we the icon is set
     */
    public boolean getIcons(DocMM dm) {
        boolean iconAdded = false;

        // Get the real byte array icons
        Vector<String> urls = null;
        try {
            urls = getIconUrls(VectorUtilities.newVector(dm.getId()));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (urls != null) {
            try {
                // urls holds pairs of (elId, iconUrl)
                for (int i = 0; i + 1 < urls.size(); i = i + 2) {
                    String elId = urls.elementAt(i);
                    basicElHeader thisEm = dm.getElement(elId);
                    if ((thisEm != null) && (thisEm instanceof IIconProvider)) {
                        String iconUrl = urls.elementAt(i + 1);
                        byte[] icon = Storage.getIcon(iconUrl);
                        if (icon != null) {
                            ((IIconProvider) thisEm).setIcon(icon);
                            iconAdded = true;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("lorratecSql.getIcons : Error " + e.getMessage(), e);
            }

        }

        return iconAdded;
    }

    /**
     * Helper running an update command on the given instance
     *
     * @param lorratecSQL
     * @param SQLcommand self explainer
     * @throws Exception
     */
    public static void executeUpdate(LorratecSQL lorratecSQL, String SQLcommand) throws Exception {
        lorratecSQL.executeUpdate(SQLcommand);
    }

    /**
     * Thrown when a report status change is refused because the study is older than
     * reportDaysLimit.
     */
    public static class DocumentTooOldException extends IllegalAccessException {

        public DocumentTooOldException(String s) {
            super(s);
        }
    }


    /**
     * Carries the old and new status values for a refused status transition.
     */
    public static class IllegalReportStatusException extends IllegalAccessException {

        public int oldStatus;
        public int newStatus;

        public IllegalReportStatusException(String s, int oldStatus, int newStatus) {
            super(s);
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
        }
    }

    public void checkIfReportStatusUpdatable(UpdateReportStatusInfo info) throws DocumentTooOldException {
        // The check is skipped when the property is missing or not a number. A negative
        // reportDaysLimit turns off the age limit.
        boolean ok = true;
        try {
            int reportDaysLimit = thisLorratecApplication.getIntProperty("reportDaysLimit");
            Calendar limitDate = Calendar.getInstance();
            // For example, a limit of 30 days makes any acquisition date more than 30 days before
            // now count as too old.
            limitDate.add(Calendar.DAY_OF_MONTH, -reportDaysLimit);
            if ((reportDaysLimit >= 0) && (info.getAcqDate() != null) && info.getAcqDate().before(limitDate)) {
                LOGGER.info("ReportStatusChanged: acquisition date is older than the limit");
                boolean userIsAdmin = false;
                try {
                    // If the role lookup fails, the user is treated as a non-administrator, which
                    // blocks the update.
                    userIsAdmin = hasUserAdminRole(info.getUserIdentification(), UserRole.PredefinedRole.ReportStatusAdministrator);
                } catch (Throwable tt) {
                    LOGGER.warn("Impossible to determine if [" + info.getUserIdentification() + "] is admin. Assuming no admin rights", tt);
                }
                if (!userIsAdmin) {
                    LOGGER.info("ReportStatusChanged: user is not allowed to update the report status");
                    ok = false;
                } else {
                    LOGGER.info("ReportStatusChanged: admintrator changes the report status");
                }
            }
        } catch (LorratecProperties.PropertyNumberFormatException | LorratecProperties.NoSuchPropertyException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (!ok) {
            // This is thrown only for an old study changed by a non-administrator.
            throw new DocumentTooOldException("Studies are too old, only the administrator can modify the report status");
        }
    }

}
