package lorratec.generic.userPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A user of the application: its login, its group (the user account of the TM it belongs to),
 * its status and its roles. Stored in the <code>userinstance</code> table.
 */
public class UserInstance implements Serializable {
	private static final long serialVersionUID = 123456L;

	/** Separator between a login and its server: a login may not contain it. */
	private static final String LOGIN_SEPARATOR = "@";

	/**
	 * Status of the user. The ordinal is stored in the database: do not reorder.
	 */
	public static enum UserInstanceStatus {
		/**
		 * New values must be added at the end.
		 */
		Created,
		Active,
		Inactive,
		Deleted
	}

	/**
	 * Whether the user may connect from home (site "home"). The ordinal is stored in the database:
	 * do not reorder.
	 */
	public static enum TMHomeUserStatus {
		/**
		 * New values must be added at the end.
		 */
		NotAllowed,
		Active
	}

	/**
	 * Thrown when a user is built with a login that is empty or holds the server separator.
	 */
	public static class InvalidUserLogin extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidUserLogin(String login) {
			super("Invalid user login: " + login);
		}
	}

	private String id;
	/** Login of the group (user account of the TM) of the user, column "user". */
	private String groupLogin;
	/** Display name of the group, read from the user account. */
	private String groupName;
	private String login;
	private UserInstanceStatus status;
	private TMHomeUserStatus tmHomeStatus;
	private boolean hasPrivateKey;
	private String name;
	private String mail;
	private String comment;
	private String lastLoginAddress;
	private Date lastLoginDate;
	private boolean ldap;
	private List<UserRole> roles = new ArrayList<UserRole>();

	/**
	 * @param id the uid, empty for a user not saved yet
	 * @param groupLogin the login of the group of the user, may be null
	 * @param login the login of the user
	 * @param status its status
	 * @param tmHomeStatus whether it may connect from home
	 * @param hasPrivateKey true if a private key is stored for the user
	 * @throws InvalidUserLogin if the login is null, empty or holds "@"
	 */
	public UserInstance(String id, String groupLogin, String login, UserInstanceStatus status, TMHomeUserStatus tmHomeStatus, boolean hasPrivateKey)
			throws InvalidUserLogin {
		// A login made only of spaces is rejected. Other logins are stored untrimmed.
		if (login == null || login.trim().isEmpty() || login.contains(LOGIN_SEPARATOR)) {
			throw new InvalidUserLogin(login);
		}
		this.id = id;
		this.groupLogin = groupLogin;
		this.login = login;
		this.status = status;
		this.tmHomeStatus = tmHomeStatus;
		this.hasPrivateKey = hasPrivateKey;
	}

	/**
	 * Copy constructor: the new user has the same values and its own list of the same roles.
	 */
	public UserInstance(UserInstance other) {
		// The roles list is copied, but the role objects and the last login Date are shared with
		// the other user.
		this.id = other.id;
		this.groupLogin = other.groupLogin;
		this.groupName = other.groupName;
		this.login = other.login;
		this.status = other.status;
		this.tmHomeStatus = other.tmHomeStatus;
		this.hasPrivateKey = other.hasPrivateKey;
		this.name = other.name;
		this.mail = other.mail;
		this.comment = other.comment;
		this.lastLoginAddress = other.lastLoginAddress;
		this.lastLoginDate = other.lastLoginDate;
		this.ldap = other.ldap;
		this.roles = new ArrayList<UserRole>(other.roles);
	}

	/**
	 * Gives the user a new unique id, used before the first save.
	 */
	public void generateId() {
		// Replaces any id already set.
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupLogin() {
		return groupLogin;
	}

	public void setGroupLogin(String groupLogin) {
		this.groupLogin = groupLogin;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getLogin() {
		return login;
	}

	public UserInstanceStatus getStatus() {
		return status;
	}

	public void setStatus(UserInstanceStatus status) {
		this.status = status;
	}

	public TMHomeUserStatus getTmHomeStatus() {
		return tmHomeStatus;
	}

	public void setTmHomeStatus(TMHomeUserStatus tmHomeStatus) {
		this.tmHomeStatus = tmHomeStatus;
	}

	public boolean hasPrivateKey() {
		return hasPrivateKey;
	}

	public void setHasPrivateKey(boolean hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getLastLoginAddress() {
		return lastLoginAddress;
	}

	public void setLastLoginAddress(String lastLoginAddress) {
		this.lastLoginAddress = lastLoginAddress;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	/**
	 * @return true if the user signs in through LDAP
	 */
	public boolean isLdap() {
		return ldap;
	}

	public void setLdap(boolean ldap) {
		this.ldap = ldap;
	}

	/**
	 * @return the roles of the user (the list itself)
	 */
	public List<UserRole> getRoles() {
		return roles;
	}

	public void setRoles(Collection<UserRole> roles) {
		// Null gives an empty list. The list is copied, so later changes to the argument do not
		// reach this user.
		this.roles = (roles == null) ? new ArrayList<UserRole>() : new ArrayList<UserRole>(roles);
	}

	/**
	 * Adds the roles the user does not have yet.
	 */
	public void addRoles(Collection<UserRole> rolesToAdd) {
		if (rolesToAdd == null) {
			return;
		}
		for (UserRole role : rolesToAdd) {
			// Duplicates are found with UserRole.equals, so no two equal roles are added.
			if (!roles.contains(role)) {
				roles.add(role);
			}
		}
	}

	/**
	 * Removes the roles that were not given to the user by hand.
	 */
	public void removeNonManuallyAddedRoles() {
		// Only the roles marked as added by hand stay.
		roles.removeIf(role -> !role.isManuallyAdded());
	}

	/**
	 * @return true if the user has a group login: without it the user may not log in to a TMR
	 */
	public boolean isLoginWithTmrAllowed() {
		// An empty group login counts as none.
		return groupLogin != null && !groupLogin.isEmpty();
	}

	/**
	 * Saving the preferences of a user marks it active for the site they came from: its home
	 * status for site "home", its status otherwise.
	 *
	 * @return true if the preferences of the user were saved for this kind of site
	 */
	public boolean arePreferencesUploaded(String site) {
		// "home" is matched exactly, with case. A null site uses the main status.
		if ("home".equals(site)) {
			return tmHomeStatus == TMHomeUserStatus.Active;
		}
		return status == UserInstanceStatus.Active;
	}

	/**
	 * @return true if one of the roles of the user has this id
	 */
	public boolean hasRoleId(String roleId) {
		for (UserRole role : roles) {
			// A null roleId matches a role whose id is null.
			if (Objects.equals(role.getId(), roleId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// For example, name "Ann" and login "ann1" give "Ann (ann1)". Without a name, only the
		// login is shown.
		return (name == null || name.isEmpty()) ? login : name + " (" + login + ")";
	}
}
