/*
 * Holds a tag string and a value string, set once by the constructor and only read back through
 * the two getters.
 */
package lorratec.om.image.display.specific4d;

public class DisplayedSequenceCondition {
    private String tagDicomField;
    private String value;

    public DisplayedSequenceCondition(String tagDicomField, String value) {
        this.tagDicomField = tagDicomField;
        this.value = value;
    }

    public String getTagDicomField() {
        return tagDicomField;
    }

    public String getValue() {
        return value;
    }
}
