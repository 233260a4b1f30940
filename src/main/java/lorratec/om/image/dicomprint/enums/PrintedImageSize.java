/*
 * Choices for the printed image size, each with a display name and an optional explanation.
 */
package lorratec.om.image.dicomprint.enums;

import lorratec.util.Language;

public enum PrintedImageSize {
    DEFAULT("Default size", null),
    REAL_SIZE("Printing full resolution", "1pixel = 1pixel"),
    TRUE_SIZE("True size", "1mm = 1mm");
    private final String displayName;
    private final String explanation;

    PrintedImageSize(String name, String explanation) {
        this.displayName = name;
        this.explanation = explanation;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // DEFAULT has no explanation and shows only its translated name; the others add the
        // translated explanation in parentheses.
        return Language.translate(displayName) + (explanation != null ? " (" + Language.translate(explanation) + ")" : "");
    }
}
