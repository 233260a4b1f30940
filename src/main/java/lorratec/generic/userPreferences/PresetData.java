package lorratec.generic.userPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lorratec.generic.userPreferences.UserProperty.UserPropertyOwner;

/**
 * One preset of the user preferences: its category (the preset manager it belongs to), its name
 * and its content written as text (<code>properties</code>), owned by the default settings, a
 * role or a user. Stored in the <code>preset</code> table.
 */
public class PresetData implements Serializable {
	private static final long serialVersionUID = 123456L;

	/**
	 * The presets of one category. A preset added with the name of a preset already in the list
	 * replaces it, so that presets added later (role, then user) prevail.
	 */
	public static class PresetDataList implements Serializable {
		private static final long serialVersionUID = 123456L;

		private final String category;
		private final List<PresetData> presets = new ArrayList<PresetData>();

		public PresetDataList(String category) {
			this.category = category;
		}

		public String getCategory() {
			return category;
		}

		/**
		 * @return the presets of the list (the list itself, not a copy)
		 */
		public List<PresetData> getPresets() {
			return presets;
		}

		/**
		 * Adds the presets, each one replacing the preset of the same name (ignoring case).
		 */
		public void addPresets(Collection<PresetData> presetsToAdd) {
			if (presetsToAdd == null) {
				return;
			}
			for (PresetData preset : presetsToAdd) {
				// A null name matches only a null name. A replaced preset keeps the position of
				// the one it replaces.
				int index = indexOfName(preset.getName());
				if (index >= 0) {
					presets.set(index, preset);
				} else {
					presets.add(preset);
				}
			}
		}

		public boolean removePreset(PresetData preset) {
			// Uses equals, which compares every stored field, so a preset whose content has
			// changed since it was listed is not found.
			return presets.remove(preset);
		}

		public boolean isEmpty() {
			return presets.isEmpty();
		}

		private int indexOfName(String name) {
			for (int i = 0; i < presets.size(); i++) {
				String other = presets.get(i).getName();
				if (other == null ? name == null : other.equalsIgnoreCase(name)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public String toString() {
			return category + " " + presets;
		}
	}

	private UserPropertyOwner owner;
	private String ownerId;
	/** Text telling where the preset comes from ("Default", "Role x", "User y"...); not saved. */
	private String typeDescription;
	private String id;
	private String name;
	private String category;
	private String properties;
	private String site;

	public PresetData(UserPropertyOwner owner, String ownerId, String typeDescription, String id, String name, String category, String properties,
			String site) {
		this.owner = owner;
		this.ownerId = ownerId;
		this.typeDescription = typeDescription;
		this.id = id;
		this.name = name;
		this.category = category;
		this.properties = properties;
		this.site = site;
	}

	/**
	 * @return a new preset holding the same values
	 */
	public PresetData copy() {
		// The copy keeps the id. Call generateId when it must be saved as a new row.
		return new PresetData(owner, ownerId, typeDescription, id, name, category, properties, site);
	}

	/**
	 * Gives the preset a new unique id, used before the first save.
	 */
	public void generateId() {
		// Replaces any id already set.
		id = UUID.randomUUID().toString();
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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the content of the preset, as written by its preset manager
	 */
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * Two presets are equal when every stored field is equal (the type description, which is not
	 * stored, is ignored).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PresetData)) {
			return false;
		}
		PresetData other = (PresetData) obj;
		// typeDescription is left out, so the same stored preset loaded under two descriptions is
		// equal. The owner is compared by identity.
		return owner == other.owner && Objects.equals(ownerId, other.ownerId) && Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(category, other.category) && Objects.equals(properties, other.properties) && Objects.equals(site, other.site);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals; keep the two in step.
		return Objects.hash(owner, ownerId, id, name, category, properties, site);
	}

	@Override
	public String toString() {
		return category + "/" + name;
	}
}
