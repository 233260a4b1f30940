package lorratec.entity.tmaa;

import java.util.zip.CRC32;

import lorratec.om.MedicalFile;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.dicomFile;
import lorratec.util.System_Out_Display;

/**
 * Computes a CRC32 over the concatenated instance UIDs of the valid DICOM files, taken in sorted
 * exam order.
 */
public final class DocumentCrcMaker {

    /*
     * sets the value of documentCRC field
     */
    public DocumentCrcMaker(FilterInstance filterInstance, PresentationDocumentCtx presentationDocumentCtx) {
        // -1 means no multiframe suffix is added to the UIDs.
        this(filterInstance, presentationDocumentCtx, -1);
    } //DocumentCrcMaker()

    /*
     * sets the value of documentCRC field when getting the id of a multiframe
     */
    public DocumentCrcMaker(FilterInstance filterInstance, PresentationDocumentCtx presentationDocumentCtx, int firstSliceInMultiFrame) {
        if (filterInstance == null)
            throw new IllegalArgumentException("FilterInstance cannot be null");
        if (presentationDocumentCtx == null)
            throw new IllegalArgumentException("PresentationDocumentCtx cannot be null");

        StringBuffer buffer = new StringBuffer();
        dicomFile curDicomFile;
        MedicalFile[] sortedExamFiles = filterInstance.getSortedExamFiles(presentationDocumentCtx);

        for (int idf = 0; idf < sortedExamFiles.length; idf++) {
            if (sortedExamFiles[idf] instanceof dicomFile) {
                curDicomFile = (dicomFile) sortedExamFiles[idf];
                if (curDicomFile.isValid()) {
                    if (curDicomFile.getIUID() != null) {
                        // With a non-negative slice, each UID gets ".slice" appended; for example,
                        // UID "1.2" and slice 3 give "1.2.3". UIDs are joined with no separator,
                        // so a different split of the same characters gives the same CRC.
                        buffer.append(curDicomFile.getIUID() + (firstSliceInMultiFrame >= 0 ? "." + firstSliceInMultiFrame : ""));
                    }
                }
            } else {
                // Non-DICOM files are only logged; they add nothing to the CRC and do not stop the
                // loop.
                System_Out_Display.addSaveError("DocumentCrcMaker: CRC cannot be computed for non Dicom File studies");
            }
        } //for

        // Uses the platform default charset, so non-ASCII characters could give different CRCs on
        // different platforms. An empty buffer gives CRC 0.
        crc = computeCrcOnByteArray(buffer.toString().getBytes());
    }

    /*
     * returns the documentCRC field
     */
    public long getDocumentCRC() {
        return crc;
    }

    //////// PUBLIC STATIC METHODS ////////

    /*
     * computes a CRC (32 bits) on a byte array input, and returns the result.
     */
    public static long computeCrcOnByteArray(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // The value lies in 0 to 2^32-1, so it always fits in the long without a sign.
        return crc32.getValue();
    }

    //////// PRIVATE ATTRIBUTES ////////

    // The CRC as calculated
    private final long crc;
}
