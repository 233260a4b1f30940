package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;

/**
 * SQL pieces of Lorratec application
 */
public final class LorratecSqlHelper  {
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	static Calendar calendar1890;


    // find the patientI from the information in the patient model; if it has been found, then complete the one in the DB
	public static int findPatientIAndUpdateIfNeeded(LorratecDatabaseInterface tSql, Vector newPatients, Patient patientToFind, PatientModifObject pmo) throws LorratecDBException, NoDBconnectionException {
		try {
			List<String> sqlUpdates = new ArrayList<>();
			int newPatientI = findPatientI(tSql, newPatients, patientToFind);
			Patient patientFound = getPatient(tSql, newPatientI);
			if (newPatientI == 0 || patientFound == null)
				return 0;

			if (patientFound.getLocalId() == null && patientToFind.getLocalId() != null) {
				PersonIdentifier local = patientToFind.getLocalId();
				String effectiveDate = local.getEffectiveDateAsString();
				String expirationDate = local.getExpirationDateAsString();

				String updateLocalId = "INSERT INTO PersonIdentifier (";
				updateLocalId += "patientI, ";
				updateLocalId += "value, ";
				updateLocalId += "issuerName, ";
				updateLocalId += "issuerOid, ";
				updateLocalId += "typeCode, ";
				updateLocalId += "expirationDate, ";
				updateLocalId += "effectiveDate";
				updateLocalId += ") values (";
				updateLocalId += util_2.Quote(newPatientI) + ", ";
				updateLocalId += util_2.Quote(local.getValue()) + ", ";
				updateLocalId += util_2.Quote(local.getIssuer()) + ", ";
				updateLocalId += util_2.Quote(local.getIssuerUid()) + ", ";
				updateLocalId += util_2.Quote(IdType.PRIMARY) + ", ";
				updateLocalId += (effectiveDate.equals("null") ? effectiveDate : util_2.Quote(effectiveDate)) + ", ";
				updateLocalId += (expirationDate.equals("null") ? expirationDate : util_2.Quote(expirationDate)) + ");";
				sqlUpdates.add(updateLocalId);
			} else if (patientFound.getLocalId() != null && patientToFind.getLocalId() != null) {
				String newId = patientToFind.getLocalId().getValue();
				if (StringUtils.isNotEmpty(newId) && !newId.equals("\"\"") && !newId.equals(patientFound.getLocalId().getValue())) {
					sqlUpdates.add("UPDATE personidentifier set value=" + util_2.trimAndQuote(newId) + " WHERE patientI=" + newPatientI + " AND issuerOid=" + util_2.trimAndQuote(IssuerManager.getInstance().getLocal().oid) + ";");
				}
			}

			if (patientFound.getTemporaryId() != null && patientToFind.getTemporaryId() == null && patientToFind.getLocalId() != null) {
				sqlUpdates.add(removeTemporaryId(newPatientI));
			}

			if (patientToFind.getBirthDate() != null && patientToFind.getBirthDate().after(calendar1890)) {
				String newBD = util_2.getStringFromDateCalendar(patientToFind.getBirthDate(), 0);
				String dbBD = util_2.getStringFromDateCalendar(patientFound.getBirthDate(), 0);
				if (dbBD == null) {
					sqlUpdates.add("UPDATE patient SET birthdate = '" + newBD + "' WHERE patientI=" + newPatientI + ";");
				}
			}

			if (!StringUtils.isEmpty(patientToFind.getBirthPlace()) || ((pmo != null) && StringUtils.isNotEmpty(pmo.getOldPatientBirthplace()))) {
				sqlUpdates.add("UPDATE patient SET birthPlace=" + util_2.Quote(patientToFind.getBirthPlace()) + " WHERE patientI=" + newPatientI + ";");
			}

			if (patientToFind.getName() != null &&
					(
							(patientToFind.getName().indexOf("^") > 0 && !patientFound.getName().contains("^")) ||
									(StringUtilities.removeAccentuetedCharacters(patientToFind.getName().toLowerCase()).equals(StringUtilities.removeAccentuetedCharacters(patientFound.getName().toLowerCase())) &&
											!patientToFind.getName().equals(patientFound.getName())
									)
					)
			) {
				sqlUpdates.add("UPDATE patient SET name="
						+ util_2.trimAndQuote(patientToFind.getName())
						+ " WHERE patientI=" + newPatientI + ";");
			}


			if (patientToFind.getSex() != null && Person.PersonSex.UNKNOWN != patientToFind.getSex()
					&& (patientFound.getSex() == null || Person.PersonSex.UNKNOWN == patientFound.getSex())) {
				sqlUpdates.add("UPDATE patient SET sex="
						+ util_2.Quote(patientToFind.getSex().getDicomEquivalent()) + " WHERE patientI="
						+ newPatientI + ";");
			} else if (patientFound.getSex() != null && patientToFind.getSex() != null && patientFound.getSex() != patientToFind.getSex()) {
				sqlUpdates.add("UPDATE patient SET sex="
						+ util_2.Quote(patientToFind.getSex().getDicomEquivalent()) + " WHERE patientI="
						+ newPatientI + ";");
			}

			// update if modified
			if (pmo != null) {
				if (pmo.getNewPatientVip() != null) {
					sqlUpdates.add("UPDATE patient SET vipStatus="
							+ (pmo.getNewPatientVip() ? "1" : "0") + " WHERE patientI=" + newPatientI + ";");
				}
			} else if (patientToFind.getVipStatus()) {
				// If there is a VIP patient with no pmo, set it as VIP
				sqlUpdates.add("UPDATE patient SET vipStatus=1 WHERE patientI=" + newPatientI + ";");
			}

			// we have updates to process
			boolean patientUpdate = false;
			try {
				if (!sqlUpdates.isEmpty()) {
					patientUpdate = true;
					tSql.startTransaction();
					for (String sql : sqlUpdates) {
						tSql.executeUpdate(sql);
					}
					tSql.commitTransaction();
				}
				//In any case : check Other/Persons identifiers and rectify them
				boolean addOther = addOtherIdentifiersIfMissing(tSql, patientToFind, patientFound);
				boolean removeIds = lorratec.db.LorratecSqlHelper.removeOtherIdentifiersByIssuer(tSql, patientToFind, patientFound);
				patientUpdate = patientUpdate || addOther || removeIds;

			} catch (Exception e2) {
				tSql.rollbackTransaction();
				LOGGER.error("Impossible to update patient (patientI = {}) with new data ({})", newPatientI, patientToFind, e2);
				return newPatientI;
			} finally { // Audit patient if it has been updated
				if(patientUpdate)
					PatientModifObject.auditPatientModif(patientToFind, patientFound, pmo != null ? pmo.getUserInstance() : null);
			}
			return newPatientI;
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.findPatientI : " + e.toString());
		} catch (SQLException e1) {
			tSql.SQLerror(e1, "LorratecSqlHelper.findPatientI: impossible to read in the 'Patient' table", true);
			return 0;
		}
	}


    /**
     * Find a list of patients from the information (a)local id. (b)universal id, (c) temporary id, (d) other id, (e) names
     * @param tSql a database connection
     * @param patient the patient descriptor
     * @return a list of patients
     * @exception LorratecDBexception if a database error occurs
     */
    public static List<Patient> findPatientIFromIdentifiers(LorratecDatabaseStoreInterface tSql, Patient patient) throws NoDBconnectionException, LorratecDBException {
        return findPatientIFromIdentifiers(tSql, patient.getPersonIdentifiers(), patient.getName(), patient.getBirthDate(), false);
    }


    /**
     * Find a list of patients from the information (a)local id. (b)universal id, (c) temporary id, (d) other id, (e) names
     * @param tSql a database connection
     * @param personIdentifiers the object containing the list of personIdentifiers
     * @return a list of patients
     * @exception LorratecDBexception if a database error occurs
     */
    public static List<Patient> findPatientIFromIdentifiers(LorratecDatabaseInterface tSql, PersonIdentifiers personIdentifiers, String name, Calendar birthDate, boolean strictBirthDate) throws LorratecDBException, NoDBconnectionException {
        String idsSqlCondition = personIdentifiersSQLCondition(personIdentifiers);
        if (StringUtils.isEmpty(idsSqlCondition) && name==null && birthDate==null)
            return null;
        boolean firstElement = true;
        try {
            String findPatient = "SELECT Patient.*, PersonIdentifier.* "
                    + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL "
                    + "WHERE ";

            if (tSql instanceof LorratecWkDbSql) {
                findPatient = "SELECT Patient.*, PersonIdentifier.* "
                        + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) "
                        + "WHERE";
            }

            String orderBy = " ORDER BY ";
            if (StringUtils.isNotEmpty(idsSqlCondition)) {
                findPatient += " PersonIdentifier.patientI IN (SELECT patientI FROM personidentifier WHERE ";
                findPatient+= idsSqlCondition;
                findPatient+= ")";
                orderBy += "personidentifier.value";
                firstElement = false;
            }

            if (name!=null) {
                if (!firstElement) {
                    findPatient += " AND ";
                    orderBy += ", ";
                }
                findPatient += " name " + util_2.quoteAndWildcardName(name);
                orderBy += " name";
                firstElement = false;
            }
            if (birthDate!=null) {
                if (!firstElement) {
                    findPatient += " AND ";
                    orderBy += ", ";
                }

                if(!strictBirthDate){
                    findPatient += "( birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 0));
                    findPatient += " OR birthdate IS NULL )";
                }else {
                    findPatient += " birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 0));
                }
                orderBy += " birthdate";
            } else {
                if(strictBirthDate){
                    findPatient +=" AND birthdate IS NULL";
                }
            }
            findPatient += " " + orderBy + ";";

            Map<Integer, Patient> patients = new HashMap<>();
            try (ResultSet rs = tSql.executeQuery(findPatient, "findPatientIFromLocalID", null)) {
                extractPatientsFromResultSet(patients, rs, tSql);
                rs.getStatement().close();
            } catch (NoDBconnectionException e) {
                throw new NoDBconnectionException("LorratecSQL.findPatientLocalHospitalID : "
                        + e.getMessage(), e);
            } catch (Throwable e) {
                tSql.SQLerror(e,
                        "LorratecSQL.findPatientIFromLocalID: impossible to get the elements from some tables",
                        false);
            }
            if(patients.isEmpty()){

                return null;
            }
            return new ArrayList<>(patients.values());
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findPatientIFromLocalID : "
                    + e.getMessage(), e);
        }
    }

    /**
     * Find a list of patients from the reference to the local id.
     * @param tSql a database connection
     * @param identifier the identifier
     * @return a list of patients
     * @exception LorratecDBException exception if a database error occurs
     */
    public static List<Patient> findPatientFromIdentifier(LorratecDatabaseStoreInterface tSql, PersonIdentifier identifier) throws NoDBconnectionException, LorratecDBException {
        String sql = "SELECT Patient.*, PersonIdentifier.* "
                +"FROM Patient LEFT JOIN PersonIdentifier USING (patientI) "
                +"WHERE "
                +" patientI IN (Select patientI From personidentifier WHERE " + personIdentifierSQLCondition(identifier)+ ")";

        Map<Integer, Patient> patients = new HashMap<>();
        try (ResultSet rs = tSql.executeQuery(sql, "findPatientFromIdentifier", null)) {
            extractPatientsFromResultSet(patients, rs, tSql);
            rs.getStatement().close();
        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.findPatientFromIdentifier : " + e.getMessage(), e);
        } catch (Throwable e) {
            tSql.SQLerror(e, "LorratecSQL.findPatientFromIdentifier: impossible to get the elements from some tables", false);
        }
        return  new ArrayList<>(patients.values());

    }

    /**
     * Return the patient details
     * @param tSql a database connection
     * @param patientI the patient identifier
     * @return the patient descriptor
     * @exception LorratecDBexception if a database error occurs
     */

    public static Patient getPatient(LorratecDatabaseInterface tSql, int patientI) throws LorratecDBException, NoDBconnectionException {
        if (patientI<=0)
            return null;

        String sql = "SELECT DISTINCT Patient.*, PersonIdentifier.*, MeasureTracker.measureTrackerId "
                + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL "
                + "WHERE Patient.patientI=" + patientI + " ;";
        if (tSql instanceof LorratecWkDbSql) {
            sql = "SELECT DISTINCT Patient.*, PersonIdentifier.* "
                    + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) "
                    + "WHERE Patient.patientI=" + patientI + " ;";
        }
        Map<Integer, Patient> patients = new HashMap<>();
        try(ResultSet rs = tSql.executeQuery(sql, "LorratecSqlHelper.getPatient", null)) {
            extractPatientsFromResultSet(patients, rs, tSql);
            rs.getStatement().close();
        }catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSqlHelper.getPatient : " + e.getMessage(), e);
        } catch (Throwable e) {
            tSql.SQLerror(e, "LorratecSqlHelper.getPatient: impossible to get the elements from some tables", false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command [" + sql + "]");
        }

        return patients.get(Integer.valueOf(patientI));
    }

    public static String getDatetimeString(ResultSet rs, String field) throws SQLException {
        try {
            return rs.getString(field);
        }catch (SQLException e){
            String zeroDate = "0000-00-00 00:00:00";
            if (null!=e.getSQLState() && "S1009".equals(e.getSQLState()) && e.getMessage().contains(zeroDate))
                return zeroDate;
            else
                throw e;
        }
    }


    public static Vector<String> getListOfMessageUidFromDocIds(LorratecDatabaseInterface db, List<String> ids, String queryId, UserInstance userInstance) throws SQLException, NoDBconnectionException {
        Vector<String> result = new Vector<>();
        if(ids.isEmpty()) return result;
        List<String> quotedIds = VectorUtilities.collect(ids, new Operation<String, String>() {
            @Override
            public String perform(String object) {
                return util_2.Quote(object + ".1");
            }
        });

        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT messageUid FROM mm_message " +
                "JOIN JoinMessageEl ON mm_message.messageI = JoinMessageEl.messageI " +
                "JOIN MMel ON JoinMessageEl.elI = MMel.elI " +
                "JOIN MM_MessageRecipient ON MM_MessageRecipient.messageI = MM_Message.messageI " +
                "WHERE mm_message.dateDeleted='0000-00-00 00:00:00' " +
                "AND mm_message.closedStatus='0' " +
                "AND MM_MessageRecipient.readStatus='0' " +
                "AND MM_MessageRecipient.archivedStatus='0' ");

        if (userInstance!=null) {
            query.append("AND MM_MessageRecipient.recipientUid=").append(util_2.Quote(String.valueOf(userInstance.getId()))).append(" ");
        }
        query.append("AND elId IN (").append(StringUtilities.concatenateStrings(quotedIds, ",")).append(");");


        ResultSet resultSet = db.executeQuery(query.toString(), null, queryId);
        while (resultSet.next()) {
            result.addElement(resultSet.getString(1));
        }
        return result;
    }


    private static void addMessageStatusCriteria(boolean reverseTest, List<TmRequestCriteria> criteria, StringBuffer query, TablesNeeded tablesNeeded) {
        // 55 is the message status criterion
        TmRequestCriteria messageStatusCriteria = getSpecificCriteriaInTheList(criteria, 55);
        if(messageStatusCriteria!=null){
            String statusCriteriaValue = messageStatusCriteria.getCriteria2();
            if("A".equals(statusCriteriaValue)) return; //This is the default status
            if("U".equals(statusCriteriaValue)){
                tablesNeeded.messageRecipientTableNeeded = true;
                tablesNeeded.messageTableNeeded = true;
                tablesNeeded.elementTableNeeded = true;
                LorratecSqlHelper.appendToQuery(query, " AND ", "MM_MessageRecipient.readStatus", "0", reverseTest);
                LorratecSqlHelper.appendToQuery(query, " AND ", "MM_MessageRecipient.archivedStatus", "0", reverseTest);
                LorratecSqlHelper.appendToQuery(query, " AND ", "mm_message.closedStatus", "0", reverseTest);

            }else if("R".equals(statusCriteriaValue)){
                tablesNeeded.messageRecipientTableNeeded = true;
                tablesNeeded.messageTableNeeded = true;
                tablesNeeded.elementTableNeeded = true;
                LorratecSqlHelper.appendToQuery(query, " AND ", "MM_MessageRecipient.readStatus", "1", reverseTest);
                LorratecSqlHelper.appendToQuery(query, " AND ", "MM_MessageRecipient.archivedStatus", "0", reverseTest);
                LorratecSqlHelper.appendToQuery(query, " AND ", "mm_message.closedStatus", "0", reverseTest);
            }

        }

    }

    private static void appendStraightToQuery(StringBuffer sql, String joinExpression, String values) {
        sql.append(joinExpression).append("( ").append(values).append(" )");
    }

    private static void appendToQuery(StringBuffer sql, String joinExpression, String column, String values, boolean reverseTest) {
        sql.append(joinExpression).append("( ");
        String[] tokens = StringUtilities.getTokens(values, "\\", false);
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0)
                sql.append(" OR ");
            sql.append(column).append(reverseTest ? "<>" : "=").append(util_2.Quote(tokens[i]));
        }
        sql.append(" )");
    }

    private static String appendToQueryEqualLike(String sql, String joinExpression, int critType, String column, String values, boolean reverseTest) {
        if (!sql.trim().endsWith("WHERE"))
            sql = sql + joinExpression;

        String star = "";
        if (values.endsWith("*"))
            star = "*";

        sql = sql + "( ";
        String separatorExpression = " OR ";
        if (reverseTest)
            separatorExpression = " AND ";

        String[] tokens = StringUtilities.getTokens(values, LorratecSqlConstants.getSearchSubFieldOrCharacter(), false);
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0)
                sql = sql + separatorExpression;
            // identifier criteria (2 and 40) are searched in the personidentifier table
            if (critType == 2 || critType == 40) {
                sql = sql + "patientI in (SELECT patientI FROM personidentifier where " + appendToQueryPersonIdentifier(values, star, critType, reverseTest) + ")";
            } else {
                sql = sql + column + EqualLike(tokens[i].endsWith(star) ? tokens[i] : tokens[i] + star, reverseTest);
            }
        }
        sql = sql + " )";
        return sql;
    }

	private static String appendToQueryPersonIdentifier(String value, String star, int type, boolean reverseTest) {
		String sql = "";
		String[] split = value.split("::");

		if (split.length < 2) {
			String idValue = EqualLike(value.endsWith(star) ? value : value + star, reverseTest);
			Issuer issuer = IssuerManager.getInstance().getLocal();
			if (type == 40) {
				issuer = IssuerManager.getInstance().getGlobal();
				return "personidentifier.value " + idValue
						+ " AND (personidentifier.issuerOid=" + util_2.trimAndQuote(issuer.oid)
						+ " OR personidentifier.issuerName=" + util_2.trimAndQuote(issuer.namespace) + ")";
			} else if (type == 2) {
				sql += "personidentifier.value " + idValue
						+ " AND (personidentifier.issuerOid = " + util_2.Quote(issuer.oid);
				sql += " OR personidentifier.issuerOid = " + util_2.Quote(IssuerManager.getInstance().getTemp().oid) + ")";
				return sql;
			}
		} else if (split.length == 2) {
			String idValue = EqualLike(split[1].trim(), reverseTest);

			Issuer issuer = getIssuerFromTmRequestValue(split[0]);
			if(issuer == null) { // We do a search based on issuerNamespace and issuerOid (never local & temp)
				issuer = new Issuer(null, split[0], split[0]);
			}
			return "personidentifier.value " + idValue
					+ " AND (personidentifier.issuerOid=" + util_2.trimAndQuote(issuer.oid)
					+ " OR personidentifier.issuerName=" + util_2.trimAndQuote(issuer.namespace)
					+ ((StringUtils.startsWith(split[1], "TmId-")) ? " OR personidentifier.issuerOid=" + util_2.trimAndQuote(IssuerManager.getInstance().getTemp().oid) + ")" : ")");
		}
		return null;
	}

    private static String sqlQueryPersonIdentifier(Issuer issuer, String value) {
        return "personidentifier.value=" + util_2.trimAndQuote(value)
                + " AND (personidentifier.issuerOid=" + util_2.trimAndQuote(issuer.oid)
                + " OR personidentifier.issuerName=" + util_2.trimAndQuote(issuer.namespace) + ")";
    }

    /**
     * Get the issuer named by a search criteria value: the global issuer for "{global}",
     * otherwise the issuer whose oid, then whose namespace, matches the value.
     * @param value the issuer part of the search criteria
     * @return the issuer, or null if none matches
     */

    private static Issuer getIssuerFromTmRequestValue(String value) {
        if(value.equals("{global}")) return IssuerManager.getInstance().getGlobal();

        Issuer issuer = IssuerManager.getInstance().findIssuerFromOid(value);
        if (issuer==null)
            return IssuerManager.getInstance().findIssuerFromNameSpace(value);
        else
            return issuer;
        }

    private static String searchPeriodDateTag;

    public static void setupSearchPeriodTag(){
    	if(thisLorratecApplication.getBooleanProperty("searchPeriodUsesCreationDate", true))
            searchPeriodDateTag = "creationDate";
        else
            searchPeriodDateTag = "acquisitionDate";
    }

    private static String getSearchPeriodDateTag(){
        return searchPeriodDateTag;
    }
}
