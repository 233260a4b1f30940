package lorratec.generic.userPreferences;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import lorratec.generic.LorratecProperty;

/**
 * One property (name = value) of the user preferences, owned by the default settings, a role or
 * a user. Stored in the <code>property</code> table; the owner type is stored as the ordinal of
 * {@link UserPropertyOwner}.
 */
public class UserProperty implements Serializable {
	private static final long serialVersionUID = 123456L;

	/**
	 * Who owns a property or a preset. The ordinal is stored in the database: do not reorder.
	 */
	public static enum UserPropertyOwner {
		/**
		 * The ordinals stored are DEFAULT = 0, ROLE = 1 and USER = 2, so a new owner type can only
		 * be added after USER.
		 */
		DEFAULT,
		ROLE,
		USER
	}

	private String id;
	private String name;
	private String value;
	private String comment;
	private UserPropertyOwner owner;
	private String ownerId;
	/** Text telling where the property comes from ("Default", "Role x", "User y"...); not saved. */
	private String typeDescription;
	private String site;

	public UserProperty(String id, String name, String value, String comment, UserPropertyOwner owner, String ownerId, String typeDescription,
			String site) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.comment = comment;
		this.owner = owner;
		this.ownerId = ownerId;
		this.typeDescription = typeDescription;
		this.site = site;
	}

	/**
	 * Builds a new property (no id, no site) from a property of the application.
	 */
	public UserProperty(LorratecProperty property, UserPropertyOwner owner, String ownerId) {
		// The id and the site are empty strings, not null, and equals treats "" and null as
		// different values.
		this("", property.getName(), property.getValue(), property.getComment(), owner, ownerId, "thisLorratecApplication", "");
	}

	/**
	 * @return a new property holding the same values
	 */
	public UserProperty copy() {
		// Every field is a String or an enum constant, and neither can be changed, so editing the
		// copy through its setters never affects this property.
		return new UserProperty(id, name, value, comment, owner, ownerId, typeDescription, site);
	}

	/**
	 * Gives the property a new unique id, used before the first save.
	 */
	public void generateId() {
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public UserPropertyOwner getOwner() {
		return owner;
	}

	public void setOwner(UserPropertyOwner owner) {
		this.owner = owner;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public void setTypeDescription(String typeDescription) {
		this.typeDescription = typeDescription;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * Two properties are equal when every stored field is equal (the type description, which is
	 * not stored, is ignored).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserProperty)) {
			return false;
		}
		UserProperty other = (UserProperty) obj;
		// The owner is compared with == because each enum constant has one instance. The type
		// description is left out, so the same stored row shown with another description is still
		// equal.
		return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(value, other.value)
				&& Objects.equals(comment, other.comment) && owner == other.owner && Objects.equals(ownerId, other.ownerId)
				&& Objects.equals(site, other.site);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields of equals, so that equal properties hash alike; both lists must
		// change together.
		return Objects.hash(id, name, value, comment, owner, ownerId, site);
	}

	@Override
	public String toString() {
		// Gives "name=value", for example "zoom=2"; a null name or value prints as "null".
		return name + "=" + value;
	}
}
