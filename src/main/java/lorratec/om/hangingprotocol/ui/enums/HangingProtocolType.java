package lorratec.om.hangingprotocol.ui.enums;

import java.util.ArrayList;
import java.util.List;

import lorratec.enums.GenericEnum;
import lorratec.util.Language;

/**
 * Kind of hanging protocol: a standard one or a mammography one. Value is the code stored in the
 * "type" attribute of the filter tags; the display name is the translated label.
 */
public enum HangingProtocolType implements GenericEnum {
	/**
	 * The display name is translated once, when the enum class loads, so a later change of
	 * language is not shown.
	 */
	STANDARD(Language.translate("Standard"), "standard"),
	MAMMO(Language.translate("Mammo"), "mammo");

	private final String displayName, value;

	private HangingProtocolType(String displayName, String value) {
		this.displayName = displayName;
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * @return the type whose value matches, ignoring case, or null if none matches
	 */
	public static HangingProtocolType get(String value) {
		for (HangingProtocolType type : values()) {
			// A null or unknown value matches nothing and gives null. "MAMMO" and "mammo" both
			// give MAMMO.
			if (type.getValue().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the display names of all types, in declaration order
	 */
	public static List<String> getDisplayNames() {
		// A new list on every call, in declaration order, so the index of a name equals the
		// ordinal of its type.
		List<String> names = new ArrayList<>();
		for (HangingProtocolType type : values()) {
			names.add(type.getDisplayName());
		}
		return names;
	}
}
