/*
 * Maps DICOM photometric interpretation strings to enum constants. A static map, keyed by each
 * constant's upper-cased value, lets fromString resolve input case-insensitively.
 */
package lorratec.dicom;

import java.util.HashMap;
import java.util.Map;

public enum PhotometricInterpretation {
    MONOCHROME1("MONOCHROME1"),
    MONOCHROME2("MONOCHROME2"),
    PALETTE_COLOR("PALETTE COLOR"),
    RGB("RGB"),
    YBR_FULL("YBR_FULL"),
    YBR_FULL_422("YBR_FULL_422"),
    YBR_PARTIAL("YBR_PARTIAL"),
    YBR_PARTIAL_422("YBR_PARTIAL_422"),
    YBR_PARTIAL_420("YBR_PARTIAL_420"),
    YBR_ICT("YBR_ICT"),
    YBR_RCT("YBR_RCT"),
    HSV("HSV"),
    ARGB("ARGB"),
    CMYK("CMYK"),
    BUNDLE_VIDEO_PHOTOMETRIC_INTERPRETATION("BDLVIDEO"),
    BUNDLE_VIDEO_STREAMABLE_PHOTOMETRIC_INTERPRETATION("BDLVIDEOSTREAM"),
    DICOM_MPEG_PHOTOMETRIC_INTERPRETATION("DCMMPEG");
    private final String value;


    private PhotometricInterpretation(String value) {
        this.value = value.toUpperCase();
    }

    public String getValue() {
        return value;
    }

    /**
     * Filled once when the class loads. The static block runs after every constant exists, so
     * values() is already complete.
     */
    private static final Map<String, PhotometricInterpretation> lookup = new HashMap<>();

    static {
        for (PhotometricInterpretation p : PhotometricInterpretation.values()) {
            lookup.put(p.getValue(), p);
        }
    }

    /**
     * Global lookup method
     */
    public static PhotometricInterpretation fromString(String value) {
        // The lookup goes by value, not by constant name. So "palette color" resolves to
        // PALETTE_COLOR, while "PALETTE_COLOR" returns null, as do null and any unknown string.
        if (value != null) {
            return lookup.get(value.toUpperCase());
        }
        return null;
    }

}
