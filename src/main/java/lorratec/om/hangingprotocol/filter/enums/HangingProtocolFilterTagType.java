/*
 * Lists the filter tag types, each paired with a text label. get maps a label back to its constant
 * by a case-insensitive search over all constants, so get("Modality") returns MODALITY. It returns
 * null when no label matches.
 */
package lorratec.om.hangingprotocol.filter.enums;

/**
 * Filter tag types
 */
public enum HangingProtocolFilterTagType
{
    HISTORY_LAYOUT ("historyLayout"),
    INCIDENCE       ("incidence"),
    LATERALITY      ("laterality"),
    MODALITY        ("modality"),
    NOT_TAGGED      ("not tagged"),
    TAGGED          ("tagged");

    /**
     * Element String representation.
     */
    private final String value;

    HangingProtocolFilterTagType(final String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public static HangingProtocolFilterTagType get(final String value)
    {
        for (final HangingProtocolFilterTagType type : HangingProtocolFilterTagType.values())
        {
            // equalsIgnoreCase returns false for a null argument, so get(null) falls through to
            // null.
            if (type.getValue().equalsIgnoreCase(value))
            {
                return type;
            }
        }
        return null;
    }
}
