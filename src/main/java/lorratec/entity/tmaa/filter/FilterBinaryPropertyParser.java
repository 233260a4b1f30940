/*
 * Parses yes/no filter lines for a property name given at construction and keeps the boolean from
 * the last line that parsed successfully.
 */
package lorratec.entity.tmaa.filter;

public final class FilterBinaryPropertyParser extends AbstractFilterPropertyParser {
	private static final long serialVersionUID = 290227974103750600L;
	
	/**
	 * Rejects null, the empty string and a lone tab; any other name is accepted unchanged.
	 */
	public FilterBinaryPropertyParser(String propertyName) {
		if (! isLegalProperty(propertyName)) {
			throw new IllegalArgumentException("Illegal property: ");
		}
		
		property = propertyName;
	}
	
	private boolean isLegalProperty(String propertyName) {
		return propertyName != null
			   && ! "".equals(propertyName)
			   && ! ITEM_DELIMITER.equals(propertyName);
	}
	
	public boolean getValue() {
		return value;
	}
	
	protected int getMinimumNumberOfArguments() {
		return 1;
	}

	protected String getProperty() {
		return property;
	}

	/**
	 * Matching ignores case after trimming, so " Yes" sets true and "no" sets false. Anything
	 * else, such as "1", returns an error and leaves the earlier value untouched.
	 */
	protected String processArguments(String[] propertyArguments) {
		String result = null;
		
		String firstArgument = propertyArguments[0].trim().toUpperCase();
		switch (firstArgument) {
		case "TRUE":
		case "YES":
			value = true;
			break;
		case "FALSE":
		case "NO":
			value = false;
			break;
		default:
			result = "Expected boolean value (yes/no) but was " + propertyArguments[0];
			break;
		}
		
		return result;
	}
	
	private final String property;
	/**
	 * Stays false until a line parses successfully.
	 */
	private boolean value = false;

}
