/*
 * Holds the GUI labels for Lorratec fields, fixed once when the enum constants are created.
 */
package lorratec.awt.seriesupdate.enums;

import lorratec.util.Language;

/**
 * Enum for lorratec elements in the GUI.
 */
public enum LorratecField {
    SUO_TLM_EXAM_DESCRIPTION(Language.translate("Description")),
    SUO_TLM_EXAM_ORIENTATION(Language.translate("Study orientation")),
    SUO_TLM_PATIENT_BIRTH_PLACE(Language.translate("Patient birth place")),
    /**
     * Unlike the others, this label is not passed through Language.translate.
     */
    SUO_TLM_REQUEST_NUMBER("Request number");

    private final String label;

    LorratecField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
