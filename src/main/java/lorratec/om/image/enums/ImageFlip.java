/*
 * Image flip setting, parsed from and exposed as a display name.
 */
package lorratec.om.image.enums;

public enum ImageFlip {

    NONE("None"),
    FLIP_HORIZONTAL("Horizontal"),
    FLIP_VERTICAL("Vertical") ;

    private String name;

    private ImageFlip(String name) {
        this.name = name;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Matches the name case-insensitively, for example "horizontal" gives FLIP_HORIZONTAL. Null or
     * unknown input returns null.
     */
    public static ImageFlip fromString(String parameterName) {
        if (parameterName != null) {
            for (ImageFlip objType : values()) {
                if (parameterName.equalsIgnoreCase(objType.getName())) return objType;
            }
        }
        return null;
    }
}
