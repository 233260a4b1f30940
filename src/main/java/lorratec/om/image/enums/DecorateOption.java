/*
 * Three-valued setting (always, never, mammography only) stored as a case-insensitive text value.
 */
package lorratec.om.image.enums;

import java.util.Arrays;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.TransformerUtils;

public enum DecorateOption {

    /**
     * Always.
     */
    YES("Yes"),

    /**
     * Never.
     */
    NO("No"),

    MAMMO_ONLY("Mammo_only") ;

    private final String value;

    private DecorateOption(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matching ignores case. An unknown or null value returns null rather than a default.
     */
    public static DecorateOption get(final String value) {
        for (var e : values()) {
            if (e.getValue().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }

    public static String[] valuesToArray() {
        // Calls getValue reflectively by name, in declaration order, so renaming that method fails
        // only at run time.
        return CollectionUtils.collect(Arrays.asList(values()), TransformerUtils.invokerTransformer("getValue")).toArray(new String[0]);
    }    
}
