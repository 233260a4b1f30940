package telvetro.om.image.mpr;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.slf4j.Logger;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.RegroupmentActionGroup;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.ViewerWithFusion;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerWithSUV;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MousePointer;
import lorratec.om.image.RefLineManager;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.events.CubicVoxelChangedEvent;
import lorratec.om.image.irm.VoxelDicomImages;
import lorratec.om.image.layer.quicktext.CustomSequenceLabelManagerDialog;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;
import telvetro.om.image.mpr.actions.MprChangeMainViewAction;
import telvetro.om.image.mpr.events.AxesEvent;
import telvetro.om.image.mpr.events.PixelSizeEvent;
import telvetro.om.image.mpr.export.MprExportManager;
import telvetro.om.image.mpr.propagationStrategy.MprWindowPropagationStrategy;
import telvetro.om.image.mpr.util.MprConstants;
import telvetro.om.image.mpr.volumeDetection.MprVolumeDetectionManager;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;
import telvetro.vtk.VtkConnectionProblemEvent;

public class MprImageWindow extends ImageSliceViewer
        implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV,
                IDownloadStrategyFactory, ViewerWithBookmarks,
                dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {

    public class UnableToOpenInMPRException extends Exception {
        public UnableToOpenInMPRException(String s) {
            super(s);
        }
    }

    private static class StudyParams {
        private dicomStudy ds;
        private ImageWindowParam params;

        public StudyParams(dicomStudy ds, ImageWindowParam params) {
            this.ds = ds;
            this.params = params;
        }

        public dicomStudy getDicomStudy() {
            return ds;
        }

        public ImageWindowParam getParams() {
            return params;
        }
    }

    protected static final Logger        MPR_LOGGER               = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
    
    
    private static final String MPR_CANT_OPEN_MSG = "The selected series cannot be opened in M.P.R: ";

    public static final String FPM_MAIN = "main";
    public static final String FPM_EXPORT = "export";

    private static final double ORIENTATION_ERROR_MARGIN = 0.005;

    private MprImageWindowParam mprImageWindowParam;
    private MprImageWindowParam defaultWindowParam;

    private Map<String, List<StudyParams>> specificSliceParam = new HashMap<String, List<StudyParams>>();

    /**
     * Actions de la classe
     */
    private MprImageWindowActions actions;

    /**
     * ImageSlice container panel
     */
    private JPanel imageSliceContainerPanel = new JPanel();

    private JPanel toolbarsPanel = new JPanel();

    private VoxelDataImporter  voxelDataImporter;
    private VoxelData          currentVoxelData;
    private VoxelDicomImages   voxelDatas;
    private VoxelDicomImages   fusionVoxelDatas;
    private VoxelDataImporter  fusionVoxelDataImporter;
    private VoxelData          fusionVoxelData;

    private MprWorkSpacesManager workSpacesManager;

    private MprBookmarkHistory bookmarkHistory;

    private ProgressModel progressModel;

    private Map<String, MprFocusPointManager> focusPointManagers = new TreeMap<String, MprFocusPointManager>();
    private MprPixelSizeManager currentPixelSizeManager;
    private MprPixelSizeManager fusionPixelSizeManager;

    private MprExportManager  exportFactory;

    private ActionList.KeyboardAcceleratorManager acceleratorManager;

    private final DisplayedStudyList mprReconstructionDisplayedStudies = new DisplayedStudyList();

    private PatientPosition3D defaultOpeningPatientPosition;

    private boolean isAxeRotating;

    private boolean xyzDisplayAdded;

    private JMenuBar menuBar;

    private String workspaceId;

    private boolean isProcessing;

    private boolean serieAlreadyLoaded;

    private boolean atLeastOneSerieRemoved;

    private Integer maximumProgressModelValue;

    private Integer numberRefreshedElement = 0;

    private IEventListener mprWindowParamsListener = new IEventListener() {
        public void eventReceived(Event event) {
            onMprWindowParamsChanged(event);
        }
    };

    /**
     * Wrapped in a WeakEventListener because the dialog's event producer is static and would
     * otherwise keep this window alive.
     */
    private IEventListener customSequenceLabelManagerDialogListener = new WeakEventListener(new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            addActions();
            updateMenus();

            if (mainToolbar != null) {
                mainToolbar.updateActions();
            }
        }
    });

    private MprWindowPropagationStrategy mprWindowPropagationStrategy;

    private List<VoxelData> firstDecompressionFinishedTreated = new ArrayList<VoxelData>();

    private IEventListener pixelSizeManagerListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof PixelSizeEvent) {
                getEventProducer().fireEvent(new CubicVoxelChangedEvent(MprImageWindow.this));
            }
        }
    };

    /**
     * Met à jour la synchro quand les axes d'une slice changent, puis la propage
     */
    private IEventListener axesEventListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof AxesEvent) {
                MprImageWindowSlice panel = (MprImageWindowSlice) event.getSource();
                PatientAxes patientAxes = panel.getPatientAxes();
                PatientAxes synchroAxes = synchro.getPatientAxes(panel.getMprId());
                boolean adjusting = ((AxesEvent) event).isAdjusting();

                // Synchro is updated and propagated only when the axes really change (approximate
                // compare) or the adjusting flag flips, so repeated identical events do nothing.
                if ((synchroAxes == null) || !synchroAxes.equalsApprox(patientAxes)
                        || (adjusting != synchro.isAdjusting())) {
                    synchro.updateFrom(panel.getMprId(), patientAxes, adjusting);
                    propagateSynchronization(panel);
                }
            }
        }
    };

    /**
     * Constructeur
     */
    public MprImageWindow() {
        super();
        typeOfViewer = ViewerType.VIEWER_3D;
        initializeDisplayedTextCache();
        synchro.to3DMode();

        volumeDetectionManager = new MprVolumeDetectionManager(this);
        mprWindowPropagationStrategy = new MprWindowPropagationStrategy(this);
    }

    /**
     * Constructeur d'une fenêtre factice
     * 
     * @param isFake
     */
    public MprImageWindow(boolean isFake) {
        super();
        typeOfViewer = ViewerType.VIEWER_3D;
        initializeDisplayedTextCache();
        synchro.to3DMode();
        setFake(isFake);

        volumeDetectionManager = new MprVolumeDetectionManager(this);
        mprWindowPropagationStrategy = new MprWindowPropagationStrategy(this);
    }

    /**
     * 
     * @param displayedStudies
     * @param autoShow
     * @param serieAlreadyLoaded
     * @throws UnableToOpenInMPRException
     */
    public MprImageWindow(DisplayedStudyList displayedStudies, boolean autoShow,
            boolean serieAlreadyLoaded) throws UnableToOpenInMPRException {
        // The layout of the first displayed study is passed where the other constructor expects
        // the workspace id; the list must not be empty.
        this(displayedStudies, autoShow, null, null, displayedStudies.get(0).getImageWindowParam()
                .getViewerLayout(), null, null);
        this.serieAlreadyLoaded = serieAlreadyLoaded;
    }

    /**
     * Constructeur
     *
     * @param displayedStudies
     * @param autoShow
     * @param dataSource
     * @param fusionDataSource
     * @param workspaceId
     * @param pixelSizeManagerArg
     * @param focusPointManagerArg
     * @throws UnableToOpenInMPRException
     */
    public MprImageWindow(DisplayedStudyList displayedStudies, boolean autoShow,
            VoxelData dataSource, VoxelData fusionDataSource, String workspaceId,
            MprPixelSizeManager pixelSizeManagerArg,
            MprFocusPointManager focusPointManagerArg) throws UnableToOpenInMPRException {
        super(displayedStudies, autoShow);
        // Put the synchro in 3D mode
        synchro.to3DMode();

        volumeDetectionManager = new MprVolumeDetectionManager(this);

        // Sharing settings are read from the first study's window parameters before any slice is
        // built.
        setSharedContrast(getImageWindowParam().getShareCB());
        setSharedZoom(getImageWindowParam().getShareZoom());
        setSharedHistory(getImageWindowParam().getShareHistory());

        voxelDatas = new VoxelDicomImages(this);
        fusionVoxelDatas = new VoxelDicomImages(this);

        leftActionForManualCorregistrationManager = new ActionFusionMprImageMover();

        try {
            typeOfViewer = ViewerType.VIEWER_3D;
            initializeDisplayedTextCache();

            this.workspaceId = workspaceId;

            // Load the focus point managers
            focusPointManagers.put(FPM_MAIN, focusPointManagerArg != null ? focusPointManagerArg
                    : new MprFocusPointManager(FPM_MAIN));
            focusPointManagers.put(FPM_EXPORT, new MprFocusPointManager(FPM_EXPORT));

            // Configure the pixel size manager
            currentPixelSizeManager = pixelSizeManagerArg != null ? pixelSizeManagerArg
                    : new MprPixelSizeManager();
            currentPixelSizeManager.addEventListener(new WeakEventListener(pixelSizeManagerListener));
            // Pixel size manager of the fusion
            fusionPixelSizeManager = new MprPixelSizeManager();

            // Initialize the actions
            addActions();

            // Load the voxelData
            boolean isDataSourceReused = dataSource != null;

            // Reusing a data source means its images were imported by another window, so
            // decompression is marked finished up front and the transfer thread below is skipped.
            if (isDataSourceReused) {
                setDecompressionFinished();
            }

            IEventListener connexionProblemListener = new IEventListener() {
                @Override
                public void eventReceived(Event event) {
                    if (event instanceof VtkConnectionProblemEvent) {
                        onVtkConnectionProblem(((VtkConnectionProblemEvent) event).getException());
                    }
                }
            };

            if (dataSource != null) {
                currentVoxelData = dataSource;
                voxelDataImporter = (VoxelDataSource) dataSource;
            } else {
                VoxelDataSource voxelDataSource = new VoxelDataSource(getDicomStudy(), null);

                // Sans image utilisable on ferme la fenêtre
                if (voxelDataSource.getDisplayedImagesCount() == 0) {
                    closeViewersForThisElement(true);
                    throw new UnableToOpenInMPRException(
                            "The selected series cannot be opened in M.P.R: All potential usable images have"
                                    + " been removed (probably only scouts in the series).");
                }

                currentVoxelData = voxelDataSource;
                voxelDataImporter = voxelDataSource;
            }

            // Each window takes a reference on both voxel containers and both voxel data objects;
            // the fusion side is referenced even when it is only the placeholder source built
            // without a study.
            voxelDatas.incrementReferenceCount();
            currentVoxelData.getEventProducer().addEventListener(connexionProblemListener);
            // If no fusion we take a fake fusion voxel data
            if (fusionDataSource != null) {
                fusionVoxelData = fusionDataSource;
            } else {
                VoxelDataSource fusionVoxelDataSource = new VoxelDataSource(null,
                        currentVoxelData.getProcessingServer());

                fusionVoxelData = fusionVoxelDataSource;
                fusionVoxelDataImporter = fusionVoxelDataSource;
            }
            fusionVoxelDatas.incrementReferenceCount();
            fusionVoxelData.getEventProducer().addEventListener(connexionProblemListener);
            currentVoxelData.incrementReferenceCount();
            fusionVoxelData.incrementReferenceCount();

            // Le voxelData utilise le pixel size manager courant
            if (!currentPixelSizeManager.equals(currentVoxelData.getPixelSizeManager())) {
                currentVoxelData.setPixelSizeManager(currentPixelSizeManager);
            }

            // Create the graphic parts
            basicGraphicalConstructor();

            // Create the export factory
            exportFactory = new MprExportManager();

            // Create the workspace
            createWorkspace(workspaceId);
            // The propagation strategy set in the constructor is replaced by the one of the
            // workspace just created, so createWorkspace must run first.
            mprWindowPropagationStrategy = workSpacesManager.getCurrentWorkspace()
                    .getPropagationStrategy(this);

            // Create the bookmarkHistory
            bookmarkHistory = new MprBookmarkHistory(this);
            actions.addActions(bookmarkHistory.getActions());

            MprChangeMainViewAction axialAction = new MprChangeMainViewAction(this, "Main",
                    "Axial-R", MprConstants.MprViewOrientation.AXIAL);
            actions.addAction(axialAction);

            MprChangeMainViewAction coronalAction = new MprChangeMainViewAction(this, "Main",
                    "Coronal-R", MprConstants.MprViewOrientation.CORONAL);
            actions.addAction(coronalAction);

            MprChangeMainViewAction sagittalAction = new MprChangeMainViewAction(this, "Main",
                    "Sagittal-R", MprConstants.MprViewOrientation.SAGITTAL);
            actions.addAction(sagittalAction);

            RegroupmentActionGroup changeMainViewGroup = new RegroupmentActionGroup(
                    "changeMainViewGroup", Language.translate("Switch main view"), this);
            actions.addAction(changeMainViewGroup);

            changeMainViewGroup.addAction(axialAction);
            changeMainViewGroup.addAction(coronalAction);
            changeMainViewGroup.addAction(sagittalAction);

            // create the menus
            actions.addCustomAccelerators();
            menuConstructor();

            setApplicationDomain(getImageWindowParam().getToolsApplicationDomain());
            toolbarConstructor();

            final List<dicomImage> dicomImages = getDicomStudy().data;

            // Ask for a transfer thread
            if (!isDataSourceReused && (dicomImages != null) && VectorUtilities.atLeastOne(dicomImages, new Condition<dicomImage>() {

                @Override
                public boolean test(dicomImage di) {
                    return di.getState() == 0;
                }
            })) {
                Thread transferThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (serieAlreadyLoaded) {

                                // On parcourt les images du VoxelData
                                ArrayList<VoxelDataSourceDisplayedImage> displayedImages = currentVoxelData
                                        .getDisplayedImages();

                                for (int i = 0; i < displayedImages.size(); i++) {
                                    // Displayed images can be a subset of the study, so the study
                                    // position is looked up instead of using i as the index into
                                    // the study data.
                                    int sliceIndex = displayedImages.get(i).getStudyImagePosition();

                                    dicomImage di = dicomImages.get(sliceIndex);

                                    if ((di != null) && (di.getState() == 0)) {
                                        WindowSpy.RefreshInfo refreshInfo = new dicomWindowSpy.BasicRefreshInfo(
                                                sliceIndex);
                                        // Progress is the position in the displayed images, not
                                        // the study index: with 50 displayed images, the 10th (i =
                                        // 9) reports 9 * 100 / 50 = 18.
                                        refresh(refreshInfo, sliceIndex * 100 / displayedImages.size(), false);
                                    }
                                }

                                setDecompressionFinished();
                            }

                            if (displayedStudies.size() > 1) {

                                DisplayedStudy fusionDisplayedStudy = displayedStudies.get(1);

                                // An RTDOSE second study is never imported into the fusion voxel
                                // data; the thread returns without touching the fusion importer.
                                if ("RTDOSE".equalsIgnoreCase(fusionDisplayedStudy.getDicomStudy()
                                        .getModality())) {
                                    return;
                                }

                                // On importe manuellement les images de fusion dans le voxel data
                                // de la fusion
                                List<dicomImage> slicesToTransfer = new ArrayList<dicomImage>();

                                for (int sliceIndex = 0; sliceIndex < fusionDisplayedStudy
                                        .getDicomStudy().getNbSlices(); sliceIndex++) {
                                    // If displayed study is null
                                    if ((fusionDisplayedStudy.getDicomStudy() == null)
                                            || (fusionDisplayedStudy.getDicomStudy().data == null)) {
                                        return;
                                    }
                                    dicomImage di = fusionDisplayedStudy.getDicomStudy().data
                                            .get(sliceIndex);

                                    if ((di != null)
                                            && (di.getState() == 0)) {
                                        slicesToTransfer.add(di);
                                        /*
                                         * On crée les objets VoxelData de la fusion
                                         */
                                        try {
                                            constructFusionVoxelDatas(di);
                                        } catch (Exception e) {
                                            // ignored: the slice is still transferred
                                        }
                                    }
                                }

                                // The fusion is initialized only if at least one slice is in state
                                // 0, and before any slice is handed to the fusion importer.
                                if (!slicesToTransfer.isEmpty()) {
                                    initializeFusion(fusionDisplayedStudy);

                                    for (dicomImage di : slicesToTransfer) {
                                        fusionVoxelDataImporter.onImageDecompressed(di, false,
                                                getWorkspace());
                                    }
                                }

                                // Si le premier voxélisation de la fusion est terminé nous
                                // appelons la suite
                                if ((fusionVoxelData != null)
                                        && (fusionVoxelData.isFirstImportationFinished())) {
                                    onFirstDecompressionFinished(fusionVoxelData);
                                    onFirstFusionDecompressionFinished();
                                }
                            }
                        } catch (RuntimeException exception) {
                            LOGGER.error(exception.getMessage(), exception);
                        }
                    }
                };
                // Le thread est démarré depuis le thread Swing

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        transferThread.start();
                    }
                });
            }

            // If the first import is already done, the follow-up is run now; pixel spacing is
            // computed only for a data source created by this window.
            if (currentVoxelData.isFirstImportationFinished()) {
                onFirstDecompressionFinished(currentVoxelData);
                if (!isDataSourceReused) {
                    getCurrentVoxelData().computePixelSpacing();
                }
            }

            // With a fusion study
            if (displayedStudies.size() >= 2) {
                onFusionDecompressionFinished(fusionVoxelData);
            }

            // Update the enabled state of the actions
            actions.reevaluateEnabledActions();

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeiconified(WindowEvent e) {
                    for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
                        windowPositionListener.onWindowPositionned(MprImageWindow.this);
                    }
                }

                @Override
                public void windowIconified(WindowEvent e) {
                    for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
                        windowPositionListener.onWindowPositionned(MprImageWindow.this);
                    }
                }
            });
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    getImageWindowParam().updateFromWindowBounds(getBounds());
                    getImageWindowParam().setAlreadyDisplay(true);

                    for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
                        windowPositionListener.onWindowPositionned(MprImageWindow.this);
                    }
                }

                @Override
                public void componentMoved(ComponentEvent e) {
                    getImageWindowParam().updateFromWindowBounds(getBounds());
                    getImageWindowParam().setAlreadyDisplay(true);

                    for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
                        windowPositionListener.onWindowPositionned(MprImageWindow.this);
                    }
                }
            });

            if (getJMenuBar() != null) {
                InputMap inputMap = SwingUtilities.getUIInputMap(getJMenuBar(),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);

                if (inputMap != null) {
                    // F10 is removed from the menu bar's focused-window input map so it no longer
                    // triggers the menu and stays free for other bindings.
                    inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
                }
            }

            acceleratorManager = actions.getKeyboardAcceleratorManager(getRootPane());

            // Automatic bookmarks
            new MprAutoBookmark(this);

            getDisplayedStudies().getEventProducer().addEventListener(new IEventListener() {
                @Override
                public void eventReceived(Event event) {
                    if (((event instanceof DisplayedStudyList.NewDisplayedStudyEvent) || (event instanceof DisplayedStudyList.RemovedDisplayedStudyEvent)) && !getDisplayedStudies().isEmpty()) {
                        updateMenus();
                    }
                }
            });

            CustomSequenceLabelManagerDialog.getEventProducer().addEventListener(
                    customSequenceLabelManagerDialogListener);

            getFocusPointManager().addEventListener(new IEventListener() {
                @Override
                public void eventReceived(Event event) {
                    updateSUVSpherePosition();
                }
            });
        } catch (RuntimeException exception) {
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } catch (RemoteException exception) {
            onVtkConnectionProblem(exception);
            throw new RuntimeException(exception.getMessage());
        }

        // Auto show if required
        if (autoShowImageWindow) {
            setVisible(true);
        }
        if (mprImageWindowParam != null) {
            mprImageWindowParam.getEventProducer().addEventListener(mprWindowParamsListener);
        }

        // On donne le focus aux slices.
        final Runnable setFocusOnImageSlicesTask = new Runnable() {
            @Override
            public void run() {
                if (getWorkspace() == null) {
                    return;
                }

                List<? extends MprImageWindowSlice> panels = getWorkspace().getPanels();
                if ((panels != null) && !panels.isEmpty()) {
                    panels.get(0).requestFocusInWindow();
                    // Tab traversal is disabled on that panel so the window can handle Tab itself.
                    panels.get(0).setFocusTraversalKeysEnabled(false); // On va gérer le focus Tab.
                }
            }
        };
        // Deferred until pending Swing events run, so the panels exist and the window may already
        // be visible.
        SwingUtilities.invokeLater(setFocusOnImageSlicesTask);

        // Quand la fenêtre reprend le focus, on remet le focus sur le premier slice
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setFocusOnImageSlicesTask.run();
            }
        });

        // Quand la fenêtre est réactivée, on remet le focus sur le premier slice.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                setFocusOnImageSlicesTask.run();
            }
        });
    }

    @Override
    public boolean isRefLinesEnabled() {
        // Reference lines are off when no slice has been clicked yet.
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            return false;
        }
        return isImageSliceNative(slice);
    }

    /**
     * A slice is native when its reslice plane matches the acquisition plane of the current voxel
     * data; reference lines are shown only then.
     */
    public boolean isImageSliceNative(MprImageWindowSlice imageSlice) {
        VoxelResliceAxes voxelResliceAxes = imageSlice.getVoxelResliceAxes();
        VoxelData voxelDataSource = getCurrentVoxelData();

        PatientOrientation patientOrientation = voxelDataSource.getPatientOrientation();
        return patientOrientation.isSamePlaneAsResliceAxes(voxelResliceAxes);
    }

    /**
     * Phases wrap around: with 4 phases, going back from 0 gives 3 and going forward from 3 gives
     * 0.
     */
    public void changePhase(boolean next) {
        int newPhase;

        if (next) {
            newPhase = voxelDatas.getCurrentIndex() + 1;
        } else {
            newPhase = voxelDatas.getCurrentIndex() - 1;
        }
        if (newPhase < 0) {
            newPhase = voxelDatas.size() - 1;
        } else if (newPhase >= voxelDatas.size()) {
            newPhase = 0;
        }

        changePhase(newPhase);
    }

}
