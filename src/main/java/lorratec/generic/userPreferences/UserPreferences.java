package lorratec.generic.userPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lorratec.generic.userPreferences.PresetData.PresetDataList;

/**
 * The preferences of a user (or of a role, or the defaults): its properties and its presets,
 * the presets grouped by category.
 */
public class UserPreferences implements Serializable {
	private static final long serialVersionUID = 123456L;

	/**
	 * Site to give when the properties or presets of every site are wanted (no site filter).
	 */
	public static final String SITE_ALL = null;

	private final List<UserProperty> properties = new ArrayList<UserProperty>();
	/**
	 * Categories keep the order in which they were first added. A null category is a key like any
	 * other.
	 */
	private final Map<String, PresetDataList> presets = new LinkedHashMap<String, PresetDataList>();

	/**
	 * @return the properties (the collection itself: properties may be added to it)
	 */
	public Collection<UserProperty> getProperties() {
		return properties;
	}

	/**
	 * Adds the properties; each one replaces the property of the same name and site.
	 */
	public void addProperties(Collection<UserProperty> propertiesToAdd) {
		if (propertiesToAdd == null) {
			return;
		}
		for (UserProperty property : propertiesToAdd) {
			int index = -1;
			// The replaced property keeps its position. Null names, and null sites, match each
			// other.
			for (int i = 0; i < properties.size() && index < 0; i++) {
				UserProperty existing = properties.get(i);
				if (Objects.equals(existing.getName(), property.getName()) && Objects.equals(existing.getSite(), property.getSite())) {
					index = i;
				}
			}
			if (index >= 0) {
				properties.set(index, property);
			} else {
				properties.add(property);
			}
		}
	}

	/**
	 * @return the property of that name, null if there is none
	 */
	public UserProperty getProperty(String name) {
		for (UserProperty property : properties) {
			// The site is ignored: the first property of that name in the list is returned.
			if (Objects.equals(property.getName(), name)) {
				return property;
			}
		}
		return null;
	}

	public boolean containsProperty(String name) {
		return getProperty(name) != null;
	}

	public boolean isEmptyProperties() {
		return properties.isEmpty();
	}

	/**
	 * @return the presets by category (the map itself)
	 */
	public Map<String, PresetDataList> getPresets() {
		return presets;
	}

	/**
	 * Adds the presets to the list of their category; a preset replaces the one of the same name.
	 */
	public void addPresets(Collection<PresetData> presetsToAdd) {
		if (presetsToAdd == null) {
			return;
		}
		for (PresetData preset : presetsToAdd) {
			// Each preset goes to its own category, so it replaces only a preset of the same name
			// there.
			getOrCreateList(preset.getCategory()).addPresets(java.util.Collections.singletonList(preset));
		}
	}

	/**
	 * Adds the presets of each list to the list of the same category.
	 */
	public void addPresets(Iterable<PresetDataList> lists) {
		if (lists == null) {
			return;
		}
		for (PresetDataList list : lists) {
			addPresets(list.getCategory(), list);
		}
	}

	/**
	 * Adds the presets of the list to the presets of the category.
	 */
	public void addPresets(String category, PresetDataList list) {
		if (list == null) {
			return;
		}
		// The presets are filed under the category given, even when the list or the presets name
		// another one.
		getOrCreateList(category).addPresets(list.getPresets());
	}

	/**
	 * @return true if no category holds a preset
	 */
	public boolean isEmptyPresets() {
		// A category can stay in the map with an empty list, for example after removePreset, so
		// each list is checked.
		for (PresetDataList list : presets.values()) {
			if (!list.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private PresetDataList getOrCreateList(String category) {
		PresetDataList list = presets.get(category);
		if (list == null) {
			list = new PresetDataList(category);
			presets.put(category, list);
		}
		return list;
	}
}
