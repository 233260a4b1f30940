/*
 * Converts HL7 report files dropped into an input directory into DICOM SR files, and sets aside
 * the files that are not reports. The constructor reads directory paths and HL7 field locations
 * from attributes of the action element, creating each configured directory that does not exist
 * yet. perform then walks the input directory and reads each file with Hl7ReportReader through
 * readNewReport. For each recognised report it writes a .dcm file and then moves or deletes the
 * source. The field locations are passed unchanged to the reader for every file.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.dicom.Text2DicomSrConverter;
import lorratec.util.FileUtilities;
import lorratec.util.XmlUtilities;
import lorratec.worklist.Hl7ReportReader;
import lorratec.worklist.ReportMessage;
import lorratec.worklist.WkObject;

public class Hl7ReportsToDicomSrDailyAction extends DailyAction {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private String hl7InputDirectory = null;

    private String dicomSrOutputDirectory = null;

    private String nonReportFilesOutputDirectory = null;

    private String hl7BackupAfterTreatmentDirectory = null;

    /**
     * The constructor replaces this default: it sets the field from the accession_number_location
     * attribute, or to null when that attribute is empty.
     */
    private String accessionNumberLocation = "ORC-2-1";

    private String studyIUIDLocation = null;

    private String siteLocation = null;

    private String referringPhysicianLocation = null;

    private String reportDateTimeLocation = null;

    private String performingPhysician;

    private static final String DA_CONFIG_CONTENT_DATIM_LOCATION = "content_date_time_location";

    /**
     * <daily_action
     * data="tmp\hl7Reports\01_original_hl7_reports\*.*" jobClass=
     * "lorratec.entity.tms.dailyactions.Hl7ReportsToDicomSrDailyAction"
     * hl7_input_directory="tmp\hl7Reports\01_original_hl7_reports"
     * non_report_files_output_directory="tmp\hl7Reports\non_hl7_report_files"
     * dicom_sr_output_directory="tmp\hl7Reports\Series\TME_HL7_Rep"
     * name="Convert hl7 reports into dicom SR for tests" frequency="14400"
     * hl7_backup_after_treatment_directory="tmp\hl7Reports\02_treated_hl7_reports"
     * study_iuid_location="OBR-3-1" accession_number_location="OBR-3-1"
     * site_location="OBR-? (LOCATION)" referring_physician_location="PV1-4"
     * performing_physician_location="PRT-4-8"
     * content_date_time_location="PV1-44" />
     */
    public Hl7ReportsToDicomSrDailyAction(XmlUtilities xml) {
        super(xml);
        try {
            // An XMLParsingException from here is turned into an IllegalArgumentException below,
            // so construction fails either way.
            Node actionNode = this.findActionNode(xml);

            // DOM getAttribute returns an empty string for a missing attribute, so the isEmpty
            // test is what catches an absent hl7_input_directory.
            this.hl7InputDirectory = ((Element) actionNode)
                    .getAttribute("hl7_input_directory");
            if ((this.hl7InputDirectory == null)
                    || this.hl7InputDirectory.isEmpty()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'hl7_input_directory' variable defined");
            }
            File f = new File(this.hl7InputDirectory);
            // mkdirs runs only when the path does not exist. An existing path passes even if it is
            // a plain file, and perform later rejects it as not being a directory.
            if (!f.exists() && !f.mkdirs()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'hl7_input_directory' variable correctly defined (["
                                + f + "] is wrong)");
            }

            this.dicomSrOutputDirectory = ((Element) actionNode)
                    .getAttribute("dicom_sr_output_directory");
            if ((this.dicomSrOutputDirectory == null)
                    || this.dicomSrOutputDirectory.isEmpty()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'dicom_sr_output_directory' variable defined");
            }
            File f1 = new File(this.dicomSrOutputDirectory);
            if (!f1.exists() && !f1.mkdirs()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'dicom_sr_output_directory' variable correctly defined (["
                                + f1 + "] is wrong)");
            }

            this.nonReportFilesOutputDirectory = ((Element) actionNode)
                    .getAttribute("non_report_files_output_directory");
            if ((this.nonReportFilesOutputDirectory == null)
                    || this.nonReportFilesOutputDirectory.isEmpty()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'non_report_files_output_directory' variable defined");
            }
            File f2 = new File(this.nonReportFilesOutputDirectory);
            if (!f2.exists() && !f2.mkdirs()) {
                throw new IllegalArgumentException(
                        "hl7_reports_to_dicom_sr action must have a 'non_report_files_output_directory' variable correctly defined (["
                                + f2 + "] is wrong)");
            }

            // The backup directory is the only optional directory. When it is empty, processed
            // reports are deleted instead of kept.
            this.hl7BackupAfterTreatmentDirectory = ((Element) actionNode)
                    .getAttribute("hl7_backup_after_treatment_directory");
            if ((this.hl7BackupAfterTreatmentDirectory == null)
                    || this.hl7BackupAfterTreatmentDirectory.isEmpty()) {
                this.hl7BackupAfterTreatmentDirectory = null;
            }
            if (this.hl7BackupAfterTreatmentDirectory != null) {
                File f3 = new File(this.hl7BackupAfterTreatmentDirectory);
                if (!f3.exists() && !f3.mkdirs()) {
                    throw new IllegalArgumentException(
                            "hl7_reports_to_dicom_sr action must have a 'hl7_backup_after_treatment' variable correctly defined (["
                                    + f3 + "] is wrong)");
                }
            }

            // The field locations are optional; each is an HL7 position such as "OBR-3-1", and an
            // empty attribute becomes null before being passed to the reader.
            this.accessionNumberLocation = ((Element) actionNode)
                    .getAttribute("accession_number_location");
            if ((this.accessionNumberLocation == null)
                    || this.accessionNumberLocation.isEmpty()) {
                this.accessionNumberLocation = null;
            }

            this.studyIUIDLocation = ((Element) actionNode)
                    .getAttribute("study_iuid_location");
            if ((this.studyIUIDLocation == null)
                    || this.studyIUIDLocation.isEmpty()) {
                this.studyIUIDLocation = null;
            }

            this.siteLocation = ((Element) actionNode)
                    .getAttribute("site_location");
            if ((this.siteLocation == null) || this.siteLocation.isEmpty()) {
                this.siteLocation = null;
            }

            this.referringPhysicianLocation = ((Element) actionNode)
                    .getAttribute("referring_physician_location");
            if ((this.referringPhysicianLocation == null)
                    || this.referringPhysicianLocation.isEmpty()) {
                this.referringPhysicianLocation = null;
            }
            this.performingPhysician = ((Element) actionNode)
                    .getAttribute("performing_physician_location");
            if ((this.performingPhysician == null)
                    || this.performingPhysician.isEmpty()) {
                this.performingPhysician = null;
            }

            this.reportDateTimeLocation = ((Element) actionNode).getAttribute(DA_CONFIG_CONTENT_DATIM_LOCATION);
            if (this.reportDateTimeLocation != null && this.reportDateTimeLocation.isEmpty()){
                this.reportDateTimeLocation = null;
            }

        } catch (IllegalArgumentException iae) {
            // IllegalArgumentExceptions from the checks above pass through unchanged. Only XML
            // parsing errors are converted, keeping their message but not their cause.
            throw iae;
        } catch (XmlUtilities.XMLParsingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    @Override
    public TableModel getTableModel() {
        // Only the input and SR output directories are added to the base rows; the other settings
        // are not shown.
        DefaultTableModel model = (DefaultTableModel) super.getTableModel();
        model.addRow(new String[] { "HL7 input directory",
                this.hl7InputDirectory });
        model.addRow(new String[] { "DICOM SR output directory",
                this.dicomSrOutputDirectory });

        return model;
    }

    @Override
    protected boolean perform() throws Exception {

        File sourceDir = new File(this.hl7InputDirectory);
        // A missing input directory, or a path that is a file, fails the run with false. An
        // existing directory with no entries returns true.
        if (sourceDir.exists() && sourceDir.isDirectory()) {
            // File.list returns null on an I/O error, which is treated like an empty directory.
            String[] listOfHL7Files = sourceDir.list();
            if (listOfHL7Files == null) {
                // no files to convert
                return true;
            }
            for (String listOfHL7File : listOfHL7Files) {
                try {
                   File hl7File = new File(sourceDir, listOfHL7File);
                    ReportMessage report = this.readNewReport(hl7File);
                    if (report != null) {
                        // The SR file keeps the full source name and adds .dcm, so "rep01.hl7"
                        // becomes <dicomSrOutputDirectory>/rep01.hl7.dcm.
                        String newFileName = this.dicomSrOutputDirectory
                                + File.separator + listOfHL7File + ".dcm";
           
                        Text2DicomSrConverter.writeDicomSR(report, newFileName);

                        // The source leaves the input directory only after the SR was written, so
                        // a file whose conversion throws stays there and is read again on the next
                        // run.
                        if (this.hl7BackupAfterTreatmentDirectory != null) {
                            FileUtilities.moveFile(
                                    hl7File,
                                    new File(
                                            this.hl7BackupAfterTreatmentDirectory,
                                            listOfHL7File));
                        } else {
                            hl7File.delete();
                        }
                    } else {
                        // Files for which the reader returns null are moved to the non-report
                        // directory so they are not read again.
                        FileUtilities
                                .moveFile(
                                        hl7File,
                                        new File(
                                                this.nonReportFilesOutputDirectory,
                                                listOfHL7File));
                    }
                } catch (Throwable e) {
                    // Throwable is caught for each file, so one bad file is logged and the loop
                    // goes on to the next; the run still returns true.
                    LOGGER.error(
                            "for file [" + listOfHL7File
                                    + "]", e);
                }
            }
        } else {
            LOGGER.error("input directory [" + this.hl7InputDirectory
                    + "] doesn't exist");
            return false;
        }
        return true;
    }

    /**
     * Reads one file with a new Hl7ReportReader using the configured locations, then logs the
     * accession number, study date and patient id from the report's worklist. A null result makes
     * perform move the file to the non-report directory.
     */
    private ReportMessage readNewReport(File fileToRead) {
        Hl7ReportReader reader = new Hl7ReportReader();
        ReportMessage report = reader.readFile(fileToRead,
                this.accessionNumberLocation, this.studyIUIDLocation,
                this.siteLocation, this.referringPhysicianLocation, this.performingPhysician,
                this.reportDateTimeLocation);
        if (report != null) {
            WkObject reportDetails = report.getWorklist();
            LOGGER.info(
                    "Processing report file [{}]. Study Id: {}, Study date: {}, Patient Id: {}",
                    new Object[] { fileToRead, reportDetails.getAccessionNumber(),
                            reportDetails.getDicomStudyDate(),
                            reportDetails.getPatientId() });
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Report details: {}", report);
            }
        }
        return report;
    }

    public String getHl7InputDirectory() {
        return this.hl7InputDirectory;
    }

}
