package lorratec.om.hangingprotocol.enums;

/**
 * Provides all available layout.
 * 
 */
public enum CompareWithHistoryLayout {
    
    NONE, VERTICAL, HORIZONTAL, SCREEN;
 
    /**
     * Returns the {@code CompareWithHistoryLayout} for the name without case sensitivity.<br>
     * @param name the {@code CompareWithHistoryLayout} name.
     * @return the corresponding {@code CompareWithHistoryLayout}.
     * @throws IllegalArgumentException if such an {@code CompareWithHistoryLayout} doesn't exist.
     */
    public static CompareWithHistoryLayout valueOfIgnoreCase(String name) {
        // An unknown name throws IllegalArgumentException, and a null name throws
        // NullPointerException.
        return valueOf(name.toUpperCase());
    }
}
