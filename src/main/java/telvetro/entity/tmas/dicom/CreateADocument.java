/*
 * Builds application documents from lists of RoughInfo descriptions of DICOM files. loadAndDisplay
 * sorts the entries into video, non-image and image groups. It opens videos in a video window,
 * reads images into one dicomStudy attached to a new document while a dicomWindowSpy follows the
 * slices, turns non-image files into objects through ElObjects.createFromDicomFiles, and then
 * applies the worklist. createDocuments uses a similar split with no video group and no spy, and
 * it stops after handling non-image files when there are any. getPreview produces a thumbnail,
 * trying video preview extraction first for video headers. myDicomImageLoader passes progress to
 * the caller's loader and slice refreshes to a spy.
 */
package telvetro.entity.tmas.dicom;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.om.dm;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.structuredReport.gui.FileImageInstanceLoader;
import lorratec.util.DicomUtilities;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;

import telvetro.video2.utils.VideoSizeAndPreview;

/**
 * The Dicom CreatorManager
 */
public class CreateADocument extends AbstractCreatorManager implements Extension {

    private static final Logger LOGGER = LoggerFactory.getInstance()
            .getDefaultLogger();

    /**
     * a boolean to prevent some action to be done twice
     */
    static boolean firstTime = true;

    /**
     * Loader forwarding the progress to the main loader and the slice
     * refreshes to a dicom window spy
     */
    public static class myDicomImageLoader implements DicomImageLoader {

        /**
         * The caller's loader; the two percentage callbacks skip forwarding when it is null.
         */
        private DicomImageLoader mainDIL;

        /**
         * Null when no window should follow the load, as in createDocuments.
         */
        private dicomWindowSpy myDicomSpy;

        public myDicomImageLoader(DicomImageLoader mainDIL,
                dicomWindowSpy myDicomSpy) {
            super();
            this.mainDIL = mainDIL;
            this.myDicomSpy = myDicomSpy;
        }

        @Override
        public void framePercentageChanged(int percentage) {
            if (this.mainDIL != null) {
                this.mainDIL.framePercentageChanged(percentage);
            }
        }

        @Override
        public void slicePercentageChanged(int percentage) {
            if (this.mainDIL != null) {
                this.mainDIL.slicePercentageChanged(percentage);
            }
        }

        /**
         * Each refresh hands the slice index to the spy, so the window can show the slice that was
         * just read.
         */
        @Override
        public void refreshSlice(int sliceIndex) {
            // If no GUI for refresh, exiting
            if (this.myDicomSpy == null) {
                return;
            }
            // Refreshing the spy on the new slice
            this.myDicomSpy.refresh(new dicomWindowSpy.BasicRefreshInfo(
                    sliceIndex));
        }

        @Override
        public Frame getFrame() {
            return this.mainDIL.getFrame();
        }
    }

    /**
     * Does nothing and returns null.
     */
    @Override
    public Object execute(Object command) {
        return null;
    }

    /**
     * The withTheName as mentioned by the doc context
     */
    public boolean handleDocCtx(dm e, DicomDocCtx ddc) {
        e.setName(ddc.getName());
        e.fullFillRecipientsStillToDeliver();
        return true;
    }

    /**
     * Returns true without changing anything.
     */
    public boolean addAnElement(dm e, ElMM r) {
        return true;
    }

    /**
     * Returns true without sending anything.
     */
    public boolean sendTheDocument(dm e) {
        return true;
    }

    /**
     * Returns a one-element vector holding the new document, or null when image reading fails or
     * anything throws.
     */
    @Override
    public Vector loadAndDisplay(Vector infos, DicomImageDocumentCreator dil,
            Patient patient, WkObject worklist) {
        try {
            dm ref = dil.createTheTMDocument();
            Vector result = new Vector();
            result.addElement(ref);
            // The main dicom Image Loader
            DicomImageLoader mainDIL = dil;

            final Vector nonImageInfos = new Vector();
            final Vector imageInfos = new Vector();
            final Vector videoFiles = new Vector();

            int i;
            // The video test comes first, so a video entry goes to the video group whatever its
            // modality.
            for (i = 0; i < infos.size(); i++) {
                RoughInfo roughInfo = (RoughInfo) infos.elementAt(i);
                String modality = roughInfo.getModality();
                if (roughInfo.isVideo()) {
                    videoFiles.addElement(roughInfo);
                } else if (DicomUtilities.isNonImageModality(modality)) {
                    nonImageInfos.addElement(roughInfo);
                } else {
                    imageInfos.addElement(roughInfo);
                }
            }

            // Videos
            if (!videoFiles.isEmpty()) {

                Patient pat = patient;
                // Without a supplied patient, one is built from the first entry of all infos,
                // which need not be a video entry.
                if (pat == null && !infos.isEmpty()) {
                    RoughInfo ri = (RoughInfo) infos.get(0);
                    pat = new Patient(ri.getPatientName(), ri.getPrimaryId(),
                            null);
                }
                // Loops over the video files only, each opened in the video window.
                for (Object ri : videoFiles) {
                    // When extraction returns a temporary file, its path replaces the entry's real
                    // name before the file is opened.
                    File tempFile = DicomUtilities.extractVideoFileIfNeeded(((RoughInfo) ri).getFile());
                    if (tempFile != null) {
                        ((RoughInfo) ri).setRealName(tempFile.getPath());
                    }
                    ElBundle.openInVideoImageWindow(dil.getFrame(),
                            ((RoughInfo) ri).getFile(), null, pat);
                }
            }

            if (!imageInfos.isEmpty()) {
                dicomStudy ds = new dicomStudy();
                ds.setDmRef(ref);
                // The same fields are set again after the files are read; a failure here is logged
                // and the element is still added.
                try { // Filling information
                    ds.setCreator(thisLorratecApplication.getApplicationProfile()
                            .getLogin());
                    ds.setCreatorSignature(util_2.cloneByteArray(ref
                            .getCreatorSignature()));
                    ds.setName("TMRHE created element ...");
                    ds.setDescription("Manually generated");
                    ds.setDmRef(ref);
                } catch (Exception e) {
                    LOGGER.error("Filling the element ", e);
                }
                ref.addElement(ds);
                // The id combines the document id with the element count read after addElement,
                // e.g. "12.3".
                ds.setId(ref.getId() + "." + ref.getNumberElements());
                // Computing the number of slices

                int counterSlices = 0;
                // The slice count is the sum of the internal image counts; files with 1, 1 and 40
                // images give 42.
                for (i = 0; i < imageInfos.size(); i++) {
                    counterSlices += ((RoughInfo) imageInfos.elementAt(i))
                            .getNumberOfInternalImages();
                }
                ds.setNbSlices(counterSlices);
                // Retrieving the id of the Modality

                RoughInfo refRough = null;
                if (imageInfos != null && !imageInfos.isEmpty()) {
                    refRough = (RoughInfo) imageInfos.elementAt(0);
                    // Modality and patient come from the first image entry only.
                    ds.setModality(refRough.getModality());
                    ds.setPatient(new Patient(refRough.getPatientName(),
                            refRough.getPrimaryId(), null));
                }

                // Each file is opened to read its size, and the study keeps the largest width and
                // height separately: 512x512 and 256x1024 give 512x1024.
                for (i = 0; i < imageInfos.size(); i++) {
                    dicomFileManager fileManager = new dicomFileManager(
                            ((RoughInfo) imageInfos.elementAt(i)).getRealName());
                    ds.setXSize(Math.max(ds.getXSize(), fileManager.getWidth()));
                    ds.setYSize(Math.max(ds.getYSize(), fileManager.getHeight()));
                }

                // Filling a blank picture to avoid a weird effect
                ds.fillBlankPicture();

                // The spy views the study while it loads and receives refreshes through
                // myDicomImageLoader.
                dicomWindowSpy myDicomSpy = new dicomWindowSpy(ds, null);

                // Setting the layersPath
                myDicomSpy.setLayersPath(thisLorratecApplication.getProperties("fileDBPath"));

                String filename[] = new String[imageInfos.size()];
                for (i = 0; i < filename.length; i++) {
                    filename[i] = ((RoughInfo) imageInfos.elementAt(i)).getRealName();
                }

                DicomImageLoader dicomImageLoader = new myDicomImageLoader(
                        mainDIL, myDicomSpy);

                // A read failure returns null for the whole call, so non-image files and the
                // worklist step are skipped. Videos found earlier have already been opened.
                if (!ds.readDicomFiles(filename, false, dicomImageLoader, false)) {
                    return null;
                }
                try { // Filling information
                    ds.setCreator(thisLorratecApplication.getApplicationProfile()
                            .getLogin());
                    ds.setCreatorSignature(util_2.cloneByteArray(ref
                            .getCreatorSignature()));
                    ds.setName("TMRHE created element ...");
                    ds.setDescription("Manually generated");
                    ds.setDmRef(ref);
                    try {
                        // The acquisition date is parsed from header element 0x00080020 of the
                        // first loaded file. If that throws, the creation date is not set either,
                        // because both calls share one try block.
                        ds.setAcquisitionDate(util_2.getCalendarFromString(
                                ds.data.get(0).getDicomHeader().findATLV(
                                        0x00080020).toDate().trim(),
                                0));
                        ds.setCreationDate(Calendar.getInstance());
                    } catch (Exception e) {
                        LOGGER.error("Exception setting date", e);
                    }
                } catch (Exception e) {
                    LOGGER.error("Filling the element", e);
                }

                // Stopping the spy
                myDicomSpy.finish();
            }

            // Each non-image entry becomes a File built from its real name.
            Vector nonImageFiles = VectorUtilities.transform(nonImageInfos,
                    new Operation() {
                        public Object perform(Object object) {
                            return new File(((RoughInfo) object).getRealName());
                        }
                    });

            // Opening
            if (nonImageFiles != null && !nonImageFiles.isEmpty()) {
                // The loader reads from the parent directory of the first non-image file only.
                ElObjects.createFromDicomFiles(ref, nonImageFiles, true,
                        "TMRHE Generated element", "manually generated",
                        new FileImageInstanceLoader(
                                ((File) nonImageFiles.elementAt(0)).getParent()),
                        null, null);
            }
            // The worklist is applied to the result even when patient is null.
            modifyDocumentsWithWorklist(result, worklist, patient);
            return result;
        } catch (Exception e) {
            // Any exception in the steps above is logged, and the caller gets null rather than a
            // partial result.
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     *
     * @see lorratec.entity.tmas.AbstractCreatorManager.getPreview(RoughInfo,
     * int, int)
     */
    @Override
    public Image getPreview(RoughInfo ri, int maxWidth, int maxHeight) {
        // The header is read once to decide whether the video path applies.
        dicomFileManager dfm = new dicomFileManager(ri.getRealName());
        boolean isVideo = DicomUtilities.isVideoHeader(dfm.getDicomHeader());
        if (isVideo) {
            // Such videos get no preview; the entry is still marked as a video so callers handle
            // it as one.
            if (DicomUtilities.isDicomVideoNotCompatibleWithXuggle55(dfm.getDicomHeader())) {
                LOGGER.info("Impossible to compute a preview for DICOM MPEG4 file ("+ri.getRealName());
                ri.setIsVideo(true);
                return null;
            }
            VideoSizeAndPreview sizeAndPreview = tryToExtractPreviewFromVideo(ri);
            if (sizeAndPreview == null) {
                LOGGER.info("Error in computing a preview for DICOM video file ("+ri.getRealName());
                ri.setIsVideo(true);
                return null;
            }
            ImageIcon icon = sizeAndPreview.getPreviewIcon();
            // A preview icon is used only for a Xuggle video. Otherwise, for example when the icon
            // is null, control falls through to the still-image preview below.
            if (icon != null && sizeAndPreview.isXuggleVideo()) {
                ri.setIsVideo(true);
                return scalePreview(icon, maxWidth, maxHeight);
            }
        }
        // The path for non-video files and for videos without a usable Xuggle icon.
        return DicomUtilities.getPreviewImage(ri.getRealName(), maxWidth, maxHeight);
    }

    /**
     * @see lorratec.entity.tmas.AbstractCreatorManager.createDocuments(Vector,
     * DicomImageDocumentCreator, WkObject)
     */
    @Override
    public Vector createDocuments(Vector roughInfosList,
            DicomImageDocumentCreator dil, WkObject wko) {
        // Returns a one-element vector with the new document, or null on a read failure or any
        // exception.
        try {
            //Creating the document itself
            dm ref = dil.createTheTMDocument();
            Vector result = new Vector();
            result.addElement(ref);

            //Separating non images/images
            Vector imageInfos = new Vector();
            final Vector nonImageInfos = new Vector();

            int i = 0;
            for (i = 0; i < roughInfosList.size(); i++) {
                RoughInfo roughInfo = (RoughInfo) roughInfosList.elementAt(i);
                // No video group here; entries are split only by modality.
                if (DicomUtilities.isNonImageModality(roughInfo.getModality())) {
                    nonImageInfos.addElement(roughInfo);
                } else {
                    imageInfos.addElement(roughInfo);
                }
            }

            //If there is non images, just putting them inside
            if (!nonImageInfos.isEmpty()) {
                // Every non-image file is still passed on below; only the first one's parent
                // directory feeds the loader.
                if (nonImageInfos.size() != 1) {
                    LOGGER.error("More than one File selected, only the first one will be used");
                }

                Vector nonImageFiles = VectorUtilities.transform(nonImageInfos,
                        new Operation() {
                            public Object perform(Object object) {
                                return new File(((RoughInfo) object).getRealName());
                            }
                        });
                try {
                    // An IllegalArgumentException is logged and the document is still returned.
                    ElObjects.createFromDicomFiles(ref, nonImageFiles, true,
                            "TMRHE Generated element", "manually generated",
                            new FileImageInstanceLoader(
                                    ((File) nonImageFiles.elementAt(0)).getParent()),
                            null, null);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("", e);
                }

                // Returning here leaves any image entries in the same list unread.
                return result;
            }

            //Creating an ElMM
            dicomStudy ds = new dicomStudy();
            ds.setDmRef(ref);
            try { // Filling information
                ds.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
                ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
                ds.setName("TMRHE created element ...");
                ds.setDescription("Manually generated");
                ds.setDmRef(ref);
            } catch (Exception e) {
                LOGGER.error("Filling the element", e);
            }

            ref.addElement(ds);
            // Here the id carries an "image." prefix, e.g. "image.12.3".
            ds.setId("image." + ref.getId() + "." + ref.getNumberElements());
            // Computing the number of slices
            int counterSlices = 0;
            // This loop covers all entries, which are only image entries here because non-image
            // lists returned above.
            for (i = 0; i < roughInfosList.size(); i++) {
                counterSlices += ((RoughInfo) roughInfosList.elementAt(i)).getNumberOfInternalImages();
            }
            ds.setNbSlices(counterSlices);
            // Retrieving the id of the Modality

            RoughInfo refRough = null;
            if (roughInfosList != null && !roughInfosList.isEmpty()) {
                refRough = (RoughInfo) roughInfosList.elementAt(0);
                ds.setModality(refRough.getModality());
                ds.setPatient(new Patient(refRough.getPatientName(), refRough.getPrimaryId(), null));
            }

            // Filling a blank picture to avoid a weird effect
            ds.fillBlankPicture();
            String filename[] = new String[roughInfosList.size()];
            for (i = 0; i < filename.length; i++) {
                filename[i] = ((RoughInfo) roughInfosList.elementAt(i)).getRealName();
            }
            // The spy is null, so slice refreshes are dropped and only progress reaches dil.
            if (ds.readDicomFiles(filename, false, new myDicomImageLoader(dil, null), false)) {
                try { // Filling information
                    ds.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
                    ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
                    ds.setName("TMRHE created element ...");
                    ds.setDescription("Manually generated");
                    ds.setDmRef(ref);
                    ds.setObjectType(false);        //Document type
                    ds.setInstantiated(true);       //It must be treated as an instance
                    //In case of a real document,the date must be modified
                    //as being the date of the storage
                    try {
                        ds.setAcquisitionDate(util_2.getCalendarFromString(
                                ds.data.get(0).getDicomHeader().findATLV(0x00080020).toDate().trim(),
                                0));
                        ds.setCreationDate(Calendar.getInstance());
                    } catch (Exception e) {
                        LOGGER.error("Error filling the date", e);
                    }

                    //Returning the video if it is one
                    if (filename.length > 0
                            && DicomUtilities.isDicomMPEGFile(new File(filename[0]))) {
                        ds.setVideoFilePath(filename[0]);
                    }

                } catch (Exception e) {
                    LOGGER.error("Error filling the document", e);
                }
            } else {
                // A read failure discards the document and returns null.
                return null;
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }
}
