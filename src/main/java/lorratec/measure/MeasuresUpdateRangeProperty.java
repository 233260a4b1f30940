/*
 * Lists the allowed values of the "measures.update.range" setting, each holding its own text as
 * its string form, with NOTHING as the default.
 */
package lorratec.measure;

import org.apache.commons.lang3.StringUtils;

public enum MeasuresUpdateRangeProperty {
    NOTHING("NOTHING"), PART("PART"), ALL("ALL");

    private static final String NAME = "measures.update.range";
    public static final MeasuresUpdateRangeProperty DEFAULT = NOTHING;

    private String value;

    private MeasuresUpdateRangeProperty(String value) {
        this.value = value;
    }

    public static String defaultValue() {
        // toString returns the stored text, so this yields "NOTHING".
        return String.valueOf(DEFAULT);
    }

    /**
     * Matches case-insensitively, so "part" returns PART; null, empty or unknown text throws
     * IllegalArgumentException rather than falling back to DEFAULT.
     */
    public static MeasuresUpdateRangeProperty find(String value) {
        if (StringUtils.isNotEmpty(value)) {
            for (MeasuresUpdateRangeProperty property : MeasuresUpdateRangeProperty.values()) {
                if (property.value.equalsIgnoreCase(value)) {
                    return property;
                }
            }
        }
        throw new IllegalArgumentException("The passed property value does not exist: " + value);
    }

    public static String getName() {
        return NAME;
    }

    @Override
    public String toString() {
        return value;
    }
}
