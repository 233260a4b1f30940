/*
 * Reads, merges, saves and soft-deletes rows of the `property` table, where each row belongs to a
 * DEFAULT, ROLE or USER owner and is tied to one site or, with an empty site, to all sites.
 * Lookups build SQL with MessageFormat and turn rows into UserProperty objects through
 * getUserPropertyFromSqlCommand. Merged views feed rows into a PropertiesCollector in the order
 * default, roles, user, so later owners override earlier ones. Writes go through the two-argument
 * saveUserProperty, which upserts by uid and, for a connected user, writes an access log and an
 * audit event. The database handle is set by initialize, which must run before any query or write.
 */
package lorratec.generic.userPreferences;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * <p>
 * Used only on server side, saves and gets users properties from database
 * </p>
 *
 *
 */
public class ServerUserPropertyManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Created eagerly with the class; the constructor is private, so callers share this one object
     * through getInstance.
     */
    private static ServerUserPropertyManager instance = new ServerUserPropertyManager();

    public static ServerUserPropertyManager getInstance() {
        return instance;
    }

    /**
     * Null until initialize is called; every read and write goes through it.
     */
    private LorratecDatabaseInterface lorratecSQL;

    /**
     * Boolean expression read from application properties at initialize; when null or empty,
     * setLocalSite never tags a property with a site.
     */
    private String sitePropertyCondition = null;

    public void initialize(LorratecDatabaseInterface lorratecSQL) {
        this.lorratecSQL = lorratecSQL;
        sitePropertyCondition = thisLorratecApplication.getProperties("sitePropertyCondition");
    }

    private ServerUserPropertyManager() {
    }

    /**
     * Merges property lists so that a property added later replaces an earlier one with the same
     * key; the order of addProperties calls therefore sets precedence.
     */
    private static class PropertiesCollector {

        private final String site;

        /**
         * A null site means rows from several sites can arrive, so the key then includes the site
         * to keep them apart.
         */
        public PropertiesCollector(String site) {
            this.site = site;
        }
        private final Map<String, UserProperty> properties = new HashMap<>();
        private final Operation<UserProperty, String> addToPropertiesOperation = new Operation<UserProperty, String>() {

            @Override
            public String perform(UserProperty object) {
                String key;
                // Example: with site null, "theme" for site A and "theme" for the empty site are
                // kept as "theme//A" and "theme//"; with a site given, both map to "theme" and the
                // one added last wins.
                if (site == null) {
                    key = object.getName() + "//" + object.getSite();
                } else {
                    key = object.getName();
                }
                properties.put(key, object); // Will replace existing property if any
                return null;
            }
        };

        public void addProperties(Collection<UserProperty> propertiesList) {
            // addToPropertiesOperation is applied through VectorUtilities.collect; its result is
            // discarded, so only the map update counts.
            VectorUtilities.collect(propertiesList, addToPropertiesOperation);
        }

        public Collection<UserProperty> getResult() {
            return (properties.values());
        }
    }

    /**
     * Returns the non-deleted rows of one owner, optionally narrowed to one property name and one
     * site. The site is first normalised by checkSite; when that gives null, no site filter is
     * added and rows of every site come back.
     */
    Set<UserProperty> getProperties(UserProperty.UserPropertyOwner owner, String ownerId, String typeDescription, String propertyName, String site) throws SQLException, NoDBconnectionException {
        site = ServerUserInstancesManager.getInstance().checkSite(site);
        String sqlFormat;
        // The {2}/{3} pair makes the name filter optional: with propertyName null, {2} is FALSE
        // and "NOT FALSE" is true, so any name matches; with a name, {2} is TRUE and only name={3}
        // can satisfy the clause.
        sqlFormat = "SELECT * FROM `property` WHERE type= {0} AND owner= {1} AND ((NOT {2}) OR name={3}) AND deleted=0";
        if (site != null) {
            // In MessageFormat two quotes stand for one, so '''' becomes '' in the SQL: rows with
            // an empty site are returned alongside those of the requested site.
            sqlFormat += " and (site={4} or site ='''')";
        }
        String sqlCommand = MessageFormat.format(sqlFormat,
                owner.ordinal(), util_2.Quote(ownerId), (propertyName == null) ? "FALSE" : "TRUE", util_2.Quote(propertyName), util_2.Quote(site));
        try {
            return (getUserPropertyFromSqlCommand(sqlCommand, typeDescription));
        } catch (SQLException | NoDBconnectionException e) {
            // The failure is recorded and then rethrown, so callers still see the exception.
            System_Out_Display.addSaveError(e, "Impossible to find properties for " + owner + " " + ownerId);
            throw e;
        }
    }

    /**
     * Several rows can match one name, for the requested site and for the empty site. A row whose
     * site equals the requested site is preferred; otherwise any one row of the set is returned.
     * Null means no row matched.
     */
    private UserProperty getProperty(UserProperty.UserPropertyOwner type, String owner, String name, String typeDescription, String site) throws SQLException, NoDBconnectionException {

        Set<UserProperty> properties = getProperties(type, owner, typeDescription, name, site);
        if (!properties.isEmpty()) {
            List<UserProperty> correctSite = properties.stream()
                    .filter(p -> p.getSite().equals(site))
                    .collect(Collectors.toList());
            if (!correctSite.isEmpty()) {
                return correctSite.get(0);
            }
            return (properties.iterator().next());
        }
        return null;
    }

    /**
     * Runs the query and builds one UserProperty per row, all labelled with the given
     * typeDescription.
     */
    private Set<UserProperty> getUserPropertyFromSqlCommand(String sqlCommand, String typeDescription) throws SQLException, NoDBconnectionException {
        Set<UserProperty> result = new HashSet<>();

        ResultSet rs = lorratecSQL.executeQuery(sqlCommand);
        try {
            while (rs.next()) {
                String id = rs.getString("uid");
                String value = rs.getString("value");
                String comment = rs.getString("comment");
                String name = rs.getString("name");
                // The stored type is the enum ordinal, matching owner.ordinal() written on save,
                // so reordering the UserPropertyOwner constants would change how existing rows are
                // read.
                UserProperty.UserPropertyOwner type = UserProperty.UserPropertyOwner.values()[rs.getInt("type")];
                String owner = rs.getString("owner");
                String site = rs.getString("site");
                UserProperty userProperty = new UserProperty(id, name, value, comment, type, owner, typeDescription, site);
                result.add(userProperty);
            }
        } finally {
            // Closes the statement behind the result set even when reading a row throws.
            ServerUserInstancesManager.closeStatementFromRS(rs);
        }
        return (result);
    }

    /**
     * Get the list of all user options, default values are taken if not defined in DB
     *
     * @param user
     * @return list of preferences of a user
     */
    public Collection<UserProperty> getAllUserProperties(UserInstance user, String site) throws SQLException, NoDBconnectionException {
        // Builds the effective property set a user sees: defaults first, then each role, then the
        // user's own rows, with later entries overriding earlier ones by key. The merged values
        // pass through a UserPreferences object, and its getProperties result is returned.
        UserPreferences userPreferences = new UserPreferences();
        PropertiesCollector properties = new PropertiesCollector(site);
        // First, load default values
        Collection<UserProperty> defaultProperties = getDefaultProperties(site);
        properties.addProperties(defaultProperties);
        // loop over roles
        // the order is not reliable. For example if user.getRoles() returns role1, role2, ...
        // and role1 inherits properties from obj1 and role2 from obj2 then obj1 = obj2.
        // There's no way to force role1 to prevail on role2.
        // A quick workaround is just to reverse the order of the roles; it's a swap obj2 > obj1.
        // However this is not the final solution! We must change user.getRoles() order!
        ArrayList<UserRole> roles = new ArrayList<>(user.getRoles());
        // Because later additions win, reversing makes the first role from getRoles prevail: with
        // roles [r1, r2] the loop adds r2 then r1, so r1's value stays. This matches
        // getUserProperty, which checks roles in getRoles order and stops at the first hit.
        Collections.reverse(roles);
        for (UserRole role : roles) {
            Set<UserProperty> roleProperties = getProperties(UserProperty.UserPropertyOwner.ROLE, role.getId(), "Role " + role.getName(), null, site);
            properties.addProperties(roleProperties);
        }
        // Now, read user options
        Set<UserProperty> userProperties = getProperties(UserProperty.UserPropertyOwner.USER, user.getId(), "User " + user.getLogin(), null, site);
        // User rows are added last, so a user's own value overrides both role and default values.
        properties.addProperties(userProperties);
        // Done
        userPreferences.addProperties(properties.getResult());
        return userPreferences.getProperties();
    }

    public Collection<UserProperty> getAllRoleProperties(UserRole userRole, String site) throws SQLException, NoDBconnectionException {
        // With a null role the result is empty; otherwise it holds the default values overridden
        // by the role's own rows.
        PropertiesCollector properties = new PropertiesCollector(site);
        if (userRole != null) {
            // First, load default values
            properties.addProperties(getDefaultProperties(site));
            // Then role properties
            properties.addProperties(getProperties(UserProperty.UserPropertyOwner.ROLE, userRole.getId(), "Role " + userRole.getName(), null, site));
        }
        return properties.getResult();
    }

    /**
     * Get a unique property from its name
     *
     * @param user
     * @param name
     * @return the property
     */
    public UserProperty getUserProperty(UserInstance user, String name, String site) throws SQLException, NoDBconnectionException {
        // Unlike the merged views, this queries each owner level in turn and returns at the first
        // level that has the property: user, then roles in getRoles order, then default. Each
        // getProperty call is a separate query.
        UserProperty result = null;
        // loop over user
        result = getProperty(UserProperty.UserPropertyOwner.USER, user.getId(), name, "User " + user.getLogin(), site);
        if (result != null) {
            return result;
        }
        // loop over roles
        for (UserRole role : user.getRoles()) {
            result = getProperty(UserProperty.UserPropertyOwner.ROLE, role.getId(), name, "Role " + role.getName(), site);
            if (result != null) {
                // Found value
                return result;
            }
        }
        // Not found property, try default one
        result = getProperty(UserProperty.UserPropertyOwner.DEFAULT, "", name, "Default", site);
        return result;
    }

    public UserProperty getRoleProperty(UserRole role, String name, String site) throws SQLException, NoDBconnectionException {
        UserProperty property;
        // Gives the role's value if the role has one, else the default, else null; user rows are
        // not considered.
        property = getProperty(UserProperty.UserPropertyOwner.ROLE, role.getId(), name, "Role " + role.getName(), site);
        if (property != null) {
            return property;
        }
        return (getDefaultProperty(name, site));
    }

    public UserProperty getDefaultProperty(String name, String site) throws SQLException, NoDBconnectionException {
        // Default rows are stored with an empty owner id.
        return getProperty(UserProperty.UserPropertyOwner.DEFAULT, "", name, "Default", site);
    }

    public Collection<UserProperty> getDefaultProperties(String site) throws SQLException, NoDBconnectionException {
        // A null name selects all default properties; within a site, both that site's rows and
        // empty-site rows are included.
        return getProperties(UserProperty.UserPropertyOwner.DEFAULT, "", "Default", null, site);
    }

    /**
     *
     * @param id
     * @return The property having the given id
     */
    private UserProperty getProperty(String id) throws SQLException, NoDBconnectionException {
        // Looks up by uid only, ignoring owner and site; a soft-deleted row is treated as absent.
        String sqlFormat = "SELECT * FROM `property` WHERE uid = {0} AND deleted=0";
        String sqlCommand = MessageFormat.format(sqlFormat, util_2.Quote(id));
        try {
            // An empty typeDescription is given because this lookup has no owner context.
            Set<UserProperty> properties = getUserPropertyFromSqlCommand(sqlCommand, "");
            if (properties.isEmpty()) {
                return null;
            } else {
                return (properties.iterator().next());
            }
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to find property " + id);
            throw e;
        }
    }

    /**
     * Save a user preference in database.
     * Should be used in special cases only.
     * May alter the given user property if the site or the id is not set.
     * @param user concerned user
     * @param userProperty document to save
     * @param site
     * @param connectedUser
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public void saveUserProperty(UserInstance user, UserProperty userProperty, String site, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        // With no site given, the application's siteName property is used as the current site.
        if (site == null || site.isEmpty()) {
            site = thisLorratecApplication.getProperties("siteName");
        }

        //if this property already exist as the same value...abort
        UserProperty existing = getUserProperty(user, userProperty.getName(), site);
        if ((existing != null) && existing.getValue().equals(userProperty.getValue())) {
            return;
        }

        userProperty.setOwner(UserProperty.UserPropertyOwner.USER);
        userProperty.setOwnerId(user.getId());
        // A new id is generated when there is no user-level row for this exact site, so a role,
        // default or other-site row is never overwritten and a new user row is inserted instead.
        // Otherwise reusing the existing id makes the save an update of that row.
        if ((existing == null)
                || (existing.getOwner() != UserProperty.UserPropertyOwner.USER)
                || !(existing.getSite().equals(site))) {
            userProperty.generateId();
            existing = null;
        } else {
            userProperty.setId(existing.getId());
            // An existing comment is kept when the incoming property has none.
            if (!StringUtils.isEmpty(existing.getComment()) && StringUtils.isEmpty(userProperty.getComment())) {
                userProperty.setComment(existing.getComment());
            }
        }

        if ((userProperty.getSite() == null) || (userProperty.getSite().isEmpty())) {
            //is property must be inherited for other site
            //is so site is null, else site = current site
            if (site.equals("home")) {
                userProperty.setSite(site);
            } else {
                setLocalSite(userProperty, site);

            }
        }
        // An unset site is stored as the empty string, which getProperties matches for every site.
        if (userProperty.getSite() == null) {
            userProperty.setSite("");
        }
        saveUserProperty(userProperty, connectedUser);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("User {} changed property \"{}\" to \"{}\" for site \"{}\"", user.getLogin(), userProperty.getName(), userProperty.getValue(), userProperty.getSite());
        }
    }

    /**
     * @param prop
     * @param site modidy userPrpoeries values
     */
    public void setLocalSite(UserProperty prop, String site) {
        // The property is exposed to the expression under the name "property" through
        // UserPropertyPropertiesAdapter. When the expression is true the site is set; otherwise it
        // is left as is. Errors in the expression are logged and leave the property unchanged.
        if ((sitePropertyCondition != null) && !sitePropertyCondition.isEmpty()) {
            try {
                boolean setSite = new PropertiesObjects("property", new UserPropertyPropertiesAdapter(prop)).getBooleanExpressionValue(sitePropertyCondition);
                if (setSite) {
                    prop.setSite(site);
                }
            } catch (IllegalArgumentException | PropertiesException e) {
                System_Out_Display.addSaveError(e, "Can not check whether property must be set as site. Condition is " + sitePropertyCondition);
            }
        }
    }

    /**
     * Save a user preference in database
     * Should be used in special cases only
     * @param userProperty document to save
     * @param connectedUser CAREFULL : this paramter should be set only during promotion on preference value. A trace is add on database and event log.
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public UserProperty saveUserProperty(UserProperty userProperty, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        // Upserts one property by uid and returns the row as re-read from the database. The update
        // flag only picks the audit event type.
        boolean update = false;
        UserProperty property = null;
        // An id that matches no live row still leads to an insert with that id, and update stays
        // false.
        if ((userProperty.getId() != null) && !userProperty.getId().isEmpty()) {
            // Try to find if this property already exist
            String uid = userProperty.getId();
            property = getProperty(uid);
            if (property != null) {
                // There is a property with this id, so this is an update
                update = true;
                // When the stored row is equal, there is no SQL, no access log and no audit, and
                // the caller's object is returned as is.
                if (property.equals(userProperty)) {
                    // Nothing to change!
                    return userProperty;
                }
            }
        } else {
            userProperty.generateId();
        }
        // ON DUPLICATE KEY turns the insert into an update when the uid exists, and deleted=0 also
        // revives a soft-deleted row. The comment column is only overwritten when the new comment
        // is non-empty, so an empty comment keeps the stored one. lastModifDate is pushed to at
        // least one second after its previous value, so each update strictly increases it, even
        // within the same second.
        String sqlMessage = "INSERT INTO property SET uid= {0}, type= {1}, owner={2}, name={3}, value={4}, comment={5}, lastModifDate=NOW(), deleted=0, site= {6} "
                + "ON DUPLICATE KEY UPDATE type= {1}, owner={2}, name={3}, value={4}, "
                + (((userProperty.getComment() == null) || userProperty.getComment().isEmpty()) ? "" : "comment={5}, ")
                + "lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")), deleted=0, site={6}";
        String sqlCommand = MessageFormat.format(sqlMessage,
                util_2.Quote(userProperty.getId()), userProperty.getOwner().ordinal(), util_2.Quote(userProperty.getOwnerId()),
                util_2.Quote(userProperty.getName()), util_2.Quote(userProperty.getValue()), util_2.Quote(userProperty.getComment()), util_2.Quote(userProperty.getSite()));
        lorratecSQL.executeUpdate(sqlCommand);
        // Logging and auditing run only for a non-null connectedUser; their failures are logged
        // and do not undo the saved row.
        if (connectedUser != null) {
            try {
                lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "SaveUserProperty : " + userProperty.getName() + "=" + userProperty.getValue() + "," + userProperty.getId());
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }
            // On logge le changement d'un paramètre utilisateur
            StringBuilder difference = new StringBuilder();

            // For an update, the audit text is the difference between the stored row and the new
            // one; for an insert, it is just the new value.
            if (property != null) {
                difference.append(ObjectDifferencesUtils.getDifferences(property, userProperty));
            } else {
                difference.append(userProperty.getValue());
            }
            try {
                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                        .withUserProperty(userProperty.getId(), userProperty.getName(), difference.toString());
                if (update) {
                    auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_USER_PROPERTY);
                } else {
                    auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_ADD_USER_PROPERTY);
                }
                Auditor.audit(auditorBuilder);
            } catch (Exception e) {
                LOGGER.error("Impossible to construct the audit element", e);
            }
        }

        // Re-reading returns the database state after the write, under the id that was used.
        return getProperty(userProperty.getId());
    }

    public void deleteUserProperties(Collection<UserProperty> properties, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        // Without this check the statement would be sent with no uid conditions inside its
        // parentheses.
        if (properties.isEmpty()) {
            return;
        }
        // Soft delete: deleted holds the deletion time instead of 0, so every query filtering on
        // deleted=0 stops seeing the row, and a later save with the same uid revives it. Rows
        // already deleted are left untouched.
        String sqlMessage = "UPDATE property SET deleted=NOW(), lastModifDate=GREATEST(NOW(), ADDTIME(lastmodifdate,\"00:00:01\")) WHERE deleted=0 AND (";

        // Builds one condition per property, joined with OR; for ids a and b, the tail reads "((
        // uid = A) OR ( uid = B))", with A and B as quoted by util_2.Quote.
        Vector<String> conditions = VectorUtilities.collect(properties, new Operation<UserProperty, String>() {

            @Override
            public String perform(UserProperty property) {
                return ("( uid = " + util_2.Quote(property.getId()) + ")");
            }
        });
        sqlMessage += StringUtilities.concatenateStrings(conditions, " OR ");
        sqlMessage += ")";
        lorratecSQL.executeUpdate(sqlMessage);
        // Access log entries for all properties come first, then one audit event per property. An
        // access-log failure stops the remaining log entries but not the audits, and each audit
        // failure affects only its own property.
        if (connectedUser != null) {
            try {
                for (UserProperty prop : properties) {
                    String desc = prop.getName() + " (" + prop.getId() + ")";
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "deleteUserProperty: " + desc);
                }
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }
            for (UserProperty userProperty : properties) {
                try {
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(connectedUser)
                            .withUserProperty(userProperty.getId(), userProperty.getName())
                            .withAuditorEventType(AuditorEventType.AUDIT_REMOVE_USER_PROPERTY);
                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to construct the audit element", e);
                }
            }
        }
    }

    /**
     * Saves all properties in one transaction and returns the re-read rows in input order. Missing
     * ids are generated here, so the caller's objects keep their new ids even if the transaction
     * rolls back.
     */
    public Collection<UserProperty> saveUserProperties(Collection<UserProperty> properties, UserInstance connectedUser) throws NoDBconnectionException, SQLException {
        List<UserProperty> result = new ArrayList<>();
        boolean succeeded = false;
        try {
            lorratecSQL.startTransaction();
            StringBuffer ids = new StringBuffer("");
            for (UserProperty userProperty : properties) {
                if ((userProperty.getId() == null) || userProperty.getId().isEmpty()) {
                    userProperty.generateId();
                }
                ids.append(userProperty.getId()).append(", ");
                // connectedUser is also passed to each save, which writes its own access log and
                // audit entry per property.
                result.add(saveUserProperty(userProperty, connectedUser));
            }

            lorratecSQL.commitTransaction();
            succeeded = true;

            if (connectedUser != null) {
                try {
                    // Runs after the commit, so a logging failure here cannot roll the saves back.
                    for (UserProperty prop : properties) {
                        String desc = prop.getName() + "=" + prop.getValue() + " (" + prop.getId() + ")";
                        lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "SaveUserProperty:" + desc);
                    }
                } catch (SQLException | NoDBconnectionException e) {
                    LOGGER.error("Add access log error", e);
                }
            }
        } finally {
            // Any exception before the commit, including one from a single save, rolls back every
            // write made in this call.
            if (!succeeded) {
                lorratecSQL.rollbackTransaction();
            }
        }
        return (result);
    }

    /**
     * Matches names without regard to case and returns the first match in iteration order, or null
     * if there is none.
     */
    private static UserProperty findPropertyFromName(Collection<UserProperty> properties, String name) {
        for (UserProperty userProperty : properties) {
            if (userProperty.getName().equalsIgnoreCase(name)) {
                return (userProperty);
            }
        }
        return null;
    }

    /**
     * Get all the global property from an owner
     * @param owner
     * @param ownerId
     * @return
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public Collection<UserProperty> getAllProperties(UserProperty.UserPropertyOwner owner, String ownerId, String site) throws SQLException, NoDBconnectionException {
        // Dispatches on the owner type; USER and ROLE ids must resolve to a known user or role, or
        // IllegalArgumentException is thrown. For USER and ROLE the result is the merged view,
        // which includes inherited default and role rows, not only the owner's own rows.
        ServerUserInstancesManager userMgr = ServerUserInstancesManager.getInstance();
        switch (owner) {
            case USER:
                UserInstance userInstance = userMgr.getUserInstanceFromId(ownerId);
                if (userInstance == null) {
                    throw (new IllegalArgumentException("Unknown user " + ownerId));
                }
                return (getAllUserProperties(userInstance, site));
            case ROLE:
                UserRole role = userMgr.getRole(ownerId);
                if (role == null) {
                    throw (new IllegalArgumentException("Unknown role " + ownerId));
                }
                return (getAllRoleProperties(role, site));
            case DEFAULT:
                return (getDefaultProperties(site));
            default:
                throw (new IllegalArgumentException("Unknown user property owner" + owner));
        }
    }

    /**
     * Same merge as getAllUserProperties without the user's own rows, so the result is what the
     * user would get with no personal overrides.
     */
    public Collection<UserProperty> getUserDefaultProperties(UserInstance user, String site) throws SQLException, NoDBconnectionException {
        PropertiesCollector properties = new PropertiesCollector(site);
        List<UserRole> roles = new ArrayList<>(user.getRoles());
        Collections.reverse(roles);
        properties.addProperties(getDefaultProperties(site));
        for (UserRole role : roles) {
            properties.addProperties(getProperties(UserProperty.UserPropertyOwner.ROLE, role.getId(), "Role " + role.getName(), null, site));
        }
        return (properties.getResult());
    }

    public Collection<UserProperty> promoteUserProperties(Collection<UserProperty> properties, UserProperty.UserPropertyOwner owner, String ownerId, UserInstance connectedUser) throws NoDBconnectionException, SQLException {
        // The target's merged view is loaded for SITE_ALL, so it can hold rows owned by other
        // levels; the condition below separates the target's own rows from those.
        Collection<UserProperty> toProperties = getAllProperties(owner, ownerId, UserPreferences.SITE_ALL);
        List<UserProperty> propertiesToRemove = new ArrayList<>();
        List<UserProperty> propertiesToSave = new ArrayList<>();

        for (UserProperty fromProperty : properties) {
            UserProperty toProperty = findPropertyFromName(toProperties, fromProperty.getName());
            // A source property is moved to the target when the target has no row of its own with
            // that name and site. That covers a missing row, another owner level, another owner id
            // (checked only when the owner is not DEFAULT, since && binds before ||), the very
            // same row, or a different site. Otherwise the target's row takes the value, comment
            // and site, and the source row is deleted. Example: user "theme"=dark promoted to role
            // R becomes R's row if R only inherits "theme", else R's row becomes "dark" and the
            // user row is soft-deleted.
            if ((toProperty == null)
                    || (toProperty.getOwner() != owner)
                    || (toProperty.getOwner() != UserProperty.UserPropertyOwner.DEFAULT) && !toProperty.getOwnerId().equals(ownerId) || toProperty.getId().equals(fromProperty.getId())
                    || !((toProperty.getSite() == null && fromProperty.getSite() == null)
                    || (fromProperty.getSite() != null
                    && toProperty.getSite() != null
                    && fromProperty.getSite().equalsIgnoreCase(toProperty.getSite())))) {
                fromProperty.setOwner(owner);
                fromProperty.setOwnerId(ownerId);
                propertiesToSave.add(fromProperty);
            } else {
                toProperty.setValue(fromProperty.getValue());
                toProperty.setComment(fromProperty.getComment());
                toProperty.setSite(fromProperty.getSite());
                propertiesToSave.add(toProperty);
                propertiesToRemove.add(fromProperty);
            }

        }

        // Saves run in their own transaction, and the deletes follow as a separate statement.
        // connectedUser is passed to neither, so the only trace is the access log written below.
        Collection<UserProperty> savedUserProperties = saveUserProperties(propertiesToSave, null);
        deleteUserProperties(propertiesToRemove, null);
        if (connectedUser != null) {
            try {
                for (UserProperty prop : properties) {
                    String desc = prop.getName() + "to" + ownerId + " (" + prop.getId() + ")";
                    lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "promoteUserProperties" + desc);
                }
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }
        }
        return (savedUserProperties);
    }

    /**
     * Promote all properties of an owner by copying the value of a given owner properties (i.e. update the property having the same name)
     * @param fromOwner
     * @param fromOwnerId
     * @param toOwner
     * @param toOwnerId
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    public Collection<UserProperty> updateAllOwnerPropertiesWithOtherOwnerProperties(UserProperty.UserPropertyOwner fromOwner, String fromOwnerId, UserProperty.UserPropertyOwner toOwner, String toOwnerId, UserInstance connectedUser) throws SQLException, NoDBconnectionException {
        // Only the target's own rows are changed; inherited rows in its merged view fail the owner
        // checks. Values and comments come from the source's merged view, matched by name without
        // regard to case, and names the target has no own row for are not created.
        Collection<UserProperty> toProperties = getAllProperties(toOwner, toOwnerId, UserPreferences.SITE_ALL);
        Collection<UserProperty> fromProperties = getAllProperties(fromOwner, fromOwnerId, UserPreferences.SITE_ALL);
        Set<UserProperty> propertiesToSave = new HashSet<>();
        for (UserProperty toProperty : toProperties) {
            if (toProperty.getOwner() == toOwner && (toOwner == UserProperty.UserPropertyOwner.DEFAULT || toProperty.getOwnerId().equals(toOwnerId))) {
                UserProperty fromProperty = findPropertyFromName(fromProperties, toProperty.getName());
                if (fromProperty != null) {
                    toProperty.setValue(fromProperty.getValue());
                    toProperty.setComment(fromProperty.getComment());
                    propertiesToSave.add(toProperty);
                }
            }
        }
        if (connectedUser != null) {
            try {
                lorratecSQL.addAccessLog(connectedUser.getLogin(), null, connectedUser.getLogin(), null, "WebAdmin", -1, null, "", "updateAllOwnerPropsWithOtherOwnerProps from " + fromOwnerId + " to " + toOwnerId);
            } catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Add access log error", e);
            }
        }
        // A null user here keeps saveUserProperties from logging a second time.
        return (saveUserProperties(propertiesToSave, null));
    }

    /**
     * Returns each distinct name among non-deleted rows, across all owners and sites.
     */
    List<String> getAllPropertiesName() throws SQLException, NoDBconnectionException {
        String sqlCommand = "SELECT DISTINCT name FROM `property` WHERE deleted=0";
        List<String> result = new ArrayList<>();
        // Starts as null so the finally block can tell whether executeQuery returned before the
        // failure.
        ResultSet rs = null;
        try {
            rs = lorratecSQL.executeQuery(sqlCommand);
            while (rs.next()) {
                String propertyName = rs.getString("name");
                result.add(propertyName);
            }
            return (result);
        } catch (SQLException | NoDBconnectionException e) {
            System_Out_Display.addSaveError(e, "Impossible to find properties");
            throw e;
        } finally {
            if (rs != null) {
                ServerUserInstancesManager.closeStatementFromRS(rs);
            }
        }
    }
}
