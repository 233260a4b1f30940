package lorratec.generic.userPreferences;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A role given to user instances: a named group of users that shares properties and presets,
 * and whose membership grants rights (see {@link PredefinedRole}).
 * Stored in the <code>userrole</code> table; the link to users is <code>joinuserrole</code>.
 */
public class UserRole implements Serializable {
	private static final long serialVersionUID = 123456L;

	/**
	 * The roles the code checks by id to grant a right. Their rows carry these ids as uid in
	 * the <code>userrole</code> table.
	 */
	public static enum PredefinedRole {
		/**
		 * Each constant's id is the same text as its name. The uid is matched against the id, not
		 * the name, so a renamed constant must keep its id.
		 */
		DeleteInDbRole("DeleteInDbRole"),
		ReportStatusAdministrator("ReportStatusAdministrator"),
		PublicLabelAdministrator("PublicLabelAdministrator"),
		AdministrationGuiRole("AdministrationGuiRole"),
		VipPatientSelector("VipPatientSelector"),
		OpenDoseInformation("OpenDoseInformation");

		private final String id;

		private PredefinedRole(String id) {
			this.id = id;
		}

		/**
		 * @return the uid of the role row
		 */
		public String getId() {
			return id;
		}
	}

	private String id;
	private String name;
	private String description;
	private boolean preferences;
	private boolean readOnly;
	private boolean manuallyAdded;
	/**
	 * No constructor sets the priority, so every new role starts at 0.
	 */
	private int priority;

	public UserRole(String id, String name, String description, boolean preferences, boolean readOnly) {
		// A role built this way is marked as not added by hand.
		this(id, name, description, preferences, readOnly, false);
	}

	public UserRole(String id, String name, String description, boolean preferences, boolean readOnly, boolean manuallyAdded) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.preferences = preferences;
		this.readOnly = readOnly;
		this.manuallyAdded = manuallyAdded;
	}

	/**
	 * Gives the role a new unique id, used before the first save.
	 */
	public void generateId() {
		// The hash code depends on the id, so a role must not get a new id while it sits in a hash
		// set or is a map key.
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return true if the role carries preferences (properties and presets) for its users
	 */
	public boolean isPreferences() {
		return preferences;
	}

	public void setPreferences(boolean preferences) {
		this.preferences = preferences;
	}

	/**
	 * @return true if the role may be neither modified nor deleted
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return true if the role was given to the user by hand (not by a synchronisation, e.g. LDAP)
	 */
	public boolean isManuallyAdded() {
		return manuallyAdded;
	}

	public void setManuallyAdded(boolean manuallyAdded) {
		this.manuallyAdded = manuallyAdded;
	}

	/**
	 * @return the priority; roles of a user are sorted by decreasing priority
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Two roles are the same role when they have the same id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserRole)) {
			return false;
		}
		// Only the id counts: a role whose name or flags differ is still the same role. Two roles
		// without an id are equal.
		return Objects.equals(id, ((UserRole) obj).id);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the id only; a null id hashes to 0.
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return name;
	}
}
