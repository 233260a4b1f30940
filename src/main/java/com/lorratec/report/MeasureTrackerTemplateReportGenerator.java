/*
 * Builds the report through the subclass's generateReport and hands the result to one of three
 * outputs: an on-screen viewer, a file export in the format the user picks, or a send of one JPEG
 * per page, wrapped as DICOM, to the default DICOM destination. Template compilation is tracked
 * across all instances through the public static flag and the class set, so each concrete
 * generator class compiles its templates once per process unless dev mode is on. Subclasses are
 * expected to fill the master report, sub-reports, tracker and evolution computer before these
 * methods run.
 */
package com.lorratec.report;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.exception.MeasureTrackerReportException;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.MeasureTrackerDataModel;
import com.lorratec.model.MeasureTrackerEntry;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.view.JasperViewer;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.util_2;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.enums.DefaultDicomDestination;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistDicomField;

import telvetro.entity.tmaa.extension.ImageToDicom;

/**
 * Subclasses supply generateReport; display, export and send stay shared and all build their
 * output from that one JasperPrint.
 */
public abstract class MeasureTrackerTemplateReportGenerator implements MeasureTrackerReportGenerator
{

    /** Property name to get the modality for report generation */
    public static final String GENERATION_MODALITY_PROPERTY_NAME = "measureTracker.report.modality";

    /** Default value for modality */
    public static final String GENERATION_MODALITY_DEFAULT_VALUE = "OT";

    /** Compilation done? */
    public static boolean compilationAlreadyDone = false;

    /** Generator classes whose templates have been compiled */
    private static final Set<Class<?>> compiledGenerators = Collections.synchronizedSet(new HashSet<Class<?>>());

    /** The measure tracker model */
    protected MeasureTrackerDataModel tracker;

    /** The evolution computer */
    protected EvolutionComputer evoComputer;

    /** The master report */
    protected File masterReport = null;

    /** The master report name */
    protected String masterReportName = null;

    /** The sub-reports */
    protected List<File> subReports = new ArrayList<File>();

    /** Name of the report */
    protected String name;

    // Logger
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // =============================================================
    // ABSTRACT METHODES
    // =============================================================

    /**
     * Generate the report and initialize it with the right datas
     * 
     * @return The JasperReport
     * @throws MeasureTrackerReportException
     */
    public abstract JasperPrint generateReport() throws MeasureTrackerReportException;

    // =============================================================
    // GENERIC METHODES
    // =============================================================

    /**
     * Displays the report in the Client Viewer
     */
    @Override
    public void displayReport()
    {
        // When the client reports it is not consistent, nothing is shown and nothing is logged.
        if (!MeasureTrackerClient.getInstance().isConsistent()) { return; }
        JasperPrint report;
        try
        {
            report = this.generateReport();
            // Passing false means closing the viewer window does not exit the whole application.
            JasperViewer viewer = new JasperViewer(report, false);
            viewer.setVisible(true);

        } catch (MeasureTrackerReportException e)
        {
            // Generation errors are only logged here, so the caller of displayReport never sees a
            // failure.
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * gets the name of the report generator
     * @return the name
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Compiles the master report and the sub-report(s)
     * @throws MeasureTrackerReportException 
     */
    protected void compileReports() throws MeasureTrackerReportException
    {
        // -- Check already done --
        if (!MeasureTrackerTemplateReportGenerator.compilationAlreadyDone || !compiledGenerators.contains(this.getClass())
                || thisLorratecApplication.isDevModeEnabled())
        {
            // Compiles when the flag is false, when this class is not in the set yet, or when dev
            // mode is on; with classes A then B, A compiles, B compiles because it is absent, and
            // A's later calls are skipped.
            try
            {
                // compileReportToFile writes the compiled .jasper file beside each source
                // template, so sub-reports resolved by file are found after this step.
                JasperCompileManager.compileReportToFile(this.masterReport.getAbsolutePath());
                for (File subReport : this.subReports)
                {
                    JasperCompileManager.compileReportToFile(subReport.getAbsolutePath());
                }
                // Clearing only when the shared flag is still false means setting that public flag
                // back to false from outside makes every generator class compile again on its next
                // call.
                if (!MeasureTrackerTemplateReportGenerator.compilationAlreadyDone)
                {
                    compiledGenerators.clear();
                }
                // The class is recorded only after all templates compiled; a JRException part way
                // through leaves it unrecorded, so the next call tries again.
                compiledGenerators.add(this.getClass());
                MeasureTrackerTemplateReportGenerator.compilationAlreadyDone = true;
            } catch (JRException e)
            {
                throw new MeasureTrackerReportException("An error occurs during the compilation of the report & sub-reports", e);
            }
        }

    }

    /**
     * Exports the report into PDF, CSV, XLS, DOC
     * @param _reportType Type of report
     * @return true if the operation successful, false else
     * @throws MeasureTrackerReportException 
     */
    @Override
    public boolean exportReport(ReportType _reportType) throws MeasureTrackerReportException
    {
        try
        {
            // The start directory comes from the exportPath property, with a fixed fallback when
            // that property is absent.
            JFileChooser fileChooser = new JFileChooser(new File(thisLorratecApplication.getProperties("exportPath", "C:/")));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogTitle(Language.translate("Select the directory where the files should be generated"));
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setApproveButtonText(LanguageCommon.translate("Save"));
            // Only a directory can be chosen; the file name inside it is built below.
            int returnVal = fileChooser.showOpenDialog(MeasureTrackerClient.getInstance().getWindow());

            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                // The report is generated only after the user approves, so cancelling the dialog
                // costs no generation work.
                JasperPrint report = this.generateReport();

                // For CSV with patient name P the path is like dir/report_P_<epoch millis>.csv;
                // the enum constant name in lower case gives the extension, so DOC gives .doc
                // although the DOCX exporter writes it.
                Instant now = Instant.now();
                // create file to export the report
                File reportFile =
                        new File(fileChooser.getSelectedFile().getPath() + File.separator + "report_" + tracker.getPatient().getName() + "_"
                                + now.toEpochMilli() + "." + _reportType.name().toLowerCase());
                // An empty file is created first and each exporter then writes its content into
                // that path.
                reportFile.createNewFile();

                // Any ReportType without a case here falls through, leaving the empty file, which
                // is still opened below.
                switch (_reportType)
                {
                // -- PDF --
                case PDF:
                    JasperExportManager.exportReportToPdfFile(report, reportFile.getAbsolutePath());
                    break;
                // -- CSV --
                case CSV:
                    JRCsvExporter exporterCSV = new JRCsvExporter();
                    // The XLS parameter keys are reused for the CSV and DOCX exporters as well;
                    // they are the shared exporter parameters.
                    exporterCSV.setParameter(JRXlsExporterParameter.JASPER_PRINT, report);
                    exporterCSV.setParameter(JRXlsExporterParameter.OUTPUT_FILE, reportFile);
                    exporterCSV.exportReport();

                    break;
                case DOC:
                    JRDocxExporter exporterDOC = new JRDocxExporter();
                    exporterDOC.setParameter(JRXlsExporterParameter.JASPER_PRINT, report);
                    exporterDOC.setParameter(JRXlsExporterParameter.OUTPUT_FILE, reportFile);
                    exporterDOC.exportReport();

                    break;
                // -- Excel --
                case XLS:
                    JRXlsExporter exporterXLS = new JRXlsExporter();
                    exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, report);
                    exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_FILE, reportFile);
                    exporterXLS.exportReport();
                    break;
                }
                // Opens the exported file in the desktop's default program for its extension.
                Desktop.getDesktop().open(reportFile);
            }
            // Also reached when the dialog is cancelled, so true does not mean a file was written.
            return true;
        } catch (JRException | IOException e)
        {
            throw new MeasureTrackerReportException("Error during the exportation of the measure tracker report", e);
        }
    }

    /**
     * Sends the report to Picture Archiving and Communication System in JPEG
     * create a temporary folder to export the report in JPEG, delete it at the end of the process
     * @return true if the operation successful, false else
     * @throws MeasureTrackerReportException 
     */
    @Override
    public boolean sendReport() throws MeasureTrackerReportException
    {
        // Every failure inside, including missing metadata or a failed conversion, surfaces as a
        // MeasureTrackerReportException.
        try
        {
            Instant now = Instant.now();

            // get or create directory
            final File tmpDir = FileUtilities.createTempDirectory("REPORTS_DIR");

            JasperPrint report = this.generateReport();
            List<File> reportFiles = new ArrayList<>();

            // Each page is rendered at zoom 3.0 and saved as report_<millis>_<page>.jpg in the
            // temporary directory, in page order.
            for (int i = 0; i < report.getPages().size(); i++)
            {
                // first generate an Image object
                Image img = JasperPrintManager.printPageToImage(report, i, 3.0f);
                // parse the Image to store it in .jpg format
                File imgFile = new File(tmpDir.getAbsolutePath() + File.separator + "report_" + now.toEpochMilli() + "_" + i + ".jpg");
                reportFiles.add(imgFile);
                // The cast needs the rendered page to be a RenderedImage; any other Image type
                // throws ClassCastException, which the outer catch wraps.
                ImageIO.write((RenderedImage) img, "jpg", imgFile);
            }
            // A report with no pages produces no JPEGs, and the method returns false before any
            // DICOM work starts.
            if (reportFiles.isEmpty()) { return false; }
            // Patient and study metadata are taken from the element behind the annotated slice of
            // the last entry's lesion at its max position, so that entry must hold a lesion there.
            MeasureTrackerEntry lastEntry = tracker.getLastEntry();
            // Get ElMM from the mainAnnotated Slice of the max lesion
            ElMM elmm =
                    ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getElMMfromElId(lastEntry.getLesionAtPosition(lastEntry.getMaxPosition())
                            .getMeasure().getAnnotatedSliceModel().getElId());
            // The study UID of that element is kept and a fresh series UID is derived, so the
            // report joins the existing study as a new series.
            String seriesUID = DicomUtilities.getNewSeriesInstanceUID(elmm.getStudyInstanceUID());
            WkObject wkObj = WkObject.createWkObjectFromBasicElHeader(elmm);
            wkObj.setStudyUID(elmm.getStudyInstanceUID());
            wkObj.setSeriesUID(seriesUID);
            // The modality comes from the report modality property, falling back to the default
            // constant when it is unset.
            wkObj.setModality(thisLorratecApplication.getProperties(GENERATION_MODALITY_PROPERTY_NAME, GENERATION_MODALITY_DEFAULT_VALUE));
            WorklistDicomField wklDicomField = new WorklistDicomField();
            // Protocol name 0x00181030 , value "MTR"
            wklDicomField.field = 0x00181030;
            wklDicomField.forceOverwrite = true;
            wklDicomField.value = "MTR";
            wkObj.addDicomFieldToUpdate(wklDicomField);
            // Operator's name 0x00081070 , value User's name
            wklDicomField = new WorklistDicomField();
            wklDicomField.field = 0x00081070;
            wklDicomField.forceOverwrite = true;
            wklDicomField.value = thisLorratecApplication.getCurrentUserInstance().getName();
            wkObj.addDicomFieldToUpdate(wklDicomField);

            // The same calendar instant feeds the series description, the study date and time, and
            // the temporary DICOM base name.
            Calendar cal = Calendar.getInstance();
            String message = StringUtilities.formatMessage(Language.translate("Measure follow-up report on {0}"),
                    new Object[] { util_2.getStringFromCalendar(cal, 1) });
            wkObj.setSeriesDescription(message);
            wkObj.setStudyDateAndTime(cal);
            wkObj.setPerformingPhysician(thisLorratecApplication.getCurrentUserInstance().getName());
            wkObj.setReferringPhysicians(Collections.singletonList(elmm.getOrderingPhysician().getName()));
            File tmpFile = new File(tmpDir.getAbsolutePath() + File.separator + "report_" + cal.getTimeInMillis());

            // The JPEGs become DICOM files carrying the worklist object's fields; only their paths
            // are passed on to the store.
            List<ExportedFileInfo> _dicomFiles = ImageToDicom.jpeg2dicom(reportFiles, tmpFile.getAbsolutePath(), wkObj);
            List<String> fileNames = new ArrayList<String>();
            for (final ExportedFileInfo info : _dicomFiles)
            {
                fileNames.add(info.getExportedFilePath());
            }

            // store
            String server = DMManager.getBrowserDMManager().getMomo().getClientSession().getServerLogin();
            final DicomSendPresetManager sendPresetManager = DicomSendPresetManager.getPresetManager();
            // The destination is the default preset for the logged-in server; without one the send
            // stops with false and an error naming the property to check.
            DicomSendInfo dsi = sendPresetManager.getDefaultDicomDestination(server);
            if (dsi == null)
            {
                LOGGER.error("Impossible to get the default dicom destination for server [" + server + "]. Check the value of property ["
                        + DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue() + "]");
                return false;
            }
            // -- Preset found --
            final DicomStore dstore = new DicomStore(fileNames, dsi, null);
            // A one-element array lets the anonymous callback write a result, since it can only
            // capture effectively final locals.
            final boolean[] storeSucceeded = new boolean[] { false };
            dstore.setCallBack(new DicomStore.StoreEndedCallback()
            {

                @Override
                public void onStoreEnded(boolean finishedSucessfully)
                {
                    // The callback records the store outcome and then removes the temporary
                    // directory with its JPEG and DICOM files; a failed deletion is only logged.
                    storeSucceeded[0] = finishedSucessfully;
                    try
                    {
                        // Delete temp dir
                        FileUtilities.deleteDirAndRetry(tmpDir.getAbsolutePath(), true, false, 1000, 10);

                    } catch (Exception e)
                    {
                        LOGGER.error("Error during the delete of the temporary measure tracker report", e);
                    }

                }
            });
            // The return value is whatever the callback stored by the time run returns, and stays
            // false if the callback has not run yet.
            dstore.run();
            return storeSucceeded[0];
        } catch (Exception e)
        {
            // Wraps checked and unchecked failures alike under the same export message that
            // exportReport uses.
            throw new MeasureTrackerReportException("Error during the exportation of the measure tracker report", e);
        }
    }
}
