package lorratec.om.image.volume.enums;

import lorratec.util.Language;

/**
 * Flood fill criteria offered for volume detection; COMBINED applies both the histogram and the
 * Sobel condition.
 */
public enum FloodFillAlgorithmType {
    @SuppressWarnings("javadoc")
    COMBINED("C", Language.translate("Combined")),
    @SuppressWarnings("javadoc")
    HISTOGRAM("H", Language.translate("Histogram")),
    @SuppressWarnings("javadoc")
    SOBEL("S", Language.translate("Sobel"));

    private final String shortName;

    private final String longName;

    /**
     * Instantiates a new flood fill algorithm type.
     *
     * @param shortName the short name
     * @param longName  the long name
     */
    FloodFillAlgorithmType(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    private String getLongName() {
        return longName;
    }

    /**
     * Returns the translated long name for display; the short name is never returned by the shown
     * code.
     */
    @Override
    public String toString() {
        return getLongName();
    }
}
