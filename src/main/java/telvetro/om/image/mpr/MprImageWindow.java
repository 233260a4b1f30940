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
import lorratec.awt.ViewerMPRComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.irm.VoxelDicomImage;
import lorratec.om.image.sliceParam;
import lorratec.util.DicomUtilities;
import lorratec.util.geometry.VoxelPosition3D;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import lorratec.awt.AbstractFrame;
import lorratec.awt.JToolBarWrapper;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.WindowMenu;
import lorratec.awt.actions.Action;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmr.actions.HelpAction;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.AbstractButtonExtension;
import lorratec.extention.ExtensionManager;
import lorratec.extention.ViewerMenuExtension;
import lorratec.measure.tmr.actions.LoadMeasureManagementAction;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.gui.messages.MessagesStatusBarIcon;
import lorratec.notes.tmr.gui.notes.NotesStatusBarIcon;
import lorratec.om.image.ComparisonStatusBarComponent;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.MprTADStatusBarComponent;
import lorratec.om.image.StatusBarIcon;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.displayedtexts.ReportStatusStatusBarIcon;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.previewer.PreviewFrameStatusBarIcon;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.userdisplaypreset.UserDisplayPresetWindowParam;
import telvetro.om.image.mpr.events.ImageWindowParamEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.vrt.VrtImageSlice;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.WorkspaceWithVrt;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;
import java.util.HashSet;
import java.util.Set;
import lorratec.awt.Viewer2DComparator;
import lorratec.entity.tmr.DMManager;
import lorratec.om.dm;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.display.specific4d.DisplayedSequenceCondition;
import lorratec.util.DefaultProgressModel;
import telvetro.om.image.mpr.workspaces.generic.layouts.BasicWorkspaces;
import java.awt.Point;
import javax.swing.JRootPane;
import lorratec.db.Patient;
import lorratec.om.image.actors.WarningActor;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.util.LorratecDialog;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.ScreenPoint;
import telvetro.om.image.mpr.events.FocusPointEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import lorratec.db.basicElHeader;
import lorratec.om.Viewer;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.IImageWindowPrintProvider;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.LorratecPrintJob;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.previewer.Preview;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.SpacePosition3D;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithFixedAxes;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanelOtherThanCurrentPanel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.SUVDataModel;
import java.io.File;
import java.util.Arrays;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import lorratec.awt.SwingWorker;
import lorratec.awt.actions.ToggleAction;
import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.om.image.ActionImage3DPointer;
import lorratec.om.image.ActionImageSUVPointer;
import lorratec.om.image.action.slice.impl.ImageWindowMouseAction;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.MathTools;
import lorratec.util.StringUtilities;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithMaximizableSlices;
import lorratec.db.DocMM;
import lorratec.momo.IDownloadStrategy;
import lorratec.net.ViewerURL;
import lorratec.om.MultiPhaseNavigation;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.irm.BasicKeySerieGenerator;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import telvetro.om.image.displayedtexts.DisplayedTextXYZMpr;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.Offset;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.displayedtexts.DisplayedTextNbrOfImages;
import lorratec.om.image.displayedtexts.mammo.DisplayedTextIndex;
import lorratec.om.image.userdisplaypreset.UserDisplayPreset;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.geometry.Matrix;
import telvetro.om.image.mpr.export.MprExportParam;

/**
 * 3D viewer frame (typeOfViewer is set to VIEWER_3D in every constructor) that adds orthogonal
 * pointing, fusion, SUV, bookmarks, a download strategy, a decompression queue size and reference
 * line presentation to the inherited slice viewer behaviour.
 */
public class MprImageWindow extends ImageSliceViewer
        implements MousePointer.OrthoPointerWindow, ViewerWithFusion, ImageSliceViewerWithSUV,
                IDownloadStrategyFactory, ViewerWithBookmarks,
                dicomWindowSpy.MaximumDecompressionQueueSizeViewer, RefLineManager.RefLinePresenter {

    /**
     * Thrown while opening when the series cannot be reformatted, for example when no displayed
     * image is left or the transfer syntax is refused; it is an inner, non-static class, so
     * creating it needs an enclosing MprImageWindow, which every throw site in this class has.
     */
    public class UnableToOpenInMPRException extends Exception {
        public UnableToOpenInMPRException(String message) {
            super(message);
        }
    }

    /**
     * Pairs a study with the display parameters that should be reapplied to one slice for that
     * study; instances live in specificSliceParam and are replayed by restoreThisViewer.
     */
    private static class StudyParams {

		/**
		 * L'étude à laquelle correspondent les paramètres de l'attribut {@code params}
		 */
		private dicomStudy ds;
        /**
         * Parameters applied through applySpecificParameterOnSlice when the viewer is restored;
         * the reference is stored as given, with no copy.
         */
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

    /**
     * Dedicated category logger used for trace output about phases and reslice axes, separate from
     * the inherited LOGGER used elsewhere in this class.
     */
    protected static final Logger        MPR_LOGGER               = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
    
    
    private static final String MPR_CANT_OPEN_MSG = "The selected series cannot be opened in M.P.R: ";

    /**
     * Key of the focus point manager that follows user navigation; much of the class uses the
     * literal "main" instead of this constant, so both must stay equal.
     */
    public static final String FPM_MAIN = "main";
    /**
     * Key of the second focus point manager, created fresh by the full constructor; setParam and
     * setAndAjustFocusPoint update it together with the main one.
     */
    public static final String FPM_EXPORT = "export";

    private static final double ORIENTATION_ERROR_MARGIN = 0.005;

	/**
	 * Paramètre complet de la fenêtre MPR
	 */
	private MprImageWindowParam mprImageWindowParam;

    // Default windowParam used for the MPR
    private MprImageWindowParam defaultWindowParam;

    /**
     * Per-slice extra parameters keyed by the slice's mprId; addSpecificParamsForSlice stores at
     * most one entry per study in each list, and restoreThisViewer reapplies every entry after the
     * default configuration has been restored.
     */
    private Map<String, List<StudyParams>> specificSliceParam = new HashMap<String, List<StudyParams>>();

    /* actions specific to the MprImageWindow itself (plus the ones from the workspace) */
    private MprImageWindowActions actions;
    /*----------------------------------
     | Composants Swing
     ----------------------------------*/
    private JPanel imageSliceContainerPanel = new JPanel();

    /**
     * Holds the main toolbar on the West side of the content pane; shown only when the window
     * parameter asks for a toolbar and the single shared toolbar is disabled.
     */
    private JPanel toolbarsPanel = new JPanel();

    /* voxel data of the current phase and voxel datas of every phase */
    private VoxelDataImporter voxelDataImporter;

	/**
	 * Actuellement affiché au premier plan
	 */
	private VoxelData currentVoxelData;
    // The voxel data this window took a reference on; currentVoxelData follows the phase
    private VoxelData          referencedVoxelData;
    /**
     * One VoxelDicomImage per phase, keyed by KeySerieSequencer; code that reads or changes the
     * phases synchronizes on this object because images are added from the decompression and
     * transfer threads while the EDT switches phases.
     */
    private VoxelDicomImages   voxelDatas;

    // Data for the fusion volume
    private VoxelDicomImages fusionVoxelDatas;
    /**
     * Only set when the constructor had to create its own empty fusion source, that is when no
     * fusion data source was passed; the fusion import paths use it to feed decompressed fusion
     * images.
     */
    private VoxelDataImporter  fusionVoxelDataImporter;
    /**
     * Fusion volume, either the one passed in (shared with another window) or an empty source on
     * the same processing server; it is never null after the full constructor, which lets
     * getDicomStudy() == null mark fusion as not yet initialised.
     */
    private VoxelData          fusionVoxelData;

	/**
	 * Gestionnaire des différents espaces de travail
	 */
	private MprWorkSpacesManager workSpacesManager;

    /**
     * Created once the workspace exists, because the history records workspace state; its actions
     * are merged into this window's action list.
     */
    private MprBookmarkHistory bookmarkHistory;

    /**
     * Created lazily by onDicomImageDecompressed on the first image of a volume that has not
     * finished its first import, and set back to null by stopProgressBar so the next import
     * creates a new one.
     */
    private ProgressModel progressModel;

    /**
     * Sorted map holding exactly the "main" and "export" managers after the full constructor;
     * cleared in cleanMemory, after which getFocusPointManager returns null.
     */
    private Map<String, MprFocusPointManager> focusPointManagers = new TreeMap<String, MprFocusPointManager>();

    /* pixel size manager of the current voxel data */
    private MprPixelSizeManager currentPixelSizeManager;
    /**
     * Separate pixel size manager for the fusion volume; initializeFusion hands it to the fusion
     * importer and listens to it to recompute fusion matching.
     */
    private MprPixelSizeManager fusionPixelSizeManager;

    /**
     * Export manager whose current export is cancelled and replaced when a preset with a
     * reconstruction is applied, and cancelled when the viewer is restored.
     */
    private MprExportManager  exportFactory;

    /**
     * Registered on the root pane after the menus exist, and unregistered in cleanMemory before
     * the root pane is replaced.
     */
    private ActionList.KeyboardAcceleratorManager acceleratorManager;

    /**
     * Empty copies of the displayed studies, one per index, used to hold reconstructed images;
     * filled lazily by getMprReconstructionDisplayedStudies and never shrunk.
     */
    private final DisplayedStudyList mprReconstructionDisplayedStudies = new DisplayedStudyList();

	/**
	 * Permet d'ouvrir le {@code MprImageWindow} à cette position. {@code null} signifie que l'ouverture par défaut doit avoir lieu.
	 */
	private PatientPosition3D defaultOpeningPatientPosition;

    /**
     * Flag read and written only through isAxeRotating and setAxeRotating; nothing else in this
     * class reads it.
     */
    private boolean isAxeRotating;

    /**
     * Remembers whether toggleMaximizeSlice itself added the XYZ text to the maximised slice, so
     * that restoring removes it only in that case and leaves a text the slice already had.
     */
    private boolean xyzDisplayAdded;

    /**
     * Rebuilt from scratch by each menuConstructor call and replaced on the frame through
     * setJMenuBar.
     */
    private JMenuBar menuBar;

    /**
     * Requested workspace layout id; createWorkspace falls back to the default workspace when this
     * id is null or unknown, so it may differ from the workspace actually shown.
     */
    private String workspaceId;

    /**
     * Set by the first refresh of a multi-phase series and cleared by changePhase; callers read it
     * through isProcessing.
     */
    private boolean isProcessing;

    /**
     * Assigned by the three-argument constructor only after the delegated constructor returns, so
     * code running inside that constructor sees false; the transfer thread reads it later when it
     * runs, and constructVoxelDatas reads it per image.
     */
    private boolean serieAlreadyLoaded;

    /**
     * Becomes true when allImageTreatedAction drops phases whose images could not all be imported.
     */
    private boolean atLeastOneSerieRemoved;

    /**
     * Cached the first time getMaximumProgressModelValue runs; later changes in the study do not
     * change it.
     */
    private Integer maximumProgressModelValue;

    /**
     * Counts images handed to the importer by onDicomImageDecompressed; refresh compares it with
     * the cached maximum to detect that loading is complete.
     */
    private Integer numberRefreshedElement = 0;

	/**
	 * Strong reference to the listener registered on the window parameter's event producer; it
	 * forwards MIP and maximise events to onMprWindowParamsChanged.
	 */
	private IEventListener mprWindowParamsListener = new IEventListener () {

		@Override
		public void eventReceived (Event event) {

			onMprWindowParamsChanged (event);
		}
	};

    /**
     * Wrapped in a WeakEventListener because the dialog's producer is static; this field keeps the
     * listener alive for the window's lifetime, and cleanMemory unregisters it. It rebuilds
     * actions, menus and toolbar actions so renamed sequence labels appear.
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

    /**
     * Replaced in the full constructor by the strategy of the current workspace; the other
     * constructors keep a generic one built from this window.
     */
    private MprWindowPropagationStrategy mprWindowPropagationStrategy;

    /**
     * Volumes for which onDicomImageDecompressed has already run the first-decompression handling,
     * so repeated "first finished" signals from the importer are handled only once per volume.
     */
    private List<VoxelData> firstDecompressionFinishedTreated = new ArrayList<VoxelData>();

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
     * Met à jour la synchro quand les axes d'une slice changent, puis la propage
     */
    private IEventListener axesEventListener = new IEventListener() {

        @Override
        public void eventReceived(Event event) {
            if (event instanceof AxesEvent) {
                // The event source must be an MprImageWindowSlice, since its mprId identifies
                // which axes entry of the synchro object to compare.
                MprImageWindowSlice panel = (MprImageWindowSlice) event.getSource();
                PatientAxes patientAxes = panel.getPatientAxes();
                PatientAxes synchroAxes = synchro.getPatientAxes(panel.getMprId());
                boolean adjusting = ((AxesEvent) event).isAdjusting();

                // The update is skipped when the synchro already holds approximately the same axes
                // with the same adjusting state; this keeps propagated changes that come back to
                // this window from being propagated again.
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
        // Switches the inherited synchro object to 3D mode, so it tracks per-panel axes as well as
        // a position.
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
        // Full constructor: the steps below run in a fixed order because later ones read what
        // earlier ones create; a RemoteException from the volume setup is reported through
        // onVtkConnectionProblem and rethrown as a RuntimeException.
        super(displayedStudies, autoShow);
        // Put the synchro in 3D mode
        synchro.to3DMode();

        volumeDetectionManager = new MprVolumeDetectionManager(this);

        // Shared contrast, zoom and history settings come from the window parameter chosen by the
        // superclass for the first displayed study.
        setSharedContrast(getImageWindowParam().getShareCB());
        setSharedZoom(getImageWindowParam().getShareZoom());
        setSharedHistory(getImageWindowParam().getShareHistory());

        // Both phase containers exist before addActions and before any image is imported, because
        // the transfer thread and refresh file images into them.
        voxelDatas = new VoxelDicomImages(this);
        fusionVoxelDatas = new VoxelDicomImages(this);

        // Mouse action used when the user moves the fusion volume by hand for manual
        // co-registration.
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

            if (isDataSourceReused) {
                setDecompressionFinished();
            }

            // Shared by the current and fusion volumes; a connection problem on either closes the
            // window through onVtkConnectionProblem.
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
                // The reused source is cast to VoxelDataSource, so callers must pass that
                // implementation.
                voxelDataImporter = (VoxelDataSource) dataSource;
            } else {
                // Builds the volume from the study with no processing server argument.
                VoxelDataSource voxelDataSource = new VoxelDataSource(getDicomStudy(), null);

                // Sans image utilisable on ferme la fenêtre
                if (voxelDataSource.getDisplayedImagesCount() == 0) {
                    // Closing viewers for the element before throwing keeps no empty 3D window
                    // open; the caller receives the exception instead of a window.
                    closeViewersForThisElement(true);
                    throw new UnableToOpenInMPRException(
                            "The selected series cannot be opened in M.P.R: All potential usable images have"
                                    + " been removed (probably only scouts in the series).");
                }

                currentVoxelData = voxelDataSource;
                voxelDataImporter = voxelDataSource;
            }

            // Reference counts taken here (phase container, fusion container, the current volume
            // and the fusion volume) are the four that cleanMemory releases.
            voxelDatas.incrementReferenceCount();
            currentVoxelData.getEventProducer().addEventListener(connexionProblemListener);
            // If no fusion we take a fake fusion voxel data
            if (fusionDataSource != null) {
                fusionVoxelData = fusionDataSource;
            } else {
                // A fusion source without a study, on the same processing server as the main
                // volume; initializeFusion later gives it a study.
                VoxelDataSource fusionVoxelDataSource = new VoxelDataSource(null,
                        currentVoxelData.getProcessingServer());

                fusionVoxelData = fusionVoxelDataSource;
                fusionVoxelDataImporter = fusionVoxelDataSource;
            }
            fusionVoxelDatas.incrementReferenceCount();
            fusionVoxelData.getEventProducer().addEventListener(connexionProblemListener);
            // Kept separately because currentVoxelData changes when the phase changes, while the
            // release in cleanMemory must match this increment.
            referencedVoxelData = currentVoxelData;
            referencedVoxelData.incrementReferenceCount();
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
            // The workspace decides how displayed parameters propagate, replacing any default
            // strategy.
            mprWindowPropagationStrategy = workSpacesManager.getCurrentWorkspace()
                    .getPropagationStrategy(this);

            // Create the bookmarkHistory
            bookmarkHistory = new MprBookmarkHistory(this);
            actions.addActions(bookmarkHistory.getActions());

            // Three actions that put the axial, coronal or sagittal reconstruction in the "Main"
            // panel, grouped below under changeMainViewGroup so the Display menu can show them as
            // one entry.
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

            // The tool application domain from the window parameter is applied before the toolbar
            // is built.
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
                            // In this branch the images already loaded into the study are pushed
                            // through refresh without deleting them; the second argument is a
                            // percentage, for example image 10 of 40 gives 10 * 100 / 40 = 25.
                            if (serieAlreadyLoaded) {

                                // On parcourt les images du VoxelData
                                ArrayList<VoxelDataSourceDisplayedImage> displayedImages = currentVoxelData
                                        .getDisplayedImages();

                                for (int i = 0; i < displayedImages.size(); i++) {
                                    // getStudyImagePosition maps the volume's displayed image back
                                    // to its index in the study's image list.
                                    int sliceIndex = displayedImages.get(i).getStudyImagePosition();

                                    dicomImage di = dicomImages.get(sliceIndex);

                                    if ((di != null) && (di.getState() == 0)) {
                                        WindowSpy.RefreshInfo refreshInfo = new dicomWindowSpy.BasicRefreshInfo(
                                                sliceIndex);
                                        refresh(refreshInfo, sliceIndex * 100 / displayedImages.size(), false);
                                    }
                                }

                                // Once every loaded image has been pushed, decompression is
                                // declared finished for this window.
                                setDecompressionFinished();
                            }

                            // A second displayed study is the fusion series; its images are
                            // imported here by hand.
                            if (displayedStudies.size() > 1) {

                                DisplayedStudy fusionDisplayedStudy = displayedStudies.get(1);

                                // An RTDOSE second series is left out of this manual import.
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
                                            // Registering the image in the fusion phase container
                                            // may fail; the image is still collected for import.
                                            constructFusionVoxelDatas(di);
                                        } catch (Exception e) {
                                            // ignored: the slice is still transferred
                                        }
                                    }
                                }

                                // initializeFusion runs only when at least one image is ready, and
                                // before the importer receives images, because it attaches the
                                // fusion study and pixel size manager to the importer.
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
                            // Errors in the background transfer are logged only; the window stays
                            // open.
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

            // With a reused volume the first import is already complete, so the
            // first-decompression handling runs now; pixel spacing is recomputed only for a newly
            // built volume.
            if (currentVoxelData.isFirstImportationFinished()) {
                onFirstDecompressionFinished(currentVoxelData);
                if (!isDataSourceReused) {
                    getCurrentVoxelData().computePixelSpacing();
                }
            }

            // With a fusion study
            if (displayedStudies.size() >= 2) {
                // Lets each panel react to an already available fusion volume;
                // onFusionDecompressionFinished does nothing until the fusion volume's first
                // import is finished.
                onFusionDecompressionFinished(fusionVoxelData);
            }

            // Update the enabled state of the actions
            actions.reevaluateEnabledActions();

            // Iconifying or restoring the window notifies each preview position listener with this
            // window.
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
                    // Each move or resize stores the new bounds in the window parameter and marks
                    // it as already displayed before notifying position listeners.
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

            // Removes F10 from the menu bar's focused-window input map, so that key no longer
            // activates the menu bar and stays available to this viewer's own shortcuts.
            if (getJMenuBar() != null) {
                InputMap inputMap = SwingUtilities.getUIInputMap(getJMenuBar(),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);

                if (inputMap != null) {
                    inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
                }
            }

            // Keyboard accelerators are bound to this frame's root pane; cleanMemory unregisters
            // them.
            acceleratorManager = actions.getKeyboardAcceleratorManager(getRootPane());

            // Automatic bookmarks
            new MprAutoBookmark(this);

            // Menus depend on the number of displayed studies, so they are rebuilt when a study is
            // added or removed while at least one remains.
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

            // Every focus point change moves the SUV sphere; updateSUVSpherePosition returns early
            // when no SUV study is shown or no SUV pointer tool is active.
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
            // Only the message of the RemoteException is kept in the RuntimeException, after the
            // user has been told and the window closed.
            onVtkConnectionProblem(exception);
            throw new RuntimeException(exception.getMessage());
        }

        // Auto show if required
        if (autoShowImageWindow) {
            setVisible(true);
        }
        // The window parameter may not exist yet; when buildParam creates it later, it registers
        // the same listener.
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
                    // Disabling focus traversal keys on that panel lets Tab reach the panel's own
                    // key handling.
                    panels.get(0).setFocusTraversalKeysEnabled(false); // On va gérer le focus Tab.
                }
            }
        };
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

    /**
     * Reference lines are enabled only when the last clicked slice shows a plane of the acquired
     * images; false before any slice was clicked.
     */
    @Override
    public boolean isRefLinesEnabled() {
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            return false;
        }
        return isImageSliceNative(slice);
    }

    /**
     * True when the slice's reslice axes lie in the same plane as the current volume's patient
     * orientation, meaning the slice shows a native acquisition plane; the native/non-native
     * decision in chooseDisplayTextOnSlices also uses this.
     */
    public boolean isImageSliceNative(MprImageWindowSlice imageSlice) {
        VoxelResliceAxes voxelResliceAxes = imageSlice.getVoxelResliceAxes();
        VoxelData voxelDataSource = getCurrentVoxelData();

        PatientOrientation patientOrientation = voxelDataSource.getPatientOrientation();
        return patientOrientation.isSamePlaneAsResliceAxes(voxelResliceAxes);
    }

    /**
     * Steps to the next or previous phase with wrap-around; with 5 phases, next from index 4 gives
     * 5, which becomes 0, and previous from index 0 gives -1, which becomes 4.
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

    /**
     * Changes the current phase to the given phase number.
     */
    public void changePhase(int phase) {
        isProcessing = false;

        /* constrast and luminance (depending of the phase) */
        if (getLastClickedImageSlice() != null) {
            // Saves the last clicked slice's current contrast into the phase being left, so coming
            // back to it restores that contrast.
            voxelDatas.getCurrentVoxelDicomImage().setContrasteAndLuminance(
                    getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().getContrasteAndLuminance()
            );
        }

        /* current phase number */
        synchronized (voxelDatas) {

            /* apply the current patient orientation to every phase */
            for (VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
                // Every phase receives the current volume's patient orientation, so rotations made
                // in one phase apply to all.
                voxelDicomImage.getVoxelData().setPatientOrientation(currentVoxelData.getPatientOrientation());
            }

            voxelDatas.setCurrentIndex(phase);
            if (MPR_LOGGER.isTraceEnabled()) {
                MPR_LOGGER.trace("Changing 3D viewer #{} phase to {}", hashCode(), phase);
            }

            // The focus point is read in patient coordinates before switching, then converted to
            // voxel coordinates so the same anatomical point stays in focus.
            PatientPosition3D focusPoint = getFocusPoint();
            if (focusPoint != null) {

                VoxelPosition3D newFocusPoint = getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(focusPoint);

                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Adjusting 3D viewer #{} phase {} focus point to {}", hashCode(), phase, newFocusPoint);
                }
                setAndAjustFocusPoint(newFocusPoint, false);
            }

            /* constrast and luminance (depending of the phase) */
            setContrasteAndLuminance();

            setInput();

            setLastRatio();

            // Lets the viewer manager tell other viewers that this viewer's phase changed.
            ViewerManager.notifyCurrentPhaseChanged(this);
        }
    }

    /**
     * Rebinds currentVoxelData and the importer to the current phase while keeping the same
     * patient-space focus point; pixel size managers are created per volume on first use, as in
     * constructVoxelDatas.
     */
    public void refreshPhase() {
        synchronized (voxelDatas) {

            /* keep the focus point to restore it afterwards */
            PatientPosition3D focusPoint = getFocusPoint();

            // The same volume serves both as displayed data and as importer.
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

            // The shared displayed-text cache follows the images of the current phase only for
            // multi-phase series whose decompression is finished.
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

        synchronized (voxelDatas) {

            if (MPR_LOGGER.isTraceEnabled()) {
                dicomStudy dicomStudy = dicomImage.getDicomStudy();
                String imageInfo = "#" + dicomImage.getNumber() + " ('" + dicomImage.getSeriesInstanceUID() + "')" + " / " + dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                MPR_LOGGER.trace("Adding dicom image [{}] ", imageInfo);
            }
            // The second argument is true unless the series was reported as already loaded.
            voxelDatas.addDicomImage(dicomImage, !serieAlreadyLoaded);

            // The first image added sets the phase index to 0 so that a current sequencer exists
            // for the comparison below.
            if (voxelDatas.getCurrentSequencer() == null) {
                voxelDatas.setCurrentIndex(0);
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Setting 3D viewer #{} phase to {}", hashCode(), 0);
                }
            }
            // getKeySerieSequencer finds the key of the phase that now holds this image; when it
            // differs from the current one, the slices are rebound to that phase through setInput.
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

            // currentVoxelData and the importer are rebound after every added image, whether or
            // not the phase changed.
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

            fusionVoxelDatas.addDicomImage(dicomImage, true);

            if (fusionVoxelDatas.getCurrentSequencer() == null) {
                fusionVoxelDatas.setCurrentIndex(0);
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Setting fusion 3D viewer #{} phase to {}", hashCode(), 0);
                }
            }
            if (!fusionVoxelDatas.getCurrentSequencer().equals(getKeySerieSequencer(dicomImage))) {
                fusionVoxelDatas.setCurrentSequencer(getKeySerieSequencer(dicomImage));
            }

            fusionVoxelData.setKeySerieSequencer(fusionVoxelDatas.getCurrentSequencer());
        }
    }

    /**
     * Called when a decompression of the fusion voxel data is finished.
     */
    public void onFusionDecompressionFinished(VoxelData fusionVoxelData) {
        if (fusionVoxelData.isFirstImportationFinished()) {
            List<? extends ImageSlice> imageSlices = getImageSlices();
            for (ImageSlice imageSlice : imageSlices) {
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
            // Fixed defaults replace a contrast and luminance that are both zero, so the exported
            // image is not rendered with an empty window.
            if (sliceParam.getLuminance() == 0 && sliceParam.getContraste() == 0) {
                sliceParam.setContraste(127);
                sliceParam.setLuminance(255);
            }
            // Ratio, zoom and offsets are copied from the displayed image to the export image so
            // the export matches what is on screen.
            sliceParam.setLastRatio(spOr.getLastRatio());
            sliceParam.setZoomInside(spOr.getZoomInside());
            sliceParam.setOffsetX(spOr.getOffsetX());
            sliceParam.setOffsetY(spOr.getOffsetY());

            DisplayedStudy displayedStudy = slice.getDisplayedStudyForRenderingInterface();
            // A copy of the displayed study that holds only this one selected image is what gets
            // exported.
            dicomStudy study = (dicomStudy) dicomStudy.copy(displayedStudy.getDicomStudy());
            study.addThisSliceToStudy(image);
            study.setNbSlices(1);
            image.setSelected(true);

            testingExportImagesAndExitTmrhe(study);
        }

        if (slice != null) {
            slice.refresh();
        }

        // When reference lines are shown everywhere, the lines drawn by other viewers are cleared.
        if (displayRefLinesEverywhere) {
            RefLineManager.getInstance().removeAllRefLines();
        }
        try {
            if (getDicomStudy() != null) {
                if (getDicomStudy().getData() != null && !getDicomStudy().getData().isEmpty()) {
                    // A real (non-pseudo) enhanced multi-frame first image turns off reference
                    // lines everywhere; any error while checking has the same effect.
                    if (!getDicomStudy().getData().get(0).isPseudo() && DicomUtilities.isDicomEnhanced(getDicomStudy().getData().get(0).getDicomHeader())) {
                        displayRefLinesEverywhere = false;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            displayRefLinesEverywhere = false;
        }

        EventGroupManager manager = EventGroupManager.getInstance();
        // The comparator notification runs while holding the EventGroupManager instance lock; any
        // Throwable is logged so decompression completion still returns normally.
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
        // Delegates to the workspace, so this needs a current workspace.
        return getWorkspace().getImageSliceContainerPanel();
    }

    @Override
    protected void addActions() {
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
            if (!workSpacesManager.setCurrentWorkspace(workspaceId)) {
                workSpacesManager.setCurrentWorkspace(workSpacesManager.getDefaultWorkspace());
            }
        } else {
            workSpacesManager.setCurrentWorkspace(workSpacesManager.getDefaultWorkspace());
        }

        /* add the actions of the current workspace */
        actions.addActions(workSpacesManager.getActions()); // the 3D actions related to the manager of workspaces
        // Actions come from three levels, the manager, the current workspace and each of its
        // panels, all merged into this window's list so menus can find them by id.
        actions.addActions(getWorkspace().getActions()); // the 3D actions related to the current workspace

        /* add the actions of each panel of the current workspace */
        List<? extends MprImageWindowSlice> panels = getWorkspace().getPanels();
        for (MprImageWindowSlice panel : panels) {
            actions.addActions(panel.getActions());
        }
    }

    /*----------------------------------
     | Menu
     ----------------------------------*/
    private void menuConstructor() {
        menuBar = new JMenuBar();
        // A window parameter that hides the menu keeps an invisible menu bar, so the rest of this
        // method still works on it.
        if ((getImageWindowParam() != null) && (!getImageWindowParam().getMenuDisplayed())) {
            menuBar.setVisible(false);
        } else {
            LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(this, menuBar);
        }
        setJMenuBar(menuBar);
        javax.swing.JMenu fileMenu, displayMenu, editMenu, toolsMenu, layers, imageProcessingMenu;
        String fileMenuActions;
        String displayMenuActions;
        String editMenuActions;
        String toolsMenuActions;
        String imageProcessingMenuActions;
        String layersMenuActions;

		/*--------------------------------------
         | File menu
		 --------------------------------------*/
        fileMenu = new JMenu(Language.translate("File"));
        StringBuilder fileMenuActions2 = new StringBuilder(250);
        fileMenuActions2.append("Restore;-;Print;PrintPreview;-;CopyImageToClipboard;");
        fileMenuActions2.append("Filmer;ShowFilmerAction;");
        fileMenuActions2.append("DicomSend;DicomExport;AddLabel;RemoveLabel;-;");
        fileMenuActions2.append("showNotesWindow").append(";");
        fileMenuActions2.append("showMessagesWindow");
        fileMenuActions2.append(";StartReport;ExitAndReport;");
        fileMenuActions2.append("fullreport");
        fileMenuActions2.append(";ExitAllDocs;ExitAll;Exit");

        fileMenuActions = fileMenuActions2.toString();
        if (actions.addActionsToMenu(fileMenu, fileMenuActions)) {
            menuBar.add(fileMenu);
        }

        /*--------------------------------------
         | Display menu
		 --------------------------------------*/
        displayMenu = new JMenu(Language.translate("Display"));
        StringBuilder displayMenuActions2 = new StringBuilder(550);
        displayMenuActions2.append("NewMprWindow;ShowLastPreviewer;");
        displayMenuActions2.append("ArrangeViewers;ExchangeViewersPosition;SetNbViewersPerScreen;changeMainViewGroup;");
        displayMenuActions2.append("ReferenceLinesEverywhere;");
        displayMenuActions2.append("-;Comparison;");
        displayMenuActions2.append("CompareWithHistory;");
        // The two compare switches are left out when tmr.isTmrGP() is true.
        if (!tmr.isTmrGP()) {
            displayMenuActions2.append("ZeroClickCompareSwitch;");
            displayMenuActions2.append("OneClickCompareSwitch;");
        }
        displayMenuActions2.append("selectHistoryExam;selectHistorySerie;");
        displayMenuActions2.append("-;mprHistoryRecord;mprHistoryBack;-;");
        displayMenuActions2.append("DisplayMacro;-;");
        displayMenuActions2.append("DisplayOptions");

        displayMenuActions = displayMenuActions2.toString();
        if (actions.addActionsToMenu(displayMenu, displayMenuActions)) {
            menuBar.add(displayMenu);
        }

        /*--------------------------------------
         | Edit menu
		 --------------------------------------*/
        editMenu = new JMenu(Language.translate("Edit"));
        editMenuActions = "EditColorLookup;EditCBPresets";

        if (actions.addActionsToMenu(editMenu, editMenuActions)) {
            menuBar.add(editMenu);
        }

        /*--------------------------------------
         | Tools menu
		 --------------------------------------*/
        toolsMenu = new JMenu(Language.translate("Tools"));
        StringBuilder toolsMenuActions2 = new StringBuilder(750);
        toolsMenuActions2.append("DrawingGroup;TrackingDiagramActionsGroup;-;");
        toolsMenuActions2.append("DistanceMeasureLeft;saxGroup;AngleMeasureLeft;AngleBetweenLinesLeft;CobbAngleLeft;CobbAngleBetweenSlicesLeft;RatioBetweenExistingDistancesLeft;RatioBetweenDistancesLeft;HeightMeasureLeft;");
        toolsMenuActions2.append("HoundsFieldDensityLeft;ROIGroup;RTGroup;MeasureSphereSUVLeft;TAGTLeft;SUVGroup;-;ReferenceGridLeft;-;ToolsBurn;");
        toolsMenuActions2.append("LoadMeasureManagement").append(";");
        toolsMenuActions2.append("ShowHideMeasuresAction").append(";");
        // Measure tracker actions supply their own ids, appended after the fixed tools.
        List<Action> measureTrackerActions = MeasureTrackerClientUtilities.getViewerActions(this);
        for (Action measureTrackerAction : measureTrackerActions) {
            toolsMenuActions2.append(measureTrackerAction.getId()).append(";");
        }

        toolsMenuActions = toolsMenuActions2.toString();
        if (actions.addActionsToMenu(toolsMenu, toolsMenuActions)) {
            menuBar.add(toolsMenu);
        }

        /*--------------------------------------
         | Image processing menu
		 --------------------------------------*/
        imageProcessingMenu = new JMenu(Language.translate("Image Processing"));
        StringBuilder imageProcessingMenuActions2 = new StringBuilder(200);
        imageProcessingMenuActions2.append("MprInvertImageStack;-;InvertColors;AutoContrast;AutoContrastAreaLeft;");
        imageProcessingMenuActions2.append("SUVEditMinMax");
        imageProcessingMenuActions2.append(";Filtering;-;");
        imageProcessingMenuActions2.append("RotatingMip");
        imageProcessingMenuActions2.append(";-;CubicVoxels;AutoCubicVoxels");

        imageProcessingMenuActions = imageProcessingMenuActions2.toString();
        if (actions.addActionsToMenu(imageProcessingMenu, imageProcessingMenuActions)) {
            menuBar.add(imageProcessingMenu);
        }


        /*-------------------------------------
         | Layers menu
		 -------------------------------------*/
        layers = new JMenu(Language.translate("Layers"));

        StringBuilder layersMenuActions2 = new StringBuilder(150);
        menuBar.add(layers);
        // One entry per layer category, in the enum's declaration order.
        for (StudyLayerList.LayerCategory lc : StudyLayerList.LayerCategory.values()) {
            layersMenuActions2.append(lc.getActionName()).append(";");
        }
        layersMenuActions2.append("-;ManageLayers;AddLayersFrom");
        layersMenuActions = layersMenuActions2.toString();
        if (actions.addActionsToMenu(layers, layersMenuActions)) {
            menuBar.add(layers);
        }

        /*--------------------------------------
         | Window menu
		 --------------------------------------*/
        javax.swing.JMenu windowMenu = new WindowMenu(this);
        windowMenu.setText(Language.translate("Window"));
        menuBar.add(windowMenu);
        actions.addActionMenuItem(windowMenu, "FreezeWorkspace");
        actions.addActionMenuItemAndSeparator(windowMenu, "FreezeWorkspaceReset");
        actions.addActionMenuItem(windowMenu, "DisplayMainBrowser");
        actions.addActionMenuItem(windowMenu, "ShareThisViewer");
        actions.addActionMenuItem(windowMenu, "ViewerToFrontAction");
        actions.addActionMenuItem(windowMenu, "ViewerMinimizeAction");

        /*--------------------------------------
         | Plugins menu
		 --------------------------------------*/
        ActionList exts = new ActionList(AbstractButtonExtension.getActions(this));
        JMenu pluginsMenu = exts.addPlugins(this, "Plugins");
        if (pluginsMenu != null) {
            menuBar.add(pluginsMenu);
        }

        /*--------------------------------------
         | Option menu
		 --------------------------------------*/
        javax.swing.JMenu optionMenu = new JMenu(Language.translate("Options"));
        String optionMenuActions = "ChangeDisplayOptions;EditDisplay;ConfigureToolbars;ConfigurePopupMenu;modifyshortcuts;ManageFullReportTemplates;";
        optionMenuActions += "displaySliceIdAction";
        if (actions.addActionsToMenu(optionMenu, optionMenuActions)) {
            menuBar.add(optionMenu);
        }

        /*--------------------------------------
         | Help menu
		 --------------------------------------*/
        javax.swing.JMenu helpMenu = new JMenu(Language.translate("Help"));
        String helpMenuActions = "DicomInfo;HelpShortcuts;HelpAbout";
        // The Help desk submenu is nested in Help only when its single action exists, and Help is
        // attached when either part added an item.
        boolean helpMenuItemsAdded = actions.addActionsToMenu(helpMenu, helpMenuActions);

        JMenu helpDesk = new JMenu(Language.translate("Help desk"));
        boolean sysInfoItemAdded = actions.addActionsToMenu(helpDesk, "SendSystemInformation");
        if (sysInfoItemAdded) {
            helpMenu.add(helpDesk);
        }
        if (helpMenuItemsAdded || sysInfoItemAdded) {
            menuBar.add(helpMenu);
        }
        HelpAction.addOnlineHelpMenuItems(helpMenu);

        /*--------------------------------------
         | Plugins
		 --------------------------------------*/
        List<String> extensionAlreadyAddedToMenu = new ArrayList<>();
        // Extension menu items name a menu path whose first segment is matched against the
        // translated text of the menus already on the bar; the first item added to a given menu is
        // prefixed with "-;" so one separator sets the extension items apart, for example two
        // items for "Tools" become "-;a" then "b".
        for (Extension extension : ExtensionManager.getExtensions()) {
            if (extension instanceof ViewerMenuExtension) {
                ViewerMenuExtension ext = (ViewerMenuExtension) extension;
                List<ViewerMenuExtension.ActionMenuItem> menuActions = ext.getMenuActions();
                for (ViewerMenuExtension.ActionMenuItem menuItem : menuActions) {
                    String[] menuPath = menuItem.getMenu().split("/");
                    JMenu menu = null;
                    for (int i = 0; i < menuBar.getMenuCount(); i++) {
                        JMenu m = menuBar.getMenu(i);
                        if (m.getText().equals(Language.translate(menuPath[0]))) {
                            menu = m;
                            break;
                        }
                    }
                    if (menu == null) {
                        // An item whose target menu is not on the bar is logged and skipped.
                        LOGGER.error("Could not add extension menu item, menu not found: '{}'", menuItem.getMenu());
                    } else {
                        String menuList = menuItem.getActionId();
                        if (!extensionAlreadyAddedToMenu.contains(menu.getText())) {
                            extensionAlreadyAddedToMenu.add(menu.getText());
                            menuList = "-;" + menuList;
                        }
                        actions.addActionsToMenu(menu, menuList);
                    }
                }
            }
        }

        /*--------------------------------------
         | Remove useless menu separator
		 --------------------------------------*/
        LorratecSwingUtilities.removeUselessMenuSeparators(menuBar);

    }

    /*----------------------------------
     | Toolbar
     ----------------------------------*/
    private void toolbarConstructor() {
        mainToolbar = new MprImageWindowToolbar(this);
        toolbarsPanel.setLayout(new GridLayout(1, 0));
        getContentPane().add("West", toolbarsPanel);
        toolbarsPanel.add(new JToolBarWrapper(mainToolbar));

        toolbarsPanel.setVisible(getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance().isSingleToolbarEnable()); // Display only if single toolbar is disabled
    }

    /*----------------------------------
     | Composants graphiques
     ----------------------------------*/
    private void basicGraphicalConstructor() {
        setGlobalWindowTitle();
        updateFromImageWindowParam();
        java.awt.BorderLayout bl = new BorderLayout(2, 2);
        getContentPane().setLayout(bl);
        getContentPane().setLayout(new BorderLayout(0, 0));

        // Painting sets the inherited isPainted flag before the normal paint, so other code can
        // tell the container has been painted at least once.
        imageSliceContainerPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                isPainted = true;
                super.paint(g);
            }
        };
        imageSliceContainerPanel.setRequestFocusEnabled(true);
        imageSliceContainerPanel.setFocusable(true);
        getContentPane().add("Center", imageSliceContainerPanel);

        // The container background is set to red on every platform except macOS.
        if (!thisLorratecApplication.isMacOsX()) {
            imageSliceContainerPanel.setBackground(Color.red);
        }
        buildStatusBar();
        getContentPane().add("South", infoPanel);
        // The status bar is hidden unless the window parameter's decoration option is YES.
        if ((getImageWindowParam() != null) && !(getImageWindowParam().getDecorateOption() == DecorateOption.YES)) {
            infoPanel.setVisible(false);
        }
        setInfoLine(Language.translate("Image viewer is just opened"));

        // The close button does nothing by itself; closing goes through this viewer's finish
        // logic.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        AbstractFrame.setFrameIcon(this);

        // The glass pane starts hidden; onDicomImageDecompressed attaches the progress model to
        // it.
        progressGlassPane = new ProgressGlassPane(this);
        progressGlassPane.setVisible(false);
        setGlassPane(progressGlassPane);
    }

    @Override
    protected void buildStatusBar() {
        super.buildStatusBar();

        GridBagConstraints c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        // On se positionne après le dernier élément.
        c.gridx = infoPanel.getComponentCount();
        c.insets = new Insets(1, 3, 1, 3);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.01;
        // The "comparison.infobar.type" property chooses between the two comparison components,
        // with "TAD" as default; the component is created with the shared constraints and not kept
        // here.
        if ("TAD".equals(thisLorratecApplication.getProperties("comparison.infobar.type", "TAD"))) {
            new MprTADStatusBarComponent(this, getActions(), c);
        } else {
            new ComparisonStatusBarComponent(this, c);
        }

        AbstractButton history = buildSilentSearchForHistoryInfoButton();
        if (history != null) {
            c.gridx++;
            infoPanel.add(history, c);
        }

        c.gridx++;
        infoPanel.add(new NotesStatusBarIcon(this), c);

        c.gridx++;
        infoPanel.add(new MessagesStatusBarIcon(this), c);

        List<Action> mfuActions = MeasureTrackerClientUtilities.getViewerStatusActions(this);
        if (mfuActions != null && !mfuActions.isEmpty()) {
            for (Action act : mfuActions) {
                c.gridx++;
                infoPanel.add(new StatusBarIcon(this, act), c);
            }
        }

        // A study whose statuses contain "[MEASR]" gets an extra icon opening measure management.
        if (getDicomStudy().getStatuses().contains("[MEASR]")) {
            c.gridx++;
            infoPanel.add(new StatusBarIcon(this, new LoadMeasureManagementAction(this)), c);
        }

        c.gridx++;
        infoPanel.add(new ReportStatusStatusBarIcon(this), c);

        c.gridx++;
        infoPanel.add(new PreviewFrameStatusBarIcon(this), c);
    }

    @Override
    public boolean isDecompressionFinished() {
        return super.isDecompressionFinished() && (currentVoxelData != null && currentVoxelData.isFirstImportationFinished());
    }

    @Override
    public void changeNavigationDisplay(ImageSlice is, int diffInPixel, boolean absolute, boolean quality, boolean isAdjusting) {
        if (is instanceof MprImageWindowSlice) {
            MprImageWindowSlice slice = (MprImageWindowSlice) is;
            slice.getFilter().setNavigationMode(isAdjusting);
            slice.navigate(diffInPixel, absolute, quality, isAdjusting);
        }

    }

    @Override
    public ImageSliceViewerActions getActions() {
        return actions;
    }

    /**
     * Returns the workspace panels, or a new empty list when no workspace exists, so callers can
     * iterate without a null check.
     */
    private List<? extends MprImageWindowSlice> getMprImageSlices() {
        List<? extends MprImageWindowSlice> ret;
        MprWorkspace workspace = getWorkspace();
        if (workspace != null) {
            ret = workspace.getPanels();
        } else {
            ret = new ArrayList<>();
        }
        return ret;
    }

    /**
     * Empty list when the workspace has no volume rendering panels.
     */
    public List<VrtImageSlice> getVrtSlices() {
        List<VrtImageSlice> ret;
        MprWorkspace workspace = getWorkspace();
        if (workspace != null && workspace instanceof WorkspaceWithVrt) {
            ret = ((WorkspaceWithVrt) workspace).getVrtSlices();
        } else {
            ret = new ArrayList<>(0);
        }
        return ret;
    }

    @Override
    public List<? extends ImageSlice> getImageSlices() {
        return getMprImageSlices();
    }


    /**
     * Creates the parameter on first access through buildParam, which also registers the parameter
     * listener.
     */
    public MprImageWindowParam getMprImageWindowParam() {
        if (mprImageWindowParam == null) {
            buildParam();
        }
        return mprImageWindowParam;
    }

    @Override
    public Collection<dicomImage> getSelectedDicomImages() {
        if (getLastClickedImageSlice() != null) {
            return VectorUtilities.newVector(getLastClickedImageSlice().getDicomImage());
        }
        return null;
    }

    @Override
    public void handleEndNavigationTool(ImageSlice is) {
    }

    @Override
    public Vector<dicomImage> getDicomImagesWithObjects() {
        Vector<dicomImage> result = new Vector<>();

        MprWorkspace workspace = getWorkspace();
        if (workspace == null){
            return result;
        }
        List<? extends MprImageWindowSlice> panels = workspace.getPanels();
        for (MprImageWindowSlice panel : panels) {
            List<DisplayedImage> displayedImages = panel.getDisplayedImages();
            for (DisplayedImage displayedImage : displayedImages) {
                dicomImage image = displayedImage.getDicomImage();
                if (image != null) {
                    result.addElement(image);
                }
            }
        }
        return result;
    }

    @Override
    protected void transitionBetweenTools() {
    }

    @Override
    public void incrementDisplayTextLevel() {
        // After raising the text detail level, listeners are told the window parameter changed.
        super.incrementDisplayTextLevel();
        getEventProducer().fireEvent(new ImageWindowParamEvent(this, 0));
    }

    // Applique les paramètres de la ImageWindowParam à la fenêtre d'affichage.
    @Override
    public void updateFromImageWindowParam() {
        // Récupération des paramètres
        ImageWindowParam iwp = getImageWindowParam();
        // Application
        updateFromImageWindowParam(iwp, true);
    }

    @Override
    public void updateFromImageWindowParam(ImageWindowParam iwp, boolean updateSlices) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        updateLastAppliedCBPreset(iwp.getCBPreset());
        if (getWorkspace() != null) {
            getWorkspace().updateFromImageWindowParam(iwp);
        }
        getActions().reevaluateToggleActions();
    }

    @Override
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        updateLastAppliedCBPreset(iwp.getCBPreset());
        if (getWorkspace() != null) {
            getWorkspace().updateFromImageWindowParam(ds, iwp);
        }
        getActions().reevaluateToggleActions();
    }

    @Override
    public void updateCurrentFromImageWindowParam(ImageWindowParam iwp) {
        updateInnerFromImageWindowParam(iwp, null, false, false);
        updateLastAppliedCBPreset(iwp.getCBPreset());
        updateImageOrientation(iwp);
        updateExport(iwp);
        if (getWorkspace() != null) {
            getWorkspace().updateCurrentFromImageWindowParam(iwp);
        }
        getActions().reevaluateToggleActions();
    }

    /**
     * A user display preset can carry per-slice image orientations and a focus point string; with
     * a focus point, each slice gets reslice axes built from its image axes with the origin moved
     * to that point in voxel coordinates.
     */
    public void updateImageOrientation(ImageWindowParam iwp) {
        if (iwp instanceof UserDisplayPresetWindowParam) {
            setImageOrientations(((UserDisplayPresetWindowParam) iwp).getImageOrientations());

            String imageFocusPoint = ((UserDisplayPresetWindowParam) iwp).getImageFocuPoint();
            if (imageFocusPoint != null) {
                PatientPosition3D focusPoint = new PatientPosition3D(imageFocusPoint);
                setFocusPoint(focusPoint);
                for (MprImageWindowSlice slice : getMprImageSlices()) {
                    PatientAxes patientAxes = new PatientAxes(slice.getDicomImage().getPatientAxes().getData());
                    VoxelResliceAxes voxelResliceAxes = slice.buildResliceAxes(patientAxes.getData());
                    voxelResliceAxes.setOrigin(getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(focusPoint));
                    changeAxesOnSlice(voxelResliceAxes, slice);
                }
            }
        }
    }

    /**
     * A preset with a reconstruction cancels any running export and starts a new one between the
     * preset's reference and reconstruction panels, found by mprId.
     */
    public void updateExport(ImageWindowParam iwp) {
        if (iwp instanceof UserDisplayPresetWindowParam && ((UserDisplayPresetWindowParam) iwp).hasReconstruction()) {
            UserDisplayPresetWindowParam udpwp = (UserDisplayPresetWindowParam) iwp;
            MprExportManager exportManager = getExportManager();
            if (exportManager.getCurrentExport() != null) {
                exportManager.getCurrentExport().cancel();
            }
            MprImageWindowSlice refPanel = getSliceFromMprId(udpwp.getReferencePanel());
            MprImageWindowSlice reconstructionPanel = getSliceFromMprId(udpwp.getReconstructionPanel());
            exportManager.startNewExport(new MprExport(refPanel, reconstructionPanel, udpwp));
            // Update panel if it is visible
            ((MprWorkspaceGeneric) getWorkspace()).updateSliceActors(refPanel, reconstructionPanel, true, true);
        }
    }

    /**
     * Public refresh always lets the importer delete the study image after use; the transfer
     * thread calls the private overload without deletion.
     */
    @Override
    public boolean refresh(WindowSpy.RefreshInfo refreshInfo, int progress) {
        return refresh(refreshInfo, progress, true);
    }

    /**
     * Handles one decompressed image: files it into a phase, rejects unsupported encodings by
     * closing the viewer, feeds the importer, and ends loading when the counters say so; the whole
     * body depends on the document state test below, and the method always returns false.
     */
    private boolean refresh(WindowSpy.RefreshInfo refreshInfo, int refreshAction, boolean deleteImage) {
        if ((getDicomStudy() != null) && (getDicomStudy().getDmRef() != null)
                && (((dm) getDicomStudy().getDmRef()).getState() != 2)) {
            // Multi-phase loading is marked as processing from the first refreshed image until
            // changePhase clears it.
            if (!isProcessing && isMultiPhase()) {
                isProcessing = true;
            }
            String progressMessage = Language.translate("Decompressing images") + "...";
            int number = refreshInfo.getNextToRefresh();
            dicomImage dicomImg = getDicomStudy().getDicomImage(number);
            try {
                // JPEG baseline images are refused; the exception is caught below, which closes
                // the viewer for this element and stops this refresh.
                if (!DicomUtilities.isJPEGBaseline(dicomImg.getDicomHeader().getTransfertSyntax())) {
                    constructVoxelDatas(dicomImg);
                    // With the property "mpr.layout.native.doNotOpenIfHeaderMissing" set and the
                    // native layout active, any displayed image with an empty header also refuses
                    // the series.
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
            // Once the window reports finished decompression, later images are not fed to the
            // importer.
            if (isDecompressionFinished()) {
                return false;
            }

            onDicomImageDecompressed(voxelDataImporter, getDicomStudy(), dicomImg, progressMessage, refreshInfo.getDocumentLoadedCallback(), deleteImage);
            setProgressState(refreshAction, 2);
            // When every image has been either initialised or left unimported but not all are
            // initialised, the incomplete phases are dropped; if none remains, the viewer is
            // closed.
            if(!areAllPhasesInitialized() && areAllImageTreated()) {
                try {
                    allImageTreatedAction();
                } catch (UnableToOpenInMPRException e) {
                    // we can't load the series needs to kill it !
                    LOGGER.error(e.getMessage());
                    closeViewersForThisElement(true);
                }
            }
            // Loading ends when the refreshed count reaches the cached maximum, for example the
            // 120th image of a single-phase series with 120 first-resolution images.
            if(getMaximumProgressModelValue().equals(numberRefreshedElement)) {
                stopProgressBar();
                allPhaseInitializedAction();
            }
        }
        return false;
    }

    /**
     * Single-phase series use the importer's first-resolution count, multi-phase series the total
     * number of images in the study; the value is computed once and cached.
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
     * Removes every phase whose volume still has images not imported, marks that a series was
     * removed and finishes phase initialisation; throws when nothing is left to show.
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
        // Keys are collected first and removed afterwards, so the key set is not changed while it
        // is being iterated.
        for(KeySerieSequencer key : keyToRemove) {
            voxelDatas.remove(key);
        }

        if(voxelDatas.keySet().isEmpty()) {
            throw new UnableToOpenInMPRException("The selected series cannot be opened in M.P.R: The VoxelDatas is empty");
        }

        atLeastOneSerieRemoved = true;
        allPhaseInitializedAction();
    }

    /**
     * Stops and drops the progress model, so a later import starts a new one.
     */
    private void stopProgressBar() {
        if (progressModel != null) {
            progressModel.stop();
            progressModel = null;
        }
    }

    /**
     * Finishes loading: phases whose first import never completed are completed now, the initial
     * phase is selected, multi-phase texts are set, and a stored display layout's colour table,
     * filter and colour inversion are applied.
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
        changePhase(getInitialSequenceNumger().intValue());
        if(isMultiPhase()) {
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

	/**
	 * True when every phase volume reports all its images transferred, including when there are no
	 * phases.
	 */
	private boolean isAllImagesTransferedForAllVoxel() {
        for(VoxelDicomImage voxelDicomImage : voxelDatas.values()) {
            if(!voxelDicomImage.getVoxelData().areAllImagesTransfered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Index of the first phase whose first image matches every sequence condition of the stored
     * display layout; 0 when none matches or no layout exists.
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
     * All conditions must match; each tag id string is read with Integer.decode, so hexadecimal
     * ("0x...") and decimal forms are accepted, and an empty condition list matches any header.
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
            if(dicomTLV==null || !dicomTLV.getValueAsString().equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts initialised displayed images across all phases and compares with the study's image
     * count.
     */
    private boolean areAllPhasesInitialized() {
        return getNumberInitialized() == getDicomStudy().getImages().size();
    }

    /**
     * For example 100 study images with 80 initialised and 20 not yet imported count as all
     * treated.
     */
    private boolean areAllImageTreated() {
        return getNumberNotImported().intValue() + getNumberInitialized().intValue() == getDicomStudy().getImages().size();
    }

    /**
     * Volumes that still list images not yet imported; these are the phases allImageTreatedAction
     * drops.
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
     * Searches the main phases first, then the fusion phases, by image equality; null when the
     * image belongs to neither.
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

    @Override
    public void refreshFusion(DicomInstance instance, int refreshAction, int orientation, boolean deleteImage) {
        dicomImage image = (dicomImage) instance;
        if (canViewerPerformFusion) {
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
                LOGGER.error(e.getMessage(), e);
            }
            String progressMessage = Language.translate("Fusion : decompressing images") + "...";
            // The fusion import shares the decompression path, progress model and counters with
            // the main import, but has no document callback.
            onDicomImageDecompressed(fusionVoxelDataImporter, image.getDicomStudy(), image, progressMessage, null, deleteImage);
            // FusionFinishedEvent is fired once the fusion volume's first import has finished,
            // after which the SUV sphere is moved and the progress bar stopped.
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
     * Recomputes the fusion matching data, then asks each slice to rebuild its image data and
     * refresh once that is done.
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
     * Feeds one decompressed image to the given importer and updates progress; images not yet
     * fully decompressed are ignored.
     */
    private void onDicomImageDecompressed(VoxelDataImporter voxelDataImporter, dicomStudy dicomStudy, dicomImage dicomImg,
                                          String progressMessage, DMManager.DocumentLoadedCallback documentLoadedCallback, boolean deleteImage) {
        if (!dicomImg.isDecompressionFinished()) {
            return;
        }
        // The progress model is created only for the first image of a volume whose first import
        // has not finished; its maximum is the cached expected image count.
        if ((progressModel == null) && !voxelDataImporter.isFirstImportationFinished()) {
            progressModel = new DefaultProgressModel();
            progressModel.setMinimum(0);
            progressModel.setMaximum(getMaximumProgressModelValue());
            progressModel.setValue(0);
            progressGlassPane.setProgressModel(progressModel);
            progressModel.setMessage(progressMessage);
        }
        // While no volume reports download progress, the image's maximum is read and its
        // parameters are initialised before use.
        if (getTotalDownloadProgress() == 0) {
            dicomImg.getMax();
            dicomImg.forceInitializeParam(false);
        }

        dicomImg.setDim();
        Integer numberRefreshedElement = this.numberRefreshedElement;
        this.numberRefreshedElement = this.numberRefreshedElement+1;
        // The importer returns true when this image completes the volume's first import.
        boolean isFirstDecompressionFinished = voxelDataImporter.onImageDecompressed(dicomImg, deleteImage, getWorkspace());

        if (documentLoadedCallback instanceof MprDocumentLoadedCallback) {
            ((MprDocumentLoadedCallback) documentLoadedCallback).onDicomImageDecompressed(this, dicomStudy, dicomImg);
        }

        if (progressModel != null) {
            // A cancelled progress model changes the viewer state; the value shown is the number
            // of initialised images across phases.
            if (progressModel.isCanceled()) {
                setState(1, 2);
            }
            progressModel.setValue(getNumberInitialized());
        }

        if (isFirstDecompressionFinished) {
            // The first-import handling runs once per volume, even if the importer signals it
            // again.
            if (!firstDecompressionFinishedTreated.contains(voxelDataImporter.getVoxelData())) {
                firstDecompressionFinishedTreated.add(voxelDataImporter.getVoxelData());
                if (progressModel != null) {
                    progressModel.setMessage(Language.translate("Processing") + "...");
                }
                onFirstDecompressionFinished(voxelDataImporter.getVoxelData());

                // Saves the displayed contrast into the current phase, as changePhase does, so
                // switching phases keeps it.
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
     * Sums the download progress reported by each phase volume; 0 when the container is not set.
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

    /**
     * Runs when a volume completes its first import: checks positioning, computes spacing, and for
     * the current volume sets focus bounds, default configuration and contrast; the listener setup
     * below runs only for the importer volume.
     */
    public void onFirstDecompressionFinished(VoxelData data) {
        if (data.getDicomStudy().getNbSlices()>0) {

            // The positioning and gantry tilt warnings are skipped when the workspace contains a
            // native panel, and the tilt is only checked when positioning information is present.
            if (!getWorkspace().containsNative() && !checkAndWarnIfNoImagePositionOrOrientation(currentVoxelData)) {
                checkAndWarnIfGantryTilt(currentVoxelData);
            }

            data.computePixelSpacing();

            if ((data==getCurrentVoxelData())) {
                VoxelPosition3D initialPosition = null;
                if (focusPointManagers != null) {
                    VoxelPosition3D bounds = data.getBounds();
                    initialPosition = new VoxelPosition3D(0.0, 0.0, 0.0);
                    // The main focus point is bounded from the voxel origin to the volume's
                    // bounds, for example 0..512, 0..512, 0..200.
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
                // Falls back to the current phase's first image when the volume has no displayed
                // image to read the header from.
                if(getCurrentVoxelData().getOneDisplayedImage() == null) {
                    dicomHeader = voxelDatas.getCurrentVoxelDicomImage().getDicomImages().get(0).getDicomHeader();
                } else {
                    dicomHeader = getCurrentVoxelData().getOneDisplayedImage().getDicomHeader();
                }

                // Window Center (0028,1050) and Window Width (0028,1051)
                dicomTLV centerTLV = dicomHeader.getTLV(0x281050);
                dicomTLV widthTLV = dicomHeader.getTLV(0x281051);
                // When the header has no window centre or width, the calling thread waits one
                // second and an automatic contrast is scheduled on the EDT.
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

                // Clearing the stored default makes the next getDefaultWindowParam call rebuild
                // it.
                defaultWindowParam = null;
                Viewer2DComparator.notifyFirstResolutionAvailable(getDicomStudy());
                // The window parameter can also request automatic contrast, done on the EDT and
                // saved into the current phase.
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
        // Multi-phase series enable the dynamic controls of the workspace control panel.
        if (voxelDatas.isMultiPhases()) {
            getWorkspace().getControlPanel().setDynamicEnabled(true);
        }
        // Each run of this branch registers a new focus point listener and new axes listeners.
        if (data == voxelDataImporter) {
            initFocusPointListener();
            initAxeListeners();
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getMainPanel() != null) {
                    getMainPanel().requestFocusInWindow();
                }
            }
        });

        // Each panel showing the CT or fusion source takes the best display for the first study,
        // and every panel's zoom is reset and reapplied.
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

	/**
	 * @param voxelData
	 *            le volume chargé
	 */
	public void setMainVoxelData (VoxelData voxelData) {

		// Like onFirstDecompressionFinished but without the native-panel test, the header contrast
		// handling or the zoom reset; used to install an already loaded volume.
		if (voxelData.getDicomStudy ().getNbSlices () > 0) {

			if (!checkAndWarnIfNoImagePositionOrOrientation (currentVoxelData)) {

				checkAndWarnIfGantryTilt (currentVoxelData);
			}

			voxelData.computePixelSpacing ();

			if (voxelData == getCurrentVoxelData ()) {

				VoxelPosition3D bounds = voxelData.getBounds ();
				focusPointManagers.get ("main").setBounds (new VoxelPosition3D (0D, 0D, 0D), new VoxelPosition3D (bounds.getX (), bounds.getY (),
						bounds.getZ ()));

				getWorkspace ().onFirstDecompressionFinished ();

				setDefaultConfiguration ();
			}
		}

		if (voxelData == voxelDataImporter) {

			initFocusPointListener ();
			initAxeListeners ();
		}

		SwingUtilities.invokeLater (new Runnable () {

			@Override
			public void run () {

				/* Redonne le focus au panneau principal */
				if (getMainPanel () != null) {

					getMainPanel ().requestFocusInWindow ();
				}
			}
		});
	}

	/**
	 * Registers axesEventListener on every panel of the current workspace.
	 */
	public void initAxeListeners () {

		getWorkspace ().initAxeListeners (axesEventListener);
	}

	/**
	 * Adds a listener that converts each focus point event to patient coordinates and pushes it
	 * into the synchro object.
	 */
	public void initFocusPointListener () {

		getFocusPointManager ("main").addEventListener (new IEventListener () {

			@Override
			public void eventReceived (Event event) {

				if (event instanceof FocusPointEvent) {

					VoxelPosition3D voxelPosition = ((FocusPointEvent) event).getFocusPoint ();

					PatientPosition3D patientPosition = getCurrentVoxelData ().getPatientOrientation ().computePatientPosition (voxelPosition);

					boolean isAdjusting = ((FocusPointEvent) event).isAdjusting ();

					// The second test is true when the synchro's adjusting flag differs from the
					// event's, because ! binds before ==.
					if (!synchro.toPatientPosition ().equalsApprox (patientPosition) || !synchro.isAdjusting () == isAdjusting) {

						synchro.updateFrom (patientPosition, isAdjusting);

						// Propagation starts only when the synchro is not already propagating, so
						// a change that arrives during propagation does not start another.
						if (!synchro.isPropagating ()) {

							propagateSynchronization (null);
						}
					}
				}
			}
		});
	}

	/**
	 * Checks the gantry tilt of one displayed image; a non-zero Float value adds a warning text
	 * and logs the study and patient identifiers, and any error is only logged.
	 */
	public void checkAndWarnIfGantryTilt (VoxelData voxelData) {

		try {

			dicomImage image = voxelData.getOneDisplayedImage ();

			if (image != null && image.getDicomHeader () != null) {

				/* Gantry/Detector Tilt (0018,1120) */
				dicomTLV tlv = image.getDicomHeader ().findATLV (0x00181120);

				if (tlv != null) {

					Object valueFromVR = tlv.getValueFromVR ();

					if (valueFromVR != null && valueFromVR instanceof Float) {

						float gantryTilt = (Float) valueFromVR;

						if (gantryTilt != 0F) {

							WarningActor.addOtherText ("These images were acquired with a gantry tilt. They will be displayed with a distortion in the M.P.R. viewer.");

							dicomStudy dicomStudy = voxelData.getDicomStudy ();

							Patient patient = dicomStudy.getPatient ();
							LOGGER.info ("M.P.R. : Gantry tilt detected : " + dicomStudy.getId () + "," + patient.getName () + "-"
									+ patient.getPrimaryIdentifier ().toString ());
						}
					}
				}
			}
		} catch (Exception e) {

			LOGGER.error (e.getMessage (), e);
		}
	}

	/**
	 * @return true si la détection a eu lieu
	 */
	private boolean checkAndWarnIfNoImagePositionOrOrientation (final VoxelData voxelData) {

		try {

			List<VoxelDataSourceDisplayedImage> displayedImages = voxelData.getDisplayedImages ();

			if (!VectorUtilities.atLeastOne (displayedImages, new Condition<VoxelDataSourceDisplayedImage> () {

				@Override
				public boolean test (VoxelDataSourceDisplayedImage object) {

					if (object.isInitialized ()) {

						int studyImagePosition = object.getStudyImagePosition ();

						dicomStudy dicomStudy = voxelData.getDicomStudy ();

						// Positions outside the study's slice range count as having the
						// information.
						if (studyImagePosition >= 0 && studyImagePosition < dicomStudy.getNbSlices ()) {

							dicomImage dicomImage = dicomStudy.getDicomImage (studyImagePosition);

							return !dicomImage.isImageOrientationDefined () || !dicomImage.isImagePositionDefined ();
						}
					}
					return false;
				}

			})) {

				return false;
			}

			LorratecDialog.okDialog (Language.translate ("Missing information"),
					Language.translate ("These images are missing some positioning information, they may be displayed with a distortion in the M.P.R. viewer."), MprImageWindow.this,
					LorratecDialog.ICON_WARNING);

			dicomStudy dicomStudy = voxelData.getDicomStudy ();

			Patient patient = dicomStudy.getPatient ();
			LOGGER.warn ("M.P.R. : Missing some image position or orientation : " + dicomStudy.getId () + "," + patient.getName () + "-"
					+ patient.getPrimaryIdentifier ().toString ());

			return true;
		} catch (Exception e) {

			LOGGER.error (e.getMessage (), e);
		}
		return false;
	}

	/**
	 * Resets the display to the default: the stored default is cleared so it is recomputed,
	 * applied, then replaced by a snapshot of the resulting state for later restores.
	 */
	public void setDefaultConfiguration () {

		/*
		 * on efface la configuration actuelle
		 */
		defaultWindowParam = null;

		/*
		 * définit la configuration par défaut
		 */
		this.setParam (getDefaultWindowParam ());

		/*
		 * dis au gestionnaire de taille de pixel qu'il peut refaire son initialisation
		 */
		getCurrentPixelSizeManager ().reinitPixelSizeFlag ();

		/*
		 * stocke cette configuration pour plus tard
		 */
		defaultWindowParam = buildParam ();

		/*
		 * initialise le texte affiché
		 */
		chooseDisplayTextOnSlices ();

		// Reference lines are shown everywhere exactly when the last clicked slice shows a native
		// plane.
		setDisplayRefLinesEverywhere (isRefLinesEnabled ());

		/*
		 * active et désactive certaines actions
		 */
		reevaluateConcernedViewersActions ();
	}

	/**
	 * Builds the default parameter on first use, with the focus point at the volume centre, for
	 * example bounds 512, 512, 200 give 256, 256, 100, unless an opening position was set by
	 * localBedPositionComparison.
	 */
	public MprImageWindowParam getDefaultWindowParam () {

		if (defaultWindowParam == null) {

			defaultWindowParam = new MprImageWindowParam (new VoxelPosition3D (0D, 0D, 0D), getWorkspace ().getDefaultParam (this));

			if (defaultOpeningPatientPosition == null) {

				/* Dimensions du volume (en voxel) */
				VoxelPosition3D bounds = currentVoxelData.getBounds ();

				// In the native layout the centre is projected on the plane through the middle
				// displayed image, for example index 100 of 201 images, with normal along the
				// voxel z axis, so the focus lands on that image.
				if (isNativeWorkspaceLayout () && getCurrentVoxelData ().getPatientOrientation () != null) {

					VoxelDataSourceDisplayedImage image = getCurrentVoxelData ().getDisplayedImages ().get (
							getCurrentVoxelData ().getDisplayedImages ().size () / 2);

					float[] imagePositionSingleFrame = image.getDicomHeader ().getImagePositionSingleFrame ();

					if (imagePositionSingleFrame != null) {

						/*
						 * Projette le centre du volume sur le plan de l'image du milieu
						 */
						Plane<VoxelPosition3D> plane = new Plane<> (new VoxelPosition3D (0D, 0D, 1D), getCurrentVoxelData ().getPatientOrientation ().computeVoxelPosition3D (new PatientPosition3D (imagePositionSingleFrame[0],
								imagePositionSingleFrame[1], imagePositionSingleFrame[2])));
						VoxelPosition3D newFocusPoint = plane.computeProjection (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
						defaultWindowParam.setFocusPoint (newFocusPoint);
					} else {

						defaultWindowParam.setFocusPoint (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
					}
				} else {

					defaultWindowParam.setFocusPoint (new VoxelPosition3D (bounds.getX () / 2D, bounds.getY () / 2D, bounds.getZ () / 2D));
				}
			} else {

				// A comparison opening position in patient coordinates is converted to voxel
				// coordinates of the current volume.
				VoxelPosition3D position3D = getCurrentVoxelData ().getPatientOrientation ().computeVoxelPosition3D (defaultOpeningPatientPosition);
				defaultWindowParam.setFocusPoint (position3D);
			}
			defaultWindowParam.setPixelSize (currentPixelSizeManager.getPixelSize ());
		}
		return defaultWindowParam;
	}

	/**
	 * Remplace tous les paramètres actuels par ceux passés en paramètre
	 */
	public void setParam (MprImageWindowParam param) {

		/*
		 * définit les préférences du workspace actuel
		 */
		getMprImageWindowParam ().setWorkspaceParam (param.getWorkspaceParam ());

		getWorkspace ().setParam (param.getWorkspaceParam ());

		/*
		 * Restitue l'endroit où l'utilisateur regardait...
		 */
		if (param.getFocusPoint () != null) {

			VoxelPosition3D focusPoint = param.getFocusPoint ();

			for (MprFocusPointManager fpm : focusPointManagers.values ()) {

				/* Décale d'abord le point pour forcer le rafraîchissement */
				fpm.setFocusPoint (focusPoint.plus (new VoxelPosition3D (1D, 0D, 0D)), true);

				setAndAjustFocusPoint (fpm, focusPoint, false);
			}
		}

		if (param.getPixelSize () != null) {

			getCurrentPixelSizeManager ().setPixelSize (param.getPixelSize ());
		}
	}

	/**
	 * @return une nouvelle instance de {@code MprImageWindowParam} avec les éléments principaux actuellement en place.
	 */
	public MprImageWindowParam buildParam () {

		if (mprImageWindowParam == null) {

			mprImageWindowParam = new MprImageWindowParam ();
			mprImageWindowParam.getEventProducer ().addEventListener (mprWindowParamsListener);
		}
		mprImageWindowParam.setFocusPoint (getFocusPointManager ("main").getFocusPoint ());
		mprImageWindowParam.setWorkspaceParam (getWorkspace ().buildParam ());
		mprImageWindowParam.setPixelSize (getCurrentPixelSizeManager ().getPixelSize ());

		return mprImageWindowParam.copy ();
	}

	public JPanel getMainPanel () {

		return imageSliceContainerPanel;
	}

	/**
	 * Removes the workspace's panel container from the main panel and drops the fusion control
	 * panel.
	 */
	public void removeSlices () {

		this.imageSliceContainerPanel.remove (this.getWorkspace ().getImageSliceContainerPanel ());
		setFusionControlPanel (null);
	}

	public VoxelData getCurrentVoxelData () {

		return currentVoxelData;
	}

	public VoxelData getFusionVoxelData () {

		return fusionVoxelData;
	}

	/**
	 * Null before createWorkspace and after cleanMemory.
	 */
	public MprWorkspace getWorkspace () {

		if (workSpacesManager == null) {

			return null;
		}
		return workSpacesManager.getCurrentWorkspace ();
	}

	public MprWorkSpacesManager getWorkspacesManager () {

		return workSpacesManager;
	}

	/**
	 * Pour des opérations globales sur {@code dicomImage} placés dans {@code MprImageWindow}
	 */
	public dicomImage getDisplayedImage (int i) {

		return currentVoxelData.getDicomImageDisplayedAtPosition (i);
	}

	public MprFocusPointManager getFocusPointManager (String name) {

		return focusPointManagers.get (name);
	}

	public MprFocusPointManager getFocusPointManager () {

		return focusPointManagers.get ("main");
	}

	public MprPixelSizeManager getCurrentPixelSizeManager () {

		return currentPixelSizeManager;
	}

	@Override
	public DefaultEventProducer getEventProducer () {

		return eventProducer;
	}

	@Override
	public void onOrthoPointer (ImageSlice is, Point point, boolean isDragging) {

		if (thisLorratecApplication.isDevModeEnabled ()) {

			try {

				ImagePoint imagePoint = is.computeImagePoint (new ScreenPoint (point.getX (), point.getY ())).roundInt ();
				PixelPosition3D voxelPosition = is.computePixelPosition3D (imagePoint).roundInt ();
				dicomImage dicomImage = is.getDicomImage ();
				float pixel = dicomImage.getPixelRaster ().getPixel ((int) imagePoint.getX (), (int) imagePoint.getY ());

				float rescaledValue = (pixel * dicomImage.getSlope ()) + dicomImage.getShift ();
				is.getImageSliceViewer ().setInfoLine ("Pixel value(" + imagePoint.getX () + "," + imagePoint.getY () + ")=" + pixel + " Rescaled:"
						+ rescaledValue + " - " + voxelPosition);
			} catch (ArrayIndexOutOfBoundsException e) {

				LOGGER.error (e.getMessage (), e);
			}
		}

		MprImageWindowSlice slice = (MprImageWindowSlice) is;

		ScreenPosition2D position2d = new ScreenPosition2D (point);

		// The clicked screen point becomes a voxel position on that slice and the new main focus
		// point, with dragging as the adjusting flag.
		VoxelPosition3D voxelPosition = slice.computeVoxelPosition (position2d);

		getFocusPointManager ("main").setFocusPoint (voxelPosition, isDragging);

		String reason = "onOrthoPointer " + (isDragging ? "(dragging)" : "") + " Point [" + point.toString () + "] from Slice [" + is.getName () + "]";

		onUserNavigated (reason);
	}

	@Override
	public void onOrthoPointerDeactivate () {
	}

	@Override
	public boolean isDisplay3DPointer () {

		return true;
	}

	/**
	 * La méthode remet à zéro la configuration d'affichage
	 */
	@Override
	public void restoreThisViewer () {

		super.restoreThisViewer ();

		/*
		 * remet à zéro la configuration
		 */
		setDefaultConfiguration ();

		/*
		 * Sans fenêtrage ni rescale dans l'en-tête, un contraste automatique est calculé
		 */
		dicomHeader dicomHeader = getCurrentVoxelData ().getOneDisplayedImage ().getDicomHeader ();
		dicomTLV centerTLV = dicomHeader.getTLV (0x00281050);
		dicomTLV widthTLV = dicomHeader.getTLV (0x00281051);
		dicomTLV rescaleSlope = dicomHeader.getTLV (0x00281053);
		dicomTLV rescaleIntercept = dicomHeader.getTLV (0x00281052);

		// Automatic contrast is scheduled only when the header lacks both a usable window and a
		// usable rescale.
		if ((centerTLV.getLength () == 0 || widthTLV.getLength () == 0) && (rescaleIntercept.getLength () == 0 || rescaleSlope.getLength () == 0)) {

			SwingUtilities.invokeLater (new Runnable () {

				@Override
				public void run () {

					doImgProcAutoContrast (null, false);
				}
			});
		}

		MprExport currentExport = getExportManager ().getCurrentExport ();

		if (currentExport != null) {

			currentExport.cancel ();
		}

		// Propagation is turned off while per-slice parameters are reapplied, so these restores do
		// not reach other viewers, and turned back on afterwards.
		DisplayedParamApplicationPropagationHub.setPropagationActive (false);

		for (MprImageWindowSlice slice : getWorkspace ().getMprImageWindowSlices ()) {

			/*
			 * Reprend la configuration propre à chaque vue
			 */
			String mprId = slice.getMprId ();

			if (specificSliceParam.containsKey (mprId)) {

				for (StudyParams studyParam : specificSliceParam.get (mprId)) {

					slice.applySpecificParameterOnSlice (studyParam.getDicomStudy (), studyParam.getParams ());
				}
			}
		}

		/*
		 * Restaure aussi les vues VRT
		 */
		if (getWorkspace () instanceof WorkspaceWithVrt) {

			for (VrtImageSlice vrtSlice : ((WorkspaceWithVrt) getWorkspace ()).getVrtSlices ()) {

				vrtSlice.restoreThisViewer ();
			}
		}

		DisplayedParamApplicationPropagationHub.setPropagationActive (true);

		MprChangeMainViewAction.changeMainView (this, "Axial-R", "Main");

		/*
		 * Réinitialise la matrice de transformation
		 */
		getCurrentVoxelData ().getPatientOrientation ().setTransformMatrix (null);
	}

	@Override
	public void cleanMemory () {

		super.cleanMemory ();

		if (acceleratorManager != null) {

			acceleratorManager.unregisterKeyboardActions ();
			acceleratorManager.clean ();
			acceleratorManager = null;
		}

		if (workSpacesManager != null) {

			workSpacesManager.cleanMemory ();
			workSpacesManager = null;
		}

		if (actions != null) {

			actions.cleanMemory ();
			actions = null;
		}
		// A fresh root pane replaces the old one, dropping its references to this window's
		// components.
		this.setRootPane (new JRootPane ());
		voxelDatas.decrementReferenceCount ();
		fusionVoxelDatas.decrementReferenceCount ();

		if (referencedVoxelData != null) {

			referencedVoxelData.decrementReferenceCount ();
		}

		if (fusionVoxelData != null) {

			fusionVoxelData.decrementReferenceCount ();
		}

		CustomSequenceLabelManagerDialog.getEventProducer ().removeEventListener (customSequenceLabelManagerDialogListener);

		if (focusPointManagers != null) {

			focusPointManagers.clear ();
		} else if (LOGGER.isDebugEnabled ()) {

			LOGGER.debug ("Focus point manager was null when cleaning memory after closing 3D viewer.");
		}
		currentPixelSizeManager = null;
		exportFactory = null;

		mprImageWindowParam = null;

		progressModel = null;
		progressGlassPane = null;

		this.getContentPane ().removeAll ();

		toolbarsPanel = null;
		this.setJMenuBar (null);

		mainToolbar = null;

		imageSliceContainerPanel = null;

		bookmarkHistory = null;
	}

	@Override
	public boolean doToolsDeleteAllItems () {

		Vector<dicomImage> images = getDicomImagesWithObjects ();

		boolean allDeleted = true;

		for (int i = 0; i < images.size (); i++) {

			dicomImage di = images.elementAt (i);

			if (di != null) {

				ImageLayerList imageLayers = di.getImageLayers ();
				List<ImageLayerObjects> layerObjects = imageLayers.getLayerObjects ();

				for (@SuppressWarnings ("rawtypes")
				ImageLayerObjects objects : layerObjects) {

					allDeleted = objects.deleteAllObjects () && allDeleted;
				}
			}
		}

		for (ImageSlice is : getImageSlices ()) {
			
			StudyLayerObjects layerObjects = (StudyLayerObjects) is.getImageSliceViewer ().getCurrentLayer ();

			allDeleted = layerObjects.deleteAllNewObjects () && allDeleted;
		}

		if (!allDeleted) {

			LorratecDialog.infoDialog (this, Language.translate ("Delete all new items"), Language.translate ("Some objects were not deleted because") + "\n"
					+ Language.translate ("either they are already saved in the database") + "\n" + Language.translate ("or they are used in a measure follow-up."));

			if (LOGGER.isDebugEnabled ()) {

				LOGGER.debug ("Some objects were not deleted.");
			}
		}
		repaintMyDicomStudySlices ();
		actions.reevaluateEnabledActions ();
		return true;
	}

	/**
	 * Permet de spécifier si l'on souhaite que la résolution soit conservée au maximum pour le rendu.
	 *
	 * @param newValue
	 *            {@code true} permet la résolution fine, {@code false} la désactive
	 */
	public void setFineRendering (boolean newValue) {

		getMprImageWindowParam ().setFineRendering (newValue);
	}

	public MprExportManager getExportManager () {

		return exportFactory;
	}

	@Override
	public void navigateDown () {

		MprImageWindowSlice lastClicked_ImageSlice = (MprImageWindowSlice) getLastClickedImageSlice ();

		if (lastClicked_ImageSlice == null) {

			lastClicked_ImageSlice = getWorkspace ().getPanels ().get (0);
		}

		lastClicked_ImageSlice.navigate (-1, false, true, false);
	}

	@Override
	public void navigateUp () {

		MprImageWindowSlice lastClicked_ImageSlice = (MprImageWindowSlice) getLastClickedImageSlice ();

		if (lastClicked_ImageSlice == null) {

			lastClicked_ImageSlice = getWorkspace ().getPanels ().get (0);
		}

		lastClicked_ImageSlice.navigate (1, false, true, false);
	}

	/**
	 * Change le clut de la dernière vue cliquée grâce à son nom.
	 *
	 * @param choice
	 *            Nom du clut
	 */
	@Override
	public void applyNewClut (String choice) {

		ImageSlice is = getLastClickedImageSlice ();

		if (is != null) {

			DisplayedImage currentDisplayedImage = is.getCurrentDisplayedImage ();

			if (currentDisplayedImage != null) {

				if (currentDisplayedImage.getDicomImage ().getDicomStudy () != null) {

					currentDisplayedImage.getParameters ().setClutName (choice);
				}
			}
		}
	}

	@Override
	public void doImgProcAutoContrast(Rectangle area, boolean takeValuesFromWholeSeries) {
		if (takeValuesFromWholeSeries) {
			throw new IllegalStateException("Better windowing whole series is not implemented.");
		}

		ImageSlice slice = getLastClickedImageSlice();
		// With no area, a workspace that has a working panel uses that panel instead of the last
		// clicked slice.
		if (area == null && getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
			slice = getWorkspace().getWorkingPanel();
		}

		if (slice == null) {
			return;
		}

		DisplayedImage displayedImage = slice.getCurrentDisplayedImage();

		if (displayedImage == null) {
			// If there's no displayedImage, head back to start
			displayedImage = slice.getDisplayedImages().get(0);
		}

		dicomImage di = displayedImage.getDicomImage();
		// betterContrast writes its result into the image's slice parameter, which is read back
		// just below.
		di.betterContrast(area);

		int C = di.getSliceParam().getContraste();
		int W = di.getSliceParam().getLuminance();

		MprImageWindowSliceParam sp = (MprImageWindowSliceParam) displayedImage.getParameters();
		sp.setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
	}

	@Override
	public void computeSliceSpacingAuto() {
		currentVoxelData.computePixelSpacing();
	}

	/**
	 * Prints one page holding the chosen slice through the shared print job and glass pane.
	 */
	public void print() {
		LorratecPrintJob extention = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
		IImageWindowPrintProvider printProvider = new MprImageWindowPrintProvider();
		extention.print(printProvider, null);
	}

	/**
	 * Opens a fixed-size, non-resizable preview built from the same print provider.
	 */
	public void printPreview() {
		Preview pp = new Preview(new Dimension(400, 500), this, new MprImageWindowPrintProvider());
		pp.setResizable(false);
		pp.setVisible(true);
	}

	/**
	 * Rebinds every slice to the current phase number and volume, then rebuilds each slice's image
	 * and refreshes it; volume rendering panels get the volume as well.
	 */
	private void setInput() {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice imageSlice : imageSlices) {
			((MprImageWindowSlice) imageSlice).getFilter().setPhaseNumber((getCurrentPhaseNumber()));
			((MprImageWindowSlice) imageSlice).getFilter().setInput(currentVoxelData);
			((MprImageWindowSlice) imageSlice).updateImageData(imageSlice::refresh);
		}
		for (VrtImageSlice slice : getVrtSlices()) {
			slice.setInput(currentVoxelData);
		}
	}

	private void setLastRatio() {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice imageSlice : imageSlices) {
			imageSlice.setLastRatio();
		}
	}

	/**
	 * Uses the default slice to decide: a displayed contrast and luminance both at zero triggers
	 * automatic contrast, otherwise every slice gets the current phase's stored values.
	 */
	private void setContrasteAndLuminance() {

		ImageSlice imageSlice = getDefaultImageSlice();

		if (imageSlice != null) {
			ContrasteAndLuminance contrasteAndLuminance = imageSlice.getCurrentDisplayedImage().getParameters().getContrasteAndLuminance();

			// If contrast and luminance is not set
			if (Float.compare(0, contrasteAndLuminance.getContraste()) == 0 && Float.compare(0, contrasteAndLuminance.getLuminance()) == 0) {
				// Call autoContrast
				doImgProcAutoContrast(null, false);
			}
			else {
				List<? extends ImageSlice> imageSlices = getImageSlices();
				for (ImageSlice is : imageSlices) {
					is.getCurrentDisplayedImage().getParameters().setContrasteAndLuminance(voxelDatas.getCurrentVoxelDicomImage().getContrasteAndLuminance());
				}
			}
		}
	}

	/**
	 * Produces one generated image per phase from the last clicked slice, which must exist, then
	 * returns to the phase that was current before.
	 */
	public void generateDicomImage(MprDicomImageProducer.IDicomImageListener listener) {
		KeySerieSequencer currentKey = voxelDatas.getCurrentSequencer();
		for (KeySerieSequencer key : voxelDatas.keySet()) {
			voxelDatas.setCurrentSequencer(key);
			setInput();
			((MprImageWindowSlice) getLastClickedImageSlice()).getDicomImageProducer().getDicomImage(listener, null, null);
		}
		voxelDatas.setCurrentSequencer(currentKey);
		setInput();
	}

	/**
	 * Print source for this window: one page holding a single slice.
	 */
	class MprImageWindowPrintProvider implements IImageWindowPrintProvider {

		@Override
		public int getNumberOfPages() {
			return 1;
		}

		@Override
		public void printInGraphics(Graphics pjg, int pageNumber, Dimension dim, Point startPosition, float realSizeFactor) {
			// take last clicked slice by default, else working panel, else any slice
			ImageSlice slice = MprImageWindow.this.getLastClickedImageSlice();
			// A workspace with a working panel prints that panel even when another slice was
			// clicked; the first slice is used when no slice is found.
			if (getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
				slice = getWorkspace().getWorkingPanel();
			}
			if (slice == null) {
				slice = getImageSlices().get(0);
			}
			List<ImageSlice> slicesToPrint = new ArrayList<>();
			slicesToPrint.add(slice);

			// just print the selected slice on one screen
			getImageWindowParam().getMatrixDimension().width = 1;
			getImageWindowParam().getMatrixDimension().height = 1;

			MprImageWindow.this.printInGraphics(pjg, dim, startPosition, realSizeFactor, slicesToPrint);
		}

		@Override
		public String getJobName() {
			return "TM-Reception : " + getDicomStudy().getDmRef().getName();
		}

		@Override
		public Frame getReferenceFrame() {
			return MprImageWindow.this;
		}
	}

	@Override
	public JPanel getToolbarPanel() {
		return toolbarsPanel;
	}

	@Override
	public boolean finish(boolean force) {
		setState(0, 2);
		for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		windowFinishListeners.clear();
		windowPositionListeners.clear();
		return super.finish(force);
	}

	@Override
	public boolean forceFinish(boolean renumberContinuous) {
		synchronized (this) {
			basicElHeader currentEm = getCurrentEm();
			if (currentEm != null && currentEm.getDmRef() != null) {
				// Only stop the download when no other MPR viewer shows this document
				List<Viewer> viewers = ViewerManager.getViewerListForDoc(currentEm.getDmRef().getId());
				boolean stopDownload = true;
				for (Viewer viewer : viewers) {
					if (viewer != this) {
						if (viewer instanceof MprImageWindow) {
							stopDownload = false;
						}
					}
				}
				if (stopDownload) {
					setState(0, 2);
				}
			}
		}

		for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		windowFinishListeners.clear();
		windowPositionListeners.clear();

		return super.forceFinish(renumberContinuous);
	}

	@Override
	public String getToolPropertyName(MouseToolsManager.ToolSides side) {
		switch (side) {
			case LEFT:
				return "leftTools3DViewer";
			case RIGHT:
				return "rightTools3DViewer";
			case CENTER:
				return "centerTools3DViewer";
			case WHEEL:
				return "wheelTools3DViewer";
			case LEFTANDRIGHT:
				return "leftAndRightTools3DViewer";
			case CENTERANDRIGHT:
				return "centerAndRightTools3DViewer";
			case LEFTANDCENTER:
				return "leftAndCenterTools3DViewer";
			case BACK:
				return "backTools3DViewer";
			case FORWARD:
				return "forwardTools3DViewer";
			default:
				return null;
		}
	}

	@Override
	public List<dicomImage> getDicomImages() {

		VoxelData currentDisplayedVoxelDataSource = getCurrentDisplayedVoxelDataSource();

		if (currentDisplayedVoxelDataSource != null && currentDisplayedVoxelDataSource.isFirstImportationFinished()) {
			List<dicomImage> result = new Vector<>();
			for (int i = 0; i < currentDisplayedVoxelDataSource.getDisplayedImagesCount(); i++) {
				result.add(currentDisplayedVoxelDataSource.getDicomImageDisplayedAtPosition(i));
			}
			return result;
		}
		else {
			return super.getDicomImages();
		}
	}

	@Override
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner) {
		return getWorkspace().isSliceOnCorner(slice, corner);
	}

	@Override
	public void setLastClickedImageSlice(ImageSlice is) {
		if (super.getLastClickedImageSlice() == is) {
			return;
		}

		// Remove the ref line of the previous last clicked image
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Remove the ref line of the previous last clicked image");
		}

		if (super.getLastClickedImageSlice() != null) {
			super.getLastClickedImageSlice().repaint();
		}
		super.setLastClickedImageSlice(is);

		displayRefLinesEverywhere = ((MprWorkspaceGeneric) getWorkspace()).getDisplayRefLinesEverywhere(is);
		removeAllRefLines = ((MprWorkspaceGeneric) getWorkspace()).getRemoveAllRefLines(is);
		reevaluateConcernedViewersActions();

		if (LOGGER.isDebugEnabled() && isRefLinesEnabled()) {
			String sliceName = getActiveSliceName();
			LOGGER.debug("Enabling the reference lines in M.P.R [{}] layout for Slice [{}]", workspaceId, sliceName);
		}

		// The reference line manager is updated for this window, then all slices repaint.
		RefLineManager.getInstance().updateReference(this);
		repaintSlices();
	}

	/**
	 * Selects the panel whose mprId equals the given id; a null or unknown id changes nothing.
	 */
	public void setLastClickedImageSlice(final String id) {
		if (id != null) {
			for (Object o : getWorkspace().getPanels()) {
				MprImageWindowSlice slice = (MprImageWindowSlice) o;
				if (slice != null && slice.getMprId().equals(id)) {
					setLastClickedImageSlice(slice);
					return;
				}
			}
		}
	}

	/**
	 * Empty string unless the workspace is an MprWorkspaceGeneric.
	 */
	private String getActiveSliceName() {
		MprWorkspace workspace = getWorkspace();
		String name = "";
		if (workspace instanceof MprWorkspaceGeneric) {
			name = workspace.getWorkingPanel().getName();
		}

		return name;
	}

	/**
	 * Requires at least one reconstruction study, which getMprReconstructionDisplayedStudies
	 * creates.
	 */
	private dicomStudy getMprStudy() {
		return mprReconstructionDisplayedStudies.get(0).getDicomStudy();
	}

	@Override
	public StudyLayerList getStudyLayers() {
		if (getCurrentDisplayedStudy() != null && getCurrentDisplayedStudy().getDicomStudy() != null) {
			return getCurrentDisplayedStudy().getDicomStudy().getStudyLayers();
		}
		else {
			return null;
		}
	}

	@Override
	public boolean doDisplayRefreshTheView() {
		List<? extends MprImageWindowSlice> mprImageSlices = getMprImageSlices();
		for (MprImageWindowSlice slice : mprImageSlices) {
			slice.refreshCompletely();
		}
		return true;
	}

	@Override
	public boolean isContinuousDisplay() {
		return false;
	}

	@Override
	public void redrawInside() {
		repaint();
	}

	@Override
	protected void updateSynchronization(Point3D dmm, dicomStudy dicomStudy, boolean isAdjusting, PatientPosition3D position, String date) {
		if (isAdjusting && !isLiveNavigationComparison()) {
			return;
		}
		PatientPosition3D current = synchro.getFreezePoint();
		if (getComparisonMode() != COMPARISON_FREE) {
			// A position from another study is first converted between the two studies' frames of
			// reference; if the conversion returns null the offset received is used unchanged.
			if (position != null && dicomStudy != null && dicomStudy == getDicomStudy()) {
				dmm = position.minus(current);
			}
			else {
				// 0x00200052: Frame of Reference UID
				String origFrame = dicomStudy.getDicomImage(0).dh.getTLV(0x00200052).getValueAsString().trim();
				String destFrame = getDicomStudy().getDicomImage(0).dh.getTLV(0x00200052).getValueAsString().trim();
				ComparisonManager cm = ComparisonManager.getInstance();
				PatientPosition3D newPosition = cm.convertPatientPosition(position, origFrame, destFrame);
				if (newPosition != null) {
					dmm = newPosition.minus(current);
				}
			}
		}
		synchro.adjustCoordinates(dmm, isAdjusting);
		updateFromSynchronization();
	}

	@Override
	protected void updateSynchronization(ImageSlice sourceSlice, Map<String, PatientAxes> adjustmentAxes, dicomStudy mprStudy, boolean isAdjusting) {
		if (!isSynchroOutOfRange() && ((getWorkspace()) instanceof IWorkspaceWithWorkingPanel) && !(getWorkspace() instanceof IWorkspaceWithFixedAxes)) {
			for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
				if (sourceSlice != null && sourceSlice instanceof MprImageWindowSlice && sourceSlice.getMprId().equals(panel.getMprId())) {
					String panelName = panel.getMprId();
					PatientAxes adjustmentAxe = adjustmentAxes.get(panelName);
					synchro.adjustAxes(panelName, adjustmentAxe);
					PatientAxes currentAxes = panel.getPatientAxes() != null ? panel.getPatientAxes().round() : null;
					PatientAxes axes = synchro.getPatientAxes(panel.getMprId());
					// The panel receives new axes only when its rounded X or Y axis differs from
					// the synchro's, avoiding a useless update.
					if ((currentAxes != null && axes != null)
							&& (!(currentAxes.getXAxe().equalsApprox(axes.getXAxe())) || !(currentAxes.getYAxe().equalsApprox(axes.getYAxe())))) {
						panel.setPatientAxes(axes);
					}
				}
			}
		}
	}

	@Override
	public void updateFromSynchronization() {
		PatientPosition3D patientPosition = synchro.toPatientPosition();

		VoxelPosition3D voxelPosition3D = getCurrentVoxelData().getPatientOrientation().computeVoxelPosition3D(patientPosition);

		boolean focusPointInRange = getFocusPointManager("main").setFocusPoint(voxelPosition3D);
		setSynchroOutOfRange(!focusPointInRange);

		if (isSynchroOutOfRange()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(
						"Unable to UpdateFromSynchronization for 3D Viewer #{}: Synchro PatientPosition {} lead to Synchro Out Of Range. Resulting focus point {} is located near the synchronisation area {}",
						this.hashCode(), patientPosition, getFocusPoint(), getDisplayedTextCache().getDicomImageTextIndex());
			}
		}
	}

	@Override
	public void localBedPositionComparison(PatientPosition3D position, PatientAxes patientAxes, boolean anatomicalMode) {
		super.localBedPositionComparison(position, patientAxes, anatomicalMode);
		Map<String, PatientAxes> allPatientAxes = new HashMap<>();

		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			allPatientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}
		synchro.freezeAxes(allPatientAxes);
		defaultOpeningPatientPosition = new PatientPosition3D(position);
		if (getWorkspace() instanceof IWorkspaceWithWorkingPanelOtherThanCurrentPanel && patientAxes != null) {
			MprImageWindowSlice workingPanel = getWorkspace().getWorkingPanel();
			if (workingPanel != null) {
				workingPanel.setPatientAxes(patientAxes);
			}
		}
		LorratecSwingUtilities.executeInAwtThread(() -> updateFromSynchronization());
	}

	@Override
	public void localFreeComparison(boolean propagate) {
		Map<String, PatientAxes> patientAxes = new HashMap<>();
		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			patientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}

		synchro.freezeAxes(patientAxes);
		synchro.updateFrom(getFocusPoint(), false);
		synchro.freezeSynchronizationPoint();
		super.localFreeComparison(propagate);
	}

	@Override
	public void localAnatomicalComparison() {
		Map<String, PatientAxes> patientAxes = new HashMap<>();
		for (MprImageWindowSlice panel : getWorkspace().getPanels()) {
			patientAxes.put(panel.getMprId(), panel.getPatientAxes());
		}

		synchro.freezeAxes(patientAxes);
		synchro.updateFrom(getFocusPoint(), false);
		synchro.freezeSynchronizationPoint();
		localComparison(3, true);
	}

	protected MprBookmarkHistory getBookmarkHistory() {
		return bookmarkHistory;
	}

	@Override
	public PatientPosition3D getFocusPoint() {
		PatientPosition3D focusPoint = null;
		if (getCurrentVoxelData() != null && getCurrentVoxelData().getPatientOrientation() != null && getFocusPointManager("main") != null) {
			return getCurrentVoxelData().getPatientOrientation().computePatientPosition(getFocusPointManager("main").getFocusPoint());
		}
		return focusPoint;
	}

	@Override
	public void toPositionForOutOfRange() {
		getImageSlices().forEach(s -> {
			if (s instanceof MprImageWindowSlice) {
				MprImageWindowSlice mprS = (MprImageWindowSlice) s;
				mprS.toPositionForOutOfRange();
			}
		});
	}

	@Override
	public void setFocusPoint(PatientPosition3D patient3D) {
		setFocusPoint("main", patient3D, true);
	}

	@Override
	public void setFocusPoint(PatientPosition3D patient3D, boolean isAdjusting) {
		setFocusPoint("main", patient3D, isAdjusting);
	}

	public void setFocusPoint(PatientPosition3D patient3D, boolean isAdjusting, boolean forceUpdate) {
		setFocusPoint("main", patient3D, isAdjusting, forceUpdate);
	}

	public void setFocusPoint(String focusPointName, PatientPosition3D patient3D) {
		setFocusPoint(focusPointName, patient3D, true);
	}

	public void setFocusPoint(String focusPointName, PatientPosition3D patient3D, boolean isAdjusting) {
		setFocusPoint(focusPointName, patient3D, isAdjusting, false);
	}

	/**
	 * Converts the patient position with the current orientation and sets it on the named manager,
	 * on the AWT thread; missing volume or orientation only logs.
	 */
	public void setFocusPoint(String focusPointName, final PatientPosition3D patient3D, final boolean isAdjusting, final boolean forceUpdate) {
		LorratecSwingUtilities.executeInAwtThread(() -> {
			VoxelData voxelData = getCurrentVoxelData();
			if (voxelData != null) {
				PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
				if (patientOrientation != null) {
					VoxelPosition3D voxel3D = patientOrientation.computeVoxelPosition3D(patient3D);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Setting the focus point from the Patient Orientation of Viewer #{}", hashCode());
					}

					getFocusPointManager(focusPointName).setFocusPoint(voxel3D, isAdjusting, forceUpdate);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unable to set the focus point with the Patient Orientation of Viewer #{}", hashCode());
					}
				}
				else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Unable to set the focus point: could not obtain the Patient Orientation of Viewer #{}", hashCode());
					}
				}
			}
			else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to set the focus point: could not obtain the CurrentVoxelData of Viewer #{}", hashCode());
				}
			}
		});
	}

	@Override
	public void setPixelSize(SpacePosition3D pixelSize) {
		currentPixelSizeManager.setPixelSize(pixelSize);
	}

	@Override
	public void doChangeApplicationDomain(final int tadDomain) {
		super.doChangeApplicationDomain(tadDomain);
		if (getSelectedTAD() != 3) {
			Map<String, PatientAxes> patientAxes = new HashMap<>();
			for (MprImageWindowSlice it : getWorkspace().getPanels())
				patientAxes.put(it.getMprId(), it.getPatientAxes());
			synchro.freezeAxes(patientAxes);
		}
	}

	@Override
	public void setApplicationDomain(final int ta) {
		super.setApplicationDomain(ta);
		final ToggleAction comparisonToggleAction = (ToggleAction) getActions().getAction(
				"ComparisonInfobar");
		if (comparisonToggleAction != null) {
			comparisonToggleAction.onValueChanged();
		}
	}

	/**
	 * Refreshes the displayed images of all slices once the kernel is applied.
	 * @param name
	 */
	@Override
	public void applyFilteringKernel(final String name) {
		super.applyFilteringKernel(name);
		final List<? extends ImageSlice> imageSlices = getImageSlices();
		if (imageSlices != null) {
			for (ImageSlice slice : imageSlices) {
				slice.refreshDisplayedImages();
			}
			repaint();
		}
	}

	/**
	 * Exports the DICOM data of the study into a directory chosen by the user.
	 */
	public void doFileExportAs() {
		final dicomStudy studyToExport = getDicomStudyToExport();
		studyToExport.selectAll();

		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(Language.translate("Select directory for DICOM files export"));
		// Cancelling the chooser or refusing to create the directory stops here with nothing
		// exported.
		int returnVal = fc.showDialog(MprImageWindow.this, Language.translate("Export")); //$NON-NLS-1$
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File selectedFile = fc.getSelectedFile();
		if (!selectedFile.exists()) {
			if (!LorratecDialog.okCancelDialog(Language.translate("Create destination directory"), //$NON-NLS-1$
					Language.translate("Destination directory does not exist.") //$NON-NLS-1$
							+ "\n(" + selectedFile.getAbsolutePath() + ")\n" //$NON-NLS-1$
							+ Language.translate("Do you want to create this directory ?"), //$NON-NLS-1$
					MprImageWindow.this, LorratecDialog.ICON_QUESTION)) {
				return;
			}
			if (!selectedFile.mkdirs()) {
				LorratecDialog.errorDialog(MprImageWindow.this, Language.translate("Error"), //$NON-NLS-1$
						Language.translate("Impossible to create the directory") + " " + selectedFile.getAbsolutePath()); //$NON-NLS-1$
				return;
			}
		}

		SwingWorker<Boolean> worker = new SwingWorker<Boolean>() {
			@Override
			public Boolean construct() {
				List dicom = studyToExport.exportInDicom(MprImageWindow.this, new ControlerProgressModelAdapter(MprImageWindow.this), false,
						new ImageOutputContainer(selectedFile.getAbsolutePath(), "DICOM"), true);
				return (dicom == null ? false : true);
			}
		};
		worker.start();
	}

	@Override
	public boolean setProgressState(int value, int keyWord) {
		if (progressBar != null) {
			if (value == -1) {
				value = 0;
			}
			progressBar.setValue(value);
		}
		return true;
	}

	@Override
	public void setInfoLine(final String inform, final Color color, final Icon icon, final int delay, final int keyWord) {
		setInfoLine(inform, color, icon, delay);
	}

	@Override
	public boolean isSUVEnabled() {
		if (isFakeViewer()) {
			return true;
		}
		if (!isSUVValid()) {
			return false;
		}
		final DisplayedStudy bestSUVDisplayedStudy = getBestSUVDisplayedStudy();
		// Uses the first voxel data that holds the best SUV study
		for (VoxelData voxelData : Arrays.asList(getCurrentVoxelData(), getFusionVoxelData())) {
			if (voxelData != null && voxelData.getDicomStudy() != null && voxelData.getDicomStudy().getId() != null
					&& bestSUVDisplayedStudy.getDicomStudy().getId() != null && bestSUVDisplayedStudy.getDicomStudy() != null
					&& voxelData.getDicomStudy().getId().equals(bestSUVDisplayedStudy.getDicomStudy().getId())) {
				return voxelData.areAllImagesTransfered();
			}
		}
		return false;
	}

	@Override
	public boolean isSUVValid() {
		if (isFakeViewer()) {
			return true;
		}
		if (!SUVParameters.isSUVEnabled()) {
			return false;
		}
		if (isMednucWorkspace()) {
			return true;
		}
		/* Relies on the best SUV study among the displayed ones */
		final DisplayedStudy bestSUVDisplayedStudy = getBestSUVDisplayedStudy();
		if (bestSUVDisplayedStudy != null && bestSUVDisplayedStudy.getDicomStudy().isSUVStudy()) {
			if (!SUVParameters.checkSUVManufacturerModel(bestSUVDisplayedStudy.getDicomStudy().getManufacturerModelName())) {
				return false;
			}
			for (DisplayedStudy study : getDisplayedStudies()) {
				if (study.getDicomStudy().isSUVStudy()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void updateSUVSpherePosition() {
		final DisplayedStudy suvSeries = getBestSUVDisplayedStudy();
		if ((suvSeries != null) && (suvSeries.getDicomStudy().isSUVStudy())) {
			if (!isSUVActivated()) {
				return;
			}
			PatientPosition3D pat3d = getFocusPoint();
			dicomImage closestDicomImage = null;
			if (pat3d != null) {
				closestDicomImage = getBestSUVDisplayedStudy().getDicomStudy().getClosestDicomImage(pat3d);
			}
			VoxelPosition3D voxelPos3D = null;
			if (closestDicomImage != null) {
				voxelPos3D = closestDicomImage.computeImageVoxelPosition(pat3d);
				dicomImage[] mprImages = getBestSUVDisplayedStudy().getMprImages();
				for (int i = 0; i < mprImages.length; i++) {
					if (mprImages[i] == closestDicomImage) {
						voxelPos3D.setZ(i);
						break;
					}
				}
			}
			if (voxelPos3D != null) {
				PixelPosition3D pixelPosition = new PixelPosition3D(voxelPos3D.getX(), voxelPos3D.getY(), voxelPos3D.getZ());
				getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().setCurrentPosition3D(closestDicomImage, pixelPosition, pat3d, this);
			}
		}
	}

	/**
	 * Tells whether an SUV pointer or a 3D pointer is set as a mouse tool.
	 */
	@Override
	public boolean isSUVActivated() {
		return VectorUtilities.atLeastOne(MouseToolsManager.ToolSides.values(), new Condition<MouseToolsManager.ToolSides>() {
			@Override
			public boolean test(MouseToolsManager.ToolSides side) {
				return getMouseToolsManager().getTool(side).getTool() instanceof ActionImageSUVPointer
						|| getMouseToolsManager().getTool(side).getTool() instanceof ActionImage3DPointer;
			}
		});
	}

	/**
	 * Tells whether an SUV pointer is set as a mouse tool.
	 */
	@Override
	public boolean isSUVSphereDisplayed() {
		return VectorUtilities.atLeastOne(MouseToolsManager.ToolSides.values(), new Condition<MouseToolsManager.ToolSides>() {
			@Override
			public boolean test(MouseToolsManager.ToolSides side) {
				return getMouseToolsManager().getTool(side).getTool() instanceof ActionImageSUVPointer;
			}
		});
	}

	@Override
	public void applySUV(SUVDataModel dataModel) {
		PatientPosition3D patientPosition3D = ((MprImageWindowSlice) getLastClickedImageSlice()).computePatientPosition3D(dataModel.getPointAt(1));
		if (patientPosition3D != null) {
			setFocusPoint(patientPosition3D);
		}
		if (dataModel.getValues().get(MeasureValueType.SUV_RAD) != null) {
			getBestSUVDisplayedStudy().getDicomStudy().getSUVParam()
					.setSUVLengthInMM((float) (dataModel.getValues().get(MeasureValueType.SUV_RAD)).getDoubleValue(), this);
		}
		if (dataModel.getMasterValueType() != null) {
			getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().setSelectedSUVComputingType(dataModel.getMasterValueType());
		}
		Action act = getAvailableActionList().getAction("suvleft");
		// Sets the SUV tool back on the left mouse button.
		if (act != null && act instanceof ImageWindowMouseAction) {
			getMouseToolsManager().setTool(((ImageWindowMouseAction) act).getTool(), MouseToolsManager.ToolSides.LEFT, true);
		}
	}

	/**
	 * The fusion volume when the current displayed study is the fusion study, otherwise the
	 * current volume.
	 */
	private VoxelData getCurrentDisplayedVoxelDataSource() {
		if (getFusionVoxelData() != null && getCurrentDisplayedStudy() != null
				&& getCurrentDisplayedStudy().getDicomStudy() == getFusionVoxelData().getDicomStudy()) {
			return getFusionVoxelData();
		} else {
			return getCurrentVoxelData();
		}
	}

	/**
	 * Initialises fusion only when the fusion volume has no study yet and returns whether it did;
	 * orientations are compared on normalised row and column cosines before the study is attached.
	 */
	public boolean initializeFusion(DisplayedStudy disp) {
		boolean initializeFusion = getFusionVoxelData().getDicomStudy() == null;
		if (initializeFusion) {
			DisplayedStudyList disList = getDisplayedStudies();
			DisplayedStudy study1 = disList.get(0);

			dicomImage firstIm = study1.getDicomStudy().data.get(0);
			dicomImage myFirstIm = disp.getDicomStudy().data.get(0);
			float refOrient[] = myFirstIm.getDicomHeader().getImageOrientation();
			float ovOrient[] = firstIm.getDicomHeader().getImageOrientation();

			String errorMessage = Language.translate("The images don't have the same orientation.");
			boolean canFusion = true;
			boolean askConfirmationToContinue = false;
			String msgToDisplay = "";
			if (refOrient != null && ovOrient != null) {
				VoxelPosition3D refRowVoxel = new VoxelPosition3D(refOrient[0], refOrient[1], refOrient[2]);
				refRowVoxel = (refRowVoxel != null ? refRowVoxel.getNormalized() : null);
				VoxelPosition3D refColumnVoxel = new VoxelPosition3D(refOrient[3], refOrient[4], refOrient[5]);
				refColumnVoxel = (refColumnVoxel != null ? refColumnVoxel.getNormalized() : null);

				VoxelPosition3D ovRowVoxel = new VoxelPosition3D(ovOrient[0], ovOrient[1], ovOrient[2]);
				ovRowVoxel = (ovRowVoxel != null ? ovRowVoxel.getNormalized() : null);
				VoxelPosition3D ovColumnVoxel = new VoxelPosition3D(ovOrient[3], ovOrient[4], ovOrient[5]);
				ovColumnVoxel = (ovColumnVoxel != null ? ovColumnVoxel.getNormalized() : null);

				if (refRowVoxel != null && refColumnVoxel != null && ovRowVoxel != null && ovColumnVoxel != null) {
					//check the compatibility of orientations
					double rowScalar = refRowVoxel.innerProduct(ovRowVoxel);
					double columnScalar = refColumnVoxel.innerProduct(ovColumnVoxel);

					// Different studies are detected only when both the study comparison and the
					// Study Instance UID comparison fail; this question takes precedence over the
					// orientation one.
					if (!myFirstIm.getDicomStudy().isSameStudy(firstIm.getDicomStudy())
							&& !myFirstIm.getDicomStudy().getStudyInstanceUID().equalsIgnoreCase(firstIm.getDicomStudy().getStudyInstanceUID())) {
						askConfirmationToContinue = true;
						msgToDisplay = Language.translate("The images don't come from the same study. Proceed anyway ?");
					} else if (MathTools.compare(rowScalar, 1.0, 5.e-3) != 0 || MathTools.compare(columnScalar, 1.0, 5.e-3) != 0) {
						askConfirmationToContinue = true;
						msgToDisplay = Language.translate("The images don't have the same orientation. Proceed anyway ?");
					}
					if (askConfirmationToContinue) {
						if (!LorratecDialog.okCancelDialog(StringUtilities.formatMessage(Language.translate("{0} layer initialization"), //$NON-NLS-1$
								new Object[]{"FUSION"}), msgToDisplay, MprImageWindow.this,
								LorratecDialog.ICON_QUESTION)) {
							setCanViewerPerformFusion(false);
							setForcedFusion(false);

						} else {
							setForcedFusion(true);
							setCanViewerPerformFusion(true);
						}
					}
				} else {
					LOGGER.error("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: some vectors of image orientations are null");
					canFusion = false;
					errorMessage = Language.translate("An error occured while retrieving image orientations.");
				}
			} else {
				LOGGER.error("ElementLayersLoader.initPlaneLayersBitmapFromElMMs: missing image orientation");
				canFusion = false;
				errorMessage = Language.translate("Image orientations are missing in dicom header");
			}
			// A hard failure disables fusion, still lets the workspace run its fusion-finished
			// handling on the EDT, shows an error and returns false.
			if (!canFusion) {
				this.setCanViewerPerformFusion(false);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getWorkspace().onFirstFusionDecompressionFinished();
					}
				});
				LorratecDialog.errorDialog(this, StringUtilities.formatMessage(Language.translate("{0} layer initialization"), //$NON-NLS-1$
						new Object[]{"FUSION"}), errorMessage);
				return false;
			}
			if ((fusionVoxelData != null) && (fusionVoxelData instanceof VoxelDataSource)) {
				VoxelDataSource fusionVoxel = (VoxelDataSource) fusionVoxelData;
				fusionVoxel.setForcedFusion(this.isForcedFusion());
			}

			this.setCanViewerPerformFusion(true);
			if (getDisplayedStudies().size() < 2) {
				addDisplayedStudy(disp);
			}
			// The fusion importer receives its study, its own pixel size manager and the main
			// volume as matching target, so fusion voxels are resampled onto the main volume.
			fusionVoxelDataImporter.setDicomStudy(disp.getDicomStudy());
			fusionVoxelDataImporter.setPixelSizeManager(fusionPixelSizeManager);
			fusionVoxelDataImporter.setFusionTargetVoxelData(currentVoxelData);
			// Orientation changes, pixel size changes and the first partial decompression of the
			// fusion volume all trigger a recomputation of fusion matching.
			getFusionVoxelData().getPatientOrientation().getEventProducer().addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					if (event instanceof PatientOrientation.PatientOrientationChangedEvent) {
						updateFusionMatchParameters();
					}
				}
			});
			fusionPixelSizeManager.addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					updateFusionMatchParameters();
				}
			});
			getFusionVoxelData().getEventProducer().addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					if (event instanceof PartialDecompressionFinishedEvent) {
						if (((PartialDecompressionFinishedEvent) event).isFirstDecompression()) {
							onFirstFusionDecompressionFinished();
						}
					}
				}
			});

		}
		return initializeFusion;
	}

	@Override
	public void addFusionLayer(DisplayedStudy disp, final StudyLayer.LayerType layerType) {
		if (StudyLayer.LayerType.RTDOSE == layerType) {
			disp.getImageWindowParam().setClutName("Scale91"); //color table used for RTDOSE layers
		}
		initializeFusion(disp);
		List<dicomImage> images = disp.getDicomStudy().data;
		if (images.get(images.size() - 1).isDecompressionFinished() && !fusionVoxelDataImporter.isDicomImageImported(0)) {
			for (dicomImage dicomImage : images) {
				if (dicomImage.isDecompressionFinished()) {
					String message = Language.translate("Decompressing images") + "..."; //$NON-NLS-1$ //$NON-NLS-2$
					onDicomImageDecompressed(fusionVoxelDataImporter, disp.getDicomStudy(), dicomImage, message, null, true);
				}
			}
			stopProgressBar();
			updateFusionMatchParameters();
		}
	}

	@Override
	public boolean isFusionDone() {
		return getDisplayedStudies().size() == 2;
	}

	@Override
	public void initVolumeCurves(String studyId) {
		try {
			if (voxelDataImporter.getDicomStudy() != null && studyId.equals(voxelDataImporter.getDicomStudy().getId())) {
				if (!voxelDataImporter.isVolumeInitialized()) {
					ControlerProgressModelAdapter progressModel = new ControlerProgressModelAdapter(MprImageWindow.this);
					voxelDataImporter.initVolumes(progressModel);
				}
			} else if (fusionVoxelDataImporter.getDicomStudy() != null && studyId.equals(fusionVoxelDataImporter.getDicomStudy().getId())) {
				if (!fusionVoxelDataImporter.isVolumeInitialized()) {
					fusionVoxelDataImporter.initVolumes(progressModel);
				}
			} else if (!voxelDataImporter.isVolumeInitialized()) {
				ControlerProgressModelAdapter progressModel = new ControlerProgressModelAdapter(MprImageWindow.this);
				voxelDataImporter.initVolumes(progressModel);
			}
		} catch (RemoteException e) {
			onVtkConnectionProblem(e);
		}
	}

	@Override
	protected void onWindowActivated() {
		super.onWindowActivated();
		if (getDicomStudy() != null && isDecompressionFinished() && this.displayRefLinesEverywhere) {
			RefLineManager.getInstance().removeAllRefLines();
		}
		if (getSelectedTAD() == 3) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
			for (Object aPropagate : propagate) {
				if (aPropagate instanceof RefLineManager.RefLinePresenter) {
					RefLineManager.RefLinePresenter rlp = (RefLineManager.RefLinePresenter) aPropagate;
					if (rlp.getDicomStudy() != null && rlp.isDecompressionFinished() && rlp.getDisplayRefLinesEverywhere()) {
						RefLineManager.getInstance().removeAllRefLines();
					}
				}
			}
		}
	}

	/**
	 * MIP changes go to the other 3D windows among the propagation viewers; a parameter change
	 * event maximises the slice whose id is stored, or restores the layout when the id is null.
	 */
	private void onMprWindowParamsChanged(Event event) {
		if (event instanceof MipEvent) {
			List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation();
			for (ImageSliceViewer imageSliceViewer : viewersForPropagation) {
				if (imageSliceViewer != this && imageSliceViewer instanceof MprImageWindow) {
					((MprImageWindow) imageSliceViewer).propagateImageWindowParamChanged(getMprImageWindowParam(), event);
				}
			}
		}
		if (event instanceof MprImageWindowParam.MprImageWindowParamChangedEvent) {
			String maximizedSliceId = getMprImageWindowParam().getMaximizedSliceId();
			if (getWorkspacesManager().getCurrentWorkspace() instanceof IWorkspaceWithMaximizableSlices) {
				IWorkspaceWithMaximizableSlices workspace = (IWorkspaceWithMaximizableSlices) getWorkspacesManager().getCurrentWorkspace();
				if (maximizedSliceId != null) {// Last event was a maximize
					for (MprImageWindowSlice slice : getMprImageSlices()) {
						if (maximizedSliceId.equals(slice.getMprId()) && workspace.isSliceMaximizable(slice)) {
							workspace.maximizeSlice(slice);
							break;
						}
					}
				} else {// Last event was a minimize
					workspace.maximizeSlice(null);
				}
			}
		}
	}

	/**
	 * Hands the change to the current workspace, which applies it to its panels.
	 */
	private void propagateImageWindowParamChanged(MprImageWindowParam params, Event event) {
		getWorkspace().propagateImageWindowParamChanged(params, event);
	}

	/**
	 * Sets the focus point of the main manager and re-adjusts the export one.
	 * @param newFocusPoint
	 *            The new focus point.
	 * @param isAdjusting
	 */
	public void setAndAjustFocusPoint(VoxelPosition3D newFocusPoint, boolean isAdjusting) {
		MprFocusPointManager mainFocusPointManager = focusPointManagers.get("main");
		setAndAjustFocusPoint(mainFocusPointManager, newFocusPoint, isAdjusting);
		MprFocusPointManager exportFocusPointManager = focusPointManagers.get("export");
		setAndAjustFocusPoint(exportFocusPointManager, exportFocusPointManager.getFocusPoint(), isAdjusting);
	}
    
    /**
     * Thin helper used so both managers can be set through one call shape.
     */
    public void setAndAjustFocusPoint(MprFocusPointManager focuPointManager, VoxelPosition3D focusPoint, boolean isAdjusting)
    {
        focuPointManager.setFocusPoint(focusPoint, isAdjusting);
    }
        
    /**
     * Recomputes fusion matching, then on the EDT creates the fusion control panel once, after the
     * fusion volume's first import, and refreshes mouse tools; reconstruction is disabled on the
     * control panel right away.
     */
    private void onFirstFusionDecompressionFinished()
    {
        updateFusionMatchParameters();

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (fusionControlPanel == null)
                {
                    if (getFusionVoxelData().isFirstImportationFinished())
                    {
                        fusionControlPanel = new FusionControlPanel(MprImageWindow.this);
                        MprWorkspace mprWorkspace = getWorkspace();
                        if (mprWorkspace != null)
                        {
                            mprWorkspace.addPanelToToolPanel(fusionControlPanel,"FUS");
                            mprWorkspace.onFirstFusionDecompressionFinished();
                        }
                    }
                }
                updateDefaultMouseTools();
                actions.updateMouseConfigPossibilities();
            }
        });
        getWorkspace().getControlPanel().setReconstructionEnabled(false);      
    }
    
    /**
     * Rebuilds the menus only when the window has a menu bar.
     */
    public void updateMenus()
	{
		if(getJMenuBar()!= null)
		{
			menuConstructor();
		}
	}
    
    /**
     * With fusion, a transparency at one end exports that study alone; in between, a new study
     * with one blended image from the working panel, the last clicked slice or the first panel is
     * exported.
     */
    public dicomStudy getDicomStudyToExport() {
    	if ((getDisplayedStudies()).size() > 1) {

            if (getImageWindowParam().getTransparency()==0)
    		  return (getDisplayedStudies().get(0)).getDicomStudy();
            else if (getImageWindowParam().getTransparency()==255)
                return (getDisplayedStudies().get(1)).getDicomStudy();
            else
            {
                dicomStudy toExport = new dicomStudy();
                toExport.setPatient(getDicomStudy().getPatient());
                MprImageWindowSlice slice;
                if (getWorkspace() instanceof IWorkspaceWithWorkingPanel) {
                    slice = getWorkspace().getWorkingPanel();
                } else {
                    slice = (MprImageWindowSlice) getLastClickedImageSlice();
                }
                if (slice == null) {
                    slice = getMprImageSlices().get(0);
                }

                dicomImage image = slice.getDicomImageForExport();
                toExport.addThisSliceToStudy(image);
                return toExport;
            }
    	
    	}

    	return getCurrentDisplayedStudy().getDicomStudy();
    }

    
    public void addPanelInMainPanel(JComponent panel)
    {
    	getWorkspace().addPanelToToolPanel(panel);
    }
    
    public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel)
    {
    	getWorkspace().addFusionControlPanelInMainPanel(panel);
    }
    
    public void removeFusionControlPanel(DefaultFusionControlPanel panel)
    {
    	getWorkspace().removePanelFromToolPanel(panel);
    }
    
    
    /**
     * Synchronized on this window; returns the main importer's strategy.
     */
    public synchronized IDownloadStrategy getDownloadStrategy()
	{
		return voxelDataImporter.getDownloadStrategy();
	}



	public void addBookmark() {
		getBookmarkHistory().doRecord();
	}

    public StudyLayer getCurrentLayer()
    {
    	return getMprStudy().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
    }
	
    /**
     * Maximizes the given slice, or restores the layout if it is already maximized
     * or if the given slice is null.
     * @param imageSlice
     * @param propagate
     */
    public void toggleMaximizeSlice(MprImageWindowSlice imageSlice, boolean propagate)
    {
        String sliceId = null;
        if (imageSlice == null || imageSlice.getMprId().equals(getMprImageWindowParam().getMaximizedSliceId()))
        {
            // With a null argument the currently maximised slice is looked up, so its XYZ text can
            // be removed.
            if (imageSlice == null && getMprImageWindowParam().getMaximizedSliceId() != null) {
	            imageSlice = getSliceFromMprId(getMprImageWindowParam().getMaximizedSliceId());
            }
            if (xyzDisplayAdded)
            {
                imageSlice.getDisplayedTextList().removeTextFromList(DisplayedTextXYZMpr.class);
                xyzDisplayAdded = false;
            }
            getMprImageWindowParam().setMaximizedSliceId(null);
        }
        else
        {
            sliceId = imageSlice.getMprId();
            getMprImageWindowParam().setMaximizedSliceId(sliceId);
            if (!imageSlice.getDisplayedTextList().containsClass(DisplayedTextXYZMpr.class))
            {
            	imageSlice.getDisplayedTextList().addText(new DisplayedTextXYZMpr(imageSlice,
            			DisplayedTextList.Corner.BOTTOMLEFT, 0.0F));
            	xyzDisplayAdded = true;
            }
            else
            {
                xyzDisplayAdded = false;
            }
        }
        // When asked to propagate, linked 3D windows on the same workspace id receive the same
        // maximised slice id, or null on restore.
        List<ImageSliceViewer> linkedViewers = getViewersForPropagation(true, false);
        if(propagate && linkedViewers != null && !linkedViewers.isEmpty())
        {
            for (ImageSliceViewer isv : linkedViewers)
            {
                if (isv instanceof MprImageWindow)
                {
                    MprImageWindow miw = (MprImageWindow) isv;
                    if (miw.getWorkspacesManager().getCurrentWorkspace().getId().equals(getWorkspacesManager().getCurrentWorkspace().getId()))
                        miw.getMprImageWindowParam().setMaximizedSliceId(sliceId);
                }
            }
        }
    }
    
    public boolean isSliceMaximized(MprImageWindowSlice imageSlice)
    {
        return imageSlice != null && imageSlice.getMprId().equals(getMprImageWindowParam().getMaximizedSliceId()); 
    }
    
    /**
     * Always handled on the EDT; a visible window shows an internal error dialog and is forcibly
     * finished, a hidden one is left as is.
     */
    private synchronized void onVtkConnectionProblem(final RemoteException e)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // handle the error on the EDT
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    onVtkConnectionProblem(e);
                }
            });
            return;
        }
        if (isVisible())
        {
            LorratecDialog.errorDialog(this, Language.translate("Internal error"),
                "An internal error occured, try to reopen the images.\nIf the problem persists contact your system administrator");
            finish(true);
        }
    }

    /**
     * Fixed upper bound of the decompression queue for this viewer.
     */
    public int getMaximumDecompressionQueueSize()
    {
        return 50;
    }
    
    /**
     * Fixed lower bound of the decompression queue for this viewer.
     */
    @Override
    public Integer getMinimumDecompressionQueueSize()
    {
        return 30;
    };
    
    /**
     * Keeps the viewers showing another study, the other MPR windows and the
     * viewers whose tool application domain is 3.
     */
    protected List<ImageSliceViewer> getLinkedViewersForSynchronization()
    {
        final List<ImageSliceViewer> viewersForSynchronization = super.getLinkedViewersForSynchronization();
        
        // Viewers on the same document are kept only when they are 3D windows or use the
        // linked-viewers domain.
        return VectorUtilities.collect(viewersForSynchronization, new Condition<ImageSliceViewer>() {
            public boolean test(ImageSliceViewer imageSliceViewer)
            {
                //same Doc
                boolean isSameDoc = getDicomStudy().getId().equals(
                        imageSliceViewer.getDicomStudy().getId());

                return !isSameDoc || imageSliceViewer instanceof MprImageWindow ||
                imageSliceViewer.getToolApplicationDomain() == TAD_LINKED_VIEWERS;
            }
        });
    }
    
    @Override
    public DicomImageAndParam createNewDicomImageAndParam(DisplayedStudy displayedStudy, dicomImage image)
    {
        image.updateFromImageWindowParam(displayedStudy.getImageWindowParam());
        sliceParam sliceParam = image.getSliceParam();
        MprImageWindowSliceParam mprImageWindowSliceParam = new MprImageWindowSliceParam();
        mprImageWindowSliceParam.copyFrom(sliceParam);
        
        return new DicomImageAndParam(image, mprImageWindowSliceParam);
    }
    
    public IDisplayedParamViewerPropagationStrategy getPropagationStrategy()
    {
        return mprWindowPropagationStrategy;
    }
    
    public void setPropagationStrategy(MprWindowPropagationStrategy mprWindowConversionPropagationStrategy)
    {
        this.mprWindowPropagationStrategy = mprWindowConversionPropagationStrategy;
    }
    
    /**
     * Adds one empty reconstruction study per displayed study not yet covered, by index; for
     * example with two displayed studies and one reconstruction, only index 1 is created.
     */
    public DisplayedStudyList getMprReconstructionDisplayedStudies()
    {
        DisplayedStudyList displayedStudies = this.getDisplayedStudies();
        if(displayedStudies != null && displayedStudies.size()!= mprReconstructionDisplayedStudies.size())
        {
            for(int i = mprReconstructionDisplayedStudies.size(); i < displayedStudies.size(); i++)
            {
                final DisplayedStudy displayedStudy = displayedStudies.get(i);
                final dicomStudy reconstructedStudy = new dicomStudy();
                reconstructedStudy.copyFrom(displayedStudy.getDicomStudy());
                // The copy keeps the study's attributes but no images; reconstructed images are
                // added through the MPR image factory.
                reconstructedStudy.getData().clear();
                
                DisplayedStudy reconstructedDisplayedStudy = new DisplayedStudy(reconstructedStudy, displayedStudy.getImageWindowParam());
                reconstructedDisplayedStudy.setDicomImageAndParamFactory(new MprDisplayedImageFactory());
                mprReconstructionDisplayedStudies.add(reconstructedDisplayedStudy);
            }
        }
        return mprReconstructionDisplayedStudies;
    }

    /**
     * Lets the workspace add its own settings to the parameters saved for the window.
     */
    public ImageWindowParam getImageWindowParamsToSave()
    {
    	ImageWindowParam params = super.getImageWindowParamsToSave();
    	getWorkspace().updateImageWindowParams(params); 
    	return params;
   }
    
    @Override
    public ImageWindowParam getImageWindowParamsToSave(dicomStudy ds){
        ImageWindowParam params = super.getImageWindowParamsToSave(ds);
        getWorkspace().updateImageWindowParams(params); 
        return params;
    }

    /**
     * Looks up the slice by case-insensitive mprId and fills a clone of the study's parameter from
     * that slice's image; null when no slice matches.
     */
    public ImageWindowParam getImageWindowParamToSave(dicomStudy ds, String sliceId)
    {
    	ImageWindowParam params = null;
    	MprImageWindowSlice slice = null;
    	for (MprImageWindowSlice sl: getWorkspace().getMprImageWindowSlices())
    	{
    		if (sl.getMprId().equalsIgnoreCase(sliceId))
    		{
    			slice = sl;
    			break;
    		}
    	}
    	if (slice != null)
    	{
    	    params = getImageWindowParam(ds).cloneMe();
		fillImageWindowParams(params, slice.getDisplayedImage(ds));
    	}
		return params;
    }

	public boolean isWindowSupportingOrthoPointer() {
		return true;
	}

    public VoxelDataImporter getFusionVoxelDataImporter() {
        return this.fusionVoxelDataImporter;
    }
    
    public VoxelDataImporter getVoxelDataImporter() {
        return this.voxelDataImporter;
    }
	
    /**
     * Brings the synchro up to date with the focus point, then records each study's parameters,
     * the window parameter, per-slice image parameters, stack inversion and current slice.
     */
    public FrozenStateRestorable getFrozenState() {
        
        synchro.updateFrom(getFocusPoint(), false);
        
        Map<DocMM, ImageWindowParam> docsToSave = new HashMap<DocMM, ImageWindowParam>();
        for (final DisplayedStudy ds: getDisplayedStudies().getList()){
            docsToSave.put(ds.getDicomStudy().getDmRef(), getImageWindowParamsToSave(ds.getDicomStudy()));
        }
        final MprImageWindowFrozenState frozenState = new MprImageWindowFrozenState(docsToSave, this.buildParam(), getWorkspace(), synchro.toPatientPosition(), getLastActivationDate());
        
        for (final MprImageWindowSlice slice: getWorkspace().getPanels())
        {
        	for (final DisplayedImage image: slice.getDisplayedImages())
        	{
        		frozenState.addParams(image.getDicomImage().getDicomStudy(), slice.getMprId(), image.getParameters());
        	}
        }
        
        if (getCurrentVoxelData() != null)
        {
            PatientOrientation po = getCurrentVoxelData().getPatientOrientation();
            if (po!=null && po.isImageStackInverted())
            {
            	frozenState.setImageStackInverted(true);
            }
        }
        
        frozenState.setCurrentSlice(getWorkspace().getCurrentSliceId());
            
            
        return frozenState;
    }
    
    /**
     * Pixel size of the current volume, copied into a new position object.
     */
    public PatientPosition3D getPixelSize() {
        return new PatientPosition3D(getCurrentVoxelData().getPixelSize());
    }

    /**
     * False when there is no workspace.
     */
    public boolean isFilteringEnabled() {
        return getWorkspace() != null && getWorkspace().isFilteringEnable();
    }
    
    public boolean shouldTheGapBetweenSlicesBeChecked()
    {
        return true;
    }
    
	public boolean isAxeRotating() {
		return isAxeRotating;
	}

	public void setAxeRotating(boolean isAxeRotating) {
		this.isAxeRotating = isAxeRotating;
	}
	
    /**
     * Converts the patient-space offset into voxel space by taking the difference of two
     * transformed points, which removes the translation; for example origin at (100, 100, 50) and
     * a 10 mm x offset at (120, 100, 50) give a voxel offset of 20.
     */
    public void applyFusionCorregistrationOffset(FusionCorregistrationModel controller) {
        if(controller != null && fusionVoxelData != null && fusionVoxelData instanceof VoxelDataSource)
        {
            VoxelDataSource fusionVoxel = (VoxelDataSource) fusionVoxelData;
            PatientPosition3D patientOrigin = new PatientPosition3D(0.0,0.0,0.0);
            PatientPosition3D patientOffset = new PatientPosition3D(controller.getOffsetX(), controller.getOffsetY(), controller.getOffsetZ());
            VoxelPosition3D voxelOrigin = fusionVoxel.getPatientOrientation().computeVoxelPosition3D(patientOrigin);
            VoxelPosition3D voxelOffset = fusionVoxel.getPatientOrientation().computeVoxelPosition3D(patientOffset);
            
            voxelOffset = voxelOffset.minus(voxelOrigin);
            fusionVoxel.setFusionOffsetX(voxelOffset.getX());
            fusionVoxel.setFusionOffsetY(voxelOffset.getY());
            fusionVoxel.setFusionOffsetZ(voxelOffset.getZ());
            updateFusionMatchParameters();
        }
    }

    public String getViewerType() 
    {
        return "3D";
    }

    public String getWorkspaceId()
    {
        return workspaceId;
    }
    
    /**
     * True when the current workspace belongs to the "MedNuc" group; false without a workspace.
     */
    public boolean isMednucWorkspace()
    {
    	MprWorkspace mprWorkspace = getWorkspace();
    	if (mprWorkspace == null) {
            return false;
        }
    	return "MedNuc".equals(mprWorkspace.getGroupName());
    }

    public void setWorkspaceId(String workspace)
    {
        this.workspaceId = workspace;
    }
    
    /**
     * The slice's current position is bookmarked before its axes change, so the previous view can
     * be returned to.
     */
    public void changeAxesOnSlice(VoxelResliceAxes axes, ImageSlice is)
    {
        is.bookmarkCurrentPosition();
        ((MprImageWindowSlice) is).setVoxelResliceAxes(axes);
    }

    public ImageSlice getWorkingPanel() {
        return getWorkspace().getWorkingPanel();
    }

    
    /**
     * Opens a new window on the same studies in another layout, reusing the current and fusion
     * volumes and pixel size manager, so no reload happens; returns null when the layout cannot
     * open.
     */
    public ImageSliceViewer changeMprLayout(String mprLayout)
    {
        final ImageWindowParam iwp = getImageWindowParam().cloneMe();
    	iwp.setAlreadyDisplay(false);
    	final ViewerURL v = (ViewerURL) getURL().clone();
    	// The new viewer name joins the workspace name with a study-wide increment, so each new
    	// window gets its own name.
    	String inst = getWorkspace().getName() + "-" + dicomStudy.getIncrement();
    	v.setViewer(inst);
    	ImageSliceViewer newWindow = null;
        try
        {
            newWindow = new MprImageWindow(getDisplayedStudies().clone(), false, getCurrentVoxelData(), getFusionVoxelData(),
                mprLayout, getCurrentPixelSizeManager(),null);
            newWindow.setURL(v);
            newWindow.setBounds(getBounds());
            newWindow.setVisible(true);
        }
        catch (UnableToOpenInMPRException e)
        {
            LOGGER.error("Impossible to switch to the M.P.R layout '{}': {} ", mprLayout, e.getMessage());
            newWindow = null;
        }
    	return newWindow;
    }

	/**
	 * Keeps the first parameters given for a study on a slice; later calls for the same study and
	 * slice are ignored.
	 */
	public void addSpecificParamsForSlice(String sliceID, dicomStudy ds,
			ImageWindowParam params) {
        List<StudyParams> studies= specificSliceParam.get(sliceID);
        if (studies ==null)
        {
            studies=new ArrayList<MprImageWindow.StudyParams>();
            specificSliceParam.put(sliceID, studies);
        }
        
        boolean isContained=false;
        for (StudyParams studyParam : studies)
        {
            if (studyParam.getDicomStudy().equals(ds))
            {
                isContained=true;
                break;
            }
        }
		if (!isContained)
		{
		    studies.add(new StudyParams( ds, params));
		}
	}
	
    public boolean isMultiPhase()
    {
        return this.voxelDatas.isMultiPhases();
    }
	
	/**
	 * False when there is no workspace.
	 */
	public boolean isNativeWorkspaceLayout()
	{
		MprWorkspace workspace = getWorkspace();
		return workspace != null ? "Native-R" == workspace.getCurrentSliceId() : false;
	}
	
	/**
	 * Sequencer of the current volume, which is null when the volume has none.
	 */
	public KeySerieSequencer getCurrentKeySerieSequencer()
	{
	    return this.currentVoxelData.getKeySerieSequencer();
	}
	
	public KeySerieSequencer getFusionKeySerieSequencer()
	{
	    return fusionVoxelDatas.getCurrentSequencer();
	}
    
    /**
     * One image list per phase, in the container's value order, which getInitialSequenceNumger
     * uses as phase numbers.
     */
    public java.util.List<java.util.List<dicomImage>> getAllDicomImages()
    {
        final List<List<dicomImage>> dicomImages = new ArrayList<List<dicomImage>>();
        for(VoxelDicomImage voxelDicomImage : voxelDatas.values())
        {
            dicomImages.add(voxelDicomImage.getDicomImages());
        }
        return dicomImages;
    }
    
    
    /**
     * The phase key is generated from the image header, so the image's study must produce the same
     * keys as the container; getIndex must find it since its result is unboxed.
     */
    public void changePhase(dicomImage image)
    {
        final BasicKeySerieGenerator generator = new BasicKeySerieGenerator(image.getDicomStudy());
        changePhase(voxelDatas.getIndex(generator.generateKey(image.getDicomHeader())).intValue());
    }

    /**
     * Empty list when there is no current sequencer or no matching phase.
     */
    public List<dicomImage> getCurrentDicomImages()
    {
        if(getCurrentKeySerieSequencer() == null)
        {
            return new ArrayList<dicomImage>();
        } 
        final VoxelDicomImage voxelDicomImage = voxelDatas.get(getCurrentKeySerieSequencer());
        if(voxelDicomImage == null)
        {
            return new ArrayList<dicomImage>();
        }
        return voxelDicomImage.getDicomImages();
    }
	
    public boolean isAtLeastOneSerieRemoved()
    {
    	return atLeastOneSerieRemoved;
    }

    /**
     * The phase container is what performs multi-phase navigation.
     */
    public MultiPhaseNavigation getMultiPhaseNavigation()
    {
        return voxelDatas;
    }

    public void setVoxelDatas(VoxelDicomImages voxelDatas)
    {
        // The container releases its voxel data when this window closes, so it takes a reference on each
        voxelDatas.values().forEach(voxelDicomImage -> voxelDicomImage.getVoxelData().incrementReferenceCount());
        this.voxelDatas = voxelDatas;
    }
    
    public void setFusionVoxelDatas(VoxelDicomImages voxelDatas)
    {
        // Unlike setVoxelDatas, no reference count is taken here.
        this.fusionVoxelDatas = voxelDatas;
    }
    
    public VoxelDicomImages getVoxelDatas ()
    {
    	return voxelDatas;
    }
    
    public VoxelDicomImages getFusionVoxelDatas ()
    {
    	return fusionVoxelDatas;
    }
    
	/**
	 * Parses "id=value;id=value" and writes each value into the matching slice's header, then
	 * recomputes that image's patient axes; unknown ids are skipped.
	 */
	public void setImageOrientations(String propValue) 
	{
		Map<String, String> props = parseImageProp(propValue);
		for (String key : props.keySet())
		{
			MprImageWindowSlice slice = getSliceFromMprId(key);
			if (slice!=null)
			{
				// 2097207 = 0x00200037, Image Orientation (Patient)
				slice.getDicomImage().getDicomHeader().modifyTLV(
						2097207, props.get(key));
				slice.getDicomImage().recomputePatientAxes();
			}
		}
		
	}

	/**
	 * Collects each slice's header orientation into the same "id=value;..." format read by
	 * setImageOrientations.
	 */
	public String getImageOrientations() 
	{
		Map<String, String> imagePositions = new HashMap<String, String>();
		for (MprImageWindowSlice slice : getMprImageSlices())
		{
			imagePositions.put(slice.getMprId(), slice.getDicomImage().getDicomHeader().getTLVString(2097207));
		}
		
		return buildImageProp(imagePositions);
	}

	/**
	 * mprId must not be null; returns null when no panel has that id.
	 */
	public MprImageWindowSlice getSliceFromMprId(String mprId) 
	{
		for (MprImageWindowSlice slice : getMprImageSlices())
		{
			if (mprId.equals(slice.getMprId()))
			{
				return slice;
			}
		}
		return null;
	}

    /**
     * Matches on the string form of the slice's default orientation; first match wins, null when
     * none.
     */
    public MprImageWindowSlice getSliceFromACSOrientation(ImageOrientation orientation) {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            if (slice.getDefaultOrientation().toString().equals(orientation.toString())) {
                if (MPR_LOGGER.isTraceEnabled()) {
                    MPR_LOGGER.trace("Lookup for slice with orientation '{}' identified mprID slice '{}'", orientation, slice.getMprId());
                }
                return slice;
            }
        }
        return null;
    }


    /**
     * Splits on ';' then '=', for example "A=x;B=y" gives {A=x, B=y}; empty segments are skipped
     * by StringUtils.split, and any entry without '=' makes the whole parse return an empty map.
     */
    private Map<String, String> parseImageProp(String propValue) {

        Map<String, String> result = new HashMap<>();
        if (propValue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Slice property value is null");
            }
            return result;
        }

        try {
            for (String slicePropValue : StringUtils.split(propValue, ";")) {
                String[] splittedSlicePropValue = StringUtils.split(slicePropValue, "=");
                result.put(splittedSlicePropValue[0], splittedSlicePropValue[1]);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Unable to parse slice property value", e);
            return new HashMap<>();
        }
    }

    /**
     * Entries are joined in map iteration order with ';' between them, so the order of ids in the
     * result is not fixed.
     */
    private String buildImageProp(Map<String, String> values) {

        String result = "";
        boolean firstIteration = true;

        try {
            for (String key : values.keySet()) {
                if (!firstIteration) {
                    result += ";";
                } else {
                    firstIteration = false;
                }
                result += key + "=" + values.get(key);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("Unable to parse slice property value", e);
            return "";
        }

    }



    @Override
    public void fillUserDisplayPreset(UserDisplayPreset preset) {
        preset.setPropertyValue("NAME", "");

        String modality = null;
        // Modality comes from the last clicked slice or the default slice, and is "undefined" when
        // no study is reachable.
        ImageSlice slice = getLastClickedImageSlice() != null
                ? getLastClickedImageSlice()
                : getDefaultImageSlice();
        if (slice != null
                && slice.getCurrentDisplayedImage() != null
                && slice.getCurrentDisplayedImage().getDicomImage() != null
                && slice.getCurrentDisplayedImage().getDicomImage().getDicomStudy() != null) {
            modality= slice.getCurrentDisplayedImage().getDicomImage().getDicomStudy().getModality();
        } else {
            modality = "undefined";
        }
        preset.setPropertyValue("MODALITY", modality);
        preset.setPropertyValue("IMAGE_FOCUSPOINT", getFocusPoint().toString());
        preset.setPropertyValue("IMAGE_ORIENTATION", getImageOrientations());

        //Export
        MprExport export = getExportManager() != null ? getExportManager().getCurrentExport() : null;
        MprExportParam exportParam = getExportManager() != null && getExportManager().getCurrentExport() != null ? getExportManager().getCurrentExport().getParameters() : null;
        if (exportParam != null) {
            preset.setPropertyValue("EXPORT_REFERENCE_PANEL", export.getRefPanel().getMprId());
            preset.setPropertyValue("EXPORT_EXPORT_PANEL", export.getExportPanel().getMprId());
            preset.setPropertyValue("EXPORT_UP_SCOPE", "" +  exportParam.getUpScope());
            preset.setPropertyValue("EXPORT_TYPE", exportParam.getExportType().toString());
            preset.setPropertyValue("EXPORT_UP_SCOPE", "" +  exportParam.getUpScope());
            preset.setPropertyValue("EXPORT_DOWN_SCOPE", "" +  exportParam.getDownScope());
            preset.setPropertyValue("EXPORT_LOCK_MODE", exportParam.getLockMode().toString());
            preset.setPropertyValue("EXPORT_SPACE_BETWEEN_SLICES", "" +  exportParam.getSpaceBetweenSlices());
            preset.setPropertyValue("EXPORT_ROTATE_ANGLE", "" +  exportParam.getRotateAngle());
            preset.setPropertyValue("EXPORT_ROTATE_AXE", "" +  exportParam.getRotationAxe());
            preset.setPropertyValue("EXPORT_DIRECTION", "" +  exportParam.getDirection());
        }
    }


    /**
     * Update current/fusion patient orientation VoxelResliceAxes from MPR reference viewer
     * @param refViewer reference MPR viewer
     */
    public void updateVoxelResliceAxes(MprImageWindow refViewer) {
        updateVoxelResliceAxes(refViewer, false);
    }

    /**
     * Update current/fusion patient orientation VoxelResliceAxes from MPR reference viewer
     * @param refViewer reference MPR viewer
     * @param fusion update fusion vs. current patient orientation VoxelResliceAxes
     */
    public void updateVoxelResliceAxes(MprImageWindow refViewer, boolean fusion) {
        PatientOrientation patientOrientation = (fusion ? getFusionVoxelData() : getCurrentVoxelData()).getPatientOrientation();

        for (MprImageWindowSlice refSlice: refViewer != null ? refViewer.getMprImageSlices() : getMprImageSlices()) {
            MprImageWindowSlice modelSlice = getSliceFromMprId(refSlice.getMprId());
            if (modelSlice != null) {
                PatientAxes refPatientAxes = refSlice.getPatientAxes();
                VoxelResliceAxes newVoxelresliceAxes = patientOrientation.computeVoxelResliceAxes(refPatientAxes);
                modelSlice.setVoxelResliceAxes(newVoxelresliceAxes.getNormalized());
            }
        }
    }


    /**
     * Update current patient orientation VoxelResliceAxes from 2D reference viewer
     * @param refViewer reference 2D viewer
     */
    public void updateVoxelResliceAxesFrom2DViewer(ImageWindow refViewer) {
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();

        for (ImageSlice refSlice: refViewer != null ? refViewer.getImageSlices() : getImageSlices()) {
            List<DisplayedImage> images = refSlice.getDisplayedImages();
            dicomImage image = images.get(images.size()/2).getDicomImage();
            ImageOrientation orientation = DicomUtilities.getACSOrientation(image, true);
            if (MPR_LOGGER.isTraceEnabled()) {
                MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: 2D viewer #{} with orientation {}",
                        hashCode(), refViewer.hashCode(), orientation);
            }
            MprImageWindowSlice modelSlice = getSliceFromACSOrientation(orientation);
            if (modelSlice != null) {
                PatientAxes refPatientAxes = new PatientAxes(refSlice.getDicomImage().getPatientAxes());
                VoxelResliceAxes newVoxelresliceAxes = patientOrientation.computeVoxelResliceAxes(refPatientAxes);
                modelSlice.setVoxelResliceAxes(newVoxelresliceAxes.getNormalized());
            }
        }
    }

    /**
     * @return a reference to the Transformation, or null
     */
    @Override
    public Transformation getTransformation() {
        return getCurrentVoxelData() != null ? getCurrentVoxelData().getPatientOrientation() : null;
    }


    /**
     * @return true if corregistration is active
     */
    public boolean isCorregistrationActive() {
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
        return getToolApplicationDomain()==3 && patientOrientation.hasTransformation();
    }

    @Override
    public void refreshComparisonModeStatus() {
        super.refreshComparisonModeStatus();
        Optional<ComparisonStatusBarComponent> statusBar = Arrays.stream(infoPanel.getComponents())
                .filter(c -> c instanceof ComparisonStatusBarComponent)
                .map(c -> (ComparisonStatusBarComponent)c)
                .findFirst();
        if (statusBar.isPresent()) {
            statusBar.get().refreshStatusBar();
        }

    }

    /**
     * Reset the transformation matrix while keeping the focus point
     */
    @Override
    public void resetTransformation() {
        super.resetTransformation();
        suspendLinkedViewer(true);
        PatientOrientation patientOrientation = getCurrentVoxelData().getPatientOrientation();
        if (patientOrientation != null) {
            PatientAxes transfMatrix = patientOrientation.getTransformMatrix();

            // Reset transformation matrix, but keep focus
            PatientPosition3D focusPoint = getFocusPoint();
            getCurrentVoxelData().getPatientOrientation().setTransformMatrix(new PatientAxes(transfMatrix.inverse().getArrayReference()).getNormalized());
            updateVoxelResliceAxes(this);
            setFocusPoint(new PatientPosition3D(0.0, 0.0, 0.0), false);
            setFocusPoint(patientOrientation.applyTransformation(focusPoint), false, true);

            // Reset transformation
            getCurrentVoxelData().getPatientOrientation().setTransformMatrix(null);
        }
        suspendLinkedViewer(false);
        repaint();
    }


    /**
     * Reset registration matrix
     */
    @Override
    public void resetRegistrationTransformation() {
        super.resetRegistrationTransformation();
        suspendLinkedViewer(true);
        setRegistrationTransformation(null, null);
        suspendLinkedViewer(false);
    }

    /**
     * Set registration matrix, recompute reslice axes
     */
    @Override
    public void setRegistrationTransformation(Matrix transform, ImageSliceViewer referenceViewer) {
        super.setRegistrationTransformation(transform, referenceViewer);

        // Update MPR patient orientation from transform matrix
        // Unless image visualization is hidden by workspace
        if (!isNativeWorkspaceLayout()) {
            PatientOrientation poViewer = getCurrentVoxelData().getPatientOrientation();
            if (MPR_LOGGER.isTraceEnabled()) {
                if (transform == null) {
                    MPR_LOGGER.trace("Resetting registration transformation for viewer #{}", hashCode());
                } else {
                    MPR_LOGGER.trace("Setting registration transformation for viewer #{} to \n{}", hashCode(),
                            StringUtilities.format2DMatrix(transform.getArrayReference(), null));
                }
            }
            poViewer.setRegistrationMatrix(transform);

            if (transform != null) {
                if (referenceViewer instanceof MprImageWindow) {
                    if (MPR_LOGGER.isTraceEnabled()) {
                        MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: MPR viewer #{}", hashCode(), referenceViewer.hashCode());
                    }
                    updateVoxelResliceAxes((MprImageWindow) referenceViewer);
                } else {
                    if (MPR_LOGGER.isTraceEnabled()) {
                        MPR_LOGGER.trace("Updating viewer #{} VoxelResliceAxes with reference: 2D viewer #{}", hashCode(), referenceViewer.hashCode());
                    }
                    updateVoxelResliceAxesFrom2DViewer((ImageWindow) referenceViewer);
                }
            }
        }
    }


    @Override
    public Matrix buildGlobalRotationMatrix(Matrix modelRotationMatrix) {

        PatientAxes pa = getCurrentVoxelData().getPatientOrientation().getImageDirectionCosines();
        // Force origin to point (0,0,0). For correlation matrix computation
        // only rotation matters, not position
        pa.setOrigin(new PatientPosition3D(0.0, 0.0, 0.0));
        pa = pa.getNormalized();
        Matrix transformRefMatrix = new Matrix(pa.getArrayCopy());
        Matrix transformMatrix = transformRefMatrix.inverse().times(modelRotationMatrix);
        return transformMatrix;
    }


    @Override
    public PixelPosition3D computePixelPosition(VoxelPosition3D voxelPosition3D) {
        return voxelDatas.getCurrentVoxelDicomImage().getVoxelData().computePixelPosition(voxelPosition3D);
    }

    /**
     * Offsets every slice so that its focus point lies at the image center
     */
    public void centerImageOnFocusPointIfOutside() {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            VoxelPosition3D focusPoint = slice.getFocusPoint();
            SpacePosition3D spacePosition3D = slice.computeSpacePosition3D(focusPoint);
            ImagePoint focusPointInImageCoordinates = slice.computeImagePosition(spacePosition3D);
            dicomImage sliceDicomImage = slice.getDicomImage();

            ImagePoint dicomImageCenter = new ImagePoint(sliceDicomImage.getWidth() / 2, sliceDicomImage.getHeight() / 2);

            int deltaX = (int) (dicomImageCenter.getX() - focusPointInImageCoordinates.getX());
            int deltaY = (int) (dicomImageCenter.getY() - focusPointInImageCoordinates.getY());

            Offset offset = slice.getSliceParam().getOffset();

            offset.setLocation(deltaX, deltaY);
            slice.getSliceParam().setOffset(offset);

        }
    }


    @Override
    public void setRemoveAllRefLines(boolean removeAllRefLines) {
        // can be null if viewer is not initialized
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Can't setRemoveAllRefLines, lastClickedImageSlice is null");
            }
            return;
        }
        this.removeAllRefLines = removeAllRefLines;
        ((MprWorkspaceGeneric) getWorkspace()).setRemoveAllRefLines(slice, removeAllRefLines);
    }

    @Override
    public boolean isRemoveAllRefLines() {
        return removeAllRefLines;
    }

    @Override
    public boolean getDisplayRefLinesEverywhere() {
        return displayRefLinesEverywhere;
    }

    @Override
    public void setDisplayRefLinesEverywhere(boolean b) {
        // can be null if viewer is not initialized
        MprImageWindowSlice slice = (MprImageWindowSlice) getLastClickedImageSlice();
        if (slice == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Can't set DisplayRefLinesEverywhere, lastClickedImageSlice is null");
            }
            return;
        }
        displayRefLinesEverywhere = b;
        ((MprWorkspaceGeneric) getWorkspace()).setDisplayRefLinesEverywhere(slice, displayRefLinesEverywhere);
        // Effet de bord de removeAllRefLines si on set à true l'affichage partout, on indique qu'on ne veut pas de lignes remove partout

        removeAllRefLines = !displayRefLinesEverywhere;
        ((MprWorkspaceGeneric) getWorkspace()).setRemoveAllRefLines(slice, removeAllRefLines);
    }

    /**
     * Non-native slices drop the index text, native slices drop the image count and show the
     * index; each text is added only if the slice lacks it.
     */
    private void chooseDisplayTextOnSlices() {
        for (MprImageWindowSlice slice : getMprImageSlices()) {
            MprWorkspaceGeneric.MprWorkspaceLayoutMprSliceParam mprSliceConfig = ((MprWorkspaceGeneric) getWorkspace()).getWorkspacePanelLayoutParams(slice);

            if (!isImageSliceNative(slice)) {
                mprSliceConfig.setDisplayTextIndex(false);
            } else {
                mprSliceConfig.setDisplayNbImages(false);
                mprSliceConfig.setDisplayTextIndex(true);
            }

            if (mprSliceConfig.displayNbImages() && !slice.getDisplayedTextList().containsClass(DisplayedTextNbrOfImages.class)) {
                slice.getDisplayedTextList().addText(new DisplayedTextNbrOfImages(slice, DisplayedTextList.Corner.BOTTOMLEFT, 90f));
            }
            if (mprSliceConfig.displayTextIndex() && !slice.getDisplayedTextList().containsClass(DisplayedTextIndex.class)) {
                slice.getDisplayedTextList().addText(new DisplayedTextIndex(slice, DisplayedTextList.Corner.BOTTOMLEFT, 90f));
            }
        }
    }



    /**
     * Each viewer gets its own displayed-text cache, shared by its slices.
     */
    private void initializeDisplayedTextCache() {
        sharedDisplayedTextCache = new DisplayedTextCache(this);
    }


    @Override
    public String toString() {
        ImageWindowParam iwp = getImageWindowParam();

        String result;

        if (iwp != null) {
            result = getViewerType() + ": "+ windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex() + ") "+ (getCurrentEm() != null? getCurrentEm().getId() :"" );
        } else {
            result = super.toString();
        }

        return result;
    }

}
