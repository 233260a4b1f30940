/*
 * Completion states of a DICOM structured report. Each state holds the exact text written into the
 * field.
 */
package lorratec.util.enums;

public enum DicomSrCompletionFlag {
    
    PARTIAL("PARTIAL"),
    COMPLETE("COMPLETE");
    
    private final String fieldValue;
    
    DicomSrCompletionFlag(final String fieldValue) {
        this.fieldValue = fieldValue;
    }
    
    public String getFieldValue(){
        return this.fieldValue;
    }
}
