package lorratec.net.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lorratec.generic.userPreferences.UserRole;

/**
 * Model class representing user data from LDAP Lorratec groups query
 */
public class LDAPUser {

    private String name;
    private String login;
    private String mail;
    private String lorratec_group;
    /**
     * May be null until roles are added; the role list is replaced, not changed in place, by
     * addLorratecRole and removePreferenceRole.
     */
    private List<UserRole> lorratec_roles;

    /**
     * Create LDAP user profile By forwarding data from its lists of properties
     * 
     * @param login Actual LDAP user login, attribute from LDAP server
     * @param name  Actual LDAP user name, attribute from LDAP server
     * @param mail  Actual LDAP user mail, attribute from LDAP server
     * @param lorratecGroup Lorratec group name (of current LDAP user)
     * @param lorratecRoles List of Lorratec roles (for current LDAP user)
     */
    public LDAPUser(String login, String name, String mail, String lorratecGroup, List<UserRole> lorratecRoles) {
        this.name = name;
        this.login = login;
        this.mail = mail;
        this.lorratec_group = lorratecGroup;
        this.lorratec_roles = lorratecRoles;
    }

    /**
     * @return Owner's login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @return Owner's long name
     */
    public String getName() {
        return name;
    }

    /**
     * @return Owner's e-mail
     */
    public String getMail() {
        return mail;
    }

    /**
     * @return Lorratec group of the owner
     */
    public String getLorratecGroup() {
        return lorratec_group;
    }

    public void setLorratecGroup(String lorratec_group) {
        this.lorratec_group = lorratec_group;
    }

    public List<UserRole> getLorratecRoles() {
        return lorratec_roles;
    }

    /**
     * Add mappings for Lorratec roles
     * 
     * @param rolesToBeAdded Roles (potentially with duplicates) to be added.
     */
    public void addLorratecRole(List<UserRole> rolesToBeAdded) {
        // Null or empty input leaves the current roles as they are, including a null list.
        if (rolesToBeAdded == null || rolesToBeAdded.isEmpty()) {
            // nothing to do
            return;
        }

        if (lorratec_roles == null) {
            // create new list
            lorratec_roles = new ArrayList<>();
        }

        // add roles, allow duplicate, and then filter to remove duplicate values
        // if some were already in the list
        lorratec_roles.addAll(rolesToBeAdded);
        // Keeps the first occurrence in order, by UserRole equality; the list is replaced, so a
        // list obtained earlier from getLorratecRoles no longer reflects later changes.
        lorratec_roles = lorratec_roles.stream().distinct().collect(Collectors.toList());
    }

    public void removePreferenceRole() {
        if (lorratec_roles == null || lorratec_roles.isEmpty()) {
            // nothing to do
            return;
        }

        // remove roles with property 'preference' set to true
        lorratec_roles = lorratec_roles.stream().filter(role -> !role.isPreferences()).collect(Collectors.toList());
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("LDAPUser(login='").append(this.login)
                .append("', name='").append(this.name)
                .append("', mail='").append(this.mail)
                .append("', group='").append(this.lorratec_group)
                .append("')");
        return sb.toString();
    }
}
