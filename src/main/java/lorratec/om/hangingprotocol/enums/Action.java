package lorratec.om.hangingprotocol.enums;

/**
 * HangingProtocol Action
 */
public enum Action {

    OPEN,
    COMPARE,
    JOIN,
    ONE_CLICK_COMPARE,
    FUSION;

    /**
     * Returns the {@code Action} for the name without case sensitivity.
     * @param name the action name.
     * @return the corresponding {@code Action}.
     * @throws IllegalArgumentException if such an {@code Action} doesn't exist.
     */
    public static Action valueOfIgnoreCase(String name) {
        Action action = null;
        try {        	
            // A null name throws NullPointerException here, which the catch below does not handle.
            action = valueOf(name.toUpperCase()); 
        } catch (IllegalArgumentException e) {
            // Cannot find the option, may be it's an ActionAlias, so look into it
        	action = getActionFromAlias(name);
        	// Only an unknown action that is also no known alias is reported, and the original
        	// lookup failure is kept as the cause.
        	if(action == null) {        		
        		throw new IllegalArgumentException(e);
        	}
        }
        return action;
    }
    
    /**
     * Returns the corresponding {@code Action} passed as an alias name.
     * 
     * @param name The alias name.
     * @return The action the alias stands for, or {@code null}.
     */
    private static Action getActionFromAlias(String name) {
    	Action action = null;
    	final ActionAlias actionAlias = ActionAlias.valueOfIgnoreCase(name);
    	// ZERO_CLICK_COMPARE is the only alias, and it maps to ONE_CLICK_COMPARE.
    	if (actionAlias == ActionAlias.ZERO_CLICK_COMPARE) {
    		action = ONE_CLICK_COMPARE;
    	}    	
        return action;
    }
    
    /**
     * Returns {@code ActionAlias} whose value is semantically equivalent to enum value
     * @param aliasName the {@code ActionAlias} name.
     * @return the corresponding {@code ActionAlias}, or {@code null} if no such {@code ActionAlias} exists.
     */
    public ActionAlias hasAlias(String aliasName) {
    	ActionAlias actionAlias = null;
    	// The alias must resolve to this very action; for example, ONE_CLICK_COMPARE accepts
    	// "zero_click_compare" but COMPARE does not.
    	if (this == getActionFromAlias(aliasName)) { // semantic of alias
    		actionAlias = ActionAlias.valueOfIgnoreCase(aliasName); // syntax of alias
    	}
        return actionAlias;
    }
}
