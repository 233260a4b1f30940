/*
 * Verification states of a DICOM structured report. Each state holds the exact text written into
 * the field.
 */
package lorratec.util.enums;

public enum DicomSrVerificationFlag {
    
    VERIFIED("VERIFIED"),
    UNVERIFIED("UNVERIFIED");
    
    private final String fieldValue;
    
    DicomSrVerificationFlag(final String fieldValue) {
        this.fieldValue = fieldValue;
    }
    
    public String getFieldValue(){
        return this.fieldValue;
    }
}
