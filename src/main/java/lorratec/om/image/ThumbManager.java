/*
 * Builds thumbnail images for a document and the notification files that go with them. A caller
 * creates the manager with a presentation context and a document, then calls createTheEnvironment
 * to fix the structure, image and temporary directories. Thumbs are then added with
 * createThumbForDicomImage or createFixedThumbIfNeeded, which write into the temporary directory
 * and append bare file names to the context's thumbnail vector. createTheStructure moves those
 * files to the destination, emits the structure chosen by the context's format (an HL7 or XML
 * worklist export, a DICOM instance availability notification, or file templates), moves state
 * files and can write worklist-suppression files. eraseEveryFiles removes the temporary thumbs and
 * the recorded structure files; the context's thumbnail and structure-file vectors are the state
 * that every step shares.
 */
package lorratec.om.image;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistProvider;

import telvetro.entity.tmaa.DicomInstanceAvailabilityNotificationMppsScp;

/**
 * Each instance serves one document and one presentation context, and keeps its directories in
 * instance fields between calls.
 */
public class ThumbManager {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Receives one timestamped line for each thumb created and each erase, tagged with the
     * document id.
     */
    private static final Logger THUMB_EXPORT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_THUMB_EXPORT);

    /* The parameters of the thumb creation */
    PresentationDocumentCtx pdc = null;
    /**
     * Document whose id names the thumbs and whose elements feed the worklist, template and DICOM
     * notification data.
     */
    dm document = null;
    /**
     * Ends with a file separator once createTheEnvironment has run, because createFromTemplates
     * appends file names to it directly.
     */
    String structurePath = null;

    /**
     * Stays null unless the thumbImagePath property is non-empty; createTheStructure then falls
     * back to structurePath.
     */
    String imagePath = null;
    /**
     * Directory where thumbs and state files are first written, before createTheStructure moves
     * them.
     */
    String tempImagePath = null;

    /**
     * Registers this manager on the context's thumb settings, so thePDC and its thumb context must
     * not be null.
     */
    public ThumbManager(PresentationDocumentCtx thePDC, dm theDocument) {
        pdc = thePDC;
        document = theDocument;
        pdc.getPresentationThumbCtx().setThumbManager(this);
    }

    /**
     * Must run before thumbs are created or the structure is built, because it sets tempImagePath
     * and structurePath, which those steps read.
     */
    public void createTheEnvironment(String path) {
        File dir = null;
        dir = new File(path + File.separator);
        try {
            // mkdirs reports failure by returning false, and that result is ignored here; the
            // catch only sees exceptions that are thrown.
            dir.mkdirs();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // we have to check if the path has been set
        if (thisLorratecApplication.getProperties("thumbImagePath").compareTo("") != 0) {
            imagePath = thisLorratecApplication.getProperties("thumbImagePath");
        }

        // The temporary directory comes from the localTempPath property and does not depend on the
        // path argument.
        tempImagePath = getAndCreateTempThumbsDirectory();

        // A separator is appended even when path already ends with one, so "out" becomes "out/"
        // and "out/" becomes "out//".
        structurePath = path + File.separator;
    }

    /**
     * Resolves the temporaryThumbs folder under the localTempPath property and creates it when it
     * is missing; it is shared by all instances.
     */
    private static String getAndCreateTempThumbsDirectory() {
        File f = new File(thisLorratecApplication.getProperties("localTempPath"),
                "temporaryThumbs");
        if (!f.exists()) {
            f.mkdirs();
            if (!f.exists()) {
                LOGGER.error("impossible to create Thumbs temporary directory ["
                        + f.getAbsolutePath()
                        + "] ==> impossible to generate thumbs for EPR notification !!");
            }
        }
        // The path is returned even when creation failed, after the error is logged, so later
        // writes into it fail at their own call sites.
        return f.getAbsolutePath();
    }

    /**
     * Static and independent of any instance; it empties the shared temporary thumbs folder, which
     * the call on the next line first creates if needed.
     */
    public static void cleanTempThumbsDirectory() {
        String path = getAndCreateTempThumbsDirectory();
        File f = new File(path);

        if (f.exists()) {
            // clean all previous tmp thumbs from disk
            try {
                FileUtilities.deleteDir(path, true, true);
                LOGGER.info("ThumbManager: temporary thumbs directory is cleaned ["
                        + path + "]");
            } catch (Throwable t) {
                LOGGER.error("Impossible to clean the temp thumb path [" + path
                        + "]", t);
            }
        }
    }

    /**
     * Runs after the thumbs exist: it moves them, builds the structure, moves the state files and
     * optionally writes worklist-suppression files, in that order.
     */
    public void createTheStructure() {
        PresentationThumbStructureFormat typeOfStructure = pdc.getPresentationThumbCtx().getStructureFormat();
        WkObject wko = createWorklistInformation(document);

        /* We have to move files */
        String destinationDir = null;
        // The destination is the configured imagePath when it is set, otherwise structurePath, for
        // example "out/" when createTheEnvironment was given "out".
        if (StringUtils.isEmpty(imagePath)) {
            if (StringUtils.isEmpty(structurePath) || "\\".equals(structurePath)) {
                LOGGER.warn("No output directory specified, please fill path in the thumbImagePath property in the configuration file !");
            }
            // A structure path made only of a backslash is turned into ".\\" so the files land in
            // the current directory.
            if ("\\".equals(structurePath)) {
                structurePath = ".\\";
            }

            destinationDir = structurePath;
        } else {
            // there is one so:
            destinationDir = imagePath;
        }

        // This is the context's own vector, so the path rewrites below are seen by the structure
        // and template steps that follow.
        Vector images = pdc.getPresentationThumbCtx().getImageThumbnailVector();
        String refFileName = null;
        String lastBaseName = null;
        for (int i = 0; i < images.size(); i++) {
            File srcJpg = null;
            File destJpg = null;
            refFileName = (String) images.elementAt(i);
            lastBaseName = refFileName.substring(0, refFileName.lastIndexOf("."));

            try {
                File refFile = new File(refFileName);

                /**
                 * The filename can be a path theoretically, in this case it
                 * should not proceed
                 */
                if (!refFile.isAbsolute() && !refFileName.contains(File.separator)) {
                    srcJpg = new File(tempImagePath, refFileName);
                    destJpg = new File(destinationDir, refFileName);
                    FileUtilities.moveFile(srcJpg, destJpg, true);
                    // change the vector to include the thumb path
                    images.setElementAt(destJpg.getPath(), i);
                }
            } catch (Throwable t) {
                LOGGER.error("impossible to move thumb file [" + srcJpg.getPath() + "]", t);
            }
        }

        /* We create the structure */
        switch (typeOfStructure) {
            case HL7:
                createStructureFromWkO(wko, 0);
                break;
            case IAN:
                notifyInstanceAvailability();
                break;
            case XML:
                createStructureFromWkO(wko, 1);
                break;
            case TEMPLATE:
                createFromTemplate();
                break;
            case HPR:
                // refFileName still holds the last vector entry read by the loop, so for
                // "D1_890123_42_3.jpg" the HPR name becomes "D1_890123_42_3.hpr", stored under
                // destinationDir.
                Hashtable<String, Object> additionalParameters = new Hashtable<String, Object>();
                additionalParameters.put("refFileName", refFileName);
                additionalParameters.put("hprFileName", getFileNameWithoutExtension(new File(refFileName)) + ".hpr");
                additionalParameters.put("thumbPath", destinationDir);

                createFromTemplate(null, null, additionalParameters);
                break;
        }

        // Copy thumbs' state files
        if (pdc.getPresentationThumbCtx().hasThumbStateFile()) {
            for (int i = 0; i < images.size(); i++) {
                String stateFileName = getFileNameWithoutExtension(new File((String) images.elementAt(i))) + ".ok";
                File srcThumbStateFile = new File(tempImagePath, stateFileName);
                File destThumbStateFile = new File(destinationDir, stateFileName);
                FileUtilities.moveFile(srcThumbStateFile, destThumbStateFile);
            }
        }

        /* We delete the worklist if needed */
        if (pdc.isDeleteWorklist()) {
            try {
                Vector templ = new Vector();
                templ.addElement(thisLorratecApplication.getProperties("suppressWorklistTemplate"));
                createFromTemplate(templ.elements(), thisLorratecApplication.getProperties("suppressWorklistPath")
                        + File.separator);
            } catch (Exception e) {
                LOGGER.error("impossible to create suppressWorklist files"
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes the temporary thumbs and every structure file recorded in the context, then logs
     * both lists; it returns at once when there is no context or thumb context.
     */
    public void eraseEveryFiles() {
        Vector temp = null;
        if ((pdc == null) || (pdc.getPresentationThumbCtx() == null)) {
            return;
        }
        temp = pdc.getPresentationThumbCtx().getImageThumbnailVector();
        int i = 0;
        File f = null;
        for (i = 0; i < temp.size(); i++) {
            // Each entry is joined to tempImagePath, so this matches the bare names the thumbs had
            // before any move.
            f = new File(tempImagePath + File.separator + temp.elementAt(i));

            if (!f.delete()) {
                LOGGER.error("impossible to erase " + temp.elementAt(i));
                // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
                f.deleteOnExit();
            }
        }
        temp = pdc.getPresentationThumbCtx().getStructureFileVector();
        for (i = 0; i < temp.size(); i++) {
            // Structure file entries are absolute paths added by createStructureFromWkO, and a
            // failed delete of one is ignored.
            f = new File((String) temp.elementAt(i));
            if (!f.delete()) {
            }
        }
        // We log the message
        temp = pdc.getPresentationThumbCtx().getImageThumbnailVector();
        String list = "";
        for (i = 0; i < temp.size(); i++) {
            list += "[" + temp.elementAt(i) + "]";
        }
        temp = pdc.getPresentationThumbCtx().getStructureFileVector();
        for (i = 0; i < temp.size(); i++) {
            list += "[" + temp.elementAt(i) + "]";
        }
        // The log line needs a non-null document, because its id is read here.
        THUMB_EXPORT_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(),
                1)
                + " - Erasing "
                + list
                + " for doc ["
                + document.getId() + "]");

    }

    /**
     * Builds one worklist object from the document's ElMM element; it returns null when the
     * document is null or has no ElMM element.
     */
    public WkObject createWorklistInformation(dm theDocument) {
        if (theDocument == null) {
            return null;
        }

        WkObject wko = null;
        ElMM elmm = null;
        // we must make a loop in case the message is sent along the stacks

        for (basicElHeader bel : theDocument.getElementsVector()) {
            if (bel instanceof ElMM) {
                elmm = (ElMM) bel;
                // this element contain the informations that we want to write
                // in a worklist
                wko = new WkObject();

                // First and Last name of the patient
                if (elmm.getPatient() != null) {
                    if (elmm.getPatient().getName() != null) {
                        wko.setPatientName(elmm.getPatient().getName());
                    } else {
                        wko.setPatientName("unknown");
                    }

                    if (elmm.getPatient().getPersonIdentifiers() != null) {
                        wko.setPersonIdentifiers(elmm.getPatient().getPersonIdentifiers());
                    } else {
                        // When the patient has no identifiers, a single temporary identifier is
                        // created from the patient.
                        wko.setPersonIdentifiers(new PersonIdentifiers(new PersonIdentifier(IssuerManager.createTemporaryId(elmm.getPatient()))));
                    }

                    // Birth Date of the patient
                    if (elmm.getPatient().getBirthDate() != null) {
                        wko.setPatientBirthdate(util_2.getShortStringFromDateCalendar(elmm.getPatient().getBirthDate(),
                                0));
                    }

                    if (elmm.getPatient().getSex() != null) {
                        wko.setPatientSex(elmm.getPatient().getSex());
                    }

                    if (elmm.getPatient().getBirthPlace() != null) {
                        wko.setPatientBirthPlace(elmm.getPatient().getBirthPlace());
                    }
                } else {
                    // Without a patient, placeholder values are used: name "unknown" and id
                    // "00000".
                    wko.setPatientName("unknown");
                    wko.setPatientId("00000");
                }

                // Modality
                if (!theDocument.getElementsVector().isEmpty()) {
                    String modality = null;
                    String refPhys;
                    try {
                        refPhys = null;
                        basicElHeader element = theDocument.getElementsVector().elementAt(0);
                        if (element instanceof El2D) {
                            modality = ((El2D) element).getModality();
                            if (((El2D) element).getOrderingPhysician() != null) {
                                refPhys = ((El2D) element).getOrderingPhysician().getName();
                            }
                        } else if (element instanceof ElBundle) {
                            modality = ((ElBundle) element).getModality();
                            if (((ElBundle) element).getOrderingPhysician() != null) {
                                refPhys = ((ElBundle) element).getOrderingPhysician().getName();
                            }
                        }

                        if (refPhys != null) {
                            wko.addReferringPhysician(refPhys);
                        }
                        if (modality != null) {
                            wko.setModality(modality);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Impossible to add the modality "
                                + modality, e);
                    }
                }

                // Number of the exam according to a client
                if (elmm.getExamIndex() != null) {
                    wko.setAccessionNumber(elmm.getExamIndex());
                } else {
                    // A missing exam index is written as the placeholder accession number "00000".
                    wko.setAccessionNumber("00000");
                }

                // Date and Time of the exam
                if (elmm.getAcquisitionDate() != null) {
                    wko.setStudyDateAndTime(util_2.getDicomStringFromDateCalendar(elmm.getAcquisitionDate(),
                            0));
                }

                // Exam Localization
                wko.setExamOrientation(elmm.getExamOrientation());

                // Description of the exam
                wko.setDescription(WorklistProvider.normalizePNSeparations(theDocument.getName(),
                        false, -1, false));
                elmm = null;
            }
        }
        return wko;
    }

    /**
     * Format 0 is used for HL7 and 1 for XML by createTheStructure.
     */
    public boolean createStructureFromWkO(WkObject wko, int format) {
        return createStructureFromWkO(wko, format, null);
    }

    /**
     * Exports a structure file that links to the thumbs, or reuses the given file when it exists,
     * then records its absolute path so that eraseEveryFiles can delete it; it returns whether a
     * file was obtained.
     */
    public boolean createStructureFromWkO(WkObject wko, int format, File file) {
        /* We must get References to the file */
        Vector<String> linkNames = new Vector<String>();

        /* if the thumb is asked to be only a structure */
        if (pdc.getPresentationThumbCtx().isStructureOnly()) {
            linkNames.addElement(document.getId());
        } else {
            Vector imageVect = pdc.getPresentationThumbCtx().getImageThumbnailVector();
            for (int j = 0; j < imageVect.size(); j++) {
                File r = null;
                r = new File((String) imageVect.elementAt(j));
                linkNames.addElement(r.getName());
            }
        }

        /*
         * we also add the applicationId and the institutionId The
         * applicationId is just the application connected to the JPG
         */
        String inst = thisLorratecApplication.getProperties("eprInstitutionId");
        String app = thisLorratecApplication.getProperties("thumbApplicationId");
        // If no application Id is found, we use RX-01
        if (app == null || app.isEmpty()) {
            // An empty or missing thumbApplicationId property is replaced by "RX-01".
            app = "RX-01";
        }
        // A file that is given and exists skips the export; otherwise wko writes into
        // structurePath and returns the new path or null.
        if (file == null || !file.exists()) {
            String filePath = wko.exportStructure(format,
                    structurePath, linkNames, document, inst, app);
            if (filePath != null) {
                file = new File(filePath);
            }
        }

        if (file != null) {
            pdc.getPresentationThumbCtx().getStructureFileVector().addElement(file.getAbsolutePath());
            LOGGER.info(" [" + file + "] generated");
        } else {
            LOGGER.error("Impossible to create the notification structure for ["
                    + wko + "]");
        }
        return file != null;
    }

    /**
     * Sends a DICOM instance availability notification for a document built from DICOM data; other
     * documents, or ones with no slices, are skipped after an info log.
     */
    private void notifyInstanceAvailability() {
        /**
         * We create a DICOM header
         *
         * Fill in with the data from the configuration
         */
        File file = FileUtilities.getTempFileName(new File(AbstractReceiverVector.getDirectory()),
                "DicomIan" + document.getId(), ".dcm");

        basicElHeader firstElement = document.getFirstElement();
        if (!(firstElement instanceof DicomOriginated)) {
            LOGGER.info("do nothing; not a dicom document. " + document.getId());
            return;
        }
        DicomOriginated dicomObject = (DicomOriginated) firstElement;
        if (dicomObject.getNbSlices() == 0) {
            LOGGER.info("do nothing; no images. " + document.getId());
            return;
        }

        try {
            dicomHeader newHeader = new dicomHeader();

            newHeader.addTextTLV(524293, // 0008,0005 SpecificCharacterSet
                    "ISO_IR 100");

            // RetrieveAETitle
            String retrieveAET = DicomInstanceAvailabilityNotificationMppsScp.getRetrieveAET();

            // 0020,000D StudyInstanceUID
            dicomTLV studyInstanceuidTlv = ((DicomInstance) dicomObject.getData().get(0)).getDicomHeader().findATLV(2097165);
            if (studyInstanceuidTlv != null) {
                newHeader.addATLV(studyInstanceuidTlv);
            } else {
                LOGGER.error("Unable to find study instance uid");
            }

            // \ReferencedSeriesSequence\SeriesInstanceUIDs
            // \ReferencedSeriesSequence\ReferencedSOPSequence\ReferencedSOPInstanceUID
            // \ReferencedSeriesSequence\ReferencedSOPSequence\ReferencedSOPClassUID
            // \ReferencedSeriesSequence\ReferencedSOPSequence\RetrieveAETitle
            // \ReferencedSeriesSequence\ReferencedSOPSequence\InstanceAvailability
            Map<String, List<DicomInstance>> classified = CollectionsUtils.classify(dicomObject.getData(),
                    new CollectionsUtils.KeyExtractor<String, DicomInstance>() {
                        @Override
                        public String getKey(DicomInstance object) {
                            // 0020,000E SeriesInstanceUID
                            return (String) object.getDicomHeader().findATLV(
                                    2097166).getString();
                        }
                    });
            // Series instance uid
            // -> sop set (each with RetrieveAETitle, ReferencedSOPInstanceUID,
            // ReferencedSOPClassUID, InstanceAvailability, ) Sequence tags
            dicomTLV seriesSequenceTlv = newHeader.addSequenceTlv(528661); //0008,1115
            for (String seriesInstanceUid : classified.keySet()) {
                // Each series item is a separate tag vector added to the sequence tag, and the
                // series UID and SOP sequence tags are written into it.
                Vector<dicomTLV> seriesSequence = new Vector<dicomTLV>();
                seriesSequenceTlv.getRelatedTLV().add(seriesSequence);
                // SeriesInstanceUID
                dicomHeader.addUidTLV(2097166, seriesInstanceUid,
                        seriesSequence);
                // ReferencedSOPSequence
                dicomTLV referencedSopSequenceTlv = dicomHeader.addSequenceTlv(528793, //0008,1199
                        seriesSequence);

                List<DicomInstance> images = classified.get(seriesInstanceUid);

                for (DicomInstance dicomInstance : images) {
                    // Each instance gets its own item holding its SOP instance UID, SOP class UID,
                    // availability "ONLINE" and the retrieve AE title taken from the extension.
                    Vector<dicomTLV> referencedSopSequenceTlvSubsequence = new Vector<dicomTLV>();
                    referencedSopSequenceTlv.getRelatedTLV().add(referencedSopSequenceTlvSubsequence);
                    // SOPInstanceUid
                    String refSOPInstanceUID = (String) dicomInstance.getDicomHeader().getTlvValue(
                            524312);
                    dicomHeader.addUidTLV(528725, refSOPInstanceUID, //0008,1155
                            referencedSopSequenceTlvSubsequence);
                    // SOPClassUid
                    String refSOPClassUID = (String) dicomInstance.getDicomHeader().getTlvValue(
                            524310);
                    dicomHeader.addUidTLV(528720, refSOPClassUID, //0008,1150
                            referencedSopSequenceTlvSubsequence);
                    dicomHeader.addTextTLV(524374, //0008,0056
                            "ONLINE", referencedSopSequenceTlvSubsequence);
                    dicomHeader.addTextTLV(524372, //0008,0054
                            retrieveAET, referencedSopSequenceTlvSubsequence);
                }
            }

            SafeFileOutputStream fos = null;
            fos = new SafeFileOutputStream(file);
            try {
                // DEBUG
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info("-------------------- DICOM INSTANCE AVAILABILITY NOTIFICATION --------------------------------------------------------"); //$NON-NLS-1$
                    String[] s = newHeader.toStrings();
                    for (String value : s) {
                        LOGGER.debug("dicomHeader dump: {}", value);
                    }
                    LOGGER.info("----------------------------------------------------------------------------"); //$NON-NLS-1$
                }
                // DEBUG

                newHeader.writeToDicomFile(fos, 1,
                        0, true);
            } finally {
                // The stream is closed in finally, so a write failure still releases the file
                // before the outer catch logs the error.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // The file is sent only after it has been fully written and closed.
            DicomInstanceAvailabilityNotificationMppsScp.sendDicomFile(file);
        } catch (LorratecProperties.NoSuchPropertyException e) {
            LOGGER.error("In DicomIanMppsScp extension, " + e.getMessage(), e);
            return;
        } catch (Throwable e) {
            LOGGER.error("QueryRetrieveRspGenerator.writeResult: "
                    + e.getMessage(), e);
        }
    }

    public boolean createThumbForDicomImage(dicomImage di, dicomStudy ds) {
        // The extension is the context's image format in lower case, for example "JPG" gives
        // "jpg".
        return createThumbForDicomImage(di, ds, pdc.getPresentationThumbCtx().getImageFormat().toLowerCase());
    }

    /**
     * Writes one thumb into tempImagePath and, on success, adds its bare name to the thumbnail
     * vector; when the context asks for state files, an empty ".ok" file is created next to it
     * even if rendering failed.
     */
    public boolean createThumbForDicomImage(dicomImage di, dicomStudy ds, String ext) {
        String id = document.getId();
        String name;
        String temp = "" + System.nanoTime();
        // Keeps six digits of the nanosecond clock, dropping the last two; for "123456789012345"
        // this gives "890123".
        String timeTag = temp.substring(Math.max(0, temp.length() - 8), temp.length() - 2);
        String random = "" + ((int) (Math.random() * 1000.0));

        // For example, id "D1", time tag "890123", random 42, image number 3 and ext "jpg" give
        // "D1_890123_42_3.jpg".
        name = id + "_" + timeTag + "_" + random + "_" + di.number + "." + ext;
        File f = new File(tempImagePath, name);

        int counter = 0;
        // On a clash the random part is replaced by a counter, giving "D1_890123_3_0.jpg", then
        // "_1", and so on, until a free name is found.
        while (f.exists()) {
            name = id + "_" + timeTag + "_" + di.number + "_" + counter + "." + ext;
            f = new File(tempImagePath, name);
            counter++;
        }

        // We create the image
        ImageExportParam options = new ImageExportParam();
        // Quality 75 becomes 0.75 and is applied only when the extension is JPG in any case; if
        // setting it fails, the encoder keeps its default.
        int quality = 75;

        if (ext.equalsIgnoreCase("JPG")) {
            try {
                options.setQuality(quality / 100.0f);
            } catch (Exception e) {
                //No problem, default jpeg result.
            }
        }

        // Calculate the percentage of the image size to be written:
        int factor = 100;
        // The size percentage comes from the context, and integer arithmetic truncates the
        // resulting pixel sizes.
        factor = pdc.getPresentationThumbCtx().getMaximalPercentageOfTheImageSize();

        Dimension newDim = new Dimension(
                (di.getWidth() * factor) / 100,
                (di.getHeight() * factor) / 100);
                //The new width and height by default, according to 
        //user defined maximalPercentageOfImageSize property.

        // The dimension is checked...
        Dimension dim = pdc.getPresentationThumbCtx().getMaximalDimension();
        // if dim.width or dim.height is <= 0 ==> basically factor is in the
        // configuration
        if ((dim != null) && (dim.width > 0) && (dim.height > 0)) {
            if ((newDim.width > dim.width) || (newDim.height > dim.height)
                    || (factor == -1)) {
                // we have to readapt the percentage
                factor = Math.min(100 * (dim.width) / (di.getWidth()),
                        100 * (dim.height) / (di.getHeight()));
            }
        }

        try {
            int width = (di.getWidth() * factor) / 100;
            int height = (di.getHeight() * factor) / 100;

            File imageFile = new File(tempImagePath, name);
            options.setFileName(imageFile.getAbsolutePath());
            boolean res = di.createJPG(width, height, options);
            if (res == true) {
                // Only the bare name is stored, which createTheStructure later resolves against
                // tempImagePath.
                pdc.getPresentationThumbCtx().getImageThumbnailVector().addElement(name);
                THUMB_EXPORT_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(),
                        1)
                        + " - JPG file ["
                        + name
                        + "] created for doc ["
                        + document.getId()
                        + "]");

            } else {
                LOGGER.error("Failed to generate thumb:" + (imageFile == null ? "imageFile is null" : imageFile.getAbsolutePath()));
            }

            // if the thumbnail requires a state file, it is created here
            if (pdc.getPresentationThumbCtx().hasThumbStateFile()) {
                // The extension is cut and "ok" appended after the kept dot, so
                // "D1_890123_42_3.jpg" gives "D1_890123_42_3.ok".
                String filename = name.substring(0, name.length() - ext.length()) + "ok";
                File stateFile = new File(tempImagePath, filename);
                stateFile.createNewFile();
            }
            return res;
        } catch (Exception e) {
            LOGGER.error(": error in creating " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Copies the configured fixed thumb image into tempImagePath under a document-based name and
     * registers it like a generated thumb; it does nothing when no fixed image is set or the file
     * is missing.
     */
    public void createFixedThumbIfNeeded() {
        String originalFixedThumb = pdc.getPresentationThumbCtx().getFixedThumbImage();
        if (originalFixedThumb == null) {
            return;
        }

        File f = new File(originalFixedThumb);
        if (!f.exists()) {
            LOGGER.error("Trying to use the fixed thumb ["
                    + originalFixedThumb
                    + "] but the file doesn't exist");
            return;
        }

        String id = document.getId();
        String ext = FileUtilities.getExtension(originalFixedThumb);

        String temp = "" + System.currentTimeMillis();
        // Keeps six digits of the millisecond clock, dropping the last two, so a 13-digit value
        // keeps its 6th to 11th digits.
        String timeTag = temp.substring(Math.max(0, temp.length() - 8), temp.length() - 2);

        String name = id + "_" + timeTag + "." + ext;
        f = new File(tempImagePath
                + File.separator + name);

        int counter = 0;
        // A clash adds a counter suffix, for example "D1_T_0", then "D1_T_1", with T the time tag,
        // until a name is free.
        while (f.exists()) {
            name = id + "_" + timeTag + "_" + counter + "." + ext;
            f = new File(tempImagePath
                    + File.separator + name);
            counter++;
        }

        try {
            FileUtilities.copyFile(originalFixedThumb, f.getAbsolutePath());

            // The name is registered only after the copy succeeds; a failed copy is logged and
            // leaves the vector unchanged.
            pdc.getPresentationThumbCtx().getImageThumbnailVector().addElement(name);
            THUMB_EXPORT_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(),
                    1)
                    + " - Fixed thumb file ["
                    + name
                    + "] created for doc ["
                    + document.getId()
                    + "]");

        } catch (Exception e) {
            LOGGER.error("Error in creating " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the directory set by createTheEnvironment, and the value is used as given, with no
     * separator appended.
     */
    public void setStructurePath(String path) {
        structurePath = path;
    }

    /**
     * Renders the context's own templates into structurePath.
     */
    public void createFromTemplate() {
        createFromTemplate(null, null);
    }

    public void createFromTemplate(Enumeration<String> templ, String path) {
        createFromTemplate(templ, path, null);
    }

    /**
     * Gathers the document, its first patient, its first element, the thumb base names as jpgImage
     * and any extra parameters into one property set, then renders each template with it; failures
     * are logged, not thrown.
     */
    public void createFromTemplate(Enumeration<String> templ, String path,
            Hashtable<String, Object> additionalParameters) {
        /* We get the object that we will compile */
        Vector<Object> tempFile = VectorUtilities.transform(pdc.getPresentationThumbCtx().getImageThumbnailVector(),
                new Operation() {
                    @Override
                    public Object perform(Object object) {
                        File f = new File((String) object);
                        return f.getName();
                    }
                });

        // The description (and the exam type for El2D) is rewritten in place on the document
        // element, so the change stays after this call.
        if (document.getFirstElement() instanceof El2D) {
            El2D elmm = (El2D) document.getFirstElement();

            // We need to change the string to change the carriage return.
            elmm.setDescription(StringUtilities.prepareStringForXML(elmm.getDescription()));
            elmm.setExamType(StringUtilities.prepareStringForXML(elmm.getExamType()));
        } else if (document.getFirstElement() instanceof ElObjects) {
            ElObjects elobj = (ElObjects) document.getFirstElement();
            // We need to change the string to change the carriage return.
            elobj.setDescription(StringUtilities.prepareStringForXML(elobj.getDescription()));
        }

        PropertiesObjects objs = new PropertiesObjects();
        objs.put("document", document);
        objs.put("patient", document.getPatients().firstElement());
        objs.put("study", document.getFirstElement());

        objs.put("jpgImage", new VectorPropertiesAdapter<>(tempFile));

        // Allow custom parameters to be used by specific systems
        if (additionalParameters != null) {
            // Extra parameters are added last and can replace the standard keys such as document
            // or study.
            for (String key : additionalParameters.keySet()) {
                objs.put(key, additionalParameters.get(key));
            }
        }

        WkObject wko = createWorklistInformation(document);
        Enumeration templates = null;
        // With no explicit templates, the context's template file list is used.
        if (templ == null) {
            templates = pdc.getPresentationThumbCtx().getTemplateFilename().elements();
        } else {
            templates = templ;
        }

        try {
            createFromTemplates(objs, wko, templates, path);
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Looks only at the last path element, so "a.b/thumb" has no extension and gives -1.
     */
    private static int getExtensionIndex(File file) {
        if (file == null) {
            return -1;
        }

        return file.getName().lastIndexOf(".");
    }

    /**
     * Drops the extension from the file name, for example "dir/D1_7.jpg" gives "D1_7"; a name with
     * no dot is returned whole.
     */
    private static String getFileNameWithoutExtension(File file) {
        if (file == null) {
            return null;
        }

        int extIndex = getExtensionIndex(file);
        return extIndex >= 0 ? file.getName().substring(0, extIndex) : file.getName();
    }

    /**
     * Keeps the dot, for example "notif.xml" gives ".xml", and a name with no dot gives an empty
     * string.
     */
    private static String getFileExtensionOnly(File file) {
        if (file == null) {
            return null;
        }

        int extIndex = getExtensionIndex(file);
        return extIndex >= 0 ? file.getName().substring(extIndex) : "";
    }

    /**
     * Renders each template to its own file, named from the worklist study date, patient id,
     * accession number and a random number, unless HPR parameters fix the name; each file after
     * the first can use the previous output path under documentpath.
     */
    public void createFromTemplates(PropertiesObjects objs, WkObject wko,
            Enumeration templates, String pathToStore)
            throws FileTemplateException {
        String lastDocPath = null;
        for (; templates.hasMoreElements();) {
            String template = (String) templates.nextElement();
            File templ = new File(template);
            /**
             * The extension of the template is used, xml by default
             */
            String ext = getFileExtensionOnly(templ);
            // Templates without an extension produce ".xml" files.
            if (ext == null || ext.isEmpty()) {
                ext = ".xml";
            }

            String path = structurePath;
            if (pathToStore != null) {
                path = pathToStore;
            }

            // The random part ranges from 0 to 9,999,999.
            int random = (int) (Math.random() * 10000000);
            String name = null;

            // For HPR the name is hprFileName inside thumbPath. Unlike the other names, it is not
            // made unique when retried.
            if (objs.get("hprFileName") != null) {
                name = new File((String) objs.get("thumbPath"),
                        (String) objs.get("hprFileName")).getPath();
            } else {
                // path is used as a prefix, so it must end with a separator; for example "out/"
                // with patient "P7", accession "A9" and random 123 gives "out/<study
                // date>_P7_A9_123.xml".
                name = path
                        + FileUtilities.convertStringToFileName(wko.getDicomStudyDate()) + "_"
                        + FileUtilities.convertStringToFileName(wko.getPatientId()) + "_"
                        + FileUtilities.convertStringToFileName(wko.getAccessionNumber()) + "_"
                        + random + ext;
            }

            LOGGER.info("[" + name + "] generated");

            File f = new File(name);
            /* We check that it doesn't already exist */
            while (f.exists()) {
                random = (int) (Math.random() * 10000000);
                name = path + FileUtilities.convertStringToFileName(wko.getDicomStudyDate()) + "_"
                        + FileUtilities.convertStringToFileName(wko.getPatientId()) + "_"
                        + FileUtilities.convertStringToFileName(wko.getAccessionNumber()) + "_"
                        + random + ext;
                f = new File(name);
            }

            /*
             * We put automatically the path of the last generated document
             */
            if (lastDocPath != null) {
                objs.put("documentpath", lastDocPath);
            }
            FileTemplate ft = new FileTemplate(objs);
            // The template file is rendered with the shared properties into f.
            ft.generateFromFileToFile(f, templ);

            lastDocPath = name;
        }
    }

    /**
     * Returns the path of the temporary images generated
     *
     * @return the temporary images path
     */
    public String getTemporaryImagePath() {
        // Null until createTheEnvironment has run.
        return tempImagePath;
    }
}
