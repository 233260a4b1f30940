/*
 * Fixed set of naming-condition names, each carrying a display string that may differ from the
 * constant name (SPOT_COMPRESSION shows as "SPOT COMPRESSION").
 */
package lorratec.om.image.mammo.condition.enums;

/**
 * Standardize Naming Condition Name
 * 
 *
 */
public enum NamingConditionName {
	/** LATERALITY */
	LATERALITY("LATERALITY"),
	/** MAGNIFICATION */
	MAGNIFICATION("MAGNIFICATION"),
	/** SPOT COMPRESSION */
	SPOT_COMPRESSION("SPOT COMPRESSION"),
	/** VIEW */
	VIEW("VIEW"), 
	/** IMPLANT DISPLACED */
	IMPLANT_DISPLACED("IMPLANT DISPLACED");
	private final String value;

	private NamingConditionName(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Case-sensitive linear match on the display string, not the constant name, so
	 * "SPOT_COMPRESSION", null or any unknown text returns null.
	 */
	public static NamingConditionName get(final String namingConditionName) {
		for (final NamingConditionName value : NamingConditionName.values()) {
			if(value.getValue().equals(namingConditionName)) {
				return value;
			}
		}
		return null;
	}

}
