/*
 * Builds SQL SELECT strings that find studies, their elements and report status by a configurable
 * study key, without running any query. Each generator turns its input into an
 * ElMM.StudyIdentifier and reads that identifier's parsed list of key properties. For each
 * property, getListOfConcernedTables chooses the Patient and personIdentifier joins and
 * getListOfCriteriaMMel produces the matching WHERE conditions. Queries on tempUpdateReportStatus
 * use their own criteria builder with no joins. Any property name outside the recognised set makes
 * the builders throw InvalidParameterException, so no SQL is returned.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.routingDm.UpdateReportStatusInfo;

/**
 * Class with the methods to retrieve studies from the database.
 */
public final class StudyIdentifierDAO {

    /**
     * The generators use this logger only for debug output of the SQL they build.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Table and column names are combined as Table.column when criteria are built, so they must
     * match the database schema exactly.
     */
    private static final String TABLE_MMEL = "MMel";
    private static final String TABLE_PATIENT = "Patient";
    private static final String TABLE_PID = "personIdentifier";
    private static final String FIELD_EXAM_INDEX = "examIndex";
    private static final String FIELD_PID_VALUE = "value";
    private static final String FIELD_PID_ISSUER_OID = "issuerOid";
    private static final String FIELD_PATIENT_NAME = "name";
    private static final String FIELD_STUDY_IUID = "studyIUID";
    private static final String FIELD_ACQ_DATE = "acquisitionDate";
    private static final String FIELD_PATIENT_BIRTH_DATE = "birthdate";
    private static final String FIELD_TURS_EXAM_INDEX = "examIndex";
    private static final String FIELD_TURS_ACQUISITION_DATE = "acquisitionDate";
    private static final String FIELD_TURS_STUDY_IUID = "studyIUID";

    /**
     * Every member is static, and the private constructor stops instances being created.
     */
    private StudyIdentifierDAO() { /* hidden */ }

    /**
     * Thrown when a property from the parsed study key is not in a switch's recognised set.
     */
    public static class InvalidParameterException extends Exception {

        public InvalidParameterException() { /* default constructor */ }

        public InvalidParameterException(String property) {
            // The message shows the configured identification.study.key value, or the shown
            // default study.patient.patientKey,study.examIndex when it is not set.
            super("Invalid property [" + property + "] in variable identification.study.key=["
                    + thisLorratecApplication.getProperties("identification.study.key", "study.patient.patientKey,study.examIndex"));
        }

    }


    /**
     * Selects each JoinDocEl document row with its MMel element's report fields for the study
     * described by the report-status info, ordered by docI.
     */
    public static String generateSqlSelectForUpdateReportStatus(UpdateReportStatusInfo ursi) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        // The identifier holds the patient, exam index, acquisition date and study UID that the
        // criteria builders read.
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(ursi.getPatient(),
                                                                        ursi.getExamIndex(),
                                                                        ursi.getAcqDate(),
                                                                        ursi.getStudyInstanceUid());
        // Any unknown property throws here, before any SQL text is appended.
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT JoinDocEl.docI, MMel.elI, MMel.reportStatus, MMel.reportDoctor, MMel.reportDate ");
        sb.append("FROM JoinDocEl LEFT JOIN MMel ON JoinDocEl.elI=MMel.elI ");
        // The joins must be appended before appendWhere, because the WHERE criteria refer to
        // Patient and personIdentifier columns.
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        sb.append("ORDER BY JoinDocEl.docI;");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Same query as generateSqlSelectForUpdateReportStatus, but it keeps only elements whose
     * reportStatus is 3.
     */
    public static String generateSqlSelectForCheckUpdateReportStatus(UpdateReportStatusInfo ursi) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(ursi.getPatient(),
                                                                        ursi.getExamIndex(),
                                                                        ursi.getAcqDate(),
                                                                        ursi.getStudyInstanceUid());
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT JoinDocEl.docI, MMel.elI, MMel.reportStatus, MMel.reportDoctor, MMel.reportDate ");
        sb.append("FROM JoinDocEl LEFT JOIN MMel ON JoinDocEl.elI=MMel.elI ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        // This condition is appended after the study criteria. appendWhere ends its output with a
        // space, so the text joins correctly.
        sb.append(" AND MMel.reportStatus=3 ");
        sb.append("ORDER BY JoinDocEl.docI;");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Reads the report fields, including the comment text joined from MM_ReportComment, of the
     * study's elements. It leaves out the elements listed in createdElIs.
     */
    public static String generateSqlSelectForUpdateReportStatusOfNewDoc(ElMM el, List<Integer> createdElIs) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(el);
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT MMel.elI, MMel.elId, MMel.reportStatus, MMel.reportDoctor, MM_ReportComment.reportComment, MMel.reportDate, MMel.pathology ");
        sb.append("FROM MMel LEFT JOIN MM_ReportComment ON MMel.repComI=MM_ReportComment.repComI ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        // A null list adds no exclusion. Otherwise the elI values rendered by
        // LorratecSqlHelper.vectorToString form the NOT IN list.
        if (createdElIs != null) {
            sb.append(" AND MMel.elI NOT IN (").append(LorratecSqlHelper.vectorToString(createdElIs)).append(")");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Joins all study criteria with AND after a single WHERE. When there are no criteria it adds
     * nothing, and the query then matches every row.
     */
    private static void appendWhere(StringBuilder sb, ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        List<String> whereClauses = getListOfCriteriaMMel(studyIdentifier);
        if (!whereClauses.isEmpty()) {
            sb.append("WHERE ");
            for (String clause : whereClauses) {
                sb.append(clause).append(" AND ");
            }
            // Removes the final "AND " but keeps its leading space. For example, criteria a and b
            // give "WHERE a AND b AND ", which becomes "WHERE a AND b ", so a following ORDER BY
            // still has its space.
            sb.delete(sb.length() - 4, sb.length());
        }
    }


    /**
     * Adds LEFT JOINs on patientI only for the tables the key needs. MMel is already in every FROM
     * clause, so it is never joined here.
     */
    private static void appendFromPatient(StringBuilder sb, List<String> tables) {
        if (tables.contains(TABLE_PATIENT)) {
            sb.append("LEFT JOIN " + TABLE_PATIENT + " USING(patientI) ");
            // The personIdentifier join is nested under the Patient check.
            // getListOfConcernedTables always adds Patient whenever it adds personIdentifier, so
            // this order always holds.
            if (tables.contains(TABLE_PID)) {
                sb.append("LEFT JOIN " + TABLE_PID + " USING (patientI) ");
            }
        }
    }


    /**
     * Lists the distinct modality values found among the study's MMel rows.
     */
    public static String generateSqlSelectForModalitiesOfStudy(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT DISTINCT modality ");
        sb.append("FROM MMel ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Selects the elI of every MMel row that matches the study.
     */
    public static String generateSqlSelectForSelectElIFromStudy(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT MMel.elI ");
        sb.append("FROM MMel ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        sb.append(";");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Same as the elI query, but it returns the elID column.
     */
    public static String generateSqlSelectForSelectElIDFromStudy(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT MMel.elID ");
        sb.append("FROM MMel ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        sb.append(";");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }

    /**
     * Generate the select for updateReportStatus in tempUpdateReportStatus table.
     * The criteria depend on the value of the variable 'identification.study.key'
     *
     * @param info UpdateReportStatusInfo
     * @return select
     * @throws InvalidParameterException
     */
    public static String generateSqlSelectForTempUpdateReportStatus(UpdateReportStatusInfo info) throws InvalidParameterException {
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(info.getPatient(), info.getExamIndex(), info.getAcqDate(), info.getStudyInstanceUid());
        return generateSqlSelectForTempUpdateReportStatus(studyIdentifier);
    }

    /**
     * Generate the select for updateReportStatus in tempUpdateReportStatus table.
     * The criteria depend on the value of the variable 'identification.study.key'
     *
     * @param el ElMM
     * @return select
     * @throws InvalidParameterException
     */
    public static String generateSqlSelectForTempUpdateReportStatus(ElMM el) throws InvalidParameterException {
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier(el);
        return generateSqlSelectForTempUpdateReportStatus(studyIdentifier);
    }

    /**
     * Generate the select for updateReportStatus in tempUpdateReportStatus table.
     * The criteria depend on the value of the variable 'identification.study.key'
     *
     * @param studyIdentifier ElMM.StudyIdentifier
     * @return select
     * @throws InvalidParameterException
     */
    static String generateSqlSelectForTempUpdateReportStatus(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM tempUpdateReportStatus ");
        // Only tempUpdateReportStatus is read, so no joins are needed and the criteria use column
        // names without a table prefix.
        List<String> whereClauses = getListOfCriteriaTempUpdateReportStatus(studyIdentifier);
        if (!whereClauses.isEmpty()) {
            sb.append("WHERE ");
            for (String clause : whereClauses) {
                sb.append(clause).append(" AND ");
            }
            // Removes the trailing "AND " in the same way as appendWhere, so the ";" follows a
            // space.
            sb.delete(sb.length() - 4, sb.length());
        }
        sb.append(";");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Returns each distinct seriesIUID among the study's MMel rows.
     */
    public static String generateSqlSelectForGetSeriesUidFromStudy(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        List<String> tables = getListOfConcernedTables(studyIdentifier);
        sb.append("SELECT DISTINCT MMel.seriesIUID ");
        sb.append("FROM MMel ");
        appendFromPatient(sb, tables);
        appendWhere(sb, studyIdentifier);
        sb.append(";");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sql = " + sb);
        }
        return sb.toString();
    }


    /**
     * Maps each key property to the tables it needs. Property names are matched without regard to
     * case, and a table appears at most once in the list. With the default key,
     * study.patient.patientKey adds Patient and personIdentifier and study.examIndex adds MMel,
     * giving [Patient, personIdentifier, MMel].
     */
    static List<String> getListOfConcernedTables(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        List<String> tables = new ArrayList<>();
        for (String property : studyIdentifier.getResultOfParsedConfigurationVariable()) {
            switch (property.toLowerCase()) {
                case "patient.name":
                case "patientname":
                case "study.patient.name":
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                    if (!tables.contains(TABLE_PATIENT)) {
                        tables.add(TABLE_PATIENT);
                    }
                    break;
                case "patient.id":
                case "patientid":
                case "study.patient.id":
                case "patient.otherpatientid":
                case "otherpatientid":
                case "study.patient.otherpatientid":
                // The patient key needs personIdentifier as well as Patient, like the patient id
                // properties.
                case "study.patient.patientkey":
                    if (!tables.contains(TABLE_PATIENT)) {
                        tables.add(TABLE_PATIENT);
                    }
                    if (!tables.contains(TABLE_PID)) {
                        tables.add(TABLE_PID);
                    }
                    break;
                case "study.acquisitiondate":
                case "acquisitiondate":
                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                case "examindex":
                case "study.examindex":
                case "studyinstanceuid":
                case "study.studyiuid":
                    if (!tables.contains(TABLE_MMEL)) {
                        tables.add(TABLE_MMEL);
                    }
                    break;
                default:
                    // Any other name stops the whole build, even if earlier properties were valid.
                    throw new InvalidParameterException(property);
            }
        }
        return tables;
    }


    /**
     * Returns the qualified column names that each key property refers to, in property order. Two
     * properties that name the same column both add it, so the list can contain duplicates.
     */
    static List<String> getListOfClassicalDbFields(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        List<String> fields = new ArrayList<>();
        for (String property : studyIdentifier.getResultOfParsedConfigurationVariable()) {
            switch (property.toLowerCase()) {
                case "patientid":
                case "patient.id":
                case "study.patient.id":
                case "otherpatientid":
                case "patient.otherpatientid":
                case "study.patient.otherpatientid":
                    // An identifier is matched on its value and its issuer together, so both
                    // columns are listed.
                    fields.add("personIdentifier.value");
                    fields.add("personIdentifier.issuerOid");
                    break;
                case "patient.name":
                case "patientname":
                case "study.patient.name":
                    fields.add("Patient.name");
                    break;
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                    fields.add("Patient.birthdate");
                    break;
                case "study.acquisitiondate":
                case "acquisitiondate":
                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                    fields.add("MMel.acquisitionDate");
                    break;
                case "examindex":
                case "study.examindex":
                    fields.add("MMel.examIndex");
                    break;
                case "studyinstanceuid":
                case "study.studyiuid":
                    fields.add("MMel.studyIUID");
                    break;
                case "study.patient.patientkey":
                    // The patient key stands for whatever columns PatientIdentifierDAO gives for
                    // it.
                    fields.addAll(PatientIdentifierDAO.getListOfClassicalDbFields());
                    break;
                default:
                    throw new InvalidParameterException(property);
            }
        }
        return fields;
    }


    /**
     * Produces one or more SQL conditions for each key property, in property order. For some
     * properties a null value adds no condition, and for others it becomes a comparison with ''.
     */
    private static List<String> getListOfCriteriaMMel(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        List<String> criteria = new ArrayList<>();
        for (String property : studyIdentifier.getResultOfParsedConfigurationVariable()) {
            List<String> patientKeyCriteria;
            StringBuilder sb;
            switch (property.toLowerCase()) {
                case "patient.id":
                case "patientid":
                case "study.patient.id":
                    // Using Issuer OID rather than Assigning authority ID
                    String patientId = studyIdentifier.getPatientId();
                    // A null patient id compares value with '', so the condition still takes part
                    // in the match.
                    criteria.add(TABLE_PID + "." + FIELD_PID_VALUE + "=" + (patientId == null ? "''" : util_2.Quote(patientId)));
                    // The local issuer's OID is paired with the patient id, and the global
                    // issuer's OID with the other patient id, so the same value under a different
                    // issuer does not match.
                    criteria.add(TABLE_PID + "." + FIELD_PID_ISSUER_OID + "=" + util_2.Quote(IssuerManager.getInstance().getLocal().oid));
                    break;
                case "patient.otherpatientid":
                case "otherpatientid":
                case "study.patient.otherpatientid":
                    // Using Issuer OID rather than Assigning authority ID
                    String otherPatientId = studyIdentifier.getPatientGlobalId();
                    criteria.add(TABLE_PID + "." + FIELD_PID_VALUE + "=" + (otherPatientId == null ? "''" : util_2.Quote(otherPatientId)));
                    criteria.add(TABLE_PID + "." + FIELD_PID_ISSUER_OID + "=" + util_2.Quote(IssuerManager.getInstance().getGlobal().oid));
                    break;
                case "patient.name":
                case "patientname":
                case "study.patient.name":
                    String patientName = studyIdentifier.getPatientName();
                    // No "=" is added before the quoteAndWildcardName result, so that helper
                    // supplies the comparison operator. A null name becomes "= ''".
                    criteria.add(TABLE_PATIENT + "." + FIELD_PATIENT_NAME + " " + (patientName == null ? "= ''" : util_2.quoteAndWildcardName(patientName)));
                    break;
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                    Calendar birthDate = studyIdentifier.getPatientBirthDate();
                    // When the birth date is null no condition is added, so birth date does not
                    // restrict the match. TO_DAYS compares only the day part of both dates.
                    if (birthDate != null)
                        criteria.add("TO_DAYS(" + TABLE_PATIENT + "." + FIELD_PATIENT_BIRTH_DATE + ")=" + "TO_DAYS(" + util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 1)) + ")");
                    break;
                case "study.acquisitiondate":
                case "acquisitiondate":
                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                    Calendar acqDate = studyIdentifier.getAcqDate();
                    if (acqDate != null)
                        criteria.add("TO_DAYS(" + TABLE_MMEL + "." + FIELD_ACQ_DATE + ")=" + "TO_DAYS(" + util_2.Quote(util_2.getStringFromDateCalendar(acqDate, 1)) + ")");
                    break;
                case "examindex":
                case "study.examindex":
                    String examIndexG = studyIdentifier.getExamIndexGeneric();
                    String examIndex = studyIdentifier.getExamIndex();
                    // An exact match is used only when the exam index equals its generic form.
                    // Otherwise it becomes a prefix match; for example, examIndex "A12" gives
                    // examIndex LIKE with the quoted "A12%". getExamIndex must not be null here,
                    // because equals is called on it.
                    if (examIndex.equals(examIndexG))
                        criteria.add(TABLE_MMEL + "." + FIELD_EXAM_INDEX + "=" + util_2.Quote(examIndex));
                    else
                        criteria.add(TABLE_MMEL + "." + FIELD_EXAM_INDEX + " LIKE " + util_2.Quote(examIndex + "%"));
                    break;
                case "studyinstanceuid":
                case "study.studyiuid":
                    String studyInstanceUid = studyIdentifier.getStudyInstanceUid();
                    if (studyInstanceUid != null)
                        criteria.add(TABLE_MMEL + "." + FIELD_STUDY_IUID + "=" + util_2.Quote(studyInstanceUid));
                    break;
                case "study.patient.patientkey":
                    // The patient-key conditions are wrapped in parentheses and joined with AND,
                    // so they form one entry among the outer criteria.
                    patientKeyCriteria = PatientIdentifierDAO.getCriteriaForPatientKey(studyIdentifier.getPatient());
                    sb = new StringBuilder();
                    sb.append("(");
                    for (String criterion : patientKeyCriteria) {
                        sb.append(criterion).append(" AND ");
                    }
                    // Removes the trailing "AND " before the closing parenthesis. For example, "(x
                    // AND y AND " becomes "(x AND y )".
                    sb.delete(sb.length() - 4, sb.length());
                    criteria.add(sb.append(")").toString());
                    break;
                default:
                    throw new InvalidParameterException(property);
            }
        }
        return criteria;
    }

    /**
     * Generate a part of the WHERE clause of a select for updateReportStatus in tempUpdateReportStatus table.
     *
     * @param studyIdentifier ElMM.StudyIdentifier
     * @return part of WHERE clause
     * @throws InvalidParameterException
     */
    private static List<String> getListOfCriteriaTempUpdateReportStatus(ElMM.StudyIdentifier studyIdentifier) throws InvalidParameterException {
        List<String> criteria = new ArrayList<>();
        // Builds criteria only from study-level fields on tempUpdateReportStatus. With the default
        // key, study.patient.patientKey is skipped and study.examIndex gives a single examIndex
        // condition.
        for (String property : studyIdentifier.getResultOfParsedConfigurationVariable()) {
            switch (property.toLowerCase()) {
                case "study.acquisitiondate":
                case "acquisitiondate":
                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                    Calendar acqDate = studyIdentifier.getAcqDate();
                    if (acqDate != null) {
                        // The column is unqualified because tempUpdateReportStatus is the only
                        // table in the FROM clause.
                        criteria.add("TO_DAYS(" + FIELD_ACQ_DATE + ")=" + "TO_DAYS(" + util_2.Quote(util_2.getStringFromDateCalendar(acqDate, 1)) + ")");
                    }
                    break;
                case "examindex":
                case "study.examindex":
                    String examIndexG = studyIdentifier.getExamIndexGeneric();
                    String examIndex = studyIdentifier.getExamIndex();
                    if (examIndex.equals(examIndexG))
                        criteria.add(FIELD_EXAM_INDEX + "=" + util_2.Quote(examIndex));
                    else
                        criteria.add(FIELD_EXAM_INDEX + " LIKE " + util_2.Quote(examIndex + "%"));
                    break;
                case "studyinstanceuid":
                case "study.studyiuid":
                    String studyInstanceUid = studyIdentifier.getStudyInstanceUid();
                    if (studyInstanceUid != null)
                        criteria.add(FIELD_STUDY_IUID + "=" + util_2.Quote(studyInstanceUid));
                    break;
                case "study.patient.patientkey":
                case "patient.id":
                case "patientid":
                case "study.patient.id":
                case "patient.otherpatientid":
                case "otherpatientid":
                case "study.patient.otherpatientid":
                case "patient.name":
                case "patientname":
                case "study.patient.name":
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                    // Patient properties are known but add no condition here. They are only logged
                    // at debug level, so they do not throw.
                    LOGGER.debug("Deprecated criteria {}", property.toLowerCase());
                    break;
                default:
                    throw new InvalidParameterException(property);
            }
        }
        return criteria;
    }

}
