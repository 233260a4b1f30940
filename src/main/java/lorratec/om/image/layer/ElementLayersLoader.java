/*
 * Turns the elements linked to the displayed study into layers for its slice viewers. initLayers
 * requests the linked headers, and onHeaderLoaded loads an element's data only when its layer type
 * should be initialised for the reference viewer. loadLayerCat walks the uninitialised linked
 * elements on a separate thread, following nested links, and requests loading for each element
 * whose modality maps to a type in the category. onElementLoaded puts each loaded element into one
 * per-file-type queue in filesToInit and then hands the category to the base class loader. The
 * init*Layers overrides drain those queues while holding each queue's lock, building object, plan
 * or plane layers and marking them ready.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.LinkedElementId;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Handles MM elements (from OMPlugins, ex: DB).
 */
public class ElementLayersLoader extends StudyLayersLoader {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * margin on the orientation scalar products when comparing the images
     */
    private static final double ORIENTATION_ERROR_MARGIN = 0.005;

    // Elements waiting for layer initialisation, per file type
    private Map<LayerFileType, Vector<DicomOriginated>> filesToInit = new Hashtable<LayerFileType, Vector<DicomOriginated>>();

    /**
     * Registers the layer types this loader handles and creates an empty Vector for every
     * LayerFileType. Because every key is filled here, later filesToInit.get calls return a queue
     * that can be locked and appended to.
     */
    public ElementLayersLoader(StudyLayerList sll) {
        super(sll);
        supportedTypes.add(StudyLayer.LayerType.TMSTRUCT);
        supportedTypes.add(StudyLayer.LayerType.RTSTRUCT);
        supportedTypes.add(StudyLayer.LayerType.RTPLAN);
        supportedTypes.add(StudyLayer.LayerType.RTDOSE);
        supportedTypes.add(StudyLayer.LayerType.KEY_IMAGE_NOTE);
        
        supportedTypes.add(StudyLayer.LayerType.FUSION);

        for (LayerFileType type : LayerFileType.values()) {
            this.filesToInit.put(type, new Vector<DicomOriginated>());
        }
    }

    /**
     * Initialize the associated layers for the dicomstudy.
     */
    @Override
    protected void initLayers(ImageSliceViewer myImageSliceViewer, String layerPath) {
        // The property defaults to true when it is not set. When it is false, no headers are
        // requested here, so onHeaderLoaded is not triggered from this path.
        if (thisLorratecApplication.getBooleanProperty("loadLinkedHeaders", true)) {
            loadLayerHeaders();
        }

    }

    /**
     * If the element should be initialised, load its data, else update the action state of its type
     * @param elem
     */
    protected void onHeaderLoaded(ElMM elem) {
        // Only DicomOriginated elements can pass isToBeInitialised. Other elements are ignored. An
        // element that is not loaded only updates the action state of its modality's type, with
        // the value 0.
        if (isToBeInitialised(elem)) {
            loadLayer(elem);
        } else if (elem instanceof DicomOriginated) {
            String modality = ((DicomOriginated) elem).getModality().trim();
            modifyActionState(StudyLayer.getTypeFromModality(modality), 0);
        }
    }

    private void loadLayerHeaders() {
        myStudyLayerList.loadLinkHeaders(myStudyLayerList.getDicomStudy(), false);
    }

    /**
     * Load the layers for the specified category
     * @param cat
     */
    @Override
    protected void loadLayerCat(final StudyLayerList.LayerCategory cat) {
        // The walk runs on a new thread so the caller is not blocked. Without linked elements
        // there is nothing to walk, and the thread ends at once.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (myStudyLayerList.getDicomStudy().getLinkedElements() == null) {
                    return;
                }
                // The array of uninitialised elements is read once. Each allowed type in the
                // category then walks the same array.
                LinkedElementId[] layers = myStudyLayerList.getDicomStudy().getLinkedElements().getUninitialisedElements();
                for (StudyLayer.LayerType type : StudyLayer.LayerType.values()) {
                    if (type.getCategory() == cat) {
                        if (StudyLayer.isTypeInitAllowed(type)) {
                            loadLayerType(type, layers);
                        }
                    }
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Load the layers per type, recursively
     * @param type
     * @param linkedElMMs
     */
    private void loadLayerType(StudyLayer.LayerType type, LinkedElementId[] linkedElMMs) {
        // Without a reference browser nothing is loaded. The browser is cast to BorneGUI to map
        // each linked id to its ElMM.
        if (ViewerManager.getReferenceBrowser() != null) {
            for (LinkedElementId linkedElMM : linkedElMMs) {
                ElMM elem = ((BorneGUI) ViewerManager.getReferenceBrowser()).getElMMfromElId((linkedElMM.getElId()));

                // Elements that are not DicomOriginated are not loaded, but their own links are
                // still walked below.
                if (elem instanceof DicomOriginated) {
                    String modality = ((DicomOriginated) elem).getModality();
                    if (StudyLayer.getTypeFromModality(modality) == type) {
                        loadLayer(elem);
                    }
                }
                // Recursiveness
                LinkedElementId[] linkedElems = linkedElMM.getLinkedElements().getUninitialisedElements();

                // A null array ends the recursion at a leaf element.
                if (linkedElems != null) {
                    loadLayerType(type, linkedElems);
                }
            }
        }
    }

    private void loadLayer(ElMM elem) {
        // Elements that are already initialised are skipped, so a load is requested once per
        // element.
        if (!myStudyLayerList.isInitialised(elem)) {
            myStudyLayerList.loadLinkElement(myStudyLayerList.getDicomStudy(), elem);
        }
    }

    /**
     * When the element is loaded, try to create a layer from it
     */
    protected void onElementLoaded(ElMM elem) {
        // Only DicomOriginated elements can become layers; anything else is ignored.
        if (elem instanceof DicomOriginated) {
            DicomOriginated dcmOr = (DicomOriginated) elem;
            String modality = dcmOr.getModality();

            StudyLayer.LayerType type = StudyLayer.getTypeFromModality(modality);
            // Only file types whose layer type matches the modality's type are considered. An
            // element that is not El2D is refused by RTDOSE_PLANE, and one that is not ElObjects
            // is refused by RTDOSE_STRUCT. The break stores the element in the first accepting
            // queue in enum order, so it is never queued twice.
            for (LayerFileType lft : LayerFileType.values()) {
                if (lft.getLayerType() == type && filesToInit.get(lft) != null) {
                    boolean add = true;
                    if ((lft == LayerFileType.RTDOSE_PLANE && !(dcmOr instanceof El2D))
                        || (lft == LayerFileType.RTDOSE_STRUCT && !(dcmOr instanceof ElObjects))) {
                        add = false;
                    }
                    if (add) {
                        filesToInit.get(lft).add(dcmOr);
                        break;
                    }
                }
            }
            // Runs for every DicomOriginated element, even when no queue accepted it.
            super.loadLayerCat(type.getCategory());
        }
    }

    private boolean isToBeInitialised(ElMM elem) {
        // The decision is left to the layer list for the element's modality type, judged against
        // the reference image window.
        ImageSliceViewer isv = myStudyLayerList.getReferenceImageWindow();
        if (elem instanceof DicomOriginated) {
            DicomOriginated dcmOr = (DicomOriginated) elem;
            String modality = dcmOr.getModality().trim();
            StudyLayer.LayerType type = StudyLayer.getTypeFromModality(modality);
            return myStudyLayerList.doInitLayerType(type, isv);
        }
        return false;
    }

    @Override
    protected boolean initStructLayers(ImageSliceViewer myImageWindow) {
        // RTROI_STRUCT elements go through the shared struct and 3D-dose path.
        return initStructLayersCompleteFromElMMs(myImageWindow, filesToInit.get(LayerFileType.RTROI_STRUCT));
    }

    /*
     * initialize the struct (or 3D dose) layers of the given elements
     */
    private boolean initStructLayersCompleteFromElMMs(ImageSliceViewer myImageWindow, Vector elObjects) {
        // Records whether a struct modality was initialised, which triggers volume curve setup for
        // this window and the windows that share its axes.
        boolean struct = false;
        // The lock is the Vector itself, which Vector's own add also uses. onElementLoaded
        // therefore blocks while the queue is being drained, and the final removeAllElements
        // cannot discard an element added in the middle of the loop.
        synchronized (elObjects) {
            if (elObjects.isEmpty()) {
                return false;
            }
            boolean atLeastOne = false;

            for (int i = 0; i < elObjects.size(); i++) {
                // The queue holds DicomOriginated values; this path casts each of them to
                // ElObjects.
                ElObjects elObj = (ElObjects) elObjects.elementAt(i);
                if (!myStudyLayerList.isInitialised(elObj)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("StudyLayerList.initStructLayersCompleteFromElMMs: initialising {}", elObj.getId());
                    }
                    // The layer is always created as TMSTRUCT. The modality read from the header
                    // then selects struct or dose initialisation. With any other modality, neither
                    // runs, but the layer is still attached and marked ready.
                    StudyLayerObjects sl = (StudyLayerObjects) myStudyLayerList.createLayer(StudyLayer.LayerType.TMSTRUCT);


                    // The header of the first data entry stands for the whole element.
                    dicomHeader dh = elObj.getData().elementAt(0).getDicomHeader();
                    sl.setDicomHeader(dh);
                    String mod = new dicomFileManager(dh).getModality();

                    if (mod.equals(StudyLayer.LayerType.RTSTRUCT.getModality()) || mod.equals(StudyLayer.LayerType.TMSTRUCT.getModality())) {
                        sl.initStruct(myImageWindow);
                        struct = true;
                    } else if (mod.equals(StudyLayer.LayerType.RTDOSE.getModality())) {
                        sl.initDose(myImageWindow);
                    }
                    if (struct) {
                        // This window's volume curves are keyed by the element's first linked
                        // father id. Windows that share its axes are given null instead.
                        String studyId = elObj.getLinkedFatherIds().get(0);
                        myImageWindow.initVolumeCurves(studyId);

                        /*
                         * Add volume curves listener to other windows in case
                         * of axes propagation.
                         */
                        List<ImageSliceViewer> viewersForPropagation = myImageWindow.getViewersForPropagation(false, true);
                        for (ImageSliceViewer window : viewersForPropagation) {
                            window.initVolumeCurves(null);
                        }
                    }

                    sl.setElement(elObj);
                    sl.setReady(true);
                    atLeastOne = true;
                }
            }

            // Elements that were skipped because they were already initialised are dropped from
            // the queue as well.
            elObjects.removeAllElements();
            return atLeastOne;
        }
    }

    /**
     * Init key image notes layers.
     *
     * @param myImageWindow the my image window
     * @param elObjects the elements objects
     *
     * @return a value <code>boolean</code>
     */
    private boolean initKeyImageNotesLayersCompleteFromElMMs(ImageSliceViewer myImageWindow, Vector elObjects) {
        // Follows the same drain pattern as the struct path: each new element becomes a
        // TMSTRUCT-typed layer, but key object notes initialisation runs regardless of the
        // header's modality.
        synchronized (elObjects) {
            if (elObjects.isEmpty()) {
                return false;
            }
            boolean atLeastOne = false;

            for (int i = 0; i < elObjects.size(); i++) {
                ElObjects elObj = (ElObjects) elObjects.elementAt(i);
                if (!myStudyLayerList.isInitialised(elObj)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("StudyLayerList.initStructLayersCompleteFromElMMs: initialising {}", elObj.getId());
                    }
                    StudyLayerObjects sl = (StudyLayerObjects) myStudyLayerList.createLayer(StudyLayer.LayerType.TMSTRUCT);
                    dicomHeader dh = elObj.getData().elementAt(0).getDicomHeader();
                    sl.setDicomHeader(dh);
                    sl.initKeyObjectNotes(myImageWindow);
                    sl.setElement(elObj);
                    sl.setReady(true);
                    atLeastOne = true;
                }
            }
            elObjects.removeAllElements();
            return atLeastOne;
        }
    }

    @Override
    protected boolean initPlanLayers(ImageSliceViewer myImageWindow) {
        return initPlanLayersFromElMMs(myImageWindow);
    }

    private boolean initPlanLayersFromElMMs(ImageSliceViewer myImageWindow) {
        // The lock is taken on the RTPLAN queue itself, matching the lock Vector.add takes in
        // onElementLoaded.
        synchronized (filesToInit.get(LayerFileType.RTPLAN)) {
            if (filesToInit.get(LayerFileType.RTPLAN).isEmpty()) {
                return false;
            }
            boolean atLeastOne = false;
            for (int i = 0; i < filesToInit.get(LayerFileType.RTPLAN).size(); i++) {
                ElObjects elObj = (ElObjects) filesToInit.get(LayerFileType.RTPLAN).elementAt(i);
                if (!myStudyLayerList.isInitialised(elObj)) {
                    // Each plan element not yet initialised gets an RTPlan layer built from the
                    // header of its first data entry.
                    RTPlan sl = (RTPlan) myStudyLayerList.createLayer(StudyLayer.LayerType.RTPLAN);

                    dicomHeader dh = elObj.getData().elementAt(0).getDicomHeader();
                    sl.setDicomHeader(dh);
                    sl.initPlan(myImageWindow);

                    sl.setElement(elObj);
                    sl.setReady(true);
                    atLeastOne = true;
                }
            }
            filesToInit.get(LayerFileType.RTPLAN).removeAllElements();
            return atLeastOne;
        }
    }

    @Override
    protected boolean initDoseLayers(ImageSliceViewer myImageWindow) {
        //if 3D dose, initialize it as structs
        boolean struct = initStructLayersCompleteFromElMMs(myImageWindow, filesToInit.get(LayerFileType.RTDOSE_STRUCT));

        //if 2D dose, initialize it as plane
        boolean dose = initPlaneLayersBitmapFromElMMs(myImageWindow, LayerFileType.RTDOSE_PLANE);

        return struct || dose;
    }

    /*
     * Init all planes (RTDose & Fusion)
     */
    private boolean initPlaneLayersBitmapFromElMMs(ImageSliceViewer myImageWindow, LayerFileType type) {
        // Like the other init methods, this one empties its queue once the loop completes; an early
        // return leaves the queue as it is.
        synchronized (filesToInit.get(type)) {
            // Becomes true once any plane layer has been added to the viewer, and is the return
            // value.
            boolean refresh = false;
            // A viewer that currently cannot perform fusion gets no plane layers from this call.
            if (!myImageWindow.getCanViewerPerformFusion()) {
                return false;
            }
            for (int i = 0; i < filesToInit.get(type).size(); i++) {
                DicomOriginated dor = filesToInit.get(type).elementAt(i);

                // Only dicomStudy entries are handled; other entries are dropped when the queue is
                // cleared.
                if (dor instanceof dicomStudy) {
                    dicomStudy ds = (dicomStudy) dor;
                    if (!myStudyLayerList.isInitialised(ds)) {

                        // The middle image represents each study. For example, a study of 31
                        // images uses index 15. The overlay study and the displayed study are each
                        // treated this way.
                        dicomImage firstIm = ds.data.get(ds.data.size() / 2);
                        dicomImage myFirstIm = myStudyLayerList.getDicomStudy().data.get(myStudyLayerList.getDicomStudy().data.size() / 2);

                        // 524384 = tag (0008,0060), modality
                        if (type == LayerFileType.RTDOSE_PLANE && !"RTDOSE".equals(dicomHeader.getTlvValue(524384, firstIm.getDicomHeader()))) {
                            // A study skipped here is still removed when the queue is cleared at
                            // the end.
                            continue;
                        }

                        // Fusion studies skip basicRefCheck, while dose planes must pass it. Both
                        // middle images must be 16 bits deep for the orientation check. Otherwise
                        // only a warning is logged, and layer creation proceeds without any
                        // dialog.
                        if (type == LayerFileType.FUSION || basicRefCheck(myFirstIm.getDicomHeader(), firstIm.getDicomHeader())) {
                            if (myFirstIm.getDepth() == 16 && firstIm.getDepth() == 16) {
                                // The first three orientation values are used as the row direction
                                // and the next three as the column direction.
                                float[] refOrient = myFirstIm.getDicomHeader().getImageOrientation();
                                float[] ovOrient = firstIm.getDicomHeader().getImageOrientation();
                                if (refOrient != null && ovOrient != null) {
                                    VoxelPosition3D refRowVoxel = new VoxelPosition3D(refOrient[0], refOrient[1], refOrient[2]);
                                    refRowVoxel = refRowVoxel != null ? refRowVoxel.getNormalized() : null;
                                    VoxelPosition3D refColumnVoxel = new VoxelPosition3D(refOrient[3], refOrient[4], refOrient[5]);
                                    refColumnVoxel = refColumnVoxel != null ? refColumnVoxel.getNormalized() : null;
                                    VoxelPosition3D ovRowVoxel = new VoxelPosition3D(ovOrient[0], ovOrient[1], ovOrient[2]);
                                    ovRowVoxel = ovRowVoxel != null ? ovRowVoxel.getNormalized() : null;
                                    VoxelPosition3D ovColumnVoxel = new VoxelPosition3D(ovOrient[3], ovOrient[4], ovOrient[5]);
                                    ovColumnVoxel = ovColumnVoxel != null ? ovColumnVoxel.getNormalized() : null;

                                    if (refRowVoxel != null && refColumnVoxel != null && ovRowVoxel != null && ovColumnVoxel != null) {
                                        boolean askConfirmationToContinue = false;
                                        String msgToDisplay = "";

                                        // For normalised vectors the inner product is the cosine
                                        // of the angle between them, so matching orientations give
                                        // 1. For example, rows turned by 90 degrees give 0, which
                                        // is far outside the margin.
                                        double rowScalar = refRowVoxel.innerProduct(ovRowVoxel);
                                        double columnScalar = refColumnVoxel.innerProduct(ovColumnVoxel);
                                        // A different study takes precedence, and orientation is
                                        // then not compared. In both cases only a 2D viewer asks
                                        // the user; other viewers continue without a dialog.
                                        if (!myFirstIm.getDicomStudy().isSameStudy(firstIm.getDicomStudy())) {
                                            if (myImageWindow.getTypeOfViewer() == ViewerType.VIEWER_2D) {
                                                askConfirmationToContinue = true;
                                                msgToDisplay = Language.translate("The images don't come from the same study. Proceed anyway ?");
                                            }

                                        } else if (MathTools.compare(rowScalar, 1., ORIENTATION_ERROR_MARGIN) != 0
                                                || MathTools.compare(columnScalar, 1., ORIENTATION_ERROR_MARGIN) != 0) {
                                            if (myImageWindow.getTypeOfViewer() == ViewerType.VIEWER_2D) {
                                                askConfirmationToContinue = true;
                                                msgToDisplay = Language.translate("The images don't have the same orientation. Proceed anyway ?");
                                            }
                                        }
                                        if (askConfirmationToContinue) {
                                            // Cancelling turns fusion off on the viewer and stops
                                            // processing the queue. Accepting forces fusion on a
                                            // 2D viewer and turns fusion on.
                                            if (!LorratecDialog.okCancelDialog(
                                                    StringUtilities.formatMessage(Language.translate("{0} layer initialization"), new Object[]{type.getLayerType().getName()}),
                                                    msgToDisplay,
                                                    myImageWindow, LorratecDialog.ICON_QUESTION)) {
                                                myImageWindow.setCanViewerPerformFusion(false);
                                                myImageWindow.setForcedFusion(false);
                                                return refresh;
                                            } else {
                                                if (myImageWindow.getTypeOfViewer() == ViewerType.VIEWER_2D) {
                                                    myImageWindow.setForcedFusion(true);
                                                }
                                                myImageWindow.setCanViewerPerformFusion(true);
                                            }
                                        }
                                    } else {
                                        myImageWindow.setCanViewerPerformFusion(false);
                                        LOGGER.warn("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: some vectors of image orientations are null");
                                    }
                                } else {
                                    LOGGER.warn("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: missing image orientation");
                                }
                            } else {
                                LOGGER.warn("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: both studies must be 16 bit");
                            }
                        }

                        // A FUSION entry shown in a ViewerWithFusion gets no plane layer here and
                        // no error dialog.
                        if (type != LayerFileType.FUSION || !(myImageWindow instanceof ViewerWithFusion)) {
                            if (myImageWindow.getCanViewerPerformFusion()) {
                                // Dose planes create an RTDOSE layer; every other plane creates a
                                // FUSION layer.
                                StudyLayerPlane sl = (StudyLayerPlane) myStudyLayerList.createLayer(type == LayerFileType.RTDOSE_PLANE ? StudyLayer.LayerType.RTDOSE : StudyLayer.LayerType.FUSION);

                                dicomStudy mappedStudy = sl.initPlaneLayers(ds, myImageWindow, type.getLayerType());

                                // A dose plane with no positive prescribed dose shows an error,
                                // but setup continues.
                                if (sl instanceof StudyLayerDosePlane && ((StudyLayerDosePlane) sl).getPrescribedDoseInGray() <= 0) {
                                    LorratecDialog.errorDialog(myImageWindow,
                                            StringUtilities.formatMessage(Language.translate("{0} layer initialization"),
                                            new Object[]{type.getLayerType().getName()}),
                                            StringUtilities.formatMessage(Language.translate("The {0} layer can not be correctly initialized on the images, prescribed dose information missing."), new Object[]{type.getLayerType().getName()}));
                                }

                                // A null mapped study or an empty layer removes the layer and
                                // clears forced fusion. Control then falls through to the error
                                // dialog below, because only the success branch continues.
                                if (mappedStudy == null || sl.isEmpty()) {
                                    myImageWindow.setForcedFusion(false);

                                    myStudyLayerList.removeLayer(sl);
                                } else {
                                    // The mapped study becomes the layer's element. Each window
                                    // that shares this one's axes receives its own clone of the
                                    // displayed study, and the continue skips the error dialog.
                                    sl.setElement(mappedStudy);
                                    DisplayedStudy disp = sl.createDisplayedStudy();
                                    myImageWindow.addFusionLayer(disp, sl.getType());

                                    /*
                                     * Add the layer to the other windows in
                                     * case of axes propagation.
                                     */
                                    List<ImageSliceViewer> viewersForPropagation = myImageWindow.getViewersForPropagation(false, true);
                                    for (ImageSliceViewer window : viewersForPropagation) {
                                        try {
                                            window.addFusionLayer(disp.clone(), sl.getType());
                                        } catch (CloneNotSupportedException e) {
                                            LOGGER.error("{}", e.getMessage(), e);
                                        }
                                    }
                                    sl.setReady(true);
                                    refresh = true;
                                    continue;
                                }
                            }
                            LorratecDialog.errorDialog(myImageWindow,
                                    StringUtilities.formatMessage(Language.translate("{0} layer initialization"),
                                    new Object[]{type.getLayerType().getName()}),
                                    StringUtilities.formatMessage(Language.translate("The {0} layer can not be initialized on the images (Either the layer is outside of images, or the layer does not have the same orientation as the images)."), new Object[]{type.getLayerType().getName()}));
                        }
                    }
                }
            }
            // Reached only when the loop completes; the queue is then cleared, including studies
            // that were skipped or failed.
            filesToInit.get(type).removeAllElements();
            return refresh;
        }
    }

    /**
     * ImageWindow has elements ready for the layer or layers set.
     *
     * @return a value <code>boolean</code>
     */
    @Override
    protected boolean checkForLayerType(StudyLayer.LayerType type) {
        // Requires the base class check first, and then at least one non-empty queue whose file
        // type maps to the requested layer type.
        if (!super.checkForLayerType(type)) {
            return false;
        }

        for (LayerFileType lft : LayerFileType.values()) {
            if (lft.getLayerType() == type && filesToInit.get(lft) != null && !filesToInit.get(lft).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Init binary overlays.
     *
     * @param myImageWindow the my image window
     *
     * @return false
     */
    @Override
    protected boolean initBinaryOverlays(ImageSliceViewer myImageWindow) {
        // These elements never produce binary overlays.
        return false;
    }

    @Override
    protected boolean initCurveLayers(ImageSliceViewer myImageWindow) {
        // These elements never produce curve layers.
        return false;
    }

    /**
     * TM_STRUCT elements are drained through the same path as RTROI_STRUCT and 3D dose.
     */
    @Override
    protected boolean initTMStructLayers(ImageSliceViewer myImageWindow) {
        //displayed as structs
        return initStructLayersCompleteFromElMMs(myImageWindow, filesToInit.get(LayerFileType.TM_STRUCT));
    }

    @Override
    protected boolean initKeyObjectNotesLayers(ImageSliceViewer myImageWindow) {
        // Drains the KON queue into key object notes layers.
        return initKeyImageNotesLayersCompleteFromElMMs(myImageWindow, filesToInit.get(LayerFileType.KON));
    }

    /*
     * Init fusion bitmap planes
     */
    @Override
    protected boolean initFusionLayers(ImageSliceViewer myImageWindow) {
        //standard planes
        if (myImageWindow instanceof ViewerWithFusion && ((ViewerWithFusion) myImageWindow).isFusionDone()) {
            // When the fusion viewer reports fusion as done, nothing is initialised and the FUSION
            // queue is left untouched.
            return false;
        }
        return initPlaneLayersBitmapFromElMMs(myImageWindow, LayerFileType.FUSION);
    }
}
