/*
 * Kinds of DICOM destination, matching the general, CD and scan defaults.
 */
package lorratec.om.image.enums;

public enum DicomDestinationType {
    NORMAL,
    CD,
    SCAN;
}
