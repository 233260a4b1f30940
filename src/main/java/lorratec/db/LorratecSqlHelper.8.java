package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.skysql.jdbc.exception.SQLQueryCancelledException;
import org.slf4j.Logger;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;

public final class LorratecSqlHelper {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

  /**
   * Get the list of docID (with their last modification date) matching a
   * search request, together with the docIDs that were never accessed
   *
   * @param tSql the lorratec database
   * @param request the search request in Lorratec
   * @param userIdentification the user
   * @param extendOwnership passed on to the SQL conversion of the request
   *
   * @return a vector holding the (docID, lastModifDate) couples and the new docIDs
   */
  public static Vector<Vector> getDocIDListAndNews(LorratecDatabaseStoreInterface tSql, TmRequest request, UserIdentification userIdentification,
                                                   boolean extendOwnership, String queryId)
          throws LorratecDBException, NoDBconnectionException, TmSqlQueryCancelledException {
    // The start time is taken before the null check, and the perf log at the end covers every
    // search period pass.
    long startTime = System.currentTimeMillis();
    if (request == null) {
      return null;
    }
    // init the result type and the absolute limit of answers
    request.setResultType(6);
    // The result type and the answer cap are set on the caller's request object, so the caller
    // sees these changes after the call.
    request.forceAbsoluteLimitToTheNumberOfAnswers(tSql.getMaxAbsoluteNumberOfDbAnswers());

    SearchPeriod arraySearchPeriods[] = null;
    // A split search runs up to three passes: LAST_WEEK first, then LAST_6MONTHS, then ALL_TIMES.
    // It stops early once a pass returns the full number of answers.
    if (mustSearchBeSplitted(request)) {
      arraySearchPeriods = new SearchPeriod[2];
      arraySearchPeriods[0] = SearchPeriodFactory.LAST_6MONTHS;
      arraySearchPeriods[1] = SearchPeriodFactory.ALL_TIMES;
      request.setSearchPeriod(SearchPeriodFactory.LAST_WEEK); // One week
      // is the first
    }

    // vector of (docID, lastModifDate)
    Vector<couple<String, String>> allDocIDs = new Vector<>();
    Map hashDocIDs = new Hashtable();

    Vector<String> newDocID = new Vector<>(); // new docs of the last request

    // With a split search the loop runs length + 1 = 3 times, because the first pass uses the
    // period set just above. Otherwise it runs once with the request's own period.
    for (int index = 0;
         index < (arraySearchPeriods != null ? arraySearchPeriods.length + 1 : 1); index++) {
      Vector<SqlQuery> sqlCompleteCommands = new Vector<>();
      Vector<SqlQuery> sqls = null;
      try {
        // SQL commands
        sqls = LorratecSqlHelper.convertTmRequestToSql(tSql, request,
                                                      userIdentification, extendOwnership, null, -1, -1);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("LorratecSqlHelper.getDocIDListAndNews: sqls = [" + sqls + "]");
        }
        // When the first query selects patients, its patientI list is put
        // (in chunks) into the following queries
        if (sqls.size() > 1) {
          SqlQuery sqlQuery = sqls.elementAt(0);
          if (sqlQuery.getTypeOfQueryResult() == SqlQueryType.PATIENT) {
            // The patient query runs only to collect patientI values. It is never copied into
            // sqlCompleteCommands.
            ResultSet rs = tSql.executeQuery(sqlQuery.getSqlQueryString(), "getDocIDListAndNews-patientI", queryId);

            try {
              StringBuffer sbF = new StringBuffer();
              int nbStr = 0;
              Vector sbFV = new Vector();
              while (rs.next()) {
                sbF.append(rs.getInt("patientI")).append(",");
                nbStr++;

                // A chunk is cut only after the count goes past 10000, so each full chunk holds
                // 10001 ids. Every id ends with a comma, and the last comma is removed when the
                // chunk is substituted.
                if (nbStr > 10000) {
                  sbFV.addElement(sbF);
                  sbF = new StringBuffer();
                  nbStr = 0;
                }
              }

              // The last partial chunk is kept only if it got at least one row after the previous
              // cut.
              if (nbStr != 0) {
                if (sbF.length() > 0) {
                  sbFV.addElement(sbF);
                }
              }

              // With match-any, the later queries still run even when no patient is found.
              // Otherwise an empty patient list means no document query runs in this pass.
              if ((sbFV.isEmpty() == false) || request.isMatchingAny()) {
                for (SqlQuery sq : sqls) {
                  if (sq.getSqlQueryString().indexOf("$$$patientI$$$") >= 0) {
                    if (sbFV.isEmpty()) {
                      // With no patientI values, the whole IN clause is replaced by the literal 0,
                      // so that condition matches no row. The rest of the query, which may be
                      // OR-ed to it, can still match.
                      String str1 = "MMel.patientI IN ($$$patientI$$$)";
                      String str2 = "0";
                      String formatedSql = StringUtilities.replace(sq.getSqlQueryString(), str1, str2);
                      sqlCompleteCommands.addElement(new SqlQuery(sq.getTypeOfQueryResult(), formatedSql));
                    } else {
                      // A query with the placeholder is copied once per chunk. N chunks therefore
                      // give N queries, and their results are merged and deduplicated further
                      // down.
                      for (int n = 0; n < sbFV.size(); n++) {
                        sbF = (StringBuffer) sbFV.elementAt(n);
                        String str1 = "$$$patientI$$$";
                        if (sbF.length() > 0) {
                          String str2 = sbF.toString().substring(0, sbF.length() - 1);
                          String formatedSql = StringUtilities.replace(sq.getSqlQueryString(), str1, str2);
                          sqlCompleteCommands.addElement(new SqlQuery(sq.getTypeOfQueryResult(), formatedSql));
                        }
                      }
                    }
                  } else if (sq.getTypeOfQueryResult() != SqlQueryType.PATIENT) {
                    sqlCompleteCommands.addElement(sq);
                  }
                }
              }
              else // no patient Found
              {
                sqlCompleteCommands.removeAllElements();
              }
            } finally {
              if (rs != null) {
                // Closing the statement also closes this result set. The same pattern is used
                // after every query below.
                rs.getStatement().close();
              }
            }
          } else {
            sqlCompleteCommands = sqls;
          }
        } else {
          sqlCompleteCommands = sqls;
        }

      } catch (LorratecInvalidUserException e) {
        throw e; // rethrow exception
      } catch (Exception e) {

        System_Out_Display.addSaveError(e);
        throw new LorratecDBException("LorratecSqlHelper.getDocIDListAndNews: request [" + request.toString()
                                     + "] for user [" + userIdentification + "]: sqls = [" + sqls + "] : message = "
                                     + e.getMessage());
      }

      // First we init the vector of docID dated from the last request
      newDocID.removeAllElements();
      Vector<StringBuffer> elIVector = new Vector<>();
      int index2 = 0;
      StringBuffer elIs = new StringBuffer();
      // This stays true when no MMEL query exists. The final loop then reads "new" status from its
      // own result column 2 instead of from nbAccess.
      boolean bNoQueryMRA = true;
      try {
        for (SqlQuery sq : sqlCompleteCommands) {
          if (sq.getTypeOfQueryResult() == SqlQueryType.MMEL) {
            ResultSet rs = tSql.executeQuery(sq.getSqlQueryString(), "getDocIDListAndNews-MMel-EUA", queryId);
            try {
              bNoQueryMRA = false;
              elIs = new StringBuffer();
              index2 = 0;
              while (rs.next()) {
                elIs.append(rs.getInt("elI")).append(",");
                // A row with nbAccess 0 marks a document that was never accessed. Its docID is
                // derived from the elId string column, not from the integer elI.
                if (rs.getInt("nbAccess") == 0) {
                  String docID = DocMM.getDocIdFromElId(rs.getString("elId"));
                  newDocID.addElement(docID);
                }

                index2++;
                // The elI values are chunked with the same 10001 threshold used for patientI.
                if (index2 > 10000) {
                  elIVector.addElement(elIs);
                  elIs = new StringBuffer();
                  index2 = 0;
                }
              }

              if (index2 != 0) {
                if (elIs.length() > 0) {
                  elIVector.addElement(elIs);
                }
              }
            } finally {
              if (rs != null) {
                rs.getStatement().close();
              }
            }
          }
        }
        if (elIVector.isEmpty() == false) {
          // The list is cloned so that it can be rebuilt while iterating the old content. MMEL
          // queries are dropped, and each $$$elI$$$ query is expanded once per chunk.
          Vector<SqlQuery> temp = (Vector<SqlQuery>) (sqlCompleteCommands.clone());
          sqlCompleteCommands.removeAllElements();
          for (SqlQuery sq : temp) {
            if (sq.getSqlQueryString().indexOf("$$$elI$$$") >= 0) {

              for (int n = 0; n < elIVector.size(); n++) {
                elIs = elIVector.elementAt(n);
                if (elIs.length() > 0) {
                  String formatedSql = StringUtilities.replace(sq.getSqlQueryString(),
                                                               "$$$elI$$$", elIs.toString().substring(0, elIs.length() - 1));
                  sqlCompleteCommands.addElement(new SqlQuery(sq.getTypeOfQueryResult(), formatedSql));
                }
              }
            } else if (sq.getTypeOfQueryResult() != SqlQueryType.MMEL) {
              sqlCompleteCommands.addElement(sq);
            }
          }
        }
      } catch (NoDBconnectionException e) {
        throw new NoDBconnectionException("LorratecSqlHelper.getDocIDListAndNews-MMel : " + e.toString());
      } catch (SQLException e) {
        tSql.SQLerror(e, "LorratecSqlHelper.getDocIDListAndNews-MMel :Unable to execute the SQL request [" + sqlCompleteCommands
                      + "]", true);
      }
      // Initialisation of the result vector

      allDocIDs.removeAllElements();
      hashDocIDs.clear();
      try {
        // run the final queries only if the MMel queries gave elIs or if there was no MMel query
        if (!elIVector.isEmpty() || bNoQueryMRA == true) {
          for (int j = 0; j < sqlCompleteCommands.size(); j++)
          {
            String sql = sqlCompleteCommands.elementAt(j).getSqlQueryString();
            if (sql != null) {
              ResultSet rs = tSql.executeQuery(sql, "getDocIDListAndNews", queryId);
              try {
                while (rs.next()) {
                  String id = rs.getString("docID");
                  String date = rs.getString("lastModifDate");
                  // The map deduplicates docIDs across all chunked queries of this pass. A
                  // repeated docID is reported and dropped, and the first date seen is kept.
                  if (hashDocIDs.containsKey(id) == false) {
                    allDocIDs.addElement(new couple<>(id, date));
                    if (bNoQueryMRA == true) {
                      // Column 2 of the final query is read as the access count. This is only done
                      // when no MMEL query supplied the new docIDs.
                      if (rs.getInt(2) == 0) {
                        newDocID.addElement(id);
                      }
                    }
                    hashDocIDs.put(id, id);
                  } else {
                    System_Out_Display.addSaveError("LorratecSqlHelper.getDocIDListAndNews: docID [" + id
                                                    + "] received twice in SQL result");
                  }
                }
              } finally {
                if (rs != null) {
                  rs.getStatement().close();
                }
              }
            }
          }
        }
      } catch (NoDBconnectionException e) {
        throw new NoDBconnectionException("LorratecSqlHelper.getDocIDListAndNews : " + e.toString());
      } catch (SQLQueryCancelledException qce) {
        System_Out_Display.addSaveError(qce, "Error SQL Query cancelled: ");
        throw new TmSqlQueryCancelledException(qce.getMessage());
      } catch (SQLException e) {
        tSql.SQLerror(e, "LorratecSqlHelper.getDocIDListAndNews:Unable to execute the SQL request [" + sqlCompleteCommands
                      + "]", true);
      }
      // widen the search period unless the maximum number of answers is reached
      if (arraySearchPeriods != null && index < arraySearchPeriods.length) {
        // Reaching exactly the max answers means the current period already fills the limit, so
        // widening further is skipped. After the last period there is nothing left to widen to.
        if (allDocIDs.size() == request.getMaxNumberOfAnswers()) {
          break;
        } else {
          request.setSearchPeriod(arraySearchPeriods[index]);
        }
      }
    }

    // Memory clean up
    hashDocIDs.clear();

    // Element 0 holds the (docID, lastModifDate) couples and element 1 holds the new docIDs.
    Vector<Vector> resp = new Vector<>();
    resp.addElement(allDocIDs);
    resp.addElement(newDocID);

    long queryTime = System.currentTimeMillis() - startTime;

    DATABASE_PERF_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - getDocIDListAndNew["
                                      + Thread.currentThread().getName() + "]: USER=[" + userIdentification
                                      + "]; SearchPeriod;" + request.getSearchPeriod() + "; Max#Answers;"
                                      + (request.getLimitNumberOfAnswers() ? ("" + request.getMaxNumberOfAnswers()) : "no") + "; query time (msec);" + queryTime);

    return (resp);
  }

  /**
   * The result set has one row per identifier. A patient is built from the first row with its
   * patientI, and later rows only add identifiers. The map is filled in place, and any error is
   * logged and swallowed, leaving a partial result.
   */
  public static void extractPatientsFromResultSet(Map<Integer, Patient> patients, java.sql.ResultSet rs,
                                                  final LorratecDatabaseInterface tSql) {
    try {
      Issuer local = IssuerManager.getInstance().getLocal();
      Issuer temp = IssuerManager.getInstance().getTemp();

      while (rs.next()) {

        int patientI = rs.getInt("patient.patientI");
        Patient patient = patients.get(patientI);

        if (patient == null) {
          patient = new Patient(rs.getString("name"),
                                util_2.getCalendarFromString(rs.getString("birthdate"), 0));

          patients.put(patientI, patient);
          patient.setPatientI(patientI);
          patient.setBirthPlace(rs.getString("patient.birthPlace"));
          patient.setVipStatus(rs.getInt("patient.vipStatus") == 1);
          patient.setStatus(rs.getInt("patient.status"));
          patient.setSex(rs.getString("patient.sex"));
          try {
            // The measureTrackerId column is optional in the query. If it is missing, the
            // SQLException is ignored and the flag is left as it was.
            patient.setMfuAvailable(rs.getString("measureTrackerId") != null);
          } catch (SQLException e) {
            // not available
          }
        }

        String issuerName = rs.getString("personIdentifier.issuerName");
        String issuerOid = rs.getString("personIdentifier.issuerOid");
        IdType idType = IdType.SECONDARY;
        Issuer identifierIssuer = new Issuer(null, issuerName, issuerOid);
        // An identifier is PRIMARY only when it has an oid and its issuer matches the local or the
        // temporary issuer. All others are SECONDARY.
        if (issuerOid != null && (Issuer.compare(local, identifierIssuer) || Issuer.compare(temp, identifierIssuer))) {
          idType = IdType.PRIMARY;
        }

        PersonIdentifier pid = new PersonIdentifier(idType, rs.getString("value"),
                                                    issuerName, issuerOid, rs.getString("typeCode"));
        patient.addId(pid);
      }

      for (Map.Entry<Integer, Patient> entry : patients.entrySet()) {
        Patient pat = entry.getValue();
        int patientI = entry.getKey();

        // Identifiers with an empty value are removed from memory and also deleted from the
        // database. A database failure for one of them is logged and the others are still
        // processed.
        List<PersonIdentifier> ids = pat.getAllPatientIds().stream()
                .filter(id -> StringUtils.isEmpty(id.getValue()))
                .collect(Collectors.toList());

        ids.forEach(id -> {
          pat.getPersonIdentifiers()
                  .removeOtherIdentifiersByIssuer((id.getIssuerObject()));
          try {
            LOGGER.debug("Remove empty identifier in db");
            removePersonIdentifierByIssuer(tSql, id.getIssuerObject(), patientI);
          } catch (NoDBconnectionException e) {
            LOGGER.error("No db connection:", e);
          } catch (SQLException sqlException) {
            LOGGER.error("SQL exception:", sqlException);
          }

        });

        // A stored patient whose primary identifier is empty gets a generated temporary id, which
        // is persisted before it becomes the primary. Patients with patientI 0 or below are
        // skipped.
        if (pat.getPrimaryIdentifier() != null
                && StringUtils.isEmpty(pat.getPrimaryIdentifier().getValue())
                && pat.getPatientI() > 0) {
          LOGGER.debug("Patient found in db without local id, add temporary identifier !");
          PersonIdentifier personIdentifier = new PersonIdentifier(IssuerManager.createTemporaryId(pat));
          addPersonIdentifier(tSql, personIdentifier, patientI);
          pat.setPrimaryIdentifier(personIdentifier);
        }

      }

    } catch (Throwable t) {
      LOGGER.error("Error reading patient: " + t);
    }
  }

  /**
   * Each row adds one identifier to the same patient. Errors are logged and swallowed.
   */
  public static void extractPatientFromResultSet(Patient patient, java.sql.ResultSet rs)
  {
    try
    {
      IssuerManager issuerManager = IssuerManager.getInstance();
      while (rs.next())
      {
        extractPatientInformationFromResultSet(patient, issuerManager, rs);
      }
    }
    catch(Throwable t)
    {
      LOGGER.error("Error reading patient: "+t);
    }
  }

  public static void extractPatientInformationFromResultSet(Patient patient, IssuerManager issuerManager, ResultSet rs) throws SQLException {
    Issuer local = issuerManager.getLocal();
    Issuer temp = issuerManager.getTemp();

    // The patient fields are filled only while patientI is unset (0 or less), that is from the
    // first row. Later rows only contribute identifiers.
    if (patient.getPatientI() <= 0) {
      patient.setPatientI(rs.getInt("patient.patientI"));
      patient.setName(rs.getString("name"));
      patient.setBirthDate(util_2.getCalendarFromString(rs.getString("birthdate"), 0));
      patient.setBirthPlace(rs.getString("patient.birthPlace"));
      patient.setVipStatus(rs.getInt("patient.vipStatus") == 1);
      patient.setStatus(rs.getInt("patient.status"));
      patient.setSex(rs.getString("patient.sex"));
      try {
        patient.setMfuAvailable(rs.getString("measureTrackerId") != null);
      } catch (SQLException e) {
        // not available
      }
    }

    String issuerName = rs.getString("personIdentifier.issuerName");
    String issuerOid = rs.getString("personIdentifier.issuerOid");
    IdType idType = IdType.SECONDARY;
    Issuer identifierIssuer = new Issuer(null, issuerName, issuerOid);


    if (issuerOid != null &&
            (Issuer.compare(local, identifierIssuer) || Issuer.compare(temp, identifierIssuer))) {
      idType = IdType.PRIMARY;
    }

    PersonIdentifier pid =
            new PersonIdentifier(idType, rs.getString("value"), issuerName, issuerOid, null);

    // A temporary identifier is ignored once the patient already has a local id, so both never end
    // up together on one patient.
    if (Issuer.compare(temp, identifierIssuer) && patient.getLocalId() != null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("A temporary identifier was found for patient {}, but this patient has local " +
                             "identifier", patient.getPatientI());
      }
    } else {
      patient.addId(pid);
    }
  }


  public static void updatePersonIdentifier(final LorratecDatabaseInterface tsql,
                                            PersonIdentifier personIdentifier,
                                            int patientI) throws NoDBconnectionException, SQLException {
    String sql = "UPDATE personidentifier set value=" + util_2.Quote(personIdentifier.getValue()) + " "
            + "WHERE patientI =" + util_2.Quote(patientI) +
            " AND (" + issuerCondition(personIdentifier.getIssuerObject()) + " );";
    tsql.executeUpdate(sql);
  }

  /**
   * This returns the issuer name and oid joined by OR, or null when both are empty. Callers must
   * wrap the result in parentheses before combining it with AND.
   */
  public static String issuerCondition(Issuer issuer) {
    String namespace = issuer.namespace;
    String oid = issuer.oid;

    if (StringUtils.isNotEmpty(namespace) && StringUtils.isNotEmpty(oid)) {
      return
              "issuerName = " + util_2.trimAndQuote(namespace)
                      + " OR issuerOid = " + util_2.trimAndQuote(oid);
    } else if (StringUtils.isNotEmpty(namespace)) {
      return "issuerName = " + util_2.trimAndQuote(namespace);
    } else if (StringUtils.isNotEmpty(oid)) {
      return "issuerOid = " + util_2.trimAndQuote(oid);
    } else {
      return null;
    }
  }


  /**
   * This returns an empty string when the value is empty or the issuer has neither a name nor an
   * oid, so callers can receive "" instead of a condition.
   */
  public static String personIdentifierSQLCondition(PersonIdentifier personIdentifier) {
    String sql = "";

    String issuerSQL = issuerCondition(personIdentifier.getIssuerObject());

    if (StringUtils.isNotEmpty(personIdentifier.getValue())
            && StringUtils.isNotEmpty(issuerSQL)) {
      sql += "( value = " + util_2.trimAndQuote(personIdentifier.getValue())
              + " AND ( " + issuerSQL + " ))";
    }
    return sql;
  }


  /**
   * Only the first available identifier kind is used, in this order: local, global, a single other
   * id, several other ids, temporary, then primary. Extra OR branches are added for global or
   * temporary ids and for a non-local primary. The result is an empty string when nothing applies.
   */
  public static String personIdentifiersSQLCondition(PersonIdentifiers personIdentifiers) {
    PersonIdentifier local = personIdentifiers.getLocalIdentifier();
    PersonIdentifier global = personIdentifiers.getGlobalIdentifier();
    PersonIdentifier temp = personIdentifiers.getTemporaryId();
    PersonIdentifier primary = personIdentifiers.getPrimaryIdentifier();

    StringBuilder sql = new StringBuilder();
    if (local != null && StringUtils.isNotEmpty(local.getValue())) {
      sql.append(personIdentifierSQLCondition(local));
      sql.append(addSQLConditionForNotLocalPrimary(primary));
      if (global != null && StringUtils.isNotEmpty(global.getValue())) {
        sql.append(" OR ").append(personIdentifierSQLCondition(global));
      }
    } else if (global != null && StringUtils.isNotEmpty(global.getValue())) {
      sql.append(personIdentifierSQLCondition(global));
      sql.append(addSQLConditionForNotLocalPrimary(primary));
      if (temp != null) {
        sql.append(" OR ").append(personIdentifierSQLCondition(temp));
      }
    } else if (personIdentifiers.getOtherPatientIds().size() == 1
            && StringUtils.isNotEmpty(((PersonIdentifier) personIdentifiers.getOtherPatientIds().get(0)).getValue())) {
      sql.append(personIdentifierSQLCondition((PersonIdentifier) personIdentifiers.getOtherPatientIds().get(0)));
      // With a single other id, the primary is only added when it is valid and not temporary.
      // addSQLConditionForNotLocalPrimary checks this again and also excludes a local primary.
      if (primary != null && primary.isValid() && !primary.isTemporary()) {
        sql.append(addSQLConditionForNotLocalPrimary(primary));
      }
      if (temp != null) {
        sql.append(" OR ").append(personIdentifierSQLCondition(temp));
      }
    } else if (personIdentifiers.getOtherPatientIds().size() > 1) {
      for (int i = 0; i < personIdentifiers.getOtherPatientIds().size(); i++) {
        if (i != 0) {
          sql.append(" OR ");
        }
        sql.append(personIdentifierSQLCondition((PersonIdentifier) personIdentifiers.getOtherPatientIds().get(i)));
      }
      if (temp != null) {
        sql.append(" OR ").append(personIdentifierSQLCondition(temp));
      }
      sql.append(addSQLConditionForNotLocalPrimary(primary));
    } else if (temp != null) {
      sql.append(personIdentifierSQLCondition(temp));
      sql.append(addSQLConditionForNotLocalPrimary(primary));
    } else if (primary != null && primary.isValid()) {
      sql.append(personIdentifierSQLCondition(primary));
    }

    return sql.toString();
  }

  /**
   * The returned condition starts with " OR ", so it must be appended after an existing condition.
   * It is an empty string for a null, local, invalid or temporary primary.
   */
  public static String addSQLConditionForNotLocalPrimary(final PersonIdentifier primary) {
    String sql = "";
    if (primary != null && !primary.isLocal() &&
            primary.isValid() && !primary.isTemporary()
            ) {
      sql = " OR " + personIdentifierSQLCondition(primary);
    }
    return sql;
  }

}
