package telvetro.om.image.mpr;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.SwingUtilities;
import lorratec.awt.Viewer2DComparator;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.dm;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.display.specific4d.DisplayedSequenceCondition;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.irm.VoxelDicomImage;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.geometry.VoxelPosition3D;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import telvetro.om.image.mpr.workspaces.generic.layouts.BasicWorkspaces;

public class MprImageWindow extends ImageSliceViewer
        implements MousePointer.OrthoPointerWindow, dicomWindowSpy.MaximumDecompressionQueueSizeViewer,
          ViewerWithFusion, ViewerWithBookmarks, RefLineManager.RefLinePresenter,
         ImageSliceViewerWithSUV,
          IDownloadStrategyFactory {

    // Default windowParam used for the MPR
    private MprImageWindowParam defaultWindowParam;

    // Data for the main volume
    private VoxelDataImporter voxelDataImporter;
    private VoxelData currentVoxelData;
    private VoxelDicomImages voxelDatas;

    // Data for the fusion volume
    private VoxelDicomImages fusionVoxelDatas;
    private VoxelDataImporter fusionVoxelDataImporter;
    private VoxelData fusionVoxelData;

    private ProgressModel progressModel;
    private Map<String, MprFocusPointManager> focusPointManagers = new TreeMap<String, MprFocusPointManager>();

    private boolean isProcessing;

    private boolean atLeastOneSerieRemoved;

    private Integer maximumProgressModelValue;

    private  Integer numberRefreshedElement = 0;

    private List<VoxelData> firstDecompressionFinishedTreated = new ArrayList<VoxelData>();

    /**
     * Does work only when the study has a dm reference whose state is not 2, and always returns
     * false. JPEG baseline images, or headerless displayed images in the native layout when that
     * property is on, close this viewer and stop. Any other exception is only logged and
     * processing goes on.
     */
    private boolean refresh(WindowSpy.RefreshInfo refreshInfo, int refreshAction, boolean deleteImage) {
        if ((getDicomStudy() != null) && (getDicomStudy().getDmRef() != null)
                && (((dm) getDicomStudy().getDmRef()).getState() != 2)) {
            // The processing flag is set only for multi-phase series and is never cleared in this
            // method.
            if (!isProcessing && isMultiPhase()) {
                isProcessing = true;
            }
            String progressMessage = Language.translate("Decompressing images") + "...";
            int number = refreshInfo.getNextToRefresh();
            dicomImage dicomImg = getDicomStudy().getDicomImage(number);
            try {
                if (!DicomUtilities.isJPEGBaseline(dicomImg.getDicomHeader().getTransfertSyntax())) {
                    constructVoxelDatas(dicomImg);
                    // The header check runs only when the workspace uses the native layout and the
                    // property "mpr.layout.native.doNotOpenIfHeaderMissing" is true (default
                    // false).
                    if(((MprWorkspaceGeneric)getWorkspace()).getWorkspaceLayout() instanceof BasicWorkspaces.WorkspaceConfigNative && thisLorratecApplication.getBooleanProperty("mpr.layout.native.doNotOpenIfHeaderMissing", false)) {
                        // in the native layout the series cannot be opened if a displayed image has no header
                        if (currentVoxelData.getDisplayedImages().stream().filter(e -> e
                             .getDicomHeader().isEmpty()).findFirst().orElse(null) != null) {
                            throw new UnableToOpenInMPRException("The selected series cannot be opened in M.P.R: Trying to open unsupported compression, this is not supported. We only support codec v7 in native.");
                        }
                    }
                } else {
                    throw new UnableToOpenInMPRException("The selected series cannot be opened in M.P.R: Trying to open JPEG baseline images in MPR, this is not supported.");
                }
            } catch(UnableToOpenInMPRException e) {
                LOGGER.error(e.getMessage());
                // we can't load the series needs to kill it !
                closeViewersForThisElement(true);
                return false;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
            // Once decompression is finished, later calls return before the image is counted or
            // the progress bar is touched.
            if (isDecompressionFinished()) {
                return false;
            }

            onDicomImageDecompressed(voxelDataImporter, getDicomStudy(), dicomImg, progressMessage, refreshInfo.getDocumentLoadedCallback(), deleteImage);
            setProgressState(refreshAction, 2);
            // All images are accounted for (each one is initialized or still waiting for import),
            // yet not all are initialized. The volumes that still have pending images are then
            // dropped so the remaining ones can be shown.
            if(!areAllPhasesInitialized() && areAllImageTreated()) {
                try {
                    allImageTreatedAction();
                } catch (UnableToOpenInMPRException e) {
                    // we can't load the series needs to kill it !
                    LOGGER.error(e.getMessage());
                    closeViewersForThisElement(true);
                }
            }
            // The bar is closed when the refreshed count reaches the cached maximum. With a
            // maximum of 120, the 120th decompressed image stops the bar and applies the initial
            // phase and display. Integer values are compared with equals, not ==.
            if(getMaximumProgressModelValue().equals(numberRefreshedElement)) {
                stopProgressBar();
                allPhaseInitializedAction();
            }
        }
        return false;
    }

    /**
     * Computed once and then cached. A single-phase study uses the importer's first-resolution
     * image count; a multi-phase study uses all images of the study, for example 3 phases of 40
     * images give 120.
     */
    private Integer getMaximumProgressModelValue() {
        if(maximumProgressModelValue != null) {
            return maximumProgressModelValue;
        }
        if(!getDicomStudy().isMultiPhaseSerie()) {
            maximumProgressModelValue = voxelDataImporter.getFirstResolutionImageCount();
        } else {
            maximumProgressModelValue = getDicomStudy().getImages().size();
        }
        return maximumProgressModelValue;
    }

    /**
     * Removes every volume that still has images not yet imported, then initializes the remaining
     * phases. Throws when no volume is left, so the caller can close the viewer.
     */
    private void allImageTreatedAction() throws UnableToOpenInMPRException {
        List<VoxelDataSource> voxelDataSources = getNotImportedVoxel();
        Set<KeySerieSequencer> keyToRemove = new HashSet<>();
        for(KeySerieSequencer key : voxelDatas.keySet()) {
            VoxelDicomImage voxelDicomImage = voxelDatas.get(key);
            if(voxelDataSources.contains(voxelDicomImage.getVoxelData())) {
                keyToRemove.add(key);
            }
        }
        for(KeySerieSequencer key : keyToRemove) {
            voxelDatas.remove(key);
        }

        // An empty set here means every phase was incomplete, and nothing can be shown.
        if(voxelDatas.keySet().isEmpty()) {
            throw new UnableToOpenInMPRException("The selected series cannot be opened in M.P.R: The VoxelDatas is empty");
        }

        // Set even when nothing was removed, because it depends only on reaching this point.
        atLeastOneSerieRemoved = true;
        allPhaseInitializedAction();
    }

    private void stopProgressBar() {
        if (progressModel != null) {
            progressModel.stop();
            progressModel = null;
        }
    }

    /**
     * Volumes not fully transferred that have not finished their first import are forced through
     * first decompression so they can be displayed. Then the initial phase is selected, and any
     * matching display layout's CLUT, filtering kernel and color inversion are applied to every
     * slice.
     */
    private void allPhaseInitializedAction() {
        if(!isAllImagesTransferedForAllVoxel()) {
            for(VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                if(!voxelDicomImage.getVoxelData().areAllImagesTransfered()) {
                    if(!voxelDicomImage.getVoxelData().isFirstImportationFinished) {
                        voxelDicomImage.getVoxelData().onFirstDecompressionFinished();
                        onFirstDecompressionFinished(voxelDicomImage.getVoxelData());
                    }
                }
            }
        }
        // Must run after the forced first decompressions so the selected phase has usable data.
        changePhase(getInitialSequenceNumger().intValue());
        if(isMultiPhase()) {
            // For multi-phase series the text cache is switched to multi-phase mode and fed the
            // current phase's images; it gets null when there is no current image.
            sharedDisplayedTextCache.setMultiphaseSeries();
            VoxelDicomImage voxelDicomImage = voxelDatas.getCurrentVoxelDicomImage();
            sharedDisplayedTextCache.updateDicomImages(voxelDicomImage != null ? voxelDicomImage.getDicomImages() : null);
        }
        ImageWindowParam iwp
                = DisplayLayoutManager.getInstance().findAndApplyExistingDisplay(getDicomStudy(), false, ViewerType.VIEWER_UNKNOWN, null);
        if (iwp!=null) {
            applyNewClut(iwp.getClutName());
            applyFilteringKernel(iwp.getFilteringKernelName());
            for(MprImageWindowSlice slice : getMprImageSlices()) {
                slice.getCurrentDisplayedImage().getParameters().setColorInverted(iwp.isColorInverted());
            }
        }
    }

    public boolean isProcessing() {
		return isProcessing;
	}

	private boolean isAllImagesTransferedForAllVoxel() {
        for(VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
            if(!voxelDicomImage.getVoxelData().areAllImagesTransfered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first sequence whose first image header matches the display
     * layout's conditions, or 0 when none matches. Each sequence list must hold at least one
     * image.
     */
    private Integer getInitialSequenceNumger() {
        for(int i = 0 ; i < getAllDicomImages().size() ; i++) {
            List<dicomImage> images = getAllDicomImages().get(i);
            if(isInitialSequence(images.get(0).getDicomHeader())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * False when no display layout applies. Every condition must match, so an empty condition list
     * yields true. Integer.decode accepts hexadecimal tags written as "0x...".
     */
    private boolean isInitialSequence(dicomHeader header) {
        ImageWindowParam iwp
                = DisplayLayoutManager.getInstance().findAndApplyExistingDisplay(getDicomStudy(), false,
                ViewerType.VIEWER_UNKNOWN, null);
        if(iwp == null) {
            return false;
        }
        List<DisplayedSequenceCondition> conditions = iwp.getSelectedSequenceNumber();
        for(DisplayedSequenceCondition condition : conditions) {
            dicomTLV dicomTLV = header.findATLV(Integer.decode(condition.getTagDicomField()));
            // A missing tag counts as a mismatch. Values are compared as exact strings.
            if(dicomTLV==null || !dicomTLV.getValueAsString().equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean areAllPhasesInitialized() {
        // Counts initialized displayed images across all phases, not volumes.
        return getNumberInitialized() == getDicomStudy().getImages().size();
    }

    private boolean areAllImageTreated() {
        // For example, with 100 images, 70 initialized plus 30 not imported gives true.
        return getNumberNotImported().intValue() + getNumberInitialized().intValue() == getDicomStudy().getImages().size();
    }

    /**
     * Reads under the voxelDatas lock, like the other counters, so a concurrent removal cannot
     * change the map during iteration.
     */
    private List<VoxelDataSource> getNotImportedVoxel() {
        List<VoxelDataSource> voxelDataSources = new ArrayList<>();
        synchronized (voxelDatas) {
            for(VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                if(!voxelDicomImage.getVoxelData().getImagesNotYetImported().isEmpty()) {
                    voxelDataSources.add(voxelDicomImage.getVoxelData());
                }
            }
        }
        return voxelDataSources;
    }

    private Integer getNumberInitialized() {
        int nbInitialized = 0;
        synchronized (voxelDatas) {
            for(VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                for(VoxelDataSourceDisplayedImage displayedImage : voxelDicomImage.getVoxelData().getDisplayedImages()) {
                    if(displayedImage.isInitialized()) {
                        nbInitialized++;
                    }
                }
            }
        }
        return nbInitialized;
    }

    private Integer getNumberNotImported() {
        int nbNotImported = 0;
        synchronized (voxelDatas) {
            for (VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                nbNotImported += voxelDicomImage.getVoxelData().getImagesNotYetImported().size();
            }
        }
        return nbNotImported;
    }

    /**
     * Searches the main volumes before the fusion volumes, so an image present in both resolves to
     * the main key. Returns null when the image belongs to neither.
     */
    private KeySerieSequencer getKeySerieSequencer(dicomImage dicomImage) {
        synchronized (voxelDatas) {
            for (KeySerieSequencer key : voxelDatas.keySet()) {
                for (dicomImage currentDicomImage : voxelDatas.get(key).getDicomImages()) {
                    if (currentDicomImage.equals(dicomImage)) {
                        return key;
                    }
                }
            }
        }
        synchronized (fusionVoxelDatas) {
            for (KeySerieSequencer key : fusionVoxelDatas.keySet()) {
                for (dicomImage currentDicomImage : fusionVoxelDatas.get(key).getDicomImages()) {
                    if (currentDicomImage.equals(dicomImage)) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every path that ends the fusion fires a FusionFinishedEvent, whether fusion is refused,
     * initialization fails, or the first import completes.
     */
    @Override
    public void refreshFusion(DicomInstance instance, int refreshAction, int orientation, boolean deleteImage) {
        dicomImage image = (dicomImage) instance;
        if (canViewerPerformFusion) {
            // Fusion is initialized only while fewer than two studies are displayed; later images
            // reuse the existing fusion setup.
            if(getDisplayedStudies().size() < 2) {
                dicomStudy ds = image.getDicomStudy();
                ImageWindowParam param = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);
                DisplayedStudy disp = new DisplayedStudy(ds, param);
                canViewerPerformFusion = initializeFusion(disp);
                if (!canViewerPerformFusion) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                                "Sending FusionFinishedEvent for {} viewer #{}, fusion with a unique series",
                                getViewerType(), hashCode());
                    }
                    getEventProducer().fireEvent(new FusionFinishedEvent(this));
                    return;
                }
            }
            try {
                constructFusionVoxelDatas(image);
            } catch (Exception e) {
                // Construction errors are logged and the image is still handed to the fusion
                // importer.
                LOGGER.error(e.getMessage(), e);
            }
            String progressMessage = Language.translate("Fusion : decompressing images") + "...";
            onDicomImageDecompressed(fusionVoxelDataImporter, image.getDicomStudy(), image, progressMessage, null, deleteImage);
            // The progress bar is stopped and the SUV sphere repositioned only after the fusion
            // volume's first import.
            if (fusionVoxelData.isFirstImportationFinished()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "Sending FusionFinishedEvent for {} viewer #{}, fusion of #{} series done",
                            getViewerType(), hashCode(), getDisplayedStudies().size());
                }
                getEventProducer().fireEvent(new FusionFinishedEvent(this));
                updateSUVSpherePosition();
                stopProgressBar();
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sending FusionFinishedEvent for {} viewer #{}, fusion can't be performed",
                        getViewerType(), hashCode());
            }
            getEventProducer().fireEvent(new FusionFinishedEvent(this));
        }
    }

    /**
     * Each slice refreshes in the callback given to updateImageData, so the redraw follows the
     * data update.
     */
    private void updateFusionMatchParameters() {
        if (fusionVoxelDataImporter != null) {
            fusionVoxelDataImporter.updateFusionData();
        }
        List<? extends ImageSlice> imageSlices = getImageSlices();
        for(ImageSlice imageSlice : imageSlices) {
            final Runnable runnable;
            final MprImageWindowSlice mprImageWindowSlice = (MprImageWindowSlice) imageSlice;
            runnable = new Runnable() {
                @Override
                public void run() {
                    mprImageWindowSlice.refresh();

                }
            };
            mprImageWindowSlice.updateImageData(runnable);
        }
    }

    /**
     * Images still decompressing are ignored. The progress model is created once and only before
     * the first import ends. The refreshed counter goes up for every decompressed image, fusion
     * ones included.
     */
    private void onDicomImageDecompressed(VoxelDataImporter voxelDataImporter, dicomStudy dicomStudy, dicomImage dicomImg,
                                          String progressMessage, DMManager.DocumentLoadedCallback documentLoadedCallback, boolean deleteImage) {
        if (!dicomImg.isDecompressionFinished()) {
            return;
        }
        if ((progressModel == null) && !voxelDataImporter.isFirstImportationFinished()) {
            progressModel = new DefaultProgressModel();
            progressModel.setMinimum(0);
            progressModel.setMaximum(getMaximumProgressModelValue());
            progressModel.setValue(0);
            progressGlassPane.setProgressModel(progressModel);
            progressModel.setMessage(progressMessage);
        }
        // Forces parameter initialization only while no volume has reported any download progress.
        if (getTotalDownloadProgress() == 0) {
            dicomImg.getMax();
            dicomImg.forceInitializeParam(false);
        }

        dicomImg.setDim();
        // Keeps the count from before the increment.
        Integer numberRefreshedElement = this.numberRefreshedElement;
        this.numberRefreshedElement = this.numberRefreshedElement+1;
        boolean isFirstDecompressionFinished = voxelDataImporter.onImageDecompressed(dicomImg, deleteImage, getWorkspace());

        if (documentLoadedCallback instanceof MprDocumentLoadedCallback) {
            ((MprDocumentLoadedCallback) documentLoadedCallback).onDicomImageDecompressed(this, dicomStudy, dicomImg);
        }

        if (progressModel != null) {
            // A canceled bar sets the viewer state to (1, 2) but does not stop the import.
            if (progressModel.isCanceled()) {
                setState(1, 2);
            }
            // Progress shows initialized displayed images, not the refreshed counter.
            progressModel.setValue(getNumberInitialized());
        }

        if (isFirstDecompressionFinished) {
            // First-decompression handling runs once per VoxelData, even if the importer reports
            // it again.
            if (!firstDecompressionFinishedTreated.contains(voxelDataImporter.getVoxelData())) {
                firstDecompressionFinishedTreated.add(voxelDataImporter.getVoxelData());
                if (progressModel != null) {
                    progressModel.setMessage(Language.translate("Processing") + "...");
                }
                onFirstDecompressionFinished(voxelDataImporter.getVoxelData());

                // Copies the last clicked slice's contrast into the current phase so it survives
                // phase changes.
                if (getLastClickedImageSlice() != null) {
                    voxelDatas.getCurrentVoxelDicomImage().
                            setContrasteAndLuminance(
                                    getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().getContrasteAndLuminance());
                }

                if (documentLoadedCallback instanceof MprDocumentLoadedCallback) {
                    ((MprDocumentLoadedCallback) documentLoadedCallback).onFirstDecompressionFinished(this, dicomStudy);
                }
            }
        }
    }

    /**
     * Returns 0 before the volumes exist; the sum covers main volumes only.
     */
    private int getTotalDownloadProgress() {
        if (voxelDatas==null) {
            return 0;
        }
        int total = 0;
        synchronized (voxelDatas) {
            for (KeySerieSequencer key : voxelDatas.keySet()) {
                total += voxelDatas.get(key).getVoxelData().getDownloadProgress();
            }
        }
        return total;
    }

    public void onFirstDecompressionFinished(VoxelData data) {
        // Slice-dependent setup is skipped for studies without slices. The info line, progress
        // state and focus request still run.
        if (data.getDicomStudy().getNbSlices()>0) {

            // The gantry tilt check runs only when position and orientation data are present and
            // the workspace has no native layout.
            if (!getWorkspace().containsNative() && !checkAndWarnIfNoImagePositionOrOrientation(currentVoxelData)) {
                checkAndWarnIfGantryTilt(currentVoxelData);
            }

            data.computePixelSpacing();

            // Focus bounds, default configuration and contrast are set up only for the volume
            // currently shown.
            if ((data==getCurrentVoxelData())) {
                VoxelPosition3D initialPosition = null;
                if (focusPointManagers != null) {
                    VoxelPosition3D bounds = data.getBounds();
                    initialPosition = new VoxelPosition3D(0.0, 0.0, 0.0);
                    // The focus point may move from the origin up to the volume bounds.
                    focusPointManagers.get("main").setBounds(initialPosition,
                            new VoxelPosition3D(bounds.getX(), bounds.getY(), bounds.getZ()));
                }
                getWorkspace().onFirstDecompressionFinished();

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            "FirstDecompressionFinished with {} slices, setting 3D viewer #{} to initialPosition {}",
                            data.getDicomStudy().getNbSlices(), hashCode(),
                            (initialPosition != null ? initialPosition : "Not yet defined"));
                }

                setDefaultConfiguration();

                dicomHeader dicomHeader;
                // Falls back to the first image of the current phase when no displayed image
                // exists.
                if(getCurrentVoxelData().getOneDisplayedImage() == null) {
                    dicomHeader = voxelDatas.getCurrentVoxelDicomImage().getDicomImages().get(0).getDicomHeader();
                } else {
                    dicomHeader = getCurrentVoxelData().getOneDisplayedImage().getDicomHeader();
                }

                // Window Center (0028,1050) and Window Width (0028,1051)
                dicomTLV centerTLV = dicomHeader.getTLV(0x281050);
                dicomTLV widthTLV = dicomHeader.getTLV(0x281051);
                // A zero-length window center or width means the header gives no window, so auto
                // contrast is computed later on the event thread.
                if(centerTLV.getLength() == 0 || widthTLV.getLength() == 0) {
                    try {
                        LOGGER.error("MprImageWindow : doAutoContrast : Hack mode - This should not occur in prod !");
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // no window values in the header: compute the contrast from the current image
                            doImgProcAutoContrast(null, false);
                            if (getLastClickedImageSlice() != null) {
                                voxelDatas.getCurrentVoxelDicomImage().
                                        setContrasteAndLuminance(
                                                getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().getContrasteAndLuminance());
                            }
                        }
                    });
                }

                // Clears the default window parameters so they are rebuilt from the loaded volume.
                defaultWindowParam = null;
                Viewer2DComparator.notifyFirstResolutionAvailable(getDicomStudy());
                // Auto contrast also runs when the viewer is visible and its parameters ask for
                // it.
                if (isVisible() && getImageWindowParam().getAutoContrast()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            doImgProcAutoContrast(null, false);
                            if (getLastClickedImageSlice() != null) {
                                voxelDatas.getCurrentVoxelDicomImage().
                                        setContrasteAndLuminance(
                                                getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().getContrasteAndLuminance());
                            }
                        }
                    });
                }
            }
        }
        setInfoLine(null);
        setProgressState(0, 2);
        // Dynamic controls are enabled only for multi-phase volumes.
        if (voxelDatas.isMultiPhases()) {
            getWorkspace().getControlPanel().setDynamicEnabled(true);
        }
        if (data == voxelDataImporter) {
            initFocusPointListener();
            initAxeListeners();
        }

        // Focus is requested later on the event thread, after the layout changes above.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getMainPanel() != null) {
                    getMainPanel().requestFocusInWindow();
                }
            }
        });

        // With fusion studies present, CT and fusion slices take the first displayed study's best
        // display, and every slice's zoom is reset.
        if (!getDisplayedStudies().isEmpty()) {
            for (MprImageWindowSlice mprSlice : getWorkspace().getMprImageWindowSlices()) {
            	if(mprSlice.getFusionVoxelDataSourceToUse() == MprImageWindowSlice.FusionVoxelDataSourceToUse.CT ||
            			mprSlice.getFusionVoxelDataSourceToUse() == MprImageWindowSlice.FusionVoxelDataSourceToUse.FUSION) {
            		mprSlice.updateWithBestDisplay(getDisplayedStudies().get(0).getDicomStudy());
            	}
                mprSlice.getParam().resetZoom();
                mprSlice.setZoomFactor();
            }
        }
    }

    public class UnableToOpenInMPRException extends Exception {
        public UnableToOpenInMPRException(String message) {
            super(message);
        }
    }
}
