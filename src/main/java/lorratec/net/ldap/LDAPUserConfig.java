/*
 * Builds the LDAP user-management settings from one primary properties file and, optionally, from
 * extra files in a folder it names. Each file contributes one group definition. The constructor
 * loads the primary file first. That load sets the connection, attribute and query settings and
 * the extra-file folder. The constructor then loads each matching extra file in name order,
 * reading only its group keys. Invalid groups are dropped. If the feature is enabled but no group
 * was kept, the feature is switched off, and callers read the result through the getters and a few
 * derived checks.
 */
package lorratec.net.ldap;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserRole;
import lorratec.util.LorratecProperties;

public class LDAPUserConfig {
    /** CONSTANTS **/
    public static final String PRIMARY_CONF_FILE_NAME                   = "ldap.cfg";
    /**
     * Resolved once, when the class loads; both the primary file and a relative extra-files folder
     * are located under this path.
     */
    public static final String PRIMARY_CONF_FILE_FOLDER_PATH            = thisLorratecApplication.getProperties("localCfgPath");
    /**
     * String.matches tests the whole name against this pattern, so "ldap-sales.cfg" and "ldap.cfg"
     * are accepted, but "myldap.cfg" and "ldap.cfg.bak" are not.
     */
    public static final String EXTRA_FILENAME_PATTERN                   = "^ldap.*\\.cfg$";
    
    /**
     * The keys up to the group keys below are read only from the primary file; in extra files they
     * are ignored.
     */
    public static final String IS_ENABLE_PROPERTY                       = "ldap.users.enabled";
    
    public static final String PRIMARY_SERVER_URL_PROPERTY              = "ldap.users.server.primary.url";
    public static final String PRIMARY_SERVER_AUTH_MODE_PROPERTY        = "ldap.users.server.primary.auth.mode";
    public static final String PRIMARY_SERVER_AUTH_LOGIN_PROPERTY       = "ldap.users.server.primary.auth.login";
    public static final String PRIMARY_SERVER_AUTH_PWD_PROPERTY         = "ldap.users.server.primary.auth.password";
    public static final String PRIMARY_SERVER_REFERRAL_PROPERTY         = "ldap.users.server.primary.referral";
    
    public static final String SECONDARY_SERVER_URL_PROPERTY            = "ldap.users.server.secondary.url";
    public static final String SECONDARY_SERVER_AUTH_MODE_PROPERTY      = "ldap.users.server.secondary.auth.mode";
    public static final String SECONDARY_SERVER_AUTH_LOGIN_PROPERTY     = "ldap.users.server.secondary.auth.login";
    public static final String SECONDARY_SERVER_AUTH_PWD_PROPERTY       = "ldap.users.server.secondary.auth.password";
    public static final String SECONDARY_SERVER_REFERRAL_PROPERTY       = "ldap.users.server.secondary.referral";
    
    public static final String RETRY_ERROR_TIMEOUT_PROPERTY            = "ldap.users.retry.timeout";
    
    public static final String LOGIN_BYPASS_PROPERTY                    = "ldap.users.login.bypass";
    public static final String EXTRA_FILES_PROPERTY                     = "ldap.users.extrafiles.folder";
    
    public static final String DEFAULT_SEARCHBASE_PROPERTY              = "ldap.users.searchbase";
    
    public static final String MULTIVALUED_ATTRIBUTE_LIMIT_PROPERTY     = "ldap.users.attribute.multivalued.limit";

    public static final String USER_LOGIN_TEMPLATE_PROPERTY             = "ldap.users.user.login.template";
    public static final String USER_ATTRIBUTE_NAME_PROPERTY             = "ldap.users.user.attribute.name";
    public static final String USER_ATTRIBUTE_LOGIN_PROPERTY            = "ldap.users.user.attribute.login";
    public static final String USER_ATTRIBUTE_MAIL_PROPERTY             = "ldap.users.user.attribute.mail";
    public static final String USER_ATTRIBUTE_DN_PROPERTY               = "ldap.users.user.attribute.dn";
    public static final String USER_DN_QUERY_PROPERTY                   = "ldap.users.user.dn.query";
    public static final String USER_ENABLE_FILTER_PROPERTY              = "ldap.users.user.enable.filter";
    public static final String GROUP_ATTRIBUTE_MEMBER_PROPERTY          = "ldap.users.group.attribute.member";
    
    public static final String OVERRIDE_ALL_ROLES_PROPERTY              = "ldap.users.override.all.roles";
    
    /**
     * The group keys from here down are read from every file, primary and extra, one group per
     * file.
     */
    public static final String GROUP_SEARCHBASE_PROPERTY                = "ldap.users.group.searchbase";
    public static final String GROUP_QUERY_PROPERTY                     = "ldap.users.group.query";

    public static final String USERS_QUERY_PROPERTY                     = "ldap.users.userlist.query";

    public static final String GROUP_LORRATEC_GROUP_PROPERTY             = "ldap.users.group.lorratec.group";
    public static final String GROUP_LORRATEC_ROLES_PROPERTY             = "ldap.users.group.lorratec.roles";
    
    /** LOGGER INSTANCE **/
    private static final Logger LOGGER  = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LDAP);
    
    /** INSTANCE VARIABLES **/
    
    //mandatory values
    /** determine if the LDAP feature is enable or not (ldap.users.enabled=true) **/
    private boolean isEnabled                               = false;
    
    /** Primary LDAP server url (ldap.users.server.primary.url=</IP/>) **/
    private String primaryServerURL                         = null;
    
    /** authentication mode that will be used **/
    private String primaryServerAuthMode                         = null;
    
    /** login (DN format) of the used LDAP account (ldap.users.server.primary.auth.login) **/
    private String primaryServerLogin                       = null;
    
    /** password of the used LDAP account (ldap.users.server.primary.auth.password) **/
    private String primaryServerPassword                    = null;
    
    /**
     * Referral handling for the primary server; set to "follow" when the key is absent.
     */
    private String primaryServerReferral                    = null;
    
    /** secondary LDAP server url (ldap.users.server.secondary.url=</IP/>) **/
    private String secondaryServerURL                         = null;
    
    /** authentication mode that will be used **/
    private String secondaryServerAuthMode                         = null;
    
    /** login (DN format) of the used LDAP account (ldap.users.server.secondary.auth.login) **/
    private String secondaryServerLogin                       = null;
    
    /** password of the used LDAP account (ldap.users.server.secondary.auth.password) **/
    private String secondaryServerPassword                    = null;
    
    /**
     * Referral handling for the secondary server; set to "follow" when the key is absent.
     */
    private String secondaryServerReferral                    = null;
    
    /** Timeout before retrying the login if the last error was a network (re-)connection issue **/
    private long retryErrorTimeout                          = 0;
    
    /** list of login to not check with LDAP (ldap.users.login.bypass) **/
    private List<String> bypasslogin                        = null;
    
    /**
     * Stays null when the key is missing or empty, or when the path is not an existing directory;
     * in that case the constructor loads no extra files.
     */
    private File extraFilesFolder                           = null;
    
    // default searchbase (ldap.users.searchbase)
    private String defaultSearchbase                        = null;
    
    //LDAP attribute max number of multivalued (ldap.users.attribute.multivalued.limit)
    private int multivaluedAttributeValue;
    
    //username template format
    private String usernameTemplate                         = null;
    
    //Name of the attribute that will be used for the user name
    private String userAttributeName                        = null;
    
    //Name of the attribute that will be used for the user login
    private String userAttributeLogin                        = null;
    
    //Name of the attribute that will be used for the user mail
    private String userAttributeMail                        = null;
    
    //Name of the attribute that will be used for the user dn
    private String userAttributeDN                        = null;
    
    //Query that will be used to retrieve the user DN
    private String userDNQuery                              = null;
    
    //Filter on LDAP attribute to determine if user account is enable (userAccountControl:1.2.840.113556.1.4.803:=2)
    private String userEnableFilter  = null;
    
    // attribute that will be used to retrieve the group member
    private String groupAttributeMember                     = null;
    
    // if set to true, different roles in each group will erase the ones already set in the user, otherwise it will be added in the existing ones.
    private boolean overrideAllRoles                        = false;
    
    // array with group configuration
    private List<LDAPUserConfigGroup> groups                  = new ArrayList<LDAPUserConfigGroup>();
    
    /**
     * The order matters: the primary load must come first, because it sets extraFilesFolder and
     * defaultSearchbase, which the extra-file loads rely on.
     */
    public LDAPUserConfig() {
        // load info from conf file
        loadInfosFromFile(new File(PRIMARY_CONF_FILE_FOLDER_PATH, PRIMARY_CONF_FILE_NAME), true);
        
        // load extra files if required
        if(extraFilesFolder != null) {
            //extract all files matching the pattern
            File[] extraFiles = extraFilesFolder.listFiles(new ExtraLDAPConfigFilenameFilter());
            //sort them by name
            if(extraFiles != null) Arrays.sort(extraFiles);
            
            // listFiles returns null if the folder cannot be listed, hence both null checks. The
            // files are sorted by pathname, so groups are appended in name order, e.g. ldap-a.cfg
            // before ldap-b.cfg.
            if(extraFiles != null && extraFiles.length > 0) {
                for (File extraFile : extraFiles) {
                    // false restricts each extra file to defining a group; its server and
                    // attribute keys do not override the primary ones.
                    loadInfosFromFile(extraFile, false);
                }
            }
        }
        
        // check groups
        if(isEnabled && (groups == null || groups.isEmpty())) {
            // The check runs only after every file has been loaded, so groups defined in extra
            // files count toward the minimum of one.
            LOGGER.error("LDAP : Error during the loading of the LDAP user management config [" + new File(PRIMARY_CONF_FILE_FOLDER_PATH, PRIMARY_CONF_FILE_NAME).getAbsolutePath() + "]: At least one group mus be defined!");
            LOGGER.info("LDAP : The LDAP user management integration is switched off because no group is defined!");
            // Later code sees the feature as disabled, even though the server settings read from
            // the primary file stay in place.
            isEnabled = false;
        }
    }
    
    /**
     * For the primary file, first reads the enable flag and all global settings with their
     * defaults. Then, for any file, builds one group from the group keys and keeps it only if
     * addGroup accepts it.
     */
    private void loadInfosFromFile(File file, boolean isPrimaryFile) {
        // A missing primary file only logs an error; isEnabled keeps its false default, so the
        // feature stays off.
        if(file == null || !file.exists() || !file.isFile()) {
            LOGGER.error("LDAP : The provided LDAP configuration file is not valid : " + file);
            return;
        }
        
        try {
            LOGGER.debug("LDAP : Loading LDAP config from file : " + file.getAbsolutePath());
            LorratecProperties p = new LorratecProperties();
            p.includeThisFile(file.getName(), file.getParent(), false, "=");
            
            if(isPrimaryFile) {
                this.isEnabled = p.getBooleanProperty(IS_ENABLE_PROPERTY, false);
                
                // Returning here means a disabled primary file adds no group and leaves
                // extraFilesFolder null, so no extra file is read either.
                if(!this.isEnabled) return; // do not continue initialization
                
                this.primaryServerURL = p.getProperty(PRIMARY_SERVER_URL_PROPERTY);
                this.primaryServerAuthMode = p.getProperty(PRIMARY_SERVER_AUTH_MODE_PROPERTY, "simple");
                this.primaryServerLogin = p.getProperty(PRIMARY_SERVER_AUTH_LOGIN_PROPERTY);
                this.primaryServerPassword = p.getProperty(PRIMARY_SERVER_AUTH_PWD_PROPERTY);
                this.primaryServerReferral = p.getProperty(PRIMARY_SERVER_REFERRAL_PROPERTY, "follow");
                
                this.secondaryServerURL = p.getProperty(SECONDARY_SERVER_URL_PROPERTY);
                this.secondaryServerAuthMode = p.getProperty(SECONDARY_SERVER_AUTH_MODE_PROPERTY, "simple");
                this.secondaryServerLogin = p.getProperty(SECONDARY_SERVER_AUTH_LOGIN_PROPERTY);
                this.secondaryServerPassword = p.getProperty(SECONDARY_SERVER_AUTH_PWD_PROPERTY);
                this.secondaryServerReferral = p.getProperty(SECONDARY_SERVER_REFERRAL_PROPERTY, "follow");
                
                // Defaults to 600 when the key is absent; the value is passed through unchanged by
                // getRetryErrorTimeout.
                this.retryErrorTimeout = p.getLongProperty(RETRY_ERROR_TIMEOUT_PROPERTY, 600);
                
                // A relative value is resolved against PRIMARY_CONF_FILE_FOLDER_PATH by
                // checkAndConvertExtraFolder; an invalid folder is logged and ignored.
                this.extraFilesFolder = checkAndConvertExtraFolder(p.getProperty(EXTRA_FILES_PROPERTY));
                
                this.bypasslogin = p.getListProperty(LOGIN_BYPASS_PROPERTY, ",");
                
                this.defaultSearchbase = p.getProperty(DEFAULT_SEARCHBASE_PROPERTY);
                
                // Defaults to 1000 when the key is absent.
                this.multivaluedAttributeValue = p.getIntProperty(MULTIVALUED_ATTRIBUTE_LIMIT_PROPERTY, 1000);
                
                // The default template is just the placeholder, and the default DN query below
                // uses the same placeholder; substituting the login is left to callers of the
                // getters.
                this.usernameTemplate = p.getProperty(USER_LOGIN_TEMPLATE_PROPERTY, "{$login$}");
                this.userAttributeName = p.getProperty(USER_ATTRIBUTE_NAME_PROPERTY, "name");
                this.userAttributeLogin = p.getProperty(USER_ATTRIBUTE_LOGIN_PROPERTY, "sAMAccountName");
                this.userAttributeMail = p.getProperty(USER_ATTRIBUTE_MAIL_PROPERTY, "mail");
                this.userAttributeDN = p.getProperty(USER_ATTRIBUTE_DN_PROPERTY, "distinguishedName");
                // An explicit null default, so with no key set getUserEnableFilter returns null.
                this.userEnableFilter = p.getProperty(USER_ENABLE_FILTER_PROPERTY, null);
                
                this.userDNQuery = p.getProperty(USER_DN_QUERY_PROPERTY, "(&(objectClass=user)(sAMAccountName={$login$}))");
                
                this.groupAttributeMember = p.getProperty(GROUP_ATTRIBUTE_MEMBER_PROPERTY, "member");
                
                // Only the primary file sets this flag, so one value applies to the roles of every
                // group.
                this.overrideAllRoles = p.getBooleanProperty(OVERRIDE_ALL_ROLES_PROPERTY, false);
            }
            
            // create new group
            LDAPUserConfigGroup group = new LDAPUserConfigGroup();
            
            // retrieve group config
            group.setSearchBase(p.getProperty(GROUP_SEARCHBASE_PROPERTY, this.defaultSearchbase));
            // The search base on the line above falls back to defaultSearchbase. For extra files,
            // that is the value the primary file already loaded.
            group.setGroupsQuery(p.getProperty(GROUP_QUERY_PROPERTY));
            // The group is valid only when exactly one of the groups query and the users query is
            // non-empty. Setting both or neither makes addGroup reject it.
            group.setUsersQuery(p.getProperty(USERS_QUERY_PROPERTY));
            
            // The setter trims the name and replaces it with null when ServerUserInstancesManager
            // does not know the group; the group is still kept.
            group.setLorratecGroup(p.getProperty(GROUP_LORRATEC_GROUP_PROPERTY));
            // Role names are converted to UserRole objects here; unknown or empty names are
            // silently dropped.
            group.setLorratecRoles(convertDefaultLorratecRoles(p.getListProperty(GROUP_LORRATEC_ROLES_PROPERTY, ",", "")));
            
            //add new group
            boolean isGroupAdded = addGroup(group);
            // Only the group is lost; settings already read from the primary file remain in
            // effect.
            if(!isGroupAdded) LOGGER.error("LDAP : Unable to add the group defined in the file [" + file.getAbsolutePath() + "] because it's invalid! Check the manual for more information.");
        }
        catch (IOException e) {
            // Fields assigned before the failure keep their new values; no group is added from
            // this file.
            LOGGER.error("LDAP : Error during the loading of the property file : " + file, e);
        } 
    }
    
    /**
     * Turns the configured folder value into a File under the primary config folder. For example,
     * "extra" becomes localCfgPath/extra, and the File is returned only if it is an existing
     * directory.
     */
    private File checkAndConvertExtraFolder(String path) {
        File folder = null;
        // Null or empty means the feature is not used; returning null makes the constructor skip
        // extra loading.
        if(path == null || path.isEmpty()) return folder;
        
        File file = new File(PRIMARY_CONF_FILE_FOLDER_PATH, path);
        if(file.exists() && file.isDirectory()) folder = file;
        else LOGGER.error("The provided extra file folder [" + path + "] is not valid and will not be take into account!");
        
        return folder;
    }
    
    public boolean isEnabled() { return this.isEnabled; }
    
    public String getPrimaryServerURL() { return this.primaryServerURL; }
    
    public String getPrimaryServerAuthMode() { return this.primaryServerAuthMode; }
    
    public String getPrimaryServerLogin() { return this.primaryServerLogin; }
    
    public String getPrimaryServerPassword() { return this.primaryServerPassword; }
    
    public String getPrimaryServerReferral() { return this.primaryServerReferral; }
    
    public String getSecondaryServerURL() { return this.secondaryServerURL; }
    
    public String getSecondaryServerAuthMode() { return this.secondaryServerAuthMode; }
    
    public String getSecondaryServerLogin() { return this.secondaryServerLogin; }
    
    public String getSecondaryServerPassword() { return this.secondaryServerPassword; }
    
    public String getSecondaryServerReferral() { return this.secondaryServerReferral; }
    
    public long getRetryErrorTimeout() { return this.retryErrorTimeout; }
    
    public File getExtraFolder() { return this.extraFilesFolder; }
    
    /**
     * Returns the list held by this object itself, as produced by the properties parser.
     */
    public List<String> getLoginsToBypass() { return this.bypasslogin; }
    
    public String getDefaultSearchBase() { return this.defaultSearchbase; }
    
    public int getMultivaluedAttributesLimit() { return this.multivaluedAttributeValue; }
    
    public String getUsernameTemplate() { return this.usernameTemplate; }
    
    public String getUserAttributeName() { return this.userAttributeName; }
    
    public String getUserAttributeLogin() { return this.userAttributeLogin; }
    
    public String getUserAttributeMail() { return this.userAttributeMail; }
    
    public String getUserAttributeDN() { return this.userAttributeDN; }
    
    public String getUserDNQuery() { return this.userDNQuery; }
    
    public String getUserEnableFilter() { return this.userEnableFilter; }
    
    public String getGroupAttributeMember() { return this.groupAttributeMember; }
    
    public boolean isOverrideAllRoles() { return this.overrideAllRoles; }
    
    /**
     * Returns the internal list itself, so a caller that adds to it directly bypasses the validity
     * check in addGroup.
     */
    public List<LDAPUserConfigGroup> getGroups() { return this.groups; }
    
    /**
     * Rejects null and invalid groups and reports this through the return value; duplicate groups
     * are accepted.
     */
    public boolean addGroup(LDAPUserConfigGroup group) {
        if(group == null || !group.isValid()) return false;
        this.groups.add(group);
        return true;
    }
    
    /**
     * Compares ignoring case, so "Admin" in the bypass list matches a login of "admin"; the
     * entries are compared exactly as stored, without trimming.
     */
    public boolean isLoginBypassed(String lorratecLogin) {
        for (String loginToBypass : this.bypasslogin) {
            if(loginToBypass.equalsIgnoreCase(lorratecLogin)) return true;
        }
        return false;
    }
    
    /**
     * An empty URL counts the same as an absent one.
     */
    public boolean isPrimaryServerDefined() {
        return this.primaryServerURL != null && !this.primaryServerURL.isEmpty();
    }
    
    /**
     * Same rule as for the primary server: a null or empty URL means no secondary server.
     */
    public boolean isSecondarySerberDefined() {
        return this.secondaryServerURL != null && !this.secondaryServerURL.isEmpty();
    }
    
    /**
     * Looks up each non-empty name in ServerUserInstancesManager and keeps only the roles found.
     * Any exception ends the loop, but the roles collected before it are still returned.
     */
    private List<UserRole> convertDefaultLorratecRoles(List<String> roles) {
        List<UserRole> userRoles = new ArrayList<UserRole>();
        try {
            for (String role : roles) {
                if(role != null && !role.isEmpty()) {
                    // A null result means the role is unknown, and it is skipped without logging.
                    UserRole userRole = ServerUserInstancesManager.getInstance().getRole(role);
                    if(userRole != null) userRoles.add(userRole);
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("LDAP : Error during the initialization of the default lorratec role in the LDAP config.", e);
        }
        return userRoles;
    }
    
    /**
     * Inner class, so it can read extraFilesFolder of the enclosing instance when listFiles calls
     * accept.
     */
    public class ExtraLDAPConfigFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The dir check keeps only entries whose parent equals the configured folder; the name
            // must then match EXTRA_FILENAME_PATTERN in full.
            return dir.equals(extraFilesFolder) && name.matches(EXTRA_FILENAME_PATTERN);
        }
    }
}
