package lorratec.om.hangingprotocol.enums;

/**
 * Provides all field for a data row of a {@link HangingProtocolData}.
 * 
 */
public enum HangingProtocolField {
    
    /**
     * The constant names carry a P_ prefix that the stored names lack, so get("NAME") finds P_NAME
     * but valueOfIgnoreCase("NAME") throws.
     */
    P_INDEX("INDEX"), P_NAME("NAME"), P_DESCRIPTION("DESCRIPTION"), P_APPLICATION("APPLICATION"), P_DO_NOT_OPEN_SERIES(
            "DO_NOT_OPEN"), P_DO_NOT_PREVIEW_SERIES("DO_NOT_PREVIEW"), P_NB_VIEWERS_PER_SCREEN(
            "NB_VIEWERS_PER_SCREEN"), P_SORT("SORT"), P_SORT_CONVERSION("SORT_CONVERSION"), P_SORT_CONVERSION_BACKUP(
            "SORT_CONVERSION_BACKUP"), P_OPEN_PREVIEWER("OPEN_PREVIEWER"), P_AUTO_REF_LINES("AUTO_REF_LINES"), P_VIEWER_TITLE(
            "VIEWER_TITLE"), P_COMPARE_WITH_HISTORY("COMPARE_WITH_HISTORY"), P_FORCE_DISPLAY("FORCE_DISPLAY"), P_MULTI_DISPLAY_STUDY(
            "MULTI_DISPLAY_STUDY"), P_ACTION("ACTION"), P_SUB_ACTION("SUB_ACTION"), P_COMPARE_LAYOUT("COMPARE_LAYOUT"), P_PARTIAL_VIEW(
            "PARTIAL_VIEW"), P_PARTIAL_VIEW_OVERLAPPING("PARTIAL_VIEW_OVERLAPPING"), P_COMPARE_HISTORY_LAYOUT(
            "COMPARE_HISTORY_LAYOUT"), P_EXECUTE("EXECUTE"), P_NB_HISTORY_STUDY("NB_HISTORY_STUDY");
    
    private final String name;
    
    /**
     * Constructor allowing to initialize the name.
     * 
     * @param name
     *            The name of the field.
     */
    private HangingProtocolField(final String name) {
        this.name = name;
    }
    
    /**
     * Returns the name of the field.
     * 
     * @return The name of the field.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns the field representing the name.
     * 
     * @param name
     *            The field as string.
     * @return The field.
     */
    public static HangingProtocolField get(String name) {
        for (HangingProtocolField fields : HangingProtocolField.values()) {
            // Matching ignores case, and a null or unknown name returns null.
            if (fields.getName().equalsIgnoreCase(name)) {
                return fields;
            }
        }
        return null;
    }
    
    /**
     * Returns the {@code HangingProtocolField} for the name without case sensitivity.
     * @param name the {@code HangingProtocolField} name.
     * @return the corresponding {@code HangingProtocolField}.
     */
    public static HangingProtocolField valueOfIgnoreCase(String name) {
        // Expects the prefixed constant name, for example "p_sort".
        return valueOf(name.toUpperCase());
    }
}
