/*
 * Stores, looks up, changes and purges scheduled worklist entries in a SQL database by building
 * SQL text and running it through the inherited executeQuery, executeUpdate and transaction calls.
 * Each entry is a worklists row tied by patientI to a patient row, which has personidentifier
 * rows, and each entry has one or more worklistFiles rows recording the files it came from.
 * Storing either adds a file to a matching entry, updates that entry, or creates the patient and
 * inserts a new entry. Matching uses accession number or study instance UID, chosen by the
 * worklistIdentification property, narrowed by modality and step ID. Stores, changes and deletions
 * by entry also send audit events.
 */
package lorratec.db;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.CalendarUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.worklist.TmWkDbRequest;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistDiscretionaryData;
import lorratec.worklist.enums.WorklistStatus;

public class LorratecWkDbSql extends AbstractLorratecSQL {
	/**
	 * Logger for the worklist category, used for business events such as found duplicates and
	 * purge progress; failures go to the default LOGGER below.
	 */
	private static final Logger LOGGER_WORKLIST = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Batch size for purging: getWkisToClean cuts the old wkI values into lists of at most this
	 * many, so each IN (...) clause built in deleteListOfWkI holds at most 500 ids, and
	 * deleteWorklistsOlderThan uses the same number to count them.
	 */
	private static int MAX_NB_WK_PER_LIST = 500;
	/**
	 * Set by init only after createConnection succeeds, so it stays null when init fails or when a
	 * connection already existed.
	 */
	private DatabaseWorklistPropertiesReader.WorklistStorageInfo worklistStorageInfo;
	/**
	 * Created and read in init and handed out by getDatabasePropertiesReader; it is null until
	 * init has run.
	 */
	DatabaseWorklistPropertiesReader dbConfigReader;
	/**
	 * Column that holds the discretionary data as one JSON array, written by
	 * serializeDiscretionaryData and read back by deserializeDiscretionaryData.
	 */
	private final static String FIELD_DISCRETIONARY_DATA = "discretionaryData";

	public LorratecWkDbSql(Object parentClass) {
		super(parentClass);
	}

	public LorratecWkDbSql(LorratecDatabaseInterface databaseInterface) {
		super(databaseInterface);
	}

	/**
	 * Builds an instance from the parent object and runs init. Any Throwable, including errors, is
	 * logged and turns into a null return, so callers must check for null before use.
	 */
	public static LorratecWkDbSql initNewLorratecWkDbSQL(Object pParentClass) {
		LorratecWkDbSql lorratecWkDbSql = null;
		try {
			lorratecWkDbSql = new LorratecWkDbSql(pParentClass);
			lorratecWkDbSql.init();
		} catch (Throwable e) {
			LOGGER.error("LorratecWkDbSQL.initNewLorratecWkDbSQL: Enable to start mySQL database access [" + e.toString() + "]", e);
			lorratecWkDbSql = null;
		}
		return lorratecWkDbSql;
	}

	/**
	 * Reads the worklist database properties on every call, but opens a connection only when none
	 * is set yet, filling connectionInfo from the reader first if it is absent. A SQLException
	 * from createConnection is passed to SQLerror. Start and end times are printed to standard
	 * output.
	 */
	public void init() throws LorratecDBException {
		System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecWkDbSQL.init(...)");
		dbConfigReader = new DatabaseWorklistPropertiesReader();
		dbConfigReader.read();
		if (connection == null) {
			if (connectionInfo == null) {
				connectionInfo = dbConfigReader.getConnectionInfo();
			}
			try {
				createConnection();
				// Read only after the connection exists; if createConnection throws, this line is
				// skipped and the field keeps its previous value.
				worklistStorageInfo = dbConfigReader.getWorklistStorageInfo();
			} catch (SQLException e) {
				SQLerror(e, "LorratecSQL.Init: Unable to create the SQL statements", true);
			}
		}
		System.out.println("START " + util_2.getStringHHMMSSmmmFromTimeCalendar(Calendar.getInstance(), 0) + " | LorratecWkDbSQL.init done");
	}

	public DatabaseWorklistPropertiesReader.WorklistStorageInfo getWorklistStorageInfo() {
		return worklistStorageInfo;
	}

	/**
	 * Turns the request into one SELECT (firstIndex -1 means no offset in the LIMIT clause), runs
	 * it and groups the joined rows into worklists. A null request gives null, and so does any
	 * failure, rather than an empty vector. The statement behind the result set is closed in
	 * finally.
	 */
	public Vector<WkObject> getWorklists(TmWkDbRequest request) {
		ResultSet rs = null;
		try {
			String sql = convertTmRequestToSql(request, -1);
			if (sql == null) {
				return null;
			}
			rs = executeQuery(sql);
			return loadWorklistsFromResultSet(rs);
		} catch (Throwable t) {
			LOGGER.error("Impossible to query worklists for TmRequest [" + request + "]", t);
			return null;
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
	}

	/**
	 * The query joins identifiers, so one worklist comes back as several rows, one per identifier.
	 * Rows are grouped by wkI: the first readable row builds the WkObject and every row is fed
	 * into one shared Patient. For example, wkI 7 with two identifiers gives two rows, one
	 * WkObject and one Patient filled twice. The LinkedHashMap keeps the SQL ORDER BY order in the
	 * result.
	 */
	private Vector<WkObject> loadWorklistsFromResultSet(ResultSet rs) throws SQLException {
		Vector<WkObject> result = new Vector<WkObject>();
		Map<Integer, WkObject> worklists = new LinkedHashMap<>();
		Map<Integer, Patient> patients = new HashMap<>();
		IssuerManager issuerManager = IssuerManager.getInstance();
		while (rs.next()) {
			final int wkI = rs.getInt("wkI");
			// When loadWorklist returns null nothing is put, so the next row with the same wkI
			// tries to build the worklist again.
			if (!worklists.containsKey(wkI)) {
				WkObject wko = loadWorklist(rs);
				if (wko != null) {
					worklists.put(wko.getInternalWkI(), wko);
				}
			}
			// The Patient is kept only if extraction from this row succeeds; after a failure the
			// next row for the wkI starts a new Patient.
			if (!patients.containsKey(wkI)) {
				Patient patient = new Patient();
				try {
					loadPatientFromWorklistRequest(issuerManager, patient, rs);
					patients.put(wkI, patient);
				} catch (SQLException sqlException) {
					LOGGER.error("Unable to find some patient information in database for worklist {}: ", wkI, sqlException);
				}
			} else {
				// Later rows of the same wkI are read into the existing Patient, so data spread
				// across the joined rows collects in one object.
				try {
					loadPatientFromWorklistRequest(issuerManager, patients.get(wkI), rs);
				} catch (SQLException sqlException) {
					LOGGER.error("Unable to find some patient information in database for worklist {}: ", wkI, sqlException);
				}
			}
		}
		// A worklist is returned only with a Patient; if extraction failed on all its rows the
		// worklist is logged and dropped.
		for (Map.Entry<Integer, WkObject> entry : worklists.entrySet()) {
			if (!patients.containsKey(entry.getKey())) {
				LOGGER.error("Unable to find patient data for worklist {}", entry.getKey());
				continue;
			}
			WkObject worklist = entry.getValue();
			worklist.setPatient(patients.get(entry.getKey()));
			result.addElement(worklist);
		}
		return result;
	}

	private void loadPatientFromWorklistRequest(IssuerManager issuerManager, Patient patient, ResultSet rs) throws SQLException {
		LorratecSqlHelper.extractPatientInformationFromResultSet(patient, issuerManager, rs);
	}

	/**
	 * Maps the worklist columns of the current row onto a new WkObject without moving the cursor.
	 * A null result set gives null, and any error while reading a column is logged and also gives
	 * null, so one bad row never stops the caller's loop.
	 */
	private WkObject loadWorklist(ResultSet rs) {
		if (rs == null) {
			return null;
		}
		WkObject worklist = new WkObject();
		try {
			@SuppressWarnings("unused")
			String patientI = rs.getString("patientI");
			worklist.setPatientWeight(rs.getString("weight"));
			worklist.setModality(rs.getString("modality"));
			worklist.setAccessionNumber(rs.getString("accessionNumber"));
			worklist.setDescription(rs.getString("description"));
			worklist.setProtocolCode(rs.getString("protocolCode"));
			worklist.setSeriesDescription(rs.getString("seriesDescription"));
			worklist.setExamOrientation(rs.getString("examOrientation"));
			worklist.setExamType(rs.getString("examType"));
			worklist.setPerformingPhysician(rs.getString("performingPhysician"));
			worklist.setSeriesUID(rs.getString("seriesIUID"));
			worklist.setStudyUID(rs.getString("studyIUID"));
			worklist.setSeriesID(rs.getString("scheduledProcedureStepID"));
			// The label is qualified because the joined patient table also has a status column, as
			// createNewPatient shows.
			worklist.setStatus(rs.getString("worklists.status"));
			worklist.setInternalWkI(rs.getInt("wkI"));
			// The file date comes from the date column when the query selected worklistFiles.date,
			// as getTodaysWorklists does, or from the fileDate alias made by
			// convertTmRequestToSql. A query with neither, such as the plain worklists select,
			// leaves the file date unset.
			if (DatabaseUtilities.isColumnPresentInResultSet(rs, "date")) {
				worklist.setFileDate(rs.getString("date"));
			} else if (DatabaseUtilities.isColumnPresentInResultSet(rs, "fileDate")){
					worklist.setFileDate(rs.getString("fileDate"));
			}
			if(DatabaseUtilities.isColumnPresentInResultSet(rs, "fileName")) {
				worklist.setFileName(rs.getString("fileName"));
			}
			// Referring physicians are stored joined with '|' by fillSQLWithWorklist, so they are
			// split back here: "A|B" becomes [A, B].
			worklist.setReferringPhysicians(new Vector<String>(Arrays.asList(StringUtilities.getTokensHE(rs.getString("referringPhysician"), "|"))));
			worklist.setStudyDateAndTime(util_2.getCalendarFromString(rs.getString("studyDateTime"), 0));
			worklist.setAdmissionId(rs.getString("admissionId"));
			worklist.setPatientHeight(rs.getString("height"));
			// Rooms are stored bracketed, such as "[r1][r2]"; unbracketedString turns this into
			// "r1;r2", the reverse of bracketedStrings in fillSQLWithWorklist.
			String rooms = rs.getString("examStationAET");
			rooms = unbracketedString(rooms, ";");
			worklist.setExamStationAET(rooms);
			String discretionaryDataList = rs.getString(FIELD_DISCRETIONARY_DATA);
			// The JSON is parsed only when present; otherwise the WkObject keeps whatever
			// discretionary list it was created with.
			if (StringUtils.isNotEmpty(discretionaryDataList)) {
				worklist.setDiscretionaryDataList(deserializeDiscretionaryData(discretionaryDataList));
			}
			worklist.setReferringPhysicianMedicalNumber(rs.getString("refPhysMedicalNumber"));
			return worklist;
		} catch (Throwable e) {
			LOGGER.error("Impossible to read worklist: " + worklist + " : ", e);
			return null;
		}
	}

	/**
	 * Selects straight from worklists without joining patient data, using the same WHERE clause as
	 * updates and deletions, so it finds exactly the entries those would touch. Rows that fail to
	 * load are skipped. A failed query returns null instead of a list.
	 */
	private List<WkObject> findWorklistsForAccessionNumberOrStudyIUID(WkObject wkoToFind) {
		List<WkObject> result = new ArrayList<WkObject>();
		ResultSet rs = null;
		String sql = "SELECT * from worklists";
		try {
			sql += buildWkoWhereCondition(wkoToFind);
			rs = executeQuery(sql);
			while (rs.next()) {
				WkObject wko = loadWorklist(rs);
				if (wko != null) {
					result.add(wko);
				}
			}
			return result;
		} catch (Throwable e) {
			LOGGER.error("LorratecWkDBSql.findWorklistsForAccessionNumber: impossible to get worklists for accessionNumber: {} studyIUID:  {}",wkoToFind.getAccessionNumber(), wkoToFind.getStudyUID(),e);
			return null;
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
	}

	/**
	 * Returns the patientI as text. An existing patient found by findPatientIAndUpdateIfNeeded is
	 * reused; otherwise a row is inserted with only the fields that are set, its identifiers are
	 * stored, the transaction is committed and an audit event is sent. Any exception after the
	 * insert starts rolls back and is rethrown.
	 */
	private String createNewPatient(Patient patient) throws NoDBconnectionException, SQLException, LorratecDBException {
		boolean correctStatement = false;
		//search if patient exists
		int patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(this, null, patient);
		// A result of 0 means no matching patient, so anything non-zero is the id to reuse.
		if (patientI != 0)
			return String.valueOf(patientI);
		String storePatient = "INSERT INTO Patient SET ";
		if (patient.getName() != null) {
			storePatient += ("name=" + util_2.trimAndQuote(StringUtilities.trimHats(patient.getName())) + ", ");
			correctStatement = true;
		}
		// Birth dates that are not after LorratecSqlHelper.calendar1890 are left out of the
		// insert.
		if (patient.getBirthDate() != null && patient.getBirthDate().after(LorratecSqlHelper.calendar1890)) {
			storePatient += ("birthDate='" + util_2.getStringFromDateCalendar(patient.getBirthDate(),0) + "', ");
			correctStatement = true;
		}
		if (patient.getBirthPlace() != null && !patient.getBirthPlace().isEmpty()) {
			storePatient += ("birthPlace=" + util_2.trimAndQuote(patient.getBirthPlace()) + ", ");
			correctStatement = true;
		}
		if (patient.getSex() != null) {
			storePatient += ("sex=" + util_2.Quote(patient.getSex() != null ? patient.getSex().getDicomEquivalent() : "O") + " ,");
			correctStatement = true;
		}
		if (patient.getStatus() > 0) {
			storePatient += ("status=" + util_2.Quote(patient.getStatus()) + " ,");
			correctStatement = true;
		}
		// vipStatus does not set correctStatement, so a patient with only this flag takes the
		// empty-row insert below and the flag is not written.
		if (patient.getVipStatus()) {
			storePatient += ("vipStatus=1 ,");
		}
		// Each fragment ends in two separator characters (", " or " ,"), so cutting two characters
		// removes the last one: "INSERT INTO Patient SET name=..., " ends after the name value.
		// With no fragments at all an empty row is inserted instead.
		if (!correctStatement) {
			storePatient = "insert into patient values ()";
		} else {
			//remove the trailing separator
			storePatient = storePatient.substring(0, storePatient.length() - 2);
		}
		storePatient += ";";
		try {
			startTransaction();
			List<Integer> pid = new ArrayList<>();
			// pid receives the keys from executeUpdate; its first element is taken as the new
			// patientI.
			executeUpdate(storePatient, pid);
			String lastId = Integer.toString(pid.get(0));
			PersonIdentifiers personIdentifiers = patient.getPersonIdentifiers();
			personIdentifiers.manageLocalIdentifierForStorage(patient);
			for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
				// A failing identifier is logged, as an error for a PRIMARY one and a warning
				// otherwise, and the loop carries on with the next; the patient row is still
				// committed.
				try {
					LorratecSqlHelper.addPersonIdentifier(this, identifier, Integer.parseInt(lastId));
				} catch (Exception e) {
					LOGGER.error("Add person identifier [value:{}, issuer namespace:{}, issuer oid:{}] in db, error ", identifier.getValue(), identifier.getIssuer(),
							identifier.getIssuerUid(), e
					);
					if (IdType.PRIMARY.equals(identifier.getType())) {
						LOGGER.error("Impossible to store the local id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled", identifier.getValue(), identifier.getIssuer(),
								identifier.getIssuerUid()
						);
					} else {
						LOGGER.warn("Impossible to store other patient id [value:{}, issuer namespace:{}, issuer oid:{}], operation canceled", identifier.getValue(), identifier.getIssuer(),
								identifier.getIssuerUid()
						);
					}
				}
			}
		//commit transaction
		this.commitTransaction();
		// The audit runs after the commit, and an audit failure is logged only at debug level, so
		// it never changes the returned id.
		try {
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
					.withPatientInformation(patient.getPrimaryIdentifierValue(),
								patient.getName(),
								patient.getIdentifiersForAudit())
								.withAuditorEventType(AuditorEventType.AUDIT_MODIFY_WORKLIST);
			Auditor.audit(auditorBuilder);
		} catch (AuditException e) {
			LOGGER.debug("Worklist: Audit error", e);
		}
			return lastId;
		} catch (Exception e) {
			// Rolls back the patient insert and any identifiers added so far, then passes the same
			// exception to the caller.
			this.rollbackTransaction();
			throw e;
		}
	}

	/**
	 * Rewrites the patient row from the worklist's patient fields, setting only those that are
	 * present. Name, birth date, birth place and sex each trigger the update, while vipStatus
	 * alone does not. When an update is needed it runs in its own transaction; otherwise nothing
	 * is executed.
	 */
	private void updatePatient(WkObject wkObject, String patientI) throws NoDBconnectionException, SQLException {
		String sql = "update patient set ";
		boolean updateNeeded = false;
		if (wkObject.getPatientName() != null && !wkObject.getPatientName().isEmpty()) {
			sql += "name=" + util_2.trimAndQuote(wkObject.getPatientName()) + ", ";
			updateNeeded = true;
		}
		if (wkObject.getPatientBirthdate() != null && !wkObject.getPatientBirthdate().isEmpty()) {
			sql += "birthdate=" + util_2.Quote(wkObject.getPatientBirthdate()) + ", ";
			updateNeeded = true;
		}
		if (wkObject.getPatientBirthPlace() != null && !wkObject.getPatientBirthPlace().isEmpty()) {
			sql += "birthplace=" + util_2.trimAndQuote(wkObject.getPatientBirthPlace()) + ", ";
			updateNeeded = true;
		}
		if (wkObject.getPatientSex() != null) {
			sql += "sex=" + util_2.Quote(wkObject.getPatientSex().toString()) + ", ";
			updateNeeded = true;
		}
		if (wkObject.getVipStatus()) {
			sql += ("vipStatus=1 ,");
		}
		if (updateNeeded) {
			// Removes the two-character separator after the last field before the WHERE clause is
			// added.
			sql = sql.substring(0, sql.length() - 2);
			sql += " where patientI = " + patientI;
			startTransaction();
			executeUpdate(sql);
			commitTransaction();
		}
	}
	
	/**
	 * Store new worklist if the Accession Number or the Study Instance UID doesn't match an existing worklist.
	 * 
	 * @param wko : the worklist to store
	 * @param worklistData : the file linked to the worklist
	 * @return boolean set to true if storage went well
	 */
	public boolean storeWorklist(WkObject wko, WorklistData worklistData) {
		// Looks for existing entries with the same identification first. With matches, each one is
		// handled inside one transaction: an equal entry only gets the new file, and a different
		// one is updated in place. With none, the patient is found or created, then the entry and
		// its file are inserted. Any Throwable rolls back and gives false.
		try {
			List<WkObject> duplicates = findWorklistsForAccessionNumberOrStudyIUID(wko);
			if (!duplicates.isEmpty()){
				startTransaction();
				for (WkObject duplicate : duplicates) {
					// Equality is decided by WkObject.equals; when it holds, no worklist column is
					// changed and only the file is recorded against the stored wkI.
					if(wko.equals(duplicate)) {
						LOGGER_WORKLIST.info("Found existing worklist (wkId={}) for Patient id: {} - Accession Number: {} - Study IUID: {}. Request ignored", duplicate.getInternalWkI(), wko.getPatientId(), wko.getAccessionNumber(), wko.getStudyUID());
						// Add the file to the existing worklist
						addFileForWorklist("" + duplicate.getInternalWkI(), worklistData);
					} else {
						// Patient details or other details are different, update worklist
						LOGGER_WORKLIST.info("Updating existing worklist (wkId={}) for Patient id: {} - Accession Number: {} - Study IUID: {} instead of creating it", duplicate.getInternalWkI(), wko.getPatientId(), wko.getAccessionNumber(), wko.getStudyUID());
						if (!StringUtils.equals(wko.getPatientId(), duplicate.getPatientId()) ||
								!StringUtils.equals(wko.getPatientName(), duplicate.getPatientName()) ||
								!StringUtils.equals(wko.getPatientBirthdate(), duplicate.getPatientBirthdate())) {
							LOGGER_WORKLIST.warn("Patient identification differs for duplicate worklist. Existing patient: {}-{}-{} New patient: {}:{}-{}", duplicate.getPatientId(), duplicate.getPatientName(), duplicate.getPatientBirthdate(), wko.getPatientId(), wko.getPatientName(), wko.getPatientBirthdate());
						}
						// Set the actual patientI to the worklist so that it is updated for the correct patient
						wko.setPatientI(duplicate.getPatientI());
						// The incoming entry is written over every stored entry matched by
						// buildWkoWhereCondition, and the patient rows are updated too, under the
						// patientI copied from the stored entry.
						updateFromWorklist(wko, worklistData);
					}
					// The audit compares the incoming entry with this stored one, so one event is
					// sent per matched entry.
					auditWorklist(wko, duplicate , worklistData);
				}
				commitTransaction();
			} else {
				//test if patient exists, otherwise create patient
				String patientI = createNewPatient(wko.getpatient());
				// Uses the same SET builder as updates, with the patientI returned by
				// createNewPatient, which is either a reused patient or a newly inserted one.
				String sql = "INSERT INTO worklists ";
				sql = fillSQLWithWorklist(wko, sql, patientI);
				sql += ";";
				startTransaction();
				executeUpdate(sql);
				// LAST_INSERT_ID() is passed as SQL text and must run right after the worklists
				// insert in the same transaction, so that it refers to the new wkI.
				addFileForWorklist("LAST_INSERT_ID()", worklistData);
				commitTransaction();
				// Audited only after the commit, with no old entry, so it is recorded as an added
				// worklist.
				auditWorklist(wko, null, worklistData);
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Impossible to store worklist [" + wko + "]", e);
			try {
				rollbackTransaction();
			} catch (Throwable t) {
				LOGGER.error("Problem", e);
			}
			return false;
		}
	}

	/**
	 * Appends a SET list to sql and returns it. patientI always comes first, so each later column
	 * can start with ", ". Every other column is written only when its value is non-empty, so an
	 * UPDATE built here leaves stored columns unchanged when the incoming value is empty. Status
	 * is always written last. IOException comes only from serializing the discretionary data.
	 */
	private String fillSQLWithWorklist(WkObject wko, String sql, String patientI)
			throws IOException {
		sql += "SET patientI='" + patientI + "'";
		if (isNotEmpty(wko.getPatientWeight())) {
			sql += ", weight=" + util_2.Quote(wko.getPatientWeight());
		}
		if (isNotEmpty(wko.getModality())) {
			sql += ", modality=" + util_2.Quote(wko.getModality());
		}
		if (isNotEmpty(wko.getAccessionNumber())) {
			sql += ", accessionNumber=" + util_2.Quote(wko.getAccessionNumber());
		}
		if (isNotEmpty(wko.getDescription())) {
			sql += ", description=" + util_2.Quote(wko.getDescription());
		}
		if (isNotEmpty(wko.getProtocolCode())) {
			sql += ", protocolCode=" + util_2.Quote(wko.getProtocolCode());
		}
		if (isNotEmpty(wko.getSeriesDescription())) {
			sql += ", seriesDescription=" + util_2.Quote(wko.getSeriesDescription());
		}
		if (isNotEmpty(wko.getExamOrientation())) {
			sql += ", examOrientation=" + util_2.Quote(wko.getExamOrientation());
		}
		if (wko.getStudyDateAndTime() != null) {
			// The study date and time is written as text from util_2.getStringFromCalendar, the
			// same form the date filters in convertTmRequestToSql compare against.
			sql += ", studyDateTime=" + util_2.Quote(util_2.getStringFromCalendar(wko.getStudyDateAndTime(), 0));
		}
		if (isNotEmpty(wko.getExamType())) {
			sql += ", examType=" + util_2.Quote(wko.getExamType());
		}
		if (isNotEmpty(wko.getExamStationAET())) {
			// Bracketed string to support multiple rooms
			String aet = bracketedStrings(wko.getExamStationAET(), ";");
			sql += ", examStationAET=" + util_2.Quote(aet);
		}
		// Written only when the first physician name is non-empty, joined with '|' so loadWorklist
		// can split it back.
		if (wko.getReferringPhysicians() != null && !wko.getReferringPhysicians().isEmpty() && !wko.getReferringPhysicians().get(0).isEmpty()) {
			sql += ", referringPhysician=" + util_2.Quote(VectorUtilities.toString(wko.getReferringPhysicians(), "|"));
		}
		if (isNotEmpty(wko.getReferringPhysicianMedicalNumber())) {
			sql += ", refPhysMedicalNumber=" + util_2.Quote(wko.getReferringPhysicianMedicalNumber());
		}
		if (isNotEmpty(wko.getPerformingPhysician())) {
			sql += ", performingPhysician=" + util_2.Quote(wko.getPerformingPhysician());
		}
		if (isNotEmpty(wko.getSeriesUID())) {
			sql += ", seriesIUID=" + util_2.Quote(wko.getSeriesUID());
		}
		if (isNotEmpty(wko.getStudyUID())) {
			sql += ", studyIUID=" + util_2.Quote(wko.getStudyUID());
		}
		if (isNotEmpty(wko.getSeriesID())) {
			sql += ", scheduledProcedureStepID=" + util_2.Quote(wko.getSeriesID());
		}
		if (isNotEmpty(wko.getAdmissionId())) {
			sql += ", admissionId=" + util_2.Quote(wko.getAdmissionId());
		}
		if (isNotEmpty(wko.getPatientHeight())) {
			sql += ", height=" + util_2.Quote(wko.getPatientHeight());
		}
		// Written as a JSON array through StringUtilities.sqlQuote, and only when the list has at
		// least one element.
		if (wko.getDiscretionaryDataList() != null && !wko.getDiscretionaryDataList().isEmpty()) {
			sql = sql + ", " + FIELD_DISCRETIONARY_DATA + "=" +
					StringUtilities.sqlQuote(serializeDiscretionaryData(wko.getDiscretionaryDataList()));
		}

		// Set the status of the worklist to ACTIVE. Ignore previous terminated work list in case of item deleted from worklist
		sql = sql + ", status='" + WorklistStatus.ACTIVE.getSqlName() + "'";
		return sql;
	}

	/**
	 * Update an existing worklist with new details for this worklist.
	 * It will search for the worklist using the AccessionNumber or StudyInstanceUID, if it exists it will update it, and insert the new file for traceability.
	 * This operation is done within a SQL transaction.
	 *
	 * Updates that might happen :
	 * Patient details, any worklist details from the worklist and the file information.
	 *
	 * No new worklists can be added there.
	 *
	 * @param wko : the worklist to update
	 *
	 * @param data : the file to store in DB
	 *
	 * @return int number of updated worklist.
	 */
	public int updateFromWorklist(WkObject wko, WorklistData data) {
		// First makes sure the entry points at a patient. If the WkObject carries no patientI, the
		// patient is looked up, then updated or else created. If it does, that patient is updated
		// directly. Then the UPDATE is built from the entry and run together with the file insert.
		// Only IOException returns 0 early; other failures are printed and the method goes on with
		// the SQL built so far. It returns the number of rows updated.
		String sql = "UPDATE worklists ";
		boolean deletePatientWithoutWorklist = false;
		try {
			// A patientI of zero or less means the caller did not know the patient row.
			if (wko.getpatient().getPatientI() <= 0) {
				int patientI = LorratecSqlHelper.findPatientI(this, null, wko.getpatient());
				// Set whenever the patient is resolved here, because re-pointing matched entries
				// to this patient can leave their former patient with no worklist, and such
				// patients are purged at the end.
				deletePatientWithoutWorklist = true;
				if (patientI <= 0) {//so create a new patient
					patientI = Integer.parseInt(createNewPatient(wko.getpatient()));
				} else {
					updatePatient(wko, String.valueOf(patientI));
					updatePersonIdentifiers(wko.getPersonIdentifiers(), patientI);
				}
				wko.setPatientI(patientI);
			} else {
				updatePatient(wko, String.valueOf(wko.getPatientI()));
				updatePersonIdentifiers(wko.getPersonIdentifiers(), wko.getPatientI());
			}
			sql = fillSQLWithWorklist(wko, sql, String.valueOf(wko.getPatientI()));
			sql += buildWkoWhereCondition(wko);
		} catch (IOException ioe) {
			LOGGER.error("Failed to create query for worklist creation [wko={}]", wko, ioe);
			return 0;
		} catch (NoDBconnectionException e) {
			e.printStackTrace();
		} catch (SQLException throwables) {
			throwables.printStackTrace();
		} catch (LorratecDBException e) {
			e.printStackTrace();
		}
		// Runs in its own transaction, after the patient changes above have already been committed
		// in theirs.
		int result = updateAndInsertFile(wko, data, sql);
		// Done after the update commits, so patients whose entries just moved are no longer
		// referenced and get removed.
		if (deletePatientWithoutWorklist){
			deletePatientWithoutWorklist();
		}
		return result;
	}

	/**
	 * Builds the WHERE clause that identifies an entry, shared by lookup, update, deletion and the
	 * follow-up wkI select. The key column follows the worklistIdentification property:
	 * "studyIUID" (any case) selects study UID, anything else accession number. Modality is added
	 * only when longer than one character, and step ID only when non-empty. For example, accession
	 * A1, modality CT and no step ID give " WHERE accessionNumber=... AND modality=...".
	 */
	private String buildWkoWhereCondition(WkObject wko){
		String sql;
		if("studyIUID".equalsIgnoreCase(thisLorratecApplication.getProperties("worklistIdentification"))){
			sql = " WHERE studyIUID=" + util_2.Quote(wko.getStudyUID());
		} else {
			sql = " WHERE accessionNumber=" + util_2.Quote(wko.getAccessionNumber());
		}
		if (wko.getModality() != null && wko.getModality().length() > 1) {
			sql += " AND modality=" + util_2.Quote(wko.getModality());
		}
		if(StringUtils.isNotEmpty(wko.getSeriesID())) {
			sql += " AND scheduledProcedureStepID=" + util_2.Quote(wko.getSeriesID());
		}
		return sql;
	}

	/**
	 * Applies the same property rule as buildWkoWhereCondition but returns the identifying value
	 * instead of SQL.
	 */
	private String getWorklistIdentification(WkObject wko) {
		if("studyIUID".equalsIgnoreCase(thisLorratecApplication.getProperties("worklistIdentification"))){
			return wko.getStudyUID();
		}
		return wko.getAccessionNumber();
	}

	/**
	 * Runs the given UPDATE and, if any row changed, selects the matching wkIs again and records
	 * the file against each, all in one transaction. The follow-up select uses only
	 * buildWkoWhereCondition, so extra filters in sql, such as the date or room filter from
	 * deleteFromWorklist, do not narrow which entries get the file. On failure everything is
	 * rolled back, but the returned count is still the one executeUpdate reported.
	 */
	private int updateAndInsertFile(WkObject wko, WorklistData data, String sql) {
		int nbUpdated = 0;
		ResultSet rs = null;
		try {
			startTransaction();
			nbUpdated = executeUpdate(sql);
			if (nbUpdated > 0) {
				rs = executeQuery("SELECT wkI FROM worklists " + buildWkoWhereCondition(wko) + ";");
				while (rs.next()) {
					addFileForWorklist("" + rs.getInt("wkI"), data);
				}
			}
			commitTransaction();
		} catch (Throwable e) {
			LOGGER.error("Impossible to store worklist [" + wko + "]", e);
			try {
				rollbackTransaction();
			} catch (Throwable t) {
				LOGGER.error("Problem", e);
			}
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
		return nbUpdated;
	}

	/** Delete the patients which have no attached Worklist */
	public void deletePatientWithoutWorklist(){
		// Finds patients that no worklists row references and deletes them. Their personidentifier
		// rows are deleted first, so no identifier is left pointing at a removed patient. Both
		// DELETE statements are sent through executeQuery. Failures are only logged.
		String sql;
		sql = "SELECT patientI FROM patient WHERE patientI NOT IN (SELECT patientI FROM worklists);";
		try{
			List<Integer> patientIList = new ArrayList<>();
			ResultSet rs = executeQuery(sql);
			while (rs.next()){
				patientIList.add(rs.getInt(1));
			}
			if (!patientIList.isEmpty()) {
				String patientISQL = util_2.convertListForINCondition(patientIList);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Worklist database: Patients found without any worklists "+ patientIList );
					LOGGER.debug("Worklist database: Delete patients and identifiers");
				}
				sql = "DELETE FROM personidentifier WHERE patientI IN "+patientISQL+";";
				executeQuery(sql);
				sql = "DELETE FROM patient WHERE patientI IN " + patientISQL + ";";
				executeQuery(sql);
			}
		} catch (SQLException | NoDBconnectionException e) {
			LOGGER.error("Impossible to remove patient without linked worklist from worlist databse: ", e);
		}

	}

	/**
	 * Entries are not removed: every entry matching the identification gets status TERMINATED, and
	 * the file is recorded against them. deleteYoungerOnly keeps only entries scheduled at or
	 * before the incoming study date, and deleteByRoom adds a room match. The return value is the
	 * number of rows updated. A later store sets the status back to ACTIVE through
	 * fillSQLWithWorklist.
	 */
	public int deleteFromWorklist(WkObject wko, WorklistData data, boolean deleteYoungerOnly, boolean deleteByRoom) {
		StringBuffer sql = new StringBuffer();
		// Entries are marked as terminated instead of being deleted
		sql.append("UPDATE worklists SET status='" + WorklistStatus.TERMINATED + "' ").append(buildWkoWhereCondition(wko));
		if (deleteYoungerOnly && wko.getStudyDateAndTime() != null) {
			sql.append(" AND studyDateTime<=").append(util_2.Quote(util_2.getStringFromCalendar(wko.getStudyDateAndTime(), 0)));
		}
		if (deleteByRoom && isNotEmpty(wko.getExamStationAET())) {
			// The rooms are split on ";" here, the same delimiter fillSQLWithWorklist uses when it
			// brackets them.
			addExamStationCriteria(sql, wko.getExamStationAET(), ";");
		}
		sql.append(";");
		return updateAndInsertFile(wko, data, sql.toString());
	}

	/**
	 * Splits the room list on the delimiter and turns each room into a "%[room]%" pattern, joining
	 * them with the search OR character. For example, "r1;r2" with ";" becomes "%[r1]%", the OR
	 * character, then "%[r2]%". The patterns are appended to sqlWhere with " AND " and reverse
	 * test off, and the pattern string is also returned.
	 */
	private String addExamStationCriteria(StringBuffer sqlWhere, String str, String delimiter) {
		List<String> rooms = StringUtilities.getTokensList(str, delimiter);
		StringBuilder newRooms = new StringBuilder();
		for (String room: rooms) {
			if (newRooms.length() > 0) {
				newRooms.append(LorratecSqlConstants.getSearchSubFieldOrCharacter());
			}
			// Rooms are stored bracketed: match any entry containing the bracketed room
			newRooms.append("%[").append(room).append("]%");
		}
		LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, " AND ", 0, "examStationAET", newRooms.toString(), false);
		return newRooms.toString();
	}

	private void addFileForWorklist(String wkI, WorklistData worklistData) throws NoDBconnectionException, SQLException {
		// wkI is inserted as raw SQL text, so callers can pass either a number or the expression
		// LAST_INSERT_ID(). The crc is recomputed from the data on each call, and the statement
		// runs in the caller's transaction.
		executeUpdate("INSERT INTO worklistFiles SET wkI=" + wkI +
				", fileName=" + util_2.Quote(worklistData.getFileName()) +
				", crc=" + worklistData.computeCrc() +
				", date=" + util_2.Quote(util_2.getStringFromCalendar(worklistData.getFileDate(), 0)) + ";");
	}

	private boolean isNotEmpty(String string) {
		return string != null && !string.isEmpty();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Conversion inter-classes
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Convert the Lorratec WorkList request to the equivalent SQL string
	 * 
	 * @param request the WorklistRequest containing the different criteria
	 * @param firstIndex the index in MySql of the first filtered elements
	 * @return the SQL string to be sent to the MySql Server
	 */
	private String convertTmRequestToSql(TmWkDbRequest request, int firstIndex) {
		// Builds one SELECT over patient, identifiers, worklists and files. Each criterion adds a
		// clause prefixed by the join word, and text criteria with an empty criteria2 are skipped.
		// Status, date and search-period restrictions are then added with AND, followed by ORDER
		// BY and LIMIT, and rows are grouped per worklist and identifier. A null request gives
		// null.
		int i;
		StringBuffer sqlFrom = new StringBuffer();
		StringBuffer sqlWhere = new StringBuffer();
		StringBuffer sqlOrder = new StringBuffer();
		TmRequestCriteria criterion;
		String criteria2, criteria3, criteria1;
		if (request == null) {
			return null;
		}
		// The join word placed before each criterion clause: OR when the request matches any
		// criterion, AND when all must match.
		String joinExpression = request.isMatchingAny() ? " OR " : " AND ";
		List<TmRequestCriteria> criteria = request.getCriterias();
		for (i = 0; i < criteria.size(); i++) {
			criterion = criteria.get(i);
			criteria1 = criterion.getCriteria1();
			criteria2 = criterion.getCriteria2();
			criteria3 = criterion.getCriteria3();
			boolean reverseTest = criterion.isReverseTest();
			switch (criterion.getType()) {
				case 1:    // Patient's Name
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					// Carets and spaces in the name become '_', which in a SQL LIKE pattern
					// matches any single character, so a name entered with either separator can
					// still match.
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "name", criteria2.replace('^', '_').replace(' ', '_'), reverseTest);
					break;
				case 2:      // Patient's Id
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "patientId", criteria2, reverseTest);
					break;
				case 3: // Patient's Birthdate
					// Without an exact value, criteria1 acts as the lower bound and criteria3 as
					// the upper bound. When both are given they are wrapped in parentheses so the
					// pair acts as one range under an OR join. When only one is given just that
					// bound is added.
					if (criteria2 == null || criteria2.isEmpty()) {
						if (criteria1 == null || criteria3 == null) {
							if (criteria1 != null) {
								sqlWhere.append(joinExpression).append("birthDate>=").append(util_2.Quote(criteria1));
							}
							if (criteria3 != null) {
								sqlWhere.append(joinExpression).append("birthDate<=").append(util_2.Quote(criteria3));
							}
						} else {
							sqlWhere.append(joinExpression).append("(")
									.append("birthDate>=").append(util_2.Quote(criteria1)).append(" AND ")
									.append("birthDate<=").append(util_2.Quote(criteria3))
									.append(") ");
						}
					} else {
						try {
							// A value the helper rejects with IllegalArgumentException is logged
							// and the criterion is ignored, so the rest of the query still runs.
							LorratecSqlHelper.appendDateToQuery(sqlWhere, joinExpression, "birthDate", criteria2, reverseTest);
						} catch (IllegalArgumentException iae) {
							LOGGER.error(" I won't take this criterion into account", iae);
						}
					}
					break;
				case 4: // Modality Exam's Date
					if (criteria2 == null || criteria2.isEmpty()) {
						if (criteria1 == null || criteria3 == null) {
							if (criteria1 != null) {
								sqlWhere.append(joinExpression).append("studyDateTime>=").append(util_2.Quote(criteria1));
							}
							if (criteria3 != null) {
								sqlWhere.append(joinExpression).append("studyDateTime<=").append(util_2.Quote(criteria3));
							}
						} else {
							// A trailing '*' is stripped, and a value of at most ten characters,
							// taken as a bare date, is widened to the start of that day ("
							// 00:00:00") for the lower bound and the end of the day (" 23:59:59")
							// for the upper bound.
							if (criteria1.endsWith("*")) {
								criteria1 = criteria1.substring(
										0, criteria1.length() - 1);
								if (criteria1.length() <= 10)
									criteria1 += " 00:00:00";
							}
							if (criteria3.endsWith("*")) {
								criteria3 = criteria3.substring(
										0, criteria3.length() - 1);
								if (criteria3.length() <= 10)
									criteria3 += " 23:59:59";
							}
							sqlWhere.append(joinExpression)
									.append("(")
									.append("studyDateTime>=").append(util_2.Quote(criteria1)).append(" AND ")
									.append("studyDateTime<=").append(util_2.Quote(criteria3))
									.append(") ");
						}
					} else {
						// Unlike the birth-date case, an IllegalArgumentException here is not
						// caught; it reaches getWorklists, which logs it and returns null.
						LorratecSqlHelper.appendDateToQuery(sqlWhere, joinExpression, "studyDateTime", criteria2, reverseTest);
					}
					break;
				case 5:// Patient's Accession Number
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "accessionNumber", criteria2, reverseTest);
					break;
				case 6:// Exam's Description
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "description", criteria2, reverseTest);
					break;
				case 7:    // Exam's Type
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "examType", criteria2, reverseTest);
					break;
				case 8: // Exam's Position
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "examOrientation", criteria2, reverseTest);
					break;
				case 9: // Exam's Referring Physician
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "referringPhysician", criteria2, reverseTest);
					break;
				case 42: // Exam's Protocol Code
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "protocolCode", criteria2, reverseTest);
					break;
				//The first caracter is not used, because in 'MLM', the separator for the request is the modality alone.
				//If the criteria is {modality1\ ; modality2\ }, to perform the ending OR (ie 'CT' will not be mix with 'CR')
				case 10: // Exam's Modality
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "modality", criteria2 + "\\", reverseTest);
					break;
				case 43: // AET of the Exam Station
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					// The room criterion is always joined with AND and ignores reverseTest. The
					// request's values are split on the search OR character, so several rooms in
					// one criterion match any of them.
					addExamStationCriteria(sqlWhere, criteria2, LorratecSqlConstants.getSearchSubFieldOrCharacter());
					break;
				case 44:    // Patient's scheduledStepID
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "scheduledProcedureStepID", criteria2, reverseTest);
					break;
				case 21: // Exam's Performing Physician
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "performingPhysician", criteria2, reverseTest);
					break;
				case 23:  // Patient's studyUID
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "studyIUID", criteria2, reverseTest);
					break;
				case 25:    // Patient's seriesIUID
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "seriesIUID", criteria2, reverseTest);
					break;
				case 40:  // Other patient id
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "otherPatientId", criteria2, reverseTest);
					break;
				case 41: // Patient's Gender
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "sex", criteria2, reverseTest);
					break;
				case 20: // worklist status
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "worklists.status", criteria2, reverseTest);
					break;
				case 56: // Patient's weight
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "weight", criteria2, reverseTest);
					break;
				case 58:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "admissionId", criteria2, reverseTest);
					break;
				case 59:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "height", criteria2, reverseTest);
					break;
				case 61:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					// The file columns here and in the next case can be filtered because the FROM
					// clause joins worklistFiles.
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "worklistfiles.fileName", criteria2, reverseTest);
					break;
				case 62:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "worklistfiles.date", criteria2, reverseTest);
					break;
				case 63:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "vipStatus", criteria2, reverseTest);
					break;
				case 64:
					if (criteria2 == null || criteria2.isEmpty()) {
						continue;
					}
					LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, joinExpression, criterion.getType(), "birthPlace", criteria2, reverseTest);
					break;
				// An unknown criterion type is logged and adds no clause, so the query runs
				// without it.
				default:
					LOGGER.error("LorratecWkDbSQL.convertTmRequestToSQL: invalid criteria (" + criterion.getType());
			}
		}
		criteria1 = null;
		criteria2 = null;
		criteria3 = null;
		// A sort direction of 1 means descending and any other value ascending. Date sorting adds
		// wkI as a second key so entries with equal dates keep a stable order. Unknown sort values
		// add no ORDER BY.
		switch (request.getSortCriterion()) {
			case 1: // Exam's Date sorting
				sqlOrder.append(" ORDER BY studyDateTime");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				sqlOrder.append(", wkI");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 3: // Exam's Images
					// Count sorting
				sqlOrder.append(" ORDER BY examIndex");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 4: // Exam's Modality
					// sorting
				sqlOrder.append(" ORDER BY modality");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 5: // Patient's Name sorting
				sqlOrder.append(" ORDER BY name");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 6: // Patient's
					// Birthdate
					// sorting
				sqlOrder.append(" ORDER BY birthdate");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 7: // Patient's ID sorting
				sqlOrder.append(" ORDER BY patientId");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			case 8: // Ordering physician
					// sorting
				sqlOrder.append(" ORDER BY orderingPhysician");
				if (request.getSortDirection() == 1) {
					sqlOrder.append(" DESC");
				}
				break;
			default:
		}
		// grab a specific number of elements
		if (request.getLimitNumberOfAnswers() && request.getMaxNumberOfAnswers() != -1) {
			sqlOrder.append(" LIMIT ");
			if (firstIndex != -1) {
				sqlOrder.append(String.valueOf(firstIndex)).append(",");
			}
			sqlOrder.append(String.valueOf(request.getMaxNumberOfAnswers()));
		} else if (!request.getLimitNumberOfAnswers()) {
			sqlOrder = new StringBuffer();
		}
		// max(worklistFiles.date) with the GROUP BY below yields, for each worklist and
		// identifier, the date of its latest file under the alias fileDate that loadWorklist
		// reads.
		StringBuffer sqlSelect = new StringBuffer(
				"SELECT worklists.*,  patient.*, personidentifier.*,  max(worklistFiles.date) AS fileDate, worklistfiles.fileName as fileName ");
		// AND binds tighter than OR in SQL, so without the parentheses the restrictions added
		// below would apply only to the last OR criterion instead of the whole group.
		if (request.isMatchingAny() && sqlWhere.length() > 0) {
			// Group the matching-any criteria before adding the restrictions
			String criteriaWhere = LorratecSqlHelper.cleanSqlString(sqlWhere.toString(), joinExpression);
			sqlWhere = new StringBuffer("(").append(criteriaWhere).append(")");
		}
		// The requested statuses are joined with OR inside one parenthesized group, and that group
		// is then required with AND.
		WorklistStatus[] statusList = request.getStatusList();
		if (statusList != null && statusList.length > 0) {
			// Restrict to the requested statuses
			boolean first = true;
			sqlWhere.append(" AND (");
			for (WorklistStatus status : statusList) {
				if (!first) {
					sqlWhere.append(" OR ");
				}
				LorratecSqlHelper.appendToQueryEqualLike(sqlWhere, "", 0, "worklists.status", status.getSqlName(), false);
				first = false;
			}
			sqlWhere.append(")");
		}

		// Explicit dates take priority over the search period. If areDatesJoined holds, a single
		// period from the first date to the last is used; otherwise each date adds its own day
		// match, joined with OR. Without dates, only the start of the search period is applied,
		// and a null start adds no bound.
		List<Calendar> dates = request.getDates();
		if (dates != null && !dates.isEmpty()) {
			sqlWhere.append(" AND (");
			if (CalendarUtilities.areDatesJoined(dates)) {
				LorratecSqlHelper.appendDatePeriodToQuery(sqlWhere, "studyDateTime", util_2.getStringFromDateCalendar(dates.get(0), 0), util_2.getStringFromDateCalendar(dates.get(dates.size() - 1), 0));
			} else {
				boolean first = true;
				for (Calendar date : dates) {
					if (!first) {
						sqlWhere.append(" OR ");
					}
					LorratecSqlHelper.appendDateToQuery(sqlWhere, "", "studyDateTime", util_2.getStringFromDateCalendar(date, 0), false);
					first = false;
				}

			}
			sqlWhere.append(")");
		} else {
			// Restrict to the search period
			Calendar searchPeriodMinDate = request.getSearchPeriod().getCorrespondingStartCalendar();
			if (searchPeriodMinDate != null) {
				sqlWhere.append(" AND studyDateTime>='").append(util_2.getStringFromCalendar(searchPeriodMinDate, 0)).append("' ");
			}
		}

		// The left join keeps patients without identifiers, while the inner joins drop worklists
		// that have no file row, so only entries with at least one recorded file are returned.
		sqlFrom.append( "FROM patient " +
				"LEFT JOIN personIdentifier ON personIdentifier.patientI = patient.patientI " +
				"INNER JOIN worklists ON worklists.patientI = patient.patientI " +
				"INNER JOIN worklistFiles ON worklists.wkI=worklistFiles.wkI ");

		String stringSqlFrom = sqlFrom.append(" ").toString();
		String stringSqlWhere = "";
		if (stringSqlFrom.startsWith("FROM,")) {
			stringSqlFrom = "FROM" + stringSqlFrom.substring(5);
		}
		// The WHERE keyword is added only when some clause exists; cleanSqlString receives the
		// join word along with the clause text.
		if (sqlWhere.length() > 0) {
			stringSqlWhere = "WHERE " + LorratecSqlHelper.cleanSqlString(sqlWhere.toString(), joinExpression);
		}
		// group by to avoid having the same worklist multiple times if there
		// are several files linked to the same worklist
		return sqlSelect.toString() + stringSqlFrom + stringSqlWhere + " GROUP BY worklists.wki , personidentifier.id " + sqlOrder.toString() + ";";
	}

	/**
	 * Sets the url on every file row with this crc; a null url is stored as an empty string.
	 */
	public void updateWorklistFileUrl(long crc, String url) {
		try {
			executeUpdate("UPDATE worklistFiles SET url=" + (url == null ? "''" : util_2.Quote(url)) + " WHERE crc=" + crc + ";");
		} catch (Throwable e) {
			LOGGER.error("Impossible to update url [" + url + "] for worklist file with [" + crc + "]", e);
		}
	}

	/**
	 * Reports whether a file row with this exact name and crc exists. A null name, an empty result
	 * and any query failure all give false.
	 */
	public boolean checkIfExistsInDB(String fileName, long crc) {
		if (fileName == null) {
			return false;
		}
		String sql = "SELECT wkI FROM worklistFiles WHERE fileName=" + util_2.Quote(fileName) + "AND crc=" + crc;
		try {
			ResultSet rs = executeQuery(sql);
			try {
				if (rs.next()) {
					return true;
				}
			} finally {
				if (rs != null) {
					rs.getStatement().close();
				}
			}
		} catch (Throwable e) {
			LOGGER.error("WorklistDbServer.newworklistfileAlreadyExistInDB: impossible to query for file [" + fileName + "]", e);
		}
		return false;
	}

	/**
	 * Return all the worklists for the days. Will set the date to today.
	 * 
	 * @return All the worklists for the given day.
	 */
	public List<WkObject> getTodaysWorklists() {
		// Returns worklists scheduled from today's date up to tomorrow's date, most recent file
		// date first, grouped the same way as getWorklists. BETWEEN includes both ends. Any
		// failure gives null.
		@SuppressWarnings("unused")
		Vector<WkObject> result = new Vector<WkObject>();
		ResultSet rs = null;
		try {
			Calendar now = Calendar.getInstance();
			String today = util_2.Quote(util_2.getStringFromDateCalendar(now, 0));
			// Calendar is lenient by default, so adding one to the last day of the year rolls over
			// into the next year.
			now.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR)+1);
			String tomorrow = util_2.Quote(util_2.getStringFromDateCalendar(now, 0));
			String sql = "SELECT patient.*, personidentifier.*, worklists.*, worklistFiles.date FROM Patient LEFT JOIN personIdentifier ON personIdentifier.patientI = patient.patientI INNER JOIN worklists ON worklists.patientI = patient.patientI INNER JOIN worklistFiles ON worklists.wkI=worklistFiles.wkI ";
			sql += "WHERE studyDateTime BETWEEN " + today + " AND " + tomorrow +
					" GROUP BY personidentifier.id, worklists.wki ORDER BY date DESC;";
			rs = executeQuery(sql);
			return loadWorklistsFromResultSet(rs);
		} catch (Throwable t) {
			LOGGER.error("Impossible to query last 100 worklists", t);
			return null;
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
	}
	
	/**
	 * Returns all existing rooms from worklist.
	 * @return
	 *  Set of String containing room name
	 *  Returns an empty set is no room existing in database or if an exception occurs.
	 */
	public Set<String> getRooms(){
		// Collects distinct room names across all entries. Each stored value such as "[r1][r2]" is
		// unbracketed with "," into "r1,r2" and split, giving r1 and r2. Empty values are skipped.
		// On any error, including a null column value, the rooms gathered so far are returned.
		Set<String> result = new HashSet<String>();
		ResultSet rs = null;
		try {
			rs = executeQuery("SELECT distinct(examStationAET) from worklists");
			while(rs.next()) {
				final String value = rs.getString("examStationAET");
				if(!value.isEmpty()) {
					// Replace the brackets for the searched OR rooms
					String unbracketed = unbracketedString(value, ",");
					List<String> rooms = StringUtilities.getTokensList(unbracketed, ",");
					result.addAll(rooms);
				}
			}
			return result;
		} catch (Throwable e) {
			LOGGER.error("LorratecWkDBSql.getAETs: impossible to get aets", e);
			return result;
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
	}
	
	/**
	 * Returns all existing modalities from worklist.
	 * @return
	 *  Set of String containing modality names
	 *  Returns an empty set is no modality is existing in database or if an exception occurs.
	 */
	public Set<String> getModalities(){
		// Same pattern as getRooms for modalities, without unbracketing. Empty values are skipped,
		// and on error the set gathered so far is returned.
		Set<String> result = new HashSet<String>();
		ResultSet rs = null;
		try {
			rs = executeQuery("SELECT distinct(modality) from worklists");
			while(rs.next()) {
				final String value = rs.getString("modality");
				if(!value.isEmpty()) {
					result.add(value);
				}
			}
			return result;
		} catch (Throwable e) {
			LOGGER.error("LorratecWkDBSql.getModalities: impossible to get modalities", e);
			return result;
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
	}

	/**
	 * Access logging is a no-op for the worklist database.
	 */
	@Override
	public void addAccessLog(String lorratecLogin, String osLogin, String keyName, String profile, String address, int elI, Calendar calendar, String operation, String comment) {
	}

	///////////////////////////////////////////////
	//// Worklist clean up function
	// /////////////////////////////////////////////

	public boolean deleteWorklistsOlderThan(int numberOfDays, boolean deleteFromDB, boolean deleteFiles) {
		// With neither kind of deletion requested there is nothing to do, and that counts as
		// success. Otherwise the whole purge runs in one transaction. The count is full batches
		// times 500 plus the size of the last list: 1203 ids split into 500, 500 and 203 give
		// 2*500+203. Exactly 1000 split into 500, 500 and an empty list give 2*500+0.
		if (!deleteFiles && !deleteFromDB) {
			return true;
		}
		LOGGER.info("LorratecWkDbSql.deleteWorklistsOlderThan: cleaning worklists older than " + numberOfDays + " days");
		try {
			startTransaction();
			List<List<String>> wkisToClean = getWkisToClean(numberOfDays);
			int nbWkl = 0;
			if(wkisToClean.size()>1) {
				nbWkl=(wkisToClean.size()-1)*MAX_NB_WK_PER_LIST;
			}
			// getWkisToClean always appends a final list, possibly empty, so there is always a
			// last element here.
			nbWkl+=wkisToClean.get(wkisToClean.size()-1).size();
			LOGGER_WORKLIST.info("LorratecWkDbSql.deleteWorklistsOlderThan: cleaning "+ nbWkl +" worklists (from files: "+deleteFiles+", from DB: "+deleteFromDB+")");
			for (List<String> listOfWkI : wkisToClean) {
				deleteListOfWkI(deleteFromDB, deleteFiles, listOfWkI);
			}
			// The list of batches is never empty, so patients without worklists are purged
			// whenever deleteFromDB is set.
			if(!wkisToClean.isEmpty() && deleteFromDB){
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Worklist Database: Delete patient without worklists.");
				}
				deletePatientWithoutWorklist();
			}
			commitTransaction();
			LOGGER_WORKLIST.info("LorratecWkDbSql.deleteWorklistsOlderThan: done cleaning");
			return true;
		} catch (Throwable e) {
			LOGGER.error("LorratecWkDbSql.deleteWorklistsOlderThan: impossible to clean worklists: ", e);
			// Only the SQL changes are rolled back; files already removed from disk stay removed.
			try{rollbackTransaction();}catch(Throwable t){LOGGER.error("Problem", e);}
		}
		return false;
	}

	/**
	 * Handles one batch of wkI values joined into an IN list. With deleteFiles, each file named by
	 * a url column is removed from disk if it exists, then the worklistFiles rows go. With
	 * deleteFromDB, the worklists rows go. File rows are removed only with deleteFiles, so
	 * deleteFromDB alone leaves them in place.
	 */
	private void deleteListOfWkI(boolean deleteFromDB, boolean deleteFiles, List<String> listOfWkI) throws SQLException, NoDBconnectionException {
		if (listOfWkI.isEmpty()) {
			return;
		}
		String wkis = VectorUtilities.toString(listOfWkI, ",");
		if (deleteFiles) {
			String selectUrl = "SELECT url FROM worklistFiles WHERE wkI IN (" + wkis + ")";
			ResultSet rs = null;
			try {
				rs = executeQuery(selectUrl);
				while (rs.next()) {
					String url = rs.getString("url");
					if (url != null && !url.isEmpty()) {
						File file = new File(url);
						if (file.exists()) {
							file.delete();
						}
					}
				}
				executeUpdate("DELETE FROM worklistFiles WHERE wkI IN (" + wkis + ")");
			} finally {
				try {
					if (rs != null && rs.getStatement() != null) {
						rs.getStatement().close();
					}
				} catch (SQLException e) {
					LOGGER.error("Problem", e);
				}
			}
		}

		if (deleteFromDB) {
			executeUpdate("DELETE FROM worklists WHERE wkI IN (" + wkis + ");");
		}
	}

	/**
	 * The cutoff is now minus numberOfDays, at the current time of day, and only entries scheduled
	 * strictly before it are selected. Ids are cut into lists of MAX_NB_WK_PER_LIST, and the last
	 * list is always appended even if empty, so exactly 500 ids give a full list followed by an
	 * empty one.
	 */
	private List<List<String>> getWkisToClean(int numberOfDays) throws SQLException, NoDBconnectionException {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_YEAR, -numberOfDays);
		List<List<String>> result = new ArrayList<>();
		List<String> wkis = new ArrayList<String>();
		String selectWkI = "SELECT wkI FROM worklists WHERE studyDateTime < " + util_2.Quote(util_2.getStringFromCalendar(date, 0));
		ResultSet rs = null;
		try {
			rs = executeQuery(selectWkI);
			while (rs.next()) {
				String wkI = rs.getString("wkI");
				if (wkI != null && !wkI.isEmpty()) {
					wkis.add(wkI);
					if(wkis.size()== MAX_NB_WK_PER_LIST) {
						result.add(wkis);
						wkis = new ArrayList<String>();
					}
				}
			}
		} finally {
			try {
				if (rs != null && rs.getStatement() != null) {
					rs.getStatement().close();
				}
			} catch (SQLException e) {
				LOGGER.error("Problem", e);
			}
		}
		result.add(wkis);
		return result;
	}

	/**
	 * Manage multiple rooms in a single String.
	 * Ex: "room1;room2;my room" -> [room1][room2][my room] 
	 * @param str string of rooms separated by the delimiter
	 * @param delimiter the delimiter used to separate elements
	 * @return
	 * String with each element bracketed and no delimiter,
	 * or null if the string could not be split
	 */
	private static String bracketedStrings(String str, String delimiter) {
		List<String> list = StringUtilities.getTokensList(str, delimiter);
		if(list==null) return null;
		StringBuilder result = new StringBuilder();
		// Null tokens are skipped, and an empty list gives an empty string.
		for (Object object : list) {
			if(object!=null) {
				result.append("[").append(object.toString()).append("]");
			}
		}
		return result.toString();
	}

	/**
	 * Remove the outer brackets in string '[]',
	 * and replace each '][' with the delimiter given in parameter
	 * @param str the bracketed string
	 * @param delimiter
	 * the delimiter used to separate elements
	 * @return
	 * The string without brackets, or str unchanged if it is null or shorter than 2 characters
	 */
	private static String unbracketedString(String str, String delimiter) {
		// The first and last characters are dropped whether or not they are brackets, then each
		// "][" becomes the delimiter: "[a][b]" with ";" becomes "a][b" and then "a;b".
		if(str != null && str.length() > 1 ) {
			str = str.substring(1, str.length()-1);
			str = StringUtilities.replace(str, "][", delimiter);
		}
		return str;
	}

	/**
	 * Deletes every entry matched by identification and sends one delete audit per match, each
	 * describing the incoming wko rather than the stored entry. The result is true if at least one
	 * deletion succeeded.
	 */
	public boolean deleteWorklistFromDB(WkObject wko) {
		List<WkObject> worklists = findWorklistsForAccessionNumberOrStudyIUID(wko);
		boolean deleted = false;
		for (WkObject wkObject : worklists) {
			deleted |= deleteWorklistFromDB(wkObject.getInternalWkI());
			auditDeleteWorklist(wko);
		}
		return deleted;
	}


	public boolean deleteWorklistFromDB(int wkI) {
		try {
			// The file rows are deleted only when a worklist row was actually removed; no
			// transaction is opened here.
			int deleted = executeUpdate("DELETE FROM worklists WHERE wkI=" + wkI + ";");
			if (deleted > 0) {
				executeUpdate("DELETE FROM worklistFiles WHERE wkI=" + wkI + ";");
				LOGGER_WORKLIST.info("WorklistdbServer.deleteWorklistFromDB: worklist entry correctly deleted for wkI=" + wkI);
				return true;
			} else {
				LOGGER.error("WorklistdbServer.deleteWorklistFromDB: impossible to delete entry for wkI=" + wkI);
				return false;
			}
		} catch (Throwable e) {
			LOGGER.error("WorklistdbServer.deleteWorklistFromDB: impossible to delete entry for wkI=" + wkI, e);
			return false;
		}
	}

	/**
	 * An empty or null string gives an empty list. Otherwise the text is read as a JSON array of
	 * WorklistDiscretionaryData through a collection type, since a plain List.class would not
	 * carry the element type.
	 */
	protected List<WorklistDiscretionaryData> deserializeDiscretionaryData(String serializedData) throws IOException {
		List<WorklistDiscretionaryData> discretionaryDataList = new ArrayList<>();
		if (StringUtils.isNotEmpty(serializedData)) {
			JacksonTMObjectMapper jsonMapper = new JacksonTMObjectMapper();
			discretionaryDataList = jsonMapper.readValue(serializedData,
					TypeFactory.defaultInstance().constructCollectionType(List.class, WorklistDiscretionaryData.class));
		}
		return discretionaryDataList;
	}

	protected String serializeDiscretionaryData(List<WorklistDiscretionaryData> discretionaryDataList) throws IOException {
		// A null list is written as an empty JSON array, "[]".
		if (discretionaryDataList == null) {
			discretionaryDataList = new ArrayList<>();
		}
		JacksonTMObjectMapper jsonMapper = new JacksonTMObjectMapper();
		return jsonMapper.writeValueAsString(discretionaryDataList);
	}

	@Override
	public DatabasePropertiesReaderInterface getDatabasePropertiesReader() {
		return dbConfigReader;
	}

	/**
	 * @param wko : object to audit in addition to patient name.
	 */
	public static void auditDeleteWorklist(WkObject wko) {
		// When the entry has no patient, the audit uses the id "unknown" and an empty name. A
		// failure while building the audit is logged and not rethrown.
		try {
			String name = null;
			String id = "unknown";
			if (wko.getpatient() != null) {
				name = wko.getPatientName();
				id = wko.getpatient().getPrimaryIdentifierValue();
			}
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
					.withPatientInformation(id, name == null ? "" : name, "Delete worklist [" + getWorklistDetailsForAudit(wko).toString() + "]")
					.withAuditorEventType(AuditorEventType.AUDIT_DELETE_WORKLIST);
			Auditor.audit(auditorBuilder);
		} catch (AuditException e) {
			LOGGER.error("Impossible to construct the audit element", e);
		}
	}

	/**
	 * Sends an add event when old is null and a modify event otherwise. For an added entry whose
	 * patient has no local id but a global one, the audit id becomes the issuer display name,
	 * "::", then the value. Only AuditException is caught and logged.
	 */
	public static void auditWorklist(WkObject wkObject, WkObject old, WorklistData worklistData) {
		try {
			Patient newPatient = wkObject.getpatient();
			String id = newPatient.getPrimaryIdentifierValue();
			if (old == null) {
				if (newPatient.getLocalId() == null && newPatient.getGlobalId() != null) {
					PersonIdentifier pid = newPatient.getGlobalId();
					id = pid.getIssuerObject().displayName + "::" + pid.getValue();
				}
				AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
						.withPatientInformation(id,
								newPatient.getName() == null ? "" : newPatient.getName(),
								getWorklistsDetailsForAudit(wkObject, null, worklistData))
						.withAuditorEventType(AuditorEventType.AUDIT_ADD_WORKLIST);
				Auditor.audit(auditorBuilder);
			} else {
				AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
						.withPatientInformation(id,
								newPatient.getName() == null ? "" : newPatient.getName(),
								getWorklistsDetailsForAudit(wkObject, old, worklistData))
						.withAuditorEventType(AuditorEventType.AUDIT_MODIFY_WORKLIST);
				Auditor.audit(auditorBuilder);
			}

		} catch (AuditException e) {
			LOGGER.error("Impossible to construct the audit element", e);
		}
	}

	/**
	 * Builds text such as "Create Worklist [ /Accession Number:A1 /Modality:CT]". For an update it
	 * gives "Update Worklist from [old] to [new]", followed by the patient difference. Either form
	 * ends with " Add worklist file " and the file name when file data is given.
	 */
	public static String getWorklistsDetailsForAudit(WkObject wko, WkObject wkOld, WorklistData worklistData) {
		StringBuilder details = new StringBuilder();
		if(wkOld == null) {
			details.append("Create Worklist").append(" [").append(getWorklistDetailsForAudit(wko)).append("]");
		} else {
			details.append("Update Worklist from [").append(getWorklistDetailsForAudit(wkOld)).append("]")
					.append(" to [").append(getWorklistDetailsForAudit(wko)).append("]");
			details.append(Patient.getPatientDiffForAudit(wkOld.getpatient(), wko.getpatient(), false));
		}
		if(worklistData!=null){
			details.append(" Add worklist file ").append(worklistData.getFileName());
		}
		return details.toString();
	}

	/**
	 * The accession number is used when present, and only otherwise the study UID. Modality and
	 * date are appended when non-empty, and the date is shown in the same form as the stored
	 * studyDateTime.
	 */
	public static StringBuilder getWorklistDetailsForAudit(WkObject wkObject) {
		StringBuilder details = new StringBuilder();
		if(StringUtils.isNotEmpty(wkObject.getAccessionNumber())){
			details.append(" /Accession Number:").append(wkObject.getAccessionNumber());
		} else if(StringUtils.isNotEmpty(wkObject.getStudyUID())){
			details.append(" /Study UID :").append(wkObject.getStudyUID());
		}
		if(StringUtils.isNotEmpty(wkObject.getModality())){
			details.append(" /Modality:").append(wkObject.getModality());
		}
		if(StringUtils.isNotEmpty(util_2.getStringFromCalendar(wkObject.getStudyDateAndTime(), 0))){
			details.append(" /Date:").append(util_2.getStringFromCalendar(wkObject.getStudyDateAndTime(), 0));
		}
		return details;
	}

}
