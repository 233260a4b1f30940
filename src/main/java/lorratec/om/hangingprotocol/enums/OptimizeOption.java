package lorratec.om.hangingprotocol.enums;

public enum OptimizeOption {
    
    ALL,
    HORIZONTAL,
    VERTICAL;
    
    /**
     * Returns the {@code OptimizeOption} for the name without case sensitivity.
     * @param name the {@code OptimizeOption} name.
     * @return the corresponding {@code OptimizeOption}.
     */
    public static OptimizeOption valueOfIgnoreCase(String name) {
        // An unknown name throws IllegalArgumentException.
        return OptimizeOption.valueOf(name.toUpperCase());
    }
}
