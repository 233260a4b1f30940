/*
 * Signals that a DICOM print operation was canceled, with a translated message.
 */
package lorratec.om.image.dicomprint.exception;

import lorratec.util.Language;

public class DicomPrintCancelException extends Exception {

    public DicomPrintCancelException() {
        super(Language.translate("Operation canceled"));
    }
}
