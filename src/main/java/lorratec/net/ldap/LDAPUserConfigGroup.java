package lorratec.net.ldap;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserRole;

public class LDAPUserConfigGroup {
    
    /** INSTANCE VARIABLES **/
    
    // searchbase of the group (ldap.users.group.searchbase)
    private String searchbase           = null;
    
    //Query that will be used to define the list of LDAP groups
    private String groupsQuery          = null;
    
    //Query that will be used to define the list of LDAP users
    private String usersQuery          = null;
    
    // default lorratec group that user will be added to (ldap.users.group.lorratec.group)
    private String lorratecGroup         = null;
    
    // default roles that user will be added to (ldap.users.group.lorratec.roles)
    private List<UserRole> lorratecRoles = new ArrayList<UserRole>();
    
    /** LOGGER INSTANCE **/
    private static final Logger LOGGER  = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LDAP);
    
    public void setSearchBase(String base) { this.searchbase = base; }
    
    public String getSearchBase() { return this.searchbase; }
    
    public void setGroupsQuery(String query) { this.groupsQuery = query;}

    public String getGroupsQuery() { return this.groupsQuery; }
    
    public void setUsersQuery(String query) { this.usersQuery = query;}

    public String getUsersQuery() { return this.usersQuery; }
    
    /**
     * An untrimmed name is trimmed before it is checked. A group name that doesn't exist is logged
     * and stored as null, so the group itself stays valid. A null argument throws.
     */
    public void setLorratecGroup(String defaultGroup) { 
        this.lorratecGroup = defaultGroup.trim();
        
        //check if it exist or not
        if(!ServerUserInstancesManager.checkUserGroup(this.lorratecGroup)) {
            LOGGER.error("LDAP : The provided lorratec group [" + this.lorratecGroup + "] doesn't exist! It will be ignored!");
            this.lorratecGroup = null;
        }
    }
    
    public String getLorratecGroup() { return this.lorratecGroup; }
    
    public void setLorratecRoles(List<UserRole> defaultRoles) { this.lorratecRoles = defaultRoles; }
    
    public List<UserRole> getLorratecRoles() { return this.lorratecRoles; }
    
    /**
     * Joins role names with ", "; a null or empty list gives "".
     */
    public String getLorratecRolesAsString() {
        StringBuilder sb = new StringBuilder();
        if(this.lorratecRoles != null && !this.lorratecRoles.isEmpty()) {
            boolean isFirst = true;
            for (UserRole role : this.lorratecRoles) {
                if(!isFirst) sb.append(", ");
                sb.append(role.getName());
                isFirst = false;
            }
        }
        return sb.toString();
    }
    
    /**
     * The users query wins when both queries are set. That case can't pass isValid, and null means
     * neither query is set.
     */
    public LDAPQueryMode getQueryMode() {
        if(usersQuery != null && !usersQuery.isEmpty()) return LDAPQueryMode.USERS_QUERY;
        else if(groupsQuery != null && !groupsQuery.isEmpty()) return LDAPQueryMode.GROUPS_QUERY;
        else return null;
    }
    
    /**
     * Exactly one of the two queries must be non-empty; both set or neither set is invalid.
     */
    public boolean isValid() {
        // either a user or a group query is defined
        if(this.groupsQuery != null && !this.groupsQuery.isEmpty()) return this.usersQuery == null || this.usersQuery.isEmpty();
        else if(this.usersQuery != null && !this.usersQuery.isEmpty()) return this.groupsQuery == null || this.groupsQuery.isEmpty();
        else return false;
    }
    
    public enum LDAPQueryMode {
        GROUPS_QUERY, USERS_QUERY;
    }
}
