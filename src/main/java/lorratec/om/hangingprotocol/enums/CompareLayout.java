package lorratec.om.hangingprotocol.enums;

/**
 * Provides all available layout.
 * 
 */
public enum CompareLayout {
    
    ARRANGE("ARRANGE"),
    HORIZONTAL("HORIZONTAL"),
    VERTICAL("VERTICAL"),
    /**
     * get() matches this stored value exactly, so "VERTICAL_MIRRORING" or a space-separated form
     * returns null there.
     */
    VERTICAL_MIRRORING("VERTICAL\tMIRRORING"); // note: the separator is a tabulation
    
    private final String value;
    
    /**
     * Constructor allowing to initialize the value.
     * 
     * @param value
     *            The value to store.
     */
    private CompareLayout(String value) {
        this.value = value;
    }
    
    /**
     * Returns the value of the layout.
     * 
     * @return The value of the layout.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Returns the layout representing the name.
     * 
     * @param value
     *            The layout to transform in enum.
     * @return The layout.
     */
    public static CompareLayout get(String value) {
        for (CompareLayout field : CompareLayout.values()) {
            // The match is case-sensitive, unlike the other lookups in these enums, and unknown or
            // null input returns null.
            if (field.getValue().equals(value)) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Returns the {@code CompareLayout} for the name without case sensitivity.
     * @param name the {@code CompareLayout} name.
     * @return the corresponding {@code CompareLayout}.
     * @throws IllegalArgumentException if such an {@code CompareLayout} doesn't exist.
     */
    public static CompareLayout valueOfIgnoreCase(String name) {
        // This matches constant names, so "vertical_mirroring" works here even though get() needs
        // the tab form.
        return valueOf(name.toUpperCase());
    }
}
