package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import org.slf4j.Logger;
import lorratec.awt.AbstractFrame;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.extension.Extension;
import lorratec.extention.AbstractButtonExtension;
import lorratec.extention.AbstractImageWindowExtension;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.actions.LoadMeasureManagementAction;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.gui.messages.MessagesStatusBarIcon;
import lorratec.notes.tmr.gui.notes.NotesStatusBarIcon;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.anatomicalcomparison.DefaultTransformation;
import lorratec.om.image.anatomicalcomparison.Transformation;
import lorratec.om.image.displayedtexts.ReportStatusStatusBarIcon;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.enums.Side;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.layer.DoseLayerToolbar;
import lorratec.om.image.layer.quicktext.CustomSequenceLabelManagerDialog;
import lorratec.om.image.mammo.factory.ImageWindowComponentAdapterFactory;
import lorratec.om.image.previewer.PreviewFrameStatusBarIcon;
import lorratec.om.image.propagation.ImageWindowPropagationStrategy;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.toolbar.VolumeDetectionToolbar;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import telvetro.om.image.IDicomImageConsumer;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.io.IOException;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import org.apache.commons.lang3.StringUtils;
import lorratec.awt.JToolBarWrapper;
import lorratec.awt.WindowMenu;
import lorratec.db.Patient;
import lorratec.entity.LookAndFeelManager;
import lorratec.entity.tmr.actions.HelpAction;
import lorratec.entity.tmr.tmr;
import lorratec.om.dm;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.util.LorratecDialog;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import javax.swing.UIManager;
import lorratec.awt.MessageDisplayer;
import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.om.ExportManager;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.events.ReplaceDicomImageEvent;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.calibrationSpecification;
import lorratec.om.image.mammo.factory.ImageWindowSliceFactory;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.ProgressModel;
import lorratec.util.couple;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.ScreenPoint;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.HashSet;
import java.util.Set;
import lorratec.awt.PreviewDispositionUpdater;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.previewer.Preview;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import java.awt.Component;
import javax.swing.Icon;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.om.image.mammo.MammoCompareWithHistory;
import lorratec.util.LorratecDBException;
import lorratec.util.geometry.Point3D;
import java.util.Arrays;
import java.util.Collections;
import javax.swing.JRootPane;
import lorratec.awt.ViewerListDecompressionFinishedListener;
import lorratec.net.ViewerURL;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.VoxelPosition3D;
import java.awt.Toolkit;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.events.CubicVoxelChangedEvent;
import lorratec.util.Condition;
import lorratec.util.geometry.PixelPosition3D;
import java.util.Map;
import java.util.stream.Collectors;
import lorratec.om.controlpanel.ControllerContainer;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.layer.DefaultFusionControlPanel;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.propagation.IDisplayedParamViewerPropagationStrategy;
import lorratec.om.image.userdisplaypreset.UserDisplayPreset;
import lorratec.util.geometry.PatientAxes;

/**
 * A 2D viewer window that also implements Runnable, so a dedicated thread can run its command
 * loop, and acts as an ortho-pointer window and reference-line presenter for the managers that
 * call back into it.
 */
public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {
	/**
	 * Plug-in contract looked up by dynamic viewer type. addAction is called before the toolbar
	 * and menu bar are built, and addMenu after the menu bar is filled, so a plug-in's menu is
	 * added to a complete bar.
	 */
	public interface IImageWindowExtension extends Extension {
		public void addMenu(ImageWindow imageWindow, JMenuBar menuBar);
		public void addAction(ImageWindow imageWindow, ImageSliceViewerActions actions);
		public String getName();
        
        ImageSliceViewer createViewer(DisplayedStudy displayedStudy);
	}
	/**
	 * Created in both constructors and returned by getPropagationStrategy; being final, it stays
	 * the same for the window's whole lifetime.
	 */
	private final ImageWindowPropagationStrategy imageWindowPropagationStrategy;
	
	private static final long serialVersionUID = -8865283510845368501L;

	//ATTRIBUTES===========================================================================================================
   
    protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Separate logger category for synchronization and comparison traces, used by
	 * updateSynchronization, updateFromSynchronization and updateFromSynchronizationToSlice, so
	 * those traces can be switched on apart from the general log.
	 */
	protected static final org.slf4j.Logger COMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);

	private static final String TESTING_GO_TO_IMAGE = "testing.navigate.goToImageIndex";
    

	/** id of the arrow cursor shape */
	public static final int CURSOR_ARROW = 0;

	/** id of the circle cursor shape */
	public static final int CURSOR_CIRCLE = 1;

	/** id of the cross cursor shape */
	public static final int CURSOR_CROSS = 2;
	
	/** id of the axis cursor shape */
	public static final int CURSOR_AXIS = 3;

	/** selectable cursor shape text vector */
	public static final String[] DEFAULT_CURSORS_TEXTS =
	{ Language.translate("Arrow"),
	Language.translate("Circle"),
	Language.translate("Cross"),
	Language.translate("Axis") };

	/** selectable cursor shape int vector */
	public static final int[] DEFAULT_CURSORS_IDS = { CURSOR_ARROW, CURSOR_CIRCLE, CURSOR_CROSS, CURSOR_AXIS };
	
	/**
	 * Read once when the class loads from the "volume.size.minNumberOfSlice" property, default 6.
	 * isStudyVolume compares the study's slice count against it, so with the default a 5-slice
	 * study is not a volume and a 6-slice study is.
	 */
	public static int MIN_NUMBER_OF_SLICE_FOR_VOLUME = thisLorratecApplication.getIntProperty("volume.size.minNumberOfSlice", 6);

	/**
	 * Static, so the directory last chosen in doFileSaveAs is shared by every ImageWindow and
	 * preselected the next time the save dialog opens in any of them.
	 */
	private static String lastExportPath;
      
    /**
     * Rebuilt by addActions, which also runs on each custom sequence label event. Menus, toolbar,
     * keyboard accelerators and status bar buttons all resolve actions by id here, so it has to
     * exist before basicGraphicalConstructor runs; cleanMemory sets it to null.
     */
    private ImageWindowActions actions;    	// Actions per Imagewindow	    
	
	// Thread running this window's run() method
	private Thread myThread;

	/**
	 * Set by cleanupImageSlices from the image number of the last clicked slice before the grid is
	 * rebuilt, and consumed by redrawInside, which makes the cell now showing that number the
	 * current one again and resets this to -1.
	 */
	private int nextOneToSetCurrent = -1; // -1: nothing to do, >= 0 = num of the
	// slice to set as current

	// true if continuous display is ON.
	private boolean isContinuedDisplay = true;

	/**
	 * Increased by the resolutions added in each refresh call and set to the compressor's total
	 * when decompression finishes. finish and isDecompressionFinished compare it with that total
	 * to tell whether loading is complete.
	 */
	private int numberOfImagesDecompressed;

	/**
	 * Null until setSelectedOnly first changes the mode. While null, getSelectedDicomImages falls
	 * back to the study's current selection; after selected-only mode is turned off it holds an
	 * empty vector instead.
	 */
	private Collection<dicomImage> selectedDicomImages;

	// command read from the queue by run(); 2 ends the run loop
	private int command = 0;

	/**
	 * Saved by setMatrixDimSingle before a 1x1 grid is forced, and consumed and cleared by
	 * setMatrixPreviousDim, so a second restore without a new save does nothing.
	 */
	private ImageWindowMatrixDim lastMatrixDim;

	/**
	 * Reset to false at the start of every doFileExportAs and set when the user accepts exporting
	 * overlays; exportADicomImage and isOverlaysExported read this last answer.
	 */
	private boolean exportOverlay;

	private int lastSelectedSliceIndex;

	/**
	 * Kept in a field so cleanMemory can remove exactly the instance that the constructor
	 * registered on the dialog's static event producer.
	 */
	private IEventListener CustomSequenceLabelManagerDialogListener;

	/**
	 * Set by the first finish call that defers closing while decompression is still running; a
	 * second finish then skips the deferral and closes.
	 */
	private boolean finishAlreadyClicked;
	/** The toolbars panel. */
	private JPanel toolbarsPanel = new JPanel();

	/**
	 * Its value is the index of the first displayed slice. cleanMemory sets it to null, and
	 * redrawInside does nothing while it is null.
	 */
	protected javax.swing.JScrollBar mainScrollBar;
	
	@Override
	public JComponent getImageSliceContainerPanel() {
		return imageSliceContainerPanel;
	}
    
	/** Top level panel for the content of the viewer */
	protected JPanel imageSliceContainerPanel = new JPanel();/* JPanel is the panel used to display the image. */

	/**
	 * Holds the scroll bar on one side, the slice grid in CENTER and toolPanel in NORTH; the
	 * content pane in turn places it in its own CENTER.
	 */
	protected javax.swing.JPanel mainPanel = new javax.swing.JPanel();

	/** the main menu bar */
	private javax.swing.JMenuBar mainMenuBar = new javax.swing.JMenuBar();

	/** Panel intended to receive buttons bar. */
	private javax.swing.JPanel toolPanel = new javax.swing.JPanel();
	
	/** Adapter listening to the image slice container panel. */
	private ImageWindowComponentAdapter myPanelAdapter;
	
	/**
	 * Forwards every scroll bar move, including drags still in progress, to updateFirstValue
	 * together with the adjusting flag, so live drags and final positions can be told apart
	 * downstream.
	 */
	private class MyScrollBarAdjustmentListener implements AdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent e) {
            updateFirstValue(e.getValue(), e.getValueIsAdjusting());
        }
	}

	/**
	 * Tracks the pointer in screen coordinates while it is over the frame and clears the position
	 * on exit, so a null position means the pointer is outside the frame.
	 */
	private class MyMouseInputListener extends MouseInputAdapter {

        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            // The frame's screen origin is stored first and then shifted by the event offset; a
            // frame at (100,50) with an event at (20,30) gives (120,80).
            setLastAbsoluteMousePosition(ImageWindow.this.getLocationOnScreen());
            getLastAbsoluteMousePosition().translate(e.getX(), e.getY());
        }

        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            setLastAbsoluteMousePosition(null);
        }
	}

	/**
	 * Sensibility used by mouse.
	 */
	private int mouseSensibility = 50;

	/**
	 * Image consumers registered with this window. Each object registering as
	 * image consumer implements IDicomImageConsumer.
	 */
	private final Vector<IDicomImageConsumer> imageConsumers = new Vector<IDicomImageConsumer>();

	/**
	 * Computed by prepareImages from the first MPR image set and copied into the study;
	 * computeSliceSpacingAuto sets it to -1 before asking prepareImages for an automatic value.
	 * isMatrixDimEnabled compares it across linked viewers.
	 */
	private float gapBetweenSlices; // The distance between each slice
	// to move the mouseScroller

	private ActionList.KeyboardAcceleratorManager acceleratorManager;

	/**
	 * True while the ortho pointer is active. It decides whether update3DPointerPosition places
	 * the cross, whether a synchronization during a drag is applied, and whether getFocusPoint
	 * returns the synchronized patient position.
	 */
	private boolean display3DPointer;
	/**
	 * Grid cells in row-major order, length width*height of the matrix. An entry stays null when
	 * the slice factory returns null, and the whole array is null after cleanMemory.
	 */
	protected ImageWindowSlice[] myImageSlices; // number of slices at the same time

	/**
	 * While true, redrawInside returns at once. setBounds sets it when a mammo window changes
	 * size, and setResized is the way to clear it.
	 */
	private boolean resized;

	/**
	 * Created by checkDisplayedStudies only for a two-study display containing a dose plane layer;
	 * cleanMemory releases and clears it.
	 */
	private DoseLayerToolbar doseLayerToolbar;

	/**
	 * Always a DefaultTransformation when built by these constructors; returned by
	 * getTransformation.
	 */
	protected Transformation transformation;
	
	/**
	 * Builds only the helper objects; unlike the study constructors it creates no actions,
	 * components, command thread or slice grid.
	 */
	public ImageWindow() {
		super();
		this.typeOfViewer = ViewerType.VIEWER_2D;
		this.volumeDetectionManager = new VolumeDetectionManager(this);
		this.imageWindowPropagationStrategy = new ImageWindowPropagationStrategy(this);
		this.leftActionForManualCorregistrationManager = new ActionFusionImageMover();
		this.transformation = new DefaultTransformation();
	}

	/**
	 * Constructor: This constructor will show the new image window
	 * 
	 * @param study
	 */
	public ImageWindow(DisplayedStudy study) {
		// Delegates with autoShow set to true.
		this(study, true);
	}

	/**
	 * Constructor:
	 * 
	 * @param study
	 * @param autoShow :
	 *            will show the new image window when true
	 */
	public ImageWindow(DisplayedStudy study, boolean autoShow) {
		// Wraps the single study in a DisplayedStudyList and delegates.
		this(new DisplayedStudyList(study), autoShow);
	}

	/**
	 * Builds the window in a fixed order: actions first, because the graphical constructor,
	 * toolbar and menus all resolve actions by id; then components, menus, the command thread and
	 * the slice grid; finally visibility, focus handling and the listeners that keep menus and
	 * actions current.
	 */
	public ImageWindow(DisplayedStudyList studies, boolean autoShow) {
		super(studies, autoShow);
		this.volumeDetectionManager = new VolumeDetectionManager(this);
		this.imageWindowPropagationStrategy = new ImageWindowPropagationStrategy(this);
		typeOfViewer = ViewerType.VIEWER_2D;
		this.leftActionForManualCorregistrationManager = new ActionFusionImageMover();
		this.transformation = new DefaultTransformation();
		// Must come before addCustomAccelerators and basicGraphicalConstructor, which both use the
		// action list.
		addActions();
		// Add custom action accelerators.
		actions.addCustomAccelerators(thisLorratecApplication.getProperties("viewerShortcuts"));

		// The sharing and reference-line flags are copied from the parameters before any component
		// is built.
		setSharedContrast(getImageWindowParam().getShareCB());
		setSharedZoom(getImageWindowParam().getShareZoom());
		setSharedHistory(getImageWindowParam().getShareHistory());
		setDisplayRefLinesEverywhere(getImageWindowParam().getDisplayRefLinesEverywhere());

		basicGraphicalConstructor();

		addExtensionRelatedActions();

		toolbarConstructor(getImageWindowParam());

		buildAndFillMainMenuBar();

		addExtensionRelatedMenus();

		// The thread starts before the slice grid exists; run() first polls until the frame is
		// visible, so queued commands are not handled before setVisible below.
		if (autoShowImageWindow) {
			myThread = new Thread(this, "ImageWindow");//$NON-NLS-1$
			myThread.start();
		}

		// Relies on the scroll bar created by basicGraphicalConstructor, since it resets the
		// scroll bar's values and then lays out the grid.
		createImageSlices();

		actions.reevaluateEnabledActions();

		// Configure toolbar and decoration options
		toolbarsPanel.setVisible(getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		// DecorateOption.NO hides both toolbar and menu bar; any other option shows them, with the
		// toolbar still hidden while the single toolbar is enabled.
		showToolbarAndMenu(getImageWindowParam().getDecorateOption() != DecorateOption.NO);

		if (autoShowImageWindow) {

			// Outside mammo capability the window is simply shown; with mammo, the hanging
			// protocol sequence service decides whether it starts visible.
			if (!Capabilities.isMammo()) {
				setVisible(true);
			} else {
				final HangingProtocolSequenceService hpss = HangingProtocolSequenceService.getInstance();
				setVisible(hpss.isViewerVisible(this));
			}
		} else {
			// A window created without auto-show still lays its images into the cells.
			redrawInside();
		}
		// Cine starts automatically for dynamic viewer types except the special ones, which are
		// the types that consult the extension registry.
		if (!(getImageWindowParam().isSpecialDynamicViewerType()) && getImageWindowParam().isDynamicViewerType()) {
			startCine();
		}

		// With the "optimizeMultiMonitorSpeed" property on and a final location known, the window
		// is moved there once construction is done.
		if (thisLorratecApplication.getBooleanProperty("optimizeMultiMonitorSpeed", false) && finalWindowLocation != null) {

			setLocation(finalWindowLocation);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(getClass().getName() + " - ImageWindow() - Multi-monitor optimization applied");//$NON-NLS-1$
			}
		}

		// Gives keyboard focus to the slice grid and turns off focus traversal keys on it, so keys
		// such as Tab arrive as key events instead of moving focus. It returns early once
		// cleanMemory has cleared the panel.
		final Runnable setFocusOnImageSlicesTask = new Runnable() {
			@Override
			public void run() {
				if (ImageWindow.this.imageSliceContainerPanel == null) {
					return;
				}
				ImageWindow.this.imageSliceContainerPanel.requestFocusInWindow();
				ImageWindow.this.imageSliceContainerPanel.setFocusTraversalKeysEnabled(false);
			}
		};
		// Focus is set later on the event thread, and again whenever the
		// window gains focus or is activated.
		SwingUtilities.invokeLater(setFocusOnImageSlicesTask);
		// The same focus task runs again whenever the frame gains focus or is activated.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				setFocusOnImageSlicesTask.run();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				setFocusOnImageSlicesTask.run();
			}
		});

		// Second attempt to set focus after a delay if the window is active.
		Timer timer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ImageWindow.this.isActive()) {
					setFocusOnImageSlicesTask.run();
				}
			}
		});
		// One-shot: the timer fires once, 1000 ms after construction, and only refocuses if the
		// window is then active.
		timer.setRepeats(false);
		timer.start();

		// The first cell becomes the last clicked slice, so tools and reference lines have a
		// target before any click.
		if ((myImageSlices != null) && (myImageSlices.length != 0)) {
			setLastClickedImageSlice(myImageSlices[0]);
		}

		// Any change in the layer list re-evaluates which actions are enabled; getActions is
		// checked because actions is null after cleanMemory.
		if (getStudyLayers() != null) {
			getStudyLayers().getObservable().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					if (getActions() != null) {
						getActions().reevaluateEnabledActions();
					}
				}
			});
		}

		// If reading the property throws, the error is logged and the field keeps its initial
		// value of 50.
		try {
			mouseSensibility = thisLorratecApplication.getIntProperty("mouseSensibility", 50);
		} catch (Exception e) {
			LOGGER.error("problem during definition " + e.getMessage(), e);//$NON-NLS-1$
		}

		// The parameters' contrast/brightness preset is recorded as the last applied one.
		updateLastAppliedCBPreset(getImageWindowParam().getCBPreset());

		// checkDisplayedStudies runs before the listener is added; afterwards any change in the
		// displayed studies rebuilds the menus and the toolbar actions.
		checkDisplayedStudies();
		getDisplayedStudies().getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				updateMenus();
				if (mainToolbar != null) {
					mainToolbar.updateActions();
				}
			}
		});

		// Each event from the custom sequence label dialog rebuilds the actions and then the menus
		// and toolbar, in that order, because the menus resolve the new action objects by id.
		CustomSequenceLabelManagerDialogListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				addActions();
				updateMenus();
				if (mainToolbar != null) {
					mainToolbar.updateActions();
				}
			}
		};
		CustomSequenceLabelManagerDialog.getEventProducer().addEventListener(CustomSequenceLabelManagerDialogListener);

	}

	/**
	 * Fills the standard menus, then builds a plug-in menu from the button extensions and inserts
	 * it before Options or Help when addPlugins returns one.
	 */
	private void buildAndFillMainMenuBar() 
	{
		menuConstructor();
		
		ActionList exts = new ActionList(AbstractButtonExtension.getActions(this));
		JMenu plugins = exts.addPlugins(this,"Plugins");
		if (plugins!=null) 
		{
			addMenuBefore(this.mainMenuBar, plugins, new String[]{
					Language.translate("Options"),
					Language.translate("Help") });
		}
	}
	

	/**
	 * Only special dynamic viewer types consult the extension registry; a type with no registered
	 * extension adds nothing.
	 */
	private void addExtensionRelatedActions() {
		if (getImageWindowParam().isSpecialDynamicViewerType()) {
			IImageWindowExtension extension = AbstractImageWindowExtension.getExtensions().get(getImageWindowParam().getDynamicViewerType());
			if (extension != null) {
				extension.addAction(this, actions);
			}
		}
	}

	/**
	 * Runs after buildAndFillMainMenuBar, so the extension adds to a menu bar that already holds
	 * the standard menus.
	 */
	private void addExtensionRelatedMenus() 
	{
		if (getImageWindowParam().isSpecialDynamicViewerType()) {
			IImageWindowExtension extension = AbstractImageWindowExtension.getExtensions().get(getImageWindowParam().getDynamicViewerType());
			if (extension != null) {
				extension.addMenu(this, mainMenuBar);
			}
		}
	}

	/**
	 * Check if the action id is associated to a valid action item in this
	 * ImageWindow
	 * 
	 * @param actionId :
	 *            the id of the action
	 * @return true if is a valid action associated to a menu Item
	 */
	public boolean isValidActionMenuItem(String actionId) {
		// An id unknown to the action list gives false, as does an action that reports itself
		// invalid.
		Action action = this.actions.getAction(actionId);
		return (action != null) && (action.isValid());
	}

	@Override
	protected void addActions() {
		// The base actions are set up first, then the window-specific action list replaces the
		// field; on repeated calls the earlier list is no longer referenced here.
		super .addActions();
		this.actions = new ImageWindowActions(this);
	}

	/**
	 * updateMenus treats a null return as "nothing was added" when it decides whether to add a
	 * separator.
	 */
	public JMenuItem addActionMenuItem(JMenu targetMenu, String actionId)
	{
		return this.actions.addActionMenuItem(targetMenu, actionId);
	}

	public JMenuItem addActionMenuItemAndSeparator(JMenu menu, String id) {
		return actions.addActionMenuItemAndSeparator(menu, id);
	}

	/**
	 * Lays out the content pane: status bar in SOUTH and mainPanel in CENTER, with the scroll bar,
	 * the slice grid and the tool panel inside mainPanel. It then installs listeners, the frame
	 * icon, key bindings, the glass pane and optional panels. It needs actions to exist already.
	 */
	private void basicGraphicalConstructor() {
		/* Setting the title for this  ImageWindow */
		setGlobalWindowTitle();

		/*
		 * Apply the image window parameters.
		 */
		updateFromImageWindowParam();

		// Two-pixel gaps between the content pane regions.
		BorderLayout bl = new BorderLayout(2, 2);

		mainScrollBar = new JScrollBar();
		/** Avoid focus on the ScrollBar. */
		LorratecSwingUtilities.disableFocus(mainScrollBar);

		/* This the frame main container! */
		this.getContentPane().setLayout(bl);
		mainPanel.setLayout(new BorderLayout(0, 0));
		// The side comes from getScrollbarSide, which depends on the viewer's screen side and
		// symmetric mode.
		mainPanel.add(getScrollbarSide(), mainScrollBar);
		updateTheViewForParametersForScrollBar();

		/* Listener notified when the ScrollBar is moved */
		MyScrollBarAdjustmentListener myScrollBarAdjustmentListener = new MyScrollBarAdjustmentListener();
		// From here on, scroll bar moves drive updateFirstValue.
		mainScrollBar.addAdjustmentListener(myScrollBarAdjustmentListener);

		// The grid panel has to be focusable to receive the requests made by the constructor's
		// focus task and by setToFront.
		imageSliceContainerPanel.setRequestFocusEnabled(true);
		imageSliceContainerPanel.setFocusable(true);
		mainPanel.add(BorderLayout.CENTER, imageSliceContainerPanel);

		// The adapter from the factory reacts to component events of the grid panel; it is kept in
		// a field so cleanMemory can remove it.
		myPanelAdapter = ImageWindowComponentAdapterFactory.getInstance().getImageWindowComponentAdapter(this);
		imageSliceContainerPanel.addComponentListener(myPanelAdapter);

		// The status bar is filled before infoPanel is placed in the content pane.
		buildStatusBar();
		
		this.getContentPane().add(BorderLayout.SOUTH, infoPanel);
		this.getContentPane().add(BorderLayout.CENTER, mainPanel);

		/* Add the toolPanel to main panel. */
		mainPanel.add(BorderLayout.NORTH, toolPanel);

		/* Set the FlowLayout of the toolPanel and its min size */
		toolPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		// A zero minimum size lets the tool panel shrink completely in a small window.
		toolPanel.setMinimumSize(new Dimension(0, 0));

		/* Set infoBar to tell that ImageViewer has just opened */
		setInfoLine(Language.translate("Image viewer is just opened"));

		// This listener is on the frame itself and only tracks the pointer position.
		addMouseListener(new MyMouseInputListener());
		

		/* Better close control */
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		AbstractFrame.setFrameIcon(this);

		if (mainMenuBar != null) {
			// The menu bar's UI input map for WHEN_IN_FOCUSED_WINDOW can be null with some look
			// and feels, hence the check.
			InputMap im = SwingUtilities.getUIInputMap(mainMenuBar, JComponent.WHEN_IN_FOCUSED_WINDOW);

			// Keep F10 from activating the menu bar.
			if (im != null) {
				im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
			}
		}

		// Accelerators are bound through the root pane; cleanMemory cleans the manager and
		// forceFinish drops it.
		acceleratorManager = actions.getKeyboardAcceleratorManager(getRootPane());

		// Without full decoration the status bar and scroll bar are hidden. When maximal space use
		// is also set and a FullScreen action exists, a full-screen toolbar is attached to the
		// grid panel.
		if ((getImageWindowParam() != null) && (getImageWindowParam().getDecorateOption() != DecorateOption.YES)) {
			this.infoPanel.setVisible(false);
			this.mainScrollBar.setVisible(false);
			// Frame space is converted into additional draw area among
			// viewers.
			if ((getImageWindowParam() != null) && (getImageWindowParam().isMaximalSpaceUsed())) {
				Action action = actions.getAction("FullScreen");
				if (action != null) {
					new FullScreenToolbar(imageSliceContainerPanel, action);
				}
			}
		}

		// Create "please wait" panel
		progressGlassPane = new ProgressGlassPane(this);
		// The glass pane starts hidden. refresh attaches a progress model to it for fusion and
		// tomosynthesis loading, and the print jobs receive it too.
		progressGlassPane.setVisible(false);
		setGlassPane(progressGlassPane);

		// Add the volume detection manager toolbar
				if (thisLorratecApplication.getBooleanProperty("volumeComputationPermission", false)) {
					// Added only when the "volumeComputationPermission" property is true.
					addPanelInMainPanel(new VolumeDetectionToolbar(this));
				}

	}

	/**
	 * Mirror image of getScrollbarSide: a right-side viewer in symmetric mode puts the toolbar
	 * EAST, otherwise it goes WEST; a left-side viewer in symmetric mode puts the scroll bar WEST,
	 * otherwise it goes EAST.
	 */
	private String getToolbarSide() {

		if ((ScreenUtilities.getViewerSide(this) == Side.RIGHT) && isSymmetricMode()) {
			return BorderLayout.EAST;
		}

		return BorderLayout.WEST;
	}

	private String getScrollbarSide() {

		if ((ScreenUtilities.getViewerSide(this) == Side.LEFT) && isSymmetricMode()) {
			return BorderLayout.WEST;
		}

		return BorderLayout.EAST;
	}

	private boolean isSymmetricMode() {
		String symm = thisLorratecApplication.getProperties("symmetricToolbarForModalities").toLowerCase();
		// Because && binds tighter than ||, this is true in mammo mode, or when the study has a
		// modality that appears as a substring of the lower-cased "symmetricToolbarForModalities"
		// property; a property "MG;CR" with modality "CR" gives true.
		return ((getImageWindowParam().getMode() == ViewerMode.MAMMO) || ((getDicomStudy() != null) && (getDicomStudy().getModality() != null))
				&& (!symm.isEmpty()) && (symm.contains(getDicomStudy().getModality().toLowerCase())));

	}

	@Override
	protected void buildStatusBar() {
		super .buildStatusBar();

		final GridBagConstraints c = new GridBagConstraints();
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		// gridx starts at the number of components already in infoPanel and each addition
		// increments it first, so the new cells follow the base's cells; with 4 base components
		// the first new one goes to column 5.
		c.gridx = infoPanel.getComponentCount();
		c.insets = new Insets(1, 3, 1, 3);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.01;
		createStatusBarButtons(c);

		// Icons after the buttons get zero insets.
		c.insets = new Insets(0, 0, 0, 0);

		c.gridx++;
		infoPanel.add(new NotesStatusBarIcon(this), c);
		c.gridx++;
		infoPanel.add(new MessagesStatusBarIcon(this), c);
		// Measure tracker actions are optional; a null or empty list adds nothing.
		List<Action> mfuActions = MeasureTrackerClientUtilities.getViewerStatusActions(this);
		if ((mfuActions != null) && (!mfuActions.isEmpty())) {
			for (Action act : mfuActions) {
				c.gridx++;
				infoPanel.add(new StatusBarIcon(this, act));
			}
		}

		// The measure management icon appears only when the study statuses contain "[MEASR]".
		if (getDicomStudy().getStatuses().contains("[MEASR]")) {
			c.gridx++;
			infoPanel.add(new StatusBarIcon(this, new LoadMeasureManagementAction(this)));
		}
		
		c.gridx++;
		infoPanel.add(new ReportStatusStatusBarIcon(this), c);
		
		c.gridx++;
		infoPanel.add(new PreviewFrameStatusBarIcon(this), c);
	}

	/**
	 * createTadButtons fills the list and also places each button in infoPanel; the silent history
	 * search button is appended after them when one is built.
	 */
	private void createStatusBarButtons(GridBagConstraints c) {

		// Size limits applied to every application-domain button: 50 to 150 pixels wide, 20 high.
		final Dimension maxDimension = new Dimension(150, 20);
		final Dimension minDimension = new Dimension(50, 20);

		final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		createTadButtons(c, maxDimension, minDimension, buttons);
		final AbstractButton history = buildSilentSearchForHistoryInfoButton();
		if (history != null) {
			c.gridx++;
			infoPanel.add(history, c);
		}

	}

	/**
	 * Adds the text-and-display scope buttons and the comparison button to
	 * the status bar.
	 */
	private void createTadButtons(GridBagConstraints c, final Dimension maxDimension, final Dimension minDimension, final List<AbstractButton> buttons) {
		// Each radio button below shares its action's button model, so selecting a button selects
		// the action and the reverse; a missing action simply leaves out its button.
		Action slice = actions.getAction("TADSliceOnly");
		@SuppressWarnings("serial")
		class TadButton extends ImageSliceViewer.NonFocusRadioButton {
			TadButton(String text) {
				super(text);
			}

			/**
			 * Puts the tooltip just above the button: the y offset is minus the preferred height
			 * of a throwaway JToolTip with the same text, so a 20-pixel tooltip appears at y =
			 * -20.
			 */
			@Override
			public Point getToolTipLocation(MouseEvent e) {
				JToolTip tip = new JToolTip();
				tip.setTipText(getToolTipText());
				return new Point(0, -tip.getUI().getPreferredSize(tip).height);
			}
		}

		/** "Text And Display : Apply to current slice only" action. */
		if (slice != null) {
			final JRadioButton tadCurrent = new TadButton(Language.translate("1!"));
			tadCurrent.setModel(slice.getButtonModel());
			tadCurrent.setToolTipText(Language.translate("Apply tools to current slice"));
			buttons.add(tadCurrent);
		}

		Action sel = actions.getAction("TADSelectedOnly");
		/** "Text And Display : apply to selected slices only" action. */
		if (sel != null) {
			final JRadioButton tadSelected = new TadButton(Language.translate("Sel"));
			tadSelected.setModel(sel.getButtonModel());
			tadSelected.setToolTipText(Language.translate("Apply tools to the selected slices"));
			buttons.add(tadSelected);
		}
		Action all = actions.getAction("TADAllSlices");
		/** "Text And Display : apply to all slices" action. */
		if (all != null) {
			final JRadioButton tadSlices = new TadButton(Language.translate("All"));
			tadSlices.setModel(all.getButtonModel());
			tadSlices.setToolTipText(Language.translate("Apply tools to all slices"));
			// The "All" button is created but hidden; its action still drives the comparison
			// toggle below.
			tadSlices.setVisible(false);
			buttons.add(tadSlices);
		}
		// The comparison toggle needs both the comparison action and the all-slices action; if
		// either is missing it is left out.
		Action linked1 = getComparisonButtonAction();
		Action linked2 = all;
		if (linked1!=null && linked2 != null) {
			buttons.add(new ImageSliceViewerComparisonStatusBarButton(this, linked1, linked2).getToggleButton());
		}

		for (AbstractButton button : buttons) {
			button.setMaximumSize(maxDimension);
			button.setMinimumSize(minDimension);
			button.setFont(new Font("Dialog", Font.PLAIN, 10));
			LorratecSwingUtilities.disableFocus(button);
			c.gridx++;
			infoPanel.add(button, c);
		}
	}

    /** Initialises the internal menu system.
     */
    protected void menuConstructor() {

        // Menus are created empty in a fixed order here; updateMenus fills them through getMenu.
        setJMenuBar(mainMenuBar);
        // Menu bar visibility follows the parameters.
        mainMenuBar.setVisible(getImageWindowParam().getMenuDisplayed());
        if (LookAndFeelManager.getInstance().getLookAndFeel() != null) {
            LookAndFeelManager.getInstance().getLookAndFeel().customizeMenuBar(this, mainMenuBar);
        }

        final JMenu fileMenu = new JMenu(Language.translate("File"));
        mainMenuBar.add(fileMenu);
        adaptMenuFontSize(fileMenu);

        final JMenu displayMenu = new JMenu(Language.translate("Display"));
        mainMenuBar.add(displayMenu);
        adaptMenuFontSize(displayMenu);

        final JMenu editMenu = new JMenu(Language.translate("Edit"));
        mainMenuBar.add(editMenu);
        adaptMenuFontSize(editMenu);

        final JMenu toolsMenu = new JMenu(Language.translate("Tools"));
        mainMenuBar.add(toolsMenu);
        adaptMenuFontSize(toolsMenu);

        final JMenu imageProcessingMenu = new JMenu(Language.translate("Image Processing"));
        mainMenuBar.add(imageProcessingMenu);
        adaptMenuFontSize(imageProcessingMenu);

        // The Layers menu is created only when tmr.isTmrLite() and isCurrentInstanceTMD() are both
        // false.
        if (!tmr.isTmrLite() && !thisLorratecApplication.isCurrentInstanceTMD()) {
            final JMenu layers = new JMenu(Language.translate("Layers"));
            mainMenuBar.add(layers);
            adaptMenuFontSize(layers);
        }

        final JMenu windowMenu = new WindowMenu(this);
        windowMenu.setText(Language.translate("Window"));
        mainMenuBar.add(windowMenu);
        adaptMenuFontSize(windowMenu);

        JMenu optionsMenu = null;
        // No Options menu on a read-only file system.
        if (!thisLorratecApplication.isReadOnlyFileSystem()) {
            optionsMenu = new JMenu(Language.translate("Options"));
            mainMenuBar.add(optionsMenu);
            adaptMenuFontSize(optionsMenu);
        }

        final JMenu help = new JMenu(Language.translate("Help"));
        mainMenuBar.add(help);
        adaptMenuFontSize(help);
        // Fills the empty menus; an Options menu that ends up with no items is then removed from
        // the bar.
        updateMenus();

        if ((optionsMenu != null) && (optionsMenu.getItemCount() <= 0)) {
            mainMenuBar.remove(optionsMenu);
        }
        LorratecSwingUtilities.addMacMenuListener(this);
    }

    /**
     * Reconstruct the menus of the current window frame.
     */
    @Override
    public void updateMenus() {
        // Rebuilds every existing menu from scratch: each menu found is emptied and refilled with
        // actions by id, then redundant separators are removed. Returns early when the bar is
        // null, as after cleanMemory, or still has no menus.
        if (mainMenuBar == null || (mainMenuBar.getMenuCount() == 0)) {
            return;
        }
        JMenu fileMenu = getMenu("File");
        if (fileMenu != null) {
            fileMenu.removeAll();
            // A single semicolon-separated id string drives the whole File menu.
            String fileMenuActions = "FileSave;-;SaveLayers;FileExportAs;Restore;-;Print;PrintAll;PrintPreview;DicomPrint;" + "-;CopyImageToClipboard;Filmer;ShowFilmerAction;Publish;DicomSend;ChangeDemographics;-;" + "AddLabel;RemoveLabel;-;showNotesWindow;showMessagesWindow;StartReport;ExitAndReport;" + "fullreport;ExitAllDocs;ExitAll;Exit";
            actions.addActionsToMenu(fileMenu, fileMenuActions);
        }
        JMenu displayMenu = getMenu("Display");
        if (displayMenu != null) {
            displayMenu.removeAll();
            addActionMenuItem(displayMenu, "NewViewer");
            addActionMenuItem(displayMenu, "NewOrthoViewer");
            addActionMenuItem(displayMenu, "NewOrthoViewerMenu");
            // The cine viewer entry is left out for special dynamic viewer types.
            if (!getImageWindowParam().isSpecialDynamicViewerType()) {
                addActionMenuItem(displayMenu, "NewCineViewer");
            }

            addActionMenuItem(displayMenu, "CloneViewerButCB");
            addActionMenuItem(displayMenu, "ShowLastPreviewer");
            addActionMenuItem(displayMenu, "ArrangeViewers");
            addActionMenuItem(displayMenu, "ExchangeViewersPosition");
            addActionMenuItemAndSeparator(displayMenu, "SetNbViewersPerScreen");

            addActionMenuItemAndSeparator(displayMenu, "ReferenceLinesEverywhere");

            addActionMenuItemAndSeparator(displayMenu, "ChangeMatrix");
            addActionMenuItemAndSeparator(displayMenu, "DisplayMacro");
            addActionMenuItem(displayMenu, "RealSizeLeft");
            addActionMenuItem(displayMenu, "RecalibrateRealSize");
            addActionMenuItem(displayMenu, "Zoom100");
            displayMenu.addSeparator();
            addActionMenuItemAndSeparator(displayMenu, "RisInfo");
            addActionMenuItem(displayMenu, "Comparison");
            addActionMenuItem(displayMenu, "PromoteComparisonAlgorithmAction");
            addActionMenuItem(displayMenu, "FreezeOffset");
            addActionMenuItem(displayMenu, "CompareWithHistory");
            addActionMenuItem(displayMenu, "selectHistoryExam");
            addActionMenuItem(displayMenu, "selectHistorySerie");
            // The zero- and one-click comparison switches are left out when tmr.isTmrGP() is true.
            if (!tmr.isTmrGP()) {
                addActionMenuItem(displayMenu, "ZeroClickCompareSwitch");
                addActionMenuItem(displayMenu, "OneClickCompareSwitch");
            }
            displayMenu.addSeparator();
            addActionMenuItem(displayMenu, "DisplayOptions");
            displayMenu.addSeparator();
            addActionMenuItem(displayMenu, "ShowReferenceGrid");
            addActionMenuItem(displayMenu, "EditReferenceGridPreferences");
        }

        JMenu editMenu = getMenu("Edit");
        if (editMenu != null) {
            editMenu.removeAll();

            JMenu subEditATDMenu = new JMenu(Language.translate("Tools Application Domain") + " ...");
            editMenu.add(subEditATDMenu);
            addActionMenuItem(subEditATDMenu, "TADSliceOnly");
            addActionMenuItem(subEditATDMenu, "TADSelectedOnly");
            addActionMenuItem(subEditATDMenu, "TADAllSlices");
            // The comparison action is resolved at call time, so its id follows the current
            // comparison button.
            addActionMenuItem(subEditATDMenu, getComparisonButtonAction().getId());

            editMenu.addSeparator();
            // A separator is added only when at least one of the two colour entries was actually
            // added, detected by comparing item counts before and after.
            int menuItems = editMenu.getItemCount();
            addActionMenuItem(editMenu, "EditColorLookup");
            addActionMenuItem(editMenu, "EditCBPresets");
            if (editMenu.getItemCount() > menuItems) {
                editMenu.addSeparator();
            }
            addActionMenuItem(editMenu, "SelectAll");
            addActionMenuItem(editMenu, "SelectMargins");
            addActionMenuItem(editMenu, "ClearSelection");
            addActionMenuItem(editMenu, "InvertSelection");

            // The separator before DeleteUnselected appears only when that action is valid.
            if (isValidActionMenuItem("DeleteUnselected")) {
                editMenu.addSeparator();
            }
            addActionMenuItem(editMenu, "DeleteUnselected");
        }

        JMenu toolsMenu = getMenu("Tools");
        if (toolsMenu != null) {
            toolsMenu.removeAll();
            addActionMenuItem(toolsMenu, "DrawingGroup");
            addActionMenuItemAndSeparator(toolsMenu, "TrackingDiagramActionsGroup");
            addActionMenuItem(toolsMenu, "DistanceMeasureLeft");
            addActionMenuItem(toolsMenu, "saxGroup");
            addActionMenuItem(toolsMenu, "AngleMeasureLeft");
            addActionMenuItem(toolsMenu, "AngleBetweenLinesLeft");
            addActionMenuItem(toolsMenu, "CobbAngleLeft");
            addActionMenuItem(toolsMenu, "CobbAngleBetweenSlicesLeft");
            addActionMenuItem(toolsMenu, "RatioBetweenExistingDistancesLeft");
            addActionMenuItem(toolsMenu, "RatioBetweenDistancesLeft");
            addActionMenuItem(toolsMenu, "SurfaceRatioLeft");
            addActionMenuItem(toolsMenu, "HeightMeasureLeft");
            addActionMenuItem(toolsMenu, "HoundsFieldDensityLeft");
            addActionMenuItem(toolsMenu, "ROIGroup");
            addActionMenuItem(toolsMenu, "RTGroup");
            addActionMenuItem(toolsMenu, "MeasureSphereSUVLeft");
            addActionMenuItem(toolsMenu, "ComplexMeasureGroup");
            addActionMenuItem(toolsMenu, "EchoGroup");
            addActionMenuItem(toolsMenu, "VolumeComputationStartLeft");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "ReferenceGridLeft");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "CalibrationGroup");
            toolsMenu.addSeparator();
            addActionMenuItem(toolsMenu, "ToolsBurn");
            addActionMenuItem(toolsMenu, "LoadMeasureManagement");
            addActionMenuItem(toolsMenu, "ShowHideMeasuresAction");
            // Measure tracker actions are appended by id after the fixed tool entries.
            List<Action> measureTrackerActions = MeasureTrackerClientUtilities.getViewerActions(this);
            for (Action measureTrackerAction : measureTrackerActions) {
                addActionMenuItem(toolsMenu, measureTrackerAction.getId());
            }
        }

        JMenu imageProcessingMenu = getMenu("Image Processing");
        if (imageProcessingMenu != null) {
            imageProcessingMenu.removeAll();
            addActionMenuItem(imageProcessingMenu, "ClockRotation");
            addActionMenuItem(imageProcessingMenu, "AntiClockRotation");
            addActionMenuItem(imageProcessingMenu, "HorizFlip");
            // The separator after the flips is added only when VertFlip produced a menu item.
            if (addActionMenuItem(imageProcessingMenu, "VertFlip") != null) {
                imageProcessingMenu.addSeparator();
            }
            addActionMenuItem(imageProcessingMenu, "InvertImageStack");
            addActionMenuItem(imageProcessingMenu, "SwitchIndexLeft");
            imageProcessingMenu.addSeparator();

            addActionMenuItem(imageProcessingMenu, "InvertColors");
            addActionMenuItem(imageProcessingMenu, "AutoContrast");
            addActionMenuItem(imageProcessingMenu, "AutoContrastWholeSeries");
            addActionMenuItem(imageProcessingMenu, "AutoContrastAreaLeft");
            addActionMenuItem(imageProcessingMenu, "ConvertToGray");
            addActionMenuItem(imageProcessingMenu, "Filtering");
            // The separator before the voxel entries depends on tmr.isTmrHE().
            if (tmr.isTmrHE()) {
                imageProcessingMenu.addSeparator();
            }
            addActionMenuItem(imageProcessingMenu, "CubicVoxels");
            addActionMenuItem(imageProcessingMenu, "AutoCubicVoxels");
            addActionMenuItem(imageProcessingMenu, "CoroSagitInterpol");
            addActionMenuItem(imageProcessingMenu, "MPRFreeAngleLeft");
            addActionMenuItemAndSeparator(imageProcessingMenu, "MPRFreeAngleReslicingLeft");

            addActionMenuItem(imageProcessingMenu, "MPRMaxProjection");
            addActionMenuItem(imageProcessingMenu, "MPRReslicing");
            addActionMenuItem(imageProcessingMenu, "MPRRotation");
            addActionMenuItem(imageProcessingMenu, "MPRRotationAxisLeft");
            // The Histogram entry appears only with the "prototype" property.
            if (thisLorratecApplication.getBooleanProperty("prototype", false)) {
                addActionMenuItem(imageProcessingMenu, "Histogram");
            }
            imageProcessingMenu.addSeparator();
            addActionMenuItem(imageProcessingMenu, "StartStitching");
        }
        JMenu layers = getMenu("Layers");
        if (layers != null) {
            layers.removeAll();
            // One entry per layer category, using each category's action name.
            for (StudyLayerList.LayerCategory lc : StudyLayerList.LayerCategory.values()) {
                addActionMenuItem(layers, lc.getActionName());
            }
            layers.addSeparator();
            addActionMenuItem(layers, "ManageLayers");
            addActionMenuItem(layers, "AddLayersFrom");
        }
        JMenu measurements = getMenu("Measures");
        addActionMenuItem(measurements, "NewMeasurementsLayer");
        addActionMenuItem(measurements, "ManageMeasurementsLayers");
        JMenu windows = getMenu("Window");
        if (windows != null) {
            windows.removeAll();
            addActionMenuItem(windows, "FreezeWorkspace");
            addActionMenuItemAndSeparator(windows, "FreezeWorkspaceReset");
            addActionMenuItem(windows, "DisplayMainBrowser");

            addActionMenuItem(windows, "ShareThisViewer");
            addActionMenuItem(windows, "ViewerToFrontAction");
            addActionMenuItem(windows, "ViewerMinimizeAction");
        }
        JMenu optionsMenu = getMenu("Options");
        if (optionsMenu != null) {
            optionsMenu.removeAll();
            addActionMenuItem(optionsMenu, "ChangeDisplayOptions");
            addActionMenuItem(optionsMenu, "EditDisplay");
            addActionMenuItem(optionsMenu, "ConfigureToolbars");
            addActionMenuItem(optionsMenu, "ConfigurePopupMenu");
            addActionMenuItem(optionsMenu, "modifyshortcuts");
            addActionMenuItem(optionsMenu, "ManageFullReportTemplates");
        }
        JMenu helpMenu = getMenu("Help");
        if (helpMenu != null) {
            helpMenu.removeAll();
            addActionMenuItemAndSeparator(helpMenu, "DicomInfo");
            addActionMenuItem(helpMenu, "HelpShortcuts");
            addActionMenuItem(helpMenu, "HelpAbout");

            // Support desk items
            JMenu helpDesk = new JMenu(Language.translate("Help desk"));
            // The help desk submenu is attached only when its entry was added.
            if (addActionMenuItem(helpDesk, "SendSystemInformation") != null) {
                helpMenu.add(helpDesk);
            }
            addActionMenuItem(helpMenu, "HelpShortcutInternal");
            HelpAction.addOnlineHelpMenuItems(helpMenu);
        }
        // Runs last, after every conditional item is in place.
        LorratecSwingUtilities.removeUselessMenuSeparators(this.getJMenuBar());
    }

    /** Initialises the internal toolbar system.
     */
    private void toolbarConstructor(ImageWindowParam iwp) {
        // create & configure the toolsbar
        mainToolbar = new MainToolbar(this);
        // One row and any number of columns, so the wrapped toolbar fills the panel.
        toolbarsPanel.setLayout(new GridLayout(1, 0));
        // Added on the side chosen by getToolbarSide.
        getContentPane().add(getToolbarSide(), toolbarsPanel);
        toolbarsPanel.add(new JToolBarWrapper(mainToolbar));
        // Hidden when the single toolbar is enabled
        toolbarsPanel.setVisible(
                getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance()
                .isSingleToolbarEnable());
    }

    /**
     * Maps the scroll bar onto slice indices: value is the first displayed slice, extent the
     * number of cells, maximum the larger of the displayable count and first+cells. A 2x3 grid, 40
     * displayable slices and first 12 give extent 6 and maximum 40, so the value ranges 0..34; a
     * block step scrolls 6, a unit step one row of 2.
     */
    private void updateTheViewForParametersForScrollBar() {
        int total = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
        int numberOfFirstSlice = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
        // The minimum is 0 unless the first slice is negative, in which case the range is extended
        // down to include it.
        mainScrollBar.setValues(numberOfFirstSlice, total, Math.min(0, numberOfFirstSlice), Math.max(
                getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()),
                numberOfFirstSlice + total));
        mainScrollBar.setVisibleAmount(total);
        mainScrollBar.setBlockIncrement(total);
        mainScrollBar.setUnitIncrement(getImageWindowParam().getMatrixDimension().width);
    }

    /**
     * isFocusTraversable returns false so focus traversal skips this box.
     */
    public static class NonFocusCheckBox extends JCheckBox {
        public NonFocusCheckBox(String t) {
            super(t);
        }

        public boolean isFocusTraversable() {
            return false;
        }
    }

    public static class NonFocusComboBox extends JComboBox {
        public NonFocusComboBox(ComboBoxModel aModel) {
            super(aModel);
        }

        public boolean isFocusTraversable() {
            return false;
        }
    }

    /** Cycles the tool application domain 0 -> 1 -> 2 -> 3 -> 0. */
    public void toggleApplicationDomain() {
        int next;
        // Any value other than 0, 1 or 2, including 3, goes back to 0; setApplicationDomain may
        // then force a 1x1 grid when linked volumes disagree on slice gap.
        switch (toolApplicationDomain) {
            case 0:
                next = 1;
                break;
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            default:
                next = 0;
        }
        setApplicationDomain(next);
    }

    /**
     * For every cell showing an image, turns off label display in the window parameters and
     * repaints that cell.
     */
    protected void transitionBetweenTools() {
        if (myImageSlices != null) {
            for (int i = 0; i < myImageSlices.length; i++) {
                if (myImageSlices[i] != null) {
                    dicomImage mySlice = myImageSlices[i].getDicomImage();
                    if (mySlice != null) {
                        getImageWindowParam().setLabelsDisplayed(false);

                        myImageSlices[i].repaint();
                    }
                }
            }
        }
    }

    private void showToolbarAndMenu(boolean b) {
        // invalidate and validate bracket the visibility changes so the layout is recomputed
        // afterwards.
        invalidate();
        toolbarsPanel.setVisible(b && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
        mainMenuBar.setVisible(b);
        validate();
    }

    /**
     * Saves into the configured document path; with no path it shows an error and returns false
     * without queuing anything.
     */
    public boolean doFileSave() {
        String path = thisLorratecApplication.getMyDocPath();
        if (path == null) {
            LorratecDialog.dialog(Language.translate("Error"),
                    Language.translate("Impossible to save the document(s)") + "\n" + Language.translate(
                            "No local directory is specified"), Language.translate("OK"), null,
                    thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            return false;
        }
        return fileSaveInPath(path);
    }

    /**
     * The file dialog is shown and only its directory is used afterwards. A reported directory is
     * remembered even when no file is chosen; with no file the method returns true without saving.
     */
    public boolean doFileSaveAs() {

        FileDialog saveAsFileChooser = new FileDialog(this);

        if (lastExportPath != null) {
            saveAsFileChooser.setDirectory(lastExportPath);
        }
        saveAsFileChooser.setMode(java.awt.FileDialog.SAVE);
        // The placeholder file name asks the user to pick a location rather than a file.
        saveAsFileChooser.setFile("[" + Language.translate("Export path") + "]");
        saveAsFileChooser.setTitle(Language.translate("Select export path"));
        saveAsFileChooser.show();
        String directoryName = saveAsFileChooser.getDirectory();
        if (directoryName != null) {
            lastExportPath = directoryName;
        }

        if (saveAsFileChooser.getFile() != null) {
            return fileSaveInPath(directoryName);
        }
        return true;
    }

    /**
     * Asks whether to save, unless tmr.isTmrGP() is true, then on Yes assigns identifiers and
     * regenerates numbers and UIDs, and finally queues command 6 so the window thread writes to
     * disk. Cancel or a negative dialog result only clears the info line.
     */
    public boolean fileSaveInPath(String path) {
        setInfoLine(Language.translate("Saving document"));
        dm theDm = (dm) getDicomStudy().getDmRef();

        // Starts as NO_OPTION, so when no dialog is shown the save is queued directly and the
        // identity step is skipped.
        int result = JOptionPane.NO_OPTION;
        if (!tmr.isTmrGP()) {
            result = LorratecDialog.dialog(Language.translate("Save document"),
                    Language.translate("Do you want to save this document ?"), Language.translate("Yes"),
                    Language.translate("No"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION);
        }
        if (result != JOptionPane.CANCEL_OPTION && result >= 0) {
            if (result == JOptionPane.YES_OPTION) {
                Patient patient = getDicomStudy().getPatient();
                // With patient, name, primary identifier, exam index and modality all present,
                // changeID runs directly; otherwise the demographics dialog runs first, and
                // changeID is called only when changeDemographic returns null.
                if (patient != null && patient.getName() != null && !patient.getName().isEmpty() && !StringUtils.isEmpty(
                        patient.getPrimaryIdentifierValue()) && getDicomStudy().getExamIndex() != null && getDicomStudy().getModality() != null) {
                    // if patient, name, patient primary id, exam index and modality have been filled
                    theDm.changeID(true);
                } else if (theDm.changeDemographic(this) == null) // otherwise the demographics are asked for
                {
                    theDm.changeID(true);
                }
                updateIcon(getDicomStudy());
                // New numbers and UIDs are generated while keeping the current study instance UID.
                getDicomStudy().createDicomNumbersAndUids(getDicomStudy().getStudyInstanceUID());

                // Displayed object layers are exported only when the "linkPermission" property is
                // false.
                if (!thisLorratecApplication.getBooleanProperty("linkPermission", false)) {
                    try {
                        getStudyLayers().exportDisplayedObjectLayers("", "");
                    } catch (IOException e) {
                    }
                }
                getDicomStudy().generateUserCreatedLinks(true);
            }
            // The vector layout must match case 6 in run(): element 0 the study's getDmRef()
            // object, 1 the path, 2 the force flag, 3 the save-links flag. The disk write is
            // queued so it happens on the window thread.
            Vector param = new Vector();
            param.addElement(theDm);
            param.addElement(path);
            param.addElement(Boolean.TRUE);
            param.addElement(Boolean.TRUE);
            addACommand(6, param, 5);
            return true;
        }
        setInfoLine("");
        return true;
    }

    /**
     * Check if some objects are selected, and if not, ask the user as what he/she wants to do.
     * @return boolean true if all conditions are ok; false otherwise.
     */
    public boolean checkUserSelection() {
        // Uses all images of the window's study and the "select them all now" wording.
        return checkUserSelection(Language.translate("No slices are currently selected.") + "\n" + Language.translate(
                "Would you like to select them all now?"), getDicomImages());
    }

	/**
	 * Returns true at once if any image is selected. Otherwise a one-image list is selected
	 * without asking; for any other size the dialog asks, and only Cancel (result 1) returns
	 * false. An empty list shows the dialog and, after OK, selects nothing and returns true.
	 */
	private boolean checkUserSelection(String message, List<dicomImage> dicomImages) {
		for (dicomImage image : dicomImages) {
			if (image.isSelected()) {
				return true;
			}
		}
		// none selected
		if (dicomImages.size() != 1 && LorratecDialog.dialog(Language.translate("No slices selected"),
				message,
				Language.translate("OK"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION) == 1)
			return false;
		selectAll(dicomImages, true);
		return true;
	}

	private ExportManager.ExportSource getExportSource() {
		return ExportManager.ExportSource.BASE_IMAGES;
	}

	/**
	 * Ensures a selection, asks about overlays, builds the export study and opens the export
	 * manager; only a cancelled selection prompt returns false.
	 */
	public boolean doFileExportAs() {
		dicomStudy sourceStudy = getSourceStudyToExport(getExportSource());
		if (! checkUserSelection(Language.translate("No slices are currently selected.") + "\n"+ Language.translate("Would you like to save them all?"), sourceStudy.getData()))
			return false;

		exportOverlay = false;
		if ( !tmr.isTmrLite()) {
			if (sourceStudy != null) {
				// ask for each image with visible overlays until the user accepts
				for (dicomImage dicomImage : sourceStudy.getImages()) {
					// The overlay question is asked for each image with visible objects on its
					// current layer until the user answers Yes; answering No every time leaves
					// exportOverlay false. It is not asked when tmr.isTmrLite() is true.
					if ((dicomImage.getImageLayers().getCurrentLayerObjects() != null) && !dicomImage.getImageLayers().getCurrentLayerObjects().getVisibleObjects().isEmpty()
							&& LorratecDialog.dialog(Language.translate("Export with overlays ?"),
								Language.translate("Export the overlay drawn on the examination ?"),
								Language.translate("Yes"), Language.translate("No"), this, LorratecDialog.ICON_QUESTION) == 0) {
						exportOverlay = true;
						break;
					}
				}
			}
		}
		dicomStudy studyToExport = getDicomStudyToExport(sourceStudy);
		ExportManager em = new ExportManager(studyToExport, this, exportOverlay);
		em.show();
		return true;
	}

	/**
	 * The source argument is not used; the window's own study is returned.
	 */
	private dicomStudy getSourceStudyToExport(ExportManager.ExportSource source) {
		dicomStudy sourceStudy;
		sourceStudy = getDicomStudy();
		return sourceStudy;
	}

	@Override
	public dicomStudy getDicomStudyToExport() {
		// With no selected image, the whole study is selected first and then the export study is
		// built.
		dicomStudy sourceStudy = getSourceStudyToExport(getExportSource());
		boolean isThereASelection = false;
		Vector<dicomImage> dicomImages = sourceStudy.getImages();
		for (dicomImage image : dicomImages) {
			if (image.isSelected()) {
				isThereASelection = true;
			}
		}
		//si il ny a pas de selections, tout est choisit
		if (!isThereASelection) {
			sourceStudy.selectAll();
		}
		return getDicomStudyToExport(sourceStudy);
	}

	/**
	 * Copies the displayed manual post-processings back into each image's own slice parameters
	 * where positions match. When more than one study is displayed, each selected image is
	 * rendered with its display settings into a new image and a new study is built from those
	 * renders and the unselected originals.
	 */
	private dicomStudy getDicomStudyToExport(dicomStudy sourceStudy) {
		DisplayedStudy ds = null;
		// If several displayed studies refer to the same study object, the last one found is used.
		for (DisplayedStudy displayedStudy : getDisplayedStudies()) {
			if (displayedStudy.getDicomStudy() == sourceStudy) {
				ds = displayedStudy;
			}
		}
		dicomStudy toExport = sourceStudy;
		if (ds != null) {
			for(int i=0;i< sourceStudy.getData().size();i++) {
				DicomImageAndParamList dicomImageAndParams = ds.getDicomImageAndParams();
				// Copies only at positions where both lists hold the same image object, so a
				// shorter or reordered displayed list is skipped safely.
				if(i < dicomImageAndParams.size() && sourceStudy.getData().get(i) == dicomImageAndParams.get(i).getDicomImage()){
					sourceStudy.getData().get(i).getSliceParam().setManualPostProcessings(dicomImageAndParams.get(i).getParameters().getManualPostProcessings());
				}
			}
		}
		if (getDisplayedStudies().size() > 1) {
			//Generate a new dicomStudy for export
			toExport = new dicomStudy();
			toExport.setPatient(sourceStudy.getPatient());
			Vector<dicomImage> imagesToExport = sourceStudy.getImages();
			for (dicomImage di : imagesToExport ) {
				dicomImage image = di;
				if (di.isSelected()) {
					// The image zoom is reset before the snapshot, which is then rendered at
					// REAL_SIZE.
					di.resetZoom();
					DisplayedImage displayedImage = new DisplayedImage(di,new DisplayedImageParam(di.getSliceParam().copy()));
					ImageUtilities.SnapshotTarget target = ImageUtilities.SnapshotTarget.DICOM_IMAGE;
					ImageSlice slice = ImageUtilities.createImageSlice(
							this, getImageWindowParam(), null, displayedImage,
							PrintedImageSize.REAL_SIZE, false, -1, new FilmerObjectsProvider(di,this), null);
					BufferedImage colorImage = ImageUtilities.createSnapshot(slice,null,target.getImageType());
					image = ImageUtilities.createDicomImage(colorImage,
							di.getDicomHeader(),
							target,
							false);
					// The snapshot's pixel spacing is recomputed from the patient positions of its
					// top-left and bottom-right screen corners, as |difference| / pixel count;
					// corners 200 mm apart over 400 pixels give 0.5 mm. Skipped when the original
					// has no pixel spacing.
					Point2D.Float originalPixelSpacing = di.getDicomHeader().getPixelSpacing(0);
					if (originalPixelSpacing != null) {
						ImagePoint imagePoint1 = slice.computeImagePoint(new ScreenPoint(0.0,0.0));
						ImagePoint imagePoint2 = slice.computeImagePoint(new ScreenPoint(image.getWidth(),image.getHeight()));
						PatientPosition3D patientPosition1 = di.computePatientPosition(imagePoint1);
						PatientPosition3D patientPosition2 = di.computePatientPosition(imagePoint2);
						PatientPosition3D patientPositionDiff = patientPosition2.minus(patientPosition1);

						image.setPixelSpacing((float)Math.abs(patientPositionDiff.getX() / image.getWidth()),
								(float)Math.abs(patientPositionDiff.getY() / image.getHeight()), "mm");
					}
					//remove the patient position and image geometry attributes
					image.getDicomHeader().removeTLV(1593600);
					image.getDicomHeader().removeTLV(2097184);
					image.getDicomHeader().removeTLV(2097207);
					image.getDicomHeader().removeTLV(2097202);
					image.getDicomHeader().removeTLV(2101313);
				}
				// Unselected images are added unchanged with their selection flag; selected ones
				// are replaced by their rendered copies, also marked selected.
				image.setSelected(di.isSelected());
				toExport.addThisSliceToStudy(image);
			}
			// The new numbers and UIDs come from a header value of the first image, so the source
			// study needs at least one image here.
			toExport.createDicomNumbersAndUids((String) (imagesToExport.get(0).getDicomHeader().getTlvValue(2097165)));
		}
		return toExport;
	}

	/*****************************************************************************
	 * NEW VIEWER
	 *****************************************************************************/

	public boolean doDisplayNewViewer() {
		// Opens a new 2D viewer instance with no extra arguments.
		startNewInstance(ViewerType.VIEWER_2D, null, null);
		return true;
	}

	/*****************************************************************************
	 * VIEW MENU
	 *****************************************************************************/

	@Override
	public boolean doDisplayRefreshTheView() {
		redrawInside();
		return true;
	}

	/**
	 * Opens the real-size dialog on the first cell and returns false when there is no grid or no
	 * first cell; once setVisible returns, the last mouse tools are restored.
	 */
	public boolean doRecalibrateRealSize() {
		if (myImageSlices == null || myImageSlices.length < 1)
			return false;
		ImageSlice is = myImageSlices[0];
		if (is == null)
			return false;
		RealSizeDialog rsd = new RealSizeDialog(is, this);
		rsd.pack();
		rsd.setVisible(true);
		getMouseToolsManager().recoverLastTools();
		return true;
	}

	public boolean doDisplayContinuousDisplay() {
		if (!isContinuousDisplay()) {
			// Runs after the continuous flag was changed: when continuous display is now off,
			// synchro is set to the current first slice and frozen there.
			synchro.updateFromPixelZ(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()), false);
			// si affichage non continu alors mettre la derniere slice affichee
			// en position par defaut
			synchro.freezeSynchronizationPoint();
		}
		else {
			// When continuous display is on again, the view is redrawn and offsets are pushed to
			// the linked viewers.
			redrawInside();
			propagateOffsetAndChangings();
		}
		return true;
	}

	/**
	 * Finds the first and last selected indices and selects each index from the first up to the
	 * one before the last, the last being selected already; with nothing selected both stay -1 and
	 * the loop does not run.
	 */
	public boolean doEditSelectMargins() {
		int min = -1;
		int max = -1;
		for (int i = 0; i < getDicomStudy().data.size(); i++) {
			boolean selected = getDicomStudy().isSelected(i);

			if ((min == -1) & selected) {
				min = i;
			}
			if (selected) {
				max = i;
			}
		}
		for (int i = min; i < max; i++) {
			getDicomStudy().select(i, true);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	/**
	 * Counts the selected indices of the study and shows the count on the info line.
	 */
	private void displaySelectedSlices() {
		int selectedSlicesCount = 0;
		for (int i=0; i<getDicomStudy().data.size(); i++) {
			if (getDicomStudy().isSelected(i)) {
				selectedSlicesCount++;
			}
		}
		setInfoLine(selectedSlicesCount+" "+Language.translate("Selected slices"));
	}

	/**
	 * Inclusive and order-independent: (7, 3) selects indices 3 to 7.
	 */
	public void selectBetweenMargins(int first, int second){
		int min = Math.min(first, second);
		int max = Math.max(first, second);
		for (int i = min; i<=max; i++) {
			getDicomStudy().select(i, true);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
	}

	public boolean selectAll(boolean selected) {
		return selectAll(getDicomImages(), selected);
	}

	/**
	 * Applies the same flag to every image in the list, repaints and updates the selection count
	 * and actions.
	 */
	public boolean selectAll(List<dicomImage> dicomImages, boolean selected) {
		for (dicomImage image : dicomImages) {
			image.setSelected(selected);
		}
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doEditClearSelection() {
		getDicomStudy().clearSelection();
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doEditInvertSelection() {
		getDicomStudy().revertSelection();
		repaintMyDicomStudySlices();
		//Display number of selected slices
		selectionChanged(null);
		return true;
	}

	public boolean doToolsEditCalibrationMeasure() {
		dicomImage di;
		// Uses the image of the last clicked slice, or of the first cell when there is none; the
		// dialog starts from that image's X pixel spacing.
		if (getLastClickedImageSlice() != null)
			di = getLastClickedImageSlice().getDicomImage();
		else
			di = myImageSlices[0].getDicomImage();
		calibrationSpecification cs = new calibrationSpecification(this,
				di.getPixelSpacingX(),
				di);
		cs.pack();
		cs.setVisible(true);
		return true;
	}

	/*****************************************************************************
	 * TOOLS MENU
	 *****************************************************************************/

	public boolean doToolsBurnObjects() {
		return burnObjects();
	}

	/**
	 * Handle <b>burn</b> menu item.
	 */
	private boolean burnObjects() {
		// Cancel (result 1) aborts before anything is burned.
		if (LorratecDialog.dialog(Language.translate("Merging tools"),
				Language.translate("Are you sure that you want to merge these tools ?"),
				Language.translate("OK"), Language.translate("Cancel"), this, LorratecDialog.ICON_QUESTION) ==
				1)
			return false;

		MessageDisplayer md = new MessageDisplayer(this);
		md.show();
		md.setInfo(Language.translate("Burning tools"));
		// Each slice's objects are burned in turn while a progress message counts from "0 / total"
		// up to "total-1 / total".
		int total = getDicomStudy().getNbSlices();
		for (int i = 0; i < total; i++) {
			md.setInfo(Language.translate("Burning tools") + " ... " + i + " / " + total);
			burnObjectInDicomImage(getDicomStudy().data.get(i));
		}
		// Numbers and UIDs are regenerated, keeping the study instance UID, before the study is
		// redrawn.
		getDicomStudy().createDicomNumbersAndUids(getDicomStudy().getStudyInstanceUID());
		md.dispose();
		redrawMyDicomStudy();
		return true;
	}

	/**
	 * Handle <b>erase all</b> menu item.
	 * only the current StudyLayer is erased.
	 */
	@Override
	public boolean doToolsDeleteAllItems() {
		return deleteObjects();
	}

	/**
	 * Works on the current objects layer across every displayed study; an unmodifiable layer shows
	 * a notice and returns false. A missing layer returns false too.
	 */
	private boolean deleteObjects() {
		StudyLayer sl = getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
		if (sl == null)
			return false;
		if (!sl.isModifiable()) {
			StudyLayer.unmodifiableLayer(this);
			return false;
		}
		boolean allDeleted = true;
		for (DisplayedStudy study : getDisplayedStudies()) {
			Vector<dicomImage> images = study.getDicomStudy().getImages();
			for (int i=0; i<images.size(); i++) {
				dicomImage di = images.elementAt(i);
				if (di != null) {
					ImageLayerObjects ilo = (ImageLayerObjects) di.getImageLayers().getImageLayer(sl);
					if (ilo != null) {
						// deleteAllObjects is called before the && test, so deletion continues for
						// every image even after one image fails.
						allDeleted = ilo.deleteAllObjects() && allDeleted;
					}
				}
			}
		}
		// When some objects stayed, the user is told why in a dialog; the method still returns
		// true.
		if (! allDeleted) {
			LorratecDialog.infoDialog(this,
					Language.translate("Delete all new items"),
					Language.translate("Some objects were not deleted because")+"\n"
							+Language.translate("either they are already saved in the database")+"\n"
							+Language.translate("or they are used in a measure follow-up."));
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Some objects were not deleted.");
		}
		repaintMyDicomStudySlices();
		reevaluateConcernedViewersActions();
		return true;
	}

	@Override
	public void doImgProcAutoContrast(Rectangle area, boolean takeValuesFromWholeSeries) {
		// Whole-series windowing is used only when requested and the study has more than one
		// slice; otherwise windowing uses the given area, where null means every image in the
		// tools application domain.
		if (takeValuesFromWholeSeries && getDicomStudy().getNbSlices() > 1)
			betterWindowingWholeSeries();
		else
			betterWindowing(area);
	}

	/****************************************************************************
	 * IMAGE HANDLING METHODS
	 ****************************************************************************/

	/**
	 * @see ImageSlice
	 */
	public void createImageSlices() {
		// Rebuilds the grid from the matrix dimension: refresh the toolbar's matrix view and the
		// scroll bar, clear the panel, finish the old cells while remembering the current image,
		// create width*height new cells from the factory, then redraw and fire
		// ImageSlicesChangedEvent.
		if (mainToolbar != null)
			((MainToolbar)mainToolbar).updateTheViewForParametersForMatrix();
		
		updateTheViewForParametersForScrollBar();
		imageSliceContainerPanel.removeAll();
		int height = getImageWindowParam().getMatrixDimension().height;
		int width = getImageWindowParam().getMatrixDimension().width;
		imageSliceContainerPanel.setLayout(new GridLayout(height, width,1,1));
		// Black background for a single cell or mammo mode; otherwise the look-and-feel panel
		// colour shows through the 1-pixel gaps between cells.
		if ((getImageWindowParam().getMode() != ViewerMode.MAMMO) && ((height != 1) || (width != 1)))
			imageSliceContainerPanel.setBackground(UIManager.getColor("Panel.background"));
		else
			imageSliceContainerPanel.setBackground(Color.black);

		// delete the existing image slices
		cleanupImageSlices();

		// create the image slices
		int numberOfImageSlicesToCreate = width * height;
		myImageSlices = new ImageWindowSlice[numberOfImageSlicesToCreate];
		for (int sliceIndex = 0; sliceIndex < numberOfImageSlicesToCreate; sliceIndex++) {
			ImageWindowSlice imageSlice = createImageSlice(sliceIndex);
			// A null cell from the factory leaves a null entry and no component at that grid
			// position.
			if (imageSlice != null) {
				myImageSlices[sliceIndex] = imageSlice;
				imageSliceContainerPanel.add(myImageSlices[sliceIndex]);
			}
		}
		imageSliceContainerPanel.doLayout();
		imageSliceContainerPanel.repaint();

		redrawInside();
		eventProducer.fireEvent(new ImageSlicesChangedEvent(this));
	}

	protected void setBackgroundColor(int height, int width) {
		if ((height != 1) || (width != 1))
			imageSliceContainerPanel.setBackground(UIManager.getColor("Panel.background"));
	}

	/**
	 * sliceIndex is not used by this implementation.
	 */
	protected ImageWindowSlice createImageSlice(int sliceIndex) {
		return ImageWindowSliceFactory.getInstance().getImageWindowSlice(this);
	}

	/**
	 * If the last clicked slice is one of the old cells, its image number goes to
	 * nextOneToSetCurrent so redrawInside can restore it, and the reference is dropped; each old
	 * cell is then finished and cleared.
	 */
	private void cleanupImageSlices() {
		if (myImageSlices != null) {
			for (int sliceIndex = 0; sliceIndex < myImageSlices.length; sliceIndex++) {
				if (getLastClickedImageSlice() == myImageSlices[sliceIndex]) {
					if ((lastClickedImageSlice != null) && (lastClickedImageSlice.getDicomImage() != null)) {
						// we keep information to set as the current one thanks to synchronization
						nextOneToSetCurrent = lastClickedImageSlice.getDicomImage().number;
					}
					lastClickedImageSlice = null;
				}
				if (myImageSlices[sliceIndex] != null) {
					myImageSlices[sliceIndex].finish();
					myImageSlices[sliceIndex] = null;
				}
			}
			eventProducer.fireEvent(new ImageSlicesChangedEvent(this));
		}
	}

	/**
	 * Main thread for the window. Processes the queued commands
	 * until command 2 is received.
	 *
	 */
	@Override
	public void run() {
		// Consumes couples of (Integer command, Vector parameters): 3 prints the current page, 4
		// prints every page, 6 saves, other values do nothing; command 2 ends the loop once it has
		// been read, and the cine window is then closed.
		command = 0;
		couple commandLine = null;

		// With auto-show, polls every 10 ms until the frame is visible.
		if (autoShowImageWindow)
			while (!this.isVisible()) {
				try {
					Thread.sleep(10);
				}
				catch (Exception e) {
				}
			}

		while (command != 2) {
			try {
				// wait() releases the queue lock until finish or cleanMemory notify; both insert
				// command 2 at index 0 so it is read before pending commands.
				synchronized (commandQueue) {
					if (commandQueue.isEmpty()) {
						commandQueue.wait();
					}
					commandLine = (couple) commandQueue.get(0);
					commandQueue.remove(0);
				}
			}
			catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}

			command = ((Integer) commandLine.getFirst()).intValue();
			Vector param = (Vector) commandLine.getSecond();

			try {
				switch (command) {
					case 3:
						printCurrentWindow();
						break;
					case 4:
						printAllWindow();
						break;
					case 6:
						// Parameters are those built by fileSaveInPath: document, path, force flag
						// and save-links flag.
						if (param != null) {
							dm theDm = (dm) param.elementAt(0);
							String path = (String) param.elementAt(1);
							boolean force = (Boolean) param.elementAt(2);
							boolean saveLinks = (Boolean) param.elementAt(3);
							try {
								// When links are saved, linked elements are loaded and
								// user-created links regenerated before the write.
								if (saveLinks) {
									theDm.loadLinkedElements(false, true);
									theDm.generateUserCreatedLinks(false);
								}
								theDm.saveToDisk(path, force, saveLinks);
								setInfoLine(Language.translate("Document correctly saved"));
								BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
								// After a successful write, the reference browser rescans the path
								// when one exists.
								if (referenceBrowser != null)
									referenceBrowser.rebuildLocalDatabase(path);
							}
							catch (IOException e) {
								// Any IOException during the write is reported to the user as a
								// full disk.
								LorratecDialog.dialog(Language.translate("Disk full"),
										Language.translate("An error occured during a disk writing operation.")+"\n"
												+Language.translate("Your hard disk is probably full.")
												+Language.translate("Clean your disk and if you can't recover enough free space, lower the disk cache size."),
										Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
								setInfoLine(Language.translate("Disk full"));
							}
							theDm = null;
						}
						break;
				}
				firstTimeDraw = false;
			}
			catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		if (cineWindow != null) {
			cineWindow.forceFinish();
		}
	}

	/**
	 * Called for each decoded image. Out-of-range indices return false. Otherwise it initialises
	 * mammo parameters, applies the window parameters, converts indexed-colour rasters, fires
	 * ReplaceDicomImageEvent, counts the added resolutions, drives the progress model and
	 * refreshes the cells showing the image; the result tells whether cells were refreshed.
	 */
	@Override
	public boolean refresh(WindowSpy.RefreshInfo refreshInfo, int progress) {
		/* progress in percent yet loaded */
		boolean returnValue;
		int image = refreshInfo.getNextToRefresh();
		int nbRes = refreshInfo.getNbResAdded();
		if ((getDicomStudy() == null) || (getDicomStudy().data == null) || (image < 0)
				|| (image >= getDicomStudy().data.size())) {
			returnValue = false;
		}
		else {
			dicomImage di = getDicomStudy().data.get(image);
			DisplayedStudy baseDisplayedStudy = getBaseDisplayedStudy();
			setProgressState(progress, 2);
			returnValue = baseDisplayedStudy.initMammoParams(di);
			ImageWindowParam param = getImageWindowParam();
			// Missing parameters or image only turn refreshing off for this image; the conversion,
			// event and counting below still run.
			if (param != null && di != null)
				di.updateFromImageWindowParam(getImageWindowParam());
			else returnValue = false;
			// replace an indexed-colour image by a 3-byte BGR one
			BufferedImage originalImage = di.getPixelRaster().getImage();
			// An indexed-colour image is replaced by a 3-byte BGR copy before it is displayed.
			if (originalImage != null && originalImage.getColorModel() instanceof IndexColorModel) {
				BufferedImage bi = ImageUtilities.convertImage(originalImage, BufferedImage.TYPE_3BYTE_BGR);

				di.getPixelRaster().setImage(bi);
			}
			DicomImageAndParam displayedImage = baseDisplayedStudy.getDicomImageAndParams().get(image);
			displayedImage.getEventProducer().fireEvent(new ReplaceDicomImageEvent(displayedImage,displayedImage.getDicomImage(), di));
			numberOfImagesDecompressed += nbRes;
			//Only for the first image of a fusion or tomosynthesis study, create the progressbar
			boolean firstImage = (image == 0);
			// Fusion means uninitialised linked elements and a document name starting with
			// "fusion" in any case; tomo means mammo capability, a tomosynthesis context and no
			// progress model yet.
			boolean isFusion = !getDicomStudy().getLinkedElements().getAllUninitialisedElements().isEmpty() && getDicomStudy().getDmRef() != null &&
					getDicomStudy().getDmRef().getName().toLowerCase().startsWith("fusion");
			boolean isTomo = Capabilities.isMammo() && DicomUtilities.isTomoContext(getDicomStudy()) && progressGlassPane.getProgressModel() == null;
			// The progress model is created only for image 0, so later images just update it.
			if (firstImage && (isFusion || isTomo)) {
				DefaultProgressModel progressModel = new DefaultProgressModel();
				progressModel.setMinimum(0);
				progressModel.setMaximum(100);
				progressGlassPane.setProgressModel(progressModel);
				progressModel.setMessage(Language.translate("Decompressing images") + "...");
			}
			ProgressModel progressModel = progressGlassPane.getProgressModel();
			if (progressModel != null) {
				// A cancelled progress model triggers setState(1, 2); progress 100 stops the
				// model.
				if (progressModel.isCanceled()) {
					setState(1, 2);
				}
				progressModel.setValue(progress);
				if (progress == 100)
					progressModel.stop();
			}
			if (returnValue) {
				refreshImageSlice(image, displayedImage);
			}
		}
		return returnValue;
	}

    /**
     * Each cell whose slot maps to the refreshed image gets the new entry; the slot is looked up
     * with this viewer plus its propagation viewers as the viewer count. For image 0 with no
     * current slice that cell becomes current, which repaints it; other matches are repainted
     * directly.
     */
    protected void refreshImageSlice(int image, DicomImageAndParam di)
    {
        if (myImageSlices != null && myImageSlices.length > 0)
        {
            dicomImage im = di.getDicomImage();
            for (int i = 0; i < myImageSlices.length; i++)
            {
                ImageSlice is = myImageSlices[i];
                if (is != null)
                {
                    DicomImageAndParam params = getImageWindowParam().getImageAtSliceIndex(getBaseDisplayedStudy(), i, 1+getViewersForPropagation(false, true).size());
                    if (params != null)
                    {
                        if (params.getDicomImage() == im)
                        {
                            is.setDisplayedImage(di);
                            if (getLastClickedImageSlice() == null && image == 0)
                            {
                                setLastClickedImageSlice(is);
                            }
                            else
                            {
                                is.repaint();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Central entry point for scrolling: sets the first displayed slice, updates the scroll bar,
     * copies slice indexes to each propagation viewer and redraws it, redraws this window and
     * pushes the new Z to synchro and the linked viewers. Returns false with no effect when
     * neither the value nor the adjusting state changed.
     */
    public boolean updateFirstValue(int v, boolean isAdjusting)
    {
        // A false result from setNumberOfFirstSlice means the value is unchanged; a change of the
        // adjusting flag alone still goes through, so the end of a drag is propagated.
        if (!getImageWindowParam().setNumberOfFirstSlice(v))
        {
            if (getImageWindowParam().isAdjusting() == isAdjusting) { return false; }
        }
        getImageWindowParam().setAdjusting(isAdjusting);
        updateTheViewForParametersForScrollBar();
        for (ImageSliceViewer viewer : getViewersForPropagation(false, true))
        {
            final SliceIndex sliceIndexes = getImageWindowParam().getSliceIndexes();
            viewer.getImageWindowParam().setSliceIndexes(sliceIndexes);
            viewer.redrawInside();
        }
        redrawInside();
        synchro.updateFromPixelZ(v, isAdjusting);
        propagateSynchronization(null);
        return true;
    }

    /**
     * After a navigation drag on one cell, moves the grid so the first slice agrees with the image
     * that cell shows: diff = first + cellIndex - sliceNumber, and the new first is first - diff.
     * Cell 2 showing slice 17 with first 10 gives diff -5 and a new first of 15.
     */
    @Override
    public void handleEndNavigationTool(ImageSlice is)
    {
        int counter = -1;
        for (int i = 0; i < myImageSlices.length; i++)
        {
            if (myImageSlices[i] == is)
            {
                counter = i;
                break;
            }
        }
        // A slice that is not a cell of this grid is ignored.
        if (counter < 0) return;
        final int numberOfFirstSlice = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
        int sliceNumber = is.getSliceParam().getSliceNumber();
        int diff = numberOfFirstSlice + counter - sliceNumber;
        if (LOGGER.isDebugEnabled()) LOGGER.debug("ImageWindow.handleEndNavigationTool: IWP.get#Of1slice=" + numberOfFirstSlice + ", is.mySP.slice#=" + sliceNumber
                        + ", slice index on screen=" + (sliceNumber + 1) + ", diff=" + diff + ", decompFinished = " + isDecompressionFinished());
        updateFirstValue(numberOfFirstSlice - diff, false);
    }

    public void setSelectedOnly(boolean b)
    {
        // No-op when the mode does not change. Turning it on snapshots the study's selected images
        // and restarts at slice 0; turning it off stores an empty list.
        if (getImageWindowParam().isSelectedOnly() == b) return;
        getImageWindowParam().setSelectedOnly(b);
        if (getImageWindowParam().isSelectedOnly())
        {
            setSelectedDicomImages(getDicomStudy().getSelectedImages());
            getImageWindowParam().setNumberOfFirstSlice(0);
            redrawInside();
        }
        else
        {
            setSelectedDicomImages(new Vector<dicomImage>());
            redrawInside();
        }
    }

    /**
     * Re-initialises every image in this viewer's tools application domain from the window
     * parameters, then resets offsets and filtering on each cell and redraws.
     */
    @Override
    public void restoreThisViewer()
    {
        super.restoreThisViewer();
        LOGGER.info("M:IW.restoreThisViewer: " + getDicomStudy().getId());
        final Collection<DicomImageAndParam> imagesToUpdate = getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer();
        // The hub's global propagation flag is saved, turned off for the copy loop, and restored
        // in finally even if the loop throws.
        boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
        try
        {
            DisplayedParamApplicationPropagationHub.setPropagationActive(false);
            for (DicomImageAndParam dicomImageAndParam : imagesToUpdate)
            {
                dicomImageAndParam.getDicomImage().forceInitializeParam();
                dicomImageAndParam.getDicomImage().updateFromImageWindowParam(getImageWindowParam());
                dicomImageAndParam.getParameters().copyFrom(dicomImageAndParam.getDicomImage().getSliceParam());
            }
            updateLastAppliedCBPreset(getImageWindowParam().getCBPreset());
        }
        finally
        {
            DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
        }
        // Each cell recomputes its offsets and takes the window's filtering kernel name.
        final List<ImageSlice> imageSlices = getImageSlices();
        for (ImageSlice imageSlice : imageSlices)
        {
            imageSlice.setOffsets();
            imageSlice.getSliceParam().setFilteringKernelName(getImageWindowParam().getFilteringKernelName());
        }
        redrawInside();
        // In mammo mode, image heights are synchronised again and the hanging protocol composition
        // is reapplied when its partial view is initialised.
        if (getImageWindowParam() != null && getImageWindowParam().getMode() == ViewerMode.MAMMO)
        {
            MammoImageHeightSynchronization.getInstance().performOnViewers(true);
            HangingProtocolComposition composition = HangingProtocolComposition.getInstance();
            if (composition.isPartialViewInitialized()) composition.performOnViewers();
        }
    }

    @Override
    public void setLastClickedImageSlice(ImageSlice is)
    {
        // No-op for the slice that is already current. Otherwise the old slice is repainted, the
        // new one stored, reference lines updated and the new one repainted, so the argument must
        // be non-null here.
        if (super.getLastClickedImageSlice() == is) return;
        if (super.getLastClickedImageSlice() != null)
        {
            super.getLastClickedImageSlice().repaint();
        }
        super.setLastClickedImageSlice(is);
        RefLineManager.getInstance().updateReference(this);
        is.repaint();
    }

    @Override
    public ImageSlice getLastClickedImageSlice()
    {
        // forceLastClickedImageSlice runs before every read of the current slice.
        forceLastClickedImageSlice();
        return super.getLastClickedImageSlice();
    }

    private void betterWindowing(Rectangle area)
    {
        // With an area, only the image in the last clicked slice is windowed from that area. With
        // null, every image in the tools application domain of this and the linked viewers is
        // windowed. Either way the contrast and luminance computed into the image's slice
        // parameters are copied into its displayed parameters.
        if (area != null)
        {
            if (getLastClickedImageSlice() != null)
            {
                DisplayedImage image = getLastClickedImageSlice().getCurrentDisplayedImage();
                if (image != null)
                {
                    dicomImage dicomImage = image.getDicomImage();
                    dicomImage.betterContrast(area);
                    sliceParam dip = dicomImage.getSliceParam();
                    int C = dip.getContraste();
                    int W = dip.getLuminance();
                    image.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
                }
            }
        }
        else
        {
            final Collection<DicomImageAndParam> imagesToUpdate = getCurrentlyDisplayedImagesInToolsApplicationDomain();
            final int selectedTAD = getSelectedTAD();
            // The domain field is set to 0 during the loop and restored from the saved value in
            // finally.
            toolApplicationDomain = 0;
            try
            {
            for (DicomImageAndParam image : imagesToUpdate)
            {
                dicomImage dicomImage = image.getDicomImage();
                dicomImage.betterContrast(area);
                sliceParam sliceParamM = dicomImage.getSliceParam();
                int C = sliceParamM.getContraste();
                int W = sliceParamM.getLuminance();
                image.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(C, W));
            }
            }
            finally
            {
                toolApplicationDomain = selectedTAD;
            }
        }
    }

    /**
     * Union over this viewer and its propagation viewers, linked ones included only in
     * linked-viewer mode, of each ImageWindow's domain entries; being a set, an entry reached
     * through two viewers appears once.
     */
    private Collection<DicomImageAndParam> getCurrentlyDisplayedImagesInToolsApplicationDomain()
    {
        final int selectedTAD = getSelectedTAD();
        
        Set<DicomImageAndParam> result = new HashSet<DicomImageAndParam>();
        final List<ImageSliceViewer> viewersForPropagation = getViewersForPropagation(selectedTAD == TAD_LINKED_VIEWERS, true);
        final List<ImageSliceViewer> viewers = new ArrayList<ImageSliceViewer>(viewersForPropagation);
        viewers.add(this);
        for (ImageSliceViewer imageSliceViewer : viewers)
        {
            if (imageSliceViewer instanceof ImageWindow)
            {
                result.addAll(((ImageWindow) imageSliceViewer).getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer());
            }
        }
        return result;
    }

    private Collection<DicomImageAndParam> getCurrentlyDisplayedImagesInToolsApplicationDomainOfThisViewer()
    {
        final int selectedTAD = getSelectedTAD();

        Set<DicomImageAndParam> result = new HashSet<DicomImageAndParam>();

        // Slice-only returns the entries holding the last clicked slice's image; selected returns
        // entries at selected indices; all-slices or linked-viewers returns every entry; any other
        // domain returns none.
        ImageSlice slice = getLastClickedImageSlice();
        DisplayedImage currentDisplayedImage = null;
        if (selectedTAD == TAD_SLICE_ONLY && slice != null)
            currentDisplayedImage = slice.getCurrentDisplayedImage();
        final DisplayedStudy study = getCurrentDisplayedStudy();
        final DicomImageAndParamList displayedImages = study.getDicomImageAndParams();
        for (int i = 0; i<displayedImages.size(); i++) 
        {
            DicomImageAndParam displayedImage = displayedImages.get(i);
            if (selectedTAD == TAD_SLICE_ONLY)
            {
                if (displayedImage.getDicomImage() == currentDisplayedImage.getDicomImage() )
                    result.add(displayedImage);
            }
            else
            if (selectedTAD == TAD_SLICE_SELECTED)
            {
                if ( study.getDicomStudy().isSelected(i)) result.add(displayedImage);
            } 
            else
            if (selectedTAD == TAD_ALL_SLICES ||
                selectedTAD == TAD_LINKED_VIEWERS)
            {
                result.add(displayedImage);
            } 
        }
        return result;
    }
    
    private void betterWindowingWholeSeries()
    {
        int appli = getSelectedTAD();
        // Skipped in domain 0 when there is no current slice. Otherwise windowing is computed over
        // the whole study and each image's resulting contrast and luminance are copied into its
        // displayed parameters before the redraw.
        if (appli == 0 && getLastClickedImageSlice() == null) return;
        getCurrentDisplayedStudy().getDicomStudy().betterWindowing(null, null);
        for (DicomImageAndParam imageAndParam : getCurrentDisplayedStudy().getDicomImageAndParams())
        {
            sliceParam sliceParam = imageAndParam.getDicomImage().getSliceParam();
            imageAndParam.getParameters().setContrasteAndLuminance( new ContrasteAndLuminance(sliceParam.getContraste(), sliceParam.getLuminance()));
        }
        redrawMyDicomStudy();
    }

    /**
     * True as soon as one image with pixel data has a depth of 24.
     */
    public boolean containsColor()
    {
        boolean r = false;
        if (getDicomStudy() != null)
        {
            List<dicomImage> data = getDicomStudy().getData();
            for (dicomImage image : data)
            {
                if (getDicomStudy() == null) return r;
                if (image.getPixelRaster() != null)
                {
                    if (image.getDepth() == 24)
                    {
                        r = true;
                        break;
                    }
                }
            }
        }
        return r;
    }

    /**
     * Warns and returns false when nothing is in colour; Cancel (result 1) returns false;
     * otherwise the study's colour slices are converted for display.
     */
    public boolean convertTo8Bits()
    {
        if (!containsColor())
        {
            LorratecDialog.dialog(Language.translate("Convert to gray scale"), Language
                            .translate("There is no colored slices to convert in this element."), Language
                            .translate("OK"), null, this, LorratecDialog.ICON_WARNING);
            return false;
        }
        if (LorratecDialog
                        .dialog(
                                        Language.translate("Convert to gray scale"),
                                        Language
                                                        .translate("Convert all the colored slices included in this element to gray scale ?"),
                                        Language.translate("OK"), Language.translate("Cancel"), this,
                                        LorratecDialog.ICON_QUESTION) == 1)
        {
            return false;
        }

        getDicomStudy().convertColorTo8Bits_display();

        return true;
    }

    @Override
    public void doMaximizeOnOneScreen()
    {
        // Clears the already-displayed flag, turns on maximal space use and reapplies the
        // parameters.
        getImageWindowParam().setAlreadyDisplay(false);
        getImageWindowParam().setMaximalSpaceUse(true);
        updateFromImageWindowParam();
    }

    @Override
    public void updateFromImageWindowParam()
    {
        // Applies the current parameters without updating the images.
        updateFromImageWindowParam(getImageWindowParam(), false);
    }

    @Override
    public void updateFromImageWindowParam(ImageWindowParam iwp, boolean updateSlices)
    {
        // Passes null as the previous dimension, so the current matrix becomes the reference for
        // detecting a size change.
        updateInnerFromImageWindowParam(iwp, null, updateSlices, true);
    }

    @Override
    public void updateFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp)
    {
        updateInnerFromImageWindowParam(ds, iwp);
    }

    @Override
    public void updateCurrentFromImageWindowParam(ImageWindowParam iwp)
    {
        // Same as above, but the images are updated too.
        updateInnerFromImageWindowParam(iwp, null, true, true);
    }

    @Override
    public void setJMenuBar(JMenuBar menubar)
    {
        // Setting the same bar again is skipped; forceFinish passes null to detach the bar.
        if (getJMenuBar() == menubar) return;
        super.setJMenuBar(menubar);
    }

    private String getElementId(boolean last)
    {
        String id = getDicomStudy().getId();
        // For a study with joined documents, the id of the first or last element of the last
        // joined document replaces the study's own id. The next-navigation methods pass true (last
        // element) and the previous-navigation methods false (first element).
        if (getDicomStudy().joinedDocuments != null && !getDicomStudy().joinedDocuments.isEmpty())
        { // take the elements of the last joined document
            final Vector elmms = getDicomStudy().joinedDocuments
                            .get(getDicomStudy().joinedDocuments.size() - 1).getElementsVector();
            if (last)
                id = ((ElMM) (elmms.lastElement())).getId();
            else
                id = ((ElMM) (elmms.firstElement())).getId();
        }
        return id;
    }

    public void displayPreviousDoc()
    {
        ViewerManager.getReferenceBrowser().documentPreviousOpen(this, getElementId(false));
    }

    public void displayNextDoc()
    {
        ViewerManager.getReferenceBrowser().documentNextOpen(this, getElementId(true));
    }

    public void displayPreviousStudy()
    {
        ViewerManager.getReferenceBrowser().documentPreviousStudyOpen(this, getElementId(false));
    }

    public void displayNextStudy()
    {
        ViewerManager.getReferenceBrowser().documentNextStudyOpen(this, getElementId(true));
    }

    public void displayNextPatient()
    {
        ViewerManager.getReferenceBrowser().documentNextPatientOpen(this, getElementId(true));
    }

    public void displayPreviousPatient()
    {
        ViewerManager.getReferenceBrowser().documentPreviousPatientOpen(this, getElementId(false));
    }

    /** displays the cine windows **/
    public void startCine()
    {
        // Replaces any open cine window, then places the new one at the viewer's top-right corner,
        // moved left if it would pass the right edge of the viewer's screen. A screen 1920 wide at
        // x=0, a viewer ending at 1800 and a 300-pixel cine window give x = 1620.
        if (cineWindow != null) cineWindow.forceFinish();
        cineWindow = new CineWindow(getBaseDisplayedStudy(), this);
        Dimension sc = ScreenUtilities.getOneScreenSize();
        int screenNumber = ScreenUtilities.findTheScreen(this);
        Point screenCorner = ScreenUtilities.getScreenLeftCorner(screenNumber);
        Point temp = new Point(getBounds().x + getBounds().width, getBounds().y);
        if (temp.x + cineWindow.getBounds().width > screenCorner.x + sc.width)
        {
            temp.setLocation(screenCorner.x + sc.width - cineWindow.getBounds().width, temp.y);
        }
        cineWindow.setLocation(temp.x, temp.y);
        cineWindow.setVisible(true);
    }

    /**
     * Print source: one page with the current grid, or with printAll one page per grid-full of
     * slices, moving the first displayed slice for each page.
     */
    class ImageWindowPrintProvider implements IImageWindowPrintProvider
    {
        boolean printAll;

        ImageWindowPrintProvider(boolean printall)
        {
            printAll = printall;
        }

        @Override
        public int getNumberOfPages()
        {
            // Pages = ceiling of slices / cells; 25 slices on a 2x3 grid give 4 full pages and a
            // partial one, so 5 pages.
            if (printAll)
            {
                int slicesPerPages = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
                int numberOfPages = getDicomStudy().getNbSlices() / slicesPerPages;
                if (numberOfPages * slicesPerPages < getDicomStudy().getNbSlices()) numberOfPages++;
                return numberOfPages;
            }
            else
                return 1;
        }

        @Override
        public void printInGraphics(Graphics pjg, int pageNumber, Dimension dim, Point startPosition, float realSizeFactor)
        {
            if (printAll)
            {
                int slicesPerPages = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
                // Page n shows slices from n*cells; after printing, the grid stays at the last
                // printed page.
                getImageWindowParam().setNumberOfFirstSlice(pageNumber * slicesPerPages);
                redrawInside();
            }

            List<? extends ImageSlice> slices = getImageSlices();

            ImageWindow.this.printInGraphics(pjg, dim, startPosition, realSizeFactor, slices);
        }

        @Override
        public String getJobName()
        {
            return "TM-Reception : " + getDicomStudy().getDmRef().getName();
        }

        @Override
        public java.awt.Frame getReferenceFrame()
        {
            return ImageWindow.this;
        }
    }

    /**
     * Invoked by run() for command 3.
     */
    private void printCurrentWindow()
    {
        LorratecPrintJob extention = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
        IImageWindowPrintProvider printProvider = new ImageWindowPrintProvider(false);
        extention.print(printProvider, null);
    }

    /**
     * Invoked by run() for command 4, with every page printed.
     */
    private void printAllWindow()
    {
        LorratecPrintJob job = new LorratecPrintJob(progressGlassPane, new DefaultProgressModel());
        IImageWindowPrintProvider printProvider = new ImageWindowPrintProvider(true);
        job.print(printProvider, null);
    }

    public void printPreview()
    {
        Preview pp = new Preview(new Dimension(400, 500), this, new ImageWindowPrintProvider(false));
        pp.setResizable(false);
        pp.show();
    }

    /**
     * The order matters: starting slices are computed for the new dimension, offsets propagate,
     * then the grid is rebuilt.
     */
    public void applyMatrixDimensionModification()
    {
        updateStartingSlices();
        propagateOffsetAndChangings();
        createImageSlices();
    }

    @Override
    public boolean finish(boolean force)
    {
        // Finish and position listeners are notified and cleared before anything else, whether or
        // not the window then closes.
        for (PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners)
        {
            windowFinishListener.onWindowFinish(this);
        }
        windowFinishListeners.clear();
        windowPositionListeners.clear();

        boolean res = true;
        // -1 means no compressor, which counts as incomplete decompression in the test below.
        int numberOfRes = -1;
        if (getDicomStudy() != null && getDicomStudy().getCompressor() != null)
        {
            numberOfRes = ((DicomStudyCompressor) getDicomStudy().getCompressor()).getNumberOfResolutions();
        }

        boolean doClose = true;
        // Closing is deferred when the application is interactive, no deferral happened yet,
        // decompression is incomplete, and this window is the only viewer of the document:
        // setState(0, 2) is called, the click is remembered and the window stays.
        if (thisLorratecApplication.isUserInteractive() && !finishAlreadyClicked && (numberOfRes == -1 || numberOfImagesDecompressed < numberOfRes))
        {
            synchronized (this)
            {
                basicElHeader currentEm = getCurrentEm();
                if (currentEm != null && currentEm.getDmRef() != null)
                {
                    Vector<Viewer> viewers = ViewerManager.getViewerListForDoc(currentEm.getDmRef().getId());
                    if (viewers.size() == 1 && viewers.firstElement().equals(this))
                    {
                        setState(0, 2);
                        finishAlreadyClicked = true;
                        doClose = false;
                    }
                }
            }

        }
        // Otherwise, or when forced, the base finish runs, command 2 goes to the head of the queue
        // to stop run(), and memory is cleaned if the base succeeded.
        if (doClose || force)
        {
            res = super.finish(force);
            synchronized (commandQueue)
            {
                // Index 0 puts the stop command ahead of pending commands; notifyAll wakes run()
                // if it is waiting.
                commandQueue.add(0, new couple(Integer.valueOf(2), null));
                commandQueue.notifyAll();
            }

            if (res) cleanMemory();
        }
        return res;
    }

    @Override
    public void setDecompressionFinished()
    {
        // Marks all resolutions as decoded, prepares MPR data when visible, notifies consumers,
        // clears reference lines, schedules auto contrast, applies the enhanced-header and testing
        // rules, and in mammo synchronises heights. Several steps are wrapped so a failure is
        // logged and the rest still runs.
        super.setDecompressionFinished();

        if (getDicomStudy() != null)
        {
            numberOfImagesDecompressed = ((DicomStudyCompressor) getDicomStudy().getCompressor()).getNumberOfResolutions();
        }
        if (isVisible()) 
            try { prepareImages(-1); }
            catch ( Throwable e) { LOGGER.error( e.getMessage(), e); }
        try
        {
            notifyDecompressionFinished();
        } 
        catch (Throwable t) 
        {
            LOGGER.error("Unexpected error while notifying end of decompression", t);
        }
        if (displayRefLinesEverywhere) RefLineManager.getInstance().removeAllRefLines();
        // Auto contrast runs later on the event thread with a null area, so the whole tools domain
        // is windowed.
        if (isVisible() && getImageWindowParam().getAutoContrast()) 
            SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                doImgProcAutoContrast(null, false);
            }
        });
        try
        {
            // The first image decides: a non-pseudo image with an enhanced header turns off
            // everywhere reference lines; an exception during the check also turns them off.
            if ( getDicomStudy() != null && 
                 getDicomStudy().getData() != null &&
                 !getDicomStudy().getData().isEmpty() && 
                 !( (dicomImage) getDicomStudy().getData().get( 0)).isPseudo() &&
                 DicomUtilities.isDicomEnhanced(getDicomStudy().getData().get( 0).getDicomHeader() )) 
                displayRefLinesEverywhere = false;
        } 
        catch ( Exception e) 
        { 
            LOGGER.error(e.getMessage(), e);
            displayRefLinesEverywhere = false; 
        }
        
        // Testing hook: a positive index moves the current slice to that image and clears the
        // property so it applies only once; 0 and negative values do nothing.
        int testingGoToImageIndex = thisLorratecApplication.getIntProperty( "testing.navigate.goToImageIndex", -1);
        if ( testingGoToImageIndex > 0) 
        {
            final ImageSlice is = this.getLastClickedImageSlice();
            setSliceImage( is, testingGoToImageIndex);
            DisplayedImageParam dip = is.getSliceParam();
            dip.setSliceNumber( testingGoToImageIndex);
            thisLorratecApplication.setProperty( "testing.navigate.goToImageIndex", "");
        }
        // Testing hook: selects every image and runs the automatic export.
        if ( thisLorratecApplication.getBooleanProperty( "testing.autoExport.enable", false))
        {
            selectAll(true);            
            testingExportImagesAndExitTmrhe(getDicomStudy());
        }
        if (Capabilities.isMammo()) MammoImageHeightSynchronization.getInstance().performOnViewers(getImageSlices().get(0));
    }

	@Override
    public boolean isDecompressionFinished() {
		// True with no study; for a study whose compression type is "Unknown" and whose name does
		// not contain "(joined)"; or when a positive number of decoded resolutions equals the
		// compressor's total. Lookup errors are logged and give false.
		try {
			return getDicomStudy() == null
					|| (getDicomStudy().getCompressionType() == Correspondancies
					.getIFromCompressionType("Unknown") && (getDicomStudy().getName() == null || !getDicomStudy()
					.getName().contains("(joined)")))
					|| (numberOfImagesDecompressed > 0 && getDicomStudy().getCompressor() != null && numberOfImagesDecompressed == ((DicomStudyCompressor) getDicomStudy()
					.getCompressor()).getNumberOfResolutions());
		} catch (IllegalArgumentException | LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;

	}

	@Override
    public void cleanMemory() {
		// Releases in order: accelerators, cine window, actions, the command thread, the cells,
		// toolbars and panels; schedules dispose; removes listeners; clears reference lines; then
		// runs the base cleanup. Any Throwable is logged rather than thrown.
		try {
			if (acceleratorManager != null) {
				acceleratorManager.clean();
				acceleratorManager = null;
			}

			if (cineWindow != null) {
				cineWindow.finish();
			}

			if (actions != null) {
				actions.cleanMemory();
			}

			// Command 2 at the head of the queue ends run(); finish queues one as well, and run()
			// stops at the first one it reads.
			if (myThread != null) {
				synchronized (commandQueue) {
					commandQueue.add(0, new couple(Integer.valueOf(2), null));
					commandQueue.notifyAll();
				}
			}

			if (myImageSlices != null) {
				for (ImageWindowSlice myImageSlice : myImageSlices) {
					if (myImageSlice != null) {
						myImageSlice.finish();
					}
				}
				myImageSlices = null;
			}

			lastClickedImageSlice = null;

			cineWindow = null;
			actions = null;

			if (doseLayerToolbar != null) {
				doseLayerToolbar.cleanMemory();
				doseLayerToolbar = null;
			}

			if (toolPanel != null) {
				toolPanel.removeAll();
				toolPanel = null;
			}

			if (fusionControlPanel != null) {
				fusionControlPanel.removeNotify();
				fusionControlPanel = null;
			}

			// dispose runs later on the event thread and only if the frame is still showing.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					if (isShowing()) {
						dispose();
					}
				}
			});

			if (mainPanel != null) {
				for (Component component : mainPanel.getComponents()) {
					mainPanel.remove(component);
				}
				mainPanel = null;
			}

			mainMenuBar = null;

			mainScrollBar = null;

			// The component adapter from basicGraphicalConstructor is removed before the panel
			// reference is dropped.
			if (imageSliceContainerPanel != null) {
				imageSliceContainerPanel.removeComponentListener(myPanelAdapter);
				imageSliceContainerPanel = null;
			}
			// Removes the same listener instance the constructor registered.
			CustomSequenceLabelManagerDialog.getEventProducer().removeEventListener(
                                    CustomSequenceLabelManagerDialogListener);

			RefLineManager.getInstance().clear();

			super.cleanMemory();
		} catch (Throwable t) {
			LOGGER.error(" trying to clean " + this, t);
		}

	}

	private void adjustCoordinates(Point3D dmm, boolean isAdjusting) {
		synchro.adjustCoordinates(dmm, isAdjusting);
	}

	@Override
	public boolean isContinuousDisplay() {
		return isContinuedDisplay;
	}

	void setContinuousDisplay(boolean continuous) {
		isContinuedDisplay = continuous;
		// Also sets the ShowContinuousDisplay action's selection so its toggle reflects the flag;
		// setContinuedDisplay changes only the field.
		getMouseToolsManager().setActionSelected("ShowContinuousDisplay", continuous);
	}

	private void burnObjectInDicomImage(dicomImage di) {
		di.burnObjects(this, true);
	}

	/**
	 * Uses the overlay answer given in the last export dialog.
	 */
	public Dimension exportADicomImage(dicomImage di, ImageExportParam options, boolean sliceSize) {
		return exportADicomImage(exportOverlay, di, options, sliceSize);

	}

	@Override
	public void redrawInside() {
		// Does nothing while resized is set or once cleanMemory has cleared the scroll bar. Off
		// the event thread it reschedules itself there. Then it updates the title, resyncs the
		// scroll bar, assigns each cell its image, restores the pending current slice, fires
		// ImageSlicesChangedEvent, refreshes measures when the window has a URL, and repaints.
		if (!resized) {
			if (mainScrollBar != null) {
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							redrawInside();
						}
					});
					return;
				}

				try {
					setGlobalWindowTitle();

					int start = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
					// The scroll bar is reset only when its value differs from the first slice,
					// which avoids feeding the same value back through its listener.
					if (start != mainScrollBar.getValue()) {
						updateTheViewForParametersForScrollBar();
					}

					if (myImageSlices != null && myImageSlices.length > 0) {
						for (int i = 0; i < myImageSlices.length; i++) {
							if (myImageSlices[i] != null) {
                                                            // -- mise à jour des slices
								updateSlice(i);

								// Outside mammo, the cell now showing the number kept by
								// cleanupImageSlices becomes current and the pending number is
								// cleared; pending 14 with first slice 12 selects cell 2.
								if ((getImageWindowParam().getMode() != ViewerMode.MAMMO) && (nextOneToSetCurrent >= 0)) {
									if (nextOneToSetCurrent == start + i) {
										nextOneToSetCurrent = -1;
										setLastClickedImageSlice(myImageSlices[i]);
									}
								}

								// fire slice change event
								eventProducer.fireEvent(new ImageSlicesChangedEvent(this));

								// With a URL, measures are refreshed for each non-null cell, as is
								// the event above.
								if (getURL() != null) {
									getMeasureManager().updateSop(this);
									getMeasureManager().loadMeasureManagementOnViewer(false, this);
								}
							}
						}
					}

					firstTimeDraw = false;

				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
				repaint();
			}
		}
	}

	/**
	 * Finds the entry for cell i across this viewer and its propagation viewers; when there are
	 * too few images to fill the grid, a filler image numbered first+i is shown instead.
	 */
	protected void updateSlice(int i) {
		DicomImageAndParam di = getImageWindowParam().getImageAtSliceIndex(getBaseDisplayedStudy(), i,
				getViewersForPropagation(false, true).size() + 1);

		if (di == null) {
			// case of not enough images to fill the display
			di = new DicomImageAndParam(dicomImage.createFillerDicomImage(getImageWindowParam().getNumberOfFirstSlice(
					getDicomStudy())
					+ i));
		}
		myImageSlices[i].setDisplayedImage(di);
	}

	@Override
    public void setInfoLine(String inform, Color color, Icon icon, int delay, int keyWord) {
		super.setInfoLine(inform, color, icon, delay, keyWord);

		// Messages with keyWord 2 in continuous display are repeated on every propagation viewer
		// through the four-argument overload.
		if (keyWord == 2
                            && isContinuousDisplay()) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(false, true);

            for (ImageSliceViewer aPropagate : propagate) {
                ImageWindow iw = (ImageWindow) aPropagate;
                iw.setInfoLine(inform, color, icon, delay);
            }
		}


	}

	/**
	 * Method called when the app want to put the windows of the study in
	 * function of the quantity of screen present
	 */
	public void optimizeDisplayOnScreens() {
		// Spreads the study over the screens with one continuous viewer per screen. It returns
		// when the current viewer count already fits; otherwise it closes the study's other
		// ImageWindows, makes this one viewer 0 on screen 1 and opens a new viewer for each
		// further screen.
		int total = getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;

		List<ImageSliceViewer> viewerListForDoc = getViewersForPropagation(false, true);
		// Mammo fits when viewers equal screens. Otherwise, when the slices fill the grid at least
		// once, it fits when viewers equal min(ceil(slices / cells), screens): 50 slices, 16 cells
		// and 2 screens give ceil(3.125) = 4, so two viewers are left as they are.
		if (getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			if (viewerListForDoc.size() + 1 == ScreenUtilities.getNumberOfScreen()) {
				return;
			}
		} else {
			if (getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()) >= total) {
				int nbViewers = (int) Math.ceil(getImageWindowParam().getNumberOfDisplayableSlices(
						getBaseDisplayedStudy())
						/ (float) total);
				if (viewerListForDoc.size() + 1 == Math.min(nbViewers, ScreenUtilities.getNumberOfScreen())) {
					return;
				}
			}
		}

		// On ferme toutes les autres viewers
		for (int i = 0; i < ViewerManager.getViewerList().size(); i++) {
			Viewer v = ViewerManager.getViewerList().get(i);
			// Only other ImageWindows on the same study object are closed, and with force.
			if (v instanceof ImageWindow & v != this) {
				if (((ImageWindow) v).getDicomStudy() == getDicomStudy()) {
					v.finish(true);
				}
			}
		}

		getImageWindowParam().setNumberOfTheScreen(1);

		getImageWindowParam().setContinuousViewerIndex(0);

		// Change params to optimize
		getImageWindowParam().setAlreadyDisplay(false);
		getImageWindowParam().setUseAllScreens(false);
		updateFromImageWindowParam();

		// Change position (screen modified)
		if (getImageWindowParam().isAbsoluteCoordinatesXY()) {
			// Convert absolute to relative
			Point screenLeftCorner = ScreenUtilities.getScreenLeftCorner(getImageWindowParam().getScreenNumber());
			// An absolute offset becomes relative to the screen's corner: an offset of (2020,100)
			// on a screen whose corner is (1920,0) gives (100,100).
			Point offsetPosition = getImageWindowParam().getOffsetPosition();
			Point relative = new Point(offsetPosition.x - screenLeftCorner.x, offsetPosition.y - screenLeftCorner.y);
			getImageWindowParam().setOffSetWindow(relative);
		}
		getImageWindowParam().setAbsoluteCoordinatesXY(false);

		// Launch once for each screen
		setContinuousDisplay(true);

		// Screens are numbered from 1; screen i gets a cloned study list with continuous index
		// i-1, screen number i, an offset adapted from this viewer and the same application
		// domain.
		for (int i = 2; i <= ScreenUtilities.getNumberOfScreen(); i++) {
			DisplayedStudyList studies = getDisplayedStudies().clone();
            for (DisplayedStudy study : studies) {
                ImageWindowParam next = study.getImageWindowParam();
                next.setAlreadyDisplay(false);
                next.setUseWindowDimension(true);
                next.setAbsoluteCoordinatesXY(false);
                next.setNumberOfTheScreen(i);
                next.adaptOffsetPositionForContinuous(getImageWindowParam());
                next.setContinuousViewerIndex(i - 1);
                next.setToolsApplicationDomain(getSelectedTAD());
            }

			ImageWindow newTemp = (ImageWindow) startNewInstanceAt(studies, ViewerType.VIEWER_2D);
			newTemp.setContinuousDisplay(true);
		}
	}

    /**
     * The argument is not used; the info line shows the selected count and the concerned viewers'
     * actions are re-evaluated.
     */
    public void selectionChanged(dicomImage di) {
		displaySelectedSlices();

		// Update concerned viewers actions
		reevaluateConcernedViewersActions();
	}

	/**
	 * set the proper values to numberOfFirstSlice depending on the differents
	 * conditions.
	 */
	private void updateStartingSlices() {

		// Mammo: first = continuous index * cells, never negative. Otherwise, with a current
		// image, centres it as image - cells/2, clamped to [0, displayable - cells]: image 20, a
		// 3x3 grid and 25 slices give 20 - 4 = 16, which is also the upper clamp. With no current
		// image first stays 0.
		int first = 0;
		int totalDisplay = getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;

		if (getImageWindowParam().getMode() == ViewerMode.MAMMO) {
			// mammo : do not take account for scroll bar
			first = Math.max(0, (getImageWindowParam().getContinuousViewerIndex()) * (totalDisplay));
		} else if (getLastClickedImageSlice() != null && getLastClickedImageSlice().getDicomImage() != null) {
			int selectedNumber = getLastClickedImageSlice().getCurrentImageNumber();
			first = Math.max(0, selectedNumber - totalDisplay / 2);
			first = Math.min(first, Math.max(0, getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy())
					- totalDisplay));
		}

		getImageWindowParam().setNumberOfFirstSlice(first);
	}

	/**
	 * Appends the continuous viewer index to the title, as in "Title (0)".
	 */
	@Override
    public void setTitle() {
		super.setTitle(windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex() + ")");
	}

	/**
	 * Turns a drag on a cell into a target slice and shows it. Absolute mode uses diffInPixel as
	 * the slice offset; quality mode moves one slice per call by direction; otherwise the drag
	 * maps across the whole study. In mammo history mode the move may switch history date instead.
	 * Then it logs, notifies and propagates.
	 */
	@Override
    public void changeNavigationDisplay(ImageSlice is, int diffInPixel, boolean absolute, boolean quality,
										boolean isAdjusting) {

		int offset = diffInPixel;

		if (!absolute) {
			// calcul of the moving between beginning and current position

			if (quality) {

				// Quality mode compares with the last drag position: moving down gives offset -1,
				// so the next slice, moving up +1, and no movement 0.
				int currentPosY = diffInPixel + is.originalNavPosition.y;
				int delta = currentPosY - is.lastDragPosition.y;

				if (delta > 0) {
					offset = -1; // scroll is going down
				} else if (delta < 0) {
					offset = 1; // Scroll is going up
				} else {
					offset = 0; // same position
				}
			} else {
				// Proportional mode: shift = pixels * slices / ((height - 20) * sensitivity /
				// 100). A 100-pixel drag, 200 slices, height 420 and sensitivity 50 give
				// 100*200/200 = 100 images; the offset is the current slice minus (start image +
				// shift).
				int numberOfImagesShift = diffInPixel * getDicomStudy().getNbSlices()
						/ (((is.getHeight() - 20) * mouseSensibility) / 100);
				int initialCounter = is.originalNavImageNumber;
				int currentImageMustBe = initialCounter + numberOfImagesShift;
				offset = is.getSliceParam().getSliceNumber() - currentImageMustBe;
			}

		}

		// Target = current slice - offset, clamped to [0, slices - 1].
		int num = Math.min(getDicomStudy().getNbSlices() - 1, Math.max(0, is.getSliceParam().getSliceNumber() - offset));

		// History by name: when more than one joined document shares the current date, moving
		// within them stays on that date unless the first displayed image is already at the end in
		// the move's direction; otherwise the date index shifts by -offset.
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			boolean goToNextDate = true;

			if (getDicomStudy().getJoinedDocuments() != null) {
				List<dicomImage> currentDocs = new ArrayList<>();
                for (DocMM docmm : getDicomStudy().getJoinedDocuments()) {
                    if (sameDateAsCurrentHistoryDate(((ElMM) docmm.getFirstElement())
                            .getAcquisitionDateAsDicomString())) {
                        currentDocs.add(((dicomStudy) docmm.getFirstElement()).getDicomImage(0));
                    }
                }

				if (currentDocs.size() > 1) {
					// do not switch study if at first or last same
					// study slice in the first displayed image
					if ((offset < 0 && currentDocs.indexOf(getDisplayedImages().get(0).getDicomImage()) < currentDocs
							.size() - 1)
							|| (offset > 0 && currentDocs.indexOf(getDisplayedImages().get(0).getDicomImage()) > 0)) {
						goToNextDate = false;
					}
				}

			}

			if (goToNextDate) {
				// A date index outside the sorted dates leaves the history date unchanged.
				int dateIndex = computeCurrentHistoryDateIndex() - offset;
				List<String> sortedDates = MammoCompareWithHistory.computeSortedDates();
				if ((dateIndex >= 0) && (dateIndex < sortedDates.size())) {
					setMammoCurrentHistoryDate(sortedDates.get(dateIndex));
				}

				// keep current image when switching study
				List<dicomImage> currentDocs = new ArrayList<>();
				if (getDicomStudy().getJoinedDocuments() != null) {
                    for (DocMM docmm : getDicomStudy().getJoinedDocuments()) {
                        if (sameDateAsCurrentHistoryDate(((ElMM) docmm
                                .getFirstElement()).getAcquisitionDateAsDicomString())) {
                            currentDocs.add(((dicomStudy) docmm.getFirstElement())
                                    .getDicomImage(0));
                        }
                    }
                }
				// With exactly one document on the new date, num jumps to the first image whose
				// study date matches; if none matches, the previous target is kept.
				if (currentDocs.size() == 1) {
					int previousNum = num;
					num = 0;
					DicomImageAndParamList images = getBaseDisplayedStudy().getDicomImageAndParams();

					for (DicomImageAndParam dicomImageAndParam : getBaseDisplayedStudy().getDicomImageAndParams()) {
						if (sameDateAsCurrentHistoryDate(dicomImageAndParam.getDicomImage().getDicomHeader()
								.getStudyDateAsString())) {
							break;
						}
						num++;
					}
					if (num >= images.size()) {
						num = previousNum;
					}

				}
			}
		}

		int previousSliceNumber = is.getSliceParam().getSliceNumber();
		setSliceImage(is, num);

		// synchro is updated directly here only for adjusting moves.
		if (isAdjusting) {
			synchro.updateFromPixelZ(num, isAdjusting);
		}

		String reason = null;
		String nameForLog = null;

		// The reason string is built only when trace logging is on; otherwise null is passed on.
		if (LOGGER.isTraceEnabled()) {
			String sliceName = !StringUtils.isBlank(is.getName()) ? (" Slice " + is.getName() + " ") : "";
			String mprID = !StringUtils.isBlank(is.getMprId()) ? (" MprID " + is.getMprId() + " ") : "";

			nameForLog = !mprID.isEmpty() ? mprID : sliceName;
			reason = "changeNavigationDisplay '" + nameForLog + "', diffInPixel '" + diffInPixel + "', "
					+ (absolute ? "absolute, " : "") + (quality ? "quality, " : "") + (isAdjusting ? "adjusting, " : "")
					+ "from slice #" + (previousSliceNumber + 1) + " to slice #" + (num + 1);
		}

		onUserNavigated(reason);

		propagateSynchronization(is);

	}

	/**
	 * Receives a move from another viewer. It is skipped when the current viewer shows a mammo
	 * study without comparison, unless that study is history-by-name and history is shared.
	 */
	@Override
    protected void updateSynchronization(Point3D dmm, dicomStudy otherStudy, boolean isAdjusting,
			PatientPosition3D position, String date) {

		if ((ViewerManager.getCurrentImageSliceViewer() != null)
				&& DicomUtilities.isMammoContextWithoutComparison(ViewerManager.getCurrentImageSliceViewer()
						.getDicomStudy())) {

			if (!DicomUtilities.isMammoHistoryByName(ViewerManager.getCurrentImageSliceViewer().getDicomStudy())
					|| !getImageWindowParam().getShareHistory()) {
				if (COMP_LOGGER.isTraceEnabled()) {
					COMP_LOGGER.trace("Synchronization skipped: mammo viewer series not compatible");
				}
				return;
			}
		}

		// In this class isLiveNavigationComparison returns true, so this test passes unless a
		// subclass overrides it.
		if ((!isAdjusting || isLiveNavigationComparison())
				|| (getImageWindowParam().getDisplayText() && display3DPointer)) {

			// history mode with another study
			if ((ViewerManager.getCurrentImageSliceViewer() != null)
					&& DicomUtilities.isMammoHistoryByName(ViewerManager.getCurrentImageSliceViewer().getDicomStudy())
					&& otherStudy.getId() != getDicomStudy().getId()) {

				// In history mode across studies, a non-empty date that differs from the current
				// one, or a different study instance UID, becomes the current history date; the
				// same date and study means nothing to do.
				if (StringUtils.isNotEmpty(date)) {
					boolean differentStudy = StringUtils.isNotEmpty(otherStudy.getStudyInstanceUID())
							&& StringUtils.isNotEmpty(getDicomStudy().getStudyInstanceUID())
							&& !otherStudy.getStudyInstanceUID().equals(getDicomStudy().getStudyInstanceUID());
					if (!date.equals(getMammoCurrentHistoryDate()) || differentStudy) {
						setMammoCurrentHistoryDate(date);
					} else {
						return;
					}
				}

				adjustCoordinates(dmm, isAdjusting);
				updateHistoFromSynchronization();
			} else {
				// synchro = compute diff coordinate
				PatientPosition3D current = synchro.getFreezePoint();

				// compute force synchro position in case of
				// incompatible study
				if (getComparisonMode() != COMPARISON_FREE) {

					// Same study: the delta is position minus the frozen point, or the position
					// itself when none is frozen. Another study: the position is converted between
					// the two frame of reference UIDs; a failed conversion leaves dmm as received.
					// Free comparison skips this and uses dmm as given.
					if ((otherStudy != null) && (otherStudy == getDicomStudy())) {
						if (current != null) {
							dmm = position.minus(current);
						} else {
							dmm = position;
						}
					}
                    // incompatible study case
                    else {
						// 2097234 = tag (0020,0052) Frame of Reference UID
						dicomImage origDImage = (otherStudy != null) ? otherStudy.getDicomImage(0) : null;
						String origFrame = (origDImage != null) ? origDImage.dh.getTLV(
								2097234).getValueAsString().trim() : "";

						dicomImage destDImage = (getDicomStudy() != null) ? getDicomStudy().getDicomImage(0) : null;
						String destFrame = (destDImage != null) ? destDImage.dh.getTLV(
								2097234).getValueAsString().trim() : "";

						ComparisonManager cm = ComparisonManager.getInstance();
						PatientPosition3D newPosition = cm.convertPatientPosition(position, origFrame, destFrame);

						if (newPosition != null) {
							dmm = newPosition.minus(current);
						}

					}
				}

				adjustCoordinates(dmm, isAdjusting);
				updateFromSynchronization();
			}

		}
	}

	/**
	 * Finds the first joined document whose first element is a study acquired on the current
	 * history date and moves to that document's index; nothing happens when none matches. The
	 * index counts every joined document, studies or not.
	 */
	public void updateHistoFromSynchronization() {
		int sliceNb = 0;
		boolean imageExist = false;
		int index = 0;

		if ((getDicomStudy() != null) && (getDicomStudy().getJoinedDocuments() != null)) {
            for (DocMM docMM : getDicomStudy().getJoinedDocuments()) {
                if (docMM.getFirstElement() instanceof dicomStudy) {
                    String date = ((dicomStudy) docMM.getFirstElement()).getAcquisitionDateAsDicomString();

                    if (sameDateAsCurrentHistoryDate(date)) {
                        sliceNb = index;
                        imageExist = true;

                        break;
                    }
                }

                index++;
            }

			if (imageExist) {
				updateFromSynchronizationToSlice(sliceNb);
			}
		}
	}

	@Override
	public void updateFromSynchronization() {
		// Non-history: the synchronized pixel Z is the target slice and a negative Z is out of
		// range. With the 3D pointer, the voxel position is also checked against the study bounds
		// using the first non-scout image, or image 0 when there is none.
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			updateHistoFromSynchronization();
		} else {
			boolean outOfRange = false;
			int sliceNb = (int) synchro.toPixelPosition().getZ();

			if (sliceNb < 0) {
				outOfRange = true;
				if (COMP_LOGGER.isTraceEnabled()) {
					String targetPosition = "Pixel :" + synchro.toPixelPosition().toString() + ", Patient :" + synchro.toPatientPosition();
					COMP_LOGGER.trace("Can't get slice number from Synchronization Manager for 2D Viewer #{}: Synchro Out Of Range. Position '{}' bring slice to #'{}'", Integer.valueOf(hashCode()), targetPosition, Integer.valueOf(sliceNb));
				}
			} else {
				updateFromSynchronizationToSlice(sliceNb);
				if (isDisplay3DPointer()) {
					dicomImage di = DicomUtilities.getFirstNonScoutImage(getDicomImages());
					if (di == null)
						di = getDicomImages().get(0);
					VoxelPosition3D voxelPosition = di.computeImageVoxelPosition(synchro.toPatientPosition());
					// This result replaces the flag that updateFromSynchronizationToSlice set just
					// above.
					outOfRange = !(getDicomStudy().getBounds().contains(voxelPosition));

					if (COMP_LOGGER.isTraceEnabled()) {
						String logMsg = "Viewer : " + this + "\nSynchro (pixel)  : " + synchro.toPixelPosition() + "\nSynchro (patient): "
								+ synchro.toPatientPosition() + "\nBounds (voxel)   : " + getDicomStudy().getBounds().getLowerBound() + " => "
								+ getDicomStudy().getBounds().getUpperBound() + "\nSynchro (voxel)  : " + voxelPosition + " => outOfRange = "
								+ outOfRange;
						COMP_LOGGER.trace(logMsg);
					}
				}
			}
			setSynchroOutOfRange(outOfRange);

			if (outOfRange && LOGGER.isTraceEnabled()) {
				dicomStudy study =  getDicomStudy();
				Vector<dicomImage> imagesVector = study.getImages();
				dicomImage[] images = imagesVector.toArray( new dicomImage[imagesVector.size()] );
				PatientPosition3D focusPoint = getFocusPoint();
				PatientPosition3D patientPosition = synchro.toPatientPosition();
				String extraLogInfo = "";
				if (focusPoint != null) {
					dicomImage image = study.getClosestDicomImage(focusPoint, images);
					if (image != null) {
						int totalNbSlices = study.getNbSlices();
						String closestDicomImageTextIndex = image.getSliceParam().getSliceNumber()+1 +"/" + totalNbSlices;
						extraLogInfo = "Resulting focus point " + focusPoint + " is located near the synchronisation area " + closestDicomImageTextIndex;
					}
				}


				LOGGER.trace("Unable to UpdateFromSynchronization for 2D Viewer #{}: Synchro PatientPosition {} leads to Synchro Out Of Range. {}", Integer.valueOf(hashCode()), patientPosition !=null? patientPosition: "undefined", extraLogInfo);
			}
		}
	}

	private void updateFromSynchronizationToSlice(int sliceNb) {

		// A negative slice marks out of range and stops here.
		if (sliceNb < 0) {
			setSynchroOutOfRange(true);
			if (COMP_LOGGER.isTraceEnabled())
				COMP_LOGGER.trace("Synchro is Out of Range (SliceNB:{})",sliceNb);
			return;
		} else {
			setSynchroOutOfRange(false);
			if (COMP_LOGGER.isTraceEnabled())
				COMP_LOGGER.trace("Synchro is In Range (SliceNB:{})",sliceNb);
		}

		// Skipped when a current viewer exists whose study is not a mammo-without-comparison study
		// and this study is not a volume.
		ImageSliceViewer currentImageSliceViewer = ViewerManager.getCurrentImageSliceViewer();
		if (currentImageSliceViewer != null
				&& !DicomUtilities.isMammoContextWithoutComparison(currentImageSliceViewer.getDicomStudy()) && !isStudyVolume()) {
			return;
		}
		// While adjusting, the default cell jumps straight to the slice; otherwise the grid
		// scrolls so the default cell shows sliceNb, with first = sliceNb - cell index. When
		// nothing changed and the 3D pointer is on, a repaint still moves the cross.
		if (synchro.isAdjusting()) {
			ImageSlice slice = getDefaultImageSlice();
			if (!setSliceImage(slice, sliceNb)) {
				if (display3DPointer) {
					slice.repaint();
				}
			}
		} else {
			if (!updateFirstValue(sliceNb - getNumberOfSlice(getDefaultImageSlice()), false)) {
				if (display3DPointer) {
					repaint();
				}
			}
		}
	}

	/**
	 * With the default threshold, 6 slices count as a volume and 5 do not.
	 */
	private boolean isStudyVolume() {
		return getDicomStudy() != null && getDicomStudy().getNbSlices() >= MIN_NUMBER_OF_SLICE_FOR_VOLUME;
	}

	public boolean setSliceImage(ImageSlice is, int num) {
		// Returns false only when the cell already shows num. A valid index shows that entry and
		// clears out-of-range; an invalid one sets it and shows a filler image numbered num, still
		// returning true.
		if (num == is.getSliceParam().getSliceNumber()) {
			return false;
		}

		if (num >= 0 && getBaseDisplayedStudy() != null) {
			DicomImageAndParamList images = getBaseDisplayedStudy().getDicomImageAndParams();
			if (images != null && num < images.size()) {
				is.setDisplayedImage(images.get(num));
				setSynchroOutOfRange(false);
				return true;
			} else {
				setSynchroOutOfRange(true);
			}
		} else {
			setSynchroOutOfRange(true);
		}
		is.setDisplayedImage(new DisplayedImage(dicomImage.createFillerDicomImage(num)));
		return true;
	}

	@Override
	public void applyNewClut(String choice) {
		ImageSlice is = getLastClickedImageSlice();

		List<ImageSlice> slices = getImageSlices();
		// Targets the last clicked slice, or the first cell when that slice is missing or no
		// longer in this grid; only the displayed parameters of its current image change.
		if ((is == null || !slices.contains(is)) && !slices.isEmpty()) {
			is = slices.get(0);
		}

		if (is != null) {
			DisplayedImage currentDisplayedImage = is.getCurrentDisplayedImage();
			if (currentDisplayedImage != null) {
				currentDisplayedImage.getParameters().setClutName(choice);
			}
		}
	}

	public static void updateDicomHeader(dicomImage newone, dicomImage originalOne, String seriesDescription,
			DisplayedImageParam displayedImageParam) {
		// Copies a fixed set of header elements from the original, writes window values derived
		// from the displayed parameters, sets modality and SOP class, copies one more element and
		// adapts the pixel description to the new image.
		dicomHeader dh = newone.getDicomHeader();
		dicomHeader odh = originalOne.getDicomHeader();
		dh.transferTLV(odh, 0x100010);
		dh.transferTLV(odh, 0x100020);
		dh.transferTLV(odh, 0x100040);
		dh.transferTLV(odh, 0x101010);
		dh.transferTLV(odh, 0x101030);
		dh.transferTLV(odh, 0x100030);
		dh.transferTLV(odh, 0x80022);
		dh.transferTLV(odh, 0x80032);
		dh.transferTLV(odh, 0x8002A);
		dh.transferTLV(odh, 0x20000D);
		dh.transferTLV(odh, 0x80020);
		dh.transferTLV(odh, 0x80030);
		dh.transferTLV(odh, 0x81030);
		dh.transferTLV(odh, 0x80090);
		dh.transferTLV(odh, 0x200010);
		dh.transferTLV(odh, 0x80050);
		dh.transferTLV(odh, 0x280004);
		// Centre and width come from the original image's contrastToCenter and brightnessToWidth
		// applied to the displayed contrast and luminance, cast to int.
		dh.addTextTLV(0x281050, "" + originalOne.contrastToCenter((int) displayedImageParam.getContrasteAndLuminance().getContraste()));
		dh.addTextTLV(0x281051, "" + originalOne.brightnessToWidth((int) displayedImageParam.getContrasteAndLuminance().getLuminance()));
		dh.transferTLV(odh, 0x281053);
		dh.transferTLV(odh, 0x281052);
		dh.transferTLV(odh, 0x280100);
		dh.transferTLV(odh, 0x280101);
		dh.transferTLV(odh, 0x280102);

		// PET and NM images are stored as NM; other modalities are kept (OT if empty)
		// and stored as Secondary Capture
		String modality = odh.getTLV(0x80060).getString().toUpperCase().trim();
		if ("PET".equals(modality) || "PT".equals(modality) || "NM".equals(modality)) {
			dicomTLV t = new dicomTLV(0x80060, "NM".getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80016, "1.2.840.10008.5.1.4.1.1.20".getBytes());
			dh.addATLV(t);
		} else {
			dicomTLV t = new dicomTLV(0x80060, modality.isEmpty() ? "OT".getBytes() : modality.getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80016, "1.2.840.10008.5.1.4.1.1.7".getBytes());
			dh.addATLV(t);
			t = new dicomTLV(0x80064, "WSD".getBytes());
			dh.addATLV(t);
		}

		dh.transferTLV(odh, 0x80080);
		// Pixel description fields are adapted to the new image last, after the copied ones.
		dh.adaptImagePixelInfo(newone, null);

	}

	/**
	 * -1 when the slice is not a cell of this grid.
	 */
	private int getImageSlicePosition(ImageSlice is) {
		for (int i = 0; i < myImageSlices.length; i++) {
			if (myImageSlices[i] == is)
				return i;
		}
		return -1;
	}

	/**
	 * -1 when there is no first cell.
	 */
	public float getImageRatioToPrint() {
		if (myImageSlices != null && myImageSlices.length > 0 && myImageSlices[0] != null)
			return myImageSlices[0].getImageRatioToPrint();
		return -1;
	}

	public void setLastSelected(int sel) {
		this.lastSelectedSliceIndex = sel;
	}

	public int getLastSelected() {
		return this.lastSelectedSliceIndex;
	}

	public void doFileChangeDemographics() {
		dm myDocument = (dm) getDicomStudy().getDmRef();
		myDocument.changeDemographic(this);
		redrawInside();
	}

	/**
	 * Sets both pixel spacings of every slice to f and switches every object's measure display
	 * unit to "mm".
	 */
	private void setCalibration(float f) {
		for (int i = 0; i < getDicomStudy().getNbSlices(); i++) {
			getDicomStudy().data.get(i).pixelSpacingX = f;
			getDicomStudy().data.get(i).pixelSpacingY = f;
			List<ObjectOverlay> ob = getDicomStudy().data.get(i).getObjects();
			if (ob != null) {
				for (ObjectOverlay anOb : ob) {
					anOb.getObjectOverlayParams().setMeasureDisplayUnit("mm");
				}
			}

		}
	}

	/**
	 * Rewrites every viewer URL that points at the old element id to the new element and document
	 * ids and updates the viewer manager's index; oldDocId is not used.
	 */
	public static void changeElementURL(DocMM theDoc, basicElHeader bel, String oldDocId, String oldElId) {
		List<Viewer> viewers = ViewerManager.getViewerList();
		for (Viewer viewer : viewers) {
			ViewerURL url = viewer.getURL();
			if (url.getEmId().equals(oldElId)) {
				url.setEmId(bel.getId());
				url.setDmId(theDoc.getId());
				ViewerManager.updateElementId(bel, oldElId);
			}
		}
	}

	private void updateIcon(dicomStudy ds) {
		// The preview icon is made from the middle slice, index count/2, so slice 5 of 11.
		int i = ds.getNbSlices() / 2;
		ds.setIcon(((DicomStudyCompressor) getDicomStudy().getCompressor()).createPreviewForDicomImage(ds.data.get(i), 128, 50));
	}

	public boolean isOverlaysExported() {
		return exportOverlay;
	}

	public boolean isOrthoWindow() {
		return false;
	}

	public void repaintSlicesExcept(dicomImage di) {
		if (myImageSlices == null) {
			return;
		}

		for (ImageWindowSlice is : myImageSlices) {
			if (is.getDicomImage() != di) {
				is.repaint();
			}
		}

	}

	/**
	 * Static: repaints the cell showing di in each ImageWindow; when the image's study is known,
	 * only windows on that study are searched.
	 */
	public static void repaintDicomImage(dicomImage di) {
		dicomStudy ds = di.getDicomStudy();
		// We have to search in all viewer to take on the di
		List<Viewer> list = ViewerManager.getViewerList();
		for (Viewer aList : list) {
			if (aList instanceof ImageWindow) {
				ImageWindow iw = (ImageWindow) aList;
				if (ds != null)
					if (iw.getDicomStudy() != ds)
						continue;
				ImageSlice is = iw.getImageSlice(di);
				if (is != null) {
					is.repaint();
				}
			}
		}
	}

	private ImageSlice getImageSlice(dicomImage di) {
		if (myImageSlices == null) {
			return null;
		}

		for (ImageWindowSlice myImageSlice : myImageSlices) {
			if (myImageSlice.getDicomImage() == di) {
				return myImageSlice;
			}
		}
		return null;
	}

	@Override
	public ImageSliceViewerActions getActions() {
		return actions;
	}

	/**
	 * Returns a new list on every call, so callers can change it without touching the grid array.
	 */
	@Override
	public List<ImageSlice> getImageSlices() {
		if (myImageSlices != null)
			return new ArrayList<>(VectorUtilities.toVector(myImageSlices));
		else
			return new ArrayList<>();
	}

	/**
	 * Compares neighbouring MPR images that share an orientation; any drop in Z position means
	 * descending. Pairs with different orientations are skipped, and fewer than two images give
	 * true.
	 */
	public boolean isAscendingOnZ() {
		dicomImage[] mprImages = getBaseDisplayedStudy().getMprImages();

		for (int i = 0; i < mprImages.length - 1; i++) {
			dicomImage firstImage = mprImages[i];
			dicomImage secondImage = mprImages[i + 1];

			if (!Arrays.equals(firstImage.getImageOrientation(), secondImage.getImageOrientation())) {
				continue;
			}
			if (secondImage.getImagePositionZ() < firstImage.getImagePositionZ()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reverses both the study data and the displayed entry list, renumbers, recomputes MPR data
	 * and redraws; the inverted flag toggles, so a second call restores the order.
	 */
	public boolean doImgProcInvertImageStack() {
		DisplayedStudy displayedStudy = getCurrentDisplayedStudy();
		if (displayedStudy != null) {
			dicomStudy displayedDicomStudy = displayedStudy.getDicomStudy();
			displayedDicomStudy.upsideDown();
			DicomImageAndParamList dicomImageAndParams = displayedStudy.getDicomImageAndParams();
			ArrayList<DicomImageAndParam> newList = new ArrayList<>(dicomImageAndParams.getList());
			Collections.reverse(newList);
			dicomImageAndParams.clear();
			dicomImageAndParams.addAll(newList);
			displayedStudy.renumberImages();
			prepareImages(-1);
			redrawInside();
			isImageStackInverted = !isImageStackInverted;
		}

		return true;
	}

	public void doZoom100() {
		setZoomFactor(100, true);
	}
	
	/**
	 * Closes this document's continuous viewers, clones each study with its document reference,
	 * opens a new 2D viewer on the clones, turns shared contrast off in both, copies slice
	 * indexes, makes the same cell current in the copy and selects free comparison. Returns null
	 * when the new viewer is not an ImageWindow.
	 */
	public ImageWindow cloneButCB() {
	    ViewerManager.closeContinuousViewers(VectorUtilities.newVector(getDicomStudy().getDmRef().getId()), this);

	    DisplayedStudyList studies = getDisplayedStudies().clone();
	    for (DisplayedStudy study : studies) {
	        dicomStudy ds = (dicomStudy) study.getDicomStudy().clone();
	        ds.setDmRef(study.getDicomStudy().getDmRef());
	        study.setDicomStudy(ds);
	        study.getImageWindowParam().setAlreadyDisplay(false);
	        study.getImageWindowParam().setNumberOfTheScreen(-1);
	    }
	    DicomStudyViewer viewer = startNewInstanceAt(studies, ViewerType.VIEWER_2D);
	    if (viewer instanceof ImageWindow) {
	        final ImageWindow iw = (ImageWindow) viewer;
	        iw.setContinuousDisplay(false);
	        Runnable r = new Runnable() {
	            public void run() {
	                iw.setTitle(getTitle() + " (Copy)");
	            }
	        };
	        // The copy's title is set later on the event thread.
	        SwingUtilities.invokeLater(r);
	        
	        this.getMouseToolsManager().setActionSelected("ShowSharedContrast", false);
	        iw.getMouseToolsManager().setActionSelected("ShowSharedContrast", false);
	        
	        getImageWindowParam().copySliceIndex(iw.getImageWindowParam());
	        iw.redrawInside();
	        
	        forceLastClickedImageSlice();
	        int curPos = this.getImageSlicePosition(this.getLastClickedImageSlice());
	        iw.setLastClickedImageSlice(iw.myImageSlices[curPos]);
	
	        iw.getMouseToolsManager().setActionSelected("FreeComparison", true);
	        
	        return iw;
	    }
	    return null;
	}

	/**
	 * Returns the study's own data list; without a study, a new empty vector.
	 */
	@Override
	public List<dicomImage> getDicomImages() {
		return getDicomStudy() != null ? getDicomStudy().data : new Vector<>();
	}

	@Override
	public List<dicomImage> getDicomImagesWithObjects() {
		return getDicomImages();
	}

	@Override
	public boolean forceFinish(boolean renumberContinuous) {
		// With renumberContinuous, the propagation viewers get continuous indices 0, 1, 2 in list
		// order while keeping their first slice. Then the base finish runs, listeners are cleared,
		// and the frame's panes are emptied and replaced.
		if (renumberContinuous) {
			List<ImageSliceViewer> viewers = getViewersForPropagation(false, true);
			int index = 0;
			for (ImageSliceViewer viewer : viewers) {
				int firstSlice = viewer.getImageWindowParam().getNumberOfFirstSlice(viewer.getDicomStudy());
				viewer.getImageWindowParam().setContinuousViewerIndex(index++);
				viewer.getImageWindowParam().setNumberOfFirstSlice(firstSlice, true);
			}
		}

		super.forceFinish(renumberContinuous);

		for(PreviewDispositionUpdater.WindowFinishListener windowFinishListener : windowFinishListeners) {
			windowFinishListener.onWindowFinish(this);
		}
		windowFinishListeners.clear();
		windowPositionListeners.clear();

		acceleratorManager = null;
		getRootPane().removeAll();
		getContentPane().removeAll();

		setJMenuBar(null);
		mainMenuBar = null;
		mainPanel = null;
		imageSliceContainerPanel = null;
		myThread = null;
		setRootPane(new JRootPane());
		imageConsumers.clear();
		return true;
	}

	/**
	 * Only a document of type dm can save links; any other document leaves ok false and shows the
	 * error.
	 */
	public boolean saveLayers() {
		setInfoLine(Language.translate("Saving layers"));
		boolean ok = false;
		try {
			dicomStudy ds = getDicomStudy();
			DocMM doc = ds.getDmRef();
			if (doc instanceof dm) {
				ok = ((dm) doc).saveLinks(ds.getRecipients());
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			ok = false;
		}
		if (!ok) {
			LorratecDialog.errorDialog("Save layers", this);
			setInfoLine(Language.translate(""));
		} else {
			setInfoLine(Language.translate("Layers correctly saved"));
		}
		return ok;
	}

	@Override
	public void setToFront(Viewer.ToFrontPolicy policy) {
		super.setToFront(policy);

		// The focus request on the grid runs later on the event thread, and only when the policy
		// equals the stored to-front policy; history-by-name studies also resynchronize.
		if (imageSliceContainerPanel != null && toFrontPolicy == policy) {
			Runnable run = new Runnable() {
				public void run() {
					if (imageSliceContainerPanel != null)
						imageSliceContainerPanel.requestFocus();
				}
			};
			SwingUtilities.invokeLater(run);
		}
		if (DicomUtilities.isMammoHistoryByName(getDicomStudy())) {
			updateFromSynchronization();
		}
	}

	public void addImageConsumer(IDicomImageConsumer newImageConsumer) {
		imageConsumers.addElement(newImageConsumer);
	}

	/**
	 * Builds the histogram of the last clicked slice's image, logs how many bins are positive and
	 * shows it.
	 */
	public void drawHistogram() {
		MessageDisplayer md = new MessageDisplayer(this);
		md.setInfo(Language.translate("Build histogram"));
		if (getLastClickedImageSlice() != null) {
			Histogram histo = new Histogram(getLastClickedImageSlice().getDicomImage());
			histo.computeHistogram(histo.tab, 0);
			LOGGER.info("Histogram: nb non null values = " + getNbNonNullValuesInArray(histo.getTab()) + "/" + histo.getTab().length);
			histo.findStart();
			histo.setVisible(true);
		}
		md.dispose();
	}

	/**
	 * Counts the entries greater than zero.
	 */
	private long getNbNonNullValuesInArray(int[] array) {
		int nb = 0;
		for (int anArray : array) {
			if (anArray > 0)
				nb++;
		}
		return nb;
	}

	private dicomImage[] getDicomImageArray() {
		List<dicomImage> dicomImagesToExport = getDicomImages();
		int numberOfDicomImagesToExport = dicomImagesToExport.size();
		dicomImage[] result = new dicomImage[numberOfDicomImagesToExport];
		for (int i = 0; i < numberOfDicomImagesToExport; i++) {
			result[i] = dicomImagesToExport.get(i);
		}
		return result;
	}

	/**
	 * Tells the study, notifies last-resolution listeners while holding the EventGroupManager
	 * lock, then gives each consumer a fresh array of the images; each consumer's failure is
	 * logged separately so the others still run.
	 */
	void notifyDecompressionFinished() {
		if (getDicomStudy() != null) {
			getDicomStudy().onDecompressionFinished();
		}

		EventGroupManager manager = EventGroupManager.getInstance();
		synchronized (manager) {
			try {
				ViewerListDecompressionFinishedListener.notifyLastResolutionAvailable(getDicomStudy());
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		for (int i = 0; i < imageConsumers.size(); i++) {
			IDicomImageConsumer currentConsumer = imageConsumers.elementAt(i);
			try {
				currentConsumer.loadDicomImages(getDicomImageArray());
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		if (actions != null && isVisible()) {
			actions.reevaluateEnabledActions();
		}
	}

	@Override
	public void applyFilteringKernel(String name) {
		super.applyFilteringKernel(name);
		redrawInside();
	}

	/**
	 * Applies the filtering kernel preset that follows the last applied one.
	 *
	 * @return the name of the applied filter, or <code>null</code> if there is no preset
	 */
	public String applyNextFilter() {
		// Steps to the preset after the last applied kernel name, compared ignoring case; no last
		// name starts at preset 0. A beep marks reaching the final preset. With presets A, B, C,
		// last B applies C and beeps; last C finds no next index and applies an empty name.
		Vector presets = FilteringKernelManager.getPresetManager().getAllPreset();
		if (presets.isEmpty()) {
			return null;
		}
		int index = -1;
		String lastAppliedKernel = getImageWindowParam().getFilteringKernelName();
		if (!lastAppliedKernel.isEmpty()) {
			for (int i = 0; i < presets.size(); i++) {
				FilteringKernel kernel = (FilteringKernel) presets.elementAt(i);
				if (kernel.getName().equalsIgnoreCase(lastAppliedKernel) && i + 1 < presets.size()) {
					index = i + 1;
				}
			}
		} else if (!presets.isEmpty()) {
			index = 0;
		}

		// The beep happens when the chosen index is the last preset, including the single-preset
		// case.
		if (index == presets.size() - 1) {
			Toolkit.getDefaultToolkit().beep();
		}

		String filterName = "";
		if (index >= 0) {
			filterName = ((FilteringKernel) presets.elementAt(index)).getName();
		}
		applyFilteringKernel(filterName);
		return filterName;
	}

	@Override
	public boolean getDisplayRefLinesEverywhere() {
		return displayRefLinesEverywhere;
	}

	@Override
	public void setDisplayRefLinesEverywhere(boolean b) {
		displayRefLinesEverywhere = b;
		// removeAllRefLines is kept as the inverse of the everywhere flag.
		removeAllRefLines = !displayRefLinesEverywhere;
	}

	@Override
	public String toString() {
		ImageWindowParam iwp = getImageWindowParam();
		String result;
		if (iwp != null) {
			result = getViewerType() + ": " + windowTitle + " (" + getImageWindowParam().getContinuousViewerIndex()
					+ ") " + (getCurrentEm() != null ? getCurrentEm().getId() : "");
		} else {
			result = super.toString();
		}
		return result;
	}

	/**
	 * Switches from the use of all screens to continuous viewers when possible.
	 */
	public void createContinuousViewers() {
		// Without parameters nothing happens; with all-screens use allowed to become continuous
		// viewers, the window switches to screen 1 and spreads itself.
		if (getImageWindowParam() == null) {
			return;
		}
		if (getImageWindowParam().getUseAllScreens() && DisplayOptimizer.canUseContinuousViewers()) {
			getImageWindowParam().setUseAllScreens(false);
			getImageWindowParam().setNumberOfTheScreen(1);
			optimizeDisplayOnScreens();
		}
	}

	/**
	 * Sets the selected dicom images.
	 *
	 * @param selectedDicomImages the selectedDicomImages to set
	 */
	private void setSelectedDicomImages(Vector<dicomImage> selectedDicomImages) {
		this.selectedDicomImages = selectedDicomImages;
	}

	/**
	 * Gets the selected dicom images.
	 *
	 * @return the selectedDicomImages
	 */
	@Override
	public Collection<dicomImage> getSelectedDicomImages() {
		// Falls back to the study's live selection until setSelectedOnly has stored a snapshot.
		if (selectedDicomImages == null) {
			return getDicomStudy().getSelectedImages();
		}
		return selectedDicomImages;
	}

	/**
	 * Variant for one displayed study: after the base update, applies iwp to that study's images
	 * and displayed parameters and to its own ImageWindowParam, recreating the grid when the
	 * matrix changed. It returns early when that study has no parameters.
	 */
	private void updateInnerFromImageWindowParam(dicomStudy ds, ImageWindowParam iwp) {
		super.updateInnerFromImageWindowParam(iwp, null, true, true);
		ImageWindowParam iwpToModify = getImageWindowParam(ds);

		if (iwpToModify == null) {
			return;
		}

		// The window size is read before any change so a resize caused by the update can be
		// detected below.
		Dimension oldSize = getSize();
		if (iwp.getDecorateOption() == DecorateOption.YES) {
			mainMenuBar.setVisible(iwp.getMenuDisplayed());
			boolean visible = iwp.getToolbarDisplayed();
			toolbarsPanel.setVisible(visible && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		}

		DisplayedStudy disp = getDisplayedStudy(ds);
		if (disp != null && disp.getDicomStudy() != null) {
			dicomStudy diStudy = disp.getDicomStudy();
			List<dicomImage> images = diStudy.getData();
			for (dicomImage di : images) {
				di.updateFromImageWindowParam(iwp);
			}
		}
		// TODO : see if it needed here, We must apply the clut from iwp to the sliceParam of the current sliceParam
		boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
		// The hub's global propagation flag is saved, turned off for the copy loop, and restored
		// in finally.
		try {
			DisplayedParamApplicationPropagationHub.setPropagationActive(false);
			DisplayedStudy displayedStudy = getDisplayedStudies().getDisplayedStudy(ds);
			DicomImageAndParamList imageAndParams = displayedStudy.getDicomImageAndParams();
			for (DicomImageAndParam imageAndParam : imageAndParams) {
				imageAndParam.getParameters().copyFrom(imageAndParam.getDicomImage().getSliceParam());
			}
		} finally {
			DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
		}

		// We need to get the previous dimension as the layout is redone
		// if you optimize the matrix in the preference window the matrix change
		// TODO: stop to use ImageWindowParam in the preferences
		// The mechanisme is too complex, this prevent to do a clear separation between preference data and ViewerParameters
		// like ImageWindowParam
		Dimension oldDim = iwpToModify.getMatrixDimension();

		// put the ImageWindowParam to recompute everything
		Dimension dim;
		if (iwp.isOptimizeMatrixDim()) {
			optimizeMatrix(false);
			dim = iwpToModify.getMatrixDimension();

		} else {
			dim = iwp.getMatrixDimension();
			iwpToModify.setMatrixDimension(dim);
		}
		// Recreate when either grid dimension differs; going from 2x2 to 2x3 does.
		boolean reCreateSlices = dim.height != oldDim.height || dim.width != oldDim.width; //si le matrix a change on linstancie.

		// copy the calibration value
		if (iwp.getCalibration() > 0) {
			setCalibration(iwp.getCalibration());
		}

		// Change slice information
		// copy the slice and starting slice in case of a reopen preference happened in ToolView
		iwp.copySliceIndex(iwpToModify);
		iwpToModify.setTransparency(iwp.getTransparency());
		iwpToModify.setMirrorFlip(iwp.isMirrorFlip());
		iwpToModify.setColorInverted(iwp.isColorInverted());
		iwpToModify.setDisplayClut(iwp.isDisplayClut());
		if (iwpToModify instanceof HangingProtocolParam && iwp instanceof HangingProtocolParam) {
			((HangingProtocolParam) iwpToModify)
					.setOriginalHangingProtocolName(((HangingProtocolParam) iwp).getOriginalHangingProtocolName());
			((HangingProtocolParam) iwpToModify)
					.setOriginalHangingProtocolFileName(((HangingProtocolParam) iwp).getOriginalHangingProtocolFileName());
			((HangingProtocolParam) iwpToModify).setCompareLayout(((HangingProtocolParam) iwp).getCompareLayout());
		}

		// The grid is recreated only when the matrix changed; when neither the window size nor the
		// matrix changed the view is redrawn, and a size change alone does nothing further here.
		Dimension newSize = getSize();
		if (newSize.width != oldSize.width || newSize.height != oldSize.height) {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			}
		} else {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			} else {
				// redraw the slices
				redrawInside();
			}
		}

		getActions().reevaluateToggleActions();

	}

	/**
	 * To take modification done in the global preference into this ImageWindow.
	 *
	 * @param iwp Modification done ImageWindowParam
	 */
	@Override
	protected void updateInnerFromImageWindowParam(ImageWindowParam iwp, Dimension previousDim, boolean updateSlices, boolean waitFinished) {

		// Main path for applying edited parameters: after the base update, menu and toolbar
		// visibility, images and displayed parameters, matrix, calibration, slice indexes and
		// display flags are taken from iwp, then the grid is rebuilt or redrawn.
		Dimension oldSize = getSize();
		super.updateInnerFromImageWindowParam(iwp, previousDim, updateSlices, waitFinished);
		if (iwp.getDecorateOption() == DecorateOption.YES) {
			mainMenuBar.setVisible(iwp.getMenuDisplayed());
			boolean visible = iwp.getToolbarDisplayed();
			toolbarsPanel.setVisible(visible && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		}

		// Only when updateSlices is set are the images and displayed parameters updated, with
		// propagation off as above, and the preset recorded.
		if (updateSlices) {
			List<dicomImage> images = getDicomStudy().getData();
			for (dicomImage image : images) {
				image.updateFromImageWindowParam(iwp);
			}

			// We must apply the clut from iwp to the sliceParam of the current sliceParam
			boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
			try {
				DisplayedParamApplicationPropagationHub.setPropagationActive(false);
				DisplayedStudyList studies = getDisplayedStudies();
				for (DisplayedStudy displayedStudy : studies) {
					DicomImageAndParamList imageAndParams = displayedStudy.getDicomImageAndParams();
					for (DicomImageAndParam imageAndParam : imageAndParams) {
						imageAndParam.getParameters().copyFrom(imageAndParam.getDicomImage().getSliceParam());
					}
				}
			} finally {
				DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
			}
			updateLastAppliedCBPreset(iwp.getCBPreset());
		}

		/*
		 * We need to get the previous dimension as the layout is redone if you optimize the matrix in the preference window
		 * the matrix change TODO: stop to use ImageWindowParam in the preferences The mechanisme is too complex, this
		 * prevent to do a clear separation between preference data and ViewerParameters like ImageWindowParam
		 */
		Dimension oldDim = previousDim;
		// Without a previous dimension, the current matrix is the reference, so only the change
		// made just below is detected.
		if (oldDim == null) {
			oldDim = getImageWindowParam().getMatrixDimension();
		}
		// put the ImageWindowParam to recompute everything
		Dimension dim;
		if (iwp.isOptimizeMatrixDim()) {
			// Optimization computes a matrix for this study and viewer count and clears the
			// optimize flag, so it runs once per request.
			optimizeMatrix(false);
			dim = getImageWindowParam().getMatrixDimension();

		} else {
			dim = iwp.getMatrixDimension();
			getImageWindowParam().setMatrixDimension(dim);
		}
		boolean reCreateSlices = dim.height != oldDim.height || dim.width != oldDim.width; //si le matrix a change on reinstancie les
		// images internes.

		// copy the calibration value
		if (iwp.getCalibration() > 0) {
			setCalibration(iwp.getCalibration());
		}
		// copy the slice and starting slice in case of a reopen preference happened in ToolView
		iwp.copySliceIndex(getImageWindowParam());
		getImageWindowParam().setTransparency(iwp.getTransparency());

		getImageWindowParam().setMirrorFlip(iwp.isMirrorFlip());
		getImageWindowParam().setColorInverted(iwp.isColorInverted());
		getImageWindowParam().setDisplayClut(iwp.isDisplayClut());


		if (getImageWindowParam() instanceof HangingProtocolParam && iwp instanceof HangingProtocolParam) {
			((HangingProtocolParam) getImageWindowParam())
					.setOriginalHangingProtocolName(((HangingProtocolParam) iwp).getOriginalHangingProtocolName());
			((HangingProtocolParam) getImageWindowParam())
					.setOriginalHangingProtocolFileName(((HangingProtocolParam) iwp).getOriginalHangingProtocolFileName());
			((HangingProtocolParam) getImageWindowParam()).setCompareLayout(((HangingProtocolParam) iwp).getCompareLayout());
		}

		Dimension newSize = getSize();
		if (newSize.width != oldSize.width || newSize.height != oldSize.height) {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			}
		} else {
			if (reCreateSlices && myImageSlices != null) {
				createImageSlices();
			} else {
				// redraw the slices
				redrawInside();
			}
		}

		getActions().reevaluateToggleActions();
	}

	/**
	 * Optimize matrix.
	 *
	 * @param apply is the new dimension applied to the viewer?
	 *
	 * @return <code>true</code> is the dimension has been changed
	 */
	public boolean optimizeMatrix(boolean apply) {
		// findDefaultMatrix receives the viewer count, this window plus its propagation viewers.
		// The optimize flag is cleared. With apply, starting slices are recomputed, the grid is
		// rebuilt only if its size changed, and offsets propagate.
		Dimension matrix = getImageWindowParam().findDefaultMatrix(getDicomStudy(), getViewersForPropagation(false, true).size() + 1);
		boolean matrixChanged = matrix.getWidth() != getImageWindowParam().getMatrixDimension().getWidth()
				|| matrix.getHeight() != getImageWindowParam().getMatrixDimension().getHeight();
		getImageWindowParam().setMatrixDimension(matrix);
		getImageWindowParam().setOptimizeMatrixDim(false);
		if (apply) {
			updateStartingSlices();
			if (matrixChanged) {
				createImageSlices();
			}
			propagateOffsetAndChangings(false);
		}
		return matrixChanged;
	}

	@Override
	protected void onWindowActivated() {
		super.onWindowActivated();
		// On activation, reference lines are cleared when this window shows them everywhere and
		// has finished decoding.
		if (getDicomStudy() != null && isDecompressionFinished()) {
			if (displayRefLinesEverywhere) {
				RefLineManager.getInstance().removeAllRefLines();
			}
		}

		// 3D application domain: check the other viewers too
		if (getSelectedTAD() == TAD_LINKED_VIEWERS) {
			// In linked-viewer mode, the same check is made on each linked reference-line
			// presenter.
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
			for (Object aPropagate : propagate) {
				if (aPropagate instanceof RefLineManager.RefLinePresenter) {
					RefLineManager.RefLinePresenter rlp = (RefLineManager.RefLinePresenter) aPropagate;
					if (rlp.getDicomStudy() != null && rlp.isDecompressionFinished()) {
						if (rlp.getDisplayRefLinesEverywhere()) {
							RefLineManager.getInstance().removeAllRefLines();
						}
					}
				}
			}
		}
	}

	/**
	 * Iconifying and deiconifying both notify the position listeners with this window.
	 */
	@Override
	protected void onWindowIconified() {
		for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
			windowPositionListener.onWindowPositionned(this);
		}
	}

	@Override
	protected void onWindowDeiconified() {
		for (PreviewDispositionUpdater.WindowPositionListener windowPositionListener : windowPositionListeners) {
			windowPositionListener.onWindowPositionned(this);
		}
	}

	/**
	 * Gets the gap between slices.
	 *
	 * @return gap between slices
	 */
	public float getGapBetweenSlices() {
		return gapBetweenSlices;
	}

	/**
	 * Cache for getPixelSize, where -1 means not yet computed; prepareImages stores the gap it was
	 * asked for, which may be -1 again.
	 */
	private float sliceGap = -1.f; 
	private static final String EXPORT_FORMAT_PGMX = "PGMX";
	private static final String EXPORT_FORMAT_LORRATEC = "lorratec";

	protected void prepareImages(float newSliceGap) {
		// don't ask for spacing if it is not decompressed and volumic study
		if (!getDicomStudy().isFirstResolutionAvailable()) {
			// Nothing is prepared until the first resolution is available.
			return;
		}

		sliceGap = newSliceGap;

		// If the first MPR set has more than two images, all with position and orientation, and
		// not all at one position, synchro switches to 3D mode.
		List<dicomImage[]> mprImages = DicomUtilities.computeMprDicomImagesSets(getDicomStudy());
		getCurrentDisplayedStudy().setMprImages(mprImages);
		// if we are in multi mpr image - try to set the mode 3d it required
		if (mprImages != null && !mprImages.isEmpty() && mprImages.get(0).length > 2) {
			// check if all of them have defined orientation & position
			if (VectorUtilities.all(mprImages, new Condition<dicomImage[]>() {
				@Override
				public boolean test(dicomImage[] images) {
					return VectorUtilities.all(images, new Condition<dicomImage>() {
						@Override
						public boolean test(dicomImage image) {
							return image.isImagePositionDefined() && image.isImageOrientationDefined();
						}
					});
				}
			})) {
				// Now check if at least there are two images in the list that have different position
				boolean multiplePositions = containsMultiplePositions(mprImages);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Check if all images have same position, multiple positions=" + multiplePositions);
				if (multiplePositions) {
					synchro.to3DMode();
				} else {
					LOGGER.warn("All images have the same ImagePosition, hence ImagePosition is not usable");
				}
			}
		}

		if (!mprImages.isEmpty() && mprImages.get(0).length > 0 && synchro != null) {
			// The gap is newSliceGap, or computed automatically when it is -1, from the first set;
			// it is stored here and in the study.
			gapBetweenSlices = DicomUtilities.computeGapBetweenSlices(mprImages.get(0), this, newSliceGap, false);
			getDicomStudy().setGapBetweenSlices(gapBetweenSlices);
			// Force the first synchro to be in the center of the object
			if (!synchro.isFirstSynchroDone()) {
				// Only on the first synchronization, synchro is set from pixel (0,0,0) and frozen
				// there.
				PixelPosition3D pixelPosition = new PixelPosition3D(0, 0, 0);
				synchro.updateFrom(pixelPosition);
				synchro.freezeSynchronizationPoint();
			}
		}
		// CubicVoxelChangedEvent is fired even when no MPR data was found.
		getEventProducer().fireEvent(new CubicVoxelChangedEvent(this));

	}

	private boolean containsMultiplePositions(List<dicomImage[]> mprImages) {
		// Compares every image position with the first image of the first set and stops at the
		// first difference; empty input counts as not multiple.
		boolean allSame = true; // considered all the same per default
		if (!mprImages.isEmpty() && mprImages.get(0).length > 0) {
			float[] firstImagePosition = mprImages.get(0)[0].getImagePosition();
			for (dicomImage[] imageArray : mprImages) {
				for (dicomImage image : imageArray) {
					if (!Arrays.equals(image.getImagePosition(), firstImagePosition)) {
						allSame = false;
						break;
					}
				}
				if (!allSame) {
					break;
				}
			}
		}
		return !allSame; // return true if not all the same
	}

	@Override
	public void computeSliceSpacingAuto() {
		// -1 asks prepareImages for an automatic gap.
		gapBetweenSlices = -1;
		prepareImages(gapBetweenSlices);
	}

	/**
	 * Asks the user for the slice spacing and prepares the images with it.
	 *
	 * @return <code>true</code> if the user confirmed the dialog
	 */
	public boolean modifyDepth() {
		// tag (0018,0088) Spacing Between Slices
		String dicomValue = getDicomStudy().data.get(0).dh.getTLV(1573000).getString();
		// The dialog starts from the current gap and the header string read above; on OK, the
		// images are prepared again with the entered thickness.
		sliceThickDialog pd = new sliceThickDialog(this, gapBetweenSlices, dicomValue);
		pd.show();
		if (pd.isOkResult()) {
			float sliceThick = pd.getSliceThickness();
			prepareImages(sliceThick);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the nb images on screens.
	 *
	 * @return the nbImagesOnScreens
	 */
	private int getNbImagesOnScreens() {
		// Cells times (1 + propagation viewers); a 2x2 grid with two linked viewers gives 12.
		int nbVis = getImageWindowParam().getMatrixDimension().width * getImageWindowParam().getMatrixDimension().height;
		List<ImageSliceViewer> viewers = getViewersForPropagation(false, true);
		return nbVis * (viewers.size() + 1);
	}

	/**
	 * Moves the first displayed slice to the given one, within the navigation limits.
	 */
	private void navigateTo(int newSlice, boolean isAdjusting) {
		// Clears the out-of-range state, clamps the target, scrolls, then logs and notifies
		// listeners of the move.
		setSynchroOutOfRange(false); // the slice can now be displayed again
		updateFirstValue(limitNavigation(newSlice), isAdjusting);
		String reason = "navigateTo " + (isAdjusting ? "adjusting" : "") + " slice '" + newSlice + "'";
		onUserNavigated(reason);
		notifySliceMoved();
	}

	/**
	 * Limit the navigation to the value of the new slice.
	 *
	 * @param newSlice the new slice
	 * @return the limited slices numbers;
	 */
	private int limitNavigation(int newSlice) {
		// min = continuous index * cells; max = max(0, displayable - cells on all screens + min).
		// Viewer index 1, a 2x2 grid, 2 viewers and 30 slices give min 4 and max 30 - 8 + 4 = 26,
		// so 40 becomes 26 and 0 becomes 4.
		int onScreens = getNbImagesOnScreens();
		int min = getImageWindowParam().getContinuousViewerIndex() * getImageWindowParam().getMatrixDimension().width
				* getImageWindowParam().getMatrixDimension().height;
		int max = Math.max(0, getImageWindowParam().getNumberOfDisplayableSlices(getBaseDisplayedStudy()) - onScreens + min);
		newSlice = Math.max(min, newSlice);
		newSlice = Math.min(max, newSlice);
		return newSlice;
	}

	@Override
	public void navigateUp() {
		// One row up or down: the first slice minus or plus the matrix width.
		navigateTo(
				getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) - getImageWindowParam().getMatrixDimension().width, false);
	}

	@Override
	public void navigateDown() {
		navigateTo(
				getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) + getImageWindowParam().getMatrixDimension().width, false);
	}

	/**
	 * A page is all cells on all linked screens.
	 */
	public void navigatePageUp() {
		navigateTo(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) - getNbImagesOnScreens(), false);
	}

	public void navigatePageDown() {
		navigateTo(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()) + getNbImagesOnScreens(), false);

	}

	public void navigateToHome() {
		navigateTo(0, false);
	}

	/**
	 * The clamp turns the last slice into the last reachable first slice, so the final page is
	 * shown.
	 */
	public void navigateToEnd() {
		navigateTo(getDicomStudy().getNbSlices() - 1, false);

	}

	/**
	 * In 3D viewers, all the SR don't have the same gap between slices. In this case we disable the matrix dim modif.
	 *
	 * @return The matrix dimension modification is enable
	 */
	public boolean isMatrixDimEnabled() {
		// In linked-viewer mode on a decoded volumic study, false when any decoded volumic linked
		// ImageWindow has a different slice gap; true otherwise.
		if (toolApplicationDomain == TAD_LINKED_VIEWERS && isDecompressionFinished()) {
			// study opened ans 3D mode
			if (getDicomStudy().isVolumicStudy()) {
				float myGap = getGapBetweenSlices();
				List<ImageSliceViewer> viewers = getViewersForPropagation(true, false);
				for (ImageSliceViewer viewer : viewers) {
					if (viewer instanceof ImageWindow) {
						ImageWindow iw = (ImageWindow) viewer;
						// COmparing with the plain == should be OK... caution : can be -1f if never set
						if (iw.isDecompressionFinished() && iw.getDicomStudy().isVolumicStudy() && iw.getGapBetweenSlices() != myGap) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void setApplicationDomain(int applicationDomain) {
		super.setApplicationDomain(applicationDomain);
		// After the domain changes, a 1x1 grid is forced when linked volumes disagree on slice
		// gap.
		if (!isMatrixDimEnabled()) {
			forceMatrixDim(new Dimension(1, 1));
		}
	}

	private void forceMatrixDim(Dimension dim) {
		// 3D viewers keep their dimension. Otherwise only a missing or different matrix is
		// replaced, with optimization turned off so it is not recomputed, and the change is then
		// applied.
		if (getImageWindowParam() != null && getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D) {
			return; // dimension forced for 3D viewer
		}
		if (getImageWindowParam() != null
				&& (getImageWindowParam().getMatrixDimension() == null
				|| getImageWindowParam().getMatrixDimension().getWidth() != dim.getWidth()
				|| getImageWindowParam().getMatrixDimension().getHeight() != dim.getHeight())) {
			getImageWindowParam().setMatrixDimension(dim);
			// evite de le recalculer... sinon si l'on passe d'un layout 2x2 vers 2x7 et inversement il y aura toujours 2x2!!
			getImageWindowParam().setOptimizeMatrixDim(false);
			applyMatrixDimensionModification();
		}
	}

	@Override
	public void onOrthoPointer(ImageSlice is, Point point, boolean isDragging) {
		display3DPointer = true;
		// Maps the screen point to image pixels, then to a patient position that drives synchro.
		int realX = is.computeRealX(point.x);
		int realY = is.computeRealY(point.y);
		dicomImage sliceImage = is.getDicomImage();
		if (thisLorratecApplication.isDevModeEnabled()) {
			// DEV MODE
			int pixel = sliceImage.getPixelRaster().getPixel(realX, realY);
			// Dev mode shows raw and rescaled values, rescaled = value * slope + shift; 1000 with
			// slope 1 and shift -1024 gives -24.
			float rescaledValue = pixel * sliceImage.getSlope() + sliceImage.getShift();
			is.getImageSliceViewer().setInfoLine("Pixel value(" + realX + "," + realY + ")=" + pixel + " Rescaled:" + rescaledValue);
		}
		PatientPosition3D patientPosition = sliceImage.computePatientPosition(new VoxelPosition3D(realX, realY, 0));
		synchro.updateFrom(patientPosition, isDragging);
		String reason = "onOrthoPointer " + (isDragging ? "dragging " : "") + "Point [" + point + "]";
		onUserNavigated(reason);
		repaintSlices();

		// on propage l'information de display pointer vers toutes les autres vues
		if (getSelectedTAD() == TAD_LINKED_VIEWERS) {
			// In linked-viewer mode, the pointer is turned on in each linked ImageWindow as well.
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, true);
			for (ImageSliceViewer viewer : propagate) {
				if (viewer instanceof ImageWindow) {
					((ImageWindow) viewer).display3DPointer = true;
				}
			}
		}

		setSynchroOutOfRange(false); // important pour la croix qui suit le pointer!!!
		// Utile seulement pour la vue synchro ! (croix en 3D)
		propagateSynchronization(is);
		// Reference lines are updated only on calls that are not part of a drag.
		if (!isDragging) {
			RefLineManager.getInstance().updateReference(this);
		}
	}

	@Override
	public void onOrthoPointerDeactivate() {
		display3DPointer = false;
		// Turns the pointer off here and in linked ImageWindows, repaints, then propagates
		// synchronization once per cell.
		if (getSelectedTAD() == TAD_LINKED_VIEWERS) {
			List<ImageSliceViewer> propagate = getViewersForPropagation(true, true);
			for (ImageSliceViewer viewer : propagate) {
				if (viewer instanceof ImageWindow) {
					((ImageWindow) viewer).setDisplay3DPointer(false);
				}
			}
		}
		repaintSlices();
		List<ImageSlice> imageSlices = getImageSlices();
		for (ImageSlice is : imageSlices) {
			propagateSynchronization(is);
		}
	}

	@Override
	public boolean isDisplay3DPointer() {
		return display3DPointer;
	}
	
	// 3D pointer ===============================================================
	@Override
	public void update3DPointerPosition(ImageSlice is) {
	     // Converts the synchronized pixel X and Y to the slice's display coordinates; null
	     // removes the cross.
	     if (display3DPointer) {
	    	 PixelPosition3D pixelPosition 	= synchro.toPixelPosition();
	 	     is.pointer3DPosition= new Point(is.computeDisplayX((int) pixelPosition.getX()),  is.computeDisplayY((int) pixelPosition.getY()));
	     } else {
	    	 is.pointer3DPosition = null;
	     }
	}
	
	
	@Override
	public String getToolPropertyName(MouseToolsManager.ToolSides side) {
	
		// Maps each mouse side to the property name holding its tools; an unlisted side gives
		// null.
		switch (side) {
		case LEFT:
			return "leftTools"; //$NON-NLS-1$
		case RIGHT:
			return "rightTools"; //$NON-NLS-1$
		case CENTER:
			return "centerTools"; //$NON-NLS-1$
		case WHEEL:
			return "wheelTools"; //$NON-NLS-1$
		case LEFTANDRIGHT:
			return "leftAndRightTools"; //$NON-NLS-1$
		case CENTERANDRIGHT:
			return "centerAndRightTools"; //$NON-NLS-1$
		case LEFTANDCENTER:
			return "leftAndCenterTools"; //$NON-NLS-1$
		case BACK:
			return "backTools"; //$NON-NLS-1$
		case FORWARD:
			return "forwardTools"; //$NON-NLS-1$
		default:
			return null;
		}
	}
	
	
	/**
	 * Get the {@link ImageWindowParam} that contains general window parameters. 
	 * Create a new one if needed
	 */
	@Override
	public ImageWindowParam getImageWindowParam() {
		// Never returns null: when the base has none, an empty parameter object is created and
		// stored.
		ImageWindowParam iwp = super.getImageWindowParam();
		
		// We may need to instantiate a new ImageWindowParam , if the super method has not found it
		if (iwp == null) {
			iwp = new ImageWindowParam();
			setImageWindowParam(iwp);
		}
		return iwp;
	}
	
	@Override
	public Boolean isSliceOnCorner(ImageSlice slice, DisplayedTextList.Corner corner) {
		// Null for a slice not in the grid. A top corner needs row 0 and a bottom one the last
		// row; a left corner needs column 0 and a right one the last column. On a 3-wide, 2-high
		// grid, index 0 is top-left and index 5 bottom-right.
		final Dimension matrix 	= getImageWindowParam().getMatrixDimension();
		int index 				= -1;
	
		for(int i = 0; i < myImageSlices.length && index < 0; i++) {
			if(myImageSlices[i] == slice) {
				index = i;
			}
		}
		if (index == -1) {
			return null;
		}
		if(corner.isTop() && index >= matrix.width) {
			return false;
		}
		if(!corner.isTop() && index < (matrix.height - 1) * matrix.width) {
			return false;
		}
		if(corner.isLeft() && ((index % matrix.width) != 0)) {
			return false;
		}
		if(corner.isLeft() || ((index % matrix.width) == matrix.width - 1)) {
			return true;
		}
		return false;
	}

	@Override
	void checkDisplayedStudies() {
		super.checkDisplayedStudies();
		// With exactly two displayed studies, adds the fusion controls, and the dose controls when
		// a dose plane layer is present, fires FusionFinishedEvent, and later on the event thread
		// switches the current study to the best SUV study when that study is an SUV study or
		// nothing is current.
		if (getDisplayedStudies().size() == 2) { // must display Fusion menu
			fusionControlPanel = new FusionControlPanel(this);
			JPanel fusionControllerPanel = new ControllerContainer(fusionControlPanel,"FUS");
			addPanelInMainPanel(fusionControllerPanel);
			if (isRTDoseOpened(getDisplayedStudies())){
				doseLayerToolbar = new DoseLayerToolbar(this); 
				JPanel doseControllerPanel = new ControllerContainer(doseLayerToolbar,"RTDOSE");
				addPanelInMainPanel(doseControllerPanel);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sending FusionFinishedEvent for {} viewer #{}",this.getViewerType(),hashCode()); //$NON-NLS-1$
			}
			getEventProducer().fireEvent(new FusionFinishedEvent(this));
			
			//Change the currentDisplayedStudy with the SUV one
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ImageWindow viewer					= ImageWindow.this;
				    DisplayedStudyList displayedStudies = viewer.getDisplayedStudies();
				    DisplayedStudy suvDS = viewer.getBestSUVDisplayedStudy();
				    if (displayedStudies != null && !displayedStudies.isEmpty()) {
					   
					    if (suvDS != null && (suvDS.getDicomStudy() != null && suvDS.getDicomStudy().isSUVStudy() || viewer.getCurrentDisplayedStudy() == null)) {
							viewer.setCurrentDisplayedStudy(suvDS);
						}
					}
				}
			});
		}
	}
	
	/**
	 * 
	 * @param displayedStudyList
	 * @return True if a RTDose is opened in this viewer
	 */
	 
	private boolean isRTDoseOpened(DisplayedStudyList displayedStudyList){
			
		
		// True as soon as one displayed study's layer is a dose plane layer.
		for ( DisplayedStudy displayedStudy : displayedStudyList.getList()){
			
			
			if ( displayedStudy.getStudyLayer() != null && displayedStudy.getStudyLayer() instanceof StudyLayerDosePlane){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Key events are forwarded to the grid panel, which is the component that receives focus.
	 */
	@Override
	public void dispatchKeyEvent(KeyEvent e) {
		imageSliceContainerPanel.dispatchEvent(e);
	}
	

	/**
	 * Cell index of the slice, or -1 when absent or when there is no grid.
	 */
	public int getNumberOfSlice(ImageSlice slice) {
		
		if (myImageSlices == null)
			return -1;
			
		for (int i = 0; i < myImageSlices.length; i ++)
			if (myImageSlices[i] == slice)
				return i;
		return -1; 
	}// getNumberOfSlice	
	
	
	/**
	 * Switches two images in the current displayed study
	 * @param di1 A dicomImage in the current dicomStudy
	 * @param di2 Another dicomImage in the current dicomStudy
	 * @return true if the two images have been switched, false if not
	 */
	 
	public boolean switchImages(dicomImage di1, dicomImage di2){
		
		// Refuses null, identical or state-2 images and images outside this study; otherwise swaps
		// them in the slice indexes and, on success, redraws this window and copies the indexes to
		// each propagation viewer, redrawing ImageWindows.
		if ( di1 == null || di2 == null || di1 == di2 || di1.getState() == 2 || di2.getState() == 2 )
			return false;
		
		List<dicomImage> dicomImages = getDicomImages();
			if ( !dicomImages.contains( di1 ) || !dicomImages.contains( di2 ) )
				return false;
			
			
		if ( getImageWindowParam().getSliceIndexes().switchIndexes( di1, di2, getBaseDisplayedStudy(),  getImageWindowParam().isSelectedOnly() ) ){
			redrawInside();
			List<ImageSliceViewer> viewersForPropagation = this.getViewersForPropagation(false, true);
			for (ImageSliceViewer imageWindow: viewersForPropagation) {
				this.getImageWindowParam().copySliceIndex(imageWindow.getImageWindowParam());
				if (imageWindow instanceof ImageWindow)
					((ImageWindow)imageWindow).redrawInside();
			}
			
			return true;
		
		}		else
			
			return false;
	}
	
	@Override
	public StudyLayerList getStudyLayers() {
		// Null when no study is current; otherwise the layers of the window's study.
		if (getCurrentDisplayedStudy() == null) 
			return null;
		else 
			return getDicomStudy().getStudyLayers();
	}
	
	
	@Override
	public void propagateOffsetAndChangings(boolean toSharedViewers, boolean updateSlicesFromParam) {
		super.propagateOffsetAndChangings(toSharedViewers,updateSlicesFromParam);
		
		
		// After the base propagation, this part is skipped while synchro is updating or
		// propagating.
		if (synchro.isUpdating()) return;
		if (synchro.isPropagating()) {
            return;
        }
				
		// In linked-viewer mode with sharing, synchro is first set from this window's first slice,
		// and its delta and axes are taken for the linked viewers.
		if (toSharedViewers & getSelectedTAD() == TAD_LINKED_VIEWERS) {
				synchro.updateFromPixelZ(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()),false); 			
				
				Point3D dmm = synchro.getAdjustmentCoordinates();
			
				Map<String,PatientAxes> patientAxes = synchro.getAllPatientAxes();
				 
				//copy the imageWindowParam of the current viewer to the compatible propagating viewers
				List<ImageSliceViewer> propagate = getViewersForPropagation(true, false);
				for (final ImageSliceViewer iw : propagate) {
					// Only linked viewers at continuous index 0 that share at least one modality
					// with this window are updated.
					if (iw.getImageWindowParam().getContinuousViewerIndex() == 0 && VectorUtilities.atLeastOne(getModalities(), new Condition<String>() {
						@Override
						public boolean test(final String modality1) {
							return VectorUtilities.atLeastOne(iw.getModalities(), new Condition<String>() {
								@Override
								public boolean test(final String modality2) {
									return (modality1.equals(modality2));
								}
							});
						}
					})) {

						final ImageWindowParam iwpp = prepareParamsForPropagation(iw, false);; 

						
						// A compatible synchro is moved by the same delta and axes and its Z gives
						// the viewer's first slice; an incompatible one keeps its current first
						// slice. Each viewer then propagates locally without sharing.
						if (synchro.isCompatibleWith(iw.synchro)) {
							iw.synchro.adjustCoordinates(dmm, false);
							if (patientAxes != null){
								iw.synchro.adjustAllAxes(patientAxes);
							}

							iwpp.setNumberOfFirstSlice((int) iw.synchro.toPixelPosition().getZ());
						}else {
							iwpp.setNumberOfFirstSlice(iw.getImageWindowParam().getNumberOfFirstSlice(iw.getDicomStudy()));
						}

						applyImageWindowParamModification(iw, iwpp, updateSlicesFromParam );
						iw.propagateOffsetAndChangings(false);
					}
				}
				
		}
		
		
			
	}// propagateOffsetAndChangings
	
	/**
	 * Does nothing in this class.
	 */
	@Override
	protected void updateSynchronization(ImageSlice sourceSlice, Map<String, PatientAxes> patientAxes, dicomStudy dicomStudy,
			boolean isAdjusting) {
		
	}

	@Override
	public void localBedPositionComparison(PatientPosition3D position,
			PatientAxes patientAxes, boolean anatomicalMode) {
		super.localBedPositionComparison(position,patientAxes,anatomicalMode);
		// After the base, the first slice moves to synchro's pixel Z and the window redraws only
		// if it changed.
		PixelPosition3D pp = synchro.toPixelPosition();

		if (getImageWindowParam().setNumberOfFirstSlice((int)pp.getZ(), true) )
			redrawInside(); // The slice change, so redraw this viewer
		
	}

	@Override
	public PatientPosition3D getFocusPoint() {
		// With the 3D pointer, the synchronized position; otherwise, once decoded, the centre
		// pixel of the current image when it is one of the MPR images. Null with no current slice,
		// an image in state 2, or any other case.
		if ( getLastClickedImageSlice() != null){
			dicomImage dicomImage 			= getLastClickedImageSlice().getDicomImage();
			
			if ( dicomImage.getState() != 2){
				if ( isDisplay3DPointer())
					return synchro.toPatientPosition();
				else if ( isDecompressionFinished() && 
						VectorUtilities.contains(Arrays.asList(getDicomStudy().getMprDicomImages()), dicomImage, new VectorUtilities.EqualComparator<dicomImage>() )) {
						VoxelPosition3D vp 			= new VoxelPosition3D( dicomImage.getFinalWidth() / 2, dicomImage.getFinalHeight() / 2, 0.0); 				
						return dicomImage.computePatientPosition(vp);
				}else 
					return null;
			}else 
				return null;
		} else 
			return null;
	}
	
	/**
	 * Propagate free comparison to the linked viewers
	 * @param propagate whether the comparison is propagated
	 */
	@Override
	public void localFreeComparison(boolean propagate) {
		// Freezes synchro at the current first slice, or at 0 when index names are set, moves
		// there, then runs the base.
		int first=0;
		if (getImageWindowParam().getIndexNames() == null ) {
			first = getImageWindowParam().getNumberOfFirstSlice(getDicomStudy());
		}
		synchro.updateFromPixelZ(first,false);
		synchro.freezeSynchronizationPoint();
		if (getImageWindowParam().setNumberOfFirstSlice(first, true) ) {
			redrawInside();
		}
		super.localFreeComparison(propagate);
	}

	/**
	 * Add a fusion layer, then call checkDisplayedStudies() to set the image layers.
	 */
	@Override
    public void addFusionLayer(DisplayedStudy disp, StudyLayer.LayerType layerType) { 	
    	// checkDisplayedStudies runs after the study is added, so a second study now brings in the
    	// fusion controls; layerType is not used.
    	addDisplayedStudy(disp);
		PreviewFramesManager.getInstance().checkPreviewDisplayIcon(this, true);
		checkDisplayedStudies();  
    }

	 
	@Override
	public void initVolumeCurves(String studyId){
	}

	@Override
	public boolean isLiveNavigationComparison(){

		
		// Always true here, which makes updateSynchronization apply live moves.
		return true;
	}
	
	@Override
	public void addPanelInMainPanel(JComponent panel){
		toolPanel.add(panel);
	}
	
	@Override
	public void addFusionControlPanelInMainPanel(DefaultFusionControlPanel panel){
		// Adds the panel only when the tool panel holds no DefaultFusionControlPanel yet.
		boolean found = false;
		for ( int i = 0; i < toolPanel.getComponents().length && !found; i ++ ){
			if ( toolPanel.getComponent(i) instanceof DefaultFusionControlPanel )
				found = true;
		}
		
		if (!found)
			toolPanel.add(panel);
	}
	
	
	@Override
	public void removeFusionControlPanel(DefaultFusionControlPanel panel){
		toolPanel.remove(panel);
		toolPanel.revalidate();
	}

	@Override
	public StudyLayer getCurrentLayer(){
		
		return getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.OBJECTS);
	}

	@Override
	protected List<ImageSliceViewer> getLinkedViewersForSynchronization() {
		List<ImageSliceViewer> viewersForSynchronization 	= super.getLinkedViewersForSynchronization();

		// Keeps viewers on another study, and viewers on the same study only when they are in
		// linked-viewer mode.
		List<ImageSliceViewer> linkedViewers 				= viewersForSynchronization.stream()
																							.filter(v -> (!getDicomStudy().getId().equals(v.getDicomStudy().getId()) || v.getToolApplicationDomain() == TAD_LINKED_VIEWERS))
																							.collect(Collectors.toList());
		
		
		return linkedViewers;
	}

	@Override
	public void setBounds(int x, int y, int width, int height){

				
		// For a mammo window whose bounds change, a size change sets resized, which stops
		// redrawInside, before the bounds are applied; every other call just applies the bounds.
		if ( getImageWindowParam() != null && getImageWindowParam().getMode() == ViewerMode.MAMMO && ! getBounds().equals(new Rectangle(x, y, width, height) ) ){

			
			if ( !getSize().equals(new Dimension(width,height) ) )
				resized = true;
				

			super.setBounds(x, y, width, height);
		}else
				
			super.setBounds(x, y, width, height);

	}
	
	@Override
	public DicomImageAndParam createNewDicomImageAndParam( DisplayedStudy displayedStudy, dicomImage dicomImage ){
		
		sliceParam 			sliceParam 			;
		DisplayedImageParam displayedImageParam	;
		
		// Applies the study's parameters to the image, then builds the displayed parameters from
		// the image's slice parameters, or defaults when it has none.
		sliceParam=dicomImage.getSliceParam();

		dicomImage.updateFromImageWindowParam(displayedStudy.getImageWindowParam());

	
		if (sliceParam!=null)
			displayedImageParam = new DisplayedImageParam(sliceParam);
		else 
			displayedImageParam = new DisplayedImageParam();

		
		return new DicomImageAndParam(dicomImage, displayedImageParam);

	}
	
	// ImageWindow propagation strategy
	@Override
	public IDisplayedParamViewerPropagationStrategy getPropagationStrategy() {
		return imageWindowPropagationStrategy;
	}
	
	/**
	 * If successful, redraw the viewer
	 * @return true if successful, false if not
	 */
	public boolean doEditDeleteUnselected( boolean graphical ){
			// Collects the unselected entries; when graphical and there are some, Cancel aborts.
			// Each unselected image loses its objects and is removed from the study data and the
			// displayed list. Numbering and selection are then reset, the cine window is rebuilt
			// unless the type is special dynamic, and the view redraws and propagates.
			DisplayedStudy displayedStudy = getCurrentDisplayedStudy();;
			if ( displayedStudy == null )
				return false;
			

		
			Vector<DicomImageAndParam> unselectedDicomImageAndParam = VectorUtilities.collect(displayedStudy.getDicomImageAndParams(), new Condition<DicomImageAndParam>(){
													@Override
													public boolean test(DicomImageAndParam dicomImage){
														return !dicomImage.getDicomImage().isSelected();
													}
											});
		
			// With everything selected there is no dialog and nothing is removed, but the
			// renumbering, selection reset and redraw still run.
			if ( graphical && !unselectedDicomImageAndParam.isEmpty() &&  LorratecDialog.dialog(Language.translate("Delete unselected slices")+" ...", Language.translate("Are you sure to delete the unselected slices ?") , Language.translate ("OK"), Language.translate ("Cancel"), this, LorratecDialog.ICON_QUESTION) == 1) 
				return false;
		
			for ( DicomImageAndParam dicomImageAndParam : unselectedDicomImageAndParam ){
		
				dicomImageAndParam.getDicomImage().deleteAllObjects();
				displayedStudy.getDicomStudy().data.remove( dicomImageAndParam.getDicomImage() );
				displayedStudy.getDicomImageAndParams().remove( dicomImageAndParam );
			}
		
			displayedStudy.renumberImages();
			displayedStudy.getDicomStudy().clearSelection();
		
			if ( cineWindow != null ){
				cineWindow.dispose();
				if ( !getImageWindowParam().isSpecialDynamicViewerType()){
					cineWindow = new CineWindow(getBaseDisplayedStudy(), this);
					cineWindow.setVisible(true);
				}
			}
		
			redrawInside();
			propagateOffsetAndChangings();
		
			return true;

	}
	/**
	 * Deletes the unselected slices after confirmation. If successful, redraw the viewer
	 * @return true if successful, false if not
	 */
	public boolean doEditDeleteUnselected() {

		// The interactive form, with confirmation.
		return doEditDeleteUnselected(true);
		
	}
	
	@Override
	public List<String> getExportFormats(List<ExportManager.SpecialExport> specialExports) {
		List<String> formats = new Vector<String>();
		
		// Which formats are offered depends on the edition. DICOM and optional DICOM-MPEG are
		// offered on all three editions shown. PGMX needs HE and the prototype property. "lorratec"
		// needs dev mode outside Lite and GP.
		boolean isDicomMPEGExportEnabled = thisLorratecApplication.getBooleanProperty("isDicomMPEGExportEnabled",false); //$NON-NLS-1$
		
		// Image formats come first, then the edition-specific ones, then the format of each
		// special export in order.
		String[] imageFormats = ImageUtilities.getExportFormats();
		Collections.addAll(formats, imageFormats);
		if (tmr.isTmrLite() || tmr.isTmrGP()) {
			formats.add("DICOM"); //$NON-NLS-1$
			if (isDicomMPEGExportEnabled)
				formats.add("DICOM-MPEG"); //$NON-NLS-1$
		} else {
			if (tmr.isTmrHE()) {
				formats.add("DICOM"); //$NON-NLS-1$
				if (isDicomMPEGExportEnabled)
					formats.add("DICOM-MPEG");  //$NON-NLS-1$
				if (thisLorratecApplication.getBooleanProperty("prototype",false)) //$NON-NLS-1$
				    formats.add("PGMX");  //$NON-NLS-1$
			}

			if (thisLorratecApplication.isDevModeEnabled())
				formats.add("lorratec"); //$NON-NLS-1$
		}
		
		if (!specialExports.isEmpty()){
			for (ExportManager.SpecialExport se: specialExports){
				formats.add( se.getFormat() );
			}
		}
		
		return formats;
	}

	@Override
	/**
	 * Export Study to a format or a module
	 * 
	 * @param ext Target format or module
	 * @param manager ExportManager
	 */
	public Boolean export(String ext, ExportManager manager) {
		// PGMX matches case-sensitively, "lorratec" matches ignoring case, and every other format
		// goes to the base class.
		if (ext.compareTo("PGMX") == 0) { //$NON-NLS-1$
            // Case-sensitive match for "PGMX", case-insensitive for "lorratec"; every other format
            // goes to the base class.
            return manager.exportInPGMX();
		} else if (StringUtils.equalsIgnoreCase(ext, "lorratec")) { //$NON-NLS-1$
			return manager.exportInLorratec();
		} else {
			return super.export(ext, manager);
		}
	}

	@Override
	public boolean isWindowSupportingOrthoPointer() {
		return true;
	}
	
	public JMenuBar getMainMenuBar() {
		return mainMenuBar;
	}
		
	protected void setActions(ImageWindowActions actions) {
		this.actions=actions;
	}
	
	@Override
	public JPanel getToolbarPanel() {
		return toolbarsPanel;
	}
	
	/**
	 * Saves the current matrix and first slice, then shows a single cell centred on the current
	 * image.
	 */
	protected void setMatrixDimSingle() {
		ImageWindowParam param = getImageWindowParam();
		lastMatrixDim = new ImageWindowMatrixDim(param.getMatrixDimension(), getImageWindowParam().getNumberOfFirstSlice(null));
		
		param.setMatrixDimension(new Dimension(1,1));
		param.setOptimizeMatrixDim(false);
		updateStartingSlices();
		createImageSlices();
		
	}
	
	protected void setMatrixPreviousDim() {
		// Restores the saved matrix and first slice and clears the saved state; without a saved
		// state nothing happens.
		if (lastMatrixDim != null) {
			ImageWindowParam param = getImageWindowParam();
			
			param.setMatrixDimension(lastMatrixDim.getMatrixDim());
			param.setNumberOfFirstSlice(lastMatrixDim.getSliceIndex());
			param.setOptimizeMatrixDim(false);
			lastMatrixDim = null;
			createImageSlices();
		}
	}
	
	protected ImageWindowMatrixDim getLastMatrixDim() {
		return lastMatrixDim;
	}

	/**
	 * 
	 * @return the real sizes (in mm) of a pixel of the image according to the DicomImages
	 */
	@Override
	public PatientPosition3D getPixelSize() {
		// Pixel spacing X and Y of the first MPR image and the slice gap; a gap of -1 is computed
		// automatically once and cached in sliceGap. Null without MPR images.
		dicomImage[] images = getDicomStudy().getMprDicomImages();
		
		if (images != null && images.length > 0) {
			dicomImage dim = images[0];

			float pixelSpacingX = dim.getPixelSpacingX();
			float pixelSpacingY = dim.getPixelSpacingY();
			float gapBetweenSlices = this.sliceGap;
			if (this.sliceGap == -1.f) {
				gapBetweenSlices = sliceGap =DicomUtilities.computeGapBetweenSlices(images, this, -1.f, false);
			}
			
			return new PatientPosition3D(pixelSpacingX,pixelSpacingY,gapBetweenSlices);
		}
		return null;
	}
	
	@Override
	public void applyFusionCorregistrationOffset( FusionCorregistrationModel controller ){
		// A co-registration offset change only needs a redraw here.
		redrawInside();
	}

	@Override
	public String getViewerType(){
		
		return "2D";
	}
	
	private void setDisplay3DPointer(boolean display) {
		this.display3DPointer = display;

	}
	
	public boolean isResized(){
		return resized;
	}
	 
	public void setResized(boolean resized){
		this.resized = resized;
	}

	public void setContinuedDisplay(boolean continuedDisplay) {
		this.isContinuedDisplay = continuedDisplay; 
	}

	@Override
	public void setRemoveAllRefLines(boolean removeAllRefLines) {
		this.removeAllRefLines=removeAllRefLines;
	}

	@Override
	public boolean isRemoveAllRefLines() {
		return removeAllRefLines;
	}

	@Override
	public boolean isRefLinesEnabled() {
		return true;
	}

	@Override
	public void setImageOrientations(String propValue) {

	}

	@Override
	public void fillUserDisplayPreset (UserDisplayPreset preset) {
		
		String modality = null;
		
		// The last clicked slice, or the default one, supplies the modality; "undefined" is used
		// when the slice, its image or the image's study is missing.
		ImageSlice sliceRef	= getLastClickedImageSlice() != null ? getLastClickedImageSlice() : getDefaultImageSlice() ;
		 
		if ( ( sliceRef != null ) &&( sliceRef.getCurrentDisplayedImage() != null )
				&&( sliceRef.getCurrentDisplayedImage().getDicomImage() != null )
				&&( sliceRef.getCurrentDisplayedImage().getDicomImage().getDicomStudy() != null )) {
			modality = sliceRef.getCurrentDisplayedImage().getDicomImage().getDicomStudy().getModality();
		} else {
			modality = "undefined"; //$NON-NLS-1$
		}
		
		preset.setPropertyValue("MODALITY", modality); //$NON-NLS-1$
	}
	
	@Override
	public String getImageOrientations() {
		return "";
	}
	
	/**
	 * Returns the transformation set by the constructors.
	 */
	@Override
	public Transformation getTransformation() {
		return transformation;
	}

}
