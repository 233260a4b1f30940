package lorratec.db;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserRole;
import lorratec.net.ConnectionInfo;
import lorratec.om.image.DicomUidList;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.mail.VipNotificationHelper;

public class LorratecSQL extends AbstractLorratecSQL implements LorratecDatabaseStoreInterface {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);

    /**
     * The length of the field describing the bundle file name This value is read
     * from the database information schema
     */
    private int bundleFileNameFieldLength = -1;

    private void deleteDocAccess(Vector<String> docIDList, int userI, UserIdentification userIdentification) throws LorratecDBException, NoDBconnectionException {

        for (int doc = 0; doc < docIDList.size(); doc++) {
            // Each document is handled independently; a missing ID or other non-connection error
            // is logged and the loop continues with the next document, while a lost connection
            // stops the loop.
            try {
                // control document and get docI
                ResultSet RS_docId = executeQuery(
                        "SELECT docI FROM MMdoc WHERE docID=" + util_2.Quote(docIDList.elementAt(doc)) + ";");
                if (RS_docId.next() == false) {
                    throw new Exception("LorratecSQL.deleteDoc: document ID '" + docIDList.elementAt(doc) + "' doesn't exist");
                }
                int docI = RS_docId.getInt(1);

                // get all elI of given doc and remove user access for all
                ResultSet RS_elI = executeQuery(
                        "SELECT elI FROM JoinDocEl WHERE JoinDocEl.docI=" + docI + ";");
                // Access is removed from every element of the document, but only for the given
                // user.
                while (RS_elI.next()) {
                    int elI = RS_elI.getInt("elI");
                    executeUpdate("DELETE FROM eluseraccess WHERE elI=" + elI
                            + " AND userI=" + userI + ";");
                }

            } catch (NoDBconnectionException e) {
                throw new NoDBconnectionException("LorratecSQL.deleteDoc : " + e.getMessage(), e);

            } catch (SQLException e) {
                SQLerror(e, "deleteDocAccess Error", true);

            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);

            }

        }
    }

    private List<String> getLinksToDelete(int elI) throws NoDBconnectionException, SQLException {

        Vector<String> docIdList = new Vector<String>();
        String SQL = "SELECT toElI FROM LinkedMMel WHERE fromElI=" + elI + ";";
        ResultSet RS = executeQuery(SQL);

        while (RS.next()) {
            // The column is read by its table-qualified label, which depends on the driver
            // reporting labels in that form.
            int toElI = RS.getInt("LinkedMMel.toElI");
            SQL = "SELECT COUNT(*) FROM LinkedMMel WHERE toElI=" + toElI + ";";
            ResultSet RS2 = executeQuery(SQL);

            // A linked element is collected only when exactly one link points to it, so targets
            // still referenced from another element are left out of the list.
            if (RS2.next() && RS2.getInt(1) == 1) {
                SQL = "SELECT MMdoc.docId FROM JoinDocEl, MMdoc "
                        + "WHERE JoinDocEl.elI=" + toElI + " AND JoinDocEl.docI=MMdoc.docI;";
                RS2 = executeQuery(SQL);

                while (RS2.next()) {
                    String docIdTo = RS2.getString("MMdoc.docId");
                    docIdList.addElement(docIdTo);
                }
            }
        }

        return docIdList;
    }

    /**
     *
     * @param userIdentification The user credentials
     * @param role The role to check the user for
     * @return True if
     * <ul>
     * <li>The user has Admin skill</li>
     * <li>If the user has an ID and is member of the role</li>
     * </ul>
     */
    public boolean hasUserAdminRole(UserIdentification userIdentification, UserRole.PredefinedRole role) throws IllegalArgumentException {
        try {
            // The admin flag wins before any role check, so an admin passes for every role,
            // including a null role.
            if (userIdentification.isAdmin()) {
                return true;
            }

            if (role != null) {
                String userLogin = userIdentification.getUserInstanceLogin();
                ServerUserInstancesManager mgr = ServerUserInstancesManager.getInstance();
                // Role membership is consulted only when the user has a login and the instance
                // manager is initialized; otherwise, or when no instance matches the login, the
                // check falls back to the admin skill level.
                if (userLogin != null && mgr.isInitialized()) {

                    try {
                        UserInstance userInstance = mgr.getUserInstanceFromLogin(userLogin);
                        if (userInstance != null) {
                            // A found instance decides the result from its role alone, without
                            // falling back to the skill level.
                            return userInstance.hasRoleId(role.getId());
                        }
                    } catch (SQLException e) {
                        LOGGER.error(e.getMessage(), e);
                    }

                }
            }

            String tmAddress = userIdentification.getUserId();
            tmAddress = UserParam.normalizeUserLoginName(tmAddress, getTmsAddress());
            return (Users.getUserParams(tmAddress).getSkillLevelAdmin() == Correspondancies.getIFromSkillLevelAdmin("Admin"));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the tm-address of the user
     */
    public String getTmUserAddress(ConnectionInfo ci, profile user, String comment) throws LorratecDBException {
        String tmUserAddress;
        // Without a user instance on the connection, the address comes from the profile; entity
        // profiles are recorded only in the comment, while other profiles must resolve to a known
        // user.
        if (ci == null || ci.getUserInstance() == null) {
            tmUserAddress = user.getAddress();
            tmUserAddress = UserParam.normalizeUserLoginName(tmUserAddress, getTmsAddress());
            if (user instanceof entityProfile) {
                // This concatenation changes only the local parameter, so the caller's comment is
                // not affected by it.
                comment += "<FROM " + user.getAddress() + ">";
            } else {
                int userI = Users.getUserIFromTmAddress(tmUserAddress);
                // A userI of 0 means the address matched no user or group.
                if (userI == 0) {
                    SQLerror(null, "LorratecSQL.updateAccessTable: bad user/group address [" + tmUserAddress + "]", true);
                }
            }
        } else {
            // With a user instance, the address is the login followed by the instance ID in angle
            // brackets, and no database check is made.
            tmUserAddress = ci.getUserInstance().getLogin() + " <" + ci.getUserInstance().getId() + ">";
        }
        return tmUserAddress;
    }

    /**
     * update read statistics in ElUserAccess and log the access
     *
     * @param elI : el.elI, if negative no check
     * @param extendOwnership : should ownership be inherited by MMel part of
     * elMM
     * @param comment : comment to be logged
     */
    public void updateAccessTable(int elI, profile user, boolean extendOwnership, ConnectionInfo ci, String operation, String comment)
            throws LorratecDBException, NoDBconnectionException {

        if (ci == null) {
            // A default ConnectionInfo lets the access-log fields below be read without null
            // checks.
            ci = new ConnectionInfo();
        }

        String SQL = null;
        try {
            String tmUserAddress = (user != null ? getTmUserAddress(ci, user, comment) : "??");

            // check if the vip value is 1, if so send a mail
            boolean isVipPatient = false;
            String vipPatientName = null;
            // Statistics and VIP checks run only for a non-negative elI with a READ operation;
            // every other call only writes the access log.
            if (elI >= 0) {
                if ("READ".equals(operation)) {
                    String vipSQL = "SELECT vipStatus,Patient.name,description FROM Patient, mmel LEFT JOIN MM_description ON (MMel.descriptionI=MM_description.descriptionI) "
                            + "WHERE mmel.elI=" + elI + " AND mmel.patientI = Patient.patientI;";
                    ResultSet RS = executeQuery(vipSQL);
                    // If no patient row matches, the element is not treated as VIP and the name
                    // stays null.
                    if (RS.first() == true) {
                        isVipPatient = RS.getInt("vipStatus") == 1;
                        vipPatientName = RS.getString("Patient.name");
                    }

                    // maj date de derniere visualtion du document
                    String loginGroup = (ci.getUserInstance() == null ? (user != null ? user.getAddress() : "??") : ci.getUserInstance().getGroupLogin());
                    loginGroup = UserParam.normalizeUserLoginName(loginGroup, getTmsAddress());
                    SQL = "UPDATE ElUserAccess SET state=1, nbAccess=nbAccess+1, lastAccessDate='"
                            + util_2.getStringFromCalendar(Calendar.getInstance(), 0)
                            + "' WHERE elI=" + (elI < 0 ? "null" : "" + elI)
                            + LorratecSqlHelper.createAccessSqlString(this, loginGroup, extendOwnership, "ElUserAccess")
                            + ";";
                    executeUpdate(SQL);
                    if (isVipPatient == true) {
                        // The description is read from the same result set after the update has
                        // run, so it must still be positioned on the first row.
                        VipNotificationHelper.getInstance().notifyIfRequired(elI, (user != null ? user.getName() : "??"), comment, vipPatientName, tmUserAddress, RS.getString("description"));
                    }
                }
            }

            // VIP reads are tagged in the logged comment, which starts fresh when no comment was
            // given.
            if (isVipPatient == true) {
                if (comment == null) {
                    comment = "VIP : " + vipPatientName;
                } else {
                    comment += " VIP : " + vipPatientName;
                }
            }

            addAccessLog(tmUserAddress,
                    ci.getOSUser(),
                    ci.getKeyName(),
                    ci.getMyProfileName(),
                    ci.getAddress() != null ? ci.getAddress().toString() : "??",
                    elI, Calendar.getInstance(), operation, comment);

        } catch (NoDBconnectionException e) {
            throw new NoDBconnectionException("LorratecSQL.updateAccessTable : " + e.getMessage(), e);

        } catch (Exception e) {
            // The reported SQL is the statistics update, or null if the failure happened before it
            // was built.
            SQLerror(e, "LorratecSQL.updateAccessTable: updateAccessTable: error with sql = [" + SQL + "]", true);
        }
    }

    /**
     * @see
     * lorratec.db.LorratecDatabaseStoreInterface#addAccessLog(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String,
     * int, java.util.Calendar, java.lang.String, java.lang.String)
     */
    @Override
    public void addAccessLog(String lorratecLogin, String osLogin, String keyName, String profile, String address,
            int elI, Calendar calendar, String operation, String comment) throws SQLException, NoDBconnectionException {
        StringBuffer sb = new StringBuffer("INSERT INTO AccessLog SET ");

        // Columns are appended only for non-null values, and the separator is written only after a
        // column has been added; the date is always present, so every later column needs a leading
        // comma.
        boolean comma = false;
        if (lorratecLogin != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("lorratecLogin=").append(util_2.Quote(lorratecLogin));
            comma = true;
        }
        if (osLogin != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("osLogin=").append(util_2.Quote(osLogin));
            comma = true;
        }
        if (keyName != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("keyName=").append(util_2.Quote(keyName));
            comma = true;
        }
        if (profile != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("myProfile=").append(util_2.Quote(profile));
            comma = true;
        }
        if (address != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("clientAddress=").append(util_2.Quote(address));
            comma = true;
        }
        if (comma) {
            sb.append(", ");
        }
        if (calendar == null) {
            // A null calendar is logged with the current time.
            calendar = Calendar.getInstance();
        }
        sb.append("date='").append(util_2.getStringFromCalendar(calendar, 1)).append("'");
        comma = true;
        if (operation != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("operation=").append(util_2.Quote(operation));
            comma = true;
        }

        if (comment != null) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("comment=").append(util_2.Quote(comment));
            comma = true;
        }
        // A negative elI is left out, so the row has no element reference.
        if (elI >= 0) {
            if (comma) {
                sb.append(", ");
            }
            sb.append("elI=").append(elI);
            comma = true;
        }

        String SQL = sb.toString();
        executeUpdate(SQL);
        return;

    }

    public Vector<String> getDocIDList(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership)
            throws LorratecDBException, NoDBconnectionException {
        return getDocIDList(request, userIdentification, extendOwnership, -1, -1, null);
    }

    public Vector<String> getDocIDList(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership,
            int startIndex,
            int limit,
            String queryId)
            throws LorratecDBException, NoDBconnectionException {

        if (request == null) {
            return null;
        }

        long startTime = System.currentTimeMillis();
        // document IDs only
        request.setResultType(0);
        // Caps the number of answers at the server-wide absolute maximum before the SQL is built,
        // so the limit ends up in the generated query.
        request.forceAbsoluteLimitToTheNumberOfAnswers(getMaxAbsoluteNumberOfDbAnswers());

        String SQL = null;
        try {
            Vector<SqlQuery> sqls = LorratecSqlHelper.convertTmRequestToSql(this, request, userIdentification, extendOwnership, null, startIndex, limit);
            // With the result type set to document IDs only, the converter must yield exactly one
            // query; any other count is reported as a LorratecDBException.
            if (sqls.size() != 1) {
                throw new Exception("For a RS_DOC_ID_ONLY TmRequest, there should only be one SQL String returned by convertTmRequestToSql");
            }
            SQL = sqls.elementAt(0).getSqlQueryString();
        } catch (Exception e) {
            throw new LorratecDBException("LorratecSQL.getDocIDList: " + e.getMessage(), e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("LorratecSQL.getDocIDList: SQL String = [" + SQL + "]");
        }

        // The converter may return a query object whose string is null, so this check runs even
        // when conversion did not throw.
        if (SQL == null) {
            throw new LorratecDBException("LorratecSQL.getDocIDList: unable to build SQL from request ["
                    + request.toString()
                    + "] for user ["
                    + userIdentification + "]");
        }

        Vector<String> resp = new Vector<String>();

        try {
            ResultSet RS = executeQuery(SQL, null, queryId);
            while (RS.next()) {
                // The first column holds an element ID, which is mapped to its document ID.
                resp.addElement(DocMM.getDocIdFromElId(RS.getString(1)));
            }
        } catch (Throwable e) {
            // Any failure on the first run, including a lost connection, triggers exactly one more
            // attempt; rows added before the failure stay in resp, so the retry can append
            // duplicates.
            try { // retry once
                ResultSet RS = executeQuery(SQL, null, queryId);
                while (RS.next()) {
                    resp.addElement(DocMM.getDocIdFromElId(RS.getString(1)));
                }
            } catch (NoDBconnectionException ee) {
                // The message comes from the first failure while the cause is the retry's
                // exception.
                throw new NoDBconnectionException("LorratecSQL.getDocIDList: " + e.getMessage(), ee);
            } catch (SQLException ee) {
                SQLerror(ee, "LorratecSQL.getDocIDList:Unable to execute the SQL request [" + SQL + "]", true, false);
            }
        }
        long queryTime = System.currentTimeMillis() - startTime;

        // Query time covers SQL generation, both attempts if a retry happened, and row conversion.
        DATABASE_PERF_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                + " - getDocIDList[" + Thread.currentThread().getName() + "]: USER=[" + userIdentification + "]; SearchPeriod;" + request.getSearchPeriod()
                + "; Max#Answers;" + (request.getLimitNumberOfAnswers() ? "" + request.getMaxNumberOfAnswers() : "no")
                + "; query time (msec);" + queryTime);
        return resp;

    }

    /**
     *
     * Reads the length from the database information schema once and caches it.
     *
     *
     * @return The character maximum length of bundlefile name column of mmel
     * table, otherwise 35
     */
    @Override
    public int getMMelBundleFileNameFieldLength() {

        // A positive value means the schema lookup already succeeded; a failed or non-varchar
        // lookup leaves -1, so the query is retried on every call until it yields a length.
        if (bundleFileNameFieldLength > 0) {
            return bundleFileNameFieldLength;
        }

        try {
            String SQL = "SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH "
                    + "FROM information_schema.COLUMNS "
                    + "WHERE TABLE_SCHEMA='" + connectionInfo.getDatabaseName() + "' "
                    + "and table_name='mmel' and column_name='bundleFileName';";
            ResultSet RS = executeQuery(SQL);
            if (RS.next()) {
                if ("varchar".equals(RS.getString("DATA_TYPE"))) {
                    bundleFileNameFieldLength = RS.getInt("CHARACTER_MAXIMUM_LENGTH");
                }
            }
        } catch (Throwable t) {
            LOGGER.error("LorratecSql.getMMelBundleFileNameFieldLength: " + t.getMessage(), t);
        }

        if (bundleFileNameFieldLength > 0) {
            return bundleFileNameFieldLength;
        } else {
            // Fallback when the column is missing, not varchar, reports a non-positive length, or
            // the lookup threw; for example, a varchar(64) column returns 64, a text column
            // returns 35.
            return 35;
        }
    }

    public Vector<DocMM> getDocHeaders(TmRequest request,
            UserIdentification userIdentification,
            boolean extendOwnership)
            throws LorratecDBException, NoDBconnectionException {
        final int HEADERS_PER_REQUEST = 500;
        List<String> docIDList;
        docIDList = getDocIDList(request, userIdentification, extendOwnership);

        if (docIDList == null) {
            return null;
        }

        Vector<DocMM> result = null;
        // Headers are fetched in batches of at most 500 document IDs; for example, 1200 IDs give
        // three calls of 500, 500 and 200.
        List<List<String>> listsOfDocIdLists = VectorUtilities.computeSublistOfLength(docIDList, HEADERS_PER_REQUEST);
        for (List<String> intermLisTOfDocIds : listsOfDocIdLists) {
            Vector<DocMM> docs = getDocHeaders(VectorUtilities.toVector(intermLisTOfDocIds), userIdentification, extendOwnership, true);
            if (docs != null) {
                // Batches that return null are skipped; if every batch returns null, or the ID
                // list is empty, the result is null rather than an empty vector.
                if (result == null) {
                    result = docs;
                } else {
                    result.addAll(docs);
                }
            }
        }

        return result;
    }

    public DocMM getDocHeaders(String id, UserIdentification userIdentification, boolean extendOwnership, boolean strictDocID) throws LorratecDBException, NoDBconnectionException {
        Vector<String> docIDList = new Vector<String>();
        docIDList.addElement(id);
        Vector<DocMM> result = getDocHeaders(docIDList, userIdentification, extendOwnership, strictDocID);
        if (result != null && !result.isEmpty()) {
            DocMM firstElement = result.firstElement();
            basicElHeader element = firstElement.getFirstElement();
            // Only ElMM elements receive a DicomUidList, and only when the lookup returns one.
            if (element instanceof ElMM) {

                // set the DicomUidList also 
                DicomUidList dicomUidList = getDicomUidList(element.getI());
                if (dicomUidList != null) {
                    ((ElMM) element).setDicomUidList(dicomUidList);
                }
            }
            return firstElement;
        } else {
            return null;
        }

    }

}
