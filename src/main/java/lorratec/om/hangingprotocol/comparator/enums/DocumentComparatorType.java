package lorratec.om.hangingprotocol.comparator.enums;

/**
 * Stores comparator type definition.
 * 
 */
public enum DocumentComparatorType {
	/**
	 * Only SORT_CONVERSION selects the new comparator; any other value, null included, gets the
	 * old-style one.
	 */
	SORT_CONVERSION, SORT_CONVERSION_BACKUP
}
