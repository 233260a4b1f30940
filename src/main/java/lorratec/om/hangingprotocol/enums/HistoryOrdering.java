package lorratec.om.hangingprotocol.enums;

/**
 * Allows you to control the order, in which the previews appear.
 * 
 */
public enum HistoryOrdering {
    
    ASCENDING("ASCENDING"), DESCENDING("DESCENDING");
    
    private final String name;
    
    /**
     * Constructor allowing to initialize the name.
     * 
     * @param name
     *            The name.
     */
    private HistoryOrdering(final String name) {
        this.name = name;
    }
    
    /**
     * Returns the name of the ordering.
     * 
     * @return The name of the ordering.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns the ordering representing the name.
     * 
     * @param name
     *            The ordering as string.
     * @return The ordering. Default ordering is ascending.
     */
    public static HistoryOrdering getHistoryOrdering(String name) {
        for (HistoryOrdering ordering : values()) {
            // Matching ignores case.
            if (ordering.getName().equalsIgnoreCase(name)) {
                return ordering;
            }
        }
        // Any unknown or null name silently becomes ASCENDING instead of failing.
        return ASCENDING;
    }
    
    /**
     * Returns the {@code HistoryOrdering} for the name without case sensitivity.
     * @param name the {@code HistoryOrdering} name.
     * @return the corresponding {@code HistoryOrdering}.
     */
    public static HistoryOrdering valueOfIgnoreCase(String name) {
        // Unlike getHistoryOrdering, this throws on unknown input instead of defaulting.
        return valueOf(name.toUpperCase());
    }
}
