/*
 * Finds DICOM files under a layer directory that belong to the open study and loads them as
 * layers. A recursive scan checks each file's modality and its references to the open study. Each
 * accepted path goes into a per-type queue in filesToInit. The per-type init methods that the base
 * loader calls then drain those queues. Each file whose SOP Instance UID is not yet initialised
 * becomes a one-element document passed to myStudyLayerList.onElementLoaded. For RT content, an
 * institution dialog runs first and overwrites three header fields. The scan must run before the
 * inherited initLayers, so initLayers(viewer, path) calls findRelatedLayerFiles first. Each queue
 * is processed under a lock on itself and then cleared.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.db.ElMM;
import lorratec.om.dm;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.KeyObjectNotes;
import lorratec.util.Condition;
import lorratec.util.DocumentCreator;
import lorratec.util.Language;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.VectorUtilities;

/**
 * Layer loader that takes RT structure, TM structure, plan, dose and key image note layers from
 * files on disk next to the open study.
 */
public class FileLayersLoader extends StudyLayersLoader {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * One path queue per LayerFileType, all created in the constructor. Because of that, get(type)
     * on an enum constant yields a vector. Paths are added during the scan and removed once an
     * init method has processed its queue.
     */
    private Map<LayerFileType, Vector<String>> filesToInit = new Hashtable<>();

    /**
     * Holds the LayerInfoInPath answers saved with "apply to all". askForInstitution reuses the
     * first entry whose directory is a prefix of a file's directory, so the dialog is not shown
     * again for that subtree.
     */
    private Vector layerInfoPaths = new Vector();

    /**
     * Registers the five layer types this loader can produce. checkLayerFileReferences rejects any
     * modality whose layer type is not among them.
     */
    public FileLayersLoader(StudyLayerList sll) {
        super(sll);
        supportedTypes.add(StudyLayer.LayerType.TMSTRUCT);
        supportedTypes.add(StudyLayer.LayerType.RTSTRUCT);
        supportedTypes.add(StudyLayer.LayerType.RTPLAN);
        supportedTypes.add(StudyLayer.LayerType.RTDOSE);
        supportedTypes.add(StudyLayer.LayerType.KEY_IMAGE_NOTE);

        // Creating every queue up front lets the scan add to it and the init methods synchronize
        // on it without a null check.
        for (LayerFileType type : LayerFileType.values()) {
            filesToInit.put(type, new Vector<String>());
        }
    }

    @Override
    protected void initLayers(ImageSliceViewer myImageSliceViewer, String layerPath) {
        // Scan failures are logged and swallowed, so the inherited initLayers still runs with
        // whatever queues were filled. A null or empty path skips the scan altogether.
        try {
            if (layerPath != null && !layerPath.isEmpty()) {
                findRelatedLayerFiles(layerPath);
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }

        initLayers(myImageSliceViewer, layerPath, supportedTypes);
    }

    /**
     * Depth-first walk: each regular file is classified and queued under the returned type, and
     * each subdirectory is walked the same way. A missing directory returns at once. Any exception
     * stops the walk of the current directory silently, including the one from looping over a null
     * listing when dirpath is not a directory. Paths queued before that point stay queued.
     */
    private void findRelatedLayerFiles(String dirpath) {
        try {
            File dir = new File(dirpath);
            if (!dir.exists()) {
                return;
            }

            String[] files = dir.list();

            for (String file : files) {
                // Child path built by concatenation, e.g. "/data/layers" and "rs.dcm" give
                // "/data/layers" + separator + "rs.dcm".
                String path = dirpath + File.separator + file;
                File curr = new File(path);
                if (!curr.isDirectory()) {
                    LayerFileType type = checkLayerFileReferences(path);
                    if (type != LayerFileType.UNKNOWN) {
                        filesToInit.get(type).add(path);
                    }
                } else {
                    findRelatedLayerFiles(dirpath + File.separator + file);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Classifies one file against the first image header of the open study. The result is UNKNOWN
     * when there is no study, no modality, an unsupported layer type or no matching reference. Any
     * throwable, for example from an empty study data list, is logged and also yields UNKNOWN. The
     * finally block closes the file on every return path.
     */
    private LayerFileType checkLayerFileReferences(String path) {
        RandomAccessFile raf = null;
        try {
            if (myStudyLayerList.getDicomStudy() == null) {
                return LayerFileType.UNKNOWN;
            }

            dicomHeader origdh = myStudyLayerList.getDicomStudy().data.get(0).getDicomHeader();
            raf = new SentinelRandomAccessFile(path, "r");

            // findATLV moves the file pointer while it searches. Seeking back to fp means
            // basicRefCheck and the dose tag searches below start from the same position rather
            // than after the modality element.
            long fp = raf.getFilePointer();
            // (0008,0060) Modality
            dicomTLV modTlv = dicomHeader.findATLV(dicomTLV.getTagGroup(524384),
                    dicomTLV.getTagSubGroup(524384), raf);
            raf.seek(fp);
            if (modTlv == null) {
                return LayerFileType.UNKNOWN;
            }

            String mod = modTlv.getString();
            // The modality string picks the layer type, and types outside supportedTypes end
            // classification here.
            StudyLayer.LayerType lt = StudyLayer.getTypeFromModality(mod);
            if (!isLayerTypeSupported(lt)) {
                return LayerFileType.UNKNOWN;
            }

            // When the open study is itself a key image note, the roles are swapped. The open
            // study's note is loaded, and the candidate's Series Instance UID must appear among
            // the series it references. A match returns KON whatever supported modality the
            // candidate has.
            String origMod = origdh.getTLVString(524384);
            if (origMod != null && StudyLayer.getTypeFromModality(origMod) == StudyLayer.LayerType.KEY_IMAGE_NOTE) {
                dicomHeader toCheck = new dicomFileManager(path).getDicomHeader();
                if (toCheck != null && keyImageNoteRefCheck(toCheck, origdh)) {
                    return LayerFileType.KON;
                }
            }

            // Takes the first LayerFileType, in declaration order, whose layer type equals lt. It
            // stays UNKNOWN if no constant maps to lt. The RTDOSE branch replaces this choice.
            LayerFileType fileType = LayerFileType.UNKNOWN;
            for (LayerFileType lft : LayerFileType.values()) {
                if (lft.getLayerType() == lt) {
                    fileType = lft;
                    break;
                }
            }

            switch (lt) {
                case RTSTRUCT:
                case TMSTRUCT:
                    // Structure sets pass on the basic reference check against the open file, or
                    // failing that on a match found in the Referenced Frame of Reference sequence.
                    if (basicRefCheck(origdh, raf) || checkRefFrameSeq(origdh, path)) {
                        return fileType;
                    }
                    break;
                case RTPLAN:
                    if (basicRefCheck(origdh, raf)) {
                        return fileType;
                    }
                    break;
                case KEY_IMAGE_NOTE:
                    // A key image note file is accepted only if it references the open study's
                    // series.
                    if (keyImageNoteRefCheck(origdh, path)) {
                        return fileType;
                    }
                    break;
                case RTDOSE:
                    // (0028,0010) Rows: a dose given as image planes
                    dicomTLV t = dicomHeader.findATLV(2621456, raf);
                    fileType = LayerFileType.RTDOSE_PLANE;
                    if (t == null) {
                        // (3004,0010) RT Dose ROI Sequence: a dose given as structures
                        t = dicomHeader.findATLV(805568528, raf);
                        if (t == null) {
                            return LayerFileType.UNKNOWN;
                        } else {
                            fileType = LayerFileType.RTDOSE_STRUCT;
                        }
                    }

                    // Plane doses can only pass via basicRefCheck. Structure doses can also pass
                    // through the frame-of-reference walk.
                    if (basicRefCheck(origdh, raf) || (fileType == LayerFileType.RTDOSE_STRUCT && checkRefFrameSeq(origdh, path))) {
                        return fileType;
                    }
                    break;
                default:
                    break;
            }

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Closing in finally releases the file for every early return inside the try. A
            // failure while closing is ignored.
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
            }
        }
        return LayerFileType.UNKNOWN;
    }

    /**
     * Loads the candidate's full header. If it cannot be read, the file does not match.
     */
    private boolean keyImageNoteRefCheck(dicomHeader origdh, String path) {
        dicomHeader toCheck = new dicomFileManager(path).getDicomHeader();
        if (toCheck == null) {
            return false;
        }

        return keyImageNoteRefCheck(origdh, toCheck);
    }

    /**
     * Loads toCheck partially as key object notes and requires document type 6. It returns true
     * when any series UID referenced by the note equals origdh's Series Instance UID, ignoring
     * case.
     */
    private static boolean keyImageNoteRefCheck(dicomHeader origdh, dicomHeader toCheck) {
        KeyObjectNotes keyObjectNotes = new KeyObjectNotes();
        keyObjectNotes.loadPartiallyFromHeader(toCheck);
        if (keyObjectNotes.getDocumentType() != 6) {
            return false;
        }

        // (0020,000E) Series Instance UID
        final String origSeriesInstanceUID = origdh.getTLVString(2097166);
        Vector seriesUids = keyObjectNotes.getReferencedSeriesUids();
        boolean res = VectorUtilities.atLeastOne(seriesUids, new Condition() {
            @Override
            public boolean test(Object seriesUid) {
                return StringUtils.equalsIgnoreCase(origSeriesInstanceUID, (String) seriesUid);
            }
        });
        return res;
    }

    /**
     * Walks the candidate's Referenced Frame of Reference sequence and tests each level before
     * descending. The order is frame of reference UID, then referenced study UID, then series UID,
     * then contour image SOP instance UIDs. The first match returns true. If the sequence is
     * absent or nothing matches, the result is false. Exceptions from the nested lookups reach
     * checkLayerFileReferences, whose catch logs them and gives UNKNOWN.
     */
    private boolean checkRefFrameSeq(dicomHeader origdh, String path) {
        dicomHeader toCheck = new dicomFileManager(path).getDicomHeader();
        if (toCheck == null) {
            return false;
        }

        // (3006,0010) Referenced Frame of Reference Sequence
        dicomTLV framesTLV = toCheck.findATLV(805699600);
        if (framesTLV != null) {
            Vector<Vector<dicomTLV>> frames = framesTLV.getRelatedTLV();
            // (0020,0052) Frame of Reference UID
            dicomTLV origFrame = origdh.findATLV(2097234);
            for (List<dicomTLV> frameItem : frames) {
                Vector frame = (Vector) frameItem;
                dicomTLV frameUID = dicomTLV.findATLVInSequenceItem(2097234, frame);
                // Comparison is skipped when the open study has no Frame of Reference UID, and the
                // walk goes on to the study level.
                if (origFrame != null && frameUID.getString().equals(origFrame.getString())) {
                    return true;
                }

                // (3006,0012) RT Referenced Study Sequence
                dicomTLV studiesTLV = dicomTLV.findATLVInSequenceItem(805699602, frame);
                if (studiesTLV != null) {
                    Vector<Vector<dicomTLV>> studies = studiesTLV.getRelatedTLV();
                    // (0020,000D) Study Instance UID
                    String origstudy = origdh.findATLV(2097165).getString();
                    for (List<dicomTLV> studyItem : studies) {
                        Vector study = (Vector) studyItem;
                        // (0008,1155) Referenced SOP Instance UID
                        dicomTLV studyUID = dicomTLV.findATLVInSequenceItem(528725, study);
                        // The item's Referenced SOP Instance UID is compared with the open study's
                        // Study Instance UID.
                        if (studyUID.getString().equals(origstudy)) {
                            return true;
                        }

                        // (3006,0014) RT Referenced Series Sequence
                        dicomTLV seriesTLV = dicomTLV.findATLVInSequenceItem(805699604, study);
                        Vector<Vector<dicomTLV>> series = seriesTLV.getRelatedTLV();
                        String origSeries = origdh.findATLV(2097166).getString();
                        for (List<dicomTLV> seriesItem : series) {
                            Vector serie = (Vector) seriesItem;
                            dicomTLV seriesUID = dicomTLV.findATLVInSequenceItem(2097166, serie);
                            if (seriesUID.getString().equals(origSeries)) {
                                return true;
                            }

                            // (3006,0016) Contour Image Sequence
                            dicomTLV imagesTLV = dicomTLV.findATLVInSequenceItem(805699606, serie);
                            Vector<Vector<dicomTLV>> images = imagesTLV.getRelatedTLV();
                            // Collects the SOP Instance UIDs of every image in the open study. A
                            // contour image matches if its Referenced SOP Instance UID equals any
                            // of them, e.g. study images A and B with a contour referencing B
                            // gives true.
                            List origImages = getImageInstanceUids(myStudyLayerList.getDicomStudy().data);
                            for (List<dicomTLV> imageItem : images) {
                                Vector image = (Vector) imageItem;
                                final dicomTLV imageUID = dicomTLV.findATLVInSequenceItem(528725, image);

                                Condition cond = new Condition() {
                                    @Override
                                    public boolean test(Object object) {
                                        return object.equals(imageUID.getString());
                                    }
                                };
                                if (VectorUtilities.atLeastOne(origImages, cond)) {
                                    return true;
                                }
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the SOP Instance UID of each image, in the same order as dicomImages.
     */
    private static List getImageInstanceUids(List dicomImages) {
        Vector res = new Vector();
        for (Object dicomImageItem : dicomImages) {
            dicomImage di = (dicomImage) dicomImageItem;
            // (0008,0018) SOP Instance UID
            res.addElement(dicomHeader.getTlvValue(524312, di.getDicomHeader()));
        }

        return res;
    }

    /**
     * Structure layers come only from the RTROI_STRUCT queue. TM structures reach this method too,
     * through initTMStructLayers.
     */
    @Override
    protected boolean initStructLayers(ImageSliceViewer myImageWindow) {
        return initStructLayersCompleteFromFiles(myImageWindow, false);
    }

    /**
     * Drains the structure queue, or the dose-structure queue when initDose is set. Each valid
     * file whose SOP Instance UID is not yet initialised is built into its own document and
     * loaded. RT modalities are loaded only after the institution dialog is confirmed. Afterwards
     * the queue is cleared, so invalid, already loaded and cancelled files are not tried again.
     */
    private boolean initStructLayersCompleteFromFiles(ImageSliceViewer myImageWindow, boolean initDose) {
        Vector filePaths = null;
        if (!initDose) {
            filePaths = filesToInit.get(LayerFileType.RTROI_STRUCT);
        } else {
            filePaths = filesToInit.get(LayerFileType.RTDOSE_STRUCT);
        }

        // The queue vector itself is the lock, the same object the scan added to. One init pass
        // therefore sees a stable list.
        synchronized (filePaths) {
            if (filePaths.isEmpty()) {
                return false;
            }

            for (int i = 0; i < filePaths.size(); i++) {
                String path = (String) filePaths.elementAt(i);
                dicomFileManager dfm = new dicomFileManager(path);
                if (dfm.isValid()) {
                    // The SOP Instance UID (0008,0018) identifies the file, so a layer already in
                    // myStudyLayerList is not loaded twice.
                    String newUid = (String) dicomHeader.getTlvValue(524312, dfm.getDicomHeader());
                    if (!myStudyLayerList.isInitialised(newUid)) {
                        Vector files = new Vector();
                        files.addElement(path);
                        dm doc = (new DocumentCreator()).createDocumentFromFiles(files);
                        // Because of the short-circuit, non-RT modalities load without a prompt.
                        // For RT ones the dialog, or a saved answer, must succeed before the
                        // element is handed over.
                        if (!StudyLayer.getTypeFromModality(dfm.getModality()).isRT() || askForInstitution(doc, path, myImageWindow)) {
                            myStudyLayerList.onElementLoaded(myStudyLayerList.getDicomStudy(), (ElMM) doc.getElementsVector().elementAt(0));
                        }
                    }
                }
            }

            filePaths.removeAllElements();
            return false;
        }
    }

    /**
     * Collects the header of each instance in the document's first element, which is cast to
     * DicomOriginated holding DicomInstance items. The directory check then runs on those headers.
     */
    private boolean askForInstitution(dm doc, String path, Frame iw) {
        ElMM elem = (ElMM) doc.getElementsVector().elementAt(0);
        List data = ((DicomOriginated) elem).getData();
        dicomHeader[] dhs = new dicomHeader[data.size()];
        for (int i = 0; i < data.size(); i++) {
            dhs[i] = ((DicomInstance) data.get(i)).getDicomHeader();
        }

        return askForInstitution(dhs, path, iw);
    }

    private boolean askForInstitution(dicomHeader[] dh, String path, Frame iw) {
        // Reduces the file path to its directory, e.g. "/data/rt/plan.dcm" becomes "/data/rt". A
        // saved entry for "/data/rt" then also covers "/data/rt/sub".
        path = path.substring(0, path.lastIndexOf(File.separator));
        LayerInfoInPath lip = null;
        for (int i = 0; i < layerInfoPaths.size(); i++) {
            LayerInfoInPath temp = (LayerInfoInPath) layerInfoPaths.elementAt(i);
            if (path.startsWith(temp.getPath())) {
                lip = temp;
                break;
            }
        }

        // With no saved entry, the dialog is prefilled from the first header. Cancel returns false
        // so the caller skips this layer. Otherwise the answers are kept for later files only when
        // "apply to all" was checked.
        if (lip == null) {
            InstitutionDialog id = new InstitutionDialog(iw, dh[0], path);
            id.setVisible(true);
            if (id.isCancelResult()) {
                return false;
            }

            lip = id.getInfo();
            if (id.applyToAll()) {
                layerInfoPaths.addElement(lip);
            }
        }

        // Writes the chosen institution, physician and description into every non-null header.
        // This overwrites the values the file carried before the caller passes the element to
        // onElementLoaded.
        for (dicomHeader aDh : dh) {
            if (aDh != null) {
                // (0008,0080) Institution Name, (0008,0090) Referring Physician's Name, (0008,103E) Series Description
                aDh.modifyTLV(524416, lip.getInstitution());
                aDh.modifyTLV(524432, lip.getPhysician());
                aDh.modifyTLV(528432, lip.getDescription());
            }
        }
        return true;
    }

    /**
     * Directory and the three answers given for it. The empty-string defaults are always replaced
     * by the constructor.
     */
    private static class LayerInfoInPath {
        private String path = "";
        private String institution = "";
        private String physician = "";
        private String description = "";

        private LayerInfoInPath(String path, String institution, String physician, String description) {
            this.path = path;
            this.institution = institution;
            this.physician = physician;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getInstitution() {
            return institution;
        }

        public String getPath() {
            return path;
        }

        public String getPhysician() {
            return physician;
        }
    }

    /**
     * Form that shows the modality and location read-only, and the institution, physician and
     * description as editable fields prefilled from the header. A checkbox makes the answers apply
     * to the whole directory. getInfo packages the current field texts with this dialog's
     * directory.
     */
    private class InstitutionDialog extends AbstractDialogOld {
        private String path = "";
        private JTextField institutionField = new JTextField(5);
        private JTextField physicianField = new JTextField(5);
        private JTextField descriptionField = new JTextField(5);
        private JCheckBox applyToAll = new JCheckBox(Language.translate("Apply to all layers in same directory"));

        public InstitutionDialog(Frame owner, dicomHeader dh, String path) {
            super(owner, Language.translate("Institution name"));
            this.path = path;
            buildMainPane();

            JPanel mainPane = getMainPanel();
            mainPane.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(10, 10, 10, 10),
                    BorderFactory.createEtchedBorder()
            ));
            // JPanel to display the question
            JPanel questionPane = new JPanel();
            questionPane.setBorder(new EmptyBorder(10, 10, 10, 10));
            questionPane.setLayout(new BorderLayout());

            // Modality (0008,0060) is shown as text; a missing value is shown as an empty label.
            String modality = (String) dh.getTlvValue(524384);
            String questionString = Language.translate("Information about the institution which created the following layer");
            questionPane.add(new JLabel(questionString), BorderLayout.NORTH);

            JPanel answerPane = new JPanel();
            // Five rows of label/value pairs: modality, location, hospital, physician and
            // description, added in row order.
            answerPane.setLayout(new GridLayout(5, 2, 5, 5));
            answerPane.setBorder(new EmptyBorder(10, 10, 10, 10));
            questionPane.add(answerPane, BorderLayout.CENTER);

            JLabel modalityLabel = new JLabel(Language.translate("Modality") + ": ");
            answerPane.add(modalityLabel);
            JLabel modalityField = new JLabel(modality != null ? modality : "");
            answerPane.add(modalityField);

            JLabel pathLabel = new JLabel(Language.translate("Location") + ": ");
            answerPane.add(pathLabel);
            JLabel pathField = new JLabel(path);
            answerPane.add(pathField);

            JLabel institutionLabel = new JLabel(Language.translate("Creating hospital") + ": ");
            answerPane.add(institutionLabel);
            // Values prefilled from the header use the same tags askForInstitution later
            // overwrites, so an unchanged field writes back its original value.
            String institution = (String) dh.getTlvValue(524416);
            institutionField.setText(institution != null ? institution : "");
            answerPane.add(institutionField);

            JLabel physicianLabel = new JLabel(Language.translate("Creating physician") + ": ");
            answerPane.add(physicianLabel);
            String physician = (String) dh.getTlvValue(524432);
            physicianField.setText(physician != null ? physician : "");
            answerPane.add(physicianField);

            JLabel descriptionLabel = new JLabel(Language.translate("Description") + ": ");
            answerPane.add(descriptionLabel);
            String description = (String) dh.getTlvValue(528432);
            descriptionField.setText(description != null ? description : "");
            answerPane.add(descriptionField);

            questionPane.add(applyToAll, BorderLayout.SOUTH);

            mainPane.add(questionPane);
            pack();
        }

        @Override
        protected boolean validateInput() throws Exception {
            return true;
        }

        /**
         * Builds a new record from the fields as they are when called, so it is read after the
         * dialog closes.
         */
        public LayerInfoInPath getInfo() {
            return new LayerInfoInPath(this.path, this.institutionField.getText(),
                    this.physicianField.getText(), this.descriptionField.getText());
        }

        public boolean applyToAll() {
            return this.applyToAll.isSelected();
        }
    }

    /**
     * Plans come only from the RTPLAN queue.
     */
    @Override
    protected boolean initPlanLayers(ImageSliceViewer myImageWindow) {
        return initPlanLayersFromFiles(myImageWindow);
    }

    /**
     * Works like the structure drain but on the RTPLAN queue, and every plan goes through the
     * institution dialog. The queue is fetched from the map each time. It is the same object each
     * time, because map values are only set in the constructor.
     */
    private boolean initPlanLayersFromFiles(ImageSliceViewer myImageWindow) {
        synchronized (filesToInit.get(LayerFileType.RTPLAN)) {
            if (filesToInit.get(LayerFileType.RTPLAN).isEmpty()) {
                return false;
            }

            for (int i = 0; i < filesToInit.get(LayerFileType.RTPLAN).size(); i++) {
                String path = filesToInit.get(LayerFileType.RTPLAN).elementAt(i);
                dicomFileManager dfm = new dicomFileManager(path);
                if (dfm.isValid()) {
                    String newUid = (String) dicomHeader.getTlvValue(524312, dfm.getDicomHeader());
                    if (!myStudyLayerList.isInitialised(newUid)) {
                        Vector files = new Vector();
                        files.addElement(path);
                        dm doc = (new DocumentCreator()).createDocumentFromFiles(files);
                        if (askForInstitution(doc, path, myImageWindow)) {
                            myStudyLayerList.onElementLoaded(myStudyLayerList.getDicomStudy(), (ElMM) doc.getElementsVector().elementAt(0));
                        }
                    }
                }
            }

            filesToInit.get(LayerFileType.RTPLAN).removeAllElements();
            return false;
        }
    }

    /**
     * Loads dose structures first, then plane doses.
     */
    @Override
    protected boolean initDoseLayers(ImageSliceViewer myImageWindow) {
        boolean refresh = false;
        if (initStructLayersCompleteFromFiles(myImageWindow, true)) {
            refresh = true;
        }

        // Because of ||, the plane doses are processed only when the structure step returned
        // false.
        refresh = refresh || initDoseLayersBitmapFromFiles(myImageWindow);
        return refresh;
    }

    /**
     * Under the RTDOSE_PLANE queue lock, groups the queued plane files into documents and passes
     * each resulting element to myStudyLayerList. openRelatedDoseStudies empties the queue.
     */
    private boolean initDoseLayersBitmapFromFiles(ImageSliceViewer myImageWindow) {
        synchronized (filesToInit.get(LayerFileType.RTDOSE_PLANE)) {
            Vector studies = openRelatedDoseStudies(filesToInit.get(LayerFileType.RTDOSE_PLANE), myImageWindow);
            for (int i = 0; i < studies.size(); i++) {
                myStudyLayerList.onElementLoaded(myStudyLayerList.getDicomStudy(), (ElMM) studies.elementAt(i));
            }
        }

        return false;
    }

    /**
     * Groups valid files by Series Instance UID, or by instance UID for multi-frame files, and
     * builds one document per group. Example: single-frame files a and b in series S and
     * multi-frame file c give groups [a, b] and [c]. A group is skipped if any member is already
     * initialised. It is also skipped if the dialog for its first file's directory is cancelled.
     * The input vector is emptied before returning.
     */
    private Vector openRelatedDoseStudies(Vector files, Frame owner) {
        Vector res = new Vector();
        if (files.isEmpty()) {
            return res;
        }

        Vector series = new Vector();
        // seriesHash finds a group by key, while series keeps the groups in first-seen order,
        // which Hashtable does not keep.
        Hashtable seriesHash = new Hashtable();

        for (int i = 0; i < files.size(); i++) {
            String name = (String) files.elementAt(i);
            dicomFileManager dfm = new dicomFileManager(name);
            if (dfm.isValid()) {
                String uniqueID = dfm.getSeriesIUID();
                // a single multi-frame file is treated like a dose series of its own
                if (dfm.getNumberOfInternalFrames() > 1) {
                    uniqueID = dfm.getIUID();
                }
                if (!seriesHash.containsKey(uniqueID)) {
                    Vector images = new Vector();
                    images.addElement(name);
                    seriesHash.put(uniqueID, images);
                    series.addElement(images);
                } else {
                    Vector images = (Vector) seriesHash.get(uniqueID);
                    images.addElement(name);
                }
            }
        }

        for (int i = 0; i < series.size(); i++) {
            Vector element = (Vector) series.elementAt(i);
            // One already loaded file is enough to skip the whole group, so a series is not loaded
            // again as a partial duplicate.
            boolean initialised = false;
            for (int j = 0; j < element.size(); j++) {
                String path = (String) element.elementAt(j);
                dicomFileManager dfm = new dicomFileManager(path);
                if (dfm.isValid()) {
                    String newUid = (String) dicomHeader.getTlvValue(524312, dfm.getDicomHeader());
                    if (myStudyLayerList.isInitialised(newUid)) {
                        initialised = true;
                    }
                }
            }

            if (!initialised) {
                dm doc = (new DocumentCreator()).createDocumentFromFiles(element);
                if (askForInstitution(doc, (String) element.elementAt(0), owner)) {
                    res.addElement(doc.getElementsVector().elementAt(0));
                }
            }

        }

        files.removeAllElements();
        return res;
    }

    /**
     * Requires the base check to pass. It then reports true only while some queue mapped to the
     * type still holds paths, so a processed type is not offered again.
     */
    @Override
    protected boolean checkForLayerType(StudyLayer.LayerType type) {
        if (!super.checkForLayerType(type)) {
            return false;
        }

        for (LayerFileType lft : LayerFileType.values()) {
            if (lft.getLayerType() == type) {
                // only those that were not initialized should be left
                if (filesToInit.get(lft) != null && !filesToInit.get(lft).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * TM structures share the structure queue and drain.
     */
    @Override
    protected boolean initTMStructLayers(ImageSliceViewer myImageWindow) {
        return initStructLayers(myImageWindow);
    }

    /**
     * File-based binary overlays are not produced by this loader.
     */
    @Override
    protected boolean initBinaryOverlays(ImageSliceViewer myImageWindow) {
        return false;
    }

    /**
     * Curve layers are not produced by this loader either.
     */
    @Override
    protected boolean initCurveLayers(ImageSliceViewer myImageWindow) {
        return false;
    }

    @Override
    protected boolean initKeyObjectNotesLayers(ImageSliceViewer myImageWindow) {
        boolean refresh = false;
        if (initKeyObjectNotesLayersCompleteFromFiles(myImageWindow, true)) {
            refresh = true;
        }
        return refresh;
    }

    /**
     * Drains the KON queue under its own lock. Each valid, not yet initialised file is loaded as a
     * single-file document without the institution dialog, then the queue is cleared.
     */
    private boolean initKeyObjectNotesLayersCompleteFromFiles(ImageSliceViewer myImageWindow, boolean initOnly) {
        Vector filePaths = filesToInit.get(LayerFileType.KON);

        synchronized (filePaths) {
            if (filePaths.isEmpty()) {
                return false;
            }

            for (int i = 0; i < filePaths.size(); i++) {
                String path = (String) filePaths.elementAt(i);
                dicomFileManager dfm = new dicomFileManager(path);
                if (dfm.isValid()) {
                    String newUid = (String) dicomHeader.getTlvValue(524312, dfm.getDicomHeader());
                    if (!myStudyLayerList.isInitialised(newUid)) {
                        Vector files = new Vector();
                        files.addElement(path);
                        dm doc = (new DocumentCreator()).createDocumentFromFiles(files);
                        myStudyLayerList.onElementLoaded(myStudyLayerList.getDicomStudy(), (ElMM) doc.getElementsVector().elementAt(0));
                    }
                }
            }

            filePaths.removeAllElements();
            return false;
        }
    }

    /**
     * Fusion layers are not loaded from files here.
     */
    @Override
    protected boolean initFusionLayers(ImageSliceViewer myImageWindow) {
        return false;
    }
}
