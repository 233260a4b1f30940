package lorratec.dicom;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.enums.DicomSrCompletionFlag;
import lorratec.util.enums.DicomSrVerificationFlag;
import lorratec.worklist.ReportMessage;
import lorratec.worklist.WkObject;

/**
 * This class convert a simple text to DICOM SR.<br>
 * It generate a DICOM file from the text and add the DICOM SR headers to the
 * report.
 *
 */
public class Text2DicomSrConverter {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private Text2DicomSrConverter() {
        // nothing to do
    }

    /**
     * Generate a DICOM SR file from the report
     *
     * @param report                 The report of the worklist
     * @param destinationFileName    The name of the DICOM SR file
     * @return The DICOM SR file
     * @throws IOException I/O exceptions are possible on file creation.
     */
    public static File writeDicomSR(ReportMessage report, String destinationFileName)
            throws IOException {

        // The report text and the worklist are required. Everything else is optional except a
        // usable date, which is checked below.
        if (report == null || report.getReport() == null || report.getWorklist() == null) {
            throw new IOException("Cannot create SR file " + destinationFileName + ", report data is empty");
        }

        dicomHeader header = new dicomHeader();

        // Get worklist
        WkObject worklist = report.getWorklist();

        // Add common TLVs
        header.addNewInstanceTlvs(null, null, 0);

        // Instance creation date and time
        if (report.getMessageDate() != null) {
            header.addTextTLV(0x00080012, util_2.getDicomStringFromDateCalendar(report.getMessageDate(), 0));
            header.addTextTLV(0x00080013, util_2.getDicomStringFromTimeCalendar(report.getMessageDate(), 0));
        } else {
            LOGGER.warn("No date/time for report message.  SR could be considered invalid.");
        }

        if (worklist.getStudyDateAndTime() != null) {
            // Study time
            header.addTextTLV(0x00080030, util_2.getDicomStringFromTimeCalendar(worklist.getStudyDateAndTime(), 0));
            // Study Date
            header.addTextTLV(0x00080020, util_2.getDicomStringFromDateCalendar(worklist.getStudyDateAndTime(), 0));
        }

        // Content date and time
        if (report.getReportDateTime() != null) {
            header.addTextTLV(0x00080033, util_2.getDicomStringFromTimeCalendar(report.getReportDateTime(), 0));
            header.addTextTLV(0x00080023, util_2.getDicomStringFromDateCalendar(report.getReportDateTime(), 0));
        } else {
            if (report.getMessageDate() != null) {
                LOGGER.warn("No date/time for report.  Will use message date/time");
                header.addTextTLV(0x00080033, util_2.getDicomStringFromTimeCalendar(report.getMessageDate(), 0));
                header.addTextTLV(0x00080023, util_2.getDicomStringFromDateCalendar(report.getMessageDate(), 0));
            } else {
                throw new IOException("No date/time for report.  Could not generate a valid SR.");
            }

        }

        // SOP Class UID
        header.addTextTLV(0x00080016, "1.2.840.10008.5.1.4.1.1.88.33");

        // Modality
        header.addTextTLV(0x00080060, "SR");

        // Study UID + new Series UID
        if (worklist.getStudyUID() != null && !worklist.getStudyUID().isEmpty()) {
            header.addTextTLV(0x0020000D, worklist.getStudyUID());

            // Generate a new series UID for this result series
            header.addTextTLV(0x0020000E, DicomUtilities.getNewSeriesInstanceUID(worklist.getStudyUID()));
        }
        // A final report is marked COMPLETE together with VERIFIED. Anything else is marked
        // PARTIAL together with UNVERIFIED, so the two flags always change together.
        if (report.isReportFinal()) {
            header.addTextTLV(0x0040A491, DicomSrCompletionFlag.COMPLETE.getFieldValue());
            header.addTextTLV(0x0040A493, DicomSrVerificationFlag.VERIFIED.getFieldValue());
        } else {
            header.addTextTLV(0x0040A491, DicomSrCompletionFlag.PARTIAL.getFieldValue());
            header.addTextTLV(0x0040A493, DicomSrVerificationFlag.UNVERIFIED.getFieldValue());
        }

        if (report.getManufacturer() != null) {
            header.addTextTLV(0x00080070, report.getManufacturer());
        }

        // Remove manufacturer's model name
        header.removeTLV(0x00081090);

        // Remove software versions
        header.removeTLV(0x00181020);

        // Description
        if (worklist.getDescription() != null) {
            header.addTextTLV(0x00081030, worklist.getDescription());
        }

        // Accession Number
        if (worklist.getAccessionNumber() != null) {
            header.addTextTLV(0x00080050, worklist.getAccessionNumber());
        }

        // Performing Physician
        if (worklist.getPerformingPhysician() != null) {
            header.addTextTLV(0x00081050, worklist.getPerformingPhysician());
        }

        // Referring physician, only take the first one
        if (worklist.getReferringPhysicians() != null && !worklist.getReferringPhysicians().isEmpty()) {
            header.addTextTLV(0x00080090, worklist.getReferringPhysicians().get(0));
        }

        // Patient name
        if (worklist.getPatientName() != null) {
            header.addTextTLV(0x00100010, worklist.getPatientName());
        }

        // Patient ID
        if (worklist.getPersonIdentifiers() != null) {
            header.writePersonIdentifiers(worklist.getPersonIdentifiers());
        }

        // Patient birthdate
        if (worklist.getPatientBirthdate() != null) {
            header.addTextTLV(0x00100030, worklist.getPatientBirthdate());
        }

        // Patient Sex
        if (worklist.getSex() != null) {
            header.addTextTLV(0x00100040, worklist.getSex());
        }

        // Site
        if (report.getSite() != null) {
            header.addTextTLV(0x00080080, report.getSite());
        }

        // TLV Data
        header.addTextTLV(0x0040A040, "CONTAINER"); /* ValueType */

        // The root container's concept name uses code TST.01. The text item below reuses the same
        // variable for a fresh sequence with TST.02, so the first sequence must be added to the
        // header before the variable is reassigned.
        Vector<dicomTLV> conceptNameCodeSeq = new Vector<dicomTLV>();

        // Code
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080100, "TST.01"));
        // Code scheme
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080102, "99_OFFIS_DCMTK"));
        // Code title
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080104, "Report content"));

        header.addATLV(dicomHeader.createTlvSequence(0x0040A043, conceptNameCodeSeq));

        // SEPARATE marks the child items as independent content rather than one continuous text.
        header.addTextTLV(0x0040A050, "SEPARATE"); /* ContinuityOfContent */

        // Content Sequence
        Vector<dicomTLV> contentSeq = new Vector<dicomTLV>();
        // Relationship type
        contentSeq.add(dicomTLV.createEvenTLVFromString(0x0040A010, "CONTAINS"));
        // Value type
        contentSeq.add(dicomTLV.createEvenTLVFromString(0x0040A040, "TEXT"));

        // Concept name of the text item
        conceptNameCodeSeq = new Vector<dicomTLV>();
        // Code
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080100, "TST.02"));
        // Code scheme
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080102, "99_OFFIS_DCMTK"));
        // Code title
        conceptNameCodeSeq.add(dicomTLV.createEvenTLVFromString(0x00080104, "Report content"));

        // Text value
        contentSeq.add(dicomTLV.createEvenTLVFromString(0x0040A160, report.getReport()));
        // The text item carries its own concept name nested in the content sequence. The same root
        // scheme is used with a different code.
        contentSeq.add(dicomHeader.createTlvSequence(0x0040A043, conceptNameCodeSeq));

        header.addATLV(dicomHeader.createTlvSequence(0x0040A730, contentSeq));

        // The stream is opened outside the try-with-resources form. It is closed in finally, and
        // any error raised by close is ignored, so a write failure is still the exception that
        // reaches the caller.
        FileOutputStream fos = null;
        File outputFile;

        try {
            // write a binary copy
            outputFile = new File(destinationFileName);

            fos = new FileOutputStream(outputFile);

            // The header is written twice to the same stream, with the last flag false and then
            // true. Both outputs end up in the file in that order.
            header.writeToDicomFile(fos, 1, 0, false);
            header.writeToDicomFile(fos, 1, 0, true);

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                }
            }
        }
        return outputFile;
    }
}
