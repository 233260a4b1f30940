package lorratec.om.hangingprotocol.enums;

/**
 * HangingProtocol Action alias
 */
public enum ActionAlias {
	
	ZERO_CLICK_COMPARE;

	/**
	 * Returns the {@code ActionAlias} for the name without case sensitivity. <br>
	 * @param name the {@code ActionAlias} name.
	 * @return the corresponding {@code ActionAlias}, or {@code null} if such an {@code ActionAlias} doesn't exist.
	 */
	public static ActionAlias valueOfIgnoreCase(String name) {
		ActionAlias actionAlias = null;
		try {        	
			// Unlike the Action lookup, an unknown name yields null instead of an exception, while
			// a null name still throws.
			actionAlias = valueOf(name.toUpperCase()); 
		} catch (IllegalArgumentException e) {
			// Unknown alias: null is returned
		}
		return actionAlias;
	}
}
