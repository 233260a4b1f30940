/*
 * Builds a stored report document from an XHTML body text and a list of source documents.
 * createFullReportBundle first calls createBundleHeader, which makes a new document holding one
 * bundle element. Most header fields are the most common value across the source documents, while
 * patient and study come from one chosen document. It then expands the header and footer templates
 * against that document, wraps them around the body as an XHTML page in a temp file, and records
 * the file on the bundle. The page text stays in xhtmlString, which getReportConclusion reads
 * later. saveReportTextAsAFile is a separate path that writes only the raw body text to a file the
 * user picks.
 */
package lorratec.fullReport.report;

import com.lorratec.core.collection.CollectionsUtils;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.Doctor;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.IModality;
import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.fullReport.export.OneSiteFRExport;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageUtilities;
import lorratec.om.label.LabelList;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.HtmlUtilities;
import lorratec.util.Language;
import lorratec.util.SafeFileWriter;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.charset.Charsets;
import lorratec.util.properties.PropertiesObjects;

/**
 * Each instance handles one report; every call to createFullReportBundle replaces createdDocument
 * and, once the templates expand, xhtmlString.
 */
public class FullReportBuilder {
	// encoding used to create the XHTML file that contains the object
	// of the full report bundle
    public static final Charset FULL_REPORT_ENCODING = Charsets.ISO_8859_1;
    
    /**
     * Appended to "report_" plus the document id to name the temp file, so id 42 gives
     * "report_42.fr.xhtml".
     */
    public static String FULL_REPORT_EXTENSION = ".fr.xhtml";

    // content read from templates
    private String header = null;
    private String footer = null;
    
    // report body text
    private String bodyText = null;
    
    // original documents used to compute report
    private List<DocMM> originalDocMms = null; 
    
    /**
     * Built by createBundleHeader; its first element is the ElBundle that createFullReportBundle
     * casts and fills after the file is written.
     */
    private DocMM createdDocument = null;
    
    /**
     * Holds the whole page, set either by generateXHtmlFromReport before the file is written or by
     * setXHtmlString; stays null until one of them runs.
     */
    private String xhtmlString = null;
    
    /**
     * When non-null, its name replaces the most common performing physician of the source
     * documents.
     */
    private ReportDoctor reportDoctor = null;
    
    /**
     * Attached to the bundle only when it is non-null and non-empty.
     */
    private LabelList labels = null;
    
    /**
     * Stores the given references as they are; the header and footer templates are read from
     * application properties here, so later property changes do not reach this instance.
     */
    public FullReportBuilder(String xhtmlBodyString, List<DocMM> docMms, ReportDoctor reportDoctor, LabelList labels) {
        this.header = thisLorratecApplication.getProperties("fullReportHeader");
        this.footer = thisLorratecApplication.getProperties("fullReportFooter");
        this.bodyText = xhtmlBodyString;
        this.originalDocMms = docMms;
        this.reportDoctor = reportDoctor;
        this.labels = labels;
    }
    
    /**
     * Creates a bundle header
     * @return true if the bundle was created, false otherwise
     */
    private boolean createBundleHeader() {
        // Checked first so that getFirstDoc below always has a list element to fall back on.
        if (originalDocMms==null || originalDocMms.isEmpty()) {
            System_Out_Display.addSaveMsg("Impossible to build a full report without documents");
            return false;
        }
        
        // fetching first document 
        DocMM firstDoc = getFirstDoc();
        // Only an ElMM first element can supply the patient and study; any other type leaves
        // firstElMM null, and the method stops further down.
        basicElHeader firstBel = firstDoc.getFirstElement();
        ElMM firstElMM = null;
        if (firstBel instanceof ElMM) {
            firstElMM = (ElMM)firstBel;
        }
        
        // full report bundle
        createdDocument = new DocMM();
        
        // If the creator login cannot be read, no header is built and createFullReportBundle
        // returns null.
        try {
            createdDocument.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
        } catch (Exception e) {
            System_Out_Display.addSaveError(e, "Error creating report document");
            return false;
        }
        createdDocument.setLastModifDate(Calendar.getInstance());
        createdDocument.setDescription(Language.translate("Full Report"));
        
        ElBundle bundle = new ElBundle();
        bundle.setObjectType(false);
        // The acquisition and creation dates are the build time, not dates taken from the source
        // documents.
        if (firstElMM!=null) bundle.setAcquisitionDate(Calendar.getInstance());
        try {
            // Any Throwable from these compression lookups or from copying the creator aborts the
            // header.
            bundle.setCompressionType(Correspondancies.getIFromCompressionType("None"));
            bundle.setCompressionVersion(Correspondancies.getIFromCompressionVersion("None"));
            bundle.setCreator(createdDocument.getCreator());
        } catch (Throwable e) {
            System_Out_Display.addSaveError("FullReportBuilder.createBundleHeader: Impossible to build a full the full report header: "+e);
            return false;
        }
        bundle.setContentCRC(0L);
        bundle.setCreationDate(Calendar.getInstance());
        bundle.setDescription(createdDocument.getDescription());
        if (firstElMM!=null) bundle.setExamIndex(firstElMM.getExamIndex());
        // Each extractor returns null for a document whose first element is not an ElMM, and the
        // majority is taken over the remaining keys; e.g. exam orientations "A", "A", "B" give
        // "A". How ties and null keys are counted is decided by CollectionsUtils.
        bundle.setExamOrientation(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getExamOrientation();
            }
        }));
        bundle.setExamType(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getExamType();
            }
        }));
        bundle.setFilterName("Report created on TMRHE");
        // Icon file "Report_128.gif" is looked up in the directory given by the localIconsPath
        // property.
        bundle.setIcon(ImageUtilities.createLorratecElementIconObject(new File(thisLorratecApplication.getProperties("localIconsPath"), "Report_128.gif")));
        bundle.setManufacturerModelName("TMRHE");
        // Fixed to "SR"; getFirstDoc passes over SR and OT documents, so when an imaging document
        // exists, an earlier report is not chosen as the source of patient and study.
        bundle.setModality("SR");
        String ord = CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM) || ((ElMM)docmm.getFirstElement()).getOrderingPhysician()==null) return null;
                return ((ElMM)docmm.getFirstElement()).getOrderingPhysician().getName();
            }
        });
        // Only the ordering physician's name is carried over, wrapped in a new Doctor with an
        // empty second argument and the current date.
        if (ord!=null) bundle.setOrderingPhysician(new Doctor(ord, "", Calendar.getInstance()));
        // firstElMM is null when the chosen first document does not start with an ElMM. In that
        // case the header cannot be built, since the patient and study come from that element.
        if (firstElMM==null) {
            System_Out_Display.addSaveMsg("Impossible to build a full report: the first document has no medical element");
            return false;
        }
        // Patient and study UID come from the chosen first document alone, not from a majority
        // over all sources.
        bundle.setPatient(firstElMM.getPatient());
        String perf = CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM) || ((ElMM)docmm.getFirstElement()).getPerformingPhysician()==null) return null;
                return ((ElMM)docmm.getFirstElement()).getPerformingPhysician().getName();
            }
        });
        // An explicit reportDoctor wins; that Doctor gets null for its other two arguments,
        // whereas the majority case gets an empty string and the current date.
        if (reportDoctor!=null) {
            bundle.setPerformingPhysician(new Doctor(this.reportDoctor.getName(), null, null));
        } else if (perf!=null) {
            bundle.setPerformingPhysician(new Doctor(perf, "", Calendar.getInstance()));
        }
        // Recipients are merged from all source documents; the loop at the end copies their
        // addresses into the delivery list.
        bundle.setRecipients(DocMMHelper.getFullRecipientsList(originalDocMms));
        bundle.setRequestNumber(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getRequestNumber();
            }
        }));
        bundle.setRoom(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getRoom();
            }
        }));
        bundle.setSite(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getSite();
            }
        }));
        bundle.setStudyDescription(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getStudyDescription();
            }
        }));
        bundle.setStudyInstanceUID(firstElMM.getStudyInstanceUID());
        // Takes the translated "Full Report" description, the same text the document got above.
        bundle.setSeriesDescription(bundle.getDescription());
        // A new series UID derived from the first document's study UID places the report in that
        // study as a series of its own.
        bundle.setSeriesInstanceUID(DicomUtilities.getNewSeriesInstanceUID(bundle.getStudyInstanceUID()));
        bundle.setTechnician(CollectionsUtils.getMostCommonValue(originalDocMms, new CollectionsUtils.KeyExtractor<String, DocMM>() {
            public String getKey(DocMM docmm) {
                if (docmm==null || docmm.getFirstElement()==null || !(docmm.getFirstElement() instanceof ElMM)) return null;
                return ((ElMM)docmm.getFirstElement()).getTechnician();
            }
        }));
        bundle.setxSize(0);
        bundle.setySize(0);
        if (this.labels!=null && !this.labels.isEmpty()) {
            bundle.setLabels(labels);
        }
        
        // E.g. exam index 7 gives "Full report for study 7 - patient " followed by the patient
        // name, " - " and the primary identifier; getPatient relies on setPatient above.
        createdDocument.setName("Full report for study " + bundle.getExamIndex() + " - patient " + bundle.getPatient().getName() + " - " + bundle.getPatient().getPrimaryIdentifierValue());
        bundle.setName(createdDocument.getName());
        
        // The bundle must be the document's first element, since createFullReportBundle checks and
        // casts getFirstElement.
        createdDocument.addElement(bundle);
        
        // createFullReportBundle reads getId after this call to name the temp file, so this must
        // run before the file is written.
        createdDocument.changeID(true);
        
        // A fresh list, filled with one address per recipient in the order getRecipients returns
        // them.
        createdDocument.recipientsStillToDeliver = new Vector<String>();
        for (ElUserAccess recipient: bundle.getRecipients()) {
            createdDocument.recipientsStillToDeliver.addElement(recipient.getUserTmAddress());
        }
        
        return true;
    }
    
    /**
     * @return the first not SR or OT document of the list, or the first document if there is none
     */
    private DocMM getFirstDoc() {
        // Walks the list in order and returns the first document whose first element reports a
        // modality other than SR or OT. The comparison ignores case, so "Sr" is skipped too. Null
        // documents, non-IModality first elements and null modalities are also skipped. For
        // example, [SR report, CT image] gives the CT document, and [SR, OT] falls back to the
        // first entry.
        if (originalDocMms==null || originalDocMms.isEmpty()) return null;
        for (DocMM doc:originalDocMms) {
            if (doc==null || !(doc.getFirstElement() instanceof IModality)) continue;
            
            String modality = ((IModality)doc.getFirstElement()).getModality();
            
            if (modality==null) continue;
            if (!"sr".equals(modality.toLowerCase()) && !"ot".equals(modality.toLowerCase())) return doc;
        }
        return originalDocMms.get(0);
    }
    
    /**
     * Create a bundle to store the full report in TMRHE.
     * @return the full report bundle or null if the bundle cannot be created
     */
    public DocMM createFullReportBundle() {
        // creation of a bundle header
        if (!createBundleHeader() || createdDocument==null || !(createdDocument.getFirstElement() instanceof ElBundle)) {
            System_Out_Display.addSaveMsg("Impossible to create the bundle header");
            return null;
        }
        
        // generating XHTML file
        File xhtmlFile;
        try {
            xhtmlFile = new File(FileUtilities.createTempDirectory("XHtmlReport"), "report_" + createdDocument.getId() + FULL_REPORT_EXTENSION);
            // generateXHtmlFromReport logs its own failures; the catch covers the temp directory
            // and file creation.
            if (!generateXHtmlFromReport(xhtmlFile)) return null;
        } catch (Throwable e) {
            System_Out_Display.addSaveError("FullReportBuilder.createFullReportBundle: impossible to create the bundle: "+e);
            return null;
        }
        
        // filling bundle fields
        ElBundle bundle = (ElBundle)createdDocument.getFirstElement();
        // Name and size are read after the writer has been closed, so the length covers the
        // written page.
        bundle.setOriginalFileName(xhtmlFile.getName());
        bundle.setOriginalFileSize(xhtmlFile.length());
        // coding text file
        try {
            // A failure here is only logged; the header is still saved and the document returned.
            bundle.getCompressor().generateCodedVersion(12, xhtmlFile, null);
        } catch (IOException e) {
            System_Out_Display.addSaveError(e, "Error while encoding bundle file");
        }
        
        // Runs whether or not the coded version above was produced.
        createdDocument.saveHeaderOnlyToDisk();
        
        return createdDocument;
    }
    
    /**
     * Creates the XHtml file and fills xhtmlString with the content.
     * @param destinationFile
     * @return true if success, false otherwise
     */
    private boolean generateXHtmlFromReport(File destinationFile) {
        // build of header
        PropertiesObjects objs = new PropertiesObjects();
        // Templates refer to these three keys; "study" is the bundle built by createBundleHeader.
        objs.put("document", createdDocument);
        objs.put("patient", createdDocument.getPatients().firstElement());
        objs.put("study", createdDocument.getFirstElement());
        // One FileTemplate expands both the header and the footer with the same objects.
        FileTemplate fileTemplate = new FileTemplate(objs);
        
        String expandedHeader = null;
        try {
            expandedHeader = fileTemplate.generateFromString(header);
        } catch (FileTemplateException e) {
            System_Out_Display.addSaveError(e, "FullReportBuilder.generateXHtmlFromReport: Impossible to generate the document header");
            return false;
        }
        
        String expandedFooter = null;
        try {
            expandedFooter = fileTemplate.generateFromString(footer);
        } catch (FileTemplateException e) {
            System_Out_Display.addSaveError(e, "FullReportBuilder.generateXHtmlFromReport: Impossible to generate the document footer");
            return false;
        }
        
        // building document
        xhtmlString = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" 
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"fr\" lang=\"fr\">\n"
            + "<head>\n\t<title>" + Language.translate("Full Report") + "</title>\n"
            + "</head>\n\n"
            + "<body>\n"
            + HtmlUtilities.getInstance().convertBodyTextToHtml(expandedHeader + "\n" + bodyText + "\n" + expandedFooter)
            + "\n</body>\n</html>";
        
        // writing the file
        SafeFileWriter fileWriter = null;
        // xhtmlString is already set at this point, so getReportConclusion works even if writing
        // the file fails.
        Writer writer = null;
        try {
            // In the finally block the BufferedWriter is flushed before the underlying writer is
            // closed; closing fileWriter alone would drop any text still buffered.
            fileWriter = new SafeFileWriter(destinationFile, FULL_REPORT_ENCODING);
            writer = new BufferedWriter(fileWriter);
            writer.write(xhtmlString);
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "Impossible to write the report to file [" + destinationFile + "]");
            return false;
        } finally {
            try {
                if (writer != null) writer.flush();
                if (fileWriter != null) fileWriter.close();
            } catch (IOException e) {
                // pas d'importance
            }
        }
        
        return true;
    }
    
    /**
     * Extacts the conclusion from the report.
     * @return the conclusion text
     */
    public String getReportConclusion() {
        // Null until a page has been built or set.
        if (xhtmlString==null) return null;
        // Both sides are lowercased so the keyword matches in any case; the start is then moved
        // past the keyword, e.g. a 20-character keyword found at 100 puts the text start at 120.
        String conclusionPlaceHolder = FullReportTemplate.START_OF_CONCLUSION_PLACE_HOLDER_KEYWORD.toLowerCase();
        int startOfConclusion = xhtmlString.toLowerCase().indexOf(conclusionPlaceHolder);
        if (startOfConclusion==-1) return null;
        startOfConclusion+= conclusionPlaceHolder.length();
                
        // The end keyword is searched from the start of the page, and an end at or before the text
        // start gives null.
        int endOfConclusion = xhtmlString.toLowerCase().indexOf(FullReportTemplate.END_OF_CONCLUSION_PLACE_HOLDER_KEYWORD.toLowerCase());
        if (endOfConclusion<=startOfConclusion) return null;
        
        String conclusion = xhtmlString.substring(startOfConclusion, endOfConclusion);
        
        // Strips one leading break in either spelling, then one trailing newline, then one
        // trailing break. For example, "<br/>Normal exam<br/>\n" loses its leading "<br/>", then
        // the "\n", then the trailing "<br/>", which leaves "Normal exam".
        if (conclusion.toLowerCase().startsWith("<br/>")) {
            conclusion = conclusion.substring("<br/>".length());
        }
        if (conclusion.toLowerCase().startsWith("<br />")) {
            conclusion = conclusion.substring("<br />".length());
        }
        if (conclusion.endsWith("\n")) {
            conclusion = conclusion.substring(0, conclusion.length()-1);
        }
        if (conclusion.toLowerCase().endsWith("<br/>")) {
            conclusion = conclusion.substring(0, conclusion.length()-"<br/>".length());
        }
        if (conclusion.toLowerCase().endsWith("<br />")) {
            conclusion = conclusion.substring(0, conclusion.length()-"<br />".length());
        }
        
        // The remaining HTML is turned into plain text, and then StringUtilities.trim is applied
        // with "\r\n".
        return StringUtilities.trim(OneSiteFRExport.transformHtlmStringToText(conclusion), "\r\n");
    }

    /**
     * Saves the report "as it is" (no formating) as a file.
     * @param dialog
     * @return true if saved
     */
    public boolean saveReportTextAsAFile(Dialog dialog) {
        // shows a dialog so the file is saved
        FileDialog saveAsFileChooser = new FileDialog(dialog);
        saveAsFileChooser.setMode(FileDialog.SAVE);
        saveAsFileChooser.setTitle(Language.translate("Select export path"));
        saveAsFileChooser.setVisible(true);
        if (saveAsFileChooser.getFile()!=null) {
            System_Out_Display.addSaveMsg("FullReportBuilder.saveReportTextAsAFile: saving rescue report in file [" + saveAsFileChooser.getFile() + "], directory [" + saveAsFileChooser.getDirectory() + "]");
            // The full body text is logged before writing, so it can still be found if the write
            // fails.
            System_Out_Display.addSaveMsg("FullReportBuilder.saveReportTextAsAFile: text saved = \n" + bodyText);
            
            SafeFileWriter fileWriter = null;
            Writer writer = null;
            File destinationFile = new File(saveAsFileChooser.getDirectory(), saveAsFileChooser.getFile());
            try {
                // Writes the raw bodyText without the templates or the XHTML wrapping, in the same
                // encoding as the report page.
                fileWriter = new SafeFileWriter(destinationFile, FULL_REPORT_ENCODING);
                writer = new BufferedWriter(fileWriter);
                writer.write(bodyText);
            } catch (Throwable e) {
                System_Out_Display.addSaveError(e, "Impossible to write the report to file [" + destinationFile + "]");
                return false;
            } finally {
                try {
                    if (writer != null) writer.flush();
                    if (fileWriter != null) fileWriter.close();
                } catch (IOException e) {
                    // pas d'importance
                }
            }
            
            // opens the created file
            try {
                // Opens the saved file; if that fails the error is only logged and the method
                // still returns true.
                thisLorratecApplication.shellExecute(destinationFile);
            } catch (IOException e) {
                System_Out_Display.addSaveError(e);
            }
            
            return true;
        }
        return false;
    }
    
    /**
     * Sets an already generated xhtml string
     * @param xhtml
     */
    void setXHtmlString(String xhtml) {
        // Package-private; lets getReportConclusion run on a page built elsewhere, without calling
        // createFullReportBundle.
        this.xhtmlString = xhtml;
    }
}
