package lorratec.om.hangingprotocol.enums;

public enum LinkageOption {
    
    HORIZONTAL,
    VERTICAL;
    
    /**
     * Returns the {@code LinkageOption} for the name without case sensitivity.
     * @param name the {@code LinkageOption} name.
     * @return the corresponding {@code LinkageOption}.
     */
    public static LinkageOption valueOfIgnoreCase(String name) {
        // An unknown name throws IllegalArgumentException.
        return LinkageOption.valueOf(name.toUpperCase());
    }
}
