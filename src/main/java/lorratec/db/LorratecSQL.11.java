package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.extention.ExtensionManager;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.util.LorratecDBException;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private String mTmsAddress;

    private DatabasePropertiesReader dbConfigReader;

    /**
     * Get the elI from elID
     *
     * @param elIdString String
     * @return Integer
     * @throws LorratecDBException
     */
    @Override
    public Integer getElIFromElId(String elIdString) throws LorratecDBException, NoDBconnectionException {
        // An empty id returns null without querying; a null id throws NullPointerException here,
        // before the try block.
        if (elIdString.isEmpty()) {
            return null;
        }

        String query = null;
        ResultSet rsGetElIFromElId = null;
        try {
            query = "SELECT elI FROM MMEL WHERE elId = " + util_2.Quote(elIdString) + ";";

            rsGetElIFromElId = executeQuery(query);

            if (rsGetElIFromElId.next()) {
                return rsGetElIFromElId.getInt("elI");
            }
        } catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.getElIFromElId : " + e.getMessage(), e);

        } catch (Throwable te) {
            SQLerror(te,
                    "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + query + "]",
                    false);
            throw new LorratecDBException(
                    "LorratecSQL.getElIFromElId: Error in sending to the database the command [" + query + "]", te);
        } finally {
            try {
                // If executeQuery threw, the result set is still null and this close fails; the
                // catch below only logs that, so the original exception still propagates.
                rsGetElIFromElId.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     *
     * @param patientI id of the patient
     * @return Patient
     * @throws LorratecDBException
     */
    @Override
    public Patient getPatient(int patientI) throws LorratecDBException, NoDBconnectionException {
        return LorratecSqlHelper.getPatient(this, patientI);
    }

    public void updateOriginalNbFiles(String elId, int nbFiles) {
        if (elId == null || elId.isEmpty()) {
            return;
        }

        // A negative count is stored as 0, so originalNbFiles is never negative when written from
        // here.
        if (nbFiles < 0) {
            nbFiles = 0;
        }

        try {
            // Failures are logged and swallowed, so callers get no signal that the update did not
            // happen.
            executeUpdate("UPDATE MMel SET originalNbFiles=" + nbFiles + " WHERE elId=" + util_2.Quote(elId) + ";");
        }
        catch (Throwable e) {
            LOGGER.error("Impossible to update originalNbFiles for el " + elId + ": " + e);
        }
    }

    public List<String> getAllMammoDocIdsWithoutIndexnameLinkedToPatient(PersonIdentifiers personIdentifiers) throws NoDBconnectionException, SQLException, LorratecDBException {
        List<String> documentIds = new ArrayList<>();
        List<Patient> patients = findPatientFromHospitalId(personIdentifiers);
        // Joins the ids as a comma-separated list for the IN clause, for example patients 12 and
        // 40 give "12,40". With no matching patient the list is empty and the SQL becomes "in ()".
        String patientIds = patients.stream()
                .map(p -> String.valueOf(p.getPatientI()))
                .collect(Collectors.joining(","));
        // A row qualifies when its modality is MG, CT or CR, its exam type contains BREAST or
        // MAMMO, it has a primary or backup url, and no indexname is set yet.
        String sql = "select distinct mmel.elid from mmel, mm_examtype " +
                " where patientI in (" + patientIds + ") and modality in ('MG','CT','CR') " +
                " and mmel.examtypeI = mm_examtype.examTypeI and (examType like '%BREAST%' or examType like '%MAMMO%')" +
                "and (url != '' or urlBackup != '') and indexname is null;";
        ResultSet rs =  executeQuery(sql);
        while (rs.next()) {
            // The column is read by the qualified label "MMEL.ElID", not by the "elid" name in the
            // select list.
            String documentId = rs.getString("MMEL.ElID");
            documentIds.add(documentId);
        }
        return documentIds;
    }

    public Patient getPatient(String hospitalId, String examIndex)
            throws NoDBconnectionException, LorratecDBException, SQLException {
        String sql = "select DISTINCT Patient.*, PersonIdentifier.* "
                + "from patient LEFT JOIN PersonIdentifier USING (patientI) "
                + "WHERE p.hospitalId =" + util_2.Quote(hospitalId) +  " AND m.examIndex = " + util_2.Quote(examIndex);
        Map<Integer, Patient> patients = new HashMap<>();
        try (ResultSet rsFindPatient = executeQuery(sql, "findPatientFromHospitalId", null)) {
            LorratecSqlHelper.extractPatientsFromResultSet(patients, rsFindPatient, this);
            rsFindPatient.getStatement().close();
        }
        catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.findPatientFromHospitalId : " + e.getMessage(), e);
        }
        catch (Throwable e) {
            // Errors other than a lost connection are reported through SQLerror, and the method
            // then carries on with whatever patients were collected.
            SQLerror(e, "LorratecSQL.findPatientFromHospitalId: impossible to get the patient",
                    false, false);
        }
        if (patients.isEmpty()) {
            return null;
        }
        // The result comes from a HashMap, so when several patients match, which one is returned
        // is not defined by insertion order.
        return patients.values().toArray(new Patient[0])[0];
    }

    public void updateIndexName(String elId, String indexname) {
        // Blank arguments are rejected with an exception, unlike updateOriginalNbFiles, which
        // silently returns on an empty id.
        if (StringUtils.isBlank(elId) || StringUtils.isBlank(indexname)) {
            throw new IllegalArgumentException("elId and indexname must not be null or empty");
        }
        try {
            executeUpdate("UPDATE MMel SET indexname = " + util_2.Quote(indexname) + " WHERE elId = " + util_2.Quote(elId) + ";");
        }
        catch (Exception e) {
            LOGGER.error("Impossible to update indexname for el " + elId, e);
        }
    }

    public void updateMammoClassification(String elId, MammoModality mammoclassification) {
        if (StringUtils.isBlank(elId) || mammoclassification == null) {
            throw new IllegalArgumentException("elId and mammoclassification must not be null or empty");
        }
        try {
            // The classification value is inserted between plain quotes rather than through
            // util_2.Quote, unlike the other values in this class.
            executeUpdate("UPDATE MMel SET mammoclassification = '" + mammoclassification.getValue() +
                    "' WHERE elId = " + util_2.Quote(elId) + ";");
        }
        catch (Exception e) {
            LOGGER.error("Impossible to update mammoclassification for el " + elId, e);
        }
    }

    public String getIndexName(String elId) {
        if (StringUtils.isBlank(elId)) {
            throw new IllegalArgumentException("elId must not be null or empty");
        }
        try {
            String sql = "SELECT indexname FROM MMel WHERE elId = " + util_2.Quote(elId) + ";";
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                return rs.getString("indexname");
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get indexname for el " + elId, e);
        }
        // Null covers three cases: no row for the id, a stored null indexname, and a query that
        // failed and was logged.
        return null;
    }

    public MammoModality getMammoclassification(String elId) {
        if (StringUtils.isBlank(elId)) {
            throw new IllegalArgumentException("elId must not be null or empty");
        }
        try {
            String sql = "SELECT mammoclassification FROM MMel WHERE elId = " + util_2.Quote(elId) + ";";
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                // The stored text is turned back into a MammoModality, and this is the counterpart
                // of updateMammoClassification.
                return MammoModality.get(rs.getString("mammoclassification"));
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get mammoclassification for el " + elId, e);
        }
        return null;
    }

    public int getPatientIdFromName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name cannot be null or empty");
        }
        try {
            String sql = "SELECT patientI FROM Patient WHERE name = " + util_2.Quote(name);
            ResultSet rs = executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        catch (Exception e) {
            LOGGER.error("Impossible to get patient id for name " + name, e);
        }
        // -1 stands for "no patient with this name" and also for a query failure. When several
        // patients share a name, the first row returned is used.
        return -1;
    }

    /**
     * Force the Last Modif date of All POB patient Doc to Now().
     *
     * @param pat The patient for which we really want all the documents which are modified!
     * @throws SQLException
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    @Override
    public void updatePatientLastModifDate(Patient pat) throws SQLException, NoDBconnectionException, LorratecDBException {

        int patientI = pat.getPatientI();

        // A patientI of 0 means the patient has no database id yet, so one is looked up (and
        // updated if needed) before querying its documents.
        if (patientI == 0) {
            patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, pat);
        }

        String listOfDocI = "";
        ResultSet rsNbPatientDocs = executeQuery("SELECT docI FROM joinDocEl, MMel WHERE joinDocEl.elI=MMel.elI AND patientI=" + patientI + ";");
        while (rsNbPatientDocs.next()) {
            listOfDocI += rsNbPatientDocs.getInt("docI") + ",";
        }

        // Each docI is followed by a comma, so a length above 1 means at least one id; substring
        // drops the trailing comma before building the IN list.
        if (listOfDocI.length() > 1) {
            executeUpdate("UPDATE MMdoc SET lastModifDate=NOW() WHERE docI in (" + listOfDocI.substring(0, listOfDocI.length() - 1) + ");");
        }

        // The search engine update runs after the database update and is best effort: its failures
        // are logged and never undo the date change.
        try {
            SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
            if (extension != null) {
                extension.patientUpdate(pat, pat);
            }
        } catch (Exception e) {
            LOGGER.error("Impossible to update patient in the SearchEngine", e);
        }
    }

    public List<ElMM> getElMMsFromSerieInstanceUID(String serieInstanceUID) {
        List<ElMM> results = new ArrayList<>();

        // A blank series UID gives an empty list without touching the database.
        if (StringUtils.isNotBlank(serieInstanceUID)) {
            Map<Integer, DocMM> docHash = new HashMap<>();

            String query = "SELECT docI, docID, lastModifDate, notifiedToEPR, originalDocID " +
                    "FROM MMdoc WHERE docI IN (select docI from joindocel where eli in (select eli from mmel where seriesIUID = " +
                    util_2.Quote(serieInstanceUID) + "));";

            // First pass: collect the MMdoc rows linked to this series, keyed by docI, so
            // extractElMM can attach each element to its document.
            try (ResultSet rs = executeQuery(query)) {
                while (rs.next()) {
                    DocMM doc = new DocMM();
                    doc.setI(rs.getInt("docI"));
                    doc.setId(rs.getString("docID"));
                    doc.setLastModifDate(util_2.getCalendarFromString(rs.getString("lastModifDate"), 0));
                    doc.setContainerTms(mTmsAddress);
                    doc.setnotifiedToEPR(rs.getBoolean("notifiedToEPR"));
                    doc.setOriginalDocId(rs.getString("originalDocID"));
                    // Each document is tagged with this store's TMS address as its container.
                    docHash.put(rs.getInt("docI"), doc);
                }
            }
            catch (NoDBconnectionException | SQLException e) {
                LOGGER.error("Problem while getting docMMs from serieInstanceUID", e);
            }

            StringBuilder sqlPat = new StringBuilder();
            sqlPat.append("SELECT DISTINCT Patient.*, PersonIdentifier.*, MeasureTracker.measureTrackerId \n")
                    .append("FROM MMel LEFT JOIN Patient USING (patientI) LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ")
                    .append("ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL \n")
                    .append("WHERE MMel.seriesIUID = ")
                    .append(util_2.Quote(serieInstanceUID))
                    .append(";");

            Map<Integer, Patient> patients = new HashMap<>();
            // Second pass: load the patients of the series, with their identifiers and non-deleted
            // measure trackers, for extractElMM to resolve.
            try (ResultSet rsPat = executeQuery(sqlPat.toString(), "GetDocHeaders-sqlPat", null)) {
                LorratecSqlHelper.extractPatientsFromResultSet(patients, rsPat, this);
                rsPat.getStatement().close();
            }
            catch (Throwable e) {
                LOGGER.error("Problem while getting ElMMs from serieInstanceUID", e);
            }

            // Third pass: load one row per document/element pair with its lookup texts. Each step
            // catches its own errors, so a failed earlier pass leaves its map empty instead of
            // aborting the method.
            query = "SELECT JoinDocEl.docI, MMel.*, MM_description.description, MM_PerfPhys.performingPhysician, " +
                    "MM_OrdPhys.orderingPhysician, MM_OrdPhys.medicalNumber, MM_ExamType.examType, MM_ExamOrient.examOrientation, " +
                    "MM_seriesDescription.seriesDescription, MM_studyDescription.studyDescription, MM_ReportComment.reportComment, " +
                    "ExternalAccessCode.externalAccessCode " +
                    "FROM JoinDocEl, MMel " +
                    "LEFT JOIN MM_description ON (MMel.descriptionI=MM_description.descriptionI) " +
                    "LEFT JOIN MM_PerfPhys ON (MMel.perfPhysI=MM_PerfPhys.perfPhysI) " +
                    "LEFT JOIN MM_OrdPhys ON (MMel.ordPhysI=MM_OrdPhys.ordPhysI) " +
                    "LEFT JOIN MM_ExamType ON (MMel.examTypeI=MM_ExamType.examTypeI) " +
                    "LEFT JOIN MM_ExamOrient ON (MMel.examOrientI=MM_ExamOrient.examOrientI) " +
                    "LEFT JOIN MM_seriesDescription ON (MMel.seriesDescI=MM_seriesDescription.seriesDescI) " +
                    "LEFT JOIN MM_studyDescription ON (MMel.studyDescI=MM_studyDescription.studyDescI) " +
                    "LEFT JOIN MM_ReportComment ON (MMel.repComI=MM_ReportComment.repComI) " +
                    "LEFT JOIN ExternalAccessCode ON (MMel.studyIUID=ExternalAccessCode.studyIUID) " +
                    "WHERE JoinDocEl.elI=MMel.elI AND MMel.seriesIUID = " + util_2.Quote(serieInstanceUID) + ";";

            try (ResultSet resultSet = executeQuery(query)) {
                while (resultSet.next()) {
                    // A new map is created for each row, so elements are never merged across rows
                    // and every row adds its own ElMM entries to the results.
                    Map<Integer, ElMM> elems = new HashMap<>();
                    extractElMM(docHash, elems, resultSet, new HashMap<>(), patients);

                    // Add elems to the result list
                    results.addAll(elems.values());
                }
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Problem while getting ElMMs from serieInstanceUID", e);
            }
        }

        return results;
    }


    @Override
    public DatabasePropertiesReaderInterface getDatabasePropertiesReader() {
        return this.dbConfigReader;
    }

    public List<String> getPatientMeasureTrackers(Patient patient) throws SQLException, NoDBconnectionException, LorratecDBException {
        // Every tracker row of the patient is returned, including ones that have a deleteDate.
        String sql = "select measureTrackerId from MeasureTracker where patientI = " + util_2.Quote(patient.getPatientI());
        List<String> patientMeasureTrackers = new ArrayList<>();
        ResultSet rs = executeQuery(sql);
        while (rs.next()){
            String patientMeasureTracker = rs.getString("measureTrackerId");
            patientMeasureTrackers.add(patientMeasureTracker);
        }
        return patientMeasureTrackers;
    }

    public void mergePatientsMeasures(List<String> oldPatientMeasureTrackers, Integer newPatientI) throws SQLException, NoDBconnectionException, LorratecDBException {
        StringBuilder oldPatientMeasureTrackersS = new StringBuilder();
        String separator = "";
        // Each tracker is reassigned on its own: ON DUPLICATE KEY moves an existing tracker to the
        // new patient instead of failing, and one failed insert is logged without stopping the
        // rest.
        for (String patientMeasureTracker : oldPatientMeasureTrackers) {
            try {
                StringBuilder sql = new StringBuilder();
                // The id is added to the summary list before the insert runs, so a failed tracker
                // still appears in the logs.
                oldPatientMeasureTrackersS.append(separator);
                oldPatientMeasureTrackersS.append(patientMeasureTracker);
                separator = ",";
                sql.append("INSERT INTO MeasureTracker(measureTrackerId,patientI) VALUES(")
                        .append(util_2.Quote(patientMeasureTracker)).append(",")
                        .append(util_2.Quote(newPatientI))
                        .append(") ")
                        .append("ON DUPLICATE KEY UPDATE ")
                        .append("patientI = ")
                        .append(util_2.Quote(newPatientI));
                executeUpdate(sql.toString());
            }
            catch (Exception e) {
                if(LOGGER.isErrorEnabled()) {
                    LOGGER.error(
                            "Impossible to assign inherited [" + oldPatientMeasureTrackersS.toString() +
                                    "] MeasureTracker(s) to patient " + newPatientI, e);
                }
            }
        }
        // This info line is written even if some inserts failed; those failures show up only in
        // the earlier error lines.
        LOGGER.info("Assigned inherited [" + oldPatientMeasureTrackersS.toString() +
                "] MeasureTracker(s) to patient " + newPatientI);
    }

}
