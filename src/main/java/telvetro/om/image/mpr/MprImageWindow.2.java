package telvetro.om.image.mpr;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.util.List;
import javax.swing.JComponent;
import org.slf4j.Logger;
import lorratec.awt.ViewerMPRComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.MousePointer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.events.CubicVoxelChangedEvent;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.irm.VoxelDicomImage;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.sliceParam;
import lorratec.util.DicomUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;

/**
 * Viewer to display images in MPR mode: dicom images are added to voxel datas
 * (one per phase) which are displayed by the slices of the current workspace.
 */
public class MprImageWindow extends ImageSliceViewer
        implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV,
        IDownloadStrategyFactory, ViewerWithBookmarks, dicomWindowSpy.MaximumDecompressionQueueSizeViewer,
        RefLineManager.RefLinePresenter {

    protected static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

    /* actions specific to the MprImageWindow itself (plus the ones from the workspace) */
    private MprImageWindowActions actions;

    /* voxel data of the current phase and voxel datas of every phase */
    private VoxelDataImporter voxelDataImporter;
    private VoxelData currentVoxelData;
    private VoxelDicomImages voxelDatas;
    private VoxelDicomImages fusionVoxelDatas;
    private VoxelData fusionVoxelData;

    /* manager of the workspaces */
    private MprWorkSpacesManager workSpacesManager;

    /* pixel size manager of the current voxel data */
    private MprPixelSizeManager currentPixelSizeManager;

    private boolean isProcessing;
    private boolean serieAlreadyLoaded;

    /*
     * Listener for any kind of pixel size change => fires a cubic voxel changed event
     */
    private IEventListener pixelSizeManagerListener = new IEventListener() {
        @Override
        public void eventReceived(Event event) {
            if (event instanceof PixelSizeEvent) {
                MprImageWindow.this.getEventProducer().fireEvent(new CubicVoxelChangedEvent(MprImageWindow.this));
            }
        }
    };

    /**
     * Changes the current phase to the given phase number.
     */
    public void changePhase(int phase) {
        // Cleared on each phase change; this method never sets it back to true.
        isProcessing = false;

        /* constrast and luminance (depending of the phase) */
        if (getLastClickedImageSlice() != null) {
            // Runs before the index changes below, so the contrast and luminance of the slice the
            // user last clicked are stored on the phase being left, not the one being entered.
            voxelDatas.getCurrentVoxelDicomImage().setContrasteAndLuminance(
                    getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().getContrasteAndLuminance()
            );
        }

        /* current phase number */
        synchronized (voxelDatas) {

            /* apply the current patient orientation to every phase */
            for (VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                // Every phase takes the current orientation before the switch, so the view does
                // not rotate when phases change; this must run while the current index still
                // points at the phase being left.
                voxelDicomImage.getVoxelData().setPatientOrientation(currentVoxelData.getPatientOrientation());
            }

            // From here on, the current voxel image is the new phase; the calls below read it.
            voxelDatas.setCurrentIndex(phase);
            if (MPR_LOGGER.isTraceEnabled()) {
                MPR_LOGGER.trace("Changing 3D viewer #{} phase to {}", hashCode(), phase);
            }

            // The focus point is kept in patient coordinates because voxel coordinates differ
            // between phases; it is mapped back into the new phase's voxel grid below.
            PatientPosition3D focusPoint = getFocusPoint();
            if (focusPoint != null) {

                // Computed with the orientation applied above, so a patient point yields matching
                // voxel positions in every phase.
                VoxelPosition3D newFocusPoint = getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(focusPoint);

                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Adjusting 3D viewer #{} phase {} focus point to {}", hashCode(), phase, newFocusPoint);
                }
                // A null focus point is skipped, so a viewer with no focus point keeps none after
                // the switch.
                setAndAjustFocusPoint(newFocusPoint, false);
            }

            /* constrast and luminance (depending of the phase) */
            setContrasteAndLuminance();

            // Input is set only after the index, focus point and contrast have changed, so slices
            // are rebuilt from the new phase's data.
            setInput();

            setLastRatio();

            // Other viewers are told while the lock on voxelDatas is still held.
            ViewerManager.notifyCurrentPhaseChanged(this);
        }
    }

    /**
     * Re-reads the current phase's voxel data and pixel size manager without changing the index,
     * then puts the focus point back as it was.
     */
    public void refreshPhase() {
        synchronized (voxelDatas) {

            /* keep the focus point to restore it afterwards */
            PatientPosition3D focusPoint = getFocusPoint();

            currentVoxelData = voxelDatas.getCurrentVoxelDicomImage().getVoxelData();
            // Both fields point at the same voxel data; the importer view must follow the current
            // phase or images are written into the wrong phase.
            voxelDataImporter = voxelDatas.getCurrentVoxelDicomImage().getVoxelData();

            /* one MprPixelSizeManager per voxel data, created on first use */
            if (currentVoxelData.getPixelSizeManager() == null) {
                currentPixelSizeManager = new MprPixelSizeManager();
                currentVoxelData.setPixelSizeManager(currentPixelSizeManager);
                // The manager keeps only a weak reference to this window's listener, so a voxel
                // data that outlives the window does not hold it in memory; the listener is a
                // field so it stays reachable while the window exists.
                currentPixelSizeManager.addEventListener(new WeakEventListener(pixelSizeManagerListener));
            } else {
                currentPixelSizeManager = currentVoxelData.getPixelSizeManager();
            }

            // The shared text cache is refreshed only once decompression is done and for
            // multi-phase series; otherwise it is left as it is.
            if (isDecompressionFinished() && isMultiPhase()) {
                VoxelDicomImage voxelDicomImage = voxelDatas.getCurrentVoxelDicomImage();
                sharedDisplayedTextCache.updateDicomImages(voxelDicomImage != null ? voxelDicomImage.getDicomImages() : null);
            }

            // restore the focus point
            setFocusPoint(focusPoint);
        }
    }

    /**
     * @return the current phase number
     */
    public Integer getCurrentPhaseNumber() {
        return voxelDatas.getCurrentIndex();
    }

    /* ---------------------------------------------------------------------------------- */
    /* DICOM IMAGE HANDLING - METHODS TO BUILD VOXEL DATA FROM DICOM IMAGES */
    /* ---------------------------------------------------------------------------------- */

    /**
     * Adds a dicomImage to the voxel datas and switches to its phase if needed.
     */
    private void constructVoxelDatas(dicomImage dicomImage) throws Exception {

        // Adding an image and moving the current phase must happen as one step, since changePhase
        // and refreshPhase lock the same object.
        synchronized (voxelDatas) {

            if (MPR_LOGGER.isTraceEnabled()) {
                dicomStudy dicomStudy = dicomImage.getDicomStudy();
                String imageInfo = "#" + dicomImage.getNumber() + " ('" + dicomImage.getSeriesInstanceUID() + "')" + " / " + dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                MPR_LOGGER.trace("Adding dicom image [{}] ", imageInfo);
            }
            // The second argument is true only until the series has been fully loaded once.
            voxelDatas.addDicomImage(dicomImage, !serieAlreadyLoaded);

            // The first image added gives phase 0 a sequencer, so the equals call below does not
            // dereference null.
            if (voxelDatas.getCurrentSequencer() == null) {
                voxelDatas.setCurrentIndex(0);
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Setting 3D viewer #{} phase to {}", hashCode(), 0);
                }
            }
            // An image from another phase makes that phase the current one, so the window shows
            // the phase that is loading.
            if (!voxelDatas.getCurrentSequencer().equals(getKeySerieSequencer(dicomImage))) {
                if (MPR_LOGGER.isTraceEnabled()) {
                    KeySerieSequencer keySerieSequencerVoxelDatas = voxelDatas.getCurrentSequencer();
                    KeySerieSequencer keySerieSequencerDicomImage = getKeySerieSequencer(dicomImage);
                    int currentPhase = getCurrentPhaseNumber();
                    int imageNumber = dicomImage.getNumber();
                    MPR_LOGGER.trace("dicomImage '#{}' does not belong to the current phase '{}', changing the phase", imageNumber, currentPhase);
                    MPR_LOGGER.trace("\t({}) -> dicomImage '{}' ('{}')", keySerieSequencerDicomImage.toString(), imageNumber, dicomImage.getSOPInstanceUID());
                    MPR_LOGGER.trace("\t({}) -> current phase '{}'", keySerieSequencerVoxelDatas, currentPhase);
                }
                voxelDatas.setCurrentSequencer(getKeySerieSequencer(dicomImage));
                setInput();
            } else {
                if (MPR_LOGGER.isTraceEnabled()) {
                    KeySerieSequencer keySerieSequencerVoxelDatas = voxelDatas.getCurrentSequencer();
                    KeySerieSequencer keySerieSequencerDicomImage = getKeySerieSequencer(dicomImage);
                    int currentPhase = getCurrentPhaseNumber();
                    int imageNumber = dicomImage.getNumber();
                    MPR_LOGGER.trace("dicomImage '#{}' belongs to the current phase '{}'", dicomImage.getNumber(), currentPhase);
                    MPR_LOGGER.trace("\t({}) -> dicomImage '#{}' ('{}')", keySerieSequencerDicomImage.toString(), imageNumber, dicomImage.getSOPInstanceUID());
                    MPR_LOGGER.trace("\t({}) -> current phase '{}'", keySerieSequencerVoxelDatas, currentPhase);
                }
            }

            // Same re-binding as in refreshPhase: the current voxel data, the importer and the
            // pixel size manager must follow the phase chosen above.
            currentVoxelData = voxelDatas.getCurrentVoxelDicomImage().getVoxelData();
            voxelDataImporter = voxelDatas.getCurrentVoxelDicomImage().getVoxelData();

            /* one MprPixelSizeManager per voxel data, created on first use */
            if (currentVoxelData.getPixelSizeManager() == null) {
                currentPixelSizeManager = new MprPixelSizeManager();
                currentVoxelData.setPixelSizeManager(currentPixelSizeManager);
                currentPixelSizeManager.addEventListener(new WeakEventListener(pixelSizeManagerListener));
            } else {
                currentPixelSizeManager = currentVoxelData.getPixelSizeManager();
            }
        }
    }

    /**
     * Adds a dicomImage to the fusion voxel datas.
     */
    private void constructFusionVoxelDatas(dicomImage dicomImage) throws Exception {

        synchronized (fusionVoxelDatas) {

            // Fusion images are always added with true, unlike the main voxel datas, whose flag
            // depends on serieAlreadyLoaded.
            fusionVoxelDatas.addDicomImage(dicomImage, true);

            // As for the main data, the first fusion image sets phase 0 so the sequencer is never
            // null below.
            if (fusionVoxelDatas.getCurrentSequencer() == null) {
                fusionVoxelDatas.setCurrentIndex(0);
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Setting fusion 3D viewer #{} phase to {}", hashCode(), 0);
                }
            }
            if (!fusionVoxelDatas.getCurrentSequencer().equals(getKeySerieSequencer(dicomImage))) {
                fusionVoxelDatas.setCurrentSequencer(getKeySerieSequencer(dicomImage));
            }

            // The fusion voxel data follows whichever fusion phase received the latest image.
            fusionVoxelData.setKeySerieSequencer(fusionVoxelDatas.getCurrentSequencer());
        }
    }

    /**
     * Called when a decompression of the fusion voxel data is finished.
     */
    public void onFusionDecompressionFinished(VoxelData fusionVoxelData) {
        // Slices are told only once the first import of the fusion data is complete; earlier calls
        // do nothing.
        if (fusionVoxelData.isFirstImportationFinished()) {
            List<? extends ImageSlice> imageSlices = getImageSlices();
            for (ImageSlice imageSlice : imageSlices) {
                // The cast assumes every slice of this window is an MprImageWindowSlice.
                MprImageWindowSlice mprImageSliceWindow = (MprImageWindowSlice) imageSlice;
                mprImageSliceWindow.onFusionDecompressionFinished();
            }
            onFirstFusionDecompressionFinished();
        }
    }

    @Override
    public void setDecompressionFinished() {
        super.setDecompressionFinished();
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        // Test-only path: exports one slice and exits. When no slice was clicked, the working
        // panel is used.
        if (thisLorratecApplication.getBooleanProperty("testing.autoExport.enable", false)) {
            if (slice == null && getWorkingPanel() instanceof MprImageWindowSlice) {
                slice = (MprImageWindowSlice) getWorkingPanel();
            }
            if (slice == null) {
                LOGGER.error("Impossible to get an ImageSlice to export");
                return;
            }
            dicomImage image = slice.getDicomImageForExport();
            sliceParam sliceParam = image.getSliceParam();
            dicomImage diOr = slice.getDicomImage();
            sliceParam spOr = diOr.getSliceParam();
            // Zero luminance and zero contrast together mean none were set; the export then uses
            // fixed values so the image is not blank.
            if (sliceParam.getLuminance() == 0 && sliceParam.getContraste() == 0) {
                sliceParam.setContraste(127);
                sliceParam.setLuminance(255);
            }
            // Ratio, zoom and offsets come from the displayed slice, so the export matches what is
            // shown.
            sliceParam.setLastRatio(spOr.getLastRatio());
            sliceParam.setZoomInside(spOr.getZoomInside());
            sliceParam.setOffsetX(spOr.getOffsetX());
            sliceParam.setOffsetY(spOr.getOffsetY());

            DisplayedStudy displayedStudy = slice.getDisplayedStudyForRenderingInterface();
            // The study is copied so that cutting it down to one slice leaves the displayed study
            // unchanged.
            dicomStudy study = (dicomStudy) dicomStudy.copy(displayedStudy.getDicomStudy());
            study.addThisSliceToStudy(image);
            study.setNbSlices(1);
            image.setSelected(true);

            testingExportImagesAndExitTmrhe(study);
        }

        if (slice != null) {
            slice.refresh();
        }

        // Reference lines drawn during loading are removed once decompression ends.
        if (displayRefLinesEverywhere) {
            RefLineManager.getInstance().removeAllRefLines();
        }
        try {
            if (getDicomStudy() != null) {
                if (getDicomStudy().getData() != null && !getDicomStudy().getData().isEmpty()) {
                    // Only the first image is checked: if it is a real, not pseudo, DICOM enhanced
                    // image, reference lines stay off everywhere for this viewer.
                    if (!((dicomImage) getDicomStudy().getData().get(0)).isPseudo() && DicomUtilities.isDicomEnhanced(((dicomImage) getDicomStudy().getData().get(0)).getDicomHeader())) {
                        displayRefLinesEverywhere = false;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // When the check fails, reference lines are turned off to be on the safe side.
            displayRefLinesEverywhere = false;
        }

        EventGroupManager manager = EventGroupManager.getInstance();
        // The comparator is notified while holding the event group manager lock; any error is
        // logged and does not stop decompression from finishing.
        synchronized (manager) {
            try {
                ViewerMPRComparator.notifyLastResolutionAvailable(getDicomStudy());
            } catch (Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }
        }
    }

    /* ---------------------------------------------------------------------------------- */
    /* WORKSPACE HANDLING */
    /* ---------------------------------------------------------------------------------- */

    @Override
    public JComponent getImageSliceContainerPanel() {
        return getWorkspace().getImageSliceContainerPanel();
    }

    @Override
    protected void addActions() {
        // Must come before super.addActions(), since createWorkspace adds workspace actions to
        // this object.
        actions = new MprImageWindowActions(this);
        super.addActions();
    }

    /**
     * Creates a workspace inside this 3D viewer and sets it as the current one.
     */
    private void createWorkspace(String workspaceId) {

        /* the manager which holds all type of workspaces */
        workSpacesManager = new MprWorkSpacesManager();
        workSpacesManager.setMprWindow(this);

        /* falls back to the default workspace */
        if (workspaceId != null) {
            // An unknown workspace id falls back to the default workspace, as a null id does.
            if (!workSpacesManager.setCurrentWorkspace(workspaceId)) {
                workSpacesManager.setCurrentWorkspace(workSpacesManager.getDefaultWorkspace());
            }
        } else {
            workSpacesManager.setCurrentWorkspace(workSpacesManager.getDefaultWorkspace());
        }

        /* add the actions of the current workspace */
        actions.addActions(workSpacesManager.getActions()); // the 3D actions related to the manager of workspaces
        // getWorkspace() reads the workspace chosen just above, so the current workspace must be
        // set before these actions are added.
        actions.addActions(getWorkspace().getActions()); // the 3D actions related to the current workspace

        /* add the actions of each panel of the current workspace */
        List<? extends MprImageWindowSlice> panels = getWorkspace().getPanels();
        for (MprImageWindowSlice panel : panels) {
            actions.addActions(panel.getActions());
        }
    }
}
