/*
 * Keeps users, roles and their per-site preferences in the database through a single shared
 * manager, and answers the login check. Call initialize first: it stores the database interface
 * that every query uses, sets up the property and preset managers, and registers the table views
 * and message handlers. User lookups by id go through a short-lived cache. Any method that writes
 * user, role or join rows clears that cache. Report-doctor and message-recipient lists are cached
 * until the matching property or join rows show a newer lastModifDate. Most updates are soft
 * deletes or upserts that move lastModifDate forward, plus an access-log entry and an audit event
 * when a connected user is given.
 */
package lorratec.generic.userPreferences;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.string.Base64;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.NoDBconnectionException;
import lorratec.db.ReportDoctor;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.db.util_2;
import lorratec.entity.tms.remoteService.userManagement.UnknownUserException;
import lorratec.entity.tms.remoteService.userManagement.UserGroupNameAlreadyUsedException;
import lorratec.entity.tms.remoteService.userManagement.UserLoginAlreadyUsedException;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ConnectionInfo;
import lorratec.net.ldap.LDAPUserManager;
import lorratec.notes.MessagesPermission;
import lorratec.om.image.PresetManager;
import lorratec.profile.profile;
import lorratec.profile.userProfile;
import lorratec.security.EncryptionException;
import lorratec.security.SecurityCodec;
import lorratec.service.MessageHandlerManager;
import lorratec.service.interfaces.GetReportDoctorsMessage;
import lorratec.util.FileUtilities;
import lorratec.util.GetHtmlUtilitiesConfigurationMessage;
import lorratec.util.GetHtmlUtilitiesConfigurationMessageHandler;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;

/**
 * This class gives all the basic functionalities regarding the access to users, roles and user preferences
 * Only server side can have a real access to the DB
 */
@SuppressWarnings("RedundantThrows")
public class ServerUserInstancesManager {
    /**
     * Shared by every instance method and by the static helpers; it comes from the factory's
     * default logger, not from a class-specific one.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Per-uid cache of user instances. Each entry is trusted for 500 ms, so repeated id lookups
     * within one request reuse a single database read.
     */
    public class ServerUserInstancesManagerCache {

        /**
         * Pairs a loaded user with the wall-clock time it was read, so freshness can be judged on
         * each lookup.
         */
        private class CacheEntry {
            /**
             * Taken when the entry is built, which is right after the database read in
             * getUserFromUid.
             */
            private final long timestamp = Calendar.getInstance().getTimeInMillis();
            private final UserInstance userInstance;

            public CacheEntry(UserInstance userInstance) {
                this.userInstance = userInstance;
            }
        }

        /**
         * A plain HashMap keyed by uid. It is emptied as a whole by clear(), never entry by entry.
         */
        private Map<String, CacheEntry> uidCache = new HashMap<>();

        /**
         * Returns the cached user while the entry is fresh; otherwise reads the row again through
         * getUserInstance and stores it. A null result (unknown or deleted uid) is cached too, so
         * a miss is also remembered for 500 ms.
         */
        public UserInstance getUserFromUid(String uid) throws SQLException, NoDBconnectionException {
            CacheEntry cacheEntry = uidCache.get(uid);
            // If the user instance already exists in the cache and cache is still valid return send it
            final int cacheTimeoutInMillis = 500;
            // An entry stored at t=1000 ms is returned up to t=1500 inclusive; a lookup at t=1501
            // goes back to the database.
            if (cacheEntry != null && (cacheEntry.timestamp + cacheTimeoutInMillis) >= Calendar.getInstance().getTimeInMillis()) {
                return cacheEntry.userInstance;
            }
            // Passing a null login makes getUserInstance select by uid, since a non-empty id takes
            // precedence there.
            UserInstance userInstance = getUserInstance(uid, null);
            uidCache.put(uid, new CacheEntry(userInstance));
            return userInstance;
        }

        /**
         * Called after every write that changes user, role or join rows, so id lookups do not
         * serve stale data for up to 500 ms.
         */
        public void clear() {
            uidCache.clear();
        }
    }

    /**
     * Holds the last computed report-doctor list. It is valid only while no reportPermission
     * property row and no user-role join row has a lastModifDate later than the moment the list
     * was stored.
     */
    private class ReportDoctorListCache {
        /**
         * Null until the first setReportDoctors call; together with a null list it means nothing
         * is cached.
         */
        private Calendar cacheTimeStamp = null;
        private Collection<? extends ReportDoctor> reportDoctors = null;

        /**
         * Returns null, which tells the caller to recompute, when nothing is cached yet or when
         * either probe query finds a newer or missing modification date. Otherwise the stored
         * collection itself is returned.
         */
        public synchronized Collection<? extends ReportDoctor> getReportDoctors() throws SQLException, NoDBconnectionException {

            if (cacheTimeStamp == null || reportDoctors == null) {
                // No cached value available
                return null;
            }

            // Converted to a SQL Timestamp so it can be compared with Timestamp.after against the
            // MAX values returned by the database.
            Timestamp cacheSqlTimeStamp = new Timestamp(cacheTimeStamp.getTimeInMillis());

            String sqlCommand = "SELECT MAX(lastModifDate) FROM property WHERE name ='reportPermission'";
            // The first probe only looks at properties named reportPermission, because only those
            // affect who counts as a report doctor.
            ResultSet resultSet = lorratecSQL.executeQuery(sqlCommand);
            try {
                if (resultSet.next()) {
                    Timestamp time = resultSet.getTimestamp(1);
                    // A null MAX, meaning no matching rows, also invalidates the cache, so an
                    // empty table is never treated as unchanged.
                    if (time == null || time.after(cacheSqlTimeStamp)) {
                        // Cache is too old or empty
                        return null;
                    }
                }
            } finally {
                // Closes the statement in every case, including the early return.
                closeStatementFromRS(resultSet);
            }

            // Role membership changes can also change the list, so the join table's latest
            // modification date is checked as a second probe.
            sqlCommand = "SELECT MAX(lastModifDate) FROM joinuserrole";
            resultSet = lorratecSQL.executeQuery(sqlCommand);
            try {
                if (resultSet.next()) {
                    Timestamp time = resultSet.getTimestamp(1);
                    if (time == null || time.after(cacheSqlTimeStamp)) {
                        // Cache is too old or empty
                        return null;
                    }
                }
            } finally {
                closeStatementFromRS(resultSet);
            }

            // Reached only when both probes find no change after the cache time.
            return reportDoctors;
        }

        /**
         * Synchronized like the getter, so the list and its timestamp are always replaced
         * together.
         */
        public synchronized void setReportDoctors(Collection<? extends ReportDoctor> reportDoctors) {
            this.reportDoctors = reportDoctors;
            this.cacheTimeStamp = Calendar.getInstance();
        }
    }

    /**
     * Same scheme as the report-doctor cache, but the first probe is keyed on messagesPermission
     * properties, and it holds the recipient list.
     */
    private class MessageRecipientsListCache {
        private Calendar cacheTimeStamp = null;
        private Collection<? extends UserInstance> recipients = null;

        public synchronized Collection<? extends UserInstance> getMessageRecipients() throws SQLException, NoDBconnectionException {

            if (cacheTimeStamp == null || recipients == null) {
                // No cached value available
                return null;
            }

            Timestamp cacheSqlTimeStamp = new Timestamp(cacheTimeStamp.getTimeInMillis());

            // Unlike the report-doctor probe, the property name here is passed through
            // util_2.Quote instead of being written into the literal.
            String sqlCommand = "SELECT MAX(lastModifDate) FROM property WHERE name =" + util_2.Quote("messagesPermission");
            ResultSet resultSet = lorratecSQL.executeQuery(sqlCommand);
            try {
                if (resultSet.next()) {
                    Timestamp time = resultSet.getTimestamp(1);
                    // A missing or newer modification date makes the caller rebuild the recipient
                    // list.
                    if (time == null || time.after(cacheSqlTimeStamp)) {
                        // Cache is too old or empty
                        return null;
                    }
                }
            } finally {
                closeStatementFromRS(resultSet);
            }

            // Changes in user-role membership also invalidate the recipient list.
            sqlCommand = "SELECT MAX(lastModifDate) FROM joinuserrole";
            resultSet = lorratecSQL.executeQuery(sqlCommand);
            try {
                if (resultSet.next()) {
                    Timestamp time = resultSet.getTimestamp(1);
                    if (time == null || time.after(cacheSqlTimeStamp)) {
                        // Cache is too old or empty
                        return null;
                    }
                }
            } finally {
                closeStatementFromRS(resultSet);
            }

            return recipients;
        }

        /**
         * Takes a List while the getter hands back a wildcard Collection; the timestamp is taken
         * at store time, after the list was computed.
         */
        public synchronized void setMessageRecipients(List<UserInstance> recipients) {
            this.recipients = recipients;
            this.cacheTimeStamp = Calendar.getInstance();
        }
    }

    // Singleton instance
    private static ServerUserInstancesManager instance = new ServerUserInstancesManager();
    /**
     * Null until initialize runs. Every query method dereferences it, and isInitialized reports on
     * it.
     */
    private LorratecDatabaseInterface lorratecSQL = null;

    /**
     * Each cache lives as long as the singleton and is shared by all callers; its methods are
     * synchronized on the cache object.
     */
    private ReportDoctorListCache reportDoctorListCache = new ReportDoctorListCache();
    private MessageRecipientsListCache messageRecipientsListCache = new MessageRecipientsListCache();

    /**
     * Backs getUserInstanceFromId. Writers call userInstanceCache.clear() after they change rows.
     */
    private ServerUserInstancesManagerCache userInstanceCache = new ServerUserInstancesManagerCache();

    /**
     * Returns the eagerly created instance; it is usable for database work only after initialize
     * has been called.
     */
    public static ServerUserInstancesManager getInstance() {
        return instance;
    }

    // Private constructor to avoid unwanted instantiation
    private ServerUserInstancesManager() {
        // no op
    }

    /**
     * Call once this method after instantiating this singleton
     *
     * @param lorratecSQL
     */
    public void initialize(LorratecDatabaseInterface lorratecSQL) {
        // Stored before the sub-managers and handlers are set up, so anything they call back into
        // already sees a database interface.
        this.lorratecSQL = lorratecSQL;
        // The property and preset managers receive the same database interface; the preference
        // methods below depend on both.
        ServerUserPropertyManager.getInstance().initialize(lorratecSQL);
        ServerPresetDataManager.getInstance().initialize(lorratecSQL);

        // Registers two table views, users and roles, each built from the live database whenever
        // its table model is requested.
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new ServerUserInstancesOnlineInfo());
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new ServerRolesOnlineInfo());
        // Each handler gets this manager, so remote requests for report doctors, note receivers
        // and HTML utility settings are answered from the methods here.
        MessageHandlerManager.getInstance().registerMessageHandler(GetReportDoctorsMessage.class, new GetReportDoctorsMessageHandler(this));
        MessageHandlerManager.getInstance().registerMessageHandler(GetNoteAvailableReceiverMessage.class, new GetNoteAvailableReceiverMessageHandler(this));
        MessageHandlerManager.getInstance().registerMessageHandler(GetHtmlUtilitiesConfigurationMessage.class, new GetHtmlUtilitiesConfigurationMessageHandler(this));
    }

    /**
     * @return <code>true</code> if this singleton has successfully been initialized
     * calling {@link ServerUserInstancesManager#initialize(LorratecDatabaseInterface)}, <code>false</code> otherwise
     */
    public boolean isInitialized() {
        // True as soon as initialize has stored a non-null interface; calling initialize with null
        // leaves it false.
        return lorratecSQL != null;
    }

    /**
     * Get properties and presets for the given user on the given site
     *
     * @param user : the user
     * @param site : the site
     * @return an UserPreferences filled with the user properties and presets
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public UserPreferences getUserPreferences(UserInstance user, String site) throws SQLException, NoDBconnectionException {
        // Properties go in first, then presets, each taken from its own manager for the given user
        // and site.
        UserPreferences userPreferences = new UserPreferences();

        ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
        ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();

        userPreferences.addProperties(propertyManager.getAllUserProperties(user, site));
        userPreferences.addPresets(presetDataManager.getAllUserPresets(user, site));

        return userPreferences;
    }

    /**
     * Get properties and presets for the given user role on the given site
     *
     * @param userRole
     * @param site
     * @return
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public UserPreferences getRolePreferences(UserRole userRole, String site) throws SQLException, NoDBconnectionException {
        // Same assembly as getUserPreferences, but keyed on the role instead of a user.
        UserPreferences userPreferences = new UserPreferences();

        ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
        ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();

        userPreferences.addProperties(propertyManager.getAllRoleProperties(userRole, site));
        userPreferences.addPresets(presetDataManager.getAllRolePresets(userRole, site));

        return userPreferences;
    }

    /**
     * Get default properties and presets of <i>site</i>
     *
     * @param site the site
     * @return a UserPreferences containing preferences of the site
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public UserPreferences getDefaultPreferences(String site) throws SQLException, NoDBconnectionException {
        // Only site-wide defaults are read here; no user or role is involved.
        ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
        ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();

        UserPreferences userPreferences = new UserPreferences();
        userPreferences.addProperties(propertyManager.getDefaultProperties(site));
        userPreferences.addPresets(presetDataManager.getDefaultPresets(site));

        return userPreferences;
    }

    /**
     * Get default properties and presets for the given user on the given site
     *
     * @param site the site
     * @return a UserPreferences containing default presets and properties of the user
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public UserPreferences getUserDefaultPreferences(UserInstance user, String site) throws SQLException, NoDBconnectionException {
        // Presets are added before properties here, the reverse of the other preference getters.
        ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
        ServerUserPropertyManager propertyManager  = ServerUserPropertyManager.getInstance();

        UserPreferences userPreferences = new UserPreferences();
        userPreferences.addPresets(presetDataManager.getUserDefaultPresets(user, site));
        userPreferences.addProperties(propertyManager.getUserDefaultProperties(user, site));

        return userPreferences;
    }

    /**
     * Writes each property and then each preset through the sub-managers, marks the user active
     * for the site, logs the access when connectedUser is given, and clears the id cache. Nothing
     * here runs in a transaction, so a failure partway leaves the earlier rows already saved.
     */
    public void saveUserPreferences(UserInstance user, UserPreferences userPreferences, String site, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        Collection<UserProperty> properties = userPreferences.getProperties();
        Collection<PresetData.PresetDataList> allPresets = userPreferences.getPresets().values();

        ServerPresetDataManager presetDataManager = ServerPresetDataManager.getInstance();
        ServerUserPropertyManager propertyManager = ServerUserPropertyManager.getInstance();

        try {
            // A null property collection is skipped, whereas the preset map's values are iterated
            // without a null check.
            if (properties != null) {
                for (UserProperty userProperty : properties) {
                    propertyManager.saveUserProperty(user, userProperty, site, connectedUser);
                }
            }

            for (PresetData.PresetDataList presets : allPresets) {
                Collection<PresetData> list = presets.getPresets();
                for (PresetData presetData : list) {
                    presetDataManager.savePresetData(user, presetData, site, connectedUser);
                }
            }

            // Mark the user as active and update lastModifDate
            if (site != null && site.equals("home")) {
                String sqlMessage2 = "update userinstance  set tmHomeStatus = {1}, lastModifDate=NOW() where uid= {0}";
                // MessageFormat places the quoted uid at {0} and the enum ordinal at {1}, so the
                // column holds the enum position, not its name.
                String sqlCommand2 = MessageFormat.format(sqlMessage2, util_2.Quote(user.getId()), UserInstance.TMHomeUserStatus.Active.ordinal());
                lorratecSQL.executeUpdate(sqlCommand2);
            } else {
                String sqlMessage2 = "update userinstance  set status = {1}, lastModifDate=NOW() where uid= {0};";
                String sqlCommand2 = MessageFormat.format(sqlMessage2, util_2.Quote(user.getId()), UserInstance.UserInstanceStatus.Active.ordinal());
                lorratecSQL.executeUpdate(sqlCommand2);
            }

            // Import from the user table view passes null here, so such saves leave no access-log
            // entry.
            if (connectedUser != null) {
                try {
                    // A failure to write the access log is only logged; it does not undo the
                    // preference save.
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "",
                            "save user preferences for user : " + user.getLogin());
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Add access log error", e);
                }
            }
            // Cleared only after all writes succeed; when an exception is rethrown, the cache
            // keeps its entries until they age out.
            userInstanceCache.clear();

        } catch (SQLException | NoDBconnectionException e) {
            LOGGER.error("Impossible to add properties for user ("
                            + user.getLogin() + ")", e
            );
            // The exception is rethrown after logging, so the caller still sees the database
            // failure.
            throw e;
        }
    }

    /**
     * An empty site name is replaced by the siteName property, while null is returned unchanged.
     * For example, "" becomes the configured site and "home" stays "home".
     */
    public String checkSite(String site) {
        if (site != null && site.isEmpty()) {
            site = thisLorratecApplication.getProperties("siteName");
        }

        return site;
    }

    /**
     * Lists users that are not soft-deleted. Each row is built by
     * constructUserInstanceFromResultSet, which also runs a role query for every user.
     */
    public List<UserInstance> getAllUserInstances() throws SQLException, NoDBconnectionException {
        String sqlCommand = "SELECT * FROM userinstance WHERE deleted=0";
        ResultSet rs = null;
        try {
            List<UserInstance> result = new ArrayList<UserInstance>();
            rs = lorratecSQL.executeQuery(sqlCommand);

            while (rs.next()) {
                result.add(constructUserInstanceFromResultSet(rs));
            }

            // if ldap is activated look for every account if it's a ldap account
            if (LDAPUserManager.getInstance().isEnabled()) {
                for (UserInstance ui : result) {
                    ui.setLdap(!LDAPUserManager.getInstance().isLoginBypassed(ui.getLogin()));
                }
            }

            return result;
        } catch (SQLException | NoDBconnectionException e) {
            LOGGER.error("Impossible to retrieve users list", e);
            throw e;
        } finally {
            // Closing the statement also ends the result set, whether the list was built or an
            // exception was thrown.
            closeStatementFromRS(rs);
        }
    }

    /**
     * May return a value read up to 500 ms earlier, including a cached null for an unknown uid.
     */
    public UserInstance getUserInstanceFromId(String userId) throws SQLException, NoDBconnectionException {
        return userInstanceCache.getUserFromUid(userId);
    }

    /**
     * Always reads the database, since login lookups do not use the cache.
     */
    public UserInstance getUserInstanceFromLogin(String userLogin) throws SQLException, NoDBconnectionException {
        return getUserInstance(null, userLogin);
    }

    /**
     * Unlike getUserInstance, this query has no deleted=0 filter, so soft-deleted rows are
     * returned too; only the first matching row is used.
     */
    UserInstance getUserInstanceFromLoginInUnitTest(String userLogin) throws SQLException, NoDBconnectionException {
        String sqlCommand = MessageFormat.format("SELECT * FROM userinstance WHERE login={0}",
                util_2.Quote(userLogin));

        ResultSet rs = null;
        try {
            rs = lorratecSQL.executeQuery(sqlCommand);
            if (!rs.next()) {
                return null;
            } else {
                return constructUserInstanceFromResultSet(rs);
            }
        } catch (SQLException | NoDBconnectionException e) {
            LOGGER.error("Impossible to get user ("
                            + userLogin + ")", e
            );
            throw e;
        } finally {
            closeStatementFromRS(rs);
        }
    }

    /**
     * Selects by uid when id is non-empty, otherwise by login, and in both cases skips
     * soft-deleted rows. Returns null when no row matches.
     */
    UserInstance getUserInstance(String id, String userLogin) throws SQLException, NoDBconnectionException {
        String sqlCommand;
        if (id != null && !id.isEmpty()) {
            String sqlFormat = "SELECT * FROM userinstance WHERE uid={0} AND deleted=0";
            sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(id));
        } else {
            String sqlFormat = "SELECT * FROM userinstance WHERE login={0} AND deleted=0";
            sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(userLogin));
        }
        ResultSet rs = null;
        try {
            rs = lorratecSQL.executeQuery(sqlCommand);
            if (!rs.next()) {
                return null;
            } else {
                return constructUserInstanceFromResultSet(rs);
            }
        } catch (SQLException | NoDBconnectionException e) {
            // Only the login is put in the message, so a failure during a uid lookup is logged
            // with a null login.
            LOGGER.error("Impossible to get user ("
                            + userLogin + ")", e
            );
            throw e;
        } finally {
            closeStatementFromRS(rs);
        }
    }

    /**
     * Builds a user from the current row. Status fields are stored as enum ordinals and mapped
     * back through values(), and roles and group name come from extra queries.
     */
    private UserInstance constructUserInstanceFromResultSet(ResultSet rs) throws SQLException, NoDBconnectionException {
        String userName = rs.getString("user");
        String login = rs.getString("login");
        String id = rs.getString("uid");
        // The stored password is read only to compute the private-key flag passed to the
        // constructor; it is not kept on the instance.
        String password = rs.getString("password");
        UserInstance userInstance = null;
        try {
            // The last argument is true only when a private key is stored and the password column
            // is null. That is the state saveUserInstance leaves after generating keys, because it
            // then writes a null password.
            userInstance = new UserInstance(id,
                    userName,
                    login,
                    UserInstance.UserInstanceStatus.values()[rs.getInt("status")],
                    UserInstance.TMHomeUserStatus.values()[rs.getInt("tmHomeStatus")],
                    rs.getBytes("privateKey") != null && password == null);
        } catch (UserInstance.InvalidUserLogin invalidUserLogin) {
            LOGGER.error("A problem has been encountered ", invalidUserLogin);
        }

        userInstance.setName(rs.getString("name"));
        userInstance.setMail(rs.getString("mail"));
        userInstance.setComment(rs.getString("comment"));
        userInstance.setLastLoginAddress(rs.getString("lastLoginAddress"));
        userInstance.setLastLoginDate(rs.getDate("lastLoginDate"));

        // Each constructed user runs its own role query, so list methods issue one role query per
        // row.
        userInstance.setRoles(getRolesOfUser(id));

        // The group name is resolved only for users that have a group login; the others keep no
        // group name.
        if (userInstance.getGroupLogin() != null) {
            try {
                UserParam userParam = getUserParam(userInstance);
                // When the group parameters are not found, the group login itself is used as the
                // display name, so callers still get a non-null group name.
                if (userParam == null) {
                    LOGGER.error("Unknown user group : [" + userName + "]. " +
                            "Impossible to get user [" + login + "]"
                    );
                    // Try to use login if not found
                    userInstance.setGroupName(userInstance.getGroupLogin());
                } else {
                    userInstance.setGroupName(userParam.getName());
                }
            } catch (LorratecDBException e) {
                LOGGER.error("Unknown user group : [" + userName + "]. " +
                                "Impossible to get user [" + login + "]", e
                );
                // Try to use login if not found
                userInstance.setGroupName(userInstance.getGroupLogin());
            }
        }
        return userInstance;
    }

    /**
     * Creates or updates a user and its password, keys and roles in one database transaction.
     * Returns the user as reread from the database after commit. The login must not belong to a
     * different uid.
     */
    public UserInstance saveUserInstance(UserInstance userInstance,
            String password,
            byte[] privateKey,
            byte[] publicKey, 
            UserInstance connectedUser, 
            boolean isManuallyProcessed) throws UserLoginAlreadyUsedException, SQLException, NoDBconnectionException {
        // A new user gets its id here, so the upsert below and every later step share the same
        // uid.
        if (userInstance.getId() == null ||
                userInstance.getId().isEmpty()) {
            userInstance.generateId();
        }

        // The current row for this login is read before any write. It serves both the
        // duplicate-login check and the before/after difference for the audit.
        UserInstance existing = getUserInstanceFromLogin(userInstance.getLogin());

        // The same login under another uid is refused. The same login under the same uid is
        // treated as an update.
        if (existing != null && !(existing.getId().equals(userInstance.getId()))) {
            throw new UserLoginAlreadyUsedException(userInstance.getLogin());
        }

        // One upsert for create and update. On update, lastModifDate becomes the later of NOW()
        // and the old value plus one second, so the stored time always moves forward: an old value
        // of 10:00:00 with NOW() also 10:00:00 gives 10:00:01.
        String sqlMessage = "INSERT INTO userInstance SET uid= {0}, login={1}, status={2}, " +
                "name={3}, mail={4}, comment={5}, user= {6}, tmHomeStatus= {7}, lastModifDate=NOW(), deleted=0 " +
                "ON DUPLICATE KEY UPDATE " +
                "login={1}, status={2}, name={3}, mail={4}, comment={5}, user= {6}, tmHomeStatus= {7}, " +
                "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")), deleted=0";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()),
                util_2.Quote(userInstance.getLogin()),
                util_2.Quote(userInstance.getStatus().ordinal()),
                util_2.Quote(userInstance.getName()),
                util_2.Quote(userInstance.getMail()),
                util_2.Quote(userInstance.getComment()),
                userInstance.getGroupLogin() == null
            ? "NULL" : util_2.Quote(userInstance.getGroupLogin()),
                util_2.Quote(userInstance.getTmHomeStatus().ordinal())
        );

        // Stays false until the reread succeeds; the finally block rolls back whenever it is still
        // false, including on an unchecked exception.
        boolean succeeded = false;
        try {
            lorratecSQL.startTransaction();

            try {
                lorratecSQL.executeUpdate(sqlCommand);
            } catch (SQLIntegrityConstraintViolationException e) {
                throw new UserLoginAlreadyUsedException(userInstance.getLogin());
            }

            // Runs when a password is given or when both keys are given. With keys and a null
            // password, changeUserPassword writes NULL, which is what later marks the account as
            // key-only.
            if (password != null || (privateKey != null && publicKey != null)) {
                try {
                    changeUserPassword(userInstance, password);
                } catch (UnknownUserException e) {
                    System_Out_Display.addSaveError(e, "User created but not found?!!!");
                    // Turning this into SQLException makes the finally block roll back the whole
                    // user creation.
                    throw new SQLException("Internal error");
                }
            }
            // A profile is built only from a public key, so a private key alone is stored without
            // a profile.
            if (privateKey != null || publicKey != null) {
                try {
                    saveUserPrivateAndPublicKey(userInstance, privateKey, buildProfile(userInstance, publicKey));
                    // Failures in the key step are only logged below, so this flag stays unset
                    // when they occur and the transaction still commits.
                    userInstance.setHasPrivateKey(true);
                } catch (UnknownUserException e) {
                    System_Out_Display.addSaveError("Created user does not exist: there is a couille in the potage!" + e);
                } catch (IOException e) {
                    System_Out_Display.addSaveError("Failed to write user profile: there is a couille in the potage!" + e);
                }
            }
            // Synchronizes the join rows with the roles set on the instance before the commit, so
            // roles are saved together with the user.
            addRolesToUser(userInstance, isManuallyProcessed);
            lorratecSQL.commitTransaction();

            // Cleared after commit so the reread below goes to the database instead of returning a
            // pre-save entry.
            userInstanceCache.clear();
            UserInstance result = getUserInstanceFromId(userInstance.getId());
            if (result == null) {
                // A missing row right after commit is treated as an internal error. Because
                // succeeded is still false, the finally block also calls rollbackTransaction.
                RuntimeException e = new RuntimeException("Find User by Id after insert and commit return null");
                System_Out_Display.addSaveError(e);
                throw e;
            }
            // Set before the logging and audit steps, so a failure there never triggers the
            // rollback.
            succeeded = true;

            if (connectedUser != null) {
                try {
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "",
                            "save user : " + userInstance.getLogin() + " - " + userInstance.getId());
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Add access log error", e);
                }

                StringBuilder difference = new StringBuilder();

                if (existing != null) {
                    // The difference is computed only for updates; for a new user the audit
                    // carries an empty difference string.
                    difference.append(ObjectDifferencesUtils.getDifferences(existing, userInstance));
                }

                // Send a audit message to all listening Auditor Client.
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                            .withUser(userInstance.getId(), userInstance.getName(), difference.toString());

                    // The event type follows the earlier login lookup: add when no user had this
                    // login, update otherwise.
                    if (existing == null) {
                        auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_ADD_USER);
                    } else {
                        auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER);
                    }

                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }

            return result;
        } finally {
            if (!succeeded) {
                lorratecSQL.rollbackTransaction();
            }
        }
    }

    /**
     * When generateKeys is true, a key pair is made with the private key encrypted under the given
     * password. It is then saved with a null password, so the account verifies through its private
     * key until verifyPassword stores a digest.
     */
    public UserInstance saveUserInstance(UserInstance userInstance,
            String password,
            boolean generateKeys, UserInstance connectedUser, boolean isManuallyProcessed
    ) throws UserLoginAlreadyUsedException, SQLException, NoDBconnectionException {
        if (generateKeys) {
            try {
                List<byte[]> keys = generatePrivateAndPublicKey(userInstance, password);
                // Index 0 holds the encrypted private key and index 1 the public key, matching the
                // order generatePrivateAndPublicKey uses.
                return saveUserInstance(userInstance, null, keys.get(0), keys.get(1), connectedUser, isManuallyProcessed);
            } catch (UserLoginAlreadyUsedException e) {
                System_Out_Display.addSaveError(e);
                throw e;
            } catch (SQLException | NoDBconnectionException e) {
                System_Out_Display.addSaveError(e);
                throw e;
            } catch (Exception e) {
                System_Out_Display.addSaveError(e);
                throw new RuntimeException(e);
            }
        } else {
            return saveUserInstance(userInstance, password, null, null, connectedUser, isManuallyProcessed);
        }
    }

    /**
     * Returns a two-element list, encrypted private key then public key; the plain private key is
     * never returned.
     */
    List<byte[]> generatePrivateAndPublicKey(UserInstance user, String password) throws Exception {
        SecurityCodec.GeneratedKeys keys = SecurityCodec.generateKeys();
        byte[] publicKey = keys.publicKey;
        byte[] cryptedPrivateKey = SecurityCodec.encryptPrivateKey(keys.privateKey, password);

        System_Out_Display.addMsg("Created key and profile for user ["
                        + user.getLogin() + "]"
        );

        List<byte[]> result = new ArrayList<>();
        result.add(cryptedPrivateKey);
        result.add(publicKey);
        return result;
    }

    /**
     * Writes the private key and the serialized profile to the user row, and writes copies to
     * files under the profile creation directory. Each database update must touch exactly one row.
     */
    private void saveUserPrivateAndPublicKey(
            UserInstance userInstance,
            byte[] privateKey,
            profile profile
    ) throws SQLException, NoDBconnectionException, UnknownUserException, IOException {

        // The directory comes from the profileCreationPath property, defaulting to "generatedKeys"
        // relative to the working directory. It is created when missing.
        String creationPath = thisLorratecApplication.getProperties("profileCreationPath", "generatedKeys");
        File creationFile = new File(creationPath);
        if (!creationFile.exists()) {
            creationFile.mkdirs();
        }

        if (privateKey != null) {
            String sqlMessage = "UPDATE userInstance SET privateKey= {1}, "
                    + "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) "
                    + "WHERE uid= {0}";
            String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()),
                    (privateKey.length == 0 ? "NULL" : util_2.byteArrayToHexaString(privateKey))
            );

            int rowChangedCount = lorratecSQL.executeUpdate(sqlCommand);
            // Zero updated rows means the uid does not exist, and any other count is treated the
            // same way.
            if (rowChangedCount != 1) {
                throw new UnknownUserException(userInstance);
            }
            try {
                // A failed file copy is only logged; the database value is already written and
                // stays.
                SecurityCodec.savePrivateKeyToFile(creationPath, userInstance.getLogin(), privateKey);
            } catch (Exception e) {
                System_Out_Display.addSaveError(e);
            }
        }

        if (profile != null) {
            // The publicKey column holds the whole serialized profile, not just the raw key;
            // getProfile reads it back the same way.
            byte[] profileButes = profile.getBytes();

            String sqlMessage = "UPDATE userInstance SET publicKey= {1}, "
                    + "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) "
                    + "WHERE uid= {0}";
            String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()),
                    util_2.byteArrayToHexaString(profileButes)
            );
            int rowChangedCount = lorratecSQL.executeUpdate(sqlCommand);
            if (rowChangedCount != 1) {
                throw new UnknownUserException(userInstance);
            }
            try {
                // The profile file is named after the login, for example a login "admin" gives
                // admin.profile in the creation directory.
                profile.saveToPrecisePath(new File(creationFile, userInstance.getLogin() + ".profile").getAbsolutePath());
            } catch (Exception e) {
                System_Out_Display.addSaveError(e);
            }
        }

        userInstanceCache.clear();
    }

    /**
     * Returns the stored encrypted private key, or null when the column is empty. A uid with no
     * row throws UnknownUserException.
     */
    public byte[] getPrivateKey(String userInstanceId
    ) throws SQLException, NoDBconnectionException, UnknownUserException {
        String sqlMessage = "SELECT privateKey from userInstance WHERE uid= {0}";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstanceId));

        ResultSet resultSet = lorratecSQL.executeQuery(sqlCommand);
        try {
            if (!resultSet.next()) {
                throw new UnknownUserException("userInstanceId");
            }
            return resultSet.getBytes("privateKey");
        } finally {
            closeStatementFromRS(resultSet);
        }
    }

    /**
     * Returns null when no public key is given, which makes saveUserPrivateAndPublicKey skip the
     * profile. Otherwise it fills a profile from the user's name and login, a normalized address
     * and the group's admin skill level.
     */
    profile buildProfile(UserInstance userInstance, byte[] publicKey) throws SQLException, NoDBconnectionException {
        if (publicKey != null) {
            userProfile prof = new userProfile();

            // From the userInstance
            prof.setName(userInstance.getName());
            prof.setLogin(userInstance.getLogin());
            // The address is the login normalized against the application's configured name, the
            // same normalization getUserParam applies to group logins.
            prof.setAddress(UserParam.normalizeUserLoginName(userInstance.getLogin(),
                    thisLorratecApplication.getProperties("lorratecName")
            ));
            prof.setPublicKey(publicKey);

            UserParam group = null;
            if (userInstance.getGroupLogin() != null) {
                try {
                    group = getUserParam(userInstance);
                } catch (LorratecDBException e) {
                    // A group lookup failure is turned into SQLException, so inside
                    // saveUserInstance it rolls back the user save.
                    System_Out_Display.addSaveError(e);
                    throw new SQLException(e.getMessage());
                }
            }
            if (group != null) {
                prof.setSkillLevelAdmin(group.getSkillLevelAdmin());
            } else {
                // A user with no group, or whose group parameters are missing, gets skill level 0.
                prof.setSkillLevelAdmin(0);
            }
            return prof;
        }
        return null;
    }

    /**
     * Resolves the group parameters for the user's group login; null when the user has no group.
     */
    public static UserParam getUserParam(UserInstance userInstance) throws LorratecDBException, NoDBconnectionException {
        return getUserParam(userInstance.getGroupLogin());
    }

    private static UserParam getUserParam(String groupLogin) throws LorratecDBException, NoDBconnectionException {
        if (groupLogin == null) {
            return null;
        }
        // The group login VIEW_ALL_DOCS is looked up as is; every other group login is normalized
        // against the configured application name first.
        if (groupLogin != null && groupLogin.equals("VIEW_ALL_DOCS")) {
            // In this case do not add the group name suffix.
            return Users.getUserParams(groupLogin);
        } else {
            return Users.getUserParams(UserParam.normalizeUserLoginName(groupLogin, thisLorratecApplication.getProperties("lorratecName")));
        }
    }

    /**
     * Any failure, including an unchecked error, counts as "group not found", so this never
     * throws.
     */
    public static boolean checkUserGroup(String group) {
        try {
            return getUserParam(group) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Soft-deletes a user by stamping deleted with NOW() on its role joins, its user-owned
     * properties and presets, and finally the user row, whose status becomes Deleted. The
     * statements run one by one outside a transaction.
     */
    public void deleteUserInstance(String id, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        String login = "UNKNOWN";
        UserInstance deletedUser = null;
        // With an unknown uid the cached lookup returns null and getLogin throws. The catch keeps
        // login at "UNKNOWN" and deletedUser at null, so the audit step below is skipped.
        try {
            deletedUser = getUserInstanceFromId(id);
            login = deletedUser.getLogin();
        } catch (Throwable e) {
            // User has maybe been already removed. No need for more checks 
        }

        
        // Only rows with deleted=0 are touched, so a second delete of the same user changes
        // nothing in these tables.
        String sqlMessage1 = "UPDATE joinUserRole SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE userId={0} AND deleted=0";
        String sqlCommand1 = MessageFormat.format(sqlMessage1, util_2.Quote(id));
        lorratecSQL.executeUpdate(sqlCommand1);

        String sqlMessage2 = "UPDATE property SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE owner={0} AND type={1} AND deleted=0";
        // The owner type is the USER ordinal, which keeps role-owned rows that share the id from
        // being affected.
        String sqlCommand2 = MessageFormat.format(sqlMessage2, util_2.Quote(id), UserProperty.UserPropertyOwner.USER.ordinal());
        lorratecSQL.executeUpdate(sqlCommand2);

        String sqlMessage3 = "UPDATE preset SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE owner={0} AND type={1} AND deleted=0";
        String sqlCommand3 = MessageFormat.format(sqlMessage3, util_2.Quote(id), UserProperty.UserPropertyOwner.USER.ordinal());
        lorratecSQL.executeUpdate(sqlCommand3);

        String sqlMessage = "UPDATE userInstance SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")), "
                + "status=" + UserInstance.UserInstanceStatus.Deleted.ordinal() + " WHERE uid={0} AND deleted=0";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(id));
        lorratecSQL.executeUpdate(sqlCommand);

        userInstanceCache.clear();

        if (connectedUser != null) {
            try {
                lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "delete user : " + login + "-" + id);
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }
        }

        // Send a audit message to all listening Auditor Client.
        if (connectedUser != null && deletedUser != null) {
            try {
                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                        .withUser(deletedUser.getId(), deletedUser.getName())
                        .withAuditorEventType(AuditorEventType.AUDIT_REMOVE_USER);

                Auditor.audit(auditorBuilder);
            } catch (Exception e) {
                LOGGER.error("Impossible to construct the audit element", e);
            }
        }

    }

    /**
     * Stores the digest of the password, or SQL NULL when the password is null. Exactly one row
     * must change, and the id cache is cleared afterwards.
     */
    private void changeUserPassword(UserInstance userInstance, String password) throws SQLException, NoDBconnectionException, UnknownUserException {
        String sqlMessage = "UPDATE userInstance SET password= {1}, "
                + "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) "
                + "WHERE uid= {0}";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()),
                (password == null ? "NULL" : util_2.Quote(encryptPassword(password)))
        );
        int rowChangedCount = lorratecSQL.executeUpdate(sqlCommand);
        if (rowChangedCount != 1) {
            throw new UnknownUserException(userInstance);
        }
        userInstanceCache.clear();
    }

    /**
     * Writes the given status text, quoted, into the status column of a non-deleted user. It does
     * not touch lastModifDate or the id cache, and the audit is sent even without an access-log
     * entry.
     */
    public void changeUserStatus(String userId, String status, UserInstance connectedUser) throws SQLException, NoDBconnectionException {

        UserInstance userInstance = getUserInstanceFromId(userId);
        String sqlMessage = "UPDATE userInstance SET status={1} WHERE uid={0} AND deleted=0";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()), util_2.Quote(status));
        lorratecSQL.executeUpdate(sqlCommand);

        // Send a audit message to all listening Auditor Client
        try {
            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                    .withUser(userInstance.getId(), userInstance.getName())
                    .withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER);

            Auditor.audit(auditorBuilder);
        } catch (Exception e) {
            LOGGER.error("Impossible to construct the audit element", e);
        }

    }

    /**
     * Makes the user's active role joins match userInstance.getRoles(). Joins for removed roles
     * are soft-deleted and joins are inserted for added roles. Roles are matched only by id.
     */
    void addRolesToUser(UserInstance userInstance, boolean isManuallyProcessed) throws SQLException, NoDBconnectionException {

        List<UserRole> existingRoles = getRolesOfUser(userInstance.getId());
        List<UserRole> newRoles = userInstance.getRoles();

        Comparator<UserRole> roleComparator = new Comparator<UserRole>() {
            @Override
            public int compare(UserRole o1, UserRole o2) {
                // Returns 0 for equal ids and -1 otherwise, so this comparator can only express
                // equality, not an ordering.
                return (o1.getId().equals(o2.getId()) ? 0 : -1);
            }
        };
        List<UserRole> rolesToDelete = VectorUtilities.difference(existingRoles, newRoles, roleComparator);
        List<UserRole> rolesToAdd = VectorUtilities.difference(newRoles, existingRoles, roleComparator);

        String sqlMessage = "UPDATE joinUserRole SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE roleId={0} AND userId={1} AND deleted=0";

        for (UserRole role : rolesToDelete) {
            String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(role.getId()), util_2.Quote(userInstance.getId()));
            lorratecSQL.executeUpdate(sqlCommand);
        }

        // distinct uses UserRole.equals, not the id comparator, so two role objects with the same
        // id stay unless equals treats them as equal.
        rolesToAdd = rolesToAdd.stream().distinct().collect(Collectors.toList());
        
        for (UserRole role : rolesToAdd) {
            addRoleToUser(userInstance, role, isManuallyProcessed);
        }
    }

    /**
     * Each join row gets a fresh random UUID. manuallyAdded is stored as 1 or 0 from
     * isManuallyProcessed.
     */
    private void addRoleToUser(UserInstance userInstance, UserRole role, boolean isManuallyProcessed)
            throws SQLException, NoDBconnectionException {
        String sqlMessage = "INSERT INTO joinUserRole SET uid={0}, userId={1}, roleId={2}, manuallyAdded={3}, lastModifDate=NOW(), deleted=0";
        String sqlCommand = MessageFormat.format(sqlMessage,
                util_2.Quote(UUID.randomUUID().toString()),
                util_2.Quote(userInstance.getId()),
                util_2.Quote(role.getId()),
                (isManuallyProcessed) ? 1 : 0);
        lorratecSQL.executeUpdate(sqlCommand);
        userInstanceCache.clear();
    }

    /**
     * Returns every role that is not soft-deleted, in the database's natural order.
     */
    public List<UserRole> getAllUserRoles() throws SQLException, NoDBconnectionException {
        try {
            String sqlRoleCommand = "SELECT  * FROM userrole WHERE deleted=0";
            return getUserRolesFromSqlCommand(sqlRoleCommand);
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to get roles");
            throw e;
        }
    }

    /**
     * Joins roles to the user's join rows, skipping soft-deleted rows on both sides. Highest
     * priority comes first.
     */
    public List<UserRole> getRolesOfUser(String id) throws SQLException, NoDBconnectionException {

        try {
            String sqlRoleFormat = "SELECT * FROM userrole, joinuserrole WHERE userRole.uid = joinuserrole.roleId AND joinuserrole.userid = {0} AND joinuserrole.deleted=0 AND userrole.deleted=0 ORDER BY userRole.priority DESC";
            String sqlRoleCommand = MessageFormat.format(sqlRoleFormat, util_2.Quote(id));
            return getUserRolesFromSqlCommand(sqlRoleCommand);
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to get roles for user ("
                            + id + ")"
            );
            throw e;
        }
    }

    /**
     * Maps each row to a UserRole. The same code serves plain role queries and queries joined with
     * the join table.
     */
    private List<UserRole> getUserRolesFromSqlCommand(String sqlRoleCommand) throws SQLException, NoDBconnectionException {
        ResultSet rs = null;
        try {
            rs = lorratecSQL.executeQuery(sqlRoleCommand);

            List<UserRole> result = new ArrayList<UserRole>();
            while (rs.next()) {
                // uid
                String roleId = rs.getString("userrole.uid");
                String roleName = rs.getString("name");
                String roleDescription = rs.getString("description");
                Boolean roleIsPreferences = rs.getBoolean("preferences");
                Boolean roleIsReadOnly = rs.getBoolean("readonly");
                Boolean roleManuallyAdded = false;
                // manuallyAdded exists only when the join table is part of the query. For plain
                // role queries the lookup throws and the value stays false.
                try {
                    roleManuallyAdded = rs.getBoolean("manuallyAdded");
                } catch (SQLException e) {
                    // Field may not be here at all
                }
                UserRole role = new UserRole(roleId, roleName, roleDescription, roleIsPreferences, roleIsReadOnly, roleManuallyAdded);
                role.setPriority(rs.getInt("priority"));

                result.add(role);
            }
            return result;
        } finally {
            closeStatementFromRS(rs);
        }
    }

    /**
     * Closes the statement behind the result set, which under JDBC also closes the result set. A
     * null result set is ignored, and close failures are only logged.
     */
    public static void closeStatementFromRS(ResultSet rs) {
        try {
            if (rs != null && rs.getStatement() != null) {
                rs.getStatement().close();
            }
        } catch (SQLException e) {
            System_Out_Display.addSaveError(e, "SQL Exception while closing result set:" + e.getMessage());
        }
    }

    /**
     * Same as the three-argument form with SSO off.
     */
    public boolean verifyPassword(String login, String password
    ) {
        return verifyPassword(login, password, false);
    }

    /**
     * LDAP is tried first when enabled and the login is not bypassed. Otherwise, or when LDAP
     * fails with an exception or an SSO check is refused, the password is checked against the
     * master key, then the stored digest, then the stored encrypted private key.
     */
    public boolean verifyPassword(String login, String password, boolean useSSO
    ) {
        // check if ldap is activated, if ldap is activated connect first in ldap
        if (LDAPUserManager.getInstance().isEnabled()) {
            if (!LDAPUserManager.getInstance().isLoginBypassed(login)) {
                try {
                    // Check if SSO is used to log in
                    if (useSSO && password.equals(thisLorratecApplication.getProperties("SSOKey", null))) {
                        // Using SSO : no real password
                        UserInstance userInstance = getUserInstanceFromLogin(login);
                        // SSO succeeds only for a known user whose status is Active; the SSO key
                        // is not checked further.
                        boolean isActiveLorratecMember = userInstance != null && userInstance.getStatus() == UserInstance.UserInstanceStatus.Active;
                        if (isActiveLorratecMember) {
                            System_Out_Display.addSaveFormatedMsg("LDAP + SSO: User [{0}] connected with SSO (Single Sign On): login verification succeeded", login);
                            return true;
                        } else {
                            // A refused SSO user does not return here; control continues to the
                            // local password checks.
                            System_Out_Display.addSaveFormatedMsg("LDAP + SSO: User [{0}] connected with SSO (Single Sign On): user is NOT a member of a Lorratec group", login);
                        }
                    } else {
                        // connect as ldap user and check if the group is activated
                        if (LOGGER.isDebugEnabled()) {
                            System_Out_Display.addSaveMsg("Check LDAP password");
                        }
                        UserInstance userInstance = getInstance().getUserInstanceFromLogin(login);

                        // The application login is mapped to its LDAP form before authenticating.
                        String ldapLogin = LDAPUserManager.getInstance().lorratecToLDAPLogin(login);
                        boolean isLoginAndPasswordGood = LDAPUserManager.getInstance().checkAuthentication(ldapLogin, password);
                        if (isLoginAndPasswordGood) {
                            System_Out_Display.addSaveFormatedMsg("LDAP: User [{0}] password verification OK.", ldapLogin);
                        } else {
                            System_Out_Display.addSaveFormatedMsg("LDAP: User [{0}] password verification failed.", ldapLogin);
                        }

                        // Both a correct LDAP password and an Active local account are required.
                        // The LDAP path returns this result directly, so the local checks are
                        // never tried for LDAP users.
                        boolean isGroupGood = isLoginAndPasswordGood && (userInstance != null) && (userInstance.getStatus() == UserInstance.UserInstanceStatus.Active);
                        if (isLoginAndPasswordGood && (!isGroupGood)) {
                            System_Out_Display.addSaveFormatedMsg("LDAP: User [{0}] group verification failed.", ldapLogin);
                        }
                        return isLoginAndPasswordGood && isGroupGood;
                    }
                } catch (Throwable e) {
                    System_Out_Display.addSaveError(e, "Got an exception when connecting to LDAP with default user.");
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    System_Out_Display.addSaveMsg("User " + login + " is not a LDAP user: check the ldap.bypass.logins property");
                }
            }
        }

        // A null password gives a null digest, which is rejected here.
        String encryptedPassword = encryptPassword(password);
        if (encryptedPassword == null) {
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            System_Out_Display.addSaveMsg("Verify password for " + login);
        }

        // check if masterkey is defined and if the user sent this key
        String masterKey = thisLorratecApplication.getProperties("masterKey");
        // The masterKey property is compared with the digest of the given password, so it must
        // hold a digest, not plain text. An empty property disables this check.
        if (!masterKey.isEmpty() && encryptedPassword.equals(masterKey)) {
            return true;
        }

        // getDigestedPassword also returns null on a database error, so a failed read leads to the
        // private-key path below.
        String dbDigestedPassword = getDigestedPassword(login);
        if (dbDigestedPassword != null) {
            // When a digest is stored, it alone decides the result; the private key is not
            // consulted.
            return dbDigestedPassword.equals(encryptedPassword);
        }

        // No digested password stored: try to verify it with the private key stored in the DB
        try {
            // Accounts saved with generated keys have no digest, so the password is tested by
            // trying to decrypt the stored private key with it.
            UserInstance user = getUserInstanceFromLogin(login);
            if (user == null) {
                return false;
            }

            byte[] privateKey = getPrivateKey(user.getId());
            if (privateKey == null) {
                return false;
            }
            System_Out_Display.addSaveMsg("User: " + login
                            + " - Try to verify password using private key stored in the DB"
            );
            // A null result, like EncryptionException, means the password does not open the key.
            byte[] decryptPrivateKey = SecurityCodec.decryptPrivateKey(privateKey, password);
            if (decryptPrivateKey == null) {
                return false;
            }
            System_Out_Display.addSaveMsg("User: " + login
                            + " - Password OK, store it in the DB"
            );
            // Change user password
            try {
                // On success the digest is stored, so the next login for this user is decided by
                // the digest comparison above.
                changePassword(new UserIdentification(user), password);
            } catch (SQLException | NoDBconnectionException e) {
                System_Out_Display.addSaveError("Failed to change password for user " + login);
            }

            return true;
        } catch (SQLException | KeyException | NoSuchAlgorithmException | UnknownUserException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e);
            return false;
        } catch (EncryptionException e) {
            return false;
        }
    }

    /**
     * Stores the digest of the new password on the row matching the login, not the uid. Returns
     * false for a null password. It does not check how many rows changed and does not clear the id
     * cache.
     */
    public boolean changePassword(UserIdentification userIdentification, String password) throws SQLException, NoDBconnectionException {
        String login = userIdentification.getUserInstanceLogin();
        String encryptedPassword = encryptPassword(password);
        if (encryptedPassword == null) {
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            System_Out_Display.addSaveMsg("Change password for " + login);
        }

        String sqlFormat = "update userinstance SET password= {1}, "
                + "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) "
                + "WHERE login={0}";
        String sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(login), util_2.Quote(encryptedPassword));
        try {
            lorratecSQL.executeUpdate(sqlCommand);
            System_Out_Display.addSaveMsg("Password changed for " + login);
            return true;
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to change password for user" + login);
            throw e;
        }
    }

    /**
     * Return an encrypted password, in particular the
     * SHA hash algorithm is used in order to create a 160-bit hash value
     *
     * @param password the password to encrypt
     * @return the encrypted password (maybe <code>null</code> if an error has
     * occurred during the encryption)
     */
    private static String encryptPassword(String password) {
        if (password == null) {
            return null;
        }
        MessageDigest md = null;
        try {
            // An unavailable "SHA" algorithm makes the method return null; callers treat null as a
            // failed check or a refused change.
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            System_Out_Display.addSaveError(e);
            return null;
        }
        // The digest is taken over the UTF-8 bytes and Base64-encoded, so the same password always
        // gives the same stored text.
        byte[] raw = md.digest(password.getBytes(Charsets.UTF_8));
        return Base64.encodeToString(raw, false);
    }

    /**
     * Table view of all users that also offers a popup to load, export and import preferences. The
     * popup maps selected rows back to users through the list captured by the last getTableModel
     * call.
     */
    public class ServerUserInstancesOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

        /**
         * Refilled on each getTableModel call. Row i of the model is userInstances.get(i), as long
         * as the view does not reorder rows.
         */
        private List<UserInstance> userInstances;

        @Override
        public int[] getColumnWidth() {
            return new int[]{10, 50, 100, 50, 100};
        }

        @Override
        public String getName() {
            return "User Instances";
        }

        @Override
        public Vector<String> getPath() {
            Vector<String> path = new Vector<String>();
            path.addElement("Lorratec");
            path.addElement("Users");
            return path;
        }

        @Override
        public TableModel getTableModel() {

            // The model has eight columns, while getColumnWidth gives five widths.
            DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Id", "Login", "name", "Group name", "Group Login", "Status", "TMHomeStatus", "Role"}, 0);

            try {
                userInstances = getAllUserInstances();

                for (UserInstance user : userInstances) {
                    // Role names are joined with ", " into one cell; for roles A and B the cell
                    // reads "A, B".
                    List<String> roleNames = VectorUtilities.collect(user.getRoles(),
                            new Operation<UserRole, String>() {
                        @Override
                        public String perform(UserRole object) {
                            return object.getName();
                        }
                    });
                    String rolesDescription = StringUtilities.concatenateStrings(roleNames, ", ");
                    model.addRow(new Object[]{
                        user.getId(), user.getLogin(), user.getName(), user.getGroupName(), user.getGroupLogin(), user.getStatus(), user.getTmHomeStatus(), rolesDescription
                    });
                }
            } catch (SQLException | NoDBconnectionException e) {
                System_Out_Display.addSaveError(e);
            }

            return model;
        }

        /**
         * Requires getTableModel to have run first, since the row indices address the list it
         * filled.
         */
        public UserInstance[] getSelectedUserInstances(int[] selectedRows) {
            UserInstance[] selected = new UserInstance[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                selected[i] = userInstances.get(selectedRows[i]);
            }
            return selected;
        }

        @Override
        public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, final Frame parentFrame) {

            JPopupMenu popupMenu = new JPopupMenu();

            final UserInstance[] selectedUsers = getSelectedUserInstances(selectedRows);
            // Export and import both use the configured site, not a site chosen in the view.
            final String siteName = thisLorratecApplication.getProperties("siteName");

            // Load all user
            JMenuItem item = new JMenuItem("Load ALL users from shared keys directory");
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Both load items hand the database interface to UserInstanceLoader; the
                    // selection is ignored.
                    UserInstanceLoader.getInstance(lorratecSQL).loadAllUserPreferences();
                }
            });

            // Load users
            JMenuItem item2 = new JMenuItem("Load ONLY SOME users from shared keys directory");
            item2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    UserInstanceLoader.getInstance(lorratecSQL).loadSomeUserPreferences();
                }
            });

            // export user preferences
            JMenuItem item3 = new JMenuItem("Export user preferences");
            item3.addActionListener(new ActionExportUserPreferences(selectedUsers, parentFrame, siteName));

            // Import user preferences
            JMenuItem item4 = new JMenuItem("Import user preferences");
            item4.addActionListener(new ActionImportUserPreferences(selectedUsers, parentFrame, siteName));

            popupMenu.add(item);
            popupMenu.add(item2);
            popupMenu.add(item3);
            popupMenu.add(item4);

            return popupMenu;
        }

        /**
         * Opens a directory chooser and returns the target ZIP file recorded by the action
         * listener, or null on cancel. The listener appends the per-login file name to the chosen
         * directory.
         */
        private File promptForDirectoryDestination(UserInstance userInstance, Frame parentFrame) {        
            JFileChooser jfc = new JFileChooser();

            // The listener is given the user's login so it can build the file name before the
            // dialog opens.
            ServerUserInstancesManager.FileChooserPerformActionlister jcal = new ServerUserInstancesManager.FileChooserPerformActionlister(jfc, userInstance.getLogin(), parentFrame); // The action listener that records the file name

            String boxTitle;
            if (userInstance != null && userInstance.getLogin() != null && !userInstance.getLogin().isEmpty()) {
                boxTitle = "Select destination folder for \"" + userInstance.getLogin() + "\" preferences";
            } else {
                boxTitle = "Select destination folder to save preferences";
            }

            jfc.setDialogType(JFileChooser.OPEN_DIALOG);
            jfc.setDialogTitle(boxTitle);
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setMultiSelectionEnabled(false);
            jfc.addActionListener(jcal);
            // Modal; the listener has already set or cleared its file by the time this call
            // returns.
            jfc.showSaveDialog(parentFrame);

            // Returns the listener's file, not the chooser's own selection, so the appended file
            // name and the overwrite answer are included.
            return jcal.getSelectedFile();
        }

        /**
         * Prompt user for a ZIP file source
         *
         * @param userInstance
         * @return null if no file selected or filename if provided
         */
        private File promptForZipFileSource(UserInstance userInstance, Frame parentFrame) {
            JFileChooser jfc = new JFileChooser();

            String boxTitle;
            if (userInstance != null && userInstance.getLogin() != null && !userInstance.getLogin().isEmpty()) {
                boxTitle = "Select zip file for \"" + userInstance.getLogin() + "\"";
            } else {
                boxTitle = "Select zip file to load preferences";
            }
            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
            jfc.setDialogTitle(boxTitle);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jfc.setFileFilter(new ServerUserInstancesManager.ZipFileFilter());
            jfc.setMultiSelectionEnabled(false);
            jfc.showOpenDialog(parentFrame);
            // Returns the chooser's selection as is; the caller checks the extension.
            return jfc.getSelectedFile();
        }

        /**
         * For each selected user, asks for a ZIP file, reads preferences from it and saves them
         * for that user on the given site. A failure for one user shows a warning and moves on to
         * the next.
         */
        public class ActionImportUserPreferences implements ActionListener {

            private UserInstance[] selectedUsers;
            private Frame parentFrame;
            private String siteName;

            public ActionImportUserPreferences(UserInstance[] selectedUsers, Frame parentFrame, String siteName) {
                this.selectedUsers = selectedUsers;
                this.parentFrame = parentFrame;
                this.siteName = siteName;
            }

            @Override
            public void actionPerformed(ActionEvent arg0) {
                for (UserInstance user : selectedUsers) {
                    try {
                        File file = promptForZipFileSource(user, parentFrame);
                        if (file != null) {
                            // The extension check is repeated even though the filter only shows
                            // ZIP files, because the user can still type another name.
                            if (!"zip".equals(FileUtilities.getExtension(file).toLowerCase())) {
                                LorratecDialog.forceDialog("Warning...", "The selected file is not a ZIP!", "Ok", null, parentFrame, LorratecDialog.ICON_WARNING);
                            } else { // ZIP EXT
                                UnzipUserPreferences unzip = new UnzipUserPreferences(file, siteName);
                                UserPreferences userPref = unzip.getUserPreferences();

                                // Save dump of user preference to the user instance
                                saveUserPreferences(user, userPref, siteName, null);
                                LorratecDialog.forceDialog("Success...", "Preferences are successfully imported for "
                                        + user.getLogin(), "Ok", null, parentFrame, LorratecDialog.ICON_LORRATEC);
                            }
                        }
                    } catch (Exception e) {
                        System_Out_Display.addSaveError(e);
                        LorratecDialog.forceDialog("Warning...", "Impossible to load user preferences for " + user.getLogin(), "Ok", null, parentFrame, LorratecDialog.ICON_WARNING);
                    }
                }
            }
        }

        /**
         * For each selected user, reads current preferences, packs them into a ZIP and writes it
         * where the user chooses. Cancelling skips that user.
         */
        public class ActionExportUserPreferences implements ActionListener {

            private UserInstance[] selectedUsers;
            private Frame parentFrame;
            private String siteName;

            public ActionExportUserPreferences(UserInstance[] selectedUsers, Frame parentFrame, String siteName) {
                this.selectedUsers = selectedUsers;
                this.parentFrame = parentFrame;
                this.siteName = siteName;
            }

            @Override
            public void actionPerformed(ActionEvent arg0) {
                for (UserInstance user : selectedUsers) {
                    try {
                        // Preset managers are reloaded from files before each user so the
                        // extension mapping passed to the ZIP builder is current.
                        PresetManager.reloadPresetManagersFromFiles();
                        UserPreferences userPref = getUserPreferences(user, siteName);
                        ZipUserPreferences zip = new ZipUserPreferences(userPref, PresetManager.getExtensionMapping());
                        File destFile = promptForDirectoryDestination(user, parentFrame);
                        if (destFile != null) {
                            // The ZIP is built before the prompt, so preferences are read even
                            // when the user then cancels.
                            zip.generateZip(destFile);
                            LorratecDialog.forceDialog("Success...", "Preferences are successfully exported for \""
                                    + user.getLogin() + "\"", "Ok", null, parentFrame, LorratecDialog.ICON_LORRATEC);
                        }
                    } catch (Exception e) {
                        System_Out_Display.addSaveError(e);
                        LorratecDialog.forceDialog("Warning...", "Impossible to save user preferences for "
                                + user.getLogin(), "Ok", null, parentFrame, LorratecDialog.ICON_WARNING);
                    }
                }
            }
        }
    }

    // Tiny utility class to filter zip file
    private static class ZipFileFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            // Matches the extension case-insensitively, so both "a.ZIP" and "a.zip" are shown.
            return "zip".equals(FileUtilities.getExtension(file).toLowerCase());
        }

        @Override
        public String getDescription() {
            return "Zip files (.zip)";
        }
    }

    /**
     * Listens on a directory chooser and records the ZIP file to write in the chosen directory. It
     * asks before reusing an existing file.
     */
    public static class FileChooserPerformActionlister implements ActionListener {

        /**
         * Stays null until an approve action sets it; a cancel action sets it back to null.
         */
        private File destFile;
        private JFileChooser fileChooser;
        private String completFilename;
        private Frame parentFrame;

        public FileChooserPerformActionlister(JFileChooser fileChooser, String userFilename, Frame parentFrame) {
            this.fileChooser = fileChooser;
            this.parentFrame = parentFrame;
            // A login "admin" gives "admin_user_preferences.zip"; a null or empty login gives
            // "user_preferences.zip".
            this.completFilename = (userFilename != null && !userFilename.isEmpty() ? userFilename + "_" : "") + "user_preferences.zip";
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("ApproveSelection")) {
                File f = new File(fileChooser.getSelectedFile().getAbsolutePath(), completFilename);
                // For an existing file, "yes" keeps it as the target. "No" reopens the save
                // dialog, whose approve or cancel action comes back through this listener.
                if (f.exists()) {
                    boolean erase = LorratecDialog.yesNoDialog("Warning", "Would you like erase " + f.getName() + " ?",
                            parentFrame, LorratecDialog.ICON_QUESTION);
                    if (erase) {
                        destFile = f;
                    } else {
                        fileChooser.showSaveDialog(null);
                    }
                } else {
                    destFile = f;
                }
            } else if (e.getActionCommand().equals("CancelSelection")) {
                destFile = null;
            }
        }

        public File getSelectedFile() {
            return destFile;
        }
    }

    /**
     * Read-only table of all non-deleted roles, listed under the same path as the user view.
     */
    private class ServerRolesOnlineInfo implements IOnlineInfo {

        @Override
        public int[] getColumnWidth() {
            return new int[]{10, 50, 100, 50, 100};
        }

        @Override
        public String getName() {
            return "Roles";
        }

        @Override
        public Vector<String> getPath() {
            Vector<String> path = new Vector<String>();
            path.addElement("Lorratec");
            path.addElement("Users");
            return path;
        }

        @Override
        public TableModel getTableModel() {

            DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Id", "Name", "Description"}, 0);

            try {
                List<UserRole> roles = getAllUserRoles();

                for (UserRole role : roles) {
                    model.addRow(new Object[]{
                        role.getId(), role.getName(), role.getDescription()
                    });
                }
            } catch (SQLException | NoDBconnectionException e) {
                System_Out_Display.addSaveError(e);
            }

            return model;
        }
    }

    /**
     * Returns the first matching non-deleted role, or null when none matches.
     */
    public UserRole getRole(String roleId) throws SQLException, NoDBconnectionException {
        try {
            String sqlRoleFormat = "SELECT * FROM userRole WHERE uid = {0} AND deleted=0";
            String sqlRoleCommand = MessageFormat.format(sqlRoleFormat, util_2.Quote(roleId));
            List<UserRole> userRolesFromSqlCommand = getUserRolesFromSqlCommand(sqlRoleCommand);

            if (userRolesFromSqlCommand.isEmpty()) {
                return null;
            }
            return userRolesFromSqlCommand.get(0);
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to get roles for user ("
                            + roleId + ")"
            );
            throw e;
        }
    }

    /**
     * Always assigns a new id, replacing any id already on the role. Returns the role reread from
     * the database. A constraint violation, such as a duplicate name, becomes
     * UserGroupNameAlreadyUsedException.
     */
    public UserRole saveNewUserRole(UserRole role, UserInstance connectedUser
    ) throws SQLException, NoDBconnectionException, UserGroupNameAlreadyUsedException {
        try {
            role.generateId();

            String sqlMessage = "INSERT INTO userRole SET uid = {0}, name= {1}, description={2}, priority={3}, preferences={4}, readonly={5}, lastModifDate=NOW(), deleted=0";
            // The two boolean flags are inserted unquoted, as MessageFormat renders them, while
            // the other values go through util_2.Quote.
            String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(role.getId()),
                    util_2.Quote(role.getName()), util_2.Quote(role.getDescription()), util_2.Quote(role.getPriority()), role.isPreferences(), role.isReadOnly()
            );
            lorratecSQL.executeUpdate(sqlCommand);

            
            if (connectedUser != null && role != null) {
                try {
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "save role : " + role.getName() + "-" + role.getId());
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Add access log error", e);
                }

                // Send a audit message to all listening Auditor Client.
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                            .withUserRole(role.getId(), role.getName())
                            .withAuditorEventType(AuditorEventType.AUDIT_ADD_USER_ROLE);

                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }
            // Reread after the insert, so the caller gets the stored values.
            return getRole(role.getId());
        } catch (SQLIntegrityConstraintViolationException e) {
            throw new UserGroupNameAlreadyUsedException(role.getName());
        }
    }

    /**
     * Updates a role that is not read-only, according to the flag on the object passed in. A
     * duplicate-name violation is reported as UserGroupNameAlreadyUsedException.
     */
    public UserRole modifyUserRole(UserRole role, UserInstance connectedUser
    ) throws SQLException, NoDBconnectionException, UserGroupNameAlreadyUsedException {
        try {
            if (role.isReadOnly()) {
                // This plain SQLException is not an integrity violation, so it passes the catch
                // below and reaches the caller unchanged.
                throw new SQLException("Read only role cannot be modified");
            }
            String roleId = role.getId();

            String sqlMessage = "UPDATE userRole SET name= {0}, description={1}, priority={2}, preferences={3}, readonly={4}, lastModifDate=NOW() where uid = {5}";
            String sqlCommand = MessageFormat.format(sqlMessage,
                    util_2.Quote(role.getName()), util_2.Quote(role.getDescription()), util_2.Quote(role.getPriority()),
                    role.isPreferences(), role.isReadOnly(), util_2.Quote(roleId));

            lorratecSQL.executeUpdate(sqlCommand);
            // Cleared because cached users carry copies of their roles.
            userInstanceCache.clear();

            
            if (connectedUser != null) {
                try {
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "modify role : " + role.getName() + "-" + role.getId());
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Add access log error", e);
                }

                // Send a audit message to all listening Auditor Client.
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                            .withUserRole(role.getId(), role.getName())
                            .withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER_ROLE);

                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }
            return getRole(roleId);
        } catch (SQLIntegrityConstraintViolationException e) {
            throw new UserGroupNameAlreadyUsedException(role.getName());
        }
    }

    /**
     * Soft-deletes a role that is not read-only, together with its joins and its role-owned
     * properties and presets. These rows get NOW() directly rather than the forward-only
     * lastModifDate used for users.
     */
    public void deleteUserRole(UserRole role, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        String id = role.getId();

        if (role.isReadOnly()) {
            throw new SQLException("Read only role cannot be deleted");
        }
        String sqlMessage1 = "UPDATE joinUserRole SET deleted=NOW(), lastModifDate=NOW() WHERE roleId={0} AND deleted=0";
        String sqlCommand1 = MessageFormat.format(sqlMessage1, util_2.Quote(id));
        lorratecSQL.executeUpdate(sqlCommand1);
        String sqlMessage2 = "UPDATE property SET deleted=NOW(), lastModifDate=NOW() WHERE owner={0} AND type={1} AND deleted=0";
        String sqlCommand2 = MessageFormat.format(sqlMessage2, util_2.Quote(id), UserProperty.UserPropertyOwner.ROLE.ordinal());
        lorratecSQL.executeUpdate(sqlCommand2);
        String sqlMessage3 = "UPDATE preset SET deleted=NOW(), lastModifDate=NOW() WHERE owner={0} AND type={1} AND deleted=0";
        String sqlCommand3 = MessageFormat.format(sqlMessage3, util_2.Quote(id), UserProperty.UserPropertyOwner.ROLE.ordinal());
        lorratecSQL.executeUpdate(sqlCommand3);

        // Unlike the other updates here, this one has no deleted=0 filter, so deleting a role
        // again restamps its deleted time.
        String sqlMessage = "UPDATE userRole SET deleted=NOW(), lastModifDate=NOW() WHERE uid={0}";
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(role.getId()));
        lorratecSQL.executeUpdate(sqlCommand);
        userInstanceCache.clear();

        if (connectedUser != null) {
            try {
                lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "delete role : " + role.getName() + "-" + role.getId());
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }

            // Send a audit message to all listening Auditor Client.
            try {
                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                        .withUserRole(role.getId(), role.getName())
                        .withAuditorEventType(AuditorEventType.AUDIT_REMOVE_USER_ROLE);

                Auditor.audit(auditorBuilder);
            } catch (Exception e) {
                LOGGER.error("Impossible to construct the audit element", e);
            }
        }

    }

    /**
     * Returns the stored digest for a non-deleted login. It gives null both when no row matches
     * and when the query fails, and callers cannot tell those cases apart.
     */
    public String getDigestedPassword(String login) {
        String sqlFormat = "SELECT password FROM userinstance WHERE login={0} AND deleted=0";
        String sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(login));
        ResultSet rs = null;
        try {
            rs = lorratecSQL.executeQuery(sqlCommand);
            if (!rs.next()) {
                return null;
            } else {
                return rs.getString("password");
            }
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to verify password for user ("
                            + login + ")"
            );
            return null;
        } finally {
            closeStatementFromRS(rs);
        }
    }

    public LorratecDatabaseInterface getDbInterface() {
        return lorratecSQL;
    }

    /**
     * Returns the cached list while the cache probes find no change. Otherwise it rebuilds the
     * list from active users whose reportPermission property for the configured site is true, and
     * caches the result.
     */
    public Collection<? extends ReportDoctor> getReportDoctors() throws SQLException, NoDBconnectionException {

        try {
            Collection<? extends ReportDoctor> cachedValue = reportDoctorListCache.getReportDoctors();
            if (cachedValue != null) {
                return cachedValue;
            }

            List<UserInstance> allUserInstances = getAllUserInstances();

            List<ReportDoctor> result = new ArrayList<ReportDoctor>();

            for (UserInstance userInstance : allUserInstances) {
                // The property is fetched for every user, active or not; the status test comes
                // after.
                UserProperty property = ServerUserPropertyManager.getInstance().getUserProperty(userInstance, "reportPermission", thisLorratecApplication.getProperties("siteName"));
                if (userInstance.getStatus() == UserInstance.UserInstanceStatus.Active && property != null) {
                    if (Boolean.TRUE.equals(LorratecProperties.getBoolean(property.getValue()))) {
                        // The display name is used only when its trimmed length is over 1; a name
                        // " J " trims to "J" and falls back to the login.
                        if (userInstance.getName() != null && userInstance.getName().trim().length() > 1) {
                            result.add(new ReportDoctor(userInstance.getName()));
                        } else {
                            result.add(new ReportDoctor(userInstance.getLogin()));
                        }
                    }
                }

            }

            reportDoctorListCache.setReportDoctors(result);
            return result;
        } catch (SQLException | NoDBconnectionException e) {
            throw e;
        }
    }

    /**
     * Returns active users whose messagesPermission property allows RECEIVE. The list is shared
     * through the recipient cache, so it is the same for every asking user.
     */
    public Collection<? extends UserInstance> getAvailableMessageRecipients(UserInstance userInstanceAskingForTheList
    ) throws SQLException, NoDBconnectionException {

        try {
            Collection<? extends UserInstance> cachedValue = messageRecipientsListCache.getMessageRecipients();
            if (cachedValue != null) {
                return cachedValue;
            }

            List<UserInstance> allUserInstances = getAllUserInstances();

            List<UserInstance> result = new ArrayList<UserInstance>();

            for (UserInstance userInstance : allUserInstances) {
                if (userInstance.getStatus() == UserInstance.UserInstanceStatus.Active) {
                    UserProperty property = ServerUserPropertyManager.getInstance().getUserProperty(userInstance, "messagesPermission", thisLorratecApplication.getProperties("siteName"));
                    if (property != null) {
                        // A property value that does not yield a permission gives null, and that
                        // user is left out.
                        MessagesPermission messagesPermission = MessagesPermission.computeFromPropertyValue(property.getValue());
                        if (messagesPermission != null && messagesPermission.isAllowedTo(MessagesPermission.RECEIVE)) {
                            result.add(userInstance);
                        }
                    }
                }
            }

            messageRecipientsListCache.setMessageRecipients(result);
            return result;
        } catch (SQLException | NoDBconnectionException e) {
            throw e;
        }
    }

    /**
     * Reads the serialized profile from the publicKey column. Returns null when the column is null
     * or empty, and throws UnknownUserException when the uid has no row.
     */
    public profile getProfile(UserInstance userInstance
    ) throws SQLException, NoDBconnectionException, UnknownUserException {
        String sqlMessage = "SELECT publicKey from userInstance WHERE uid= {0}";
        String userInstanceId = userInstance.getId();
        String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstanceId));

        ResultSet resultSet = lorratecSQL.executeQuery(sqlCommand);
        try {
            if (!resultSet.next()) {
                throw new UnknownUserException("userInstanceId");
            }
            byte[] profileBytes = resultSet.getBytes("publicKey");

            if (profileBytes == null || profileBytes.length == 0) {
                return null;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(profileBytes);
            try {
                // An unreadable profile is reported as SQLException so callers handle it like any
                // other database failure.
                return profile.readFromObjectInputStream(bais);
            } catch (IOException e) {
                System_Out_Display.addSaveError(e);
                throw new SQLException(e.getMessage());
            }
        } finally {
            closeStatementFromRS(resultSet);
        }
    }

    /**
     * Records the connection address and login time for the connection's user. Every failure is
     * only logged, so a login never fails because of this bookkeeping.
     */
    public void saveUserInstanceConnectionInfo(ConnectionInfo currConn) {
        if (currConn == null) {
            return;
        }

        try {
            UserInstance userInstance = currConn.getUserInstance();
            if (userInstance != null && lorratecSQL != null) {
                String sqlMessage = "update userinstance  set lastLoginAddress = {1}, lastLoginDate = NOW(), lastModifDate=NOW() where uid= {0}";
                String sqlCommand = MessageFormat.format(sqlMessage, util_2.Quote(userInstance.getId()),
                        util_2.Quote(currConn.getAddress().toString()));
                lorratecSQL.executeUpdate(sqlCommand);
            }
            // The id cache is cleared even when no user or database interface was available.
            userInstanceCache.clear();

        } catch (Throwable e) {
            System_Out_Display.addSaveError(e);
        }
    }

    /**
     * Returns users that have a matching property row of type 2 that is not deleted. A non-empty
     * name also adds a LIKE filter on the value, wrapped in percent signs, so value "abc" matches
     * any value containing "abc".
     */
    List<UserInstance> getUserInstances(String parameterName, String parameterValue) throws SQLException, NoDBconnectionException {

        String sqlFormat = "SELECT * FROM userinstance where  exists (select 1 from property where name={0}";
        if (parameterName != null && !parameterName.isEmpty()) {
            sqlFormat += "and value like {1}";
        }
        sqlFormat += " and type=2 and  deleted=0 and userinstance.uid=property.owner)";

        // Both arguments are always formatted, but {1} appears in the query only when the name
        // check added the LIKE clause.
        String sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(parameterName), util_2.Quote("%" + parameterValue + "%"));

        ResultSet rs = null;
        try {
            List<UserInstance> result = new ArrayList<UserInstance>();
            rs = lorratecSQL.executeQuery(sqlCommand);

            while (rs.next()) {
                result.add(constructUserInstanceFromResultSet(rs));
            }

            return result;
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to get users");
            throw e;
        } finally {
            closeStatementFromRS(rs);
        }
    }

}
