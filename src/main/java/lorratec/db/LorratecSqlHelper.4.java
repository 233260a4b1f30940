package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

public final class LorratecSqlHelper {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	// patient names that are never matched against the database
	private static Vector<String> xNames = new Vector<>();

	public static String vectorToString(List<Integer> vectorOfInteger) {
		List vectorOfStrings = VectorUtilities.transform(vectorOfInteger, new Operation() {

			@Override
			public Object perform(Object object) {
				return object.toString();
			}
		});
		// Produces a comma-separated list, for example [3, 7, 12] gives "3,7,12", suitable for an
		// SQL IN clause.
		String result = StringUtilities.concatenateStrings(vectorOfStrings, ",");
		return result;
	}

	/**
	 * Loads the ';' separated list of names from the "xNames" property.
	 */
	static void setXNames() {
		String xs = thisLorratecApplication.getProperties("xNames");
		// A missing or empty property keeps the previous list; a non-empty one replaces it
		// entirely. Empty tokens between ';' separators are skipped by StringTokenizer.
		if (xs != null && !xs.isEmpty()) {
			xNames.removeAllElements();
			StringTokenizer st = new StringTokenizer(xs, ";");
			while (st.hasMoreElements()) {
				xNames.addElement(st.nextToken());
			}
			st = null;
		}
	}

	private static Vector<String> getXNames() {
		return xNames;
	}

	static Calendar calendar1890;

	static int storeDoc_sub_createSqlForPatient(final LorratecDatabaseStoreInterface tSql, int nextPatientI, List<String> sqlCommands,
			Vector<Patient> NewPatients, ElMM el) throws LorratecDBException, NoDBconnectionException {

		int patientI;
		final Patient patient = el.getPatient();

		// A qualified identifier that maps to exactly one patient wins immediately; if it maps to
		// several, it is only logged and the next identifier, then the name/birth-date search, is
		// tried.
		if (patient.hasQualifiedIdentifier()) {
			for (PersonIdentifier identifier : patient.getQualifiedIdentifierList()) {
				// get patient by identifier
				List<Patient> patientsWithQualifiedIdentifier = findPatientFromIdentifier(tSql, identifier);
				// if the id already exists, then we use it

				if (!patientsWithQualifiedIdentifier.isEmpty()) {
					if (patientsWithQualifiedIdentifier.size() > 1) {
						LOGGER.warn("Several patients were found using the qualified identifier {} (oid {})", identifier.getValue(),
								identifier.getIssuerUid());
					} else {
						Patient patientFound = patientsWithQualifiedIdentifier.get(0);
						// add the missing identifiers
						addMissingPersonIdentifier(tSql, patientFound.getPatientI(), patient.getPersonIdentifiers());
						// return the patientI

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Patient found by qualified identifier with {} oid", identifier.getIssuer());
						}

						return patientFound.getPatientI();
					}
				}
			}
		}

		patientI = findPatientIAndUpdateIfNeeded(tSql, NewPatients, patient);

		Issuer local = IssuerManager.getInstance().getLocal();

		// Zero means no existing patient, so a new one is built with the caller-reserved
		// nextPatientI; the caller must advance nextPatientI only when the returned value equals
		// it.
		if (patientI == 0) {
			if (patient != null) {
				StringBuilder sbStorePatientSql = new StringBuilder("INSERT INTO Patient SET patientI=").append(nextPatientI);
				patientI = nextPatientI;
				if (patient.getName() != null) {
					sbStorePatientSql.append(", name=").append(util_2.Quote(StringUtilities.trimHats(patient.getName())));
				}
				if (patient.getBirthDate() != null) {
					sbStorePatientSql.append(", birthDate='").append(util_2.getStringFromDateCalendar(patient.getBirthDate(), 0))
							.append("'");
				}
				if (patient.getBirthPlace() != null) {
					sbStorePatientSql.append(", birthPlace=").append(util_2.Quote(patient.getBirthPlace()));
				}
				// store sex information
				if (patient.getSex() != null) {
					sbStorePatientSql.append(", sex=").append(util_2.Quote(patient.getSex().getDicomEquivalent()));
				} else {
					sbStorePatientSql.append(", sex=").append(util_2.Quote(Person.PersonSex.UNKNOWN.getDicomEquivalent()));
				}

				////
				// IDENTIFIER MANAGEMENT !!!
				///

				/*
				 * if patient has no primary identifier, a temporary one is created
				 */
				if (patient.getPrimaryIdentifier() != null) {
					// The primary identifier is present with a non local issuer !
					if (patient.getPrimaryIdentifier().hasIssuer() && !patient.getPrimaryIdentifier().isLocal()) {

						// ... Then manage the local identifier
						patient.getPersonIdentifiers().manageLocalIdentifier();
						// We don't change anything, the primary identifier will be stored as is !

						/* This else, means that the primary identifier doesn't has any issuer ! */
					} else if (!patient.getPrimaryIdentifier().hasIssuer()) {

						/*
						 * Look for a local id among the other identifiers
						 */
						if (patient.getPersonIdentifiers().getOtherPatientIds().stream().anyMatch(PersonIdentifier::isLocal)) {
							/*
							 * the local identifier is already known: let it be managed and log it
							 */
							String value = patient.getPrimaryIdentifierValue();
							patient.getPersonIdentifiers().manageLocalIdentifier();

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(
										"An identifier [{}] without issuer has been sent as the primary identifier, but the local identifier is already known [{}].",
										value, patient.getPrimaryIdentifier());
							}

						} else {
							/*
							 * Assume that this one requires a "local namespace" and just *add* it to the
							 * PrimaryIdentifier
							 */
							patient.getPrimaryIdentifier().setIssuer(local);
						}
					}
				} else {
					// Without a primary identifier a temporary one is generated so the patient
					// always gets at least one PersonIdentifier row.
					patient.setPrimaryIdentifier(new PersonIdentifier(IssuerManager.createTemporaryId(patient)));
				}

				// STORE AND MANAGE ALL IDENTIFIERS !!

				// Prepare the local identifier for storage
				patient.getPersonIdentifiers().manageLocalIdentifierForStorage(patient);

				// store the primary id
				String storePrimaryId = addCommandPersonIdentifier(patientI, patient.getPrimaryIdentifier());

				if (storePrimaryId != null) {
					// addElementUnique keeps the same command from appearing twice when several
					// documents in a batch reference the same patient.
					VectorUtilities.addElementUnique(sqlCommands, storePrimaryId);
				}

				for (PersonIdentifier opid : patient.getOtherPatientIds()) {
					String sql = addCommandPersonIdentifier(patientI, opid);
					if (sql != null) {
						VectorUtilities.addElementUnique(sqlCommands, sql);
					}
				}

				if (patient.getVipStatus()) {
					sbStorePatientSql.append(", vipStatus=1");
				}

				if (patient.getStatus() > 0) {
					sbStorePatientSql.append(", status=").append(patient.getStatus());
				}

				sbStorePatientSql.append(";");
				// The patient INSERT is queued after its identifier inserts; the list order is the
				// order the caller executes them in.
				VectorUtilities.addElementUnique(sqlCommands, sbStorePatientSql.toString());
				patient.setPatientI(patientI);
				// Registering the new patient lets later documents in the same batch find it
				// through findPatientI without a query.
				NewPatients.addElement(patient);
			}
		}

		return patientI;
	}

	/**
	 * This method builds an sql command that deletes PersonIdentifier rows that
	 * matching the temporary identification.
	 * 
	 * @param patientI
	 *            int
	 * @return String
	 */
	public static String removeTemporaryId(int patientI) {
		Issuer temp = IssuerManager.getInstance().getTemp();
		// Temporary ids are matched by either the temporary issuer's namespace or its oid, so rows
		// stored with only one of them are still removed.
		String sql = "DELETE FROM PersonIdentifier " + "WHERE personIdentifier.patientI="
				+ patientI + " AND (personidentifier.issuerName="
				+ util_2.trimAndQuote(temp.namespace)
				+ " OR personidentifier.issuerOid=" + util_2.Quote(temp.oid) + ");";
		return sql;
	}

	/**
	 * This function looks for Identification that do not exist in db, compared to
	 * the patientFound identifiers, and adds or updates them.
	 * 
	 * @param tSql
	 *            LorratecSql
	 * @param patientToFind
	 *            Patient
	 * @param patientFound
	 *            Patient
	 * @return true if an identifier was added, updated or removed
	 * @throws NoDBconnectionException
	 *             if the database connection does not exist
	 * @throws SQLException
	 */
	public static boolean addOtherIdentifiersIfMissing(LorratecDatabaseInterface tSql, Patient patientToFind,
			final Patient patientFound) throws NoDBconnectionException, SQLException {

		PersonIdentifiers dbPersonIdentifiers = patientFound.getPersonIdentifiers();
		List<PersonIdentifier> identifiersToFind = patientToFind.getPersonIdentifiers().getOtherPatientIds();
		PersonIdentifier primary = patientToFind.getPrimaryIdentifier();

		if (primary != null && !primary.isLocal()) {
			// The non-local primary is added to the list returned by getOtherPatientIds, so this
			// may also modify the list held by patientToFind.
			identifiersToFind.add(primary);
		}

		boolean result = false;
		for (PersonIdentifier identifier : identifiersToFind) {

			identifier.setValue(StringUtils.trim(identifier.getValue()));
			// We first try to find an existing id from the Issuer
			final PersonIdentifier dbPersonIdentifier = dbPersonIdentifiers.getIdentifierFromIssuer(identifier.getIssuerObject());

			if (dbPersonIdentifier == null) {

				// A temporary id is not added when a local id is already known
				if (identifier.isTemporary() && dbPersonIdentifiers.getLocalIdentifier() != null) {
					continue;
				}

				result = addPersonIdentifier(tSql, identifier, patientFound.getPatientI()) || result;

				// A new local id replaces the temporary one
				if (identifier.isLocal() && dbPersonIdentifiers.getTemporaryId() != null) {
					// Storing a local id removes the temporary one for that patient, so the two
					// never coexist.
					removePersonIdentifierByIssuer(tSql, IssuerManager.getInstance().getTemp(), patientFound.getPatientI());
				}

			} else if (dbPersonIdentifier.getValue() != null // If we found an id with a valid id value, we
																// try to update it !
					&& !dbPersonIdentifier.getValue().equals(identifier.getValue())) {

				// Receiving an empty value for a known issuer deletes that identifier, except for
				// the local one, which is never removed this way.
				if (StringUtils.isEmpty(identifier.getValue()) || "\"\"".equals(identifier.getValue())) {
					if (!identifier.isLocal()) {
						removePersonIdentifierByIssuer(tSql, identifier.getIssuerObject(), patientFound.getPatientI());
					}
				} else {
					updatePersonIdentifier(tSql, identifier, patientFound.getPatientI());
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Remove the identifiers of the identified patient whose issuer is received
	 * with an empty value.
	 * 
	 * @param sql
	 *            LorratecSql
	 * @param patientReceived
	 *            Patient
	 * @param patientIdentified
	 *            Patient
	 * @throws NoDBconnectionException
	 *             if the database connection does not exist
	 * @throws SQLException
	 * @return true if at least one identifier was removed
	 */
	public static boolean removeOtherIdentifiersByIssuer(LorratecDatabaseInterface sql, Patient patientReceived, Patient patientIdentified)
			throws NoDBconnectionException, SQLException {

		boolean idsRemoved = false;
		// Only issuers received with an empty value and already present on the identified patient
		// are deleted; the list is collected first so the loop does not iterate a stream while
		// deleting.
		for (PersonIdentifier personIdentifier : patientReceived.getPersonIdentifiers().getOtherPatientIds().stream()
				.filter(pid -> StringUtils.isEmpty(pid.getValue())
						&& patientIdentified.containsOtherPatientIdWithIssuer(pid.getIssuerObject()))
				.collect(Collectors.toList())) {
			removePersonIdentifierByIssuer(sql, personIdentifier.getIssuerObject(), patientIdentified.getPatientI());
			idsRemoved = true;
		}

		return idsRemoved;
	}

	public static void removePersonIdentifierByIssuer(LorratecDatabaseInterface tSql, Issuer issuer, int patientI)
			throws NoDBconnectionException, SQLException {
		String deleteSql = "DELETE FROM personidentifier WHERE ";
		// The issuer is matched by namespace when it has one, otherwise by oid; the delete is
		// always limited to the given patient.
		if (StringUtils.isNotEmpty(issuer.namespace)) {
			deleteSql += "issuerName=" + util_2.trimAndQuote(issuer.namespace);
		} else {
			deleteSql += "issuerOid=" + util_2.trimAndQuote(issuer.oid);
		}
		deleteSql += " AND patientI=" + patientI;
		tSql.executeUpdate(deleteSql);
	}

	public static boolean addPersonIdentifier(LorratecDatabaseInterface tSql, PersonIdentifier personIdentifier, int patientI)
			throws NoDBconnectionException, SQLException {
		String sql = addCommandPersonIdentifier(patientI, personIdentifier);
		if (sql != null) {
			tSql.executeUpdate(sql);
			return true;
		}
		return false;
	}

	public static void addMissingPersonIdentifier(final LorratecDatabaseInterface tSql, int patientI, PersonIdentifiers personIdentifiers)
			throws NoDBconnectionException {
		for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {
			String sql = addCommandPersonIdentifier(patientI, identifier, false);
			if (sql != null) {
				try {
					// Each identifier is inserted on its own; an SQL failure is logged and the
					// remaining identifiers are still tried.
					tSql.executeUpdate(sql);
				} catch (SQLException e) {
					LOGGER.error("Unable to store the identifier with the oid ({}) due to an sql error.", identifier.getIssuer(), e);
				}
			}
		}
	}

	public static String addCommandPersonIdentifier(int patientI, PersonIdentifier personIdentifier) {
		return addCommandPersonIdentifier(patientI, personIdentifier, true);
	}

	public static String addCommandPersonIdentifier(int patientI, PersonIdentifier personIdentifier,
			boolean updateIdentifierValueIfDuplicate) {
		// Only identifiers with a valid issuer and a real value produce a command; an empty value
		// or the literal two-quote string "" returns null, and every caller skips null.
		if (personIdentifier.hasValidIssuer() && StringUtils.isNotEmpty(personIdentifier.getValue())
				&& !"\"\"".equals(personIdentifier.getValue())) {

			// check types
			if (personIdentifier.getType() == null) {
				// Type is normalised before storage: local identifiers are always PRIMARY, a
				// PRIMARY that is neither local nor temporary is downgraded to SECONDARY, and a
				// missing type follows the same local rule.
				personIdentifier.setType(personIdentifier.isLocal() ? IdType.PRIMARY : IdType.SECONDARY);
			} else if (personIdentifier.getType() == IdType.PRIMARY
					&& !(personIdentifier.isLocal() || personIdentifier.isTemporary())) {

				// If we are primary, but we are not a local or temporary id, so we set the
				// secondary type !
				personIdentifier.setType(IdType.SECONDARY);
			} else if (personIdentifier.getType() != IdType.PRIMARY && personIdentifier.isLocal()) {
				personIdentifier.setType(IdType.PRIMARY);
			}

			String effectiveDate = personIdentifier.getEffectiveDateAsString();
			String expirationDate = personIdentifier.getExpirationDateAsString();

			String sql = "INSERT INTO PersonIdentifier (patientI, value, issuerName, issuerOid, typeCode, expirationDate, effectiveDate) values ("
					+ util_2.Quote(patientI)
					+ ", "
					+ util_2.Quote(personIdentifier.getValue())
					+ ", "
					+ util_2.Quote(personIdentifier.getIssuer())
					+ ", "
					+ util_2.Quote(personIdentifier.getIssuerUid())
					+ ", "
					+ util_2.Quote(personIdentifier.getType())
					+ ", "
					+ (expirationDate.equals("null") ? expirationDate : util_2.Quote(expirationDate))
					+ ", "
					+ (effectiveDate.equals("null") ? effectiveDate : util_2.Quote(effectiveDate))
					+ ")";

			// ON DUPLICATE KEY UPDATE makes the insert idempotent: re-storing an identifier that
			// already exists for the same key never fails. With updateIdentifierValueIfDuplicate
			// the stored value and issuer are overwritten; otherwise "id=id" is a no-op that
			// leaves the existing row untouched.
			sql += " ON DUPLICATE KEY UPDATE ";
			if (updateIdentifierValueIfDuplicate) {
				sql += "value = VALUES(value), issuerName = VALUES(issuerName), issuerOid = VALUES(issuerOid);";
			} else {
				sql += "id=id";
			}

			return sql;
		}
		return null;
	}

	public static int findPatientI(LorratecDatabaseInterface tSql, Vector newPatients, Patient patientToFind)
			throws NoDBconnectionException, LorratecDBException {

		String patientName;
		int i = 0;
		if (patientToFind == null) {
			return 0;
		}

		if (newPatients != null) {
			// Patients created earlier in the same batch are checked first, since their INSERTs
			// have not been executed yet and the database query would not see them.
			for (i = 0; i < newPatients.size(); i++) {
				if (patientToFind.equals(newPatients.elementAt(i))) {
					return (((Patient) newPatients.elementAt(i)).getPatientI());
				}
			}
		}
		// names listed in xNames are never matched, no query needed
		if (patientToFind.getName() != null) {
			// Names listed in xNames always return 0, so such patients are always stored as new.
			for (i = 0; i < getXNames().size(); i++) {
				if (getXNames().elementAt(i).compareTo(patientToFind.getName()) == 0) {
					return (0);
				}
			}
		}

		String findPatient = "SELECT Patient.*, PersonIdentifier.* from patient LEFT JOIN PersonIdentifier USING (patientI) WHERE ";
		if (patientToFind.getName() != null) {
			patientName = util_2.quoteAndWildcardName(StringUtilities.trimHats(patientToFind.getName()));
			findPatient += "name " + patientName;
		} else {
			// A patient without a name only matches rows whose stored name is the empty string.
			findPatient += "name='' ";
		}

		String idCriteria = personIdentifiersSQLCondition(patientToFind.getPersonIdentifiers());
		if (StringUtils.isNotEmpty(idCriteria)) {
			// The identifier subquery narrows name matches to patients sharing at least one
			// identifier; when the patient carries no identifier criteria, matching relies on name
			// and birth date alone.
			findPatient += " AND personidentifier.patientI IN (SELECT DISTINCT patientI FROM PersonIdentifier WHERE " + idCriteria + ");";
		}

		// preparing the sql query
		LOGGER.info("FIND PATIENT = [" + findPatient + "]");
		// Patients are keyed by patientI because the LEFT JOIN returns one row per identifier, so
		// the same patient can appear on several rows.
		final Map<Integer, Patient> patients = new HashMap<>();
		try (ResultSet rs = tSql.executeQuery(findPatient, "TSQLHelper.findPatientI", null)) {
			extractPatientsFromResultSet(patients, rs, tSql);
			rs.getStatement().close();
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.findPatientI : " + e.getMessage(), e);
		} catch (Throwable e) {
			tSql.SQLerror(e, "LorratecSqlHelper.findPatientI: impossible to get the elements from some tables", false);
		}

		// pick the patient whose birth date matches
		boolean atLeastOnePatientFound = false;
		String newBD = util_2.getStringFromDateCalendar(patientToFind.getBirthDate(), 0);
		/*
		 * If there is no birth date (or one not after 1890), then only a patient with an
		 * unknown birth date is retrieved.
		 */
		Patient patientFound = null;
		for (Patient pat : patients.values()) {
			atLeastOnePatientFound = true;
			String dbBD = util_2.getStringFromDateCalendar(pat.getBirthDate(), 0);
			// A birth date is only trusted when it is after calendar1890; otherwise, or when it is
			// absent, only a database patient with no birth date is accepted. The first match in
			// HashMap order wins, so with several candidates the pick is not ordered.
			if (patientToFind.getBirthDate() != null && patientToFind.getBirthDate().after(calendar1890)) {
				if (newBD != null && newBD.equals(dbBD)) {
					patientFound = pat;
					break;
				}
			} else if (dbBD == null) {
				patientFound = pat;
				break;
			}
		}

		if (atLeastOnePatientFound && patientFound != null) {
			return patientFound.getPatientI();
		}
		return 0;
	}

	public static int findPatientIAndUpdateIfNeeded(LorratecDatabaseInterface tSql, Vector newPatients, Patient patientToFind)
			throws LorratecDBException, NoDBconnectionException {
		return findPatientIAndUpdateIfNeeded(tSql, newPatients, patientToFind, null);

	}
}
