package lorratec.om.hangingprotocol.enums;

/**
 * Provides all available previewer opening mode of a {@link HangingProtocolData}.
 * 
 */
public enum PreviewerOpeningMode {
    
    /**
     * IF_CANT_OPEN_ALL_SERIES is stored as "IF_CANT_OPEN_ALL", so get() and valueOfIgnoreCase need
     * different spellings.
     */
    NEVER("NEVER"), IF_CANT_OPEN_ALL_SERIES("IF_CANT_OPEN_ALL"), ALWAYS("ALWAYS");
    
    private final String value;
    
    /**
     * Constructor allowing to initialize the value.
     * 
     * @param value
     *            The value to store.
     */
    private PreviewerOpeningMode(String value) {
        this.value = value;
    }
    
    /**
     * Returns the value of the mode.
     * 
     * @return The value of the mode.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Returns the mode representing the name.
     * 
     * @param value
     *            The mode to transform in enum.
     * @return The mode.
     */
    public static PreviewerOpeningMode get(String value) {
        for (PreviewerOpeningMode profile : PreviewerOpeningMode.values()) {
            // Matching ignores case, and unknown or null input returns null.
            if (profile.getValue().equalsIgnoreCase(value)) {
                return profile;
            }
        }
        return null;
    }
    
    /**
     * Returns the {@code PreviewerOpeningMode} for the name without case sensitivity.
     * @param name the {@code PreviewerOpeningMode} name.
     * @return the corresponding {@code PreviewerOpeningMode}.
     */
    public static PreviewerOpeningMode valueOfIgnoreCase(String name) {
        // Expects the constant name, so "IF_CANT_OPEN_ALL" throws here.
        return PreviewerOpeningMode.valueOf(name.toUpperCase());
    }
}
