package lorratec.om.image.volume.enums;

/**
 * The Enum VolumeUnit.
 */
public enum VolumeUnit {
    /**
     * Millimeter.
     * Not translated
     */
    CUBIC_MILLIMETER("mm\u00b3"),
    /**
     * Centimeter.
     * Not translated
     */
    CUBIC_CENTIMETER("cm\u00b3");

    private String label;

    /**
     * The label is fixed per constant and has no setter.
     */
    private VolumeUnit(String label) {
        this.label = label;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
