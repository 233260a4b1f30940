package lorratec.generic.searchperiod;

/**
 * The kinds of search period. The id is written in the serialized requests: do not change it.
 * The periods of a fixed length have no parameter; LAST_DAYS and LAST_MONTHS take their length as
 * parameter.
 */
public enum SearchPeriodType {
	/**
	 * The ids are written in serialized requests and the keys in properties. A new type needs a
	 * new id and key, and changing one breaks what is already stored.
	 */
	ALL_TIMES(0, "all"),
	TODAY(1, "today"),
	YESTERDAY(2, "yesterday"),
	LAST_3DAYS(3, "last3days"),
	LAST_WEEK(4, "lastweek"),
	LAST_MONTH(5, "lastmonth"),
	LAST_3MONTHS(6, "last3months"),
	LAST_6MONTHS(7, "last6months"),
	LAST_YEAR(8, "lastyear"),
	LAST_DAYS(9, "days"),
	LAST_MONTHS(10, "months");

	private final int id;
	private final String key;

	private SearchPeriodType(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the text the type is written as in the properties and presets
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return true if the length of the period is given by a parameter
	 */
	public boolean hasParameter() {
		return this == LAST_DAYS || this == LAST_MONTHS;
	}

	/**
	 * @throws IllegalArgumentException for an unknown id
	 */
	public static SearchPeriodType fromId(int id) {
		for (SearchPeriodType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown search period type: " + id);
	}

	/**
	 * @throws IllegalArgumentException for an unknown key
	 */
	public static SearchPeriodType fromKey(String key) {
		for (SearchPeriodType type : values()) {
			// The match ignores case, so two keys must differ by more than case. A null key
			// matches nothing and throws.
			if (type.key.equalsIgnoreCase(key)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown search period: " + key);
	}
}
