/*
 * Builds SQL text for the document, element, patient and identifier tables, running some
 * statements at once and returning others for the caller to run. Writes take ids from the
 * InternalCounter row, map text values to subtable ids, and queue MMel, dose, access, label and
 * patient inserts in a shared command list. Patient matching merges joined rows into one Patient
 * per patientI through extractPatientsFromResultSet. Searches go from convertTmRequestToSql, whose
 * queries hold $$$patientI$$$ and $$$elI$$$ placeholders, to getDocIDListAndNews, which runs them
 * in stages and fills them in; setupSearchPeriodTag must run before either.
 */
package lorratec.db;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.generic.userPreferences.UserInstance;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import lorratec.db.dose.DoseTmSQLUtils;
import lorratec.db.dose.images.DoseSeries;
import lorratec.db.dose.images.ImageDose;
import lorratec.db.dose.images.RxOrDynamicImageDose;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.ServerLabelManager;
import lorratec.util.StorageUtilities;
import lorratec.util.VectorUtilities;
import com.lorratec.model.core.enums.IdType;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.util.Operation;
import lorratec.patientModifications.PatientModifObject;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchModel;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.util.CalendarUtilities;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.om.label.LabelUser;
import org.skysql.jdbc.exception.SQLQueryCancelledException;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.util.couple;

/**
 * This class defines low level SQL functions to add/edit/delete medical messages/elements/documents in the database.
 */
public final class LorratecSqlHelper {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Separate performance-category logger; in this class it writes one timing line per
     * getDocIDListAndNews call, after all passes have finished.
     */
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

	// patient names that are never matched against the database
	private static Vector<String> xNames = new Vector<>();
    /**
     * Name of the MMel date column ("creationDate" or "acquisitionDate") that the search-period
     * bounds and sort criterion 1 apply to. It stays null until setupSearchPeriodTag runs, so that
     * call must come before convertTmRequestToSql.
     */
    private static String searchPeriodDateTag;
    /**
     * Birth-date threshold: findPatientI and findPatientIAndUpdateIfNeeded treat a birth date that
     * is not after this calendar like a missing one. It is package-visible and not final, so other
     * code in the package can replace it.
     */
    static Calendar calendar1890;

    static {
        // Calendar months count from 0, so month 1 is February. The threshold is therefore the
        // first of February of that year. Hour, minute and second keep the values of the moment
        // the class loads, because set(year, month, day) leaves them untouched.
        if (calendar1890 == null) {
            calendar1890 = Calendar.getInstance();
            calendar1890.set(1890, 1, 1);
        }
    }

    /**
     * Private constructor: every member is static and the class is used only through them.
     */
    private LorratecSqlHelper() {
    }

    /**
     * Get or set the internal id of a subtable row knowing its text field value.
     * We also create a new line in subtable if content is new,
     * Note: we assume main value field has a unique index in subtable
     *
     * @param tSql,            connection to database
     * @param subTableName,  name of subtable
     * @param indexName,       name of the internal index field column in subtable
     * @param textFieldName,   name of the text index field column in subtable
     * @param textToInsert,  value to get/insert id for
     * @return internal id value, -1 if problem
     */
    public static int getFieldIForMMelSubTable(LorratecDatabaseInterface tSql,
            String subTableName, String indexName, String textFieldName, String textToInsert) {
        // A null value is looked up and stored as the empty string. Elements without a description
        // therefore share one subtable row and get a real id instead of -1.
        if (textToInsert == null) {
            textToInsert = "";
        }
        ResultSet rs = null;
        String sql = null;
        boolean inTransaction = false;
        try {
            String text;
            // COLLATE utf8_bin compares bytes, so "abc", "ABC" and accented variants each get
            // their own row. The INSERT branch relies on the unique index named above to keep one
            // row per exact text.
            sql = "SELECT " + indexName + " FROM " + subTableName +
                    " WHERE " + textFieldName + " COLLATE utf8_bin =" + util_2.Quote(textToInsert);
            rs = tSql.executeQuery(sql);
            if (rs.next()) {// ok the value already exists in subTable
                return rs.getInt(1);
            } else {// we have to insert the value into the subTable
                // The INSERT and the LAST_INSERT_ID read run inside one transaction on the same
                // connection, so the id read back is the one generated by this insert.
                // inTransaction tells the catch block whether a rollback is still needed.
                tSql.startTransaction();
                inTransaction = true;
                sql = "INSERT INTO " + subTableName + "(" + textFieldName + ") VALUES(" + util_2.Quote(textToInsert) + ");";
                tSql.executeUpdate(sql);
                // Closes the first query's Statement before rs is reassigned. Per JDBC, closing a
                // Statement also closes its ResultSet.
                closeResultSet(rs);
                rs = tSql.executeQuery("SELECT LAST_INSERT_ID();");
                tSql.commitTransaction();
                inTransaction = false;
                if (rs.next()) {
                    int nextIndex = rs.getInt(1);
                    closeResultSet(rs);
                    // The new id is checked by reading its row back and comparing the stored text
                    // with the value inserted. If the text differs or the row is missing, the code
                    // falls through to a plain lookup by text.
                    rs = tSql.executeQuery("SELECT " + textFieldName + " FROM " + subTableName + " WHERE " + indexName + " = " + nextIndex);
                    if (rs.next()) {
                        text = rs.getString(textFieldName);
                        if (textToInsert.equals(text)) {
                            return nextIndex;
                        }
                    }
                    // Something whent wrong with the LAST_INSERT_ID. Retrieve me the nextIndex
                    closeResultSet(rs);
                    // Fallback lookup by text. Unlike the first query it has no COLLATE clause, so
                    // the column's own collation decides the match. If it also finds nothing, the
                    // method ends with -1.
                    rs = tSql.executeQuery("SELECT " + indexName + " FROM " + subTableName + " WHERE " + textFieldName + " = " + util_2.Quote(textToInsert));
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including an Error, lands here. The transaction is rolled back only
            // if it is still open, the failure is recorded through System_Out_Display, and -1 is
            // returned, so callers such as storeDoc_sub_createSqlForMMel leave the column out.
            if (inTransaction) {
                try {
                    tSql.rollbackTransaction();
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Impossible to rollback transaction", e);
                }
            }
            System_Out_Display.addSaveError(t, "Trying to find/insert [" + textToInsert + "] from [" + subTableName + "." + textFieldName);
        } finally {
            // Runs on every exit, including the early returns above, so the last statement opened
            // is closed before the id is handed back.
            closeResultSet(rs);
        }
        return -1;
    }

    /**
     * Closes the Statement behind a ResultSet. A null argument is ignored, and a failure to close
     * is logged rather than thrown, so callers can use it inside finally blocks.
     */
    private static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.getStatement().close();
            } catch (SQLException e) {
                LOGGER.error("Impossible to close the statement", e);
            }
        }
    }

    /**
     * Get or set the ordering physician information (ordPhysI field in mm_ordphys)
     * knowing the field value from  either orderingPhysician or medicalNumber (field1 or 2 in mm_ordphys) or
     * We also create a new line in subtable if content is new,
     *
     * @param tSql,                     connection to database
     * @param orderingPhysicianName,     ordering physician name
     * @param orderingPhysicianMedicalNumber, ordering physician medical Number
     * @return internal id value, -1 if problem
     */
    public static int getFieldForOrderingPhysician(LorratecDatabaseInterface tSql, String orderingPhysicianName, String orderingPhysicianMedicalNumber) {
        ResultSet rs;
        String sql;
        boolean inTransaction = false;
        String text;
        try {
            // First case: we have this physician with this medical Number
            sql = "SELECT ordPhysI FROM mm_ordphys WHERE orderingPhysician COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianName) + " AND medicalNumber COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianMedicalNumber);
            rs = tSql.executeQuery(sql);
            if (rs.next()) {// ok the value already exists in subTable
                return rs.getInt(1);
            } else {
                // Second case, we do not have this physician with this number but maybe a physician without a
                // medicalNumber versus the same number? we update the ordering physician or we add the number
                sql = "SELECT ordPhysI FROM mm_ordphys WHERE orderingPhysician COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianName);
                // Case 2 example: a stored row ("Dr X", "") and input ("Dr X", "123") match on the
                // name. Every row with that exact name gets the number "123", and the first
                // matching row's id is returned.
                rs = tSql.executeQuery(sql);
                if (rs.next()) {
                    tSql.startTransaction();
                    inTransaction = true;
                    sql = "UPDATE mm_ordphys SET medicalNumber = " + util_2.Quote(orderingPhysicianMedicalNumber) + " WHERE orderingPhysician COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianName);
                    tSql.executeUpdate(sql);
                    tSql.commitTransaction();
                    inTransaction = false;
                    // rs is still positioned on the first row of the name-only query, so the id
                    // returned is the one found before the UPDATE.
                    return rs.getInt(1);
                }
                //Third case, we do not have the same ordering Physician but the same number, maybe a misspelled one? We update him but with the new one
                // potential error:
                //  but maybe someone has misspelled the medicalNumber instead of the name? We could lose good info??
                sql = "SELECT ordPhysI FROM mm_ordphys WHERE medicalNumber COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianMedicalNumber);
                // Case 3: the number matches but the name differs. The stored name is overwritten
                // with the incoming one on every row holding that number, and the first such row's
                // id is returned.
                rs = tSql.executeQuery(sql);
                if (rs.next()) {
                    tSql.startTransaction();
                    inTransaction = true;
                    sql = "UPDATE mm_ordphys SET orderingPhysician = " + util_2.Quote(orderingPhysicianName) + " WHERE medicalNumber COLLATE utf8_bin = " + util_2.Quote(orderingPhysicianMedicalNumber);
                    tSql.executeUpdate(sql);
                    tSql.commitTransaction();
                    inTransaction = false;

                    return rs.getInt(1);
                } else {// ok, now we can create a new physician with this Number.
                    // Case 4: neither value is known. A new row is inserted and its id is read
                    // back with LAST_INSERT_ID inside the same transaction, as in
                    // getFieldIForMMelSubTable.
                    tSql.startTransaction();
                    inTransaction = true;
                    sql = "INSERT INTO mm_ordphys (orderingPhysician, medicalNumber) VALUES(" + util_2.Quote(orderingPhysicianName) + ", " + util_2.Quote(orderingPhysicianMedicalNumber) + ");";
                    tSql.executeUpdate(sql);
                    rs = tSql.executeQuery("SELECT LAST_INSERT_ID();");
                    tSql.commitTransaction();
                    inTransaction = false;
                    if (rs.next()) {
                        int nextIndex = rs.getInt(1);
                        rs = tSql.executeQuery("SELECT orderingPhysician FROM mm_ordphys WHERE ordPhysI = " + nextIndex);
                        if (rs.next()) {
                            text = rs.getString("orderingPhysician");
                            if (orderingPhysicianName.equals(text)) {
                                return nextIndex;
                            }
                        }
                        // Something whent wrong with the LAST_INSERT_ID. Retrieve me the nextIndex
                        rs = tSql.executeQuery("SELECT ordPhysI FROM mm_ordphys WHERE orderingPhysician = " + util_2.Quote(orderingPhysicianName));
                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A failure rolls back an open transaction and returns -1 without recording the error,
            // unlike getFieldIForMMelSubTable. The caller then leaves ordPhysI out of the MMel
            // insert.
            if (inTransaction) {
                try {
                    tSql.rollbackTransaction();
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Impossible to rollback transaction", e);
                }
            }
        }
        return -1;
    }

    /**
     * Clean a SQL string
     *
     * @param sql input sql string to be cleaned
     * @param joinExpression join expression to strip from the beginning
     * @return Cleaned sql string
     */
    static String cleanSqlString(String sql, String joinExpression) {
        // The steps below repair WHERE text built by appending "join + (condition)" pieces.
        // Example with joinExpression " AND ": input " AND a=1 AND ()" is trimmed to "AND a=1 AND
        // ()". It then loses the leading "AND" and the trailing "AND ()", giving " a=1 ". The
        // result is not trimmed again.
        String result = sql.trim();
        if (result.startsWith(joinExpression.trim())) {
            result = result.substring(joinExpression.trim().length());
        }
        // Each of these four checks runs once and removes a single trailing empty group in one
        // spelling.
        if (result.endsWith("AND ()")) {
            result = result.substring(0, result.length() - 6);
        }
        if (result.endsWith("OR ()")) {
            result = result.substring(0, result.length() - 5);
        }
        if (result.endsWith("AND()")) {
            result = result.substring(0, result.length() - 5);
        }
        if (result.endsWith("OR()")) {
            result = result.substring(0, result.length() - 4);
        }
        // The two-space forms are tested before the one-space forms, and each substring offset
        // equals its prefix length. For example, "WHERE  AND x=1" keeps "WHERE" plus " x=1".
        if (result.startsWith("WHERE  AND")) {
            result = "WHERE" + result.substring(10);
        }
        if (result.startsWith("WHERE  OR")) {
            result = "WHERE" + result.substring(9);
        }
        if (result.startsWith("WHERE AND")) {
            result = "WHERE" + result.substring(9);
        }
        if (result.startsWith("WHERE OR")) {
            result = "WHERE" + result.substring(8);
        }
        // Handles a group that opens with the join, as produced when convertTmRequestToSql wraps
        // sqlWhereMMel in parentheses. With " AND ", "( AND x=1)" loses its first five characters
        // "( AND" and regains "(", giving "( x=1)".
        if (result.startsWith("(" + joinExpression)) {
            result = "(" + result.substring(joinExpression.length());
        }
        // A WHERE keyword with nothing after it becomes the empty string, so no bare WHERE reaches
        // a query.
        if ("WHERE".equals(result.trim())) {
            result = "";
        }
        return result;
    }

    /**
     * Append criteria to SQL query (in WHERE statement)
     *
     * @param sql,        SQL string to be modified
     * @param critType params concerning the crit
     * @param critValue value of the criteria
     * @param reverseTest, reverse the test if set to true
     */
    static void appendToQueryEqualLike(StringBuffer sql,
            String joinExpression, int critType, String column, String critValue, boolean reverseTest) {
        // The join is written before the group even for the first criterion. cleanSqlString later
        // strips a leading join, so callers can append without checking position.
        sql.append(joinExpression).append("( "); //join with previous criteria
        String star = "";
        // star is decided once for the whole value. If the value ends with '*', each token lacking
        // a trailing '*' gets one, so every alternative becomes a prefix search. Otherwise
        // endsWith("") is true and tokens pass unchanged.
        if (critValue.endsWith("*")) {
            star = "*";
        }
        // With reverseTest the alternatives are joined by AND, because NOT (a OR b) equals NOT a
        // AND NOT b; EqualLike has already negated each term.
        String separatorExpression = " OR ";
        if (reverseTest) {
            separatorExpression = " AND ";
        }
        String allCriteria[] = StringUtilities.getTokens(critValue, LorratecSqlConstants.getSearchSubFieldOrCharacter(), false);
        for (int i = 0; i < allCriteria.length; i++) {
            if (i > 0) {
                sql.append(separatorExpression);
            }
            // Types 2 and 40 ignore column and append one person-identifier subquery per token,
            // each built from its own token allCriteria[i].
            if (critType == 2 || critType == 40) // Search type is 2 or 40 value: personIdentifier goes from 'type of number' to patient.patientI and then search here
            {
                sql.append("patient.patientI in (SELECT patientI FROM personidentifier where " + appendToQueryPersonIdentifier(allCriteria[i], star, critType, reverseTest) + ")");
            } else {
                // EqualLike picks =/<> for plain tokens and like/not like for tokens holding %, _,
                // * or ?. A token such as "ab*" therefore becomes a LIKE pattern on the column.
                sql.append(column).append(EqualLike(allCriteria[i].endsWith(star) ? allCriteria[i] : allCriteria[i] + star, reverseTest));
            }
        }

        // A trailing backslash also matches empty values
        if (critValue.endsWith("\\")) {
            // The empty-value term reuses the same separator. A normal test also accepts empty
            // values, and a reversed one also excludes them.
            sql.append(separatorExpression);
            sql.append(column).append(EqualLike("", reverseTest));
        }

        sql.append(" )"); // close opening parenthesis
    }

    /**
     * Append date to query
     *
     * @param sql,         SQL string to be modified
     * @param dateString, date string
     * @param reverseTest, reverse the test if set to true
     */
    static void appendDateToQuery(StringBuffer sql, String joinExpression, String column, String dateString, boolean reverseTest) {
        // completeDateTimeString returns a vector whose element 1 holds the completed date-time
        // text. Mode 0 gives the value used below as the lower bound, and mode 1 the value used as
        // the upper bound.
        Vector dateSupLimit = util_2.completeDateTimeString(dateString, false, 0);
        Vector dateInfLimit = util_2.completeDateTimeString(dateString, false, 1);
        sql.append(joinExpression).append("( ");
        // When both completions give the same text the date was already complete, so an exact
        // equality is written instead of a range.
        if (dateSupLimit.elementAt(1).equals(dateInfLimit.elementAt(1))) {
            sql.append(column).append("=").append(util_2.Quote(dateSupLimit.elementAt(1).toString())).append(")");
        } else {
            // The normal form is a half-open range [low, high). When reversed it becomes column <
            // low OR column >= high.
            // The closing parenthesis is added here, not by the caller.
            sql.append(column).append(reverseTest ? "<" : ">=").append(util_2.Quote(dateSupLimit.elementAt(1).toString())).append(reverseTest ? " OR " : " AND ").append(column).append(reverseTest ? ">=" : "<").append(util_2.Quote(dateInfLimit.elementAt(1).toString())).append(")");
        }
    }

    /**
     * Append period date to query
     *
     * @param sql,         SQL string to be modified
     * @param dateBeginString, date string
     * @param dateEndString, date string
     *
     */
    static void appendDatePeriodToQuery(StringBuffer sql, String column, String dateBeginString, String dateEndString) {
        // The begin value is completed with mode 0 and the end value with mode 1, as in
        // appendDateToQuery. BETWEEN includes both ends. No join is written, so callers append
        // joinExpression first (see the acquisition and creation date cases).
        List<String> dateSupLimit = util_2.completeDateTimeString(dateBeginString, false, 0);
        List<String> dateInfLimit = util_2.completeDateTimeString(dateEndString, false, 1);

        sql.append("( ").append(column).append(" BETWEEN ").append(util_2.Quote(dateSupLimit.get(1)));
        sql.append(" AND ").append(util_2.Quote(dateInfLimit.get(1))).append(" )");
    }

    /**
     * Create SQL keyword: NOT (=, <>, like)
     *
     * @param item         value to compare with
     * @param reverseTest, reverse test or not
     */
    public static String EqualLike(String item, boolean reverseTest) {
        String request = null;
        String request2 = null;
        // A null item yields null rather than a comparison.
        if (item == null) {
            return null;
        }

        // % and _ are SQL LIKE wildcards, and * and ? are their user-facing forms. Any of the four
        // switches to a LIKE comparison; otherwise an exact = or <> is built.
        if (!(item.contains("%") || item.contains("_") || item.contains("*") || item.contains("?"))) {
            //item with no wildcard *
            if (reverseTest) {
                request = "<>" + util_2.Quote(item);
            } else {
                request = "=" + util_2.Quote(item);
            }
        } else {
            if (reverseTest) {
                request = " not like " + util_2.Quote(item);
            } else {
                request = " like " + util_2.Quote(item);
            }
            // The replacements run on the whole built string after quoting, turning '*' into '%'
            // and '?' into '_'. Example: "Smi*" gives a like comparison with the pattern Smi%,
            // while "Smith" gives an equality test.
            request2 = request.replace('*', '%');
            request = request2.replace('?', '_');
        }
        return request;
    }

    /************************ medical message management ***********************/
    /**
     * Reserve the next internal ids (docI, elI, patientI) for storing a document
     *
     * @throws LorratecDBException
     * @throws NoDBconnectionException
     */
    static List<Integer> storeDoc_sub_getNextIds(LorratecDatabaseStoreInterface tSQL, DocMM doc) throws LorratecDBException, NoDBconnectionException {
        ResultSet rs;
        ResultSet rsMax;
        int nextDocI = 0, nextElI = 0, nextPatientI = 0;
        boolean transactionFinished = false;
        try {
            List<ResultSet> sets = new ArrayList<>();

            try {
                // 1. Get the 2 max values.
                rsMax = tSQL.executeQuery("SELECT MAX(docI) FROM MMdoc");
                sets.add(rsMax);
                int docIMax = 0;
                if (rsMax.next()) {
                    docIMax = rsMax.getInt(1);
                }
                rsMax = tSQL.executeQuery("SELECT MAX(elI) FROM MMel");
                sets.add(rsMax);
                int elIMax = 0;
                if (rsMax.next()) {
                    elIMax = rsMax.getInt(1);
                }

                // 2. Get the next Ids:
                // 2.a : Start transaction
                transactionFinished = false;
                // The transaction spans the locked counter read and its update, so no other
                // connection can read the same counter values in between.
                tSQL.startTransaction();
                // 2.b : Get the numberElements of this doc
                int nbEl = doc.getNumberElements();
                // 2.c : Select counters
                rs = tSQL.executeQuery("SELECT nextDocI, nextElI, nextPatientI FROM InternalCounter FOR UPDATE;");
                sets.add(rs);
                // The result of rs.next() is not tested. With an empty InternalCounter table the
                // getInt calls throw SQLException, which reaches the Throwable handler below while
                // the transaction is still open; the outer finally then rolls it back.
                rs.next();
                nextDocI = rs.getInt(1);
                nextElI = rs.getInt(2);
                nextPatientI = rs.getInt(3);
                // 2.d : Update with new values related with the number of elements in this document.
                //       We suppose there is only one row in internalCounter
                tSQL.executeUpdate("UPDATE InternalCounter SET nextDocI=" + (nextDocI + 1) + ",nextElI=" + (nextElI + nbEl) + ",nextPatientI=" + (nextPatientI + nbEl) + ";");

                // 2.e : Finish the transaction
                tSQL.commitTransaction();
                transactionFinished = true;

                // 3. Manage the internal id value based on the situation
                if (doc.getI() != 0) {
                    // Existing document: use the given value
                    // Verify if the docInternalId is already used in the database
                    rs = tSQL.executeQuery("SELECT docI FROM MMdoc WHERE docI=" + doc.getI() + ";");
                    sets.add(rs);
                    if (rs.next()) {
                        tSQL.SQLerror(new LorratecDBException("Bad internal docI [" + doc.getI() + "] for this document [" + doc.getId() + "]. Value already exist in MMdoc table"), "LorratecSQL.storeDoc: ", true);
                    }
                    rs = tSQL.executeQuery("SELECT docI FROM joinDocEl WHERE docI=" + doc.getI() + ";");
                    sets.add(rs);
                    if (rs.next()) {
                        tSQL.SQLerror(new LorratecDBException("Bad internal docI [" + doc.getI() + "] for this document [" + doc.getId() + "]. Value already exist in JoinDocEl table"), "LorratecSqlHelper.storeDoc_sub_getNextIds: ", true);
                    }
                    nextDocI = doc.getI();
                    // Verify last elementId if any
                    if (doc.getLastElement().getI() != 0) {
                        rs = tSQL.executeQuery("SELECT elI FROM MMel WHERE elI=" + doc.getLastElement().getI() + ";");
                        sets.add(rs);
                        if (rs.next()) {
                            tSQL.SQLerror(new LorratecDBException("Bad internal elI [" + doc.getLastElement().getI() + "] for this document [" + doc.getId() + "]. Value already exist in MMel table"), "LorratecSqlHelper.storeDoc_sub_getNextIds: ", true);
                        }
                        rs = tSQL.executeQuery("SELECT elI FROM elUserAccess WHERE elI=" + doc.getLastElement().getI() + ";");
                        sets.add(rs);
                        if (rs.next()) {
                            tSQL.SQLerror(new LorratecDBException("Bad internal elI [" + doc.getLastElement().getI() + "] for this document [" + doc.getId() + "]. Value already exist in elUserAccess table"), "LorratecSqlHelper.storeDoc_sub_getNextIds: ", true);
                        }
                    } // end verification

                } else {
                    // New document:
                    // Verify if nextDocI and nextElI from internalCounter table look right
                    if (nextDocI < docIMax || nextElI < elIMax) {
                        tSQL.SQLerror(new LorratecDBException("Bad internal nextDocI [" + nextDocI + "] or nextElI [" + nextElI + "] retrieved from the internalCounter table. Max(docI) in MMDoc table = " + docIMax + "/Max(elI) in MMel table = " + elIMax + " and is bigger than the nextDocI/nextElI proposed by internalCounter"), "LorratecSqlHelper.storeDoc_sub_getNextIds ", true);
                    }
                    // Verify if the docInternalId is already used in the database
                    rs = tSQL.executeQuery("SELECT docI FROM joinDocEl WHERE docI=" + nextDocI + ";");
                    sets.add(rs);
                    if (rs.next()) {
                        tSQL.SQLerror(new LorratecDBException("Bad nextDocI [" + nextDocI + "] for this document [" + doc.getId() + "]. Value already exist in JoinDocEl table"), "LorratecSqlHelper.storeDoc_sub_getNextIds: ", true);
                    }
                    // Verify first elI
                    rs = tSQL.executeQuery("SELECT elI FROM elUserAccess WHERE elI=" + nextElI + ";");
                    sets.add(rs);
                    if (rs.next()) {
                        tSQL.SQLerror(new LorratecDBException("Bad nextElI [" + nextElI + "] for this document [" + doc.getId() + "]. Value already exist in elUserAccess table"), "LorratecSqlHelper.storeDoc_sub_getNextIds: ", true);
                    }
                }
            } finally {
                // Close all resultSets to free resources in JDBC driver
                for (ResultSet set : sets) {
                    // Closing each Statement also closes its ResultSet. This runs on success and
                    // failure alike, before the outer handlers see any exception.
                    if (set != null) {
                        set.getStatement().close();
                    }
                }
            }

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSqlHelper.storeDoc_sub_getNextIds : " + e.toString());
        } catch (Throwable e) {
            tSQL.SQLerror(e, "LorratecSqlHelper.storeDoc_sub_getNextIds: Unable to get the internal counters value", true);
        } finally {
            // Finish transaction if not already done (should be only done in the case of a Exception thrown by executeUpdate or executeQuery)
            if (!transactionFinished) {
                try {
                    tSQL.rollbackTransaction();
                } catch (SQLException e) {
                    System_Out_Display.addSaveError("Impossible to rollback the transaction: " + e);
                }
            }
        }

        // The list order is fixed: index 0 is docI, 1 the first elI, 2 the first patientI. Callers
        // read the values by position.
        List<Integer> answer = new ArrayList<>();
        answer.add(nextDocI);
        answer.add(nextElI);
        answer.add(nextPatientI);
        return answer;

    }

    /**
     * Prepare the SQL query for storing the document in table MMdoc
     * The internal value (docI) stored here has been verified before
     *
     * @param doc document to store
     * @param nextDocI internal id of the document
     * @return the insert query
     */
    static String storeDoc_sub_createSqlForDocMM(DocMM doc, int nextDocI) {

        // Uses MySQL's INSERT ... SET form. docI comes from storeDoc_sub_getNextIds, which has
        // already checked that it is unused.
        String storeDoc = "INSERT INTO MMdoc SET docI=";
        storeDoc += nextDocI + ", docId=" + util_2.Quote(doc.getId());
        // A document without a modification date is stamped with the current time.
        if (doc.getLastModifDate() != null) {
            storeDoc += ", lastModifDate='" + util_2.getStringFromCalendar(doc.getLastModifDate(), 0) + "'";
        } else {
            storeDoc += ", lastModifDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "'";
        }
        // originalDocID is written only when present, leaving the column default otherwise. A
        // non-empty value also forces access state 1 in storeDoc_sub_createSqlForMMel.
        if (doc.getOriginalDocId() != null)
        {
            storeDoc += ", originalDocID=" + util_2.Quote(doc.getOriginalDocId());
        }

        storeDoc += ";";
        return storeDoc;
    }

    /**
     * Add a basic user (address with '@') or entity (address with '.') for a creator address if unknown
     *
     * @param tSql connection to database
     * @param address creator address
     * @return true if the address is a user address, false if it is an entity address or null
     * @throws lorratec.util.LorratecDBException if the address is neither a user nor an entity address
     * @throws NoDBconnectionException
     */
    private static boolean addBasicCreator(LorratecDatabaseStoreInterface tSql, String address) throws LorratecDBException, NoDBconnectionException {
        // A null creator adds nothing and returns false, so the caller writes neither creator
        // column.
        if (address == null) {
            return false;
        }
        // '@' is tested before '.', so an address holding both is treated as a user. The list is
        // reloaded before the lookup so a user created by other code is found. true is returned
        // whether the user existed or was just created.
        if (address.contains("@")) {
            Users.reloadFromDB();
            if (Users.getUserIFromTmAddress(address) == 0) {
                addBasicUser(tSql, address, false);
            }
            return true;
        }
        // An address with '.' and no '@' is an entity, created with type TMAA when unknown. false
        // is returned even when the entity already existed.
        if (address.contains(".")) {
            EntityList.reloadFromDB();
            if (EntityList.getEntityIFromTmAddress(address) == 0) {
                addBasicEntity(tSql, address, EntityType.TMAA.getId(), false);
            }
            return false;
        }
        // Any other non-null text cannot be classified, and the exception aborts the element's SQL
        // construction.
        throw new LorratecDBException("Impossible to create basic creator info for [" + address + "]");
    }

    /**
     * Add a basic entity from its address
     *
     * @param tSql connection to database
     * @param address entity address
     * @param entityTypeCode entity type code
     * @param lockTables lock tables while adding
     * @throws lorratec.util.LorratecDBException
     * @throws NoDBconnectionException
     */
    private static void addBasicEntity(LorratecDatabaseStoreInterface tSql, String address, int entityTypeCode, boolean lockTables) throws LorratecDBException, NoDBconnectionException {
        // Fixed placeholder values fill fields the caller has no data for, and the name gets the
        // suffix "(basic info)". addEntity fills referenceTms only when it is null, so the
        // placeholder set here is kept.
        EntityParam newEntity = new EntityParam();
        newEntity.setName(address + "(basic info)");
        newEntity.setEntityTypeCode(entityTypeCode);
        newEntity.setTmAddress(address);
        newEntity.setReferenceTms("unknownReferenceTMS");
        newEntity.setIp("000.000.000.000");
        newEntity.setPort(0);
        // Add the entity
        addEntity(tSql, newEntity, lockTables);
    }

    /**
     * Add a basic user from its address
     *
     * @param tSql connection to database
     * @param address user address
     * @param lockTables lock tables while adding
     * @throws lorratec.util.LorratecDBException
     * @throws NoDBconnectionException
     */
    static void addBasicUser(LorratecDatabaseStoreInterface tSql, String address, boolean lockTables) throws LorratecDBException, NoDBconnectionException {
        // The name gets the suffix "(basic info)". When no '@' is present, referenceTms stays null
        // and addUser replaces it with the server address.
        UserParam newUser = new UserParam();
        newUser.setName(address + "(basic info)");
        newUser.setTmAddress(address);
        // Reference server taken from the text after the first '@': "a@b" gives "b".
        if (address.contains("@")) {
            newUser.setReferenceTms(address.substring((address.indexOf("@") + 1)));
        }
        // Add the user
        addUser(tSql, newUser, lockTables, null);
    }

	/**
	 * Adds a user to the database, takes its index from the internal counters
	 * and reloads the users list in memory.
	 */
	public static void addUser(LorratecDatabaseStoreInterface tSql,
			UserParam localUser, boolean lockTables,
			UserInstance connectedUser) throws LorratecDBException,
			NoDBconnectionException {
		int nextUserI = 0;
		Vector createSqlCommands = new Vector();
		String sql = null;

		ResultSet rs;

		// A null user is rejected before any database access; the message then shows "null".
		if (localUser == null) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addUser: invalid user [" + localUser
							+ "]");
		}

		// Name and address are both required by the INSERT below; language and reference server
		// get defaults.
		if ((localUser.getName() == null) || (localUser.getTmAddress() == null)) {
			throw new LorratecDBException(
					"LorratecSQL.addUser: invalid user [" + localUser
							+ "]");
		}

		// A missing reference server defaults to this server's address from tSql.
		if (localUser.getReferenceTms() == null) {
			localUser.setReferenceTms(tSql.getTmsAddress());
		}

		// get the internal counters

		try {
			// With lockTables, the User and InternalCounter tables stay locked across the counter
			// read, the insert and the counter update, and the finally block at the end releases
			// them. Without it, the counter read takes no lock.
			if (lockTables) {
				tSql.lockLorratecSQL("LOCK TABLES User WRITE, InternalCounter WRITE;",
						"LorratecSQL.addUser");
			}
			// The result of rs.next() is not tested. An empty counter table makes getInt throw,
			// and the generic handler below takes over.
			rs = tSql.executeQuery("SELECT nextUserI FROM InternalCounter;");

			rs.next();
			nextUserI = rs.getInt(1);

			// The index is written on the caller's object before the insert runs, so the object
			// keeps it even if the insert later fails.
			localUser.setUserI(nextUserI);
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addUser : "
					+ e.toString());
		} catch (Exception e) {
			// If SQLerror returns instead of throwing, nextUserI stays 0 and the insert below
			// proceeds with that value.
			tSql.SQLerror(e,
					"LorratecSqlHelper.addUser: Unable to get the internal counters value",
					true);
		}

		// insert into User table

		if (localUser.getLanguage() == null) {
			// Language defaults to "EN", and the default is also written back on the caller's
			// object.
			localUser.setLanguage("EN");
		}
		// publicKey is inserted as the text returned by byteArrayToHexaString, without
		// util_2.Quote; every other text field goes through util_2.Quote.
		sql = "INSERT INTO User SET " + "userI=" + nextUserI
				+ ", name="
				+ util_2.Quote(localUser.getName()) + ", " + "tmAddress="
				+ util_2.Quote(localUser.getTmAddress()) + ", "
				+ "referenceTMS=" + util_2.Quote(localUser.getReferenceTms()) + ", "
				+ "publicKey=" + util_2.byteArrayToHexaString(localUser.getPublicKey())
				+ ", " + "language=" + util_2.Quote(localUser.getLanguage()) + ", "
				+ "skillLevelAdmin=" + localUser.getSkillLevelAdmin()
				+ ";" ;
		createSqlCommands.addElement(sql);

		// update the internal counters
		sql = "UPDATE InternalCounter SET nextUserI=" + (nextUserI + 1) + ";" ;
		// The counter moves up by exactly one and is updated in the same transaction as the
		// insert, so either both apply or neither does.
		createSqlCommands.addElement(sql);

		try {
			// Insert, counter update and optional access-log entry commit together. After the
			// commit and unlock, the users list in memory is reloaded, so
			// Users.getUserIFromTmAddress returns the new index. addBasicCreator and
			// storeDoc_sub_createSqlForMMel read that index right after calling here.
			tSql.startTransaction();

			for (int i = 0; i < createSqlCommands.size(); i++) {
				sql = (String) createSqlCommands.elementAt(i);
				tSql.executeUpdate(sql);
			}

			// Log User Creation :
			if (connectedUser != null) {
				try {
					tSql.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(),
							null, "WebAdmin", -1, null, "",
							"Add UserParam : " + nextUserI);
				} catch (SQLException | NoDBconnectionException e) {
					LOGGER.error("Add access log error", e) ;
				}
			}
			tSql.commitTransaction();
		} catch (NoDBconnectionException e) {
			// On a lost connection the transaction is rolled back and the exception rethrown with
			// the method prefixed. A failing rollback is only recorded.
			try {
				tSql.rollbackTransaction();
			} catch (SQLException e1) {
				System_Out_Display
						.addSaveError("LorratecSqlHelper.addUser: impossible to rollback: "
								+ e1);
			}
			throw new NoDBconnectionException("LorratecSqlHelper.addUser : "
					+ e.toString());
		} catch (Exception e) {
			try {
				tSql.rollbackTransaction();
			} catch (SQLException e1) {
				System_Out_Display
						.addSaveError("LorratecSqlHelper.addUser: impossible to rollback: "
								+ e1);
			}
			// Any other failure is rolled back and reported with the SQL being executed. sql is
			// assigned before each executeUpdate, so it holds the failing command. The failure is
			// then turned into LorratecDBException.
			tSql
					.SQLerror(
							e,
							"LorratecSqlHelper.addUser: Error in adding the user to the database at SQL command ["
									+ sql + "]", false);
			throw new LorratecDBException(
					"LorratecSqlHelper.addUser: Error in adding the user to the database at SQL command ["
							+ sql + "]");
		} finally {
			// The unlock runs whether the lock, insert or commit succeeded. Its own errors are
			// swallowed so they cannot replace the original exception.
			if (lockTables) {
				try {
					tSql.unlockLorratecSQL("LorratecSqlHelper.addUser");
				} catch (Exception e) {}
			}
		}

		// update the users list in memory
		Users.initialize(tSql, true) ;
	}

	/********************************************************************************/
	/*                                                                              */
	/* ENTITY RELATED METHODS */
	/*                                                                              */
	/********************************************************************************/

	static void addEntity(LorratecDatabaseStoreInterface tSql,
			EntityParam localEntity, boolean lockTables)
			throws LorratecDBException, NoDBconnectionException {
		int nextEntityI = 0;
		// Unlike addUser, there is no transaction. rollbackSqlCommands gathers compensating
		// statements (restore the counter, delete the new row) that are run by hand if a later
		// statement fails.
		Vector rollbackSqlCommands = new Vector();
		Vector createSqlCommands = new Vector();
		String sql = null;

		ResultSet rs;

		if (localEntity == null) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: invalid entity ["
							+ localEntity + "]");
		}

		// isCorrect decides which entities are accepted. A failed check stops before any database
		// access.
		if (!localEntity.isCorrect()) {
			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: invalid entity ["
							+ localEntity + "]");
		}

		// A missing reference server defaults to this server's address.
		if (localEntity.getReferenceTms() == null) {
			localEntity.setReferenceTms(tSql.getTmsAddress());
		}

		// get the internal counters

		try {
			// Optional table lock, released in the finally block below.
			if (lockTables) {
				tSql.lockLorratecSQL("LOCK TABLES Entity WRITE, InternalCounter WRITE;",
						"LorratecSQL.addEntity");
			}
			rs = tSql.executeQuery("SELECT nextEntityI FROM InternalCounter;");

			rs.next();
			nextEntityI = rs.getInt(1);
			// restore the internal counters on rollback
			sql = "UPDATE InternalCounter SET nextEntityI=" + nextEntityI
					+ ";" ;
			// The restore statement resets the counter to the value just read, so replaying it
			// after a failure leaves the counter as it was.
			rollbackSqlCommands.addElement(sql);
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addEntity : "
					+ e.toString());
		} catch (Exception e) {
			tSql
					.SQLerror(
							e,
							"LorratecSqlHelper.addEntity: Unable to get the internal counters value",
							true);
		}

		// insert into Entity table
		sql = "INSERT INTO Entity SET " + "entityI=" + nextEntityI + ", "
				+ "entityType=" + localEntity.getEntityTypeCode() + ", "
				+ "name=" + util_2.Quote(localEntity.getName()) + ", ip="
				+ util_2.Quote(localEntity.getIp()) + ", " + "port="
				+ localEntity.getPort() + ", tmAddress="
				+ util_2.Quote(localEntity.getTmAddress()) + ", referenceTMS="
				+ util_2.Quote(localEntity.getReferenceTms()) + ", publicKey="
				+ util_2.byteArrayToHexaString(localEntity.getPublicKey())
				+ ";" ;

		createSqlCommands.addElement(sql);

		sql = "DELETE FROM Entity " + "WHERE entityI=" + nextEntityI
				+ ";" ;
		// Compensation for the insert: delete the row with the index just reserved.
		rollbackSqlCommands.addElement(sql);

		// update the internal counters
		sql = "UPDATE InternalCounter SET nextEntityI=" + (nextEntityI + 1)
				+ ";" ;
		// The insert runs before the counter update; list order is execution order.
		createSqlCommands.addElement(sql);

		sql = null;
		try {
			// After both statements succeed, the entity list in memory is reloaded.
			// EntityList.getEntityIFromTmAddress then sees the new entity when
			// storeDoc_sub_createSqlForMMel looks it up after addBasicCreator.
			for (int i = 0; i < createSqlCommands.size(); i++) {
				sql = (String) createSqlCommands.elementAt(i);
				tSql.executeUpdate(sql);
			}
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.addEntity : "
					+ e.toString());
		} catch (Exception e) {
			// If either statement fails, every compensation runs, each logged first and its own
			// failure ignored. Example: if the counter update fails after the insert, the new row
			// is deleted and the counter rewritten with its old value.
			tSql.SQLerror(e,
							"LorratecSqlHelper.addEntity: Error in adding the entity to the database at SQL command ["
									+ sql + "]", false);
			// the previous SQL statements have been already performed. try now
			// to rollback
			for (int j = 0; j < rollbackSqlCommands.size(); j++) {
				System_Out_Display.addSaveError(
						  "LorratecSqlHelper.addEntity: ROLLBACK ["
								+ rollbackSqlCommands.elementAt(j) + "]");
				try {
					tSql.executeUpdate((String) rollbackSqlCommands.elementAt(j));
				} catch (Exception e1) {
				}
			}

			// The caller still gets an exception after the compensations, naming the SQL that
			// failed.
			throw new LorratecDBException(
					"LorratecSqlHelper.addEntity: Error in adding the entity to the database at SQL command ["
							+ sql + "]");
		}

		finally {
			try {
				// Unlock errors are swallowed so they do not replace the exception thrown above.
				if (lockTables) {
					tSql.unlockLorratecSQL("LorratecSqlHelper.addEntity");
				}
			} catch (Exception e) {}
		}

		// update the entity list in memory
		EntityList.initialize(null, true) ;
	}

    /**
     * creates the SQL commands storing the element, its labels, its dose information and its elUserAccesses, and adds them to sqlCommands.
     * The usersI for which an elUserAccess entry is created are put in the map usersI.
     *
     * @param tSql the LorratecDatabaseStoreInterface implementation
     * @param doc to store
     * @param nextElI to start from
     * @param i_el the real index of the image being created
     * @param usersI indexes of the users for which an elUserAccess entry is created
     * @param sqlCommands the list the SQL commands are added to
     * @param createdElIs to be filled and returned
     * @param el the element
     * @param joinDocEl the string to insert in the joinTable for this document and element
     * @param patientI the patient's index
     * @param elI the new el index
     * @return the number of recipients of the element
     * @throws lorratec.util.LorratecDBException
     * @throws NoDBconnectionException
     *
     */
    static int storeDoc_sub_createSqlForMMel(final LorratecDatabaseStoreInterface tSql, final DocMM doc, int nextElI, int i_el, final Map<Integer, Integer> usersI, final List<String> sqlCommands, final Vector<Integer> createdElIs, basicElHeader el, final String joinDocEl, final int patientI, final int elI) throws LorratecDBException, NoDBconnectionException {

        // 1. ------------------------------------------ create the el insert statement ---------------------------------------------------------------
        String storeEl = "INSERT INTO MMel SET elI=" + elI; 
        // The MMel row uses the elI argument, while the label, access and DICOM uid rows below use
        // nextElI + i_el. Callers must pass an elI equal to that sum for all rows to refer to the
        // same element.
        storeEl += ", elId=" + util_2.Quote(el.getId()) + ", name=" + util_2.Quote(el.getName());

        // creator : first check if it's a User, then an Entity
        if (Users.getUserIFromTmAddress(el.getCreator()) != 0) {
            storeEl += ", creatorUserI=" + Users.getUserIFromTmAddress(el.getCreator());
        } else if (EntityList.getEntityIFromTmAddress(el.getCreator()) != 0) {
            storeEl += ", creatorEntityI=" + EntityList.getEntityIFromTmAddress(el.getCreator());
        } else // otherwise we create a very basic creator
         if (addBasicCreator(tSql, el.getCreator())) {
                // addBasicCreator has created the missing user and reloaded the list, so this
                // second lookup returns the new index. The entity branch relies on the same
                // reload. A null creator leaves both columns out.
                storeEl += ", creatorUserI=" + Users.getUserIFromTmAddress(el.getCreator());
            } else if (EntityList.getEntityIFromTmAddress(el.getCreator()) != 0) {
                storeEl += ", creatorEntityI=" + EntityList.getEntityIFromTmAddress(el.getCreator());
            }

        storeEl += ", creationDate='" + util_2.getStringFromCalendar(el.getCreationDate(), 0) + "'";
        if (el.getUrl() != null) {
            storeEl += ", url=" + util_2.Quote(el.getUrl()) + ", blobSize=";
            // -1 marks an unknown final size. With a URL, the size falls back to the length of the
            // file the URL points to; java.io.File.length() returns 0 when the file does not
            // exist.
            if (el.getFinalBlobSize() == -1l) // final blob size unknown: use the length of the file
            {
                File f = StorageUtilities.getFileFromUrl(el.getUrl());
                storeEl += f.length();
            } else {
                storeEl += el.getFinalBlobSize();
            }
        } else if ((el.getByteArray() != null)) {
            if ((el.getFinalBlobSize() == -1l)) {
                storeEl += ", blobSize=" + el.getByteArray().length;
            } else {
                storeEl += ", blobSize=" + el.getFinalBlobSize();
            }
        } else if ((el.getFinalBlobSize() != -1l)) {
            storeEl += ", blobSize=" + el.getFinalBlobSize();
        }
        if (el.getBackupURL() != null) {
            storeEl += ", urlBackup=" + util_2.Quote(el.getBackupURL());
        }
        storeEl += ", dicomHeaderSize=" + el.getDicomHeaderSize();
        // Subtable ids are resolved now, by immediate queries and possible inserts, while the MMel
        // insert itself is only queued. -1 from a failed lookup just leaves the column out.
        int descrI = getFieldIForMMelSubTable(tSql, "MM_description", "descriptionI", "description", el.getDescription());
        if (descrI >= 0) {
            storeEl += ", descriptionI=" + descrI;
        }
        if (el.getStatus() != null) {
            storeEl += ", status=" + util_2.Quote(el.getStatus());
        }
        // ~0L has all 64 bits set, so the AND leaves the CRC value unchanged after it is widened
        // to long.
        storeEl += ", contentCRC=" + (~0L & el.getContentCRC());
        if (el.getFilterName() != null) {
            storeEl += ", filterName=" + util_2.Quote(el.getFilterName());
        }
        if (el.getDicomStudyId() != null) {
            storeEl += ", dicomStudyId=" + util_2.Quote(el.getDicomStudyId());
        }
        if (el.getSite() != null) {
            storeEl += ", site=" + util_2.Quote(el.getSite());
        }
        if (el.getTechnician() != null) {
            storeEl += ", technician=" + util_2.Quote(el.getTechnician());
        }
        // A missing photometric interpretation is stored as an empty string rather than left out.
        String photometricInterpretation = (el.getPhotometricInterpretation() != null) ? el.getPhotometricInterpretation().getValue() : "";
        storeEl += ", photometricInterpretation=" + util_2.Quote(photometricInterpretation);

        // The element type code is looked up by type name. Elements of none of the three
        // subclasses get no elementType column.
        if (el instanceof El2D) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("2D image");
        } else if (el instanceof ElObjects) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("Objects");
        } else if (el instanceof ElBundle) {
            storeEl += ", elementType=" + Correspondancies.getIFromElementType("Bundle");
        }

        // Report columns are written only when a report doctor with a name exists. Comment, date
        // and pathology are then each omitted when absent.
        if ((el.getReportDoctor() != null) && (el.getReportDoctor().getName() != null)) {
            storeEl += ", reportDoctor=" + util_2.Quote(el.getReportDoctor().getName()) + ", reportStatus=" + el.getReportStatus();
            final int repComI = getFieldIForMMelSubTable(tSql, "MM_ReportComment", "repComI", "reportComment", el.getReportComment());
            if (repComI >= 0) {
                storeEl += ", repComI=" + repComI;
            }
            if (el.getReportDate() != null) {
                storeEl += ", reportDate=" + util_2.Quote(util_2.getStringFromCalendar(el.getReportDate(), 1));
            }

            if ((el.getPathology() != null) && (!el.getPathology().isEmpty())) {
                storeEl += ", pathology=" + util_2.Quote(el.getPathology().getUniqueId());
            }
        }

        // ------------- here we check if the fields from ElMM are concerned ---------------------------//
        if (el instanceof ElMM) {
            // The fields below exist only on ElMM elements.
            final ElMM mEl = (ElMM) el;

            // ------ Add labels if needed
            if ((mEl.getLabels() != null) && (!mEl.getLabels().isEmpty())) {
                String id;
                String name;
                LabelList labelsFromName;
                final LabelList labelsToCheck = new LabelList();
                for (final Label label : mEl.getLabels()) {
                    id = null;
                    // we first check if the label has an id.
                    if ((label.getId() != null) && (!label.getId().isEmpty())) {
                        id = label.getId();
                        // Only labels carrying their own id are collected for the storage check
                        // below. Labels without id are resolved by name from the server's public
                        // list instead.
                        labelsToCheck.add(label);
                    } // a private label without id is skipped
                    else if (!label.isPrivate()) {
                        // look the label up by its name among the public labels of the server
                        name = label.getName();
                        // A public label is resolved by exact name. Zero or several matches are
                        // logged and that label is skipped, so an ambiguous name links nothing.
                        labelsFromName = ServerLabelManager.getInstance().getLabelList().getPublicLabels().getLabelsFromName(name);
                        // we found no label from that name
                        if (labelsFromName.isEmpty()) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: no public label found with name:" + name);
                        } // the name must match exactly one label
                        else if (labelsFromName.size() > 1) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: more than one label found with name:" + name);
                        } else {
                            id = labelsFromName.get(0).getId();
                        }
                    }
                    // if we found a label id, add it to the query
                    if ((id != null) && (!id.isEmpty())) {
                        // addElementUnique keeps one copy of each identical command. INSERT IGNORE
                        // leaves an existing element-label link in place instead of failing.
                        VectorUtilities.addElementUnique(sqlCommands, "INSERT IGNORE INTO JoinElLabel SET labelId=" + util_2.Quote(id) + ", elI=" + (nextElI + i_el));
                    }
                }
                // make sure those labels are stored in db !
                new ServerLabelDAO(tSql, new LorratecSQLLabelIdGenerator(tSql)).checkThatAllLabelsAreStoredInTheDB(labelsToCheck);
            }
            // ------------

            String tmpSt;
            // When the acquisition date converts to null, the current time is stored instead.
            tmpSt = util_2.getStringFromCalendar(mEl.getAcquisitionDate(), 0);
            if (tmpSt != null) {
                storeEl += ", acquisitionDate='" + tmpSt + "'";
            } else // no acquisition date: use the current date
            {
                storeEl += ", acquisitionDate='" + util_2.getStringFromCalendar(Calendar.getInstance(), 0) + "'";
            }
            if (mEl.getExamIndex() != null) {
                storeEl += ", examIndex=" + util_2.trimAndQuote(mEl.getExamIndex());
            }
            // 0 means no patient was resolved, and the column is left out.
            if (patientI != 0) {
                storeEl += ", patientI=" + patientI;
            }
            if (mEl.getOrderingPhysician() != null) {
                // The ordering physician is resolved by name and medical number through
                // getFieldForOrderingPhysician, which may update or insert mm_ordphys rows at
                // once. -1 leaves the column out.
                final int ordPhysI = LorratecSqlHelper.getFieldForOrderingPhysician(tSql, mEl.getOrderingPhysician().getName(), mEl.getOrderingPhysician().getMedicalNumber());
                if (ordPhysI >= 0) {
                    storeEl += ", ordPhysI=" + ordPhysI;
                }
            }
            // The performing physician is resolved even when absent, because a null name becomes
            // the empty-string row in getFieldIForMMelSubTable.
            final int perfPhysI = getFieldIForMMelSubTable(tSql, "MM_perfPhys", "perfPhysI", "performingPhysician", mEl.getPerformingPhysician() != null ? mEl.getPerformingPhysician().getName() : null);
            if (perfPhysI >= 0) {
                storeEl += ", perfPhysI=" + perfPhysI;
            }
            if (mEl.getManufacturerModelName() != null) {
                storeEl += ",manufacturerModel=" + util_2.Quote(mEl.getManufacturerModelName());
            }
            if (mEl.getSeriesInstanceUID() != null) {
                storeEl += ",seriesIUID=" + util_2.Quote(mEl.getSeriesInstanceUID());
            }
            descrI = getFieldIForMMelSubTable(tSql, "MM_seriesDescription", "seriesDescI", "seriesDescription", mEl.getSeriesDescription());
            if (descrI >= 0) {
                storeEl += ", seriesDescI=" + descrI;
            }

            if (mEl.getStudyInstanceUID() != null) {
                storeEl += ",studyIUID=" + util_2.Quote(mEl.getStudyInstanceUID());
            }
            descrI = getFieldIForMMelSubTable(tSql, "MM_studyDescription", "studyDescI", "studyDescription", mEl.getStudyDescription());
            if (descrI >= 0) {
                storeEl += ", studyDescI=" + descrI;
            }
            if (mEl.getImageType() != null) {
                storeEl += ",imageType=" + util_2.Quote(mEl.getImageType());
            }
            // Exam type and exam orientation follow the same subtable pattern; index is reused for
            // both.
            int index = getFieldIForMMelSubTable(tSql, "MM_ExamType", "examTypeI", "examType", mEl.getExamType());
            if (index >= 0) {
                storeEl += ", examTypeI=" + index;
            }
            if (mEl.getRefFrameInstanceUID() != null) {
                storeEl += ",referenceFrameIUID=" + util_2.Quote(mEl.getRefFrameInstanceUID());
            }
            if (mEl.getDicomSOPClassUID() != null) {
                storeEl += ",dicomSOPClassUID  =" + util_2.Quote(mEl.getDicomSOPClassUID());
            }

            if (mEl.getRoom() != null) {
                storeEl += ",room=" + util_2.Quote(mEl.getRoom());
            }
            if (mEl.getRequestNumber() != null) {
                storeEl += ", studyDemandNumber=" + util_2.Quote(mEl.getRequestNumber());
            }
            index = getFieldIForMMelSubTable(tSql, "MM_ExamOrient", "examOrientI", "examOrientation", mEl.getExamOrientation());
            if (index >= 0) {
                storeEl += ", examOrientI=" + index;
            }
            if (mEl.getIndexName() != null) {
                storeEl += ", indexName=" + util_2.Quote(mEl.getIndexName());
            }

            if (mEl.getMammoClassification() != null) {
                storeEl += ", mammoclassification=" + util_2.Quote(mEl.getMammoClassification().getValue());
            }

            if (mEl.getCommunityStatus() != null) {
                storeEl += ", communityStatus=" + util_2.Quote(mEl.getCommunityStatus().getStatus());
            }
        }

        if (el instanceof El2D) {
            final El2D mEl = (El2D) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            if (mEl.getModality() != null) {
                storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            }
            // For 2D images zSize takes the slice count, next to the pixel sizes and stored bit
            // depth.
            storeEl += ", xSize=" + mEl.getXSize() + ", ySize=" + mEl.getYSize() + ", zSize=" + mEl.getNbSlices() + ", originalNbFiles=" + mEl.getOriginalNbFiles() + ", bitsStored=" + mEl.getBitsStored() + ", seriesNumber=" + mEl.getSeriesNumber();
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
        }
        if (el instanceof ElObjects) {
            final ElObjects mEl = (ElObjects) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            if (mEl.getModality() != null) {
                storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            }
            // Objects elements store the slice count as zSize but no x or y size.
            storeEl += ", zSize=" + mEl.getNbSlices() + ", originalNbFiles=" + mEl.getOriginalNbFiles();
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
        }
        if (el instanceof ElBundle) {
            final ElBundle mEl = (ElBundle) el;
            storeEl += ", compressionType=" + mEl.getCompressionType() + ", compressionVersion=" + mEl.getCompressionVersion();
            storeEl += ", modality=" + util_2.Quote(mEl.getModality());
            // The length of the bundleFileName column is read from tSql and passed to
            // getOriginalFileName.
            storeEl += ", bundleFileName=" + util_2.Quote(mEl.getOriginalFileName(tSql.getMMelBundleFileNameFieldLength()));
            if (mEl.getIconUrl() != null) {
                storeEl += ", iconUrl=" + util_2.Quote(mEl.getIconUrl());
            }
            // the original file size is spread over xSize, ySize and zSize (16 bits each)
            long fileSize = mEl.getOriginalFileSize();
            // xSize, ySize and zSize hold successive 16-bit slices of the original file size,
            // unless the element carries explicit x or y sizes. Example: size 0x000100020003 gives
            // xSize 3, ySize 2 and zSize 1.
            long xSize = fileSize & 0xFFFF;
            if (mEl.getXSize() != null) {
                xSize = mEl.getXSize() & 0xFFFF;
            }
            fileSize >>= 16;
            long ySize = fileSize & 0xFFFF;
            if (mEl.getYSize() != null) {
                ySize = mEl.getYSize() & 0xFFFF;
            }
            fileSize >>= 16;
            // zSize keeps 15 bits (mask 0x7FFF). If any bit remains above the third 16-bit slice,
            // zSize is set to 65535 instead.
            long zSize = fileSize & 0x7FFF;
            fileSize >>= 16;
            if (fileSize != 0) {
                zSize = 65535;
            }
            storeEl += ", xSize=" + xSize;
            storeEl += ", ySize=" + ySize;
            storeEl += ", zSize=" + zSize;
        }

        storeEl += ";";

        // save DOSE information
        if (el instanceof El2D) {
            // Dose rows are queued for 2D images only. The global dose row is built from the first
            // entry of the array, and per-image rows follow for every entry.
            final El2D element = (El2D) el;
            final DoseSeries doseSeries = element.getDoseSeries();
            if (doseSeries != null) {
                System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: Dose information found for this El2D element.");
                boolean first = true;
                System_Out_Display.addSaveMsg(thisLorratecApplication.getApplicationName() + ": " + doseSeries.getImageDoseInformationArray().length + " doses to be stored");
                String doseValuesCt = "";
                for (final ImageDose info : doseSeries.getImageDoseInformationArray()) {
                    if (first) {
                        // the global dose information is taken from the first image dose
                        System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: saving global dose information to DB");
                        // Numeric dose values are concatenated as they come. A null weight or
                        // height becomes the SQL literal null.
                        final String doseInformationQuery = 
                                "INSERT INTO doseinformation(" + 
                                        "elI" + "," +
                                        "patient_weight," +
                                        "patient_height," +
                                        "distance_source_to_detector," +
                                        "distance_source_to_entrance," +
                                        "entrance_dose_in_mgy," +
                                        "exposed_area," +
                                        "total_time_of_fluoroscopy" +
                                ") VALUES(" + 
                                        elI + "," +
                                        ((info.getPatientWeight() != null) ? DoseTmSQLUtils.getSQLQuotedStringFromStringWithoutZeros(info.getPatientWeight()) : "null") + ", " +
                                        ((info.getPatientHeight() != null) ? DoseTmSQLUtils.getSQLQuotedStringFromStringWithoutZeros(info.getPatientHeight()) : "null") + ", " +
                                        info.getDistanceSourceToDetector() + ", " +
                                        info.getDistanceSourceToEntrance() + ", " +
                                        info.getEntranceDoseINmGy() + ", " +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(info.getExposedArea()) + ", " +
                                        info.getTotalTimeOfFluoroscopy() +
                                ");";
                        VectorUtilities.addElementUnique(sqlCommands, doseInformationQuery);
                        first = false;
                    }
                    // Each non-CT entry is cast to RxOrDynamicImageDose, so non-CT doses must be
                    // of that type. CT entries add no per-image row.
                    if (!info.getModalityGroup().equals("CT")) {
                        final RxOrDynamicImageDose rxInfo = (RxOrDynamicImageDose) info;
                        // INSERT IGNORE drops a row that clashes with an existing key instead of
                        // aborting the batch.
                        final String rxDoseInformationQuery = 
                                "INSERT IGNORE INTO doseinformationrx(" + 
                                        "elI" + ", " +
                                        "sopInstanceUID, " +
                                        "image_area_dose_product, " +
                                        "distance_source_to_patient, " +
                                        "relative_x_ray_exposure, " +
                                        "field_of_view_dimensions, " +
                                        "cassette_size, " +
                                        "intensifier_size, " +
                                        "kvp, " +
                                        "mas" +
                                ") VALUES(" + 
                                        elI + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getSopInstanceUID()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getDoseAreaProduct()) + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getDistanceSourceToPatient()) + ", " +
                                        DoseTmSQLUtils.getSQLNumberFromIntegerWithNullCheck(rxInfo.getRelativeXRayExposure()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getFieldOfViewDimensions()) + "," +
                                        DoseTmSQLUtils.getSQLQuotedStringFromString(rxInfo.getCassetteSize()) + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getIntensifierSize()) + "," +
                                        rxInfo.getKvp() + "," +
                                        DoseTmSQLUtils.getSQLNumberFromDoubleWithNullCheck(rxInfo.getmAs()) +
                                ");";
                        VectorUtilities.addElementUnique(sqlCommands, rxDoseInformationQuery);
                    }
                }

            } else {
                System_Out_Display.addSaveMsg("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: No dose information found for this element.");
            }
        }

        // 2. ------------------------------------------ create the elUserAccesses insert statements ---------------------------------------------------

        String StoreElUserAccess, euaRollback;
        List<ElUserAccess> euas = el.getRecipients();
        ElUserAccess eua = null;
        int i = 0;
        int j = -1;

        // check that we don't store more than one elUserAccess per user or group
        final Hashtable<String, ElUserAccess> euasH = new Hashtable<String, ElUserAccess>();
        for (i = 0; i < euas.size(); i++) {
            eua = euas.get(i);
            final String key = eua.getUserTmAddress();
            if (euasH.containsKey(key)) {
                final ElUserAccess euaD = euasH.get(key);
                eua.setState((byte) Math.max(eua.getState(), euaD.getState()));
                eua.setAck((byte) Math.max(eua.getAck(), euaD.getAck()));
                eua.setNbAccess(Math.max(eua.getNbAccess(), euaD.getNbAccess()));
            }
            euasH.put(key, eua);
        }

        // add the elUserAccess insert statements to the SqlCommand Strings.
        final Enumeration<ElUserAccess> euasE = euasH.elements();
        while (euasE.hasMoreElements()) {
            eua = euasE.nextElement();
            if (eua != null) {
                StoreElUserAccess = "INSERT INTO ElUserAccess SET elI=" + (nextElI + i_el);
                j = -1;
                if (eua.getUserTmAddress() != null) {
                    j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                    // For an unknown user, getUserParams is tried first and the lookup repeated.
                    // If the address is still unknown, a basic user is created, which also reloads
                    // the list.
                    if (j == 0) {
                        // unknown user: reload its parameters, and create a basic user if it is still unknown
                        UserParam checkUser = null;
                        try {
                            checkUser = Users.getUserParams(eua.getUserTmAddress());
                        } catch (final Exception e) {
                            System_Out_Display.addSaveError("LorratecSqlHelper.storeDoc_sub_createSqlForMMel: while checkUser = Users.getUserParams : " + e.toString());
                        }
                        if (checkUser != null) {
                            j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                        }
                        if (j == 0) {
                            addBasicUser(tSql, eua.getUserTmAddress(), false);
                            j = Users.getUserIFromTmAddress(eua.getUserTmAddress());
                        }
                    }
                    StoreElUserAccess += ", userI=" + j;
                }
                // A document with a non-empty original id forces state 1 on every access row of
                // the element. The change is also written on the ElUserAccess object.
                if ((doc.getOriginalDocId() != null) && (!doc.getOriginalDocId().isEmpty())) {
                    eua.setState((byte) 1);
                }
                StoreElUserAccess += ", state=" + eua.getState() + ", ack=" + eua.getAck() + ", nbAccess=" + eua.getNbAccess();
                if (eua.getLastAccessDate() != null) {
                    StoreElUserAccess += ", lastAccessDate='" + util_2.getStringFromCalendar(eua.getLastAccessDate(), 0) + "'";
                }
                StoreElUserAccess += ";";
                // Identical statements are queued once.
                VectorUtilities.addElementUnique(sqlCommands, StoreElUserAccess);
                euaRollback = "DELETE FROM ElUserAccess WHERE elI=" + (nextElI + i_el);

                if (eua.getUserTmAddress() != null) {
                    euaRollback = euaRollback + " AND userI=" + Users.getUserIFromTmAddress(eua.getUserTmAddress()) + ";";
                }
                // usersI is used as a set of user indexes (key and value equal) that the caller
                // reads back through the map. j stays -1 when the recipient has no address.
                if (j != -1) {
                    usersI.put(j, j);
                }
            }
            eua = null;
        }
        euas = null;
        if (el instanceof ElMM) {
            // DICOM uid rows for the element are appended to the same command list by tSql.
            tSql.storeDicomUidList(((ElMM) el).getDicomUidList(), "" + (nextElI + i_el), sqlCommands);
        }
        // The element index is reported through createdElIs. The MMel insert and its join row are
        // queued after the label, dose, access and uid commands built above.
        createdElIs.addElement(nextElI + i_el);
        VectorUtilities.addElementUnique(sqlCommands, storeEl);
        // 3. ------ Link M-M el  and Doc <-> MMel --------------------------------------------------------------------
        VectorUtilities.addElementUnique(sqlCommands, joinDocEl);
        // i equals the size of the recipient list as passed in, counted before duplicate addresses
        // were merged.
        return i;
    }

	/**
	 * Joins the integers with commas: [3, 7] gives "3,7".
	 */
	public static String vectorToString(List<Integer> vectorOfInteger) {
		List vectorOfStrings = VectorUtilities.transform(vectorOfInteger, new Operation() {

			@Override
			public Object perform(Object object) {
				return object.toString();
			}
		});
		String result = StringUtilities.concatenateStrings(vectorOfStrings, ",");
		return result;
	}

	/**
	 * Loads the ';' separated list of names from the "xNames" property.
	 */
	static void setXNames() {
		// A missing or empty property leaves the current list untouched; otherwise the whole list
		// is replaced.
		String xs = thisLorratecApplication.getProperties("xNames");
		if (xs != null && !xs.isEmpty()) {
			xNames.removeAllElements();
			// StringTokenizer skips empty tokens, so "A;;B" yields the two names A and B.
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

	static int storeDoc_sub_createSqlForPatient(final LorratecDatabaseStoreInterface tSql, int nextPatientI, List<String> sqlCommands,
			Vector<Patient> NewPatients, ElMM el) throws LorratecDBException, NoDBconnectionException {

		int patientI;
		final Patient patient = el.getPatient();

		// Qualified identifiers are tried one by one before any name matching. The first
		// identifier that finds exactly one patient ends the search. Several matches are logged,
		// and the next identifier is tried.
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

						// Before returning, the incoming identifiers missing on the found patient
						// are written at once, not queued. Values already stored are kept.
						return patientFound.getPatientI();
					}
				}
			}
		}

		// Fallback: matching by name, birth date and identifiers, which may also update the stored
		// patient. 0 means no match.
		patientI = findPatientIAndUpdateIfNeeded(tSql, NewPatients, patient);

		Issuer local = IssuerManager.getInstance().getLocal();

		if (patientI == 0) {
			if (patient != null) {
				// A new patient takes nextPatientI, reserved by storeDoc_sub_getNextIds. Its
				// INSERT is queued after its identifier rows.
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
					// A missing sex is stored as the UNKNOWN code, so the column is filled in
					// every case.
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
					// With no primary identifier at all, a temporary one derived from the patient
					// is created.
					patient.setPrimaryIdentifier(new PersonIdentifier(IssuerManager.createTemporaryId(patient)));
				}

				// STORE AND MANAGE ALL IDENTIFIERS !!

				// Prepare the local identifier for storage
				patient.getPersonIdentifiers().manageLocalIdentifierForStorage(patient);

				// store the primary id
				String storePrimaryId = addCommandPersonIdentifier(patientI, patient.getPrimaryIdentifier());

				// addCommandPersonIdentifier returns null for an identifier without a valid issuer
				// or with an empty value; nothing is queued then.
				if (storePrimaryId != null) {
					VectorUtilities.addElementUnique(sqlCommands, storePrimaryId);
				}

				// Other identifiers follow the same rule, each queued once.
				for (PersonIdentifier opid : patient.getOtherPatientIds()) {
					String sql = addCommandPersonIdentifier(patientI, opid);
					if (sql != null) {
						VectorUtilities.addElementUnique(sqlCommands, sql);
					}
				}

				// VIP and status are written only when set, leaving table defaults otherwise.
				if (patient.getVipStatus()) {
					sbStorePatientSql.append(", vipStatus=1");
				}

				if (patient.getStatus() > 0) {
					sbStorePatientSql.append(", status=").append(patient.getStatus());
				}

				sbStorePatientSql.append(";");
				VectorUtilities.addElementUnique(sqlCommands, sbStorePatientSql.toString());
				// The new patient is stored in NewPatients with its index. Later elements of the
				// same document then match it in memory through findPatientI, before any query.
				patient.setPatientI(patientI);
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
		// Builds, but does not run, a DELETE of the patient's identifier rows that belong to the
		// temporary issuer, matched by namespace or by oid.
		Issuer temp = IssuerManager.getInstance().getTemp();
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

		// Compares incoming identifiers with those already loaded for the found patient. The
		// differences are written one statement at a time, outside any transaction started here.
		PersonIdentifiers dbPersonIdentifiers = patientFound.getPersonIdentifiers();
		List<PersonIdentifier> identifiersToFind = patientToFind.getPersonIdentifiers().getOtherPatientIds();
		PersonIdentifier primary = patientToFind.getPrimaryIdentifier();

		// A non-local primary is checked like the other identifiers. A local primary is handled by
		// findPatientIAndUpdateIfNeeded.
		if (primary != null && !primary.isLocal()) {
			identifiersToFind.add(primary);
		}

		boolean result = false;
		for (PersonIdentifier identifier : identifiersToFind) {

			// Values are trimmed in place on the incoming identifiers before comparison.
			identifier.setValue(StringUtils.trim(identifier.getValue()));
			// We first try to find an existing id from the Issuer
			final PersonIdentifier dbPersonIdentifier = dbPersonIdentifiers.getIdentifierFromIssuer(identifier.getIssuerObject());

			// When nothing is stored for this issuer, the identifier is added, except a temporary
			// one when a local id is already stored.
			if (dbPersonIdentifier == null) {

				// A temporary id is not added when a local id is already known
				if (identifier.isTemporary() && dbPersonIdentifiers.getLocalIdentifier() != null) {
					continue;
				}

				// addPersonIdentifier sits before the ||, so it runs even when result is already
				// true.
				result = addPersonIdentifier(tSql, identifier, patientFound.getPatientI()) || result;

				// A new local id replaces the temporary one
				if (identifier.isLocal() && dbPersonIdentifiers.getTemporaryId() != null) {
					// A newly stored local id makes the stored temporary id obsolete, and its row
					// is deleted.
					removePersonIdentifierByIssuer(tSql, IssuerManager.getInstance().getTemp(), patientFound.getPatientI());
				}

			} else if (dbPersonIdentifier.getValue() != null // If we found an id with a valid id value, we
																// try to update it !
					&& !dbPersonIdentifier.getValue().equals(identifier.getValue())) {

				// An incoming empty value, or the two-character text "" (two double quotes),
				// deletes the stored non-local identifier, while a local one is kept. Example:
				// stored local "12" and incoming local "" leave the row in place but still report
				// a change.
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
		// Only other identifiers received with an empty value are considered, and only those whose
		// issuer the identified patient has. Each one deletes every row of that issuer for the
		// patient.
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
		// Namespace takes precedence over oid. Every row of that issuer for the patient is
		// deleted, whatever its value.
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
		// Returns true only when a statement could be built and ran. An identifier without a valid
		// issuer or value returns false without a query.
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
			// Passing false makes a duplicate key a no-op update, so identifiers already stored
			// keep their values. A failing identifier is logged, and the rest are still written.
			String sql = addCommandPersonIdentifier(patientI, identifier, false);
			if (sql != null) {
				try {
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
		// Identifiers with no valid issuer, an empty value, or the two-character text "" produce
		// no statement and return null.
		if (personIdentifier.hasValidIssuer() && StringUtils.isNotEmpty(personIdentifier.getValue())
				&& !"\"\"".equals(personIdentifier.getValue())) {

			// check types
			if (personIdentifier.getType() == null) {
				// Type rules, applied on the identifier itself. A null type becomes PRIMARY for a
				// local id and SECONDARY otherwise. PRIMARY is kept only for local or temporary
				// ids. A local id of another type becomes PRIMARY.
				personIdentifier.setType(personIdentifier.isLocal() ? IdType.PRIMARY : IdType.SECONDARY);
			} else if (personIdentifier.getType() == IdType.PRIMARY
					&& !(personIdentifier.isLocal() || personIdentifier.isTemporary())) {

				// If we are primary, but we are not a local or temporary id, so we set the
				// secondary type !
				personIdentifier.setType(IdType.SECONDARY);
			} else if (personIdentifier.getType() != IdType.PRIMARY && personIdentifier.isLocal()) {
				personIdentifier.setType(IdType.PRIMARY);
			}

			// The date getters return the text "null" for a missing date; that text is written
			// unquoted, so SQL stores NULL.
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

			// On an existing key, the value and issuer columns are overwritten when
			// updateIdentifierValueIfDuplicate is true. Otherwise "id=id" changes nothing and the
			// stored row wins.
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
		// 0 is the "not found" value throughout.
		if (patientToFind == null) {
			return 0;
		}

		// Patients created earlier in the same store, and not yet in the database, are matched
		// first with Patient.equals.
		if (newPatients != null) {
			for (i = 0; i < newPatients.size(); i++) {
				if (patientToFind.equals(newPatients.elementAt(i))) {
					return (((Patient) newPatients.elementAt(i)).getPatientI());
				}
			}
		}
		// names listed in xNames are never matched, no query needed
		if (patientToFind.getName() != null) {
			// compareTo is case-sensitive, so a name is excluded only on exact spelling.
			for (i = 0; i < getXNames().size(); i++) {
				if (getXNames().elementAt(i).compareTo(patientToFind.getName()) == 0) {
					return (0);
				}
			}
		}

		// The join returns one row per identifier of each candidate. The name goes through
		// quoteAndWildcardName; a null name matches only an empty stored name.
		String findPatient = "SELECT Patient.*, PersonIdentifier.* from patient LEFT JOIN PersonIdentifier USING (patientI) WHERE ";
		if (patientToFind.getName() != null) {
			patientName = util_2.quoteAndWildcardName(StringUtilities.trimHats(patientToFind.getName()));
			findPatient += "name " + patientName;
		} else {
			findPatient += "name='' ";
		}

		// With identifiers, candidates must also own at least one matching identifier row. Without
		// any, the name alone selects candidates.
		String idCriteria = personIdentifiersSQLCondition(patientToFind.getPersonIdentifiers());
		if (StringUtils.isNotEmpty(idCriteria)) {
			findPatient += " AND personidentifier.patientI IN (SELECT DISTINCT patientI FROM PersonIdentifier WHERE " + idCriteria + ");";
		}

		// preparing the sql query
		LOGGER.info("FIND PATIENT = [" + findPatient + "]");
		final Map<Integer, Patient> patients = new HashMap<>();
		// extractPatientsFromResultSet merges the rows into one Patient per patientI.
		try (ResultSet rs = tSql.executeQuery(findPatient, "TSQLHelper.findPatientI", null)) {
			extractPatientsFromResultSet(patients, rs, tSql);
			rs.getStatement().close();
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.findPatientI : " + e.getMessage(), e);
		} catch (Throwable e) {
			// Other failures go to SQLerror. If it returns, patients stays empty and 0 is
			// returned.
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
		// HashMap order is unspecified, so when several candidates fit, which one is returned is
		// not fixed. With a birth date after the threshold, only a candidate with the same date
		// text matches. Without one, the first candidate with no stored birth date matches.
		for (Patient pat : patients.values()) {
			atLeastOnePatientFound = true;
			String dbBD = util_2.getStringFromDateCalendar(pat.getBirthDate(), 0);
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

		// Candidates found by name whose birth date does not fit give 0, and
		// storeDoc_sub_createSqlForPatient then creates a new patient.
		if (atLeastOnePatientFound && patientFound != null) {
			return patientFound.getPatientI();
		}
		return 0;
	}

	public static int findPatientIAndUpdateIfNeeded(LorratecDatabaseInterface tSql, Vector newPatients, Patient patientToFind)
			throws LorratecDBException, NoDBconnectionException {
		// Same as the four-argument form with no modification object. VIP can then be set but not
		// cleared, and the birth place is written only when the incoming one is non-empty.
		return findPatientIAndUpdateIfNeeded(tSql, newPatients, patientToFind, null);

	}


    // find the patientI from the information in the patient model; if it has been found, then complete the one in the DB
	public static int findPatientIAndUpdateIfNeeded(LorratecDatabaseInterface tSql, Vector newPatients, Patient patientToFind, PatientModifObject pmo) throws LorratecDBException, NoDBconnectionException {
		try {
			List<String> sqlUpdates = new ArrayList<>();
			// getPatient returns null for index 0, so both "not found" cases return 0 before any
			// update.
			int newPatientI = findPatientI(tSql, newPatients, patientToFind);
			Patient patientFound = getPatient(tSql, newPatientI);
			if (newPatientI == 0 || patientFound == null)
				return 0;

			// A stored patient without a local id receives the incoming one as a PRIMARY row,
			// queued as a plain INSERT.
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
				updateLocalId += (expirationDate.equals("null") ? expirationDate : util_2.Quote(expirationDate)) + ", ";
				updateLocalId += (effectiveDate.equals("null") ? effectiveDate : util_2.Quote(effectiveDate)) + ");";
				sqlUpdates.add(updateLocalId);
			} else if (patientFound.getLocalId() != null && patientToFind.getLocalId() != null) {
				// A changed, non-empty local value overwrites the stored local row, matched by the
				// local issuer's oid.
				String newId = patientToFind.getLocalId().getValue();
				if (StringUtils.isNotEmpty(newId) && !newId.equals("\"\"") && !newId.equals(patientFound.getLocalId().getValue())) {
					sqlUpdates.add("UPDATE personidentifier set value=" + util_2.trimAndQuote(newId) + " WHERE patientI=" + newPatientI + " AND issuerOid=" + util_2.trimAndQuote(IssuerManager.getInstance().getLocal().oid) + ";");
				}
			}

			// Once a local id is known, the stored temporary id is dropped.
			if (patientFound.getTemporaryId() != null && patientToFind.getTemporaryId() == null && patientToFind.getLocalId() != null) {
				sqlUpdates.add(removeTemporaryId(newPatientI));
			}

			// The birth date is filled in only when none is stored and the incoming one is after
			// the threshold. A stored birth date is not replaced here.
			if (patientToFind.getBirthDate() != null && patientToFind.getBirthDate().after(calendar1890)) {
				String newBD = util_2.getStringFromDateCalendar(patientToFind.getBirthDate(), 0);
				String dbBD = util_2.getStringFromDateCalendar(patientFound.getBirthDate(), 0);
				if (dbBD == null) {
					sqlUpdates.add("UPDATE patient SET birthdate = '" + newBD + "' WHERE patientI=" + newPatientI + ";");
				}
			}

			// The birth place is overwritten whenever a non-empty one arrives. It is also written
			// when a modification carries an old birth place, which lets a modification clear it.
			if (!StringUtils.isEmpty(patientToFind.getBirthPlace()) || ((pmo != null) && StringUtils.isNotEmpty(pmo.getOldPatientBirthplace()))) {
				sqlUpdates.add("UPDATE patient SET birthPlace=" + util_2.Quote(patientToFind.getBirthPlace()) + " WHERE patientI=" + newPatientI + ";");
			}

			// The name is replaced in two cases. Either the incoming one holds '^' after its first
			// character while the stored one has none, or both are equal ignoring case and accents
			// but differ exactly. Example: stored "DUPONT" and incoming "Dupont" lead to an
			// update.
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


			// An unknown incoming sex never overwrites. A known one fills an unknown stored value
			// or replaces a different known one.
			if (patientToFind.getSex() != null && Person.PersonSex.UNKNOWN != patientToFind.getSex()
					&& (patientFound.getSex() == null || Person.PersonSex.UNKNOWN == patientFound.getSex())) {
				sqlUpdates.add("UPDATE patient SET sex="
						+ util_2.Quote(patientToFind.getSex().getDicomEquivalent()) + " WHERE patientI="
						+ newPatientI + ";");
			} else if (patientFound.getSex() != null && patientToFind.getSex() != null && Person.PersonSex.UNKNOWN != patientToFind.getSex() && patientFound.getSex() != patientToFind.getSex()) {
				sqlUpdates.add("UPDATE patient SET sex="
						+ util_2.Quote(patientToFind.getSex().getDicomEquivalent()) + " WHERE patientI="
						+ newPatientI + ";");
			}

			// update if modified
			if (pmo != null) {
				// With a modification object, the VIP flag is set or cleared as requested. Without
				// one, it can only be raised.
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
				// Field updates commit together. The identifier reconciliation that follows runs
				// its own statements outside that transaction.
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
				// Any failure is rolled back and logged, but the found index is still returned
				// because the patient itself was matched.
				tSql.rollbackTransaction();
				LOGGER.error("Impossible to update patient (patientI = {}) with new data ({})", newPatientI, patientToFind, e2);
				return newPatientI;
			} finally { // Audit patient if it has been updated
				// The audit runs from finally, so it also happens when a later step failed after
				// patientUpdate was set.
				if(patientUpdate)
					PatientModifObject.auditPatientModif(patientToFind, patientFound, pmo != null ? pmo.getUserInstance() : null);
			}
			return newPatientI;
		} catch (NoDBconnectionException e) {
			throw new NoDBconnectionException("LorratecSqlHelper.findPatientI : " + e.toString());
		} catch (SQLException e1) {
			// A SQLException reaching this level is reported, and 0 is returned.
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
        // Non-strict form: a candidate without a stored birth date also matches a given birth
        // date.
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
        // With no identifier condition, name or birth date there is nothing to search on, and null
        // is returned, as for an empty result.
        if (StringUtils.isEmpty(idsSqlCondition) && name==null && birthDate==null)
            return null;
        boolean firstElement = true;
        try {
            // The MeasureTracker join lets extractPatientsFromResultSet set the patient's Mfu flag
            // from measureTrackerId. LorratecWkDbSql connections use a query without it.
            String findPatient = "SELECT Patient.*, PersonIdentifier.* "
                    + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL "
                    + "WHERE ";

            if (tSql instanceof LorratecWkDbSql) {
                findPatient = "SELECT Patient.*, PersonIdentifier.* "
                        + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) "
                        + "WHERE";
            }

            String orderBy = " ORDER BY ";
            // Each condition is added only when given. The first one is written without AND, and
            // ORDER BY lists the fields in the same order.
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

                // Non-strict mode also accepts stored patients with no birth date; strict mode
                // requires equality.
                if(!strictBirthDate){
                    findPatient += "( birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 0));
                    findPatient += " OR birthdate IS NULL )";
                }else {
                    findPatient += " birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(birthDate, 0));
                }
                orderBy += " birthdate";
            } else {
                // In strict mode, a missing birth date requires the stored one to be missing too.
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
            // An empty result gives null, not an empty list, so callers must check for null.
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
        // Selects every identifier row of the patients that own a row matching this identifier's
        // value and issuer.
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
        // Unlike findPatientIFromIdentifiers, no match gives an empty list rather than null.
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
        // Non-positive indexes return null without a query.
        if (patientI<=0)
            return null;

        String sql = "SELECT DISTINCT Patient.*, PersonIdentifier.*, MeasureTracker.measureTrackerId "
                + "FROM Patient LEFT JOIN PersonIdentifier USING (patientI) LEFT JOIN MeasureTracker ON Patient.patientI=MeasureTracker.patientI AND MeasureTracker.deleteDate IS NULL "
                + "WHERE Patient.patientI=" + patientI + " ;";
        // LorratecWkDbSql connections read no MeasureTracker data; extractPatientsFromResultSet
        // tolerates the missing column.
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
            // Any other failure is reported and turned into LorratecDBException, so a null result
            // means no patient has this index.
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
            // When reading fails with that SQL state and the message mentions the all-zero
            // datetime, the zero text is returned instead of the exception. Any other error is
            // rethrown.
            if (null!=e.getSQLState() && "S1009".equals(e.getSQLState()) && e.getMessage().contains(zeroDate))
                return zeroDate;
            else
                throw e;
        }
    }


    public static Vector<String> getListOfMessageUidFromDocIds(LorratecDatabaseInterface db, List<String> ids, String queryId, UserInstance userInstance) throws SQLException, NoDBconnectionException {
        Vector<String> result = new Vector<>();
        // An empty id list returns an empty result without querying.
        if(ids.isEmpty()) return result;
        // Each document id gets the suffix ".1" and is quoted, then matched against MMel.elId in
        // the IN list.
        List<String> quotedIds = VectorUtilities.collect(ids, new Operation<String, String>() {
            @Override
            public String perform(String object) {
                return util_2.Quote(object + ".1");
            }
        });

        StringBuilder query = new StringBuilder();
        // Only messages that are not deleted (zero deletion date) and not closed qualify, and the
        // recipient must have neither read nor archived them.
        query.append("SELECT DISTINCT messageUid FROM mm_message " +
                "JOIN JoinMessageEl ON mm_message.messageI = JoinMessageEl.messageI " +
                "JOIN MMel ON JoinMessageEl.elI = MMel.elI " +
                "JOIN MM_MessageRecipient ON MM_MessageRecipient.messageI = MM_Message.messageI " +
                "WHERE mm_message.dateDeleted='0000-00-00 00:00:00' " +
                "AND mm_message.closedStatus='0' " +
                "AND MM_MessageRecipient.readStatus='0' " +
                "AND MM_MessageRecipient.archivedStatus='0' ");

        // Without a user instance, unread messages of every recipient are returned.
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
            // "A" adds nothing. "U" selects unread and "R" read messages, both not archived and
            // not closed. Any other value adds nothing. Conditions are joined with AND, whatever
            // joinExpression is.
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
        // values is written as raw SQL inside the group.
        sql.append(joinExpression).append("( ").append(values).append(" )");
    }

    private static void appendToQuery(StringBuffer sql, String joinExpression, String column, String values, boolean reverseTest) {
        sql.append(joinExpression).append("( ");
        // Values are split on backslash and matched exactly. "a\b" gives col='a' OR col='b', or
        // col<>'a' AND col<>'b' when reversed.
        String[] tokens = StringUtilities.getTokens(values, "\\", false);
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0)
                sql.append(reverseTest ? " AND " : " OR ");
            sql.append(column).append(reverseTest ? "<>" : "=").append(util_2.Quote(tokens[i]));
        }
        sql.append(" )");
    }

    private static String appendToQueryEqualLike(String sql, String joinExpression, int critType, String column, String values, boolean reverseTest) {
        // The join is skipped while the text still ends with WHERE, so the first criterion of a
        // new patient query needs no join.
        if (!sql.trim().endsWith("WHERE"))
            sql = sql + joinExpression;

        // Same trailing-star rule as the StringBuffer variant above.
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
		// The value is either a plain identifier or "issuer::value". A plain value searches the
		// issuer implied by the criterion type.
		String[] split = value.split("::");

		if (split.length < 2) {
			String idValue = EqualLike(value.endsWith(star) ? value : value + star, reverseTest);
			Issuer issuer = IssuerManager.getInstance().getLocal();
			// Type 40 searches the global issuer, by oid or namespace.
			if (type == 40) {
				issuer = IssuerManager.getInstance().getGlobal();
				return "personidentifier.value " + idValue
						+ " AND (personidentifier.issuerOid=" + util_2.trimAndQuote(issuer.oid)
						+ " OR personidentifier.issuerName=" + util_2.trimAndQuote(issuer.namespace) + ")";
			} else if (type == 2) {
				// Type 2 searches local ids and temporary ids, by oid only. Other types with a
				// plain value return null.
				sql += "personidentifier.value " + idValue
						+ " AND (personidentifier.issuerOid = " + util_2.Quote(issuer.oid);
				sql += " OR personidentifier.issuerOid = " + util_2.Quote(IssuerManager.getInstance().getTemp().oid) + ")";
				return sql;
			}
		} else if (split.length == 2) {
			// In the "issuer::value" form the value is trimmed and no trailing '*' is added, so a
			// prefix search needs an explicit wildcard.
			String idValue = EqualLike(split[1].trim(), reverseTest);

			// The issuer is resolved by oid, then by namespace. If it is unknown, the text is
			// tried as both, so "X::12" matches rows whose issuer oid or name is X.
			Issuer issuer = getIssuerFromTmRequestValue(split[0]);
			if(issuer == null) { // We do a search based on issuerNamespace and issuerOid (never local & temp)
				issuer = new Issuer(null, split[0], split[0]);
			}
			// A value starting with "TmId-" also matches the temporary issuer's oid.
			return "personidentifier.value " + idValue
					+ " AND (personidentifier.issuerOid=" + util_2.trimAndQuote(issuer.oid)
					+ " OR personidentifier.issuerName=" + util_2.trimAndQuote(issuer.namespace)
					+ ((StringUtils.startsWith(split[1], "TmId-")) ? " OR personidentifier.issuerOid=" + util_2.trimAndQuote(IssuerManager.getInstance().getTemp().oid) + ")" : ")");
		}
		// Three or more "::" parts give null.
		return null;
	}

    private static String sqlQueryPersonIdentifier(Issuer issuer, String value) {
        // Exact match on value plus issuer oid or name.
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

    public static void setupSearchPeriodTag(){
    	// The property defaults to true, so creation date is used unless configured otherwise.
    	if(thisLorratecApplication.getBooleanProperty("searchPeriodUsesCreationDate", true))
            searchPeriodDateTag = "creationDate";
        else
            searchPeriodDateTag = "acquisitionDate";
    }

    private static String getSearchPeriodDateTag(){
        return searchPeriodDateTag;
    }

    /**
     * Converts a TmRequest to a set of SQL queries.
     * <BR>Returns null if the request is null.
     *
     * @param tSql             the database store
     * @param request          the request to execute
     * @param userIdentification        identification of the user who is executing the request
     * @param extendOwnership  passed on to the access restriction of the user
     * @param queueStates      for a 'queue' type request, what are the different states we want to display
     *                         It is null for the other types
     *                         <BR>can be null !
     * @param firstIndex       first row of the LIMIT clause, or -1
     * @param limit            maximum number of rows, or -1
     * @return the SQL queries
     */
    public static Vector<SqlQuery> convertTmRequestToSql(LorratecDatabaseStoreInterface tSql, TmRequest request, UserIdentification userIdentification,
                                                         boolean extendOwnership, Vector queueStates, int firstIndex, int limit) throws LorratecDBException, NoDBconnectionException, StudyIdentifierDAO.InvalidParameterException
    {

        // sqlWhereMMel gathers element conditions and sqlWhereOther conditions on other tables.
        // sqlOrder holds the GROUP BY, ORDER BY and LIMIT text, and sqlOrderSubQuery the LIMIT for
        // the temporary MMel sub-select. sqlDocs holds the second-stage document query.
        Vector<SqlQuery> resultSQLs = new Vector<>();
        StringBuffer sqlSelect = new StringBuffer();
        StringBuffer sqlWhereMMel = new StringBuffer();
        StringBuffer sqlWhereOther = new StringBuffer();
        StringBuffer sqlOrder = new StringBuffer();
        StringBuffer sqlOrderSubQuery = new StringBuffer();
        StringBuffer sqlDocs = new StringBuffer();

        // Holds the user access restriction; createJoins later merges it into the join conditions.
        StringBuilder sbTmpString1 = new StringBuilder();

        // Author criteria add one alternative each for messages and notes, and each alternative
        // later yields its own query.
        Vector<String> sqlNotes = new Vector<>();
        int c;
        TmRequestCriteria criterion;
        String joinExpression;
        String additionalConditions = "";
        // Set once the label criteria have been turned into SQL together, so later label criteria
        // are not processed again.
        boolean bMultipleLabelFieldsAlreadyTreated = false;

        // Default study key, used by the modality case to list tables and by the temporary MMel
        // sub-select for its fields.
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier();

        // Collects which tables the criteria touch; createSqlFrom and createJoins later build the
        // FROM list and join conditions from these flags.
        TablesNeeded tablesNeeded = new TablesNeeded(tSql);

        LOGGER.info("convertTmRequestToSQL({})", request);
        logRequest(request, userIdentification);

        // Error cases
        if (request == null)
        {
            return null;
        } // End if (request==null)
        if (userIdentification == null)
        {
            throw new LorratecDBException("LorratecSqlHelper.convertTmRequestToSql: Erroneous null tmAddress");
        } // End if (userIdentification==null)

        // Non-admin identifications are normalized against this server's address before use.
        if (!userIdentification.isAdmin())
        {
            // To finish normalizing identification (case where we have only one id, name or tmId)

            userIdentification.normalize(tSql.getTmsAddress());
        }

        // Patient-only results (type 4) and privileged users get no access restriction. Others
        // must be a known user, or LorratecInvalidUserException is thrown.
        if ((request.getResultType() != 4) && (!isUserAllowedToSeeAllImages(tSql, userIdentification)))
        {
            String tmAddress = userIdentification.getUserId();
            int userI;

            // Only a known user gets the access restriction

            userI = Users.getUserIFromTmAddress(tmAddress);
            if (userI == 0)
            {
                throw new LorratecInvalidUserException(tmAddress, "LorratecSqlHelper.convertTmRequestToSql: address [" + tmAddress + "] is not valid");
            }

            // Access restricted to given TmAddress and then to given user
            String accessString = createAccessSqlString(tSql, tmAddress, extendOwnership, "ElUserAccess").substring(4); // Name 'ElUserAccess'

            // substring(4) strips the leading " AND" from " AND (ElUserAccess.userI=N)", keeping "
            // (ElUserAccess.userI=N)".
            sbTmpString1.append(accessString).append(" AND ElUserAccess.elI=MMel.elI ");

        } // End if not a patient request and user is not privileged for this feature

        // Matching any joins the criteria with OR, otherwise with AND. The helpers below write
        // this join in front of their condition.
        joinExpression=request.isMatchingAny()?" OR ":" AND ";

        // Establish search based on criteria, and on the "Before days" (which is too special to be handled as a criterion.
        boolean externalizePatientQuery = willWeExternalizePatientQuery(request);

        for (c = 0; c < request.getCriterias().size(); c++)
        {
            boolean reverseTest;
            criterion = request.getCriterias().get(c);
            String criteria1 = criterion.getCriteria1();
            String criteria2 = criterion.getCriteria2();
            String criteria3 = criterion.getCriteria3();
            reverseTest = criterion.isReverseTest();
            // Supplies the database table and column for most criterion types.
            SearchCriteriaDefinition critDef=SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criterion.getType());

            switch (criterion.getType())
            {
                // Patient criteria
                case 1:
                case 2:
                case 40:
                case 41:
                case 64:
                    if ((criteria2!=null) && (!criteria2.isEmpty()))
                    {
                        if (criterion.getType() == 1)
                        {
                            // A name's '^' and spaces become '_', the single-character LIKE
                            // wildcard, so "Dupont Jean" matches "Dupont^Jean". The '_' also makes
                            // EqualLike use LIKE.
                            criteria2 = criteria2.replace('^', '_').replace(' ', '_');
                        }
                        String criteriaValue = criteria2;

                        // When externalized, patient criteria build a separate PATIENT query.
                        // getDocIDListAndNews later puts its patientI list into the element query
                        // in place of the placeholder.
                        if (externalizePatientQuery)
                        {
                            // getQueryFromVector creates this query at the start of resultSQLs,
                            // before any other query is added. That is why getDocIDListAndNews
                            // finds it at index 0.
                            SqlQuery sqlP = getQueryFromVector(resultSQLs, SqlQueryType.PATIENT);
                            if (sqlP.isEmpty())
                            {
                                String sql = "SELECT DISTINCT patientI FROM Patient LEFT JOIN PersonIdentifier USING (patientI) WHERE ";
                                sql = appendToQueryEqualLike(sql, joinExpression, criterion.getType(), critDef.getDbField(),
                                        criteriaValue, reverseTest);
                                sqlP.setSqlQueryString(sql);
                                // The placeholder condition is added once, with the first patient
                                // criterion; later criteria only extend the patient query.
                                appendStraightToQuery(sqlWhereMMel, joinExpression, "MMel.patientI IN ("+SqlQueryType.PATIENT.getDollarString()+")");
                            } else
                            {
                                String sql = sqlP.getSqlQueryString();
                                sql = appendToQueryEqualLike(sql, joinExpression, criterion.getType(), critDef.getDbField(), criteriaValue, reverseTest);
                                sqlP.setSqlQueryString(sql);
                            }
                            tablesNeeded.elementTableNeeded=true;
                        } else
                        {
                            // Inline form: the condition goes on Patient columns, and the patient
                            // table is joined.
                            appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "Patient." + critDef.getDbField(), criteriaValue, reverseTest);
                            tablesNeeded.patientTableNeeded = true;
                            if (request.getResultType() != 4)
                            {
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Birth date
                case 3:
                    StringBuffer sq = new StringBuffer();
                    // A single value in criteria2 becomes an exact date or a range. Otherwise
                    // criteria1 and criteria3 give inclusive bounds, each escaped.
                    if ((criteria2!= null) && (!criteria2.isEmpty()))
                    {
                        try
                        {
                            appendDateToQuery(sq, "", "Patient.birthdate", criteria2, reverseTest);
                        } catch (IllegalArgumentException iae)
                        {
                            // anormal date format
                            // Just ignore the criteria
                            LOGGER.error("I won't take this criterion into account", iae);
                        }
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sq.append("(Patient.birthdate>='").append(escapeSqlLiteral(criteria1))
                                    .append("' AND Patient.birthdate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sq.append("Patient.birthdate>='").append(escapeSqlLiteral(criteria1)).append("'");
                            }
                            if (criteria3 != null)
                            {
                                sq.append("Patient.birthdate<='").append(escapeSqlLiteral(criteria3)).append("'");
                            }
                        }
                    }
                    if (sq.length() > 0)
                    {
                        // Externalizing only happens for the single-date form, because
                        // willWeExternalizePatientQuery turns it off when range bounds are given.
                        if (externalizePatientQuery)
                        {
                            SqlQuery sqlP = getQueryFromVector(resultSQLs, SqlQueryType.PATIENT);
                            if (sqlP.isEmpty())
                            {
                                String sql = "SELECT patientI FROM Patient LEFT JOIN PersonIdentifier USING (patientI) WHERE "+
                                        (reverseTest ? " NOT(" + sq.toString()+")" : sq.toString());
                                sqlP.setSqlQueryString(sql);
                                appendStraightToQuery(sqlWhereMMel, joinExpression, "MMel.patientI IN (" + SqlQueryType.PATIENT.getDollarString() + ")");
                            } else
                            {
                                String sql = sqlP.getSqlQueryString() + joinExpression +
                                        (reverseTest ? " NOT(" + sq.toString() + ")" : sq.toString());
                                sqlP.setSqlQueryString(sql);
                            }
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            sqlWhereOther.append(joinExpression).append(sq);
                            tablesNeeded.patientTableNeeded = true;
                            if (request.getResultType() != 4)
                            {
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Acquisition date
                case 4:
                    // A single value gives an exact date or a completed range, and both bounds
                    // give a BETWEEN with completed values. A single bound is completed with mode
                    // 0 and compared inclusively.
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.acquisitionDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression);
                            appendDatePeriodToQuery(sqlWhereMMel, "MMel.acquisitionDate", criteria1, criteria3);
                            tablesNeeded.elementTableNeeded = true;
                            break;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria1, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.acquisitionDate>='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria3, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.acquisitionDate<='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;
                // Criteria on a field of the MMel table
                case 5:
                case 10:
                case 15:
                case 17:
                case 20:
                case 22:
                case 23:
                case 25:
                case 27:
                case 32:
                case 36:
                case 37:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 51:
                case 57:
                case 60:
                    // Element field criteria are ignored for patient-only results and for empty
                    // values.
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    }
                    break;
                // Criteria on a field of a joined table
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                case 18:
                case 21:
                case 24:
                case 26:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        String dbField = critDef.getDbField();
                        // critType 0 keeps these out of the identifier path. The chain below flags
                        // the one subtable join each type needs.
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, 0, critDef.getDbTable() + "." + dbField, criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        if (criterion.getType() == 6)
                        {
                            tablesNeeded.descriptionTableNeeded = true;
                        } else
                        {
                            if (criterion.getType() == 21)
                            {
                                tablesNeeded.perfPhysTableNeeded = true;
                            } else
                            {
                                if ((criterion.getType() == 12) || (criterion.getType() == 9))
                                {
                                    tablesNeeded.ordPhysTableNeeded = true;
                                } else
                                {
                                    if (criterion.getType() == 7)
                                    {
                                        tablesNeeded.examTypeTableNeeded = true;
                                    } else
                                    {
                                        if (criterion.getType() == 8)
                                        {
                                            tablesNeeded.examOrientTableNeeded = true;
                                        } else
                                        {
                                            if (criterion.getType() == 26)
                                            {
                                                tablesNeeded.seriesDescTableNeeded = true;
                                            } else
                                            {
                                                if (criterion.getType() == 24)
                                                {
                                                    tablesNeeded.studyDescTableNeeded = true;
                                                } else
                                                {
                                                    if (criterion.getType() == 18)
                                                    {
                                                        tablesNeeded.reportCommentTableNeeded = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Else: nothing
                    break;

                // URL starting with 'DB:'
                case 13:
                    // Matches elements whose URL starts with "DB:".
                    sqlWhereMMel.append(joinExpression).append("url like 'DB:%'");
                    tablesNeeded.elementTableNeeded = true;
                    break;

                // Media
                case 14:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        // Media criteria match exact values split on backslash; reverseTest is not
                        // applied.
                        appendToQuery(sqlWhereOther, joinExpression, "ElementMedia.mediaI", criteria2, false);
                        tablesNeeded.mediaTableNeeded = true;
                    }
                    break;

                // "Before days" on the creation date
                case 16:
                    String criterio = null;

                    // The day count comes from criteria2, then criteria3, then criteria1.
                    if (criteria2 != null && !criteria2.isEmpty())
                    {
                        criterio = criteria2;
                    }
                    if (criterio == null)
                    {
                        if (criteria3 != null && !criteria3.isEmpty())
                        {
                            criterio = criteria3;
                        }
                    }
                    if (criterio != null && criterio.isEmpty())
                    {
                        criterio = null;
                    }

                    if ((request.getResultType() != 4) && ((criterio != null) || (criteria1 != null && !criteria1.isEmpty())))
                    {
                        Calendar date = Calendar.getInstance();
                        try
                        {
                            // Example: criteria2 "7" gives a creation-date bound at the current
                            // time of day seven days ago. The condition joins with AND through
                            // additionalConditions, whatever joinExpression is. A non-number is
                            // logged, and the criterion adds nothing.
                            date.add(Calendar.DAY_OF_YEAR, 0 - Integer.parseInt((criterio != null) ? criterio : criteria1));
                            // Days in criteria2 or criteria3: creationDate <= date. Days in criteria1: creationDate >= date
                            additionalConditions += " AND MMel.creationDate" + ((criterio != null) ? "<" : ">") + "='" +
                                    util_2.getStringFromCalendar(date, 0) + "'";
                            tablesNeeded.elementTableNeeded = true;
                        } catch (NumberFormatException e)
                        {
                            System_Out_Display.addSaveError(e, "Wrong number in 'Before Days' field");
                        }
                    } // End if we have a number of days
                    break;

                // Report date
                case 19:
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.reportDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression).append("(MMel.reportDate>='").append(escapeSqlLiteral(criteria1))
                                    .append("' AND MMel.reportDate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel.reportDate>='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel.reportDate<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Criteria on the DICOM instance table
                case 28:
                case 29:
                case 30:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), critDef.getDbTable()
                                + "." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        tablesNeeded.dicomInstanceTableNeeded = true;
                    }
                    break;

                // Days since created
                case 31:
                    try
                    {
                        if (request.getResultType() != 4)
                        {
                            String test = "=";
                            int value = -1;
                            String sqlValue = null;

                            // Exact day: the date of N days ago plus '%' is matched with LIKE, so
                            // any time on that day qualifies. Example: "3" matches elements
                            // created three days ago.
                            if (criteria2 != null && !criteria2.isEmpty()) // Equals
                            {
                                value = Integer.parseInt(criteria2);
                                test = "LIKE";
                                Calendar date = Calendar.getInstance();
                                date.add(Calendar.DAY_OF_YEAR, -value);
                                sqlValue = util_2.getStringFromDateCalendar(date, 0) + "%";
                            } else
                            {
                                // criteria1 "N": created at least N days ago (creationDate <= now
                                // minus N days).
                                if (criteria1 != null && !criteria1.isEmpty()) // >= criteria1
                                {
                                    value = Integer.parseInt(criteria1);
                                    test = "<=";
                                    Calendar date = Calendar.getInstance();
                                    date.add(Calendar.DAY_OF_YEAR, -value);
                                    sqlValue = util_2.getStringFromCalendar(date, 0);
                                } else
                                {
                                    // criteria3 "N": created at most N days ago (creationDate >=
                                    // now minus N days).
                                    if (criteria3 != null && !criteria3.isEmpty()) // <= criteria3
                                    {
                                        value = Integer.parseInt(criteria3);
                                        test = ">=";
                                        Calendar date = Calendar.getInstance();
                                        date.add(Calendar.DAY_OF_YEAR, -value);
                                        sqlValue = util_2.getStringFromCalendar(date, 0);
                                    }
                                }
                            }
                            if (sqlValue != null)
                            {
                                additionalConditions += " AND MMel.creationDate " + test + " '" + sqlValue + "'";
                                tablesNeeded.elementTableNeeded = true;
                            } else
                            {
                                // We have a field but no value: print an error
                                System_Out_Display.addSaveError("LorratecSqlHelper: no value specified for 'DaysSinceCreated' field");
                            }
                        } // End if results are not only about patients
                    } // End try
                    catch (NumberFormatException e)
                    {
                        System_Out_Display.addSaveError(e, "Wrong number in 'DaysSinceCreated' field");
                    }  // End catch conversion
                    break;

                // Creation date
                case 33:
                    // Same three forms as the acquisition date.
                    if ((criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendDateToQuery(sqlWhereMMel, joinExpression, "MMel.creationDate", criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if ((criteria1 != null) && (criteria3 != null))
                        {
                            sqlWhereMMel.append(joinExpression);
                            appendDatePeriodToQuery(sqlWhereMMel, "MMel.creationDate", criteria1, criteria3);
                            tablesNeeded.elementTableNeeded = true;
                            break;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria1, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.creationDate>='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                List<String> errorAndDate = util_2.completeDateTimeString(criteria3, false, 0);
                                sqlWhereMMel.append(joinExpression).append("MMel.creationDate<='").append(errorAndDate.get(1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Label fields
                case 34:
                    // We need to count the number of label field criteria, because we do not process them the same way if there is one or more criteria

                    int nbLabelFields=0;
                    for (TmRequestCriteria crit :request.getCriterias())
                    {
                        if (crit.getType()==34)
                        {
                            nbLabelFields++;
                        }
                    }

                    if (nbLabelFields==1)
                    {
                        // The request is only on one label field... This is easy!
                        createSQLForOneLabel(tSql,request,userIdentification,sqlWhereMMel, tablesNeeded, joinExpression, criteria2,reverseTest);
                    }
                    else // Multiple label field criteria in the request: treat them all at once
                    {
                        // All label criteria are combined at the first one met; the flag makes
                        // later ones no-ops.
                        if (!bMultipleLabelFieldsAlreadyTreated)
                        {
                            createSQLForSeveralLabels(tSql,request,userIdentification,sqlWhereMMel,tablesNeeded,joinExpression,criteria2,reverseTest);
                            bMultipleLabelFieldsAlreadyTreated=true;
                        }

                    }
                    break;
                // Pathology
                case 35: {
                    if ((request.getResultType() != 4) && (criteria2!= null) && (!criteria2.isEmpty())) {
                        // Pathology values have the form "a:b". Without ':' the search is
                        // "%:%value%"; with one, "a:b" becomes "a:%b%". The trailing '%' leaves
                        // the helper's star empty, and EqualLike uses LIKE.
                        int index=criteria2.indexOf(':');

                        String searchString;

                        if (index < 0) {
                            searchString = "%:%" + criteria2 + "%";
                        } else {
                            searchString = criteria2.substring(0, index) + ":%" + criteria2.substring(index + 1) + "%";
                        }
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel.pathology", searchString, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                    }
                    break;
                }
                // Modality, searched through a temporary MMel table
                case 38:
                    // Modality goes through the temporary MMel sub-select. Patient and identifier
                    // tables are joined when the study key needs them.
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereMMel, joinExpression, criterion.getType(), "MMel.modality" , criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        tablesNeeded.tempMMelTableNeeded = true;
                        List<String> listOfTables = StudyIdentifierDAO.getListOfConcernedTables(studyIdentifier);
                        if (listOfTables.contains("Patient"))
                        {
                            tablesNeeded.patientTableNeeded = true;
                            if (listOfTables.stream().anyMatch(s -> s.equalsIgnoreCase("personidentifier")))
                            {
                                tablesNeeded.personIdTableNeeded = true;
                            }
                        }
                        // A limited request is capped at 2000 answers here, changing the request
                        // object itself.
                        if ((request.getLimitNumberOfAnswers())&&(request.getMaxNumberOfAnswers()>2000))
                        {
                          request.setMaxNumberOfAnswers(2000);
                        }
                    }
                    break;
                // Document modification date
                case 39:
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "MMdoc.lastModifDate", criteria2, reverseTest);
                        tablesNeeded.documentTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if (((criteria1 != null) && (criteria3 != null)))
                        {
                            // First let's complete when they are not complete
                            if (criteria1.endsWith(("*")))
                            {
                                // A begin value of ten characters or fewer that ends in '*' loses
                                // the star and gets " 000000"; an end value gets " 235959". Longer
                                // values only lose the star.
                                criteria1 = criteria1.substring(0, criteria1.length() - 1);
                                if (criteria1.length() <= 10)
                                {
                                    criteria1 += " 000000";
                                } // End if we have only dates
                            } // End if we need a 'before' datetime completion
                            if (criteria3.endsWith(("*")))
                            {
                                criteria3 = criteria3.substring(0, criteria3.length() - 1);
                                if (criteria3.length() <= 10)
                                {
                                    criteria3 += " 235959";
                                } // End if we have only dates
                            } // End if we need a 'by' datetime completion

                            // Create the condition: (search>=criteria1 AND search<=criteria3)
                            sqlWhereOther.append(joinExpression).append("(MMdoc.lastModifDate>='")
                                    .append(escapeSqlLiteral(criteria1)).append("' AND MMdoc.lastModifDate<='").append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.documentTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereOther.append(joinExpression).append("MMdoc.lastModifDate>='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.documentTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereOther.append(joinExpression).append("MMdoc.lastModifDate<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.documentTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Range criteria on a field of the MMel table
                case 50:
                case 65:
                    // A single value goes to sqlWhereOther, while range bounds go to sqlWhereMMel.
                    if ((request.getResultType() != 4) && (criteria2 != null) && (!criteria2.isEmpty()))
                    {
                        appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "MMel." + critDef.getDbField(), criteria2, reverseTest);
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    } else
                    {
                        // check if we have two values that make the date frame
                        if (((criteria1 != null) && (criteria3 != null)))
                        {
                            // Create the condition: (search>=criteria1 AND search<=criteria3)
                            sqlWhereMMel.append(joinExpression).append("(MMel." + critDef.getDbField()+ ">='"). append(escapeSqlLiteral(criteria1)).
                                    append("' AND MMel." + critDef.getDbField()+ "<='"). append(escapeSqlLiteral(criteria3)).append("') ");
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            if (criteria1 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel." + critDef.getDbField()+ ">='").append(escapeSqlLiteral(criteria1)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                            if (criteria3 != null)
                            {
                                sqlWhereMMel.append(joinExpression).append("MMel." + critDef.getDbField()+ "<='").append(escapeSqlLiteral(criteria3)).append("'");
                                tablesNeeded.elementTableNeeded = true;
                            }
                        }
                    }
                    break;

                // Message recipient logins
                case 52:
                    if (request.getResultType() != 4 && criteria2!=null && !criteria2.isEmpty() &&
                            // If there is a message author criterion, don't add anything. We will query all the messages for the given user then.
                            getSpecificCriteriaInTheList(request.getCriterias(), 53) == null)
                    {
                        // Logins become user instance ids joined by backslashes for appendToQuery.
                        // Logins without an instance are skipped, and lookup errors are ignored.
                        String userInstance = "";
                        String[] tokens = StringUtilities.getTokens(criteria2, "\\", false);
                        try
                        {
                            // Turn logins into instances
                            for (String token : tokens)
                            {
                                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(token);
                                if (ui != null && ui.getId() != null)
                                {
                                    userInstance = userInstance + ui.getId() + "\\";
                                }
                            }
                        } catch (SQLException e)
                        {
                            // Do nothing
                        }
                        // A length above 1 means at least one id was found; the trailing backslash
                        // is removed before splitting.
                        if (userInstance.length() > 1)
                        {
                            StringBuffer sb = new StringBuffer();
                            // Recipient, undeleted-message and status conditions are joined with
                            // AND, regardless of joinExpression.
                            appendToQuery(sb, " AND ", "MM_MessageRecipient.recipientUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, " AND ", "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            sqlWhereMMel.append(sb.toString());
                            tablesNeeded.messageTableNeeded=true;
                            tablesNeeded.messageRecipientTableNeeded=true;
                        } else
                        {
                            // No resolvable login: the constant condition "0" makes the criterion
                            // match nothing.
                            appendStraightToQuery(sqlWhereMMel, joinExpression, "0");
                        }
                    }
                    break;
                // Message author logins
                case 53:
                    if (request.getResultType() != 4 && criteria2!=null && !criteria2.isEmpty())
                    {
                        String userInstance = "";
                        String[] tokens = StringUtilities.getTokens(criteria2, "\\", false);
                        try
                        {
                            // Turn logins into instances
                            for (String token : tokens)
                            {
                                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(token);
                                if (ui != null && ui.getId() != null)
                                {
                                    userInstance = userInstance + ui.getId() + "\\";
                                }
                            }
                        } catch (SQLException e)
                        {
                            // Do nothing
                        }
                        if (userInstance.length() > 1)
                        {
                            // The author criterion produces two alternatives, messages by the
                            // author and notes by the author. Both go into sqlNotes rather than
                            // the WHERE buffers.
                            StringBuffer sb = new StringBuffer("(");
                            appendToQuery(sb, "", "mm_message.userUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, joinExpression, "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            // If just any available message
                            TmRequestCriteria crit = getSpecificCriteriaInTheList(request.getCriterias(), 55);
                            // With no status, or with U or R, closed messages are excluded; other
                            // status values keep them.
                            if (crit == null || "U".equals(crit.getCriteria2()) || "R".equals(crit.getCriteria2()))
                            {
                                appendToQuery(sb, joinExpression, "mm_message.closedStatus", "0", false);
                            }
                            // If there is a recipient or author criterion, add the message status criteria
                            TmRequestCriteria anotherCritMessageRecipient = getSpecificCriteriaInTheList(request.getCriterias(), 52);
                            TmRequestCriteria anotherCritMessageAuthor = getSpecificCriteriaInTheList(request.getCriterias(), 53);
                            if (anotherCritMessageRecipient != null || anotherCritMessageAuthor != null)
                            {
                                addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            }
                            sb.append(")");
                            sqlNotes.addElement(sb.toString());
                            // Add same with notes
                            sb = new StringBuffer("(");
                            appendToQuery(sb, "", "mm_note.userUid", userInstance.substring(0, userInstance.length() - 1), reverseTest);
                            appendToQuery(sb, joinExpression, "mm_note.dateDeleted", "0000-00-00 00:00:00", false);
                            sb.append(")");
                            sqlNotes.addElement(sb.toString());

                            tablesNeeded.messageTableNeeded = true;
                            tablesNeeded.noteTableNeeded = true;
                            tablesNeeded.elementTableNeeded = true;
                        } else
                        {
                            appendStraightToQuery(sqlWhereMMel, joinExpression, "0");
                        }
                    }
                    break;
                // Note text
                case 54:
                    // Note text is matched for every result type.
                    appendToQueryEqualLike(sqlWhereOther, joinExpression, criterion.getType(), "mm_note.content", criteria2, reverseTest);
                    tablesNeeded.noteTableNeeded = true;
                    break;
                // Message status
                case 55:
                    {
                        // Is there already a criteria for recipient, or a criteria for author?
                        TmRequestCriteria messageRecipientCriteria = LorratecSqlHelper.getSpecificCriteriaInTheList(request.getCriterias(), 52);
                        TmRequestCriteria messageAuthorCriteria = LorratecSqlHelper.getSpecificCriteriaInTheList(request.getCriterias(), 53);
                        // Status alone, with no recipient or author criterion: undeleted messages
                        // of any user with the requested status.
                        if (messageRecipientCriteria == null && messageAuthorCriteria == null && request.getResultType() != 4 && criteria2 != null && !criteria2.isEmpty())
                        {
                            // We are on the message status alone. For all records available (undeleted)
                            StringBuffer sb = new StringBuffer();
                            appendToQuery(sb, " AND ", "mm_message.dateDeleted", "0000-00-00 00:00:00", false);
                            // Add message status (U, R, C)
                            addMessageStatusCriteria(reverseTest, request.getCriterias(), sb, tablesNeeded);
                            sqlWhereMMel.append(sb.toString());
                            tablesNeeded.messageTableNeeded = true;
                        }
                    }
                    break;
                default:

                    // Types listed in SearchModel.TDB_SEARCH_FIELD but not handled above are
                    // accepted and add nothing. Any other type aborts the conversion.
                    if (!SearchModel.TDB_SEARCH_FIELD.containsKey(criterion.getType()))
                    {
                        System_Out_Display.addSaveError("LorratecSqlHelper.convertTmRequestToSQL: invalid criteria (" + criterion.getType());
                        throw new LorratecDBException("Invalid SQL criteria : " + criterion.getType() + ", for request " + request);
                    } // End default error case
                    break;
            } // End switch request type
        } // End for all criterias


        // If we have a queue criterion

        if ((queueStates != null) && (!queueStates.isEmpty()))
        {
            // Queue states are written as numbers into an IN list, and they need the media table.
            StringBuffer states = new StringBuffer(" AND state IN (");
            for (int i = 0; i < queueStates.size(); i++)
            {
                if (i > 0)
                {
                    states.append(",");
                }
                states.append(queueStates.elementAt(i).toString());
            } // End for all values of the state vector
            sqlWhereOther.append(states).append(")");

            tablesNeeded.mediaTableNeeded = true;

        } // End if it is a queue search

        // Establish GROUP BY based on special criteria only
        Vector groupBy = request.getGroupByCriterias();
        // Only criterion 23 (study instance UID) is accepted for GROUP BY; others are logged and
        // skipped.
        if (groupBy != null)
        {
            for (int i = 0; i < groupBy.size(); i++)
            {
                int group = (Integer) groupBy.elementAt(i);
                switch (group)
                {
                    case 23:
                        sqlOrder.append(" GROUP BY MMel.studyIUID");
                        tablesNeeded.elementTableNeeded = true;
                        break;
                    default:
                        System_Out_Display.addSaveError("LorratecSqlHelper.convertTmRequestToSQL: criterion " + group + " not allowed for GROUP BY clause");
                        break;
                }
            }
        }

        // Establish ORDER BY, based on sort parameter
        switch (request.getSortCriterion())
        {
            // Result types 5 and 6 sort by the search-period column. Other non-patient results
            // sort by it only if a criterion already needed MMel, and by document modification
            // date otherwise. Direction 1 means descending.
            case 1:
                if (request.getResultType() == 5)
                {
                    sqlOrder.append(" ORDER BY MMel.").append(getSearchPeriodDateTag());
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } else if (request.getResultType() == 6)
                {
                    sqlOrder.append(" ORDER BY MMel." + getSearchPeriodDateTag());
                    tablesNeeded.elementTableNeeded = true;
                    if ((request.getSortDirection() == 1))
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } else if (request.getResultType() != 4)
                {
                    // Sort by the search period date if we have a MMel
                    if (tablesNeeded.elementTableNeeded)
                    {
                        sqlOrder.append(" ORDER BY MMel." + getSearchPeriodDateTag());
                    } else
                    {
                        // Otherwise sort by the document modification date
                        sqlOrder.append(" ORDER BY MMdoc.lastModifDate");
                        tablesNeeded.documentTableNeeded = true;
                    }
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                } // End if results are not only about patients
                break;

            case 2:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMdoc.name");
                    tablesNeeded.documentTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 3:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.examIndex");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 4:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.modality");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

            case 5:
                // Patient sorts apply to every result type, including patient-only results.
                sqlOrder.append(" ORDER BY Patient.name");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 6:
                sqlOrder.append(" ORDER BY Patient.birthdate");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 7:
                sqlOrder.append(" ORDER BY Patient.hospitalID");
                tablesNeeded.patientTableNeeded = true;
                if (request.getSortDirection() == 1)
                {
                    sqlOrder.append(" DESC");
                } // End if descending
                break;

            case 8:
                if (request.getResultType() != 4)
                {
                    sqlOrder.append(" ORDER BY MMel.orderingPhysician");
                    tablesNeeded.elementTableNeeded = true;
                    if (request.getSortDirection() == 1)
                    {
                        sqlOrder.append(" DESC");
                    } // End if descending
                }
                break;

        } // End switch sort criterion

        // If we have a LIMIT clause
        if (((request.getLimitNumberOfAnswers()) && (request.getMaxNumberOfAnswers() != -1)) || (limit != -1))
        {
            sqlOrder.append(" LIMIT ");
            // The GROUP BY and ORDER BY text is copied into sqlOrderSubQuery before the numbers,
            // so the sub-select is ordered the same way.
            sqlOrderSubQuery.append(sqlOrder);
            if (firstIndex != -1)
            {
                sqlOrder.append(firstIndex).append(",");
                sqlOrderSubQuery.append(firstIndex).append(",");
            }
            if (limit != -1)
            {
                sqlOrder.append(limit);
                sqlOrderSubQuery.append(limit);
            } else
            {
                sqlOrder.append(request.getMaxNumberOfAnswers());
                // Without an explicit limit, the sub-select gets a third of the maximum: a maximum
                // of 300 gives LIMIT 300 and LIMIT 100. An explicit limit is used for both, and
                // firstIndex adds the same offset to both.
                sqlOrderSubQuery.append(request.getMaxNumberOfAnswers()/3); // we have an estimate of the number of studies needed to retrieve all the images
            }
        } else
        {
            // With no limit both buffers are emptied, which also drops any GROUP BY and ORDER BY
            // text.
            sqlOrder = new StringBuffer();
            sqlOrderSubQuery = new StringBuffer();
        } // End if we have a LIMIT clause

        // Establish the SELECT command
        switch (request.getResultType())
        {
            case 0:
                sqlSelect.append("SELECT MMel.elId ");
                tablesNeeded.elementTableNeeded = true;
                break;
            // Restricted users read their access count from ElUserAccess; privileged users get the
            // constant 0.
            case 1:
                if (!isUserAllowedToSeeAllImages(tSql, userIdentification))
                {
                    sqlSelect.append("SELECT MMdoc.*, MMel.*, ElUserAccess.nbAccess ");
                } else
                {
                    sqlSelect.append("SELECT MMdoc.*, MMel.*, 0 ");
                }
                tablesNeeded.documentTableNeeded = true;
                tablesNeeded.elementTableNeeded = true;
                break;

            case 4:
                sqlSelect.append("SELECT Patient.patientI, Patient.name, Patient.birthdate, Patient.hospitalID ");
                tablesNeeded.patientTableNeeded = true;
                break;

            case 5:
                sqlSelect.append("SELECT MMel.elID ");
                tablesNeeded.elementTableNeeded = true;
                break;

            case 6:
                if (!isUserAllowedToSeeAllImages(tSql, userIdentification))
                {
                    // Type 6 runs in two stages: element ids first, then this document query.
                    // getDocIDListAndNews fills its $$$elI$$$ placeholder with the ids found.
                    sqlDocs.append("SELECT MMdoc.docID, MMdoc.lastModifDate FROM MMdoc, JoinDocEl WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI IN ($$$elI$$$);");
                    sqlSelect.append("SELECT MMel.elI, MMel.elId, ElUserAccess.nbAccess ");
                } else
                {
                    sqlDocs.append("SELECT MMdoc.docID, MMdoc.lastModifDate FROM MMdoc, JoinDocEl WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI IN ($$$elI$$$);");
                    sqlSelect.append("SELECT MMel.elI, MMel.elId, 0 AS nbAccess ");
                }
                break;
        }

        // Create search period related commands:
        Calendar searchPeriodStartDate=null;
        Calendar searchPeriodEndDate=null;

        // Patient-only results ignore the search period.
        if (request.getResultType()!=4)
        {
            // Create search period related commands:
            searchPeriodStartDate = request.getSearchPeriod().getCorrespondingStartCalendar();
            searchPeriodEndDate = request.getSearchPeriod().getCorrespondingEndCalendar();
            if (searchPeriodStartDate != null || searchPeriodEndDate != null)
            {
                tablesNeeded.elementTableNeeded = true;
            }
        }

        // If we are returning only patients, it does not even make sense to put the report status!
        if (request.getResultType()!=4)
        {

            String reportStatusCondition = null;
            // Each report status code maps to one fixed MMel.reportStatus condition joined with
            // AND; other codes add none.
            switch (request.getReportStatus())
            {
                case 1:
                    reportStatusCondition = "MMel.reportStatus < 4";
                    break;

                case 2:
                    reportStatusCondition = "MMel.reportStatus=2";
                    break;

                case 3:
                    reportStatusCondition = "MMel.reportStatus=3";
                    break;

                case 4:
                    reportStatusCondition = "MMel.reportStatus>= 4";
                    break;

                case 5:
                    reportStatusCondition = "MMel.reportStatus= 5";
                    break;

                case 6:
                    reportStatusCondition = "MMel.reportStatus=6";
                    break;

                case 7:
                    reportStatusCondition = "MMel.reportStatus= 7";
                    break;

                default:
                    break;
            }

            if (reportStatusCondition != null)
            {
                tablesNeeded.elementTableNeeded = true;
                sqlWhereMMel.append(" AND ").append(reportStatusCondition);
            } // End if we care about status
        }


        // If there are some dates to create, create them
        if (searchPeriodStartDate != null || searchPeriodEndDate != null)
        {
            // Existing element conditions are wrapped in parentheses so OR-joined criteria stay
            // grouped under the AND-ed period bounds. For example, "a OR b" becomes "(a OR b) AND
            // start".
            if (sqlWhereMMel.length()>0)
            {
                sqlWhereMMel=new StringBuffer("("+sqlWhereMMel+")");
            }
            // The start bound is inclusive and the end bound exclusive.
            if (searchPeriodStartDate != null)
            {
                        sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append(">='").
                                append(util_2.getStringFromCalendar(searchPeriodStartDate, 0)).append("' ");
            }
            if (searchPeriodEndDate != null)
            {
                sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append("<'").
                        append(util_2.getStringFromCalendar(searchPeriodEndDate, 0)).append("' ");
            }
            if (thisLorratecApplication.getBooleanProperty("searchPeriodUsesMaxDate", true))
            {
                // Look only in the past and the near future: always impose an upper bound around the next midnight
                sqlWhereMMel.append(" AND MMel.").append(getSearchPeriodDateTag()).append("<'").append(CalendarUtilities.getStringForApproxNextMidnight(Calendar.getInstance())).append("' ");
            }
        }

        // Day-count conditions come after the period bounds, each starting with AND.
        sqlWhereMMel.append(additionalConditions);

        Vector<String> sqlWhereOtherV = new Vector<>();
        Vector<String> stringSqlWhereV = new Vector<>();

        boolean hasANoteIssue = !sqlNotes.isEmpty();
        Calendar oneMonthAgo;
        // smallSearchPeriod is true when the period starts within the last 32 days.
        oneMonthAgo = Calendar.getInstance();
        oneMonthAgo.add(Calendar.DAY_OF_YEAR,-32);
        // Only one month, the worst case
        boolean smallSearchPeriod = searchPeriodStartDate != null && searchPeriodStartDate.after(oneMonthAgo);

        String stringSqlFrom;
        // The last argument is true only when the period is not small and no temporary MMel table
        // is used.
        stringSqlFrom = tablesNeeded.createSqlFrom(request,isUserAllowedToSeeAllImages(tSql,userIdentification),
                !smallSearchPeriod && !tablesNeeded.tempMMelTableNeeded);

        List<String> listOfFieldsForStudyKey = null;
        if ((tablesNeeded.tempMMelTableNeeded)&&(sqlWhereMMel.length()!=0))
        {
            // Build a sub-query returning the distinct study keys, used as the temporary MMel table
            String from = tablesNeeded.createSqlFrom(request, isUserAllowedToSeeAllImages(tSql, userIdentification),
                    true);
            // The temporary table is a sub-select of the distinct study-key fields that satisfy
            // all conditions, limited by sqlOrderSubQuery and joined as tempMMel.
            listOfFieldsForStudyKey = StudyIdentifierDAO.getListOfClassicalDbFields(studyIdentifier);
            StringBuilder sbFields = new StringBuilder();
            for (String field : listOfFieldsForStudyKey)
            {
                sbFields.append(field).append(",");
            }
            sbFields.delete(sbFields.length() - 1, sbFields.length());
            String tmpString = tablesNeeded.createJoins(sbTmpString1, listOfFieldsForStudyKey, false);
            // A join text of exactly "WHERE " has no join conditions, so no AND is written before
            // the cleaned conditions.
            stringSqlFrom = stringSqlFrom + ", (" +
                    "SELECT DISTINCT " + sbFields.toString() + " " +
                    from +
                    tmpString +
                    (("WHERE ".equals(tmpString))? "":" AND ") +
                    cleanSqlString(sqlWhereMMel.toString() + sqlWhereOther.toString(), joinExpression) + sqlOrderSubQuery + ") tempMMel ";
        } else
        {
            // WHERE clause is easier
            tablesNeeded.tempMMelTableNeeded = false;
            // Without the temporary table, element conditions are cleaned and merged into the
            // other conditions with the join expression.
            if (sqlWhereMMel.length() > 0)
            {
                sqlWhereOther.append(" "+joinExpression+" " + cleanSqlString(sqlWhereMMel.toString(), joinExpression));
            }
            if (!hasANoteIssue)
            {
                sqlWhereOtherV.addElement(sqlWhereOther.toString());
            } else
            {
                // Each note condition makes its own query
                for (String sqlNote : sqlNotes)
                {
                    sqlWhereOtherV.addElement(sqlWhereOther.toString() + " " + joinExpression + " " + sqlNote);
                }
            }
        }

        String tmpString;

        // Builds the join conditions, including the access restriction, that start the final WHERE
        // clause.
        tmpString = tablesNeeded.createJoins(sbTmpString1, listOfFieldsForStudyKey, true);

        // For all the cases where there is a where on elements
        if (!tmpString.isEmpty())
        {
            // With no other conditions, the join text alone forms the WHERE clause.
            if (sqlWhereOtherV.isEmpty())
            {
                stringSqlWhereV.addElement(cleanSqlString(tmpString, joinExpression));
            } else
            {
                for (String sqlWO : sqlWhereOtherV)
                {
                    String stringSqlWhere = cleanSqlString(sqlWO, joinExpression);
                    // Conditions starting with AND are appended as they are. Others are wrapped as
                    // " AND (...)" so an OR chain stays grouped.
                    if (!stringSqlWhere.trim().startsWith("AND"))
                    {
                        stringSqlWhere = tmpString + " AND (" + stringSqlWhere + ")";
                    } else
                    {
                        stringSqlWhere = tmpString + stringSqlWhere;
                    }
                    stringSqlWhereV.addElement(cleanSqlString(stringSqlWhere, joinExpression));
                }
            }
        } // End if there is a where on elements

        else
        {
            for (String sqlWO : sqlWhereOtherV)
            {
                stringSqlWhereV.addElement(cleanSqlString(sqlWO, joinExpression));
            }
        }

        // A non-empty sqlDocs means the two-stage result type 6.
        if (sqlDocs.length() > 0)
        {
            for (String stringSW : stringSqlWhereV)
            {
                // With notes and a temporary table, each note condition is inserted right after
                // the first "WHERE " of the FROM text, giving one element query per note.
                if ((hasANoteIssue)&&(tablesNeeded.tempMMelTableNeeded))
                {
                    for (String sqlNote : sqlNotes)
                    {
                        String result = sqlSelect.toString() +
                                StringUtilities.insertAfter(stringSqlFrom, "WHERE ", sqlNote + " " + joinExpression + " ") +
                                stringSW + sqlOrder.toString() + ";";
                        resultSQLs.addElement(new SqlQuery(SqlQueryType.MMEL, result));
                    }
                } else
                {
                    String result = sqlSelect.toString() + stringSqlFrom + stringSW + sqlOrder.toString() + ";";
                    resultSQLs.addElement(new SqlQuery(SqlQueryType.MMEL, result));
                }
            }
            // The document query goes last, after every element query.
            resultSQLs.addElement(new SqlQuery(SqlQueryType.OTHER, sqlDocs.toString()));
        } else
        {
            // Single stage: each WHERE variant gives one OTHER query.
            for (String stringSW : stringSqlWhereV)
            {
                String result = sqlSelect.toString() + stringSqlFrom + stringSW + sqlOrder.toString() + ";";
                resultSQLs.addElement(new SqlQuery(SqlQueryType.OTHER, result));
            }
        }

        return (resultSQLs);
    } // End of method

    private static String escapeSqlLiteral(String value)
    {
        // Backslashes and single quotes are both doubled, so a\b'c becomes a\\b''c, for values
        // written between single quotes.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

	private static boolean willWeExternalizePatientQuery(TmRequest request) {
		// Externalizing is considered only for result types 5 and 6. One reversed patient
		// criterion, or birth date bounds, turns it off for the whole request.
		boolean externalizePatientQuery = (request.getResultType() == 6)
				|| (request.getResultType() == 5);
		List<TmRequestCriteria> criter = request.getCriterias();
		for (TmRequestCriteria criterion : criter)
			switch (criterion.getType()) {
			case 1:
			case 2:
			case 40:
			case 41:
			case 64:
				if (criterion.isReverseTest())
					externalizePatientQuery = false;
				break;
			case 3:
				if ((criterion.getCriteria1() != null)
						|| (criterion.getCriteria3() != null))
					externalizePatientQuery = false;
				break;
			default:
				break;
			}
		return externalizePatientQuery;
	}

	static String createAccessSqlString(LorratecDatabaseStoreInterface tSql,
			String tmAddress, boolean extendOwnership, String tableName) {
		// A null address or table gives an empty string. Otherwise the result is " AND
		// (T.userI=N)" for the normalized address, where an unknown user yields N=0.
		if ((tmAddress == null) || (tableName == null))
			return "";
		tmAddress = UserParam.normalizeUserLoginName(tmAddress,
				tSql.getTmsAddress());
		String s = "";
		s = s + " AND (" + tableName + ".userI=" + Users.getUserIFromTmAddress(tmAddress);
		s = s + ")";
		return s;
	}

	private static void createSQLForOneLabel(
			LorratecDatabaseStoreInterface tSql, TmRequest request,
			UserIdentification userIdentification, StringBuffer sqlWhereMMel,
			TablesNeeded tablesNeeded, String joinExpression,
			String criteria2, boolean reverseTest)
			throws LorratecDBException, NoDBconnectionException {
		// Patient-only results take no label condition.
		if (request.getResultType() == 4) {
			return;
		}

		Vector<String> labelIds = new Vector<String>();
		if (criteria2 != null)
		{
			labelIds = getLabelsListFromCriteria(tSql, userIdentification,
					criteria2);
		}
		// When labels are found, a reversed test excludes elements carrying any of them; otherwise
		// JoinElLabel.labelId must match one of them.
		if (!labelIds.isEmpty()) {
			tablesNeeded.joinElLabelTableNeeded = true;
			if (reverseTest) {
				// Label ids are written between plain single quotes here, without util_2.Quote.
				String toAppend = "MMel.elI NOT IN (SELECT elI FROM JoinElLabel WHERE ";
				for (int i = 0; i < labelIds.size(); i++) {
					if (i > 0)
						toAppend = toAppend + " OR ";
					toAppend = toAppend + "labelId='"
							+ labelIds.elementAt(i) + "'";
				}
				sqlWhereMMel.append(joinExpression).append(toAppend + ")");

			} else {
				sqlWhereMMel.append(joinExpression).append("( ");

				for (int i = 0; i < labelIds.size(); i++) {
					if (i > 0) {
						sqlWhereMMel.append(" OR ");
					}
					sqlWhereMMel.append("(JoinElLabel.labelId")
							.append(EqualLike((String) labelIds.elementAt(i),
									reverseTest)).append(")");
				}
				sqlWhereMMel.append(" )");
			}
		} else if ((criteria2 == null) || (criteria2.isEmpty())) {
			// An empty criterion tests label presence on the joined table. A null labelId means no
			// label; the reversed test asks for at least one.
			tablesNeeded.joinElLabelTableNeeded = true;
			if (reverseTest) {
				sqlWhereMMel.append(joinExpression).append(
						"( JoinElLabel.labelId is not null )");
			} else {
				sqlWhereMMel.append(joinExpression).append(
						"( JoinElLabel.labelId is null )");
			}
		} else {
			// if a label was specified and not found, the patient is not found
			sqlWhereMMel.append(joinExpression).append("(0)");
		}
		// The element table is flagged in every non-patient case, including the "(0)" case.
		tablesNeeded.elementTableNeeded = true;
	}
	
	public static Vector<String> getLabelsListFromCriteria(LorratecDatabaseStoreInterface tSql, UserIdentification userIdentification, String criteria2) throws LorratecDBException, NoDBconnectionException
	{
		LabelList searchedLabels = null;
		// Privileged users search all labels by name. Others search their own labels with their
		// roles, plus the labels of their group login.
		if (isUserAllowedToSeeAllImages(tSql, userIdentification)) {
			searchedLabels = ServerLabelManager.getInstance().getLabelList()
					.getLabelsBySearchName(criteria2, null, null);
		} else {
			try {
				LabelUser user = new lorratec.om.label.LabelUser(userIdentification);
				UserInstance userInstanceFromLogin = null;
				if (user.getLogin() != null) {
					userInstanceFromLogin = ServerUserInstancesManager
							.getInstance().getUserInstanceFromLogin(user.getLogin());
				}
				if (userInstanceFromLogin != null) {
					searchedLabels = ServerLabelManager
							.getInstance()
							.getLabelList()
							.getLabelsBySearchName(criteria2, user,
									userInstanceFromLogin.getRoles());
					// Group labels are searched without roles and appended to the user's own
					// results.
					LabelList searchedLabelsBis = ServerLabelManager
							.getInstance()
							.getLabelList()
							.getLabelsBySearchName(
									criteria2,
								new LabelUser(userInstanceFromLogin.getGroupLogin()), null);
					searchedLabels.addAll(searchedLabelsBis);
				}
				
			} catch (SQLException e) {

				throw new LorratecDBException(e);
			}
		}
		
		// Only the label ids are kept.
		Vector<String> labelIds = VectorUtilities.collect(searchedLabels,
			new Operation<Label, String>() {
				@Override
				public String perform(Label object) {
					return object.getId();
				}
			});
		
		return labelIds;
	}

	private static void createSQLForSeveralLabels(
			LorratecDatabaseStoreInterface tSql, TmRequest request,
			UserIdentification userIdentification, StringBuffer sqlWhereMMel,
			TablesNeeded tablesNeeded, String joinExpression,
			String criteria2, boolean reverseTest)
			throws LorratecDBException, NoDBconnectionException {	
		
		// Nothing happens for patient-only results or an empty value in the triggering criterion;
		// every label criterion of the request is read below.
		if ((request.getResultType() == 4) || (criteria2 == null) || (criteria2.isEmpty()))
			return;
		
		boolean allTestsAreReversed = true;
		Vector<Boolean> reverseTests=new Vector<Boolean>();
		Vector<Vector<String>> labelLists=new Vector<Vector<String>>();
		
		// Collect the label ids and the reverse flag of every label criterion

		for (TmRequestCriteria crit : request.getCriterias()) {
			if (crit.getType() == 34) {
				LabelList searchedLabels = null;
				if (isUserAllowedToSeeAllImages(tSql, userIdentification)) {
					searchedLabels = ServerLabelManager.getInstance().getLabelList()
							.getLabelsBySearchName(crit.getCriteria2(), null, null);
				} else {
					try {
						LabelUser user = new lorratec.om.label.LabelUser(userIdentification);
						UserInstance userInstanceFromLogin = null;
						if ((user != null) && (user.getLogin() != null)) {
							userInstanceFromLogin = ServerUserInstancesManager
									.getInstance().getUserInstanceFromLogin(user.getLogin());
						}
						// Unlike the single-label path, labels are searched here only when the
						// user instance has a non-empty group login.
						if ((userInstanceFromLogin != null) && (userInstanceFromLogin.getGroupLogin() != null) && (! userInstanceFromLogin.getGroupLogin().isEmpty()))  {
							searchedLabels = ServerLabelManager
									.getInstance()
									.getLabelList()
									.getLabelsBySearchName(crit.getCriteria2(), user,
											userInstanceFromLogin.getRoles());
							
							LabelList searchedLabelsBis = ServerLabelManager
									.getInstance()
									.getLabelList()
									.getLabelsBySearchName(
											crit.getCriteria2(),
											new lorratec.om.label.LabelUser(userInstanceFromLogin .getGroupLogin()), null);
							searchedLabels.addAll(searchedLabelsBis);
							
						}
						
					} catch (SQLException e) {

						throw new LorratecDBException(e);
					}
				}
				Vector<String> labelIds = VectorUtilities.collect(searchedLabels,
					new Operation<Label, String>() {
						@Override
						public String perform(Label object) {
							return object.getId();
						}
					});
				// Reverse flags and id lists are kept at matching indexes, one entry per label
				// criterion.
				reverseTests.addElement(crit.isReverseTest());
				if (!crit.isReverseTest()){
					allTestsAreReversed=false;
				}
				labelLists.addElement(labelIds);
			}
		}
	
		if (labelLists.isEmpty()){
			// si aucun label n'est spécifié, on ne change rien
			return;
		}
		
		// With at least one normal test, matching elements are computed now by a direct query.
		// GROUP_CONCAT lists each element's matching labels as "id/" pieces. HAVING requires each
		// wanted id to appear (LIKE '%id/%') or be absent (NOT LIKE). Example: wanted L1 and L2
		// match an element whose list is "L1/,L2/".
		if (!allTestsAreReversed) {
			String sql="SELECT eli, GROUP_CONCAT(DISTINCT CONCAT(labelId,'/'))";
			sql+=" AS labels FROM joinellabel WHERE ";
			boolean firstElement=true;
			for (Vector<String> labelIds:labelLists) {
				for (int i = 0; i < labelIds.size(); i++) {
					if (! firstElement){
						sql = sql + " OR ";
					}else {
						firstElement=false;
					}
					sql = sql + "labelId='" + labelIds.elementAt(i) + "'";
				}
			}

			sql += " GROUP BY eli HAVING (";
			firstElement=true;
			for (int critIdx=0;critIdx<labelLists.size();critIdx++) {
				Vector<String> labelIds = labelLists.elementAt(critIdx);
				for (int i = 0; i < labelIds.size(); i++) {
					if (! firstElement){
						sql += " AND ";
					} else {
						firstElement=false;
					}
					if (reverseTests.elementAt(critIdx)) {
						sql += " labels NOT LIKE ";
					} else {
						sql += " labels LIKE ";
					}
					sql += "'%" + labelIds.elementAt(i) + "/%'";
				}
			}
			sql += ");";

			String elIs = "";
			try {
				ResultSet rs = tSql.executeQuery(sql);
				while (rs.next()) {
					elIs += rs.getInt("eli") + ",";
				}
			} catch(Throwable t) {
				System_Out_Display.addSaveError(t, "LorratecSqlHelper.createSQLForSeveralLabels");
			}

			// The element ids are inlined as an IN list. No element, or a logged query error,
			// gives "(0)", which matches nothing.
			if (elIs.length() > 1) {
				String toAppend = "MMel.elI IN (" + elIs.substring(0, elIs.length() - 1) + ")";
				sqlWhereMMel.append(joinExpression).append(toAppend);
			}
			else {
				sqlWhereMMel.append(joinExpression).append("(0)");
			}
		} else {
			// All tests reversed: elements carrying any listed label are excluded.
			String toAppend =
								"MMel.elI NOT IN (SELECT elI FROM JoinElLabel WHERE ";
			boolean first=true;
				
			for (int critIdx=0;critIdx<labelLists.size();critIdx++) {
				Vector<String> labelIds = labelLists.elementAt(critIdx);
				for (int i = 0; i < labelIds.size(); i++) {
					if (! first){
						toAppend = toAppend + " OR ";
					}else {
						first=false;
					}
					toAppend = toAppend + "labelId='" + labelIds.elementAt(i) + "'";
				}
			}
			
			
			sqlWhereMMel.append(joinExpression).append(toAppend +")");
		}
	}

	private static SqlQuery getQueryFromVector(List<SqlQuery> resultSQLs, SqlQueryType sqlType) {
		// Returns the first query of that type, or creates an empty one and appends it, so
		// repeated calls share one query object.
		SqlQuery sqlTest = null;
		for (SqlQuery query : resultSQLs) {
			if (query.getTypeOfQueryResult() == sqlType) {
				sqlTest = query;
				break;
			}
		}
		if (sqlTest != null)
			return sqlTest;
		sqlTest = new SqlQuery(sqlType, "");
		resultSQLs.add(sqlTest);
		return sqlTest;
	}
	
	private static TmRequestCriteria getSpecificCriteriaInTheList(
			List<TmRequestCriteria> criteria, final int criterionTypeSearchedFor) {
		// IterableUtils.find returns the first match, or null when there is none.
		TmRequestCriteria messageStatusCriteria = (TmRequestCriteria) IterableUtils
				.find(criteria, new Predicate<TmRequestCriteria>() {
					@Override
					public boolean evaluate(TmRequestCriteria object) {
						return (object.getType() == criterionTypeSearchedFor);
					}
				});
		return messageStatusCriteria;
	}



	public static boolean isUserAllowedToSeeAllImages(LorratecDatabaseStoreInterface tSql, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException, IllegalArgumentException {
		// Checks run in order: admin, the "tm-community" login, a cached answer on the
		// identification, the user instance's group login, the user name of the address, and
		// finally the stored admin skill level.
		if (userIdentification.isAdmin()) {
			return true;
		} else if ("tm-community".equalsIgnoreCase(userIdentification.getUserInstanceLogin())) {
			return true;
		} else if (userIdentification.isUserAllowedToSeeAllImages()!=null) {
			return userIdentification.isUserAllowedToSeeAllImages();		
		} else {
			String userLogin=userIdentification.getUserInstanceLogin();
			ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();
			if ((userLogin!=null) && (mgr.isInitialized())){
				try {
					UserInstance userInstance=mgr.getUserInstanceFromLogin(userLogin);
					if (userInstance!=null){
						// Membership of the "VIEW_ALL_DOCS" group is cached on the identification,
						// so later calls stop at the cached check.
						boolean isAllowed="VIEW_ALL_DOCS".equals(userInstance.getGroupLogin());
						userIdentification.setUserIsAllowedToSeeAllImages(isAllowed); 
						return isAllowed;			
					}
				} catch (SQLException e) {
					System_Out_Display.addSaveError(e);
				}
			}
			
			// Without an initialized manager or a user instance, the user name of the address and
			// then the stored skill level decide.
			String tmAddress=userIdentification.getUserId();
			if ("VIEW_ALL_DOCS".equals(UserParam.getUserNameOfLogin(tmAddress))) {
				return true;
			}
			tmAddress = UserParam.normalizeUserLoginName(tmAddress, tSql.getTmsAddress());
			return Users.getUserParams(tmAddress).getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin");
		}

	}

	private static void logRequest(TmRequest request, UserIdentification userIdentification) {
		// The property defaults to false. Logging errors are recorded and do not interrupt the
		// search.
		if (thisLorratecApplication.getBooleanProperty("logRequests", false)) {
			try {
				LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + ": " + thisLorratecApplication.getProperties("lorratecName") + "," + userIdentification + "," + request);
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e);
			}
		}
	}

	private static boolean mustSearchBeSplitted(TmRequest request) {
		// Splitting applies only to an all-time, limited search in which no criterion is marked
		// safe for all-time search.
		if (! SearchPeriodFactory.ALL_TIMES.equals(request.getSearchPeriod())) {
			return false;
		}
		if (! request.getLimitNumberOfAnswers()) {
			return false;
		}

		for (int i = 0; i < request.getCriterias().size(); i ++) {
			TmRequestCriteria criteria = (TmRequestCriteria) request.getCriterias().get(i);
			SearchCriteriaDefinition criteriaDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition(criteria.getType());
			if (criteriaDefinition.isSafeForAllTimeSearch()) {
				// if there is at least one criteria which is safe
				return false;
			}
		}

		return true;
	}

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
    long startTime = System.currentTimeMillis();
    if (request == null) {
      return null;
    }
    // init the result type and the absolute limit of answers
    request.setResultType(6);
    request.forceAbsoluteLimitToTheNumberOfAnswers(tSql.getMaxAbsoluteNumberOfDbAnswers());

    SearchPeriod arraySearchPeriods[] = null;
    // A split search runs three passes: last week, last six months, then all times. Each pass
    // starts from scratch, and the loop stops once a pass returns the maximum number of answers.
    if (mustSearchBeSplitted(request)) {
      arraySearchPeriods = new SearchPeriod[2];
      arraySearchPeriods[0] = SearchPeriodFactory.LAST_6MONTHS;
      arraySearchPeriods[1] = SearchPeriodFactory.ALL_TIMES;
      request.setSearchPeriod(SearchPeriodFactory.LAST_WEEK); // One week
      // is the first
    }

    // vector of (docID, lastModifDate)
    Vector<couple<String, String>> allDocIDs = new Vector<>();
    // Tracks docIDs already added so each appears once per pass.
    Map hashDocIDs = new Hashtable();

    Vector<String> newDocID = new Vector<>(); // new docs of the last request

    // One pass without splitting; otherwise one more than the number of extra periods.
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
          // A PATIENT query sits at index 0 when present, because getQueryFromVector created it
          // before the others.
          SqlQuery sqlQuery = sqls.elementAt(0);
          if (sqlQuery.getTypeOfQueryResult() == SqlQueryType.PATIENT) {
            ResultSet rs = tSql.executeQuery(sqlQuery.getSqlQueryString(), "getDocIDListAndNews-patientI", queryId);

            try {
              StringBuffer sbF = new StringBuffer();
              int nbStr = 0;
              Vector sbFV = new Vector();
              while (rs.next()) {
                // patientI values are gathered into comma-separated chunks, and a new chunk starts
                // after 10001 ids. Each chunk yields its own copy of every query holding the
                // placeholder.
                sbF.append(rs.getInt("patientI")).append(",");
                nbStr++;

                if (nbStr > 10000) {
                  sbFV.addElement(sbF);
                  sbF = new StringBuffer();
                  nbStr = 0;
                }
              }

              if (nbStr != 0) {
                if (sbF.length() > 0) {
                  sbFV.addElement(sbF);
                }
              }

              // No patient found: with AND matching no query runs and the pass returns nothing.
              // With OR matching, the placeholder condition is replaced by "0" so the other
              // criteria still apply.
              if ((sbFV.isEmpty() == false) || request.isMatchingAny()) {
                for (SqlQuery sq : sqls) {
                  if (sq.getSqlQueryString().indexOf("$$$patientI$$$") >= 0) {
                    if (sbFV.isEmpty()) {
                      String str1 = "MMel.patientI IN ($$$patientI$$$)";
                      String str2 = "0";
                      String formatedSql = StringUtilities.replace(sq.getSqlQueryString(), str1, str2);
                      sqlCompleteCommands.addElement(new SqlQuery(sq.getTypeOfQueryResult(), formatedSql));
                    } else {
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
                    // Queries without the placeholder are kept; the patient query itself is
                    // dropped.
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
        // An invalid user is rethrown as it is; other errors are recorded and wrapped in
        // LorratecDBException.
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
      boolean bNoQueryMRA = true;
      try {
        for (SqlQuery sq : sqlCompleteCommands) {
          // Element queries run first. Their elI values are chunked like the patient ids, and an
          // element with nbAccess 0 marks its document as new.
          if (sq.getTypeOfQueryResult() == SqlQueryType.MMEL) {
            ResultSet rs = tSql.executeQuery(sq.getSqlQueryString(), "getDocIDListAndNews-MMel-EUA", queryId);
            try {
              bNoQueryMRA = false;
              elIs = new StringBuffer();
              index2 = 0;
              while (rs.next()) {
                elIs.append(rs.getInt("elI")).append(",");
                if (rs.getInt("nbAccess") == 0) {
                  // newDocID can therefore hold the same docID once per unread element.
                  String docID = DocMM.getDocIdFromElId(rs.getString("elId"));
                  newDocID.addElement(docID);
                }

                index2++;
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
        // Queries holding $$$elI$$$ are expanded once per chunk. Element queries are dropped and
        // other queries kept.
        if (elIVector.isEmpty() == false) {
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
          // The final queries run only if element queries returned ids, or if there was no element
          // query at all.
          for (int j = 0; j < sqlCompleteCommands.size(); j++)
          {
            String sql = sqlCompleteCommands.elementAt(j).getSqlQueryString();
            if (sql != null) {
              ResultSet rs = tSql.executeQuery(sql, "getDocIDListAndNews", queryId);
              try {
                while (rs.next()) {
                  String id = rs.getString("docID");
                  String date = rs.getString("lastModifDate");
                  // A docID repeated across queries or chunks keeps the first modification date,
                  // and the repeat is logged.
                  if (hashDocIDs.containsKey(id) == false) {
                    allDocIDs.addElement(new couple<>(id, date));
                    if (bNoQueryMRA == true) {
                      // Without an element stage, the row's second column decides whether the
                      // document is new.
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
        // A cancelled query ends the whole search with TmSqlQueryCancelledException.
        System_Out_Display.addSaveError(qce, "Error SQL Query cancelled: ");
        throw new TmSqlQueryCancelledException(qce.getMessage());
      } catch (SQLException e) {
        tSql.SQLerror(e, "LorratecSqlHelper.getDocIDListAndNews:Unable to execute the SQL request [" + sqlCompleteCommands
                      + "]", true);
      }
      // widen the search period unless the maximum number of answers is reached
      if (arraySearchPeriods != null && index < arraySearchPeriods.length) {
        // With enough answers the loop stops widening; otherwise the next pass uses the next
        // period.
        if (allDocIDs.size() == request.getMaxNumberOfAnswers()) {
          break;
        } else {
          request.setSearchPeriod(arraySearchPeriods[index]);
        }
      }
    }

    // Memory clean up
    hashDocIDs.clear();

    // Element 0 holds the (docID, lastModifDate) couples of the last pass, and element 1 its new
    // docIDs.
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

  public static void extractPatientsFromResultSet(Map<Integer, Patient> patients, java.sql.ResultSet rs,
                                                  final LorratecDatabaseInterface tSql) {
    // Rows from Patient LEFT JOIN PersonIdentifier come one per identifier. They are merged by
    // patientI into the map, which may already hold patients from earlier calls.
    try {
      Issuer local = IssuerManager.getInstance().getLocal();
      Issuer temp = IssuerManager.getInstance().getTemp();

      while (rs.next()) {

        // Columns are read by table-qualified labels, so queries feeding this method select
        // Patient.* and PersonIdentifier.*.
        int patientI = rs.getInt("patient.patientI");
        Patient patient = patients.get(patientI);

        // The first row of a patient fills its fields; later rows only add identifiers.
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
            // measureTrackerId exists only in queries that join MeasureTracker. Its absence
            // throws, and the exception is ignored.
            patient.setMfuAvailable(rs.getString("measureTrackerId") != null);
          } catch (SQLException e) {
            // not available
          }
        }

        String issuerName = rs.getString("personIdentifier.issuerName");
        String issuerOid = rs.getString("personIdentifier.issuerOid");
        IdType idType = IdType.SECONDARY;
        Issuer identifierIssuer = new Issuer(null, issuerName, issuerOid);
        // An identifier is PRIMARY when it has an oid and its issuer matches the local or
        // temporary issuer; all others are SECONDARY.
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

        // Reading also writes: identifiers with an empty value are dropped from the patient, and
        // their rows are deleted by issuer. Errors are logged.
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

        // A patient left with an empty primary value receives a new temporary identifier, stored
        // at once and set as primary.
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
      // Any failure is only logged, so callers may get a partly filled map.
      LOGGER.error("Error reading patient: " + t);
    }
  }

  /**
   * Fills one given patient from every row of the result set; failures are only logged.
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

    // Patient fields are set on the first row, detected by a non-positive index.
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

    // typeCode is not read here, unlike extractPatientsFromResultSet.
    PersonIdentifier pid =
            new PersonIdentifier(idType, rs.getString("value"), issuerName, issuerOid, null);

    // A temporary identifier is skipped when a local one is already on the patient, so the result
    // depends on row order.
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
    // Updates the value of the patient's rows for this issuer, matched by name or oid.
    String sql = "UPDATE personidentifier set value=" + util_2.Quote(personIdentifier.getValue()) + " "
            + "WHERE patientI =" + util_2.Quote(patientI) +
            " AND (" + issuerCondition(personIdentifier.getIssuerObject()) + " );";
    tsql.executeUpdate(sql);
  }

  public static String issuerCondition(Issuer issuer) {
    String namespace = issuer.namespace;
    String oid = issuer.oid;

    // With both parts, either one matches; with one, only that one; with none, null is returned.
    // Callers put the result inside parentheses.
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


  public static String personIdentifierSQLCondition(PersonIdentifier personIdentifier) {
    String sql = "";

    String issuerSQL = issuerCondition(personIdentifier.getIssuerObject());

    // Returns the empty string when the value or the issuer condition is empty, so callers test
    // for emptiness.
    if (StringUtils.isNotEmpty(personIdentifier.getValue())
            && StringUtils.isNotEmpty(issuerSQL)) {
      sql += "( value = " + util_2.trimAndQuote(personIdentifier.getValue())
              + " AND ( " + issuerSQL + " ))";
    }
    return sql;
  }


  public static String personIdentifiersSQLCondition(PersonIdentifiers personIdentifiers) {
    // Conditions are chosen by precedence: local id, global id, a single other id, several other
    // ids, temporary id, then a valid primary. Example: local L, global G and a non-local primary
    // P give "(L) OR (P) OR (G)".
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
      // A single other id adds the primary only when the primary is valid and not temporary.
      sql.append(personIdentifierSQLCondition((PersonIdentifier) personIdentifiers.getOtherPatientIds().get(0)));
      if (primary != null && primary.isValid() && !primary.isTemporary()) {
        sql.append(addSQLConditionForNotLocalPrimary(primary));
      }
      if (temp != null) {
        sql.append(" OR ").append(personIdentifierSQLCondition(temp));
      }
    } else if (personIdentifiers.getOtherPatientIds().size() > 1) {
      // Empty conditions are skipped and the rest are joined with OR.
      for (int i = 0; i < personIdentifiers.getOtherPatientIds().size(); i++) {
        String condition = personIdentifierSQLCondition((PersonIdentifier) personIdentifiers.getOtherPatientIds().get(i));
        if (condition.isEmpty()) {
          continue;
        }
        if (sql.length() > 0) {
          sql.append(" OR ");
        }
        sql.append(condition);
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

  public static String addSQLConditionForNotLocalPrimary(final PersonIdentifier primary) {
    String sql = "";
    // Adds an OR term only for a valid primary that is neither local nor temporary; otherwise the
    // empty string is returned.
    if (primary != null && !primary.isLocal() &&
            primary.isValid() && !primary.isTemporary()
            ) {
      sql = " OR " + personIdentifierSQLCondition(primary);
    }
    return sql;
  }
}
