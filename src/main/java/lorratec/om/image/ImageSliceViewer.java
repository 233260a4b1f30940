/*
 * Abstract Swing viewer frame that shows one or more DICOM studies through image slices and keeps
 * them coordinated with the other open viewers. Each DisplayedStudy carries an ImageWindowParam:
 * the viewer reads it on update and writes it back when saving or freezing state. The current
 * displayed study and the last clicked slice choose the target of contrast, filter, zoom and
 * export operations. The tool application domain and the comparison mode are kept in step, and
 * together they decide which viewers getViewersForPropagation returns for tool, parameter and
 * position propagation. Position synchronization runs through per-viewer synchronization managers
 * whose propagating and updating flags stop updates from looping back, while subclasses supply the
 * slice layout, navigation, fusion layers and the actual synchronization updates.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.DisabledIconEffectFilter;
import lorratec.awt.actions.ToggleAction;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.ReportDoctor;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ReportHandler;
import lorratec.entity.tmr.tmr;
import lorratec.entity.tmrhe.DelayedGC;
import lorratec.extention.AbstractButtonExtension;
import lorratec.generic.Capabilities;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.items.DicomStudyViewerOnlineInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.interactivity.gui.IInteractiveCursorTracker;
import lorratec.interactivity.gui.InteractiveCursorTrackerComponent;
import lorratec.measure.tmr.MeasureManager;
import lorratec.net.ViewerURL;
import lorratec.om.ExportManager;
import lorratec.om.MultiPhaseNavigation;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.slice.impl.AnatomicalComparisonAction;
import lorratec.om.image.action.study.SilentCompareWithHistoryAction;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.displayedtexts.DisplayedTextCache;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.events.ComparisonModeChangeEvent;
import lorratec.om.image.events.CurrentSliceChangedEvent;
import lorratec.om.image.events.RetrieveMeasureFailedEvent;
import lorratec.om.image.events.SynchroEvent;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.freezeworkspace.states.ImageSliceViewerFrozenState;
import lorratec.om.image.freezeworkspace.states.JoinedImageWindowFrozenState;
import lorratec.om.image.irm.KeySerieSequencer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.fusion.FusionCorregistrationChangeEvent;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.layer.fusion.FusionCorregistrationMouseActivationEvent;
import lorratec.om.image.layer.fusion.FusionCorregistrationResetEvent;
import lorratec.om.image.mammo.MammoCompareWithHistory;
import lorratec.om.image.mammo.factory.ImageSliceFactory;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.om.image.synchronization.ImageSliceViewerSynchronizationManager;
import lorratec.om.image.toolbar.SingleToolbarAble;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.userdisplaypreset.UserDisplayPreset;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.DocumentLabelListChangedEvent;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Condition;
import lorratec.util.DebugTools;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.IPingPongWaitLauncher;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.PingPongWaitDialog;
import lorratec.util.Print;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.event.DecompressionFinishedEventProducer;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;
import lorratec.util.properties.PropertiesObjects;

public abstract class ImageSliceViewer extends DicomStudyViewer implements MousePointer.OrthoPointerWindow,
		IPingPongWaitLauncher, DisplayedStudy.DicomImageAndParamsFactory, SingleToolbarAble, IEventListener {
	/**
	 * Default logger, plus two category loggers: COMP_LOGGER traces comparison and registration
	 * requests, and REPORTING_LOGGER traces report-status resets when a viewer closes.
	 */
	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected static final Logger COMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
	protected static final Logger REPORTING_LOGGER = LoggerFactory.getInstance()
			.getLogger(LoggerCategory.TM_REPORTING);
	/**
	 * Lock shared by every viewer, so only one startComparisonWithOpened request runs at a time
	 * across the whole application.
	 */
	private static final Object COREG_SYNC_OBJECT = new Object();

	/**
	 * Returned as is by getDisplayedTextCache; nothing in this class assigns it, so it stays null
	 * unless a subclass sets it.
	 */
	protected DisplayedTextCache sharedDisplayedTextCache;

	/**
	 * Extended key codes currently held down. The set is static, so every viewer sees the same
	 * keys; ViewerKeyEventDispatcher writes it and isKeyPressed reads it, both while holding the
	 * set's own monitor.
	 */
	private static Set<Integer> pressedKeys = new HashSet<>();

	private static final long serialVersionUID = 1L;

	/**
	 * Tool application domains. They are ordered so that a test such as newAppliDomain <
	 * TAD_LINKED_VIEWERS means any domain other than linked; getTADActionId maps each one to the
	 * id of its toggle action.
	 */
	public static final int TAD_SLICE_ONLY = 0;

	public static final int TAD_SLICE_SELECTED = 1;

	public static final int TAD_ALL_SLICES = 2;

	public static final int TAD_LINKED_VIEWERS = 3;

	/**
	 * Command codes that addACommand wraps, together with their parameters, into commandQueue
	 * entries.
	 */
	static final int IDLE = 0;
	static final int EXIT = 2;
	public static final int PRINT = 3;
	public static final int PRINTALL = 4;
	static final int SAVE_DOCUMENT = 6;

	/**
	 * Comparison modes stored in comparisonMode. Any value other than COMPARISON_NO counts as
	 * comparison enabled, and only COMPARISON_ANATOMY keeps the registration reference flag set.
	 */
	public static final int COMPARISON_NO = 0;
	public static final int COMPARISON_FREE = 1;
	public static final int COMPARISON_BED_POSITION = 2;
	public static final int COMPARISON_ANATOMY = 3;

	/**
	 * Upper bound that adaptMenuFontSize enforces on menu font sizes.
	 */
	private static final int MAX_MENU_FONT_SIZE = 30;

	/**
	 * Plain flag set and read through setCanViewerPerformFusion and getCanViewerPerformFusion;
	 * fusion is allowed by default.
	 */
	protected boolean canViewerPerformFusion = true;
	/**
	 * Copied onto the new viewer by doDisplayNewOrthoViewer, so a 3D viewer opened from this one
	 * keeps the same forced-fusion setting.
	 */
	private boolean forcedFusion;

	/**
	 * Per-viewer producer that fires SynchroEvent, ComparisonModeChangeEvent and
	 * CurrentSliceChangedEvent to this viewer's listeners.
	 */
	protected DefaultEventProducer eventProducer = new DefaultEventProducer();

	protected static final String PLUGINS_MENU = "Plugins";

	/**
	 * Source of the common, display and user action maps. cleanMemory sets it to null, after which
	 * those getters return null.
	 */
	public ImageSliceViewerToolbar mainToolbar;

	/**
	 * URL of the viewer that asked to swap positions. It is static so that the next viewer to be
	 * activated can complete the swap; it is cleared once the swap starts.
	 */
	private static ViewerURL firstExchangeViewer;

	private Point lastAbsoluteMousePosition;

	protected MouseToolsManager mouseToolsManager;

	/**
	 * The name of this preset is the starting point applyOtherCBPreset uses to find the next
	 * preset; only presets with a non-empty name are kept here.
	 */
	private CBPreset lastAppliedCBPreset;

	/**
	 * Target slice for contrast, filter, invert and zoom operations. Set it through
	 * setLastClickedImageSlice so that listeners receive a CurrentSliceChangedEvent.
	 */
	ImageSlice lastClickedImageSlice;
	/**
	 * Slice under the mouse. On change both the old slice and the new one are repainted, and its
	 * location offsets the palette in showPalette.
	 */
	private ImageSlice lastEnteredImageSlice;

	protected DisplayedStudy currentDisplayedStudy;

	protected List<MultiSliceObject> rtStructMultiSlices = new ArrayList<>();

	/**
	 * Raised by a RetrieveMeasureFailedEvent that matches this viewer's study or one of its joined
	 * documents; nothing in this class clears it.
	 */
	protected boolean failToRetrieveMeasure;

	private boolean cubicVoxelsActionPerformed;

	/**
	 * Read once per viewer from an application property, default false; removeAllRefLines starts
	 * as its opposite.
	 */
	protected boolean displayRefLinesEverywhere = thisLorratecApplication
			.getBooleanProperty("autoReferenceLinesEverywhere", false);
	protected boolean removeAllRefLines = !displayRefLinesEverywhere;

	/**
	 * Overlay on the palette layer of the layered pane. The panel is non-opaque, so Swing would
	 * not paint its background on its own; this override fills the translucent white background
	 * (alpha 80 of 255) itself before painting the children.
	 */
	private JPanel palettePanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			super.paintComponent(g);
		}
	};

	protected ComplexObject currentMarkup;

	/**
	 * getProgressGlassPane installs this pane as the window's glass pane; nothing in this class
	 * assigns it.
	 */
	protected ProgressGlassPane progressGlassPane;
	private boolean areMeasuresShown;

	/**
	 * Set from the autoShow argument of the study constructor.
	 */
	protected boolean autoShowImageWindow = true;

	/**
	 * Set by the first paint call and never reset, so isPainted tells whether the window has been
	 * drawn at least once.
	 */
	protected boolean isPainted;

	/**
	 * setComparisonMode clears this flag whenever the new mode is not anatomical.
	 */
	private boolean isRegistrationReference = false;

	private int comparisonMode = COMPARISON_NO;

	/**
	 * Mode requested for the next linked activation. A value of COMPARISON_FREE makes
	 * doChangeApplicationDomain run free comparison, and setComparisonMode resets it to
	 * COMPARISON_ANATOMY whenever comparison turns on.
	 */
	private int whishedComparisonMode = COMPARISON_ANATOMY;

	private boolean comparisonModeSupended = false;

	/**
	 * Changed through setSynchroOutOfRange. When it is true after a synchronization update,
	 * propagateSynchronization calls toPositionForOutOfRange on the target.
	 */
	private boolean synchroOutOfRange = false;

	/**
	 * Sharing flags: updateInnerFromImageWindowParam loads them from the ShareCB, ShareZoom and
	 * ShareHistory settings of the param, and fillImageWindowParams writes them back.
	 */
	private boolean sharedContrast = true;

	private boolean sharedZoom = true;

	private boolean sharedHistory = true;

	/**
	 * Starts in linked mode. setApplicationDomain also switches comparison on or off, whereas
	 * suspendLinkedViewer and startComparisonWithOpened write this field directly without that
	 * side effect.
	 */
	int toolApplicationDomain = TAD_LINKED_VIEWERS;

	/**
	 * Per-viewer synchronization manager. Its propagating and updating flags stop
	 * propagateSynchronization from running again while it is already sending or receiving an
	 * update.
	 */
	public ImageSliceViewerSynchronizationManager synchro;

	private ReferenceGridManager referenceGridManager;

	/**
	 * Stored into the frozen state by getFrozenState.
	 */
	boolean isImageStackInverted;

	private PingPongWaitDialog pingPongWaitDialog;

	protected VolumeDetectionManager volumeDetectionManager;

	private LiveNavigationStrategy liveNavigationStrategy = new LiveNavigationStrategy(this);

	/**
	 * Captured once in the constructor, so later changes to the single-toolbar setting do not
	 * change how this viewer handles maximizing.
	 */
	private boolean takeIntoAccountSingleToolbar;

	/**
	 * When this is non-null the viewer counts as a fusion viewer and the coregistration model is
	 * read from it; setFusionCorregistrationController creates the panel when needed.
	 */
	protected FusionControlPanel fusionControlPanel;

	/**
	 * Left tool installed while the coregistration model drives the mouse;
	 * previousLeftActionManager holds the tool it replaced so that tool can be put back.
	 */
	protected ActionManager leftActionForManualCorregistrationManager;

	private ActionManager previousLeftActionManager;

	/**
	 * Added to the global keyboard focus manager in the constructor and removed in cleanMemory.
	 * There is one dispatcher per viewer, but all of them update the same static set.
	 */
	private KeyEventDispatcher keyboardFocusDispatcher = new ViewerKeyEventDispatcher();

	private List<CurrentStudyChangeListener> currentStudyChangeListeners = new ArrayList<>();

	/**
	 * True only while suspendLinkedViewer has moved this viewer from linked mode to all slices for
	 * mammo stacking, so unstacking restores linked mode only when it was taken away. While true,
	 * onViewerNavigated also skips the linked navigation notification.
	 */
	private boolean tadLinkedViewerSuspended = false;

	private boolean isFakeViewer;

	/**
	 * History date that propagateSynchronization passes to the linked viewers.
	 * sameDateAsCurrentHistoryDate compares against it in dash-separated form.
	 */
	private String mammoCurrentHistoryDate;

	/**
	 * Registered wrapped in a WeakViewerListener; this field holds the strong reference for as
	 * long as the viewer lives. It reacts only when this viewer itself is removed, resetting the
	 * report status and then notifying the third party.
	 */
	private ViewerManager.ViewerListener unsetReportStatusViewerListener = new ViewerManager.ViewerListener() {

		@Override
		public void removeViewer(Viewer viewer) {
			if (viewer == ImageSliceViewer.this) {
				unsetReportStatus();
				ReportHandler.viewerClosedNotifyThirdParty(ImageSliceViewer.this);
			}
		}

		@Override
		public void addViewer(Viewer v) {
		}

	};

	/**
	 * Registered by addActions and removed in cleanMemory. It forwards only
	 * DocumentLabelListChangedEvent to onLabelListChanged.
	 */
	private IEventListener labelChangedEventListener = new IEventListener() {
		@Override
		public void eventReceived(Event event) {
			if (event instanceof DocumentLabelListChangedEvent) {
				DocumentLabelListChangedEvent e = (DocumentLabelListChangedEvent) event;
				onLabelListChanged(e.getDocMM(), e.getAddedLabels(), e.getRemovedLabels());
			}
		}
	};

	public void updateMenus() {
	}

	public static class ImageSlicesChangedEvent extends Event {
		public ImageSlicesChangedEvent(Object source) {
			super(source);
		}
	}

	public static class FusionFinishedEvent extends Event<ImageSliceViewer> {
		public FusionFinishedEvent(ImageSliceViewer source) {
			super(source);
		}
	}

	/**
	 * Supplies the center/width pair of the current contrast preset.
	 */
	public interface ICurrentCbPreseSelect {
		CBPreset.CBCenterWidth getCurrentCB();
	}

	/**
	 * setCurrentDisplayedStudy notifies these listeners after the actions and mouse tools are
	 * refreshed and before the image slices, passing the old study (which may be null) and the new
	 * one.
	 */
	public interface CurrentStudyChangeListener {
		void onCurrentStudyChanged(DisplayedStudy oldStudy, DisplayedStudy newStudy);
	}

	// Keeps track of the keys currently held down, shared by all viewers.
	private static class ViewerKeyEventDispatcher implements KeyEventDispatcher {
		/**
		 * Always returns false so the key event still reaches its normal target; the dispatcher
		 * only observes. A press adds the extended key code and a release removes it, while typed
		 * events leave the set unchanged and are not logged.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			synchronized (pressedKeys) {
				int extendedKeyCode = e.getExtendedKeyCode();
				String logMsg = null;
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					pressedKeys.add(extendedKeyCode);
					logMsg = "pressed";
				} else if (e.getID() == KeyEvent.KEY_RELEASED) {
					pressedKeys.remove(extendedKeyCode);
					logMsg = "released";
				}
				if (logMsg != null && LOGGER.isTraceEnabled()) {
					int keyCode = e.getKeyCode();
					LOGGER.trace("Keycode [{}] / ExtendedKeyCode [{}] -> Char [{}] / [{}] is {}",
						new Object[] {keyCode, extendedKeyCode, KeyEvent.getKeyText(keyCode),
							KeyEvent.getKeyText(extendedKeyCode), logMsg});
				}
			}
			return false;
		}
	}

	/**
	 * Builds the per-viewer managers and overlays before any study is attached, so the study
	 * constructor can rely on them. The cursor tracker sits on the modal layer and the palette on
	 * the palette layer, both above the content. The constructor registers with the viewer manager
	 * (for the report-status reset on close), the keyboard focus manager and the measure manager;
	 * cleanMemory removes the last two.
	 */
	protected ImageSliceViewer() {
		takeIntoAccountSingleToolbar = SingleToolbarManager.getInstance().isSingleToolbarEnable();
		ViewerManager.addViewerListener(new ViewerManager.WeakViewerListener(unsetReportStatusViewerListener));
		mouseToolsManager = new MouseToolsManager(this);
		synchro = new ImageSliceViewerSynchronizationManager(this);
		referenceGridManager = new ReferenceGridManager(this);
		setPingPongWaitDialog(new PingPongWaitDialog(this, Language.translate("Please wait")));

		JRootPane pane = getRootPane();
		interactiveCursorTrackerPanel = new InteractiveCursorTrackerComponent(getContentPane());
		pane.getLayeredPane().add(interactiveCursorTrackerPanel, JLayeredPane.MODAL_LAYER);

		palettePanel.setOpaque(false);
		palettePanel.setBackground(new Color(255, 255, 255, 80));
		palettePanel.setLayout(new GridLayout());
		palettePanel.setVisible(false);
		getLayeredPane().add(palettePanel, JLayeredPane.PALETTE_LAYER);

		// With the single toolbar, the viewer's own toolbar is only shown while maximized
		addWindowStateListener(new WindowStateListener() {
			// Only moves into or out of the maximized-both state matter. Normal to maximized shows
			// the toolbar panel and maximized to normal hides it; a change that keeps the bit set,
			// or keeps it clear, leaves the panel as it is.
			@Override
			public void windowStateChanged(WindowEvent e) {
				if (takeIntoAccountSingleToolbar) {
					if ((e.getOldState() & Frame.MAXIMIZED_BOTH) == 0
							&& (e.getNewState() & Frame.MAXIMIZED_BOTH) != 0) {
						getToolbarPanel().setVisible(true);
					} else if ((e.getOldState() & Frame.MAXIMIZED_BOTH) != 0
							&& (e.getNewState() & Frame.MAXIMIZED_BOTH) == 0) {
						getToolbarPanel().setVisible(false);
					}
				}
			}
		});

		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.addKeyEventDispatcher(keyboardFocusDispatcher);

		MeasureManager.getInstance().getEventProducer().addEventListener(this);
	}

	/**
	 * Registers a clone of the given list and adds this viewer as a window instance of the first
	 * study. The window is made undecorated unless the param asks for decoration. For mammo
	 * history studies the viewer starts on the first of the sorted history dates.
	 */
	protected ImageSliceViewer(DisplayedStudyList studies, boolean autoShow) {
		this();
		studies = studies.clone();
		setDisplayedStudies(studies);
		if (studies != null && !studies.isEmpty()) {
			studies.get(0).getDicomStudy().addWindowInstance(this);
		}
		if (getImageWindowParam().getDecorateOption() != DecorateOption.YES) {
			setUndecorated(true);
		}
		autoShowImageWindow = autoShow;
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			mammoCurrentHistoryDate = MammoCompareWithHistory.computeSortedDates().get(0);
		}
	}

	@Override
	public abstract ImageSliceViewerActions getActions();

	public abstract String getToolPropertyName(MouseToolsManager.ToolSides side);

	public abstract void addPanelInMainPanel(final JComponent component);

	public abstract void addFusionControlPanelInMainPanel(DefaultFusionControlPanel controlPanel);

	public abstract void removeFusionControlPanel(DefaultFusionControlPanel controlPanel);

	public abstract void changeNavigationDisplay(ImageSlice panel, int index, boolean changeIndex, boolean notifyDc,
			boolean redrawn);

	public abstract void handleEndNavigationTool(ImageSlice imageSlice);

	public abstract void doImgProcAutoContrast(Rectangle area, boolean saveContrast);

	public abstract void computeSliceSpacingAuto();

	/**
	 * Overload that propagateSynchronization calls for each linked target, passing the adjustment
	 * coordinates, the source study, whether the source is still adjusting, its patient position
	 * and the mammo history date.
	 */
	protected abstract void updateSynchronization(Point3D dmm, dicomStudy resource, boolean isMoving,
			PatientPosition3D patientPosition, String mammoHistoricalContext);

	/**
	 * Second propagation step. It is called only when the source has patient axes, and it passes
	 * the axes of each MPR keyed by name.
	 */
	protected abstract void updateSynchronization(ImageSlice slice, Map<String, PatientAxes> allAdjustmentAxes,
			dicomStudy originStudy, boolean isMoving);

	public abstract void updateFromSynchronization();

	/**
	 * Raw Vector of couple(command, parameters) entries. addACommand appends to it while holding
	 * its monitor and wakes every thread waiting on it.
	 */
	List commandQueue = new Vector();
	protected CineWindow cineWindow;

	static final String EXPORT_FORMAT_DICOM = "DICOM";
	public static final String EXPORT_FORMAT_DICOMMPEG = "DICOM-MPEG";

	/**
	 * Created in the constructor over the content pane and exposed through getActorTrackerPanel.
	 */
	private InteractiveCursorTrackerComponent interactiveCursorTrackerPanel;

	/**
	 * Fires CurrentSliceChangedEvent on every call, even when the slice is unchanged or null.
	 */
	public void setLastClickedImageSlice(ImageSlice lastClickedImageSlice) {
		this.lastClickedImageSlice = lastClickedImageSlice;
		this.getEventProducer().fireEvent(new CurrentSliceChangedEvent(this, this.getLastClickedImageSlice()));
	}

	public ImageSlice getLastClickedImageSlice() {
		return lastClickedImageSlice;
	}

	/**
	 * Fills the selection only when it is empty. With no slices at all the default is null, and an
	 * event carrying a null slice is still fired.
	 */
	public void forceLastClickedImageSlice() {
		if (lastClickedImageSlice == null)
			setLastClickedImageSlice(getDefaultImageSlice());
	}

	/**
	 * Falls back to the first laid-out slice when nothing was clicked, and to null when the slice
	 * list is null or empty.
	 */
	public final ImageSlice getDefaultImageSlice() {
		ImageSlice result = lastClickedImageSlice;
		if (result == null) {
			List<? extends ImageSlice> imageSlices = getImageSlices();
			result = imageSlices != null && !imageSlices.isEmpty() ? imageSlices.get(0) : null;
		}
		return result;
	}

	public void setLastAbsoluteMousePosition(Point lastAbsoluteMousePosition) {
		this.lastAbsoluteMousePosition = lastAbsoluteMousePosition;
	}

	public Point getLastAbsoluteMousePosition() {
		return lastAbsoluteMousePosition;
	}

	public abstract Collection<dicomImage> getSelectedDicomImages();

	public MouseToolsManager getMouseToolsManager() {
		return mouseToolsManager;
	}

	protected abstract void transitionBetweenTools();

	/**
	 * With the single toolbar, every open image slice viewer (this one included) gets the mouse
	 * tools copied. Otherwise only the propagation viewers get them: the compare-linked viewers
	 * and the same-study continuous viewers.
	 */
	protected void propagateToolTransition() {
		List<ImageSliceViewer> linkedViewers = new Vector();

		if (SingleToolbarManager.getInstance().isSingleToolbarEnable()) {
			for (Viewer v : ViewerManager.getViewerList()) {
				if (v instanceof ImageSliceViewer) {
					linkedViewers.add((ImageSliceViewer) v);
				}
			}
		} else {
			linkedViewers.addAll(getViewersForPropagation());
		}

		for (ImageSliceViewer iw : linkedViewers)
			iw.getMouseToolsManager().copyFrom(getMouseToolsManager());
	}

	/**
	 * Re-evaluates the enabled actions of each image slice viewer registered for this viewer's
	 * document id; without a URL it does nothing.
	 */
	public void reevaluateConcernedViewersActions() {
		if (getURL() == null)
			return;
		List<Viewer> viewerListForDoc = ViewerManager.getViewerListForDoc(this.getURL().getDmId());
		for (Viewer v : viewerListForDoc) {
			if (v instanceof ImageSliceViewer)
				((DicomStudyViewer) v).getActions().reevaluateEnabledActions();
		}
	}

	/**
	 * Skipped entirely while the viewer has no current param. After the superclass applies the
	 * layout, each mouse side gets the tool named in the param when that name resolves to a tool.
	 * The text level, min/max flags, filtering kernel, sharing flags and tool domain are then
	 * copied. The domain is set last, and that call can switch comparison on or off as a side
	 * effect.
	 */
	@Override
	protected void updateInnerFromImageWindowParam(ImageWindowParam iwp, Dimension previousDim, boolean updateSlices,
			boolean waitFinished) {
		if (getImageWindowParam() == null) {
			return;
		}

		super.updateInnerFromImageWindowParam(iwp, previousDim, updateSlices, waitFinished);

		for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
			String tool = iwp.getTool(side);
			ActionManager actionManager = getMouseToolsManager().getToolFromProperty(tool, this, side);
			if (actionManager != null) {
				getMouseToolsManager().setTool(actionManager, side, false);
			}
		}
		this.getImageWindowParam().setOriginalDisplayLayoutName(iwp.getOriginalDisplayLayoutName());
		this.getImageWindowParam().setDisplayTextLevel(iwp.getDisplayTextLevel());
		// The min/max flags go to the current study's param, which can be a different object from
		// the base param updated just above.
		this.getCurrentDisplayedStudy().getImageWindowParam().setMinMaxCB(iwp.isMinMaxCB());
		this.getCurrentDisplayedStudy().getImageWindowParam().setMinMaxSUV(iwp.isMinMaxSUV());

		this.applyFilteringKernel(iwp.getFilteringKernelName());

		this.setSharedContrast(iwp.getShareCB());
		this.setSharedZoom(iwp.getShareZoom());
		this.setSharedHistory(iwp.getShareHistory());

		this.setApplicationDomain(iwp.getToolsApplicationDomain());
	}

	public abstract void updateFromImageWindowParam(ImageWindowParam iwp, boolean waitFinished);

	public abstract void updateFromImageWindowParam(dicomStudy study, ImageWindowParam iwp);

	public abstract void updateCurrentFromImageWindowParam(ImageWindowParam iwp);

	/**
	 * Swaps the placement settings (maximal space, use of the window dimension, the dimension and
	 * the offset) between this viewer and the one recorded by setFirstExchangeViewer, then
	 * reapplies both. The other viewer's values are saved in local copies before they are
	 * overwritten; without them both viewers would end up with this viewer's placement. Any
	 * failure is logged and swallowed.
	 */
	private void exchangeViewersPosition() {
		ViewerURL otherURL = null;
		try {
			otherURL = firstExchangeViewer;
			if (otherURL == null) {
				return;
			}

			// Activating the same viewer that started the exchange keeps the request pending for
			// another viewer.
			if (otherURL.equals(this.getURL())) {
				return;
			}

			// Cleared before the lookup, so a failure or a viewer of the wrong type still ends the
			// request and the next activation does not retry it.
			firstExchangeViewer = null;
			Viewer otherViewer = ViewerManager.getViewer(otherURL);
			if (!(otherViewer instanceof ImageSliceViewer)) {
				LOGGER.error("Image.Window.exchangeViewersPosition: [" + otherURL + "] is not an ImageSliceViewer.");
				return;
			}

			ImageSliceViewer iw = (ImageSliceViewer) otherViewer;
			boolean maxSpace = iw.getImageWindowParam().isMaximalSpaceUsed();
			boolean useWindowDim = iw.getImageWindowParam().isWindowDimensionUsed();
			Dimension dim = new Dimension(iw.getImageWindowParam().getWindowDimension());
			Point offset = new Point(iw.getImageWindowParam().getOffsetPosition());

			iw.getImageWindowParam().setMaximalSpaceUse(this.getImageWindowParam().isMaximalSpaceUsed());
			iw.getImageWindowParam().setUseWindowDimension(this.getImageWindowParam().isWindowDimensionUsed());
			iw.getImageWindowParam().setWindowDimension(this.getImageWindowParam().getWindowDimension());
			iw.getImageWindowParam().setOffSetWindow(this.getImageWindowParam().getOffsetPosition());
			iw.updateFromImageWindowParam();
			iw.toFront();

			this.getImageWindowParam().setMaximalSpaceUse(maxSpace);
			this.getImageWindowParam().setUseWindowDimension(useWindowDim);
			this.getImageWindowParam().setWindowDimension(dim);
			this.getImageWindowParam().setOffSetWindow(offset);
			this.updateFromImageWindowParam();
			this.toFront();

			// Removes the prompt that setFirstExchangeViewer showed on the initiating viewer.
			iw.setInfoLine("");
			iw = null;
		} catch (Throwable t) {
			LOGGER.error("exchanging [" + this.getURL() + "] with viewer [" + otherURL + "]", t);
		}
	}

	/**
	 * Starts a two-step exchange: the URL is stored statically, and the next activation of another
	 * viewer performs the swap in onWindowActivated. The mouse tools manager is told to ignore the
	 * last mouse event.
	 */
	public void setFirstExchangeViewer() {
		firstExchangeViewer = this.getURL();
		MouseToolsManager.setIgnoreLastMouseEvent(true);
		setInfoLine(Language.translate("Click on another viewer to exchange the positions"));
	}

	/**
	 * Makes this viewer the current image slice viewer first, then completes a pending position
	 * exchange if there is one.
	 */
	@Override
	protected void onWindowActivated() {
		super.onWindowActivated();
		ViewerManager.notifyCurrentImageSliceViewerChanged(this);
		if (firstExchangeViewer != null) {
			exchangeViewersPosition();
		}
	}

	/**
	 * Always restores this viewer. In linked mode it also restores the compare-linked viewers; in
	 * all-slices mode it also restores the continuous viewers of the same study. Any other domain
	 * restores nothing else.
	 */
	public final void restoreOnAllViewers() {
		restoreThisViewer();
		int behaviour = getSelectedTAD();
		if (behaviour == TAD_LINKED_VIEWERS || behaviour == TAD_ALL_SLICES) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(behaviour == TAD_LINKED_VIEWERS, behaviour == TAD_ALL_SLICES);
			for (ImageSliceViewer iw : propagate) {
				if (iw == this) {
					continue;
				}

				synchro.setPropagating(false);
				iw.restoreThisViewer();
				synchro.setPropagating(false);
			}
		}
	}

	/**
	 * Only the fusion coregistration offsets are reset here; without a fusion control panel
	 * nothing happens.
	 */
	public void restoreThisViewer() {

		if (this.getFusionCorregistrationController() != null) {
			this.getFusionCorregistrationController().resetOffsets();
		}
	}

	public abstract List<dicomImage> getDicomImagesWithObjects();

	public abstract boolean doToolsDeleteAllItems();

	/**
	 * The level is advanced once, here, and then copied rather than advanced in each propagation
	 * viewer, so all of them end on the same level.
	 */
	public void incrementDisplayTextLevel() {
		getImageWindowParam().incrementDisplayTextLevel();
		repaintMyDicomStudySlices();
		List<ImageSliceViewer> linkedViewers = this.getViewersForPropagation();
		for (ImageSliceViewer linkedViewer : linkedViewers) {
			linkedViewer.getImageWindowParam().setDisplayTextLevel(this.getImageWindowParam().getDisplayTextLevel());
			linkedViewer.repaintMyDicomStudySlices();
		}
	}

	/**
	 * True as soon as one image returned by getDicomImagesWithObjects has a non-empty object list;
	 * null images and null lists count as having no objects.
	 */
	public boolean isAtLeastOneObject() {
		return VectorUtilities.atLeastOne(getDicomImagesWithObjects(), new Condition<dicomImage>() {
			@Override
			public boolean test(dicomImage object) {
				if (object == null)
					return false;
				List objects = object.getObjects();
				return objects != null && !objects.isEmpty();
			}
		});
	}

	public void repaintMyDicomStudySlices() {
		if (getDicomStudy() != null)
			getDicomStudy().repaintSlices();
	}

	/**
	 * Repaints only this viewer's own panels and skips null entries; a null slice list does
	 * nothing.
	 */
	public void repaintSlices() {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		if (imageSlices == null)
			return;
		for (ImageSlice panel : imageSlices) {
			if (panel != null)
				panel.repaint();
		}
	}

	public abstract List<? extends ImageSlice> getImageSlices();

	public abstract void navigateUp();

	public abstract void navigateDown();

	public void applyNewClut(String cluiName) {

	}

	/**
	 * Prefers the presets found in the current study's images and falls back to the global preset
	 * list when there are none. The search for the next preset starts from the name of the last
	 * applied preset (null the first time) and moves by next. A preset that is found is applied to
	 * the last clicked slice and remembered; null is returned when no preset applies.
	 */
	public CBPreset applyOtherCBPreset(int next) {
		List<Info> presets = getCurrentDisplayedStudy().getDicomStudy().findCBPresetsInImages();

		if (presets.isEmpty()) {
			presets = ColorInfoPresetManager.getInstance().getAllPreset();
		}

		CBPreset preset = (CBPreset) PresetManager.findNextApplicablePreset(presets, next,
				lastAppliedCBPreset != null ? lastAppliedCBPreset.getName() : null);

		if (preset != null) {
			applyCB(preset);
			updateLastAppliedCBPreset(preset);
		}

		return preset;
	}

	/**
	 * A nameless preset is still applied, but it is not remembered, so applyOtherCBPreset keeps
	 * starting from the last named preset.
	 */
	protected void updateLastAppliedCBPreset(CBPreset preset) {
		if (preset != null && preset.getName() != null && !preset.getName().isEmpty())
			lastAppliedCBPreset = preset;
	}

	/**
	 * Calls notifyMoved on each non-null slice of this viewer.
	 */
	public void notifySliceMoved() {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice s : imageSlices) {
			if (s != null)
				s.notifyMoved();
		}
	}

	/**
	 * Runs when this viewer is removed. It resets the report status of the concerned network
	 * documents, except documents whose study another open ImageWindow still shows or whose status
	 * is already 4, 5, 6 or 7. Nothing happens unless the isTmrHE check and the reportPermission
	 * and autoUpdateReportStatus properties all pass. The remaining documents are reset together
	 * in a single browser update to status 1, and every exception is logged and swallowed so that
	 * closing goes on.
	 */
	private void unsetReportStatus() {
		try {
			if (REPORTING_LOGGER.isDebugEnabled()) {
				// Debug snapshot of the documents selected in the browser and their report
				// statuses, taken before and after the reset.
				REPORTING_LOGGER.debug("BG state before ISV.unsetReportStatus: {}",
						(Object) ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getSelectedDocMMs().stream()
								.map(doc -> doc.getId() + " (" + doc.getFirstElement().getReportStatus() + ")")
								.collect(Collectors.toList()));
			}

			if (!tmr.isTmrHE() || !thisLorratecApplication.getBooleanProperty("reportPermission", false))
				return;
			if (!thisLorratecApplication.getBooleanProperty("autoUpdateReportStatus", false)) {
				return;
			}

			List<DocMM> docs = getConcernedNetworkDocuments();
			if (docs.isEmpty())
				return;

			if (REPORTING_LOGGER.isDebugEnabled()) {
				REPORTING_LOGGER.debug("ImageSliceViewer.unsetReportStatus for {}", DocMMHelper.getListOfDocIds(docs));
			}

			List<Viewer> viewers = ViewerManager.getViewerList();
			List<DocMM> docsToTreat = new Vector<>();
			for (DocMM doc : docs) {
				boolean otherViewerOpen = false;
				boolean isAlreadyDone = false;

				// Elements are scanned in order. The scan stops at the first element another
				// window shows, and it breaks out at the first element whose status is 4 to 7.
				for (int jj = 0; jj < doc.getElementsVector().size() && !otherViewerOpen; jj++) {
					ElMM elmm = (ElMM) doc.getElementsVector().elementAt(jj);

					DMManager dm = DMManager.getBrowserDMManager();
					// A status pending in the browser manager's report-status info takes
					// precedence over the status stored on the element.
					UpdateReportStatusInfo ursi = dm.getReportStatusInfo(elmm);
					int reportStatus;
					if (ursi != null) {
						reportStatus = ursi.getStatus();
					} else {
						reportStatus = elmm.getReportStatus();
					}

					// Status 8 removes the element from the automatic update list and ends the
					// whole method, so no document in this call is reset.
					if (reportStatus == 8) {
						dm.autoUpdateReportStatusList.removeAutoReportStatus(elmm);
						return;
					}
					if (reportStatus == 6 || reportStatus == 7 || reportStatus == 4 || reportStatus == 5) {
						LOGGER.info("ImageWindow.UpdateReportStatus: document already done");
						isAlreadyDone = true;
						break;
					}

					// Only ImageWindow instances other than this one count, and they match on
					// study identity of their first document element rather than on document id.
					for (int i = 0; i < viewers.size() && !otherViewerOpen; i++) {
						Viewer viewer = viewers.get(i);
						if (viewer instanceof ImageWindow) {
							ImageWindow imageWindow = (ImageWindow) viewer;
							if (imageWindow != this) {
								List<DocMM> concernedDocuments = imageWindow.getConcernedDocuments();
								for (int j = 0; j < concernedDocuments.size() && !otherViewerOpen; j++) {
									if (concernedDocuments.get(j).getFirstElement().isSameStudy(elmm)) {
										otherViewerOpen = true;
										LOGGER.info(
												"ImageWindow.UpdateReportStatus: another window for this study still opened");
									}
								}
							}
						}
					}
				}
				if (!otherViewerOpen && !isAlreadyDone) {
					docsToTreat.add(doc);
				}
			}
			if (docsToTreat.isEmpty()) {
				LOGGER.info("ImageWindow.UpdateReportStatus: No status to change");
				return;
			}

			ReportHandler.logReporting(Thread.currentThread().getName()
					+ ":ImageSliceViewer.unsetReportStatus: resetting report status value for docs ["
					+ ReportHandler.getDocList(docsToTreat) + "]");
			ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(1, docsToTreat, "",
					new ReportDoctor(""), null, null, true);

			if (REPORTING_LOGGER.isDebugEnabled()) {
				REPORTING_LOGGER.debug("BG state after ISV.unsetReportStatus: {}",
						(Object) ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getSelectedDocMMs().stream()
								.map(doc -> doc.getId() + " (" + doc.getFirstElement().getReportStatus() + ")")
								.collect(Collectors.toList()));
			}
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * When at most one viewer is open on the study's document, the study's spies are stopped
	 * before the superclass finish. The check runs while holding the monitor of the viewer list.
	 * The result is always true.
	 */
	@Override
	public boolean forceFinish(boolean parentRenumberContinuous) {
		synchronized (ViewerManager.getViewerList()) {
			if (getDicomStudy() != null && getDicomStudy().getDmRef() != null
					&& ViewerManager.getViewerListForDoc(getDicomStudy().getDmRef().getId()).size() <= 1) {
				getDicomStudy().dicomStudySpiesStopped();
			}
		}

		super.forceFinish(parentRenumberContinuous);
		return true;
	}

	/**
	 * Lays the given slices out on a print page in the param's matrix: a header, a grid of cells
	 * filled row by row, and an optional footer. All spacing scales with realSizeFactor; with a
	 * factor of 2, for instance, margins and padding are 4, and the default header height of 20
	 * becomes 40. Each printed slice is a new ImageSlice painted from clones of the source's
	 * displayed images. Every translation is undone at the end.
	 */
	protected void printInGraphics(Graphics pjg, Dimension dim, Point startPosition, float realSizeFactor,
			List<? extends ImageSlice> imgSlices) {

		int marginWidth = (int) (2 * realSizeFactor);
		int marginHeight = (int) (2 * realSizeFactor);
		int imagePaddingWidth = (int) (2 * realSizeFactor);
		int imagePaddingHeight = (int) (2 * realSizeFactor);

		// Number of columns (currentX) and rows (currentY) comes from the viewer's matrix
		// dimension, for example 2 by 3.
		int currentX = getImageWindowParam().getMatrixDimension().width;
		int currentY = getImageWindowParam().getMatrixDimension().height;

		pjg.translate(marginWidth + startPosition.x, marginHeight + startPosition.y);

		pjg.setColor(Color.black);

		FileTemplate ft;
		PropertiesObjects context = new PropertiesObjects("study", getDicomStudy());
		context.put("patient", getDicomStudy().getPatient());

		// The header height and template come from application properties; the template is filled
		// from the study and its patient, and a template error is logged while printing goes on.
		int titleHeight = (int) (thisLorratecApplication.getIntProperty("printHeaderHeight", 20) * realSizeFactor);
		String printHeader = thisLorratecApplication.getProperties("printHeader",
				"<HTML><small><b>{$patient.name$}</b> [Id:{$patient.id$}]{$if defined study$}({$study.acquisitiondate.date$}){$endif$}</small></HTML>");
		try {
			ft = new FileTemplate(context);
			String headerText = ft.generateFromString(printHeader);
			Graphics2D headerGraphics = (Graphics2D) pjg.create();
			headerGraphics.scale(realSizeFactor, realSizeFactor);
			Print.printHtml(headerGraphics, new Dimension(dim.width - marginWidth, titleHeight), headerText);
		} catch (FileTemplateException e) {
			LOGGER.error(e.getMessage(), e);
		}
		pjg.translate(0, titleHeight);

		int footerHeight = (int) (thisLorratecApplication.getIntProperty("printFooterHeight", 0) * realSizeFactor);
		String printFooter = thisLorratecApplication.getProperties("printFooter", "");
		try {
			ft = new FileTemplate(context);
			String footerText = ft.generateFromString(printFooter);
			Graphics2D footerGraphics = (Graphics2D) pjg.create();
			// The footer is drawn on a separate graphics copy moved to the bottom of the page. The
			// main graphics has already moved down by the header, so the offset subtracts the
			// header height along with both margins and the footer height.
			footerGraphics.translate(0, dim.height - marginHeight - marginHeight - titleHeight - footerHeight);
			footerGraphics.scale(realSizeFactor, realSizeFactor);
			Print.printHtml(footerGraphics, new Dimension(dim.width - marginWidth, footerHeight), footerText);
		} catch (FileTemplateException e) {
			LOGGER.error(e.getMessage(), e);
		}

		// Cell size is the usable width divided by the column count, minus twice the padding. For
		// example, a page 600 wide with factor 1 (margins of 2) and 2 columns gives (600 - 4) / 2
		// - 4 = 294.
		int factX = (dim.width - marginWidth - marginWidth) / currentX - (imagePaddingWidth * 2);
		int factY = (dim.height - marginHeight - marginHeight - titleHeight - footerHeight) / currentY
				- (imagePaddingHeight * 2);

		Iterator<? extends ImageSlice> sliceIterator = imgSlices.iterator();

		// Rows are filled left to right until the iterator runs out, so the last row may be
		// partial. A slice whose image number is outside the study's slice range leaves its cell
		// empty but still takes its place.
		for (int i = 0; i < currentY; i++) {
			int j;
			for (j = 0; j < currentX && sliceIterator.hasNext(); j++) {
				ImageSlice slice = sliceIterator.next();

				int displayNumber = slice.getDicomImage().number;
				if (displayNumber >= 0 && displayNumber < getDicomStudy().getNbSlices()) {
					ImageSlice sv2 = ImageSliceFactory.getInstance().getImageSlice(this, false, false);
					sv2.setSize(factX, factY);

					sv2.specialPaintMode = true;
					sv2.defaultFontSize = (int) (10 * realSizeFactor);

					List<DisplayedImage> displayedImagesCopy = VectorUtilities.collect(slice.getDisplayedImages(),
							new Operation<DisplayedImage, DisplayedImage>() {
								@Override
								public DisplayedImage perform(DisplayedImage object) {
									try {
										return object.clone();
									} catch (CloneNotSupportedException e) {
										LOGGER.error(e.getMessage(), e);
										return object;
									}
								}
							});
					sv2.setDisplayedImages(displayedImagesCopy, false);

					pjg.translate(imagePaddingWidth, imagePaddingHeight);

					sv2.paint(pjg, false, true);

					pjg.translate(-imagePaddingWidth, -imagePaddingHeight);
				}
				pjg.translate(factX + imagePaddingWidth, 0);
			}
			// Returns to the start of the row using j, the number of cells actually used, and
			// moves down one row.
			pjg.translate(-j * (factX + imagePaddingWidth), factY + imagePaddingHeight);
		}

		// Undoes the row moves, the header shift and the initial margin and start offsets, leaving
		// the caller's origin where it was. The clip is then reset to the page plus one pixel on
		// each side.
		pjg.translate(0, -((factY + imagePaddingHeight) * currentY) - titleHeight);
		pjg.translate(-marginWidth - startPosition.x, -marginHeight - startPosition.y);
		pjg.setClip(-1, -1, dim.width + 2, dim.height + 2);

		pjg.drawRect(0, 0, 0, 0);
	}

	/**
	 * Drops references and unregisters the viewer: the slices clean themselves, the toolbar,
	 * tools, studies and slice pointers are cleared, and the global key, label and measure
	 * listeners are removed. After this, getMouseToolsManager and the wait dialog reference are
	 * null, so methods that use them must not run afterwards.
	 */
	@Override
	public void cleanMemory() {
		super.cleanMemory();


		for (ImageSlice slice : getImageSlices()) {
			slice.cleanMemory();
		}

		mainToolbar = null;
		mouseToolsManager = null;

		displayedStudies.clear();
		currentDisplayedStudy = null;
		lastClickedImageSlice = null;

		if (labelChangedEventListener != null) {
			ClientLabelManager.getInstance().getEventProducer().removeEventListener(labelChangedEventListener);
			labelChangedEventListener = null;
		}

		pingPongWaitDialog = null;
		lastEnteredImageSlice = null;

		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.removeKeyEventDispatcher(keyboardFocusDispatcher);

		rtStructMultiSlices.clear();

		MeasureManager.getInstance().getEventProducer().removeEventListener(this);
	}

	public void update3DPointerPosition(ImageSlice panel) {
	}

	public boolean isSUVEnabled() {
		return false;
	}

	public boolean isSUVValid() {
		return false;
	}

	public boolean isFakeViewer() {
		return this.isFakeViewer;
	}

	public void setFake(boolean b) {
		this.isFakeViewer = b;
	}

	/**
	 * A 3D type goes through OrthoWindowUtilities and must yield an ImageSliceViewer; otherwise
	 * the error is logged and thrown. Every other type yields a plain ImageWindow, and the fake
	 * flag reaches only the 3D path.
	 */
	public static ImageSliceViewer createViewer(ViewerType vt) {
		return createViewer(vt, false);
	}

	public static ImageSliceViewer createViewer(ViewerType vt, boolean fake) {
		if (vt == ViewerType.VIEWER_3D) {
			DicomStudyViewer dsv = OrthoWindowUtilities.createInstance(fake);
			if (dsv instanceof ImageSliceViewer)
				return (ImageSliceViewer) dsv;
			else {
				IllegalArgumentException ex = new IllegalArgumentException(
						"Unable to create an empty instance of a [" + vt + "] viewer!");
				LOGGER.error(ex.getMessage(), ex);
				throw ex;
			}
		} else {
			return new ImageWindow();
		}
	}

	/**
	 * The URL passed in is renamed from this viewer's name with a " (Copy)" or " (3D)" suffix.
	 * Only the 2D copy inherits this viewer's left and right tools here.
	 */
	protected DicomStudyViewer createNewInstance(DisplayedStudyList studies, ViewerURL v, ViewerType vt) {
		DicomStudyViewer iw;
		if (vt == ViewerType.VIEWER_2D) {
			iw = new ImageWindow(studies, true);
			copyLeftAndRightTools((ImageWindow) iw);
			v.setName(getURL().getName() + " (Copy)");
		} else {
			iw = OrthoWindowUtilities.createInstance(true, studies);
			v.setName(getURL().getName() + " (3D)");
		}
		return iw;
	}

	public abstract JPanel getToolbarPanel();

	/**
	 * Goes to full screen by reopening rather than resizing. Each study param is marked as not yet
	 * displayed and put on the current screen, with maximal space and no decoration when enabled
	 * and with decoration otherwise. A new instance is then started, an ImageWindow carries its
	 * continuous display setting over, and this viewer is finished.
	 */
	public void toFullScreen(boolean enabled) {
		DisplayedStudyList studies = getDisplayedStudies().clone();

		for (DisplayedStudy study : studies) {

			ImageWindowParam iwp = study.getImageWindowParam();
			iwp.setAlreadyDisplay(false);
			iwp.setMaximalSpaceUse(enabled);
			iwp.setNumberOfTheScreen(ScreenUtilities.findTheScreen(this));
			iwp.setDecorateOption(enabled ? DecorateOption.NO : DecorateOption.YES);
		}

		DicomStudyViewer newViewer = startNewInstanceAt(studies, getTypeOfViewer());
		if (this instanceof ImageWindow) {
			ImageWindow newWindow = (ImageWindow) newViewer;
			newWindow.setContinuousDisplay(this.isContinuousDisplay());
		}

		this.forceFinish(false);
	}

	/**
	 * Returns a new empty Vector when no study is attached, so callers can iterate without a null
	 * check.
	 */
	public List<dicomImage> getDicomImages() {
		dicomStudy study = getDicomStudy();
		if (study == null) {
			return new Vector();
		}
		return study.getImages();
	}

	/**
	 * The base displayed study, not the current one, defines the viewer's study.
	 */
	@Override
	public dicomStudy getDicomStudy() {
		DisplayedStudy baseDisplayedStudy = getBaseDisplayedStudy();
		if (baseDisplayedStudy == null) {
			return null;
		}
		return baseDisplayedStudy.getDicomStudy();
	}

	@Override
	public List<dicomStudy> getDicomStudies() {
		List<dicomStudy> dicomStudies = new ArrayList<>();
		if (displayedStudies == null) {
			return dicomStudies;
		}

		for (DisplayedStudy displayedStudy : displayedStudies) {
			dicomStudies.add(displayedStudy.getDicomStudy());
		}

		return dicomStudies;
	}

	/**
	 * Prefers the current study when it is an SUV study. Otherwise it returns the first SUV study
	 * in list order, or the last study when none is SUV, and null for an empty list. For example,
	 * studies CT, PT (SUV), MR with a CT current give the PT; with no SUV study they give MR.
	 */
	public DisplayedStudy getBestSUVDisplayedStudy() {
		DisplayedStudy result = null;
		if (getCurrentDisplayedStudy() != null && getCurrentDisplayedStudy().getDicomStudy() != null
				&& getCurrentDisplayedStudy().getDicomStudy().isSUVStudy()) {
			result = getCurrentDisplayedStudy();
		} else if (getDisplayedStudies() != null && !getDisplayedStudies().isEmpty()) {
			for (DisplayedStudy ds : getDisplayedStudies().getList()) {
				result = ds;
				if (ds.getDicomStudy().isSUVStudy())
					return result;
			}
		}
		return result;
	}

	/**
	 * Fills a missing study or param with an empty default so later code can dereference them, and
	 * registers this viewer as the study's image and param factory. The study becomes current when
	 * it is the first one or when nothing is current yet.
	 */
	@Override
	protected void addDisplayedStudy(DisplayedStudy displayedStudy) {
		if (displayedStudies == null)
			return;

		if (displayedStudy.getDicomStudy() == null) {
			displayedStudy.setDicomStudy(new dicomStudy());
		}

		if (displayedStudy.getImageWindowParam() == null) {
			displayedStudy.setImageWindowParam(new ImageWindowParam());
		}

		displayedStudies.add(displayedStudy);
		displayedStudy.setDicomImageAndParamFactory(this);
		if (displayedStudies.size() == 1 || getCurrentDisplayedStudy() == null)
			setCurrentDisplayedStudy(displayedStudy);
	}

	/**
	 * Replaces the param on the base study; without a base study nothing happens.
	 */
	public void setImageWindowParam(ImageWindowParam imageWindowParam) {
		DisplayedStudy baseDisplayedStudy = getBaseDisplayedStudy();
		if (baseDisplayedStudy == null) {
			return;
		}
		baseDisplayedStudy.setImageWindowParam(imageWindowParam);
	}

	public ImageWindowParam getImageWindowParam(dicomStudy ds) {
		DisplayedStudy study = getDisplayedStudy(ds);
		if (study != null) {
			return study.getImageWindowParam();
		}
		return null;
	}

	/**
	 * Works on cloneMe of the base param and completes it from the current image of the clicked
	 * slice, or of the default slice. With no slice at all the clone is returned without those
	 * values.
	 */
	public ImageWindowParam getImageWindowParamsToSave() {
		ImageWindowParam params = getImageWindowParam().cloneMe();
		ImageSlice slice = getLastClickedImageSlice();
		if (slice == null) {
			slice = getDefaultImageSlice();
		}

		if (slice != null) {
			DisplayedImage currentDisplayedImage = slice.getCurrentDisplayedImage();

			fillImageWindowParams(params, currentDisplayedImage);
		}
		return params;
	}

	/**
	 * Per-study variant used by getFrozenState. A null study is rejected, and the slice's
	 * displayed image for that study supplies the values.
	 */
	protected ImageWindowParam getImageWindowParamsToSave(dicomStudy ds) {
		if (ds == null) {
			throw new IllegalArgumentException("The provided dicomStudy cannot be null!");
		}
		ImageWindowParam params = getImageWindowParam(ds).cloneMe();
		ImageSlice slice = getLastClickedImageSlice();
		if (slice == null) {
			slice = getDefaultImageSlice();
		}
		fillImageWindowParams(params, slice.getDisplayedImage(ds));
		return params;
	}

	/**
	 * Writes the window placement, sharing flags, tool domain and mouse tools, clears the SUV
	 * contrast, then copies the image's display settings. Contrast and luminance are converted
	 * back to a center/width preset through the image. The stored zoom is zoomInside times
	 * lastRatio divided by 100, truncated; for example, zoomInside 150 and lastRatio 80 give 120.
	 */
	protected void fillImageWindowParams(ImageWindowParam iwp, DisplayedImage di) {
		if (di == null || iwp == null) {
			return;
		}
		iwp.setOffSetWindow(this.getLocation());
		iwp.setWindowDimension(this.getSize());

		iwp.setShareCB(isSharedContrast());
		iwp.setShareZoom(isSharedZoom());
		iwp.setShareHistory(isSharedHistory());
		iwp.setToolsApplicationDomain(getSelectedTAD());
		iwp.setSUVContrast(null);
		for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
			iwp.setTool(side, getMouseToolsManager().getTool(side).getTool().getToolName());
		}

		if (di.getParameters() != null) {
			ContrasteAndLuminance contrasteAndLuminance = di.getParameters().getContrasteAndLuminance();
			float center = di.getDicomImage().contrastToCenter(contrasteAndLuminance.getContraste());
			float width = di.getDicomImage().brightnessToWidth(contrasteAndLuminance.getLuminance());
			iwp.setCBPreset(new colorInfo(center, width, ""));
			iwp.setZoomOffset(
					new Dimension(di.getParameters().getOffset().x, di.getParameters().getOffset().y));
			iwp.setClutName(di.getParameters().getClutName());
			iwp.setColorInverted(di.getParameters().isColorInverted());
			iwp.setFilteringKernelName(di.getParameters().getFilteringKernelName());
			iwp.setZoomFactor((int) (di.getParameters().getZoomInside() * di.getParameters().getLastRatio() / 100.0));
		}
	}

	public abstract JComponent getImageSliceContainerPanel();

	/**
	 * Modality of the study that getComparisonDisplayedStudyWithinFusion chooses.
	 */
	public String getComparisonModalityWithinFusion() {
		String modality = null;
		DisplayedStudy displayedStudy = getComparisonDisplayedStudyWithinFusion();
		dicomStudy ds = displayedStudy.getDicomStudy();
		modality = ds.getModality();
		return modality;
	}

	public dicomStudy getComparisonStudyWithinFusion() {
		dicomStudy ds = null;
		DisplayedStudy displayedStudy = getComparisonDisplayedStudyWithinFusion();
		ds = displayedStudy.getDicomStudy();
		return ds;
	}

	/**
	 * For a fusion viewer it picks one study: CT studies first, otherwise MR studies, otherwise
	 * all studies, and among those the one with the largest volume size. For example, a PT plus
	 * two CTs of volume 200 and 500 yield the 500 CT. A non-fusion viewer, or an empty candidate
	 * list, falls back to the current study.
	 */
	public DisplayedStudy getComparisonDisplayedStudyWithinFusion() {
		DisplayedStudy result = null;
		boolean isFusionViewer = isFusionViewer();
		List<DisplayedStudy> candidateStudies = new ArrayList<>();
		if (isFusionViewer) {
			for (DisplayedStudy ds : getDisplayedStudies().getList()) {
				candidateStudies.add(ds);
			}

			List<DisplayedStudy> ctStudies = candidateStudies.stream()
					.filter(v -> "CT".equals(v.getDicomStudy().getModality())).collect(Collectors.toList());
			if (ctStudies.size() > 0) {
				candidateStudies = ctStudies;
			} else {
				List<DisplayedStudy> mrStudies = candidateStudies.stream()
						.filter(v -> "MR".equals(v.getDicomStudy().getModality())).collect(Collectors.toList());
				if (mrStudies.size() > 0)
					candidateStudies = mrStudies;
			}
			// Keep the candidate with the largest volume
			DisplayedStudy largest = candidateStudies.stream()
					.max(Comparator.comparing(v -> v.getDicomStudy().getVolumeSize())).orElse(null);
			if (largest != null)
				candidateStudies = Collections.singletonList(largest);
		}

		if (!candidateStudies.isEmpty()) {
			result = candidateStudies.get(0);
		} else {
			result = this.getCurrentDisplayedStudy();
		}
		return result;
	}

	public DisplayedStudy getCurrentDisplayedStudy() {
		return currentDisplayedStudy;
	}

	/**
	 * A null study is ignored and still reports true, while setting the study that is already
	 * current returns false and notifies nobody. On a real change the actions are re-evaluated and
	 * the mouse tools updated, then the listeners and finally every slice are told about the old
	 * and new study.
	 */
	public final boolean setCurrentDisplayedStudy(DisplayedStudy currentDisplayedStudy) {
		if (currentDisplayedStudy == null)
			return true;

		if (this.currentDisplayedStudy != currentDisplayedStudy) {
			DisplayedStudy oldStudy = this.currentDisplayedStudy;
			this.currentDisplayedStudy = currentDisplayedStudy;

			if (getActions() != null) {
				getActions().reevaluateEnabledActions();
				getActions().reevaluateToggleActions();
			}

			getMouseToolsManager().updateTools();
			for (CurrentStudyChangeListener listener : currentStudyChangeListeners) {
				listener.onCurrentStudyChanged(oldStudy, currentDisplayedStudy);
			}

			List<? extends ImageSlice> imageSlices = getImageSlices();
			if (imageSlices != null)
				for (ImageSlice imageSlice : imageSlices) {
					imageSlice.onCurrentStudyChanged(oldStudy, currentDisplayedStudy);
				}
			return true;
		}
		return false;
	}

	/**
	 * Matches the exact, case-sensitive id and stops at the first match; an unknown id leaves the
	 * current study unchanged.
	 */
	public final void setCurrentDisplayedStudy(String idElmm) {
		for (DisplayedStudy displayedStudy : displayedStudies) {
			if (idElmm.equals(displayedStudy.getDicomStudy().getId())) {
				setCurrentDisplayedStudy(displayedStudy);
				break;
			}
		}
	}

	/**
	 * Unlike the id overload above, ids here are compared ignoring case.
	 */
	public DisplayedStudy getDisplayedStudy(dicomStudy dicomStudy) {
		if (dicomStudy == null)
			return null;

		for (DisplayedStudy study : displayedStudies.getList()) {
			if (study.getDicomStudy().getId().equalsIgnoreCase(dicomStudy.getId()))
				return study;
		}

		return null;
	}

	/**
	 * True only when the param is a hanging protocol param that carries a non-empty original
	 * protocol name.
	 */
	public boolean wasOpenedWithHP() {
		if (!(getImageWindowParam() instanceof HangingProtocolParam))
			return false;

		HangingProtocolParam hpp = (HangingProtocolParam) getImageWindowParam();
		return hpp.getOriginalHangingProtocolName() != null && !hpp.getOriginalHangingProtocolName().isEmpty();
	}

	/**
	 * Distinct modalities in study order; for example CT, PT, CT gives [CT, PT].
	 */
	public List<String> getModalities() {
		List<String> result = new ArrayList<>();
		for (DisplayedStudy study : displayedStudies) {
			if (!result.contains(study.getDicomStudy().getModality()))
				result.add(study.getDicomStudy().getModality());
		}
		return result;
	}

	/**
	 * Walks the studies from last to first and asks each document reference to kill its children.
	 * Every study is tried even after a failure, and the result is true only when all of them
	 * succeeded; studies without a document reference are skipped.
	 */
	@Override
	public boolean closeDocuments() {
		boolean ok = true;
		DisplayedStudyList displayedStudies = getDisplayedStudies();

		for (int i = displayedStudies.size() - 1; i >= 0; i--) {
			DisplayedStudy study = displayedStudies.get(i);
			if (study != null && study.getDicomStudy() != null && study.getDicomStudy().getDmRef() != null) {
				boolean singleOk = ((dm) study.getDicomStudy().getDmRef()).killChildren();
				ok = ok && singleOk;
			}
		}

		return ok;
	}

	public Boolean isSliceOnCorner(ImageSlice imageSlice, DisplayedTextList.Corner corner) {
		return null;
	}

	void checkDisplayedStudies() {

	}

	/**
	 * Mirrors the added and removed labels onto the first element of every concerned document with
	 * the same id, then re-evaluates the actions.
	 */
	private void onLabelListChanged(DocMM doc, LabelList addedLabels, LabelList removedLabels) {
		for (DocMM concernedDoc : getConcernedDocuments()) {
			if (concernedDoc.getId().equals(doc.getId())) {
				for (Label label : addedLabels) {
					concernedDoc.getFirstElement().getLabels().add(label);
				}
				for (Label label : removedLabels) {
					concernedDoc.getFirstElement().getLabels().remove(label);
				}
				getActions().reevaluateEnabledActions();
			}
		}
	}

	/**
	 * Subscribes to label changes; cleanMemory removes the subscription.
	 */
	protected void addActions() {
		ClientLabelManager.getInstance().getEventProducer().addEventListener(labelChangedEventListener);
	}

	/**
	 * After the superclass marks decompression finished, this re-evaluates the actions, announces
	 * the study's document and may start an anatomical comparison. That comparison starts only
	 * when the comparison manager is not already watching this viewer's decompression event, this
	 * viewer is current, it is in anatomical comparison and free comparison is not forced. SUV
	 * contrast from the param is then applied when it is enabled and valid, and the default mouse
	 * tools are applied last.
	 */
	@Override
	public void setDecompressionFinished() {
		super.setDecompressionFinished();

		if (getActions() != null) {
			getActions().reevaluateEnabledActions();
		}

		dicomStudy dicomStudy = getDicomStudy();
		if (dicomStudy != null) {
			DecompressionFinishedEventProducer.getInstance().fireEvent(
					new DecompressionFinishedEventProducer.DecompressionFinishedEvent(dicomStudy.getDmRef()));
		}

		ComparisonManager cm = ComparisonManager.getInstance();
		boolean isAlreadyMonitored = cm.isListeningViewerDecompressionFinishedEvent(this);
		if (!isAlreadyMonitored && ViewerManager.getCurrentImageSliceViewer() == this
				&& AnatomicalComparisonAction.isViewerCurrentlyInAnatComparison(this)
				&& !ViewerManager.isForceFreeComparison()) {
			ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(ViewerManager.getViewerList());
			imageSliceViewerComparisonStarter.setUseAnatomyComparison(true);
			imageSliceViewerComparisonStarter.setiAmTheOriginator(true);
			String initializeID = "";
			if (LOGGER.isTraceEnabled()) {
				initializeID = "SetDecompressionFinished Viewer #" + this.hashCode() + " @" + DebugTools.getTimeStamp(System.currentTimeMillis());
				LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
			}
			imageSliceViewerComparisonStarter.compare(true, initializeID);
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("DecompressionFinishedEvent are {} monitored for viewer #{}. {} to explicitly start the comparison.",
				new Object[] {isAlreadyMonitored ? "already" : "not yet", this.hashCode(),
						isAlreadyMonitored ? "No need" : "Need"});
		}

		// The SUV contrast is applied to the image of the best SUV study in the default slice, and
		// only when that study has images.
		if (isSUVEnabled() && isSUVValid() && this.getImageWindowParam().getSUVContrast() != null
				&& !getBestSUVDisplayedStudy().getDicomImageAndParams().isEmpty()) {
			this.getImageWindowParam().getSUVContrast().applySUVContrast(this,
					getDefaultImageSlice().getDisplayedImage(getBestSUVDisplayedStudy().getDicomStudy()).getDicomImage());
		}

		updateDefaultMouseTools();
	}

	/**
	 * Returns null when the history action is missing or invalid. The button shares the action's
	 * button model, so its enabled and pressed states follow the action. In the release listener,
	 * isEnabled is the viewer window's own state, since the adapter has none; a popup trigger
	 * opens the action's popup at the click and consumes the event.
	 */
	protected AbstractButton buildSilentSearchForHistoryInfoButton() {
		Action silentSearchHistory = getActions().getAction("SilentCompareWithHistory");

		if (silentSearchHistory != null && silentSearchHistory.isValid()) {
			JButton history = new NonFocusButton();

			history.setBorderPainted(false);
			history.setContentAreaFilled(false);
			history.setBorder(new EmptyBorder(2, 2, 2, 2));
			history.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("calendar_16.png"));
			// The disabled icon is derived from the enabled icon through the disabled-icon filter.
			history.setDisabledIcon(DisabledIconEffectFilter.getDisabledIcon((ImageIcon) history.getIcon()));
			history.setModel(silentSearchHistory.getButtonModel());
			history.setToolTipText(Language.translate("History availability"));

			LorratecSwingUtilities.disableFocus(history);
			history.setDefaultCapable(false);
			history.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					SilentCompareWithHistoryAction action = (SilentCompareWithHistoryAction) getActions()
							.getAction("SilentCompareWithHistory");
					if (e.isPopupTrigger() && isEnabled() && action != null && action.isValid()
							&& action.isEnabled()) {

						action.popupActionTriggered(e.getComponent(), e.getX(), e.getY());
						e.consume();
					}
				}
			});
			return history;
		}
		return null;
	}

	/**
	 * Opens a copy of this viewer at screen position x,y on cloned studies. A linked tool domain
	 * becomes all slices in the new params. 2D copies use absolute coordinates and their own
	 * window dimension with no fixed screen, while 3D copies take the ortho layout and this
	 * viewer's screen. An ImageWindow copy has continuous display turned off, and the copy then
	 * inherits this viewer's comparison mode through startComparison.
	 */
	public DicomStudyViewer startNewInstanceAt(int x, int y, ViewerType vt, String orthoLayout,
			PatientPosition3D patientPosition3D) {
		DisplayedStudyList studies = getDisplayedStudies().clone();

		for (DisplayedStudy study : studies) {
			ImageWindowParam iwp = study.getImageWindowParam();
			iwp.setOffSetWindow(new Point(x, y));
			iwp.setAlreadyDisplay(false);
			if (iwp.getToolsApplicationDomain() == TAD_LINKED_VIEWERS) {
				iwp.setToolsApplicationDomain(TAD_ALL_SLICES);
			}
			if (vt == ViewerType.VIEWER_2D) {
				iwp.setUseWindowDimension(true);
				iwp.setAbsoluteCoordinatesXY(true);
				iwp.setNumberOfTheScreen(-1);
			} else if (vt == ViewerType.VIEWER_3D) {
				iwp.setViewerLayout(orthoLayout);
				iwp.setNumberOfTheScreen(ScreenUtilities.findTheScreen(this));
			}
		}

		DicomStudyViewer iw = startNewInstanceAt(studies, vt);
		if (iw instanceof ImageWindow) {
			((ImageWindow) iw).setContinuousDisplay(false);
		}

		this.startComparison(iw, patientPosition3D);
		return iw;
	}

	/**
	 * The mode is read now, but the work runs later through invokeLater, which is also when the
	 * synchro position and axes are read. Free mode first moves a non-ImageWindow viewer to the
	 * given point, then puts the new viewer in free comparison. Bed or anatomical mode compares
	 * the new viewer at this viewer's synchro position, then freezes the synchro point and axes of
	 * this viewer and its propagation viewers.
	 */
	private void startComparison(DicomStudyViewer iw, PatientPosition3D patientPosition3D) {
		if (iw instanceof ImageSliceViewer) {
			int comparisonMode = getComparisonMode();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					PatientPosition3D synchroPosition = synchro.toPatientPosition();
					Map<String, PatientAxes> synchroAxes = synchro.getAllPatientAxes();
					switch (comparisonMode) {
					case COMPARISON_NO:
						break;
					case COMPARISON_FREE:
						if (!(iw instanceof ImageWindow)) {
							((ImageSliceViewer) iw).updateSynchronization(patientPosition3D, iw.getDicomStudy(), false,
									null, null);
						}
						((ImageSliceViewer) iw).freeComparison(false);
						break;

					case COMPARISON_BED_POSITION:
					case COMPARISON_ANATOMY:
						((ImageSliceViewer) iw).localBedPositionComparison(synchroPosition, null,
								comparisonMode == COMPARISON_ANATOMY);

						// getViewersForPropagation returns a new Vector on each call, so adding
						// this viewer to it affects no other caller.
						List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation();
						viewersForPropagation.add(ImageSliceViewer.this);
						for (ImageSliceViewer imageSliceViewer : viewersForPropagation) {
							imageSliceViewer.synchro.freezeSynchronizationPoint();
							imageSliceViewer.synchro.freezeAxes(synchroAxes);
						}
						break;
					}
				}
			});
		}
	}

	/**
	 * The new viewer gets a clone of this URL with a new instance number from the study increment,
	 * and it is marked decompressed right away when this viewer already is.
	 */
	DicomStudyViewer startNewInstanceAt(DisplayedStudyList studies, ViewerType vt) {
		ViewerURL v = (ViewerURL) getURL().clone();
		String inst = String.valueOf(dicomStudy.getIncrement());
		v.setViewer(inst);

		DicomStudyViewer iw = createNewInstance(studies, v, vt);
		iw.setURL(v);

		if (this.isDecompressionFinished()) {
			iw.setDecompressionFinished();
		}
		return iw;
	}

	protected void copyLeftAndRightTools(ImageWindow dest) {
		dest.getMouseToolsManager().copyFrom(this.getMouseToolsManager());
	}

	public ImageSlice getSliceAt(Point p) {
		return getSliceAt(p, true);
	}

	/**
	 * Hit test in screen coordinates, first against this viewer's slices. When checkContinuous is
	 * set it then tests same-study continuous viewers with checkContinuous off, so the search goes
	 * at most one level deep. For example, a slice at screen (100,50) sized 200x200 contains the
	 * point (150,120).
	 */
	private ImageSlice getSliceAt(Point p, boolean checkContinuous) {
		List<? extends ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice panelsv : imageSlices) {
			Point location = panelsv.getLocationOnScreen();
			Rectangle bounds = new Rectangle(location, panelsv.getSize());
			if (bounds.contains(p)) {
				return panelsv;
			}
		}

		if (checkContinuous) {
			List<? extends ImageSliceViewer> viewersForPropagation = getViewersForPropagation(false, true);
			for (ImageSliceViewer imageSliceViewer : viewersForPropagation) {
				ImageSlice slice = imageSliceViewer.getSliceAt(p, false);
				if (slice != null) {
					return slice;
				}
			}
		}
		return null;
	}

	/**
	 * Asks for confirmation when closing would lose the output of a running plugin. Cancel keeps
	 * the viewer open; otherwise the superclass decides.
	 */
	@Override
	protected boolean mayViewerBeClosed(boolean forced) {

		if (AbstractButtonExtension.isDataLostIfWindowClosed(this)
				&& !LorratecDialog.okCancelDialog(Language.translate("Closing a document"),
				Language.translate("A plugin is still running.") + "\n"
						+ Language.translate("Any output data will be lost.") + "\n"
						+ Language.translate("Close this viewer ?"), this, LorratecDialog.ICON_QUESTION)) {
			return false;
		}

		return super.mayViewerBeClosed(forced);
	}

	public void addCurrentStudyChangeListener(CurrentStudyChangeListener listener) {
		currentStudyChangeListeners.add(listener);
	}

	public void removeCurrentStudyChangeListener(CurrentStudyChangeListener listener) {
		currentStudyChangeListeners.remove(listener);
	}

	/**
	 * Looks the menu up by its translated name in this window's menu bar.
	 */
	public JMenu getMenu(String name) {
		return LorratecSwingUtilities.getMenu(Language.translate(name), rootPane.getJMenuBar());
	}

	/**
	 * Inserts the menu before the first bar menu whose text matches a name, trying the names in
	 * the given order, so earlier names win; with no match the menu goes at the end. For example,
	 * names {Help, Tools} on a bar File, Tools, Help insert it at index 2, before Help.
	 */
	public static void addMenuBefore(JMenuBar menuBar, JMenu newMenu, String[] names) {
		int menuCount = menuBar.getMenuCount();
		for (String name : names) {
			for (int i = 0; i < menuCount; i++) {
				JMenu menu = menuBar.getMenu(i);
				if (menu != null && menu.getText() != null && menu.getText().equals(name)) {
					menuBar.add(newMenu, i);
					return;
				}
			}
		}
		menuBar.add(newMenu);
	}

	public ComplexObject getCurrentMarkup() {
		return currentMarkup;
	}

	/**
	 * Installs the progress pane as the glass pane on every call before returning it.
	 */
	public ProgressGlassPane getProgressGlassPane() {
		setGlassPane(progressGlassPane);
		return progressGlassPane;
	}

	public IInteractiveCursorTracker getActorTrackerPanel() {
		return interactiveCursorTrackerPanel;
	}

	public abstract StudyLayerList getStudyLayers();

	/**
	 * Inverts only the current image of the last clicked slice; nothing happens when no slice was
	 * clicked.
	 */
	public void invertThis() {
		ImageSlice slice = getLastClickedImageSlice();
		if (slice != null)
			slice.getCurrentDisplayedImage().getParameters().invertColor();
	}

	public abstract boolean doDisplayRefreshTheView();

	public abstract dicomStudy getDicomStudyToExport();

	/**
	 * Records that painting happened, then paints only the child components through
	 * paintComponents instead of calling super.paint.
	 */
	@Override
	public void paint(Graphics g) {
		isPainted = true;
		super.paintComponents(g);
	}

	public boolean isPainted() {
		return isPainted;
	}

	public int getComparisonMode() {
		return comparisonMode;
	}

	public int getSelectedTAD() {
		return toolApplicationDomain;
	}

	public void setApplicationDomain(int newAppliDomain) {
		setApplicationDomain(newAppliDomain, true);
	}

	/**
	 * Changes the tool domain and keeps comparison consistent with it. Leaving linked mode for a
	 * lower domain stops comparison, and entering linked mode while comparison is off starts bed
	 * comparison when bed comparison is forced, anatomical otherwise. With notify false no
	 * ComparisonModeChangeEvent is fired, though a SynchroEvent still is. The domain is then
	 * stored in the param, the actions are re-evaluated, and the matching TAD toggle and the
	 * Comparison toggle are refreshed.
	 */
	protected void setApplicationDomain(int newAppliDomain, boolean notify) {
		int oldToolApplicationDomain = toolApplicationDomain;
		toolApplicationDomain = newAppliDomain;

		if (oldToolApplicationDomain == TAD_LINKED_VIEWERS && newAppliDomain < TAD_LINKED_VIEWERS) {
			setComparisonMode(COMPARISON_NO, notify);
		}

		if (oldToolApplicationDomain < TAD_LINKED_VIEWERS && newAppliDomain == TAD_LINKED_VIEWERS
				&& comparisonMode == COMPARISON_NO) {
			setComparisonMode(ViewerManager.isForceBedComparison() ? COMPARISON_BED_POSITION : COMPARISON_ANATOMY,
					notify);
		}

		if (LOGGER.isTraceEnabled()) {
			int comparisonMode = getComparisonMode();
			LOGGER.trace("Setting viewer #{} to TAD {} / ComparisonMode {}. {} ComparisonModeChangeEvent",
				new Object[] {this.hashCode(), newAppliDomain, comparisonMode, (notify ? "Notifies with" : "Discard")});
		}

		if (getImageWindowParam() != null) {
			getImageWindowParam().setToolsApplicationDomain(newAppliDomain);
		}

		ImageSliceViewerActions actions = getActions();
		if (actions != null)
			getActions().reevaluateEnabledActions();

		ToggleAction tac;
		// When the comparison button activates all viewers, linked mode refreshes the global
		// variant of the toggle instead.
		if (isComparisonButtonActivateAllViewers() && newAppliDomain == TAD_LINKED_VIEWERS)
			tac = getTADActionGlobal(newAppliDomain);
		else
			tac = getTADAction(newAppliDomain);

		if (tac != null)
			tac.onValueChanged();
		ActionList toggleActions = getActions();
		ToggleAction comparisonAction = toggleActions != null
				? (ToggleAction) toggleActions.getAction("Comparison")
				: null;
		if (comparisonAction != null)
			comparisonAction.onValueChanged();
	}

	/**
	 * Writes the domain directly and bypasses setApplicationDomain, so comparison mode, params and
	 * actions are left untouched. Stacking moves linked mode to all slices and records the
	 * suspension; unstacking restores linked mode only when this method had suspended it.
	 */
	public void suspendLinkedViewer(boolean isStackingMammo) {
		String logMsg = null;
		if (isStackingMammo) {
			if (toolApplicationDomain == TAD_LINKED_VIEWERS) {
				if (COMP_LOGGER.isTraceEnabled())
					logMsg = "TAD " + toolApplicationDomain + "->" + TAD_ALL_SLICES;
				toolApplicationDomain = TAD_ALL_SLICES;
				tadLinkedViewerSuspended = true;
			}
		} else {
			if (tadLinkedViewerSuspended) {
				if (COMP_LOGGER.isTraceEnabled())
					logMsg = "TAD " + toolApplicationDomain + "->" + TAD_LINKED_VIEWERS;
				toolApplicationDomain = TAD_LINKED_VIEWERS;
				tadLinkedViewerSuspended = false;
			}
		}

		if (LOGGER.isTraceEnabled() && logMsg != null)
			COMP_LOGGER.trace("{}uspending linked viewer #{},: {}",
				new Object[] {(isStackingMammo ? "S" : "Uns"), this.hashCode(), logMsg});
	}

	public int getToolApplicationDomain() {
		return toolApplicationDomain;
	}

	private ToggleAction getTADAction(int tad) {
		String actionId = getTADActionId(tad);
		if (actionId != null && getActions() != null) {
			return (ToggleAction) getActions().getAction(actionId);
		} else {
			return null;
		}
	}

	/**
	 * Same id with a "Global" suffix, for example TADSharedViewersGlobal for linked mode.
	 */
	private ToggleAction getTADActionGlobal(int tad) {
		String actionId = getTADActionId(tad);
		if (actionId != null && getActions() != null) {
			return (ToggleAction) getActions().getAction(actionId + "Global");
		} else {
			return null;
		}
	}

	/**
	 * Unknown domains give null, which both action lookups turn into a null action.
	 */
	protected String getTADActionId(int tad) {
		String actionId = null;
		switch (tad) {
		case TAD_SLICE_ONLY:
			actionId = "TADSliceOnly";
			break;
		case TAD_SLICE_SELECTED:
			actionId = "TADSelectedOnly";
			break;
		case TAD_ALL_SLICES:
			actionId = "TADAllSlices";
			break;
		case TAD_LINKED_VIEWERS:
			actionId = "TADSharedViewers";
			break;
		}
		return actionId;
	}

	/**
	 * Decides whether this viewer originates a change of the given action by looking at the other
	 * ImageWindow instances. The first one whose selection state for the action equals this
	 * viewer's decides: with no study the answer is false, and with a study it is true unless both
	 * show that same study in continuous display. A missing tools manager on either side gives
	 * false, and true is returned when no window decides.
	 */
	protected boolean isActionOriginator(String action, dicomStudy ds) {
		List<Viewer> viewers = ViewerManager.getViewerList();
		for (Viewer viewer : viewers) {
			if (viewer instanceof ImageWindow & viewer != this) {
				ImageWindow iw = (ImageWindow) viewer;
				if (iw.getMouseToolsManager() != null && this.getMouseToolsManager() != null) {
					if (iw.getMouseToolsManager().isActionSelected(action) == this.getMouseToolsManager()
							.isActionSelected(action)) {
						if (ds == null)
							return false;
						else
							return !isContinuousDisplay() || !iw.isContinuousDisplay() || this.getDicomStudy() != ds
									|| iw.getDicomStudy() != ds;
					}
				} else
					return false;
			}
		}
		return true;
	}

	public abstract boolean isContinuousDisplay();

	public abstract void redrawInside();

	public abstract PatientPosition3D getFocusPoint();

	public void toPositionForOutOfRange() {
	}

	public void setFocusPoint(PatientPosition3D mouseOrthoPosition) {
	}

	/**
	 * Ignores enforceUpdate here and delegates to the one-argument form.
	 */
	public void setFocusPoint(PatientPosition3D mouseOrthoPosition, boolean enforceUpdate) {
		setFocusPoint(mouseOrthoPosition);
	}

	public void setPixelSize(SpacePosition3D pixelSize) {
	}

	/**
	 * Never takes keyboard focus, and shows its tooltip one button height above itself.
	 */
	public static class NonFocusButton extends JButton {
		public NonFocusButton() {
			super();
		}

		public NonFocusButton(Icon icon) {
			super(icon);
		}

		public NonFocusButton(Action action) {
			super(action);
		}

		@Override
		public boolean isFocusable() {
			return false;
		}

		@Override
		public Point getToolTipLocation(MouseEvent event) {
			return new Point(0, 0 - this.getHeight());
		}
	}

	public static class NonFocusRadioButton extends JRadioButton {
		public NonFocusRadioButton(String t) {
			super(t);
		}

		@Override
		public boolean isFocusable() {
			return false;
		}

		@Override
		public Point getToolTipLocation(MouseEvent event) {
			return new Point(0, 0 - this.getHeight());
		}
	}

	/**
	 * Places the tooltip exactly its own height above the button, measured on a throwaway tooltip
	 * holding the same text, so a tall tip ends at the button's top edge.
	 */
	public static class TadButton extends NonFocusRadioButton {
		public TadButton(String t) {
			super(t);
		}

		@Override
		public Point getToolTipLocation(MouseEvent event) {
			JToolTip tip = new JToolTip();
			tip.setTipText(getToolTipText());
			return new Point(0, 0 - tip.getUI().getPreferredSize(tip).height);
		}
	}

	/**
	 * Toggle version of NonFocusButton, with the same focus and tooltip behaviour.
	 */
	public static class NonFocusToggleButton extends JToggleButton {
		private static final long serialVersionUID = 1L;

		public NonFocusToggleButton() {
			super();
		}

		public NonFocusToggleButton(Icon icon) {
			super(icon);
		}

		public NonFocusToggleButton(String text) {
			super(text);
		}

		public NonFocusToggleButton(String text, Icon icon) {
			super(text, icon);
		}

		public NonFocusToggleButton(Action action) {
			super(action);
		}

		@Override
		public boolean isFocusable() {
			return false;
		}

		@Override
		public Point getToolTipLocation(MouseEvent event) {
			return new Point(0, 0 - this.getHeight());
		}
	}

	/**
	 * Same tooltip placement as TadButton, for toggle buttons.
	 */
	public static class TadToggleButton extends NonFocusToggleButton {
		public TadToggleButton(Icon icon) {
			super(icon);
		}

		public TadToggleButton(String t) {
			super(t);
		}

		public TadToggleButton(String text, Icon icon) {
			super(text, icon);
		}

		@Override
		public Point getToolTipLocation(MouseEvent event) {
			JToolTip tip = new JToolTip();
			tip.setTipText(getToolTipText());
			return new Point(0, 0 - tip.getUI().getPreferredSize(tip).height);
		}
	}

	/**
	 * Includes both the compare-linked viewers and the same-study continuous viewers.
	 */
	public final List<ImageSliceViewer> getViewersForPropagation() {
		return getViewersForPropagation(true, true);
	}

	/**
	 * Other image slice viewers to propagate to; this viewer is never included. Continuous mode
	 * adds viewers that are also continuous on the same study object, and only when this viewer is
	 * continuous. Compare mode, active only in linked domain, adds viewers showing another study
	 * or not both continuous, when the other viewer is linked outside a mammo no-comparison
	 * context or is in a mammo context. An empty list comes back when neither mode applies, and
	 * the Vector is new on each call.
	 */
	public final List<ImageSliceViewer> getViewersForPropagation(boolean addCompare, boolean addContinuous) {
		List<Viewer> list = ViewerManager.getViewerList();
		List<ImageSliceViewer> result = new Vector<>();

		addContinuous = addContinuous && isContinuousDisplay();
		addCompare = addCompare && getSelectedTAD() == TAD_LINKED_VIEWERS;

		if (!addContinuous && !addCompare)
			return result;

		for (Viewer aList : list) {
			if (aList == this || !(aList instanceof ImageSliceViewer))
				continue;

			ImageSliceViewer sliceViewer = (ImageSliceViewer) aList;

			boolean add = false;
			if (addContinuous && sliceViewer.isContinuousDisplay()
					&& sliceViewer.getDicomStudy() == this.getDicomStudy()) {
				add = true;
			} else if (addCompare && (sliceViewer.getDicomStudy() != this.getDicomStudy() || !isContinuousDisplay()
					|| !sliceViewer.isContinuousDisplay())) {
				if (!DicomUtilities.isMammoContextWithoutComparison(sliceViewer.getCurrentEm())
						&& sliceViewer.getSelectedTAD() == TAD_LINKED_VIEWERS) {
					add = true;
				}
				else if (DicomUtilities.isMammoContext(sliceViewer.getCurrentEm())) {
					add = true;
				}
			}

			if (add)
				result.add(sliceViewer);
		}
		return result;
	}

	/**
	 * Domain change triggered by the user. A non-linked domain freezes synchronization at the
	 * first displayed slice. In linked mode free comparison runs when free was wished, is already
	 * active, the freeze key is held or free is forced; otherwise a comparison starter is launched
	 * unless the manager already listens to this viewer. Finally, when propagation is allowed and
	 * this viewer originates the change in continuous display, offsets are pushed and the same TAD
	 * action is selected in same-study continuous windows.
	 */
	public void doChangeApplicationDomain(int newTAD) {
		setApplicationDomain(newTAD);
		ComparisonManager cm = ComparisonManager.getInstance();

		RegistrationManager registrationManager = RegistrationManager.getInstance();
		boolean isAlgorithmV2 = registrationManager
				.getAnatomicalComparisonVersion() == RegistrationManager.AnatomicalComparisonVersion.V2;
		boolean isFriendlyToAlgoV2 = registrationManager.isModalitiesFriendlyToAlgoV2(this);
		boolean isFailOverHeuristicsNONE = registrationManager
				.getFailoverAlgorithmHeuristic() == RegistrationManager.AnatomicalComparisonVersionFailoverHeuristic.NONE;
		boolean isFirstTwo = cm.isViewerInFirstTwoComparisonGroup(this);

		// Propagation is allowed unless the registration uses V2 with no failover heuristic; in
		// that case only a V2-friendly viewer among the first two of the comparison group
		// propagates. The && binds before the ||, so a V2, NONE, friendly viewer in third place
		// gets false.
		boolean propagate = !isAlgorithmV2 || !isFailOverHeuristicsNONE || isFriendlyToAlgoV2 && isFirstTwo;

		if (getSelectedTAD() != ImageSliceViewer.TAD_LINKED_VIEWERS) {
			synchro.updateFromPixelZ(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()), false);
			synchro.freezeSynchronizationPoint();
		} else {
			boolean alreadyInFreeComparison = getComparisonMode() == ImageSliceViewer.COMPARISON_FREE;
			// Holding the accelerator key of freezeviewersync while switching forces free
			// comparison.
			boolean manualFreeSync = this.isKeyPressed(this.getActions()
					.getAction("freezeviewersync").getAccelerator().getKeyCode());
			if (this.whishedComparisonMode == ImageSliceViewer.COMPARISON_FREE || alreadyInFreeComparison
					|| manualFreeSync || ViewerManager.isForceFreeComparison()) {

				List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation();

				RegistrationManager.AnatomicalComparisonRestrictionCause restrictionCause = RegistrationManager.AnatomicalComparisonRestrictionCause.NONE;
				if (!isFriendlyToAlgoV2) {
					restrictionCause = RegistrationManager.AnatomicalComparisonRestrictionCause.COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;
				} else if (!isFirstTwo) {
					restrictionCause = RegistrationManager.AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_FOR_V2;
				}
				this.localFreeComparison(true);

				if (propagate) {
					for (ImageSliceViewer window : viewersForPropagation)
						window.localFreeComparison(true);
				}
			} else {

				boolean isAlreadyMonitored = cm.isListeningViewerComparisonModeChanged(this);
				if (!isAlreadyMonitored) {
					ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(ViewerManager.getViewerList());
					imageSliceViewerComparisonStarter.setUseAnatomyComparison(getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY);
					imageSliceViewerComparisonStarter.setiAmTheOriginator(true);

					String initializeID = "";
					if (LOGGER.isTraceEnabled()) {
						initializeID = "DoChangeApplicationDomain request from Viewer #" + this.hashCode() + " @" + DebugTools.getTimeStamp(System.currentTimeMillis());
						LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
					}
					imageSliceViewerComparisonStarter.compare(true, initializeID);
				}

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("ComparisonModeChangeEvent are {} monitored for Viewer #{}. {} to explicitly start the comparison.",
						new Object[] {isAlreadyMonitored ? "already" : "not yet", this.hashCode(),
							isAlreadyMonitored ? "No need" : "Need"});
				}
			}
		}

		if (propagate && isActionOriginator(getTADActionId(newTAD), getDicomStudy()) && isContinuousDisplay()) {
			List<Viewer> list = ViewerManager.getViewerList();
			for (Viewer aList : list) {
				if (aList instanceof ImageWindow & aList != this) {
					ImageWindow iw = (ImageWindow) aList;
					if (isContinuousDisplay() & iw.getDicomStudy() == this.getDicomStudy()
							& iw.isContinuousDisplay()) {
						propagateOffsetAndChangings(false);
						iw.getMouseToolsManager().setActionSelected(getTADActionId(newTAD), true);
					}
				}
			}
		}
	}

	/**
	 * Scrolls only once the first draw has happened.
	 */
	public void propagateOffsetAndChangings() {
		propagateOffsetAndChangings(!firstTimeDraw);
	}

	void propagateOffsetAndChangings(boolean scroll) {
		propagateOffsetAndChangings(scroll, false);
	}

	/**
	 * Only continuous viewers receive the change. Each one gets its own params cloned and overlaid
	 * with this viewer's propagation params, then reapplied with its old matrix size as the
	 * previous dimension.
	 */
	void propagateOffsetAndChangings(boolean scroll, boolean recalculateOffset) {
		if (isContinuousDisplay()) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(false, true);
			for (ImageSliceViewer iw : propagate) {
				this.applyImageWindowParamModification(iw, prepareParamsForPropagation(iw, true),
						recalculateOffset);
			}
		}
	}

	/**
	 * Starts from the target's own params, so values that copyPropagationParamsTo does not copy
	 * keep the target's values. A mammo viewer that is not maximized also shares its viewer
	 * dimension.
	 */
	protected ImageWindowParam prepareParamsForPropagation(ImageSliceViewer iw, boolean isContinuous) {
		ImageWindowParam newParam = iw.getImageWindowParam().cloneMe();
		this.getImageWindowParam().copyPropagationParamsTo(newParam, isContinuous);

		if ((getExtendedState() & Frame.MAXIMIZED_BOTH) == 0
				&& getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			this.getImageWindowParam().copyViewerDimTo(newParam);
		}

		return newParam;
	}

	/**
	 * recalculateOffset is passed as the updateSlices argument, and the update always waits to
	 * finish.
	 */
	void applyImageWindowParamModification(ImageSliceViewer iw, ImageWindowParam iwp,
			boolean recalculateOffset) {
		Dimension oldDim = iw.getImageWindowParam().getMatrixDimension();
		iw.updateInnerFromImageWindowParam(iwp, oldDim, recalculateOffset, true);
	}

	/**
	 * Pushes this viewer's synchronized position to compatible viewers. It returns at once while
	 * this viewer is itself propagating or being updated, which breaks the cycle when a target
	 * propagates back. Only viewers from the linked set (filled in linked domain) receive updates;
	 * in 3D mode same-study viewers are also collected into the candidate set. Each target is
	 * flagged as updating for the duration of its update, and all flags are cleared in finally
	 * blocks.
	 */
	protected synchronized void propagateSynchronization(final ImageSlice slice) {
		if (synchro.isPropagating() || synchro.isUpdating()) {
			return;
		}

		try {

			synchro.setPropagating(true);

			Set<ImageSliceViewer> linkedViewers = new HashSet<>();

			if (this.getSelectedTAD() == ImageSliceViewer.TAD_LINKED_VIEWERS)
				linkedViewers.addAll(getLinkedViewersForSynchronization());

			Set<ImageSliceViewer> propagateViewers = new HashSet<>();
			propagateViewers.addAll(linkedViewers);

			Set<ImageSliceViewer> sameStudyViewers = new HashSet<>();
			if (synchro.is3DMode()) {
				List<Viewer> allViewers = ViewerManager.getViewerList();
				DisplayedStudy displayedStudy = this.getCurrentDisplayedStudy();
				if (displayedStudy != null) {
					dicomStudy thisStudy = displayedStudy.getDicomStudy();
					for (Viewer viewer : allViewers) {
						if (viewer instanceof ImageSliceViewer) {
							ImageSliceViewer imageSliceViewer = (ImageSliceViewer) viewer;
							dicomStudy otherViewerStudy = imageSliceViewer.getCurrentDisplayedStudy().getDicomStudy();
							// Same exam under a different element id, or the same element when
							// that viewer is already linked.
							if ((!thisStudy.getId().equals(otherViewerStudy.getId())
									&& thisStudy.isSameStudy(otherViewerStudy))
									|| (thisStudy.getId().equals(otherViewerStudy.getId())
											&& linkedViewers.contains(imageSliceViewer))) {
								sameStudyViewers.add(imageSliceViewer);
							}
						}
					}

					propagateViewers.addAll(sameStudyViewers);
				}
			}

			// Drops this viewer and viewers with an incompatible synchro manager. Mammo viewers
			// without comparison are dropped too, except history viewers, which can optionally be
			// limited to the same incidence. A 3D source keeps its 2D targets while the comparison
			// manager is enabled.
			VectorUtilities.removeIf(propagateViewers, new Condition<ImageSliceViewer>() {
				@Override
				public boolean test(ImageSliceViewer viewer) {
					if (viewer == ImageSliceViewer.this)
						return true;
					if (!viewer.synchro.isCompatibleWith(ImageSliceViewer.this.synchro))
						return true;
					dicomStudy dicomStudy = viewer.getDicomStudy();
					if (Capabilities.isMammo() && DicomUtilities.isMammoContextWithoutComparison(dicomStudy)) {
						if (DicomUtilities.isMammoHistoryByName(viewer.getDicomStudy())) {
							if (thisLorratecApplication.getBooleanProperty("mammo.propagate.incidenceOnly", false)) {
								return !DicomUtilities.areSameMammoIncidence(viewer.getDicomStudy(),
										ImageSliceViewer.this.getDicomStudy());
							}
							return false;
						}

						return true;
					}

					if (thisLorratecApplication.getBooleanProperty("comparison.manager.enable", true)
							&& "2D".equals(viewer.getViewerType()) && "3D".equals(ImageSliceViewer.this.getViewerType())) {
						return false;
					}

					boolean propagate3dPointer = true;

					// A 2D target without a 3D pointer is dropped when the middle images lie at an
					// angle strictly between the maximum and 180 minus the maximum. With the
					// default of 45 that rejects 60 degrees but keeps 30 or 150.
					if ((!viewer.isDisplay3DPointer() || !propagate3dPointer)
							&& "2D".equals(viewer.getViewerType())) {
						float maxPropagationAngle = thisLorratecApplication
								.getFloatProperty("propagation.angle.max", 45f);
						// The middle image represents each stack, for example index 5 of 11
						// images.
						int idx1 = ImageSliceViewer.this.getCurrentDicomImages().size() / 2;
						float io1[] = ImageSliceViewer.this.getCurrentDicomImages().get(idx1)
								.getImageOrientation();
						int idx2 = viewer.getCurrentDicomImages().size() / 2;
						float io2[] = viewer.getCurrentDicomImages().get(idx2).getImageOrientation();
						if (io1 != null && io2 != null) {
							double angle = GeometryTools.angleBetweenVector(io1, io2);
							if (angle > maxPropagationAngle && angle < 180 - maxPropagationAngle)
								return true;
						}
					}

					// Whatever survives the angle test is kept when both viewers are in 3D mode or
					// the target shows the source's modality; every other target is dropped.
					if (viewer.synchro.is3DMode() && ImageSliceViewer.this.synchro.is3DMode()) {
						return false;
					}

					if (viewer.getModalities()
							.contains(ImageSliceViewer.this.getCurrentDisplayedStudy().getDicomStudy().getModality())) {
						return false;
					}

					return true;
				}
			});

			Point3D dmm = synchro.getAdjustmentCoordinates();
			Map<String, PatientAxes> patientAxes = synchro.getAllAdjustmentAxes();
			// In 3D mode the adjustment point is brought back through the inverse rotation of this
			// viewer's transformation and becomes the origin of every MPR axis before propagation.
			if (dmm != null && patientAxes != null && patientAxes.size() > 0 && synchro.is3DMode()) {
				dmm = getTransformation().applyInverseRotation((PatientPosition3D) dmm);

				for (String mprName : patientAxes.keySet()) {
					PatientAxes patientAxe = patientAxes.get(mprName);
					patientAxe.setOrigin((PatientPosition3D) dmm);
					patientAxes.put(mprName, patientAxe);
				}
			}

			boolean adjusting = synchro.isAdjusting();
			for (ImageSliceViewer viewer : propagateViewers) {
				try {
					viewer.synchro.setUpdating(true);
					boolean isLinked = linkedViewers.contains(viewer);

					if (isLinked) {

						PatientPosition3D pos = synchro.toPatientPosition();
						if (LOGGER.isTraceEnabled()) {
							String extraDetailLog = null;
							if (this instanceof ImageSliceViewer) {
								ImageSliceViewer isv = this;
								PatientPosition3D synchroPosition = pos;
								PatientPosition3D focusPointPosition = isv.getFocusPoint();

								extraDetailLog = "[patient ";
								if (synchroPosition != null) {
									extraDetailLog = extraDetailLog + synchroPosition.toString();
								}
								extraDetailLog = extraDetailLog + ", " + "focuspoint ";
								if (focusPointPosition != null) {
									extraDetailLog = extraDetailLog + focusPointPosition.toString();
								}
								extraDetailLog = extraDetailLog + ", " + this.getCurrentSlicePosition();
								extraDetailLog = extraDetailLog + "]";
							}
							LOGGER.trace("Propagating the position {} of viewer #{} to viewer #{}. Adjustment Coordinates are {}",
								new Object[] {extraDetailLog, this.hashCode(), viewer.hashCode(), dmm});
						}
						// The position goes first, then the out-of-range handling, then the axes
						// when the source has any.
						viewer.updateSynchronization(dmm, getDicomStudy(), adjusting, pos, mammoCurrentHistoryDate);

						if (viewer.isSynchroOutOfRange()) {
							viewer.toPositionForOutOfRange();
						}

						if (patientAxes != null && !patientAxes.isEmpty()) {
							viewer.updateSynchronization(slice, patientAxes, getDicomStudy(), adjusting);
						}
					}
				} finally {
					viewer.synchro.setUpdating(false);
				}
			}
		} finally {
			synchro.setPropagating(false);
		}
	}

	/**
	 * Only the compare-linked viewers, without the continuous ones.
	 */
	protected List<ImageSliceViewer> getLinkedViewersForSynchronization() {
		return getViewersForPropagation(true, false);
	}

	/**
	 * Turns on bed or anatomical comparison in this viewer only. The mode is set first, and the
	 * synchro is moved to the given position and frozen there. Because comparison is already on
	 * when the domain is then set to linked, setApplicationDomain does not change the mode.
	 */
	public void localBedPositionComparison(PatientPosition3D patientPosition, PatientAxes axes, boolean isAnatomical) {
		setComparisonMode(isAnatomical ? ImageSliceViewer.COMPARISON_ANATOMY : ImageSliceViewer.COMPARISON_BED_POSITION);
		synchro.updateFrom(patientPosition, false);
		synchro.freezeSynchronizationPoint();
		setApplicationDomain(TAD_LINKED_VIEWERS);
		getImageWindowParam().setToolsApplicationDomain(TAD_LINKED_VIEWERS);
		ToggleAction action = (ToggleAction) getActions()
				.getAction("Comparison");
		if (action != null) {
			action.onValueChanged();
		}
	}

	/**
	 * Same as the bed variant, but the synchro point is not moved.
	 */
	public void localAnatomicalComparison() {
		setComparisonMode(ImageSliceViewer.COMPARISON_ANATOMY);
		setApplicationDomain(TAD_LINKED_VIEWERS);
		getImageWindowParam().setToolsApplicationDomain(TAD_LINKED_VIEWERS);
		ToggleAction action = (ToggleAction) getActions()
				.getAction("Comparison");
		if (action != null) {
			action.onValueChanged();
		}
	}

	protected void setComparisonMode(int newComparisonMode) {
		setComparisonMode(newComparisonMode, true);
	}

	/**
	 * Stores the mode. Any mode other than anatomical clears the registration reference, and any
	 * enabled mode resets the wished mode to anatomical. Events fire only on a real change: a
	 * SynchroEvent always, and a ComparisonModeChangeEvent only when notify is set.
	 */
	protected void setComparisonMode(int newComparisonMode, boolean notify) {
		boolean fireChange = this.comparisonMode != newComparisonMode;
		if (fireChange && LOGGER.isTraceEnabled())
			LOGGER.trace("{} expected ComparisonModeChangeEvent ({}->{}) for viewer #{}",
				new Object[] {(notify ? "Notifies" : "Discard"), this.comparisonMode, newComparisonMode,
					this.hashCode()});

		this.comparisonMode = newComparisonMode;
		if (newComparisonMode != COMPARISON_ANATOMY) {
			setRegistrationReference(false);
		}
		if (newComparisonMode != COMPARISON_NO) {
			whishedComparisonMode = COMPARISON_ANATOMY;
		}
		if (fireChange) {
			getEventProducer().fireEvent(new SynchroEvent(this, false));
			if (notify)
				eventProducer.fireEvent(new ComparisonModeChangeEvent(this));
		}
	}

	/**
	 * A viewer without slices stops its own comparison instead. Otherwise, with forAll, every
	 * other image slice viewer first switches to free comparison without notifications, then this
	 * viewer does, using forAll as the notify flag.
	 */
	public void freeComparison(boolean forAll) {
		if (getImageSlices() == null || getImageSlices().isEmpty())
			stopComparison(false);
		else {
			if (forAll) {
				List<Viewer> viewers = ViewerManager.getViewerList();
				for (Viewer v : viewers) {
					if (v instanceof ImageSliceViewer && v != this) {
						ImageSliceViewer iw = (ImageSliceViewer) v;
						iw.freeComparison(false);
					}
				}
			}
			localFreeComparison(forAll);
		}
	}

	public void localFreeComparison(boolean withTad) {
		localComparison(COMPARISON_FREE, withTad);
	}

	/**
	 * withTAD is the notify flag for both the mode change and the domain change; the domain
	 * becomes linked in both the viewer and its param.
	 */
	public void localComparison(int comparisonMode, boolean withTAD) {
		setComparisonMode(comparisonMode, withTAD);
		setApplicationDomain(TAD_LINKED_VIEWERS, withTAD);
		getImageWindowParam().setToolsApplicationDomain(TAD_LINKED_VIEWERS);
		ToggleAction action = (ToggleAction) getActions()
				.getAction("Comparison");
		if (action != null) {
			action.onValueChanged();
		}
	}

	/**
	 * With forAll, the other viewers each stop locally before this one does.
	 */
	public void stopComparison(boolean forAll) {
		if (forAll) {
			List<Viewer> viewers = ViewerManager.getViewerList();
			for (Viewer viewer : viewers) {
				if (viewer instanceof ImageSliceViewer && viewer != this) {
					ImageSliceViewer iw = (ImageSliceViewer) viewer;
					iw.stopComparison(false);
				}
			}
		}
		localStopComparison();
	}

	/**
	 * Stopping moves linked mode to all slices. setComparisonMode runs first, so the domain change
	 * that follows finds comparison already off.
	 */
	private void localStopComparison() {
		setComparisonMode(COMPARISON_NO);

		if (getSelectedTAD() == TAD_LINKED_VIEWERS) {
			setApplicationDomain(TAD_ALL_SLICES);
			getImageWindowParam().setToolsApplicationDomain(TAD_ALL_SLICES);
		}

		ToggleAction action = (ToggleAction) getActions()
				.getAction("Comparison");
		if (action != null) {
			action.onValueChanged();
		}
	}

	public int getWhishedComparisonMode() {
		return whishedComparisonMode;
	}

	public void setWhishedComparisonMode(int whishedComparisonMode) {
		this.whishedComparisonMode = whishedComparisonMode;
	}

	/**
	 * Sets the kernel name on the current image of the clicked slice. Nothing happens when
	 * filtering is disabled, no slice was clicked, the image state is 2 or the kernel is null.
	 */
	public void applyFilteringKernel(String kernel) {
		ImageSlice s = getLastClickedImageSlice();
		if (s == null || !isFilteringEnabled()) {
			return;
		}

		DisplayedImage image = s.getCurrentDisplayedImage();

		if (image != null) {
			dicomImage di = image.getDicomImage();

			if (di.getState() != 2) {
				DisplayedImageParam sliceParam = image.getParameters();
				if (kernel != null) {
					sliceParam.setFilteringKernelName(kernel);
				}
			}
		}
	}

	/**
	 * Applies to the same-study continuous viewers and to this viewer, which is added once.
	 */
	public void stopTransparency(int imageID) {
		List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation(false, true);
		if (!viewersForPropagation.contains(this))
			viewersForPropagation.add(this);
		for (ImageSliceViewer window : viewersForPropagation) {
			window.changeTransparency(imageID);
		}
	}

	/**
	 * Stores the image id on the base study's param, then makes each slice's renderer reload its
	 * transparency and repaints the slice.
	 */
	public void changeTransparency(int imageID) {
		DisplayedStudy study = getBaseDisplayedStudy();
		if (study != null) {
			study.getImageWindowParam().setTransparency(imageID);
		}

		for (ImageSlice imageSlice : getImageSlices()) {
			imageSlice.getRenderingInterface().updateTransparency();
			imageSlice.repaint();
		}
	}

	/**
	 * Opens the send chooser for this viewer; errors are logged instead of thrown.
	 */
	public void dicomSend() {
		try {
			DicomSendChooser dsr = new DicomSendChooser(this);
			dsr.setImageWindow(this);

			dsr.setVisible(true);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public Dimension exportADicomImage(boolean is8bit, dicomImage currentDicomImage,
			ImageExportParam options, boolean rendering) {
		return exportADicomImage(is8bit, currentDicomImage, options, -1, rendering, false, this);
	}

	/**
	 * The export size starts at the image's pixel size, or at the first slice panel's size when
	 * rendering from an ImageWindow. A positive defaultScale percentage then scales it: with
	 * tophotShop the scaled size is used, otherwise scaling can only shrink. For example, 512x512
	 * at 50 gives 256x256 either way, while at 200 it gives 1024x1024 with tophotShop and stays
	 * 512x512 without. The method returns the size on success and null on failure.
	 */
	public static Dimension exportADicomImage(boolean is8bit, dicomImage currentDicomImage,
			ImageExportParam options, int defaultScale, boolean rendering, boolean tophotShop,
			ImageSliceViewer imageSliceViewer) {
		int width = currentDicomImage.getWidth();
		int height = currentDicomImage.getHeight();
		if (rendering && (imageSliceViewer instanceof ImageWindow)) {
			ImageWindow imageWindow = (ImageWindow) imageSliceViewer;
			width = imageWindow.myImageSlices[0].getSize().width;
			height = imageWindow.myImageSlices[0].getSize().height;
		}
		if (defaultScale > 0) {
			int scaleWidth = width * defaultScale / 100;
			int scaleHeight = height * defaultScale / 100;

			if (tophotShop) {
				width = scaleWidth;
				height = scaleHeight;
			} else {
				width = Math.min(width, scaleWidth);
				height = Math.min(height, scaleHeight);
			}
		}
		if (ImageUtilities.exportADicomImage(imageSliceViewer, is8bit, currentDicomImage, options,
				new Dimension(width, height), rendering))
			return new Dimension(width, height);
		else
			return null;
	}

	/**
	 * Beyond the superclass check, the id is matched against each study's element id and its
	 * document reference id.
	 */
	@Override
	public boolean concernsDoc(String dmId) {
		if (super.concernsDoc(dmId))
			return true;

		DisplayedStudyList displayedStudies = getDisplayedStudies();
		if (displayedStudies == null) {
			return false;
		}

		for (DisplayedStudy displayedStudy : displayedStudies) {
			if (dmId.equals(displayedStudy.getDicomStudy().getId())) {
				return true;
			}
			if (displayedStudy.getDicomStudy().getDmRef() != null
					&& displayedStudy.getDicomStudy().getDmRef().getId().equals(dmId)) {
				return true;
			}
		}
		return false;
	}

	public void redrawMyDicomStudy() {
		redrawMyDicomStudy(false);
	}

	/**
	 * Targets every image slice viewer showing the same study object, this one included: now calls
	 * redrawInside, otherwise doDisplayRefreshTheView.
	 */
	public void redrawMyDicomStudy(boolean now) {
		List<Viewer> list = ViewerManager.getViewerList();
		for (Viewer aList : list) {
			if (aList instanceof ImageSliceViewer) {
				ImageSliceViewer iw = (ImageSliceViewer) aList;
				if (iw.getDicomStudy() == this.getDicomStudy()) {
					if (!now)
						iw.doDisplayRefreshTheView();
					else
						iw.redrawInside();
				}
			}
		}
	}

	public abstract void addFusionLayer(DisplayedStudy study, StudyLayer.LayerType type);

	/**
	 * Repaints both the slice being left and the slice entered, so each redraws with its new
	 * state.
	 */
	public void setLastEnteredImageSlice(ImageSlice lastEnteredImageSlice) {
		if (this.lastEnteredImageSlice != null)
			this.lastEnteredImageSlice.repaint();

		this.lastEnteredImageSlice = lastEnteredImageSlice;
		if (this.lastEnteredImageSlice != null)
			this.lastEnteredImageSlice.repaint();
	}

	public ImageSlice getLastEnteredImageSlice() {
		return lastEnteredImageSlice;
	}

	public abstract void initVolumeCurves(String phaseType);

	public ReferenceGridManager getReferenceGridManager() {
		return referenceGridManager;
	}

	public boolean isSharedContrast() {
		return sharedContrast;
	}

	public void setSharedContrast(boolean sharedContrast) {
		this.sharedContrast = sharedContrast;
	}

	public boolean isSharedZoom() {
		return sharedZoom;
	}

	public void setSharedZoom(boolean sharedZoom) {
		this.sharedZoom = sharedZoom;
	}

	public boolean isSharedHistory() {
		return sharedHistory;
	}

	public void setSharedHistory(boolean sharedHistory) {
		this.sharedHistory = sharedHistory;
	}

	public boolean isLiveNavigationComparison() {
		return liveNavigationStrategy.isLiveNavigationComparison();
	}

	/**
	 * Counts the selected slice indexes from 0 up to the study's slice count; a study must be
	 * attached.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (int i = 0; i < getDicomStudy().getNbSlices(); i++) {
			if (getDicomStudy().isSelected(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Queues the command with no parameters and a priority of 10.
	 */
	public void addACommand(int theCommand) {
		addACommand(theCommand, null, 10);
	}

	/**
	 * Every waiting thread is woken with notifyAll after the entry is added while holding the
	 * queue's monitor.
	 */
	void addACommand(int theCommand, List param, int refreshPriority) {
		synchronized (commandQueue) {
			commandQueue.add(new couple(Integer.valueOf(theCommand), param));
			commandQueue.notifyAll();
		}
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public void setReferenceGridManager(ReferenceGridManager referenceGridManager) {
		this.referenceGridManager = referenceGridManager;
	}

	public boolean isImageSelectionAllowed() {
		return true;
	}

	public boolean isNavigationActorAllowed() {
		return true;
	}

	private void setPingPongWaitDialog(PingPongWaitDialog pingPongWaitDialog) {
		this.pingPongWaitDialog = pingPongWaitDialog;
	}

	private PingPongWaitDialog getPingPongWaitDialog() {
		return pingPongWaitDialog;
	}

	/**
	 * Shows the wait dialog built in the constructor; after cleanMemory that reference is null.
	 */
	@Override
	public void openPingPongWaitDialog() {
		getPingPongWaitDialog().setVisible(true);
	}

	@Override
	public void closePingPongWaitDialog() {
		getPingPongWaitDialog().setVisible(false);
	}

	public VolumeDetectionManager getVolumeDetectionManager() {
		return volumeDetectionManager;
	}

	public abstract StudyLayer getCurrentLayer();

	public abstract IDisplayedParamViewerPropagationStrategy getPropagationStrategy();

	/**
	 * Applies a contrast preset to the current image of the clicked slice only. The preset yields
	 * a center/width for that image, which is converted back to contrast and luminance. A missing
	 * pair, a width of 0 or less, or an image in state 2 leaves the image unchanged.
	 */
	public void applyCB(CBPreset preset) {
		if (preset == null)
			return;

		ImageSlice s = getLastClickedImageSlice();

		if (s == null)
			return;

		DisplayedImage image = s.getCurrentDisplayedImage();

		if (image != null) {
			dicomImage di = image.getDicomImage();

			if (di.getState() != 2) {

				CBPreset.CBCenterWidth cb = preset.getCenterWidth(di);
				DisplayedImageParam slicePar = image.getParameters();

				if (cb != null && cb.getCbWidth() > 0) {
					slicePar.setContrasteAndLuminance(di.toContrasteAndLuminance(cb.getCbCenter(), cb.getCbWidth()));
				}
			}
		}
	}


	/**
	 * DICOM is always offered; DICOM-MPEG only when the isDicomMPEGExportEnabled property is true.
	 */
	public List<String> getExportFormats(List<ExportManager.SpecialExport> specialExports) {
		boolean isDicomMPEGExportEnabled = thisLorratecApplication.getBooleanProperty("isDicomMPEGExportEnabled",
				false);

		List<String> formats = new Vector();
		formats.add(EXPORT_FORMAT_DICOM);
		if (isDicomMPEGExportEnabled) {
			formats.add(EXPORT_FORMAT_DICOMMPEG);
		}

		return formats;
	}

	/**
	 * Names must match exactly; any other format name returns null.
	 */
	public Boolean export(String extName, ExportManager em) {
		if (extName.compareTo(EXPORT_FORMAT_DICOMMPEG) == 0) {
			return em.exportInDicomMpeg();
		} else if (extName.compareTo(EXPORT_FORMAT_DICOM) == 0) {
			return em.exportInDicom();
		}

		return null;
	}

	/**
	 * Export is allowed only once decompression has finished.
	 */
	public boolean isExportAllowed(ImageWindowAction ia) {
		return isDecompressionFinished();
	}

	/**
	 * Adds the hanging protocol name when there is one, and the display layout names of all
	 * studies.
	 */
	@Override
	public List<DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem> getOnlineInfoItems() {
		List<DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem> items = super.getOnlineInfoItems();

		String originalHPName = getHangingProtocolName(getImageWindowParam());
		if (originalHPName != null)
			items.add(new DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem("Hanging Protocol", originalHPName));

		items.add(new DicomStudyViewerOnlineInfo.DicomStudyViewerOnlineInfoItem("Display",
				getDisplayName(getDisplayedStudies())));

		return items;
	}

	public static String getDisplayName(DisplayedStudy displayedStudy) {
		DisplayedStudyList displayedStudyList = new DisplayedStudyList();
		displayedStudyList.add(displayedStudy);
		return getDisplayName(displayedStudyList);
	}

	/**
	 * Comma-joined original layout names in study order, with "none" for studies that have no
	 * layout; for example "Axial,none".
	 */
	public static String getDisplayName(DisplayedStudyList displayedStudyList) {
		List<String> displays = new ArrayList<>();
		for (DisplayedStudy displayedStudy : displayedStudyList) {
			ImageWindowParam imageWindowParam = displayedStudy.getImageWindowParam();
			String originalDisplayLayoutName = imageWindowParam.getOriginalDisplayLayoutName();
			if (originalDisplayLayoutName != null)
				displays.add(originalDisplayLayoutName);
			else
				displays.add("none");
		}

		return StringUtilities.concatenateStrings(displays, ",");
	}

	public static String getHangingProtocolName(ImageWindowParam imageWindowParam) {
		if (imageWindowParam instanceof HangingProtocolParam)
			return ((HangingProtocolParam) imageWindowParam).getOriginalHangingProtocolName();
		return null;
	}

	/**
	 * Adds one info per slice, numbered from 0 in slice order, each followed by that slice's own
	 * infos.
	 */
	@Override
	public Collection<IOnlineInfo> getOnlineInfos() {
		Collection<IOnlineInfo> infos = super.getOnlineInfos();
		List<? extends ImageSlice> imageSlices = getImageSlices();
		int count = 0;

		for (ImageSlice imageSlice : imageSlices) {
			ImageSliceOnlineInfo imageSliceOnlineInfo = new ImageSliceOnlineInfo(imageSlice, count++);
			infos.add(imageSliceOnlineInfo);

			List<IOnlineInfo> sliceInfos = imageSliceOnlineInfo.getOnlineinfos();
			infos.addAll(sliceInfos);
		}

		return infos;
	}

	/**
	 * Refreshes the tool buttons first; returns null while the toolbar is not built or after
	 * cleanMemory.
	 */
	@Override
	public Map<String, List<Action>> getCommonActions() {
		if (getMouseToolsManager() != null)
			getMouseToolsManager().updateButtons();

		if (mainToolbar != null) {
			return mainToolbar.getCommonActions();
		}
		return null;
	}

	@Override
	public Map<String, List<Action>> getDisplayActions() {
		if (getMouseToolsManager() != null)
			getMouseToolsManager().updateButtons();

		if (mainToolbar != null) {
			return mainToolbar.getDisplayActions();
		}
		return null;
	}

	@Override
	public Map<String, List<Action>> getUserActions() {
		if (getMouseToolsManager() != null)
			getMouseToolsManager().updateButtons();

		if (mainToolbar != null) {
			return mainToolbar.getUserActions();
		}
		return null;
	}

	@Override
	public ActionList getAvailableActionList() {
		return mainToolbar != null ? mainToolbar.getAllActions() : null;
	}

	@Override
	public void applyNewConfiguration(Map<String, List<Action>> regroupedActions) {
		mainToolbar.changeActions(regroupedActions, false);
	}

	/**
	 * Captures the viewer for a frozen workspace. A joined document becomes one state over all
	 * joined documents, using the base study's params. Otherwise each study's document maps to its
	 * own params, and a document that appears twice keeps the params of the last such study. Both
	 * kinds of state carry the synchro patient position, the last activation time and the stack
	 * inversion flag.
	 */
	@Override
	public FrozenStateRestorable getFrozenState() {
		Map<DocMM, ImageWindowParam> docsToSave = new HashMap<>();
		ImageSliceViewerFrozenState fz;
		if (getDicomStudy().isJoinedDocument() && !getDisplayedStudies().isEmpty()) {
			ImageWindowParam params = getImageWindowParamsToSave(getDicomStudy());

			fz = new JoinedImageWindowFrozenState(getDicomStudy().getJoinedDocuments(), params,
					synchro.toPatientPosition(), getLastActivationDate());
		} else {
			for (DisplayedStudy ds : getDisplayedStudies().getList()) {
				docsToSave.put(ds.getDicomStudy().getDmRef(),
						getImageWindowParamsToSave(ds.getDicomStudy()));
			}
			fz = new ImageSliceViewerFrozenState(docsToSave, synchro.toPatientPosition(), getLastActivationDate());
		}
		fz.setImageStackInverted(isImageStackInverted);

		return fz;
	}

	/**
	 * With several studies it builds one new DocMM per study, copied from its reference, or,
	 * without a reference, built from the element id plus the study itself. A failed id lookup is
	 * logged and the partly built document is still added. A single study uses the superclass
	 * list.
	 */
	@Override
	public List<DocMM> getConcernedDocuments() {
		DisplayedStudyList studies = getDisplayedStudies();
		if (studies.size() > 1) {
			List<DocMM> docs = new Vector<>();
			for (DisplayedStudy displayedStudy : studies) {
				dicomStudy dicomStudy = displayedStudy.getDicomStudy();
				DocMM ref = dicomStudy.getDmRef();
				if (ref != null) {
					DocMM dmRef = new dm();
					dmRef.copyFrom(ref);
					docs.add(dmRef);
				} else {
					DocMM dmRef = new dm();
					try {
						dmRef.setId(DocMM.getDocIdFromElementId(dicomStudy.getId()));
						dmRef.addElement(dicomStudy);
					} catch (LorratecDBException e) {
						LOGGER.error(e.getMessage(), e);
					}
					docs.add(dmRef);
				}
			}
			return docs;
		}
		return super.getConcernedDocuments();
	}

	public abstract PatientPosition3D getPixelSize();

	public ImageSliceViewerSynchronizationManager getSynchro() {
		return synchro;
	}

	public boolean isFilteringEnabled() {
		return true;
	}

	/**
	 * Requests a delayed garbage collection after disposal.
	 */
	@Override
	public void dispose() {
		super.dispose();
		DelayedGC.getInstance().requestGC();
	}

	public boolean shouldTheGapBetweenSlicesBeChecked() {
		return false;
	}

	public void setCanViewerPerformFusion(boolean value) {
		this.canViewerPerformFusion = value;
	}

	public boolean getCanViewerPerformFusion() {
		return this.canViewerPerformFusion;
	}

	/**
	 * Null while there is no fusion control panel.
	 */
	public FusionCorregistrationModel getFusionCorregistrationController() {
		if (fusionControlPanel != null)
			return fusionControlPanel.getFusionCorregistrationController();

		return null;
	}

	/**
	 * Creates the panel when needed and hands it a new FusionCorregistrationModel built from the
	 * given one.
	 */
	public void setFusionCorregistrationController(FusionCorregistrationModel fusionCorregistrationController) {
		if (fusionControlPanel == null)
			fusionControlPanel = new FusionControlPanel(this);

		fusionControlPanel
				.setFusionCorregistrationController(new FusionCorregistrationModel(fusionCorregistrationController));
	}

	protected abstract void applyFusionCorregistrationOffset(FusionCorregistrationModel model);

	public MeasureManager getMeasureManager() {
		return MeasureManager.getInstance();
	}

	/**
	 * Clears the already-displayed flag and asks for maximal space before reapplying the param.
	 */
	public void doMaximizeOnOneScreen() {
		getImageWindowParam().setAlreadyDisplay(false);
		getImageWindowParam().setMaximalSpaceUse(true);
		this.updateFromImageWindowParam();
	}

	/**
	 * Offset changes and resets apply the source model's offset. Mouse activation swaps the left
	 * tool, but only for the model whose source viewer is this one. A failed measure retrieval
	 * flags this viewer when the event's study identifier matches its study (which needs a series
	 * UID) or one of its joined documents.
	 */
	@Override
	public void eventReceived(Event event) {
		if (event instanceof FusionCorregistrationChangeEvent
				|| event instanceof FusionCorregistrationResetEvent) {
			FusionCorregistrationModel fcm = ((FusionCorregistrationModel) event.getSource());
			applyFusionCorregistrationOffset(fcm);
		} else if (event instanceof FusionCorregistrationMouseActivationEvent) {
			FusionCorregistrationModel fcm = ((FusionCorregistrationModel) ((FusionCorregistrationMouseActivationEvent) event)
					.getSource());
			if (fcm.getViewerSource() == this)
				updateMouseToolsForFusion(fcm.isUsingMouse());
		} else if (event instanceof RetrieveMeasureFailedEvent) {
			RetrieveMeasureFailedEvent measureFailedEvent = (RetrieveMeasureFailedEvent) event;
			if (getCurrentEm() instanceof dicomStudy) {
				dicomStudy dicomStudy = (dicomStudy) getCurrentEm();
				if (dicomStudy.getSeriesInstanceUID() != null
						&& dicomStudy.getStudyIdentifier().equals(measureFailedEvent.getStudyIdentifier()))
					setFailToRetrieveMeasure(true);
				List<DocMM> joinedDocs = dicomStudy.getJoinedDocuments();
				if (joinedDocs != null) {
					for (DocMM doc : joinedDocs) {
						if (doc != null && measureFailedEvent.getStudyIdentifier()
								.equals(doc.getUniqueStudyIdentifier())) {
							setFailToRetrieveMeasure(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the tools from the current param the same way updateInnerFromImageWindowParam does,
	 * then refreshes the buttons.
	 */
	protected void updateDefaultMouseTools() {
		for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values()) {
			String tool = getImageWindowParam().getTool(side);
			ActionManager actionManager = getMouseToolsManager().getToolFromProperty(tool, this, side);
			if (actionManager != null) {
				getMouseToolsManager().setTool(actionManager, side, false);
			}
		}

		updateMouseButtons();
	}

	public void updateMouseButtons() {
		getMouseToolsManager().updateButtons();
	}

	/**
	 * Switching on remembers the current left tool and installs the coregistration tool, unless a
	 * coregistration tool is already active. Switching off, only when a coregistration tool is
	 * active, restores the remembered tool, or the default left tool when none was remembered.
	 * Restoring passes true as the third argument where installing passes false.
	 */
	private void updateMouseToolsForFusion(boolean isUsingMouse) {
		ActionManager currentTool = mouseToolsManager.getTool(MouseToolsManager.ToolSides.LEFT).getTool();
		if (isUsingMouse) {
			if (!(currentTool instanceof CorregistrationAction)) {
				previousLeftActionManager = mouseToolsManager.getTool(MouseToolsManager.ToolSides.LEFT).getTool();
				mouseToolsManager.setTool(leftActionForManualCorregistrationManager,
						MouseToolsManager.ToolSides.LEFT, false);
			}
		} else {
			if (currentTool instanceof CorregistrationAction) {
				if (previousLeftActionManager == null)
					previousLeftActionManager = MouseToolsManager
							.getDefaultAction(MouseToolsManager.ToolSides.LEFT);
				mouseToolsManager.setTool(previousLeftActionManager, MouseToolsManager.ToolSides.LEFT, true);
			}
		}
	}

	/**
	 * Forwards the mouse mode only when a coregistration model exists.
	 */
	public void updateFusionControlPanel(boolean isUsingMouse) {
		if (fusionControlPanel != null && fusionControlPanel.getFusionCorregistrationController() != null) {
			fusionControlPanel.getFusionCorregistrationController().setUsingMouse(isUsingMouse);
		}
	}

	public FusionControlPanel getFusionControlPanel() {
		return fusionControlPanel;
	}

	public void setFusionControlPanel(FusionControlPanel fusionPanel) {
		this.fusionControlPanel = fusionPanel;
	}

	public boolean isForcedFusion() {
		return forcedFusion;
	}

	public void setForcedFusion(boolean forcedFusion) {
		this.forcedFusion = forcedFusion;
	}


	public void changeAxesOnSlice(VoxelResliceAxes voxelResliceAxes, ImageSlice imageSlice) {
	}

	public String getWorkspaceId() {
		return "";
	}

	public boolean isMednucWorkspace() {
		return false;
	}

	public ImageSlice getWorkingPanel() {
		return getDefaultImageSlice();
	}

	public ImageSliceViewer changeMprLayout(String mprLayout) {
		return null;
	}

	public boolean areMeasuresShown() {
		return areMeasuresShown;
	}

	public void setAreMeasuresShown(boolean areMeasuresShown) {
		this.areMeasuresShown = areMeasuresShown;
	}

	/**
	 * Opens a 3D viewer at this window's screen position, centered on the focus point, and carries
	 * the forced-fusion flag over. Running out of memory shows a dialog; the result is true in
	 * every case.
	 */
	public boolean doDisplayNewOrthoViewer(String orthoLayoutId) {
		try {
			DicomStudyViewer viewer = startNewInstance(ViewerType.VIEWER_3D, orthoLayoutId,
					getFocusPoint());
			if (viewer instanceof ImageSliceViewer) {
				((ImageSliceViewer) viewer).setForcedFusion(isForcedFusion());
			}
		} catch (OutOfMemoryError e) {
			LorratecDialog.outOfMemoryDialog(this);
		}
		return true;
	}

	/**
	 * Uses the window's top-left corner on screen as the new viewer's position.
	 */
	DicomStudyViewer startNewInstance(ViewerType vt, String orthoLayout,
			PatientPosition3D patientPosition3D) {
		Point ac = getLocationOnScreen();

		return startNewInstanceAt(ac.x, ac.y, vt, orthoLayout, patientPosition3D);
	}

	/**
	 * Clamps only sizes above the maximum and keeps the family and style; for example, a font of
	 * size 36 becomes 30.
	 */
	protected void adaptMenuFontSize(JMenu menu) {
		if (menu.getFont().getSize() > MAX_MENU_FONT_SIZE) {
			menu.setFont(new Font(menu.getFont().getFamily(), menu.getFont().getStyle(), MAX_MENU_FONT_SIZE));
		}
	}

	/**
	 * Reads the shared set while holding its monitor. The argument must be an extended key code,
	 * matching what ViewerKeyEventDispatcher records.
	 */
	public boolean isKeyPressed(int extendedKeyCode) {
		boolean keyIsPresent;
		synchronized (pressedKeys) {
			keyIsPresent = pressedKeys.contains(extendedKeyCode);
			if (keyIsPresent && LOGGER.isTraceEnabled()) {
				StringBuilder pressedKeysLogMsg = new StringBuilder();
				pressedKeysLogMsg.append(" Actual ones are: ");
				String separator = "";

				for (int pressedExtendedKeyCode : pressedKeys) {
					pressedKeysLogMsg.append(separator.toString());
					pressedKeysLogMsg.append("(ExtendedKeyCode [" + pressedExtendedKeyCode + "] -> Char ["
							+ KeyEvent.getKeyText(pressedExtendedKeyCode) + "])");
					separator = ", ";
				}

				LOGGER.trace("ExtendedKeyCode [{}] -> Char [{}] is pressed: {}.{}",
					new Object[] {extendedKeyCode, KeyEvent.getKeyText(extendedKeyCode), keyIsPresent,
						(pressedKeys.isEmpty() ? "" : pressedKeysLogMsg)});
			}
		}

		return keyIsPresent;
	}

	/**
	 * Exports the study as bitmaps, by default PNG into .\export, with a file name built from a
	 * template over the study and "autoExport" as fallback, then exits the application.
	 */
	protected void testingExportImagesAndExitTmrhe(dicomStudy dicomStudyToExport) {
		String fileNameTemplate = thisLorratecApplication.getProperties(
				"testing.autoExport.fileName.template",
				"{$study.patient.name$}-{$study.examIndex$}-{$study.description$}-");
		PropertiesObjects objects = new PropertiesObjects("study", dicomStudyToExport);
		FileTemplate ft = new FileTemplate(objects);
		String fileNameRoot = "autoExport";
		try {
			fileNameRoot = FileUtilitiesCommon.convertStringToFileName(ft.generateFromString(fileNameTemplate));
		} catch (Throwable t) {
			LOGGER.error("Impossible to generate the auto export file name: " + t);
		}
		ExportManager.exportToBitmap(this, dicomStudyToExport,
				thisLorratecApplication.getProperties("testing.autoExport.format", "PNG"),
				thisLorratecApplication.getProperties("testing.autoExport.directory", ".\\export"),
				fileNameRoot, 100, 100, false);
		ExitDoor.exit(ExitCode.DEFAULT.getExitCode(), this.getClass().getName(), null,
				"Testing Export Images is done");
	}

	public void setZoom100() {
		setZoomFactor(100);
	}

	void setZoomFactor(int zoomFactor) {
		setZoomFactor(zoomFactor, false);
	}

	/**
	 * Zooms the last clicked slice; setZoom100 passes the factor 100 with the zoom-100 flag false.
	 */
	void setZoomFactor(int zoomFactor, boolean isZoom100Action) {
		ImageSlice is = getLastClickedImageSlice();
		is.setZoomFactor(zoomFactor, isZoom100Action);
	}

	public boolean isMultiPhase() {
		return false;
	}

	public void changePhase(dicomImage di) {
	}

	/**
	 * Takes only the first displayed image of each non-null slice, in slice order.
	 */
	public List<DisplayedImage> getDisplayedImages() {
		List<DisplayedImage> result = new Vector<DisplayedImage>();

		for (ImageSlice myImageSlice : getImageSlices()) {
			if (myImageSlice == null)
				continue;

			result.add(myImageSlice.getDisplayedImages().get(0));
		}
		return result;
	}

	/**
	 * Wraps the study's images as the single entry of the outer list.
	 */
	public List<List<dicomImage>> getAllDicomImages() {
		List<List<dicomImage>> dicomImages = new ArrayList<>();
		dicomImages.add(getDicomImages());
		return dicomImages;
	}

	public List<dicomImage> getCurrentDicomImages() {
		return getDicomImages();
	}


	public MultiPhaseNavigation getMultiPhaseNavigation() {
		return null;
	}

	public KeySerieSequencer getCurrentKeySerieSequencer() {
		return null;
	}

	public KeySerieSequencer getFusionKeySerieSequencer() {
		return null;
	}

	/**
	 * Replaces the palette content, sizes the palette to that content and places it at x,y
	 * relative to the slice container and the slice under the mouse. For example, a container at
	 * (10,40), an entered slice at (200,0) and x,y of (5,5) put the palette at (215,45).
	 */
	public void showPalette(JComponent content, int x, int y) {
		palettePanel.removeAll();
		palettePanel.revalidate();
		palettePanel.repaint();

		palettePanel.setSize(content.getSize());
		palettePanel.add(content);
		palettePanel.revalidate();
		palettePanel.repaint();

		int imageSliceOffsetX = 0;
		int imageSliceOffsetY = 0;
		if (getImageSliceContainerPanel() != null) {
			imageSliceOffsetX += getImageSliceContainerPanel().getLocation().x;
			imageSliceOffsetY += getImageSliceContainerPanel().getLocation().y;
		}
		if (getLastEnteredImageSlice() != null) {
			imageSliceOffsetX += getLastEnteredImageSlice().getLocation().x;
			imageSliceOffsetY += getLastEnteredImageSlice().getLocation().y;
		}

		palettePanel.setLocation(imageSliceOffsetX + x, imageSliceOffsetY + y);
		palettePanel.setVisible(true);
	}

	public void hidePalette() {
		palettePanel.setVisible(false);
	}

	public boolean isPaletteVisible() {
		return palettePanel.isVisible();
	}

	public List<MultiSliceObject> getRtStructMultiSlice() {
		return rtStructMultiSlices;
	}

	public void addRtStructMultiSlice(MultiSliceObject rtStructMultiSlice) {
		this.rtStructMultiSlices.add(rtStructMultiSlice);
	}

	public boolean isAtLeastOneSerieRemoved() {
		return false;
	}

	public boolean isFailToRetrieveMeasure() {
		return failToRetrieveMeasure;
	}

	public void setFailToRetrieveMeasure(boolean fail) {
		this.failToRetrieveMeasure = fail;
	}

	public boolean isCubicVoxelsActionPerformed() {
		return cubicVoxelsActionPerformed;
	}

	public void setCubicVoxelsActionPerformed(boolean cubicVoxelsActionPerformed) {
		this.cubicVoxelsActionPerformed = cubicVoxelsActionPerformed;
	}

	public abstract String getImageOrientations();

	public abstract void setImageOrientations(String value);

	public abstract void fillUserDisplayPreset(UserDisplayPreset preset);

	public CineWindow getCineWindow() {
		return cineWindow;
	}

	public ImageSliceViewerToolbar getMainToolbar() {
		return mainToolbar;
	}

	/**
	 * True when any image of the study carries at least one US region calibration module; false
	 * without a study.
	 */
	public boolean hasUsRegionCalibrationModule() {
		List<dicomImage> dicomImageList = getDicomStudy() != null ? getDicomImages() : new ArrayList<>();
		for (dicomImage di : dicomImageList) {
			List<USRegionCalibrationModule> usRegionCalibrationModuleList = di.getUSRegionCalibrationModules();
			if (usRegionCalibrationModuleList != null && !usRegionCalibrationModuleList.isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Each viewer is handled separately, one request at a time under the shared lock.
	 */
	public static void startComparisonWithOpened(Collection<? extends Viewer> list, Viewer excludeViewer) {
		for (Viewer viewer : list) {
			startComparisonWithOpened(viewer, excludeViewer);
		}
	}

	/**
	 * Joins a newly opened viewer to the comparison of the viewers already open. Among the other
	 * image slice viewers, excluding excludeViewer, the source is the last one showing the same
	 * study, or else the first one found. The source's focus point is saved before the comparison
	 * starts and restored afterwards without forcing an update; with no source at all only an
	 * error is logged.
	 */
	public static void startComparisonWithOpened(Viewer viewer, Viewer excludeViewer) {

		synchronized (COREG_SYNC_OBJECT) {
			if (COMP_LOGGER.isInfoEnabled()) {
				COMP_LOGGER.info("*** Starting comparison request with opened viewer #{} {}***", viewer.hashCode(),
						(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")" : ""));
			}
			if (viewer instanceof ImageSliceViewer) {
				ImageSliceViewer newViewer = (ImageSliceViewer) viewer;
				ImageSliceViewer sourceImageViewer = null;
				ImageSliceViewer firstImageViewer = null;
				for (Viewer sourceViewer : ViewerManager.getViewerList()) {
					if (sourceViewer != excludeViewer && sourceViewer instanceof ImageSliceViewer
							&& viewer != sourceViewer) {
						ImageSliceViewer currentImageViewer = (ImageSliceViewer) sourceViewer;
						if (firstImageViewer == null) {
							firstImageViewer = currentImageViewer;
						}
						if (currentImageViewer.getDicomStudy().isSameStudy(newViewer.getDicomStudy())) {
							sourceImageViewer = currentImageViewer;
						}
					}
				}
				if (sourceImageViewer == null) {
					sourceImageViewer = firstImageViewer;
					if (COMP_LOGGER.isDebugEnabled()) {
						COMP_LOGGER.debug(
								"startComparisonWithOpened: for viewer #{} {} : Could not find a viewer with the same exam id, using the first viewer found {} for initializing the comparison.",
								viewer.hashCode(),
								(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")"
										: ""),
								(sourceImageViewer != null ? "#" + sourceImageViewer.hashCode() + " -> "
										+ sourceImageViewer.getTitle() : "<none>"));
					}
				} else {
					if (COMP_LOGGER.isDebugEnabled()) {
						COMP_LOGGER.debug(
								"startComparisonWithOpened:  for viewer #{} {} : Found a viewer with the same exam id, using it #{} -> {} for initializing the comparison.",
								viewer.hashCode(),
								(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")"
										: ""),
								sourceImageViewer.hashCode(), sourceImageViewer.getTitle());
					}
				}

				if (sourceImageViewer != null) {
					List<ImageSliceViewer> linkedViewers = ViewerManager
							.getImageSliceViewerList(TAD_LINKED_VIEWERS);

					boolean useAction = true;

					// With the comparison manager property on (the default), the new viewer goes
					// straight into linked anatomical mode and a starter compares it against the
					// source. With the property off, every linked viewer drops to all slices and
					// the source's Comparison toggle is switched on.
					if (thisLorratecApplication.getBooleanProperty("comparison.manager.enable", true)) {
						useAction = false;
					} else {
						for (ImageSliceViewer linkedViewer : linkedViewers)
							linkedViewer.setApplicationDomain(TAD_ALL_SLICES);
					}

					PatientPosition3D focusPointBckp = sourceImageViewer.getFocusPoint();
					if (COMP_LOGGER.isDebugEnabled()) {
						COMP_LOGGER.debug(
								"startComparisonWithOpened: for viewer #{} {} : Saving reference focus point {} from sourceImageViewer: #{} -> {}",
								viewer.hashCode(),
								(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")"
										: ""),
								focusPointBckp, sourceImageViewer.hashCode(), sourceImageViewer.getTitle());
					}

					if (useAction) {
						ToggleAction comparisonAction = (ToggleAction) sourceImageViewer.getActions()
								.getAction("Comparison");
						comparisonAction.setValue(true);
					} else {
						// Both fields are written directly, bypassing setApplicationDomain and
						// setComparisonMode and the events they fire.
						newViewer.toolApplicationDomain = TAD_LINKED_VIEWERS;
						newViewer.comparisonMode = COMPARISON_ANATOMY;

						ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter = new ImageSliceViewerComparisonStarter(
								viewer);
						imageSliceViewerComparisonStarter.setUseAnatomyComparison(true);
						imageSliceViewerComparisonStarter.setOriginalViewer(sourceImageViewer);
						imageSliceViewerComparisonStarter.setExcludedReferenceViewer(viewer);

						String initializeID = "";
						if (LOGGER.isTraceEnabled()) {
							initializeID = "StartComparisonWithOpened request from Viewer #" + viewer.hashCode()
									+ " @" + DebugTools.getTimeStamp(System.currentTimeMillis());
							LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}",
									initializeID);
						}
						imageSliceViewerComparisonStarter.compare(true, initializeID);
					}

					if (COMP_LOGGER.isDebugEnabled()) {
						COMP_LOGGER.debug(
								"startComparisonWithOpened: for viewer #{} {} : Restoring reference focus point {} from sourceImageViewer: #{} -> {}",
								viewer.hashCode(),
								(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")"
										: ""),
								focusPointBckp, sourceImageViewer.hashCode(), sourceImageViewer.getTitle());
					}
					sourceImageViewer.setFocusPoint(focusPointBckp, false);
				} else {
					COMP_LOGGER.error(
							"startComparisonWithOpened: for viewer #{} {} : Could not find a base viewer for initializing comparison",
							viewer.hashCode(),
							(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")" : ""));
				}
			}
			COMP_LOGGER.debug("*** Ending comparison request with opened viewer #{} {}***", viewer.hashCode(),
					(excludeViewer != null ? "(excluded #" + excludeViewer.hashCode() + ")" : ""));
		}
	}

	/**
	 * Inserts dashes into a compact value before the case-insensitive comparison with the current
	 * history date, turning the pattern yyyyMMdd into yyyy-MM-dd, for example 12345678 into
	 * 1234-56-78. Values that already contain a dash, and empty or null values, are compared as
	 * they are.
	 */
	public boolean sameDateAsCurrentHistoryDate(String date) {
		String dateToCompare = date;
		if (StringUtils.isNotEmpty(date) && !date.contains("-")) {
			List<String> splittedDate = new ArrayList<>();
			splittedDate.add(date.substring(0, 4));
			splittedDate.add(date.substring(4, 6));
			splittedDate.add(date.substring(6, 8));
			dateToCompare = String.join("-", splittedDate);
		}
		return StringUtils.equalsIgnoreCase(dateToCompare, mammoCurrentHistoryDate);
	}

	/**
	 * Index of the current date in the sorted history dates, or -1 when it is not among them.
	 */
	public int computeCurrentHistoryDateIndex() {
		return MammoCompareWithHistory.computeSortedDates().indexOf(mammoCurrentHistoryDate);
	}

	public String getMammoCurrentHistoryDate() {
		return mammoCurrentHistoryDate;
	}

	public void setMammoCurrentHistoryDate(String mammoCurrentHistoryDate) {
		this.mammoCurrentHistoryDate = mammoCurrentHistoryDate;
	}

	public abstract Transformation getTransformation();

	public boolean isRegistrationReference() {
		return isRegistrationReference;
	}

	public void setRegistrationReference(boolean isRegistrationReference) {
		this.isRegistrationReference = isRegistrationReference;
	}

	public void resetTransformation() {
	}

	public void refreshComparisonModeStatus() {
	}

	public boolean isComparisonModeSupended() {
		return comparisonModeSupended;
	}

	public void suspendComparisonMode(boolean comparisonModeSupended) {
		this.comparisonModeSupended = comparisonModeSupended;
	}

	public void setRegistrationTransformation(Matrix transform, ImageSliceViewer referenceViewer) {
	}

	public void resetRegistrationTransformation() {
	}

	public Matrix buildGlobalRotationMatrix(Matrix modelRotationMatrix) {
		return null;
	}

	public boolean isSynchroOutOfRange() {
		return synchroOutOfRange;
	}

	/**
	 * Fires a SynchroEvent carrying the new state only when the state actually changes.
	 */
	public void setSynchroOutOfRange(boolean isSyncrhoOutOfRange) {
		boolean stateChange = this.synchroOutOfRange != isSyncrhoOutOfRange;
		this.synchroOutOfRange = isSyncrhoOutOfRange;
		if (stateChange)
			eventProducer.fireEvent(new SynchroEvent(this, isSyncrhoOutOfRange));
	}

	public PixelPosition3D computePixelPosition(VoxelPosition3D voxelPosition3D) {
		return null;
	}

	/**
	 * Forwards navigation to the superclass, with a tag added to the origin, only when linked mode
	 * is not suspended and the viewer is 3D or has done its first synchronization. A SynchroEvent
	 * with false is fired afterwards unless the freezeviewersync accelerator key is held.
	 */
	@Override
	public void onViewerNavigated(String from) {
		if (!tadLinkedViewerSuspended && ("3D".equals(this.getViewerType()) || this.synchro.isFirstSynchroDone())) {
			from += " (tadLinkedViewer)";
			super.onViewerNavigated(from);
		}
		if (!this.isKeyPressed(this.getActions()
				.getAction("freezeviewersync").getAccelerator().getKeyCode()))
			this.getEventProducer().fireEvent(new SynchroEvent(this, false));
	}
	
	public DisplayedTextCache getDisplayedTextCache()
	{
		return this.sharedDisplayedTextCache;
	}

	/**
	 * Linked-mode TAD action, in its global variant when the comparison.activateinall property is
	 * true.
	 */
	public Action getComparisonButtonAction() {
		Action linked = null;
		int actionID = TAD_LINKED_VIEWERS;
		boolean viewerComparisonButtonActivateInAll = isComparisonButtonActivateAllViewers();
		if (viewerComparisonButtonActivateInAll) {
			linked = getTADActionGlobal(actionID);
		} else {
			linked = getTADAction(actionID);
		}
		if (COMP_LOGGER.isTraceEnabled()) {
			COMP_LOGGER.trace("Viewer property {} defines comparison button action to {}",
					"comparison.activateinall", linked.getId());
		}
		return linked;
	}

	public boolean isComparisonButtonActivateAllViewers() {
		return thisLorratecApplication.getBooleanProperty("comparison.activateinall", false);
	}

	public boolean isComparisonEnabled() {
		return comparisonMode != COMPARISON_NO;
	}

	/**
	 * True when there is a fusion control panel or when the current study's element still has
	 * uninitialised links; a current study must be set.
	 */
	public boolean isFusionViewer() {
		boolean isFusion = false;
		boolean fusionControllerAvailable = fusionControlPanel != null;
		boolean asUninitializedLinks = getCurrentDisplayedStudy().getDicomStudy().getLinkedElements()
				.hasUninitialisedLinks();
		isFusion = fusionControllerAvailable || asUninitializedLinks;
		return isFusion;
	}

}
