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

public class ImageWindow extends ImageSliceViewer implements Runnable, MousePointer.OrthoPointerWindow, RefLineManager.RefLinePresenter {
	public interface IImageWindowExtension extends Extension {
		public void addMenu(ImageWindow imageWindow, JMenuBar menuBar);
		public void addAction(ImageWindow imageWindow, ImageSliceViewerActions actions);
		public String getName();
		public ImageSliceViewer createViewer(DisplayedStudy d);
	}
	private final ImageWindowPropagationStrategy imageWindowPropagationStrategy;
	
	private static final long serialVersionUID = -8865283510845368501L;

	protected static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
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
	
	public static int MIN_NUMBER_OF_SLICE_FOR_VOLUME = thisLorratecApplication.getIntProperty("volume.size.minNumberOfSlice", 6);

	private static String lastExportPath;
	
	private ImageWindowActions actions;
	
	// Thread running this window's run() method
	private Thread myThread;

	private int nextOneToSetCurrent = -1;

	private boolean isContinuedDisplay = true;

	private int numberOfImagesDecompressed;

	private Collection<dicomImage> selectedDicomImages;

	private int command = 0;

	private ImageWindowMatrixDim lastMatrixDim;

	private boolean exportOverlay;

	private int lastSelectedSliceIndex;

	private IEventListener CustomSequenceLabelManagerDialogListener;

	private boolean finishAlreadyClicked;

	private JPanel toolbarsPanel = new JPanel();

	protected javax.swing.JScrollBar mainScrollBar;
	
	@Override
	public JComponent getImageSliceContainerPanel() {
		return imageSliceContainerPanel;
	}

	protected JPanel imageSliceContainerPanel = new JPanel();/* JPanel is the panel used to display the image. */

	protected javax.swing.JPanel mainPanel = new javax.swing.JPanel();

	/** the main menu bar */
	private javax.swing.JMenuBar mainMenuBar = new javax.swing.JMenuBar();

	/** Panel intended to receive buttons bar. */
	private javax.swing.JPanel toolPanel = new javax.swing.JPanel();
	
	/** Adapter listening to the image slice container panel. */
	private ImageWindowComponentAdapter myPanelAdapter;
	
	private class MyScrollBarAdjustmentListener implements AdjustmentListener {
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			updateFirstValue(e.getValue(), e.getValueIsAdjusting());
		}
	}

	private class MyMouseInputListener extends MouseInputAdapter {
		@Override
		public void mouseMoved(MouseEvent e) {
			super .mouseMoved(e);
			setLastAbsoluteMousePosition(getLocationOnScreen());
			getLastAbsoluteMousePosition().translate(e.getX(), e.getY());
		}

		@Override
		public void mouseExited(MouseEvent e) {
			super .mouseExited(e);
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

	private float gapBetweenSlices;
	private ActionList.KeyboardAcceleratorManager acceleratorManager;

	private boolean display3DPointer;

	protected ImageWindowSlice[] myImageSlices;

	private boolean resized;

	private DoseLayerToolbar doseLayerToolbar;

	protected Transformation transformation;
	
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
		this(new DisplayedStudyList(study), autoShow);
	}

	public ImageWindow(DisplayedStudyList studies, boolean autoShow) {
		super(studies, autoShow);
		this.volumeDetectionManager = new VolumeDetectionManager(this);
		this.imageWindowPropagationStrategy = new ImageWindowPropagationStrategy(this);
		typeOfViewer = ViewerType.VIEWER_2D;
		this.leftActionForManualCorregistrationManager = new ActionFusionImageMover();
		this.transformation = new DefaultTransformation();
		// Actions must exist before accelerators, the toolbar, menus and extension actions are
		// built, since all of those read the actions field.
		addActions();
		// Add custom action accelerators.
		actions.addCustomAccelerators(thisLorratecApplication.getProperties("viewerShortcuts"));

		setSharedContrast(getImageWindowParam().getShareCB());
		setSharedZoom(getImageWindowParam().getShareZoom());
		setSharedHistory(getImageWindowParam().getShareHistory());
		setDisplayRefLinesEverywhere(getImageWindowParam().getDisplayRefLinesEverywhere());

		// The graphical constructor reads actions to get the keyboard accelerator manager and the
		// FullScreen action, so it must run after addActions().
		basicGraphicalConstructor();

		// Extension actions are added before the toolbar and menus are built so that
		// extension-provided actions can appear in them.
		addExtensionRelatedActions();

		toolbarConstructor(getImageWindowParam());

		buildAndFillMainMenuBar();

		// Extension menus are added after the main menu bar is filled, so they land after the
		// Plugins menu placement.
		addExtensionRelatedMenus();

		// The run() thread starts before the image slices are created; run() must not assume
		// myImageSlices is already set.
		if (autoShowImageWindow) {
			myThread = new Thread(this, "ImageWindow");//$NON-NLS-1$
			myThread.start();
		}

		createImageSlices();

		actions.reevaluateEnabledActions();

		// Configure toolbar and decoration options
		toolbarsPanel.setVisible(getImageWindowParam().getToolbarDisplayed() && !SingleToolbarManager.getInstance().isSingleToolbarEnable());
		// Toolbar and menu are hidden only when the decorate option is NO; other values still show
		// them.
		showToolbarAndMenu(getImageWindowParam().getDecorateOption() != DecorateOption.NO);

		if (autoShowImageWindow) {

			// Outside mammo the window is always shown; in mammo the hanging protocol sequence
			// decides visibility.
			if (!Capabilities.isMammo()) {
				setVisible(true);
			} else {
				final HangingProtocolSequenceService hpss = HangingProtocolSequenceService.getInstance();
				setVisible(hpss.isViewerVisible(this));
			}
		} else {
			// Without auto show the window is not made visible, but its inside is still redrawn so
			// it can be embedded or shown later.
			redrawInside();
		}
		// Cine starts only for dynamic viewer types that are not special dynamic types handled by
		// an extension.
		if (!(getImageWindowParam().isSpecialDynamicViewerType()) && getImageWindowParam().isDynamicViewerType()) {
			startCine();
		}

		if (thisLorratecApplication.getBooleanProperty("optimizeMultiMonitorSpeed", false) && finalWindowLocation != null) {

			setLocation(finalWindowLocation);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(getClass().getName() + " - ImageWindow() - Multi-monitor optimization applied");//$NON-NLS-1$
			}
		}

		final Runnable setFocusOnImageSlicesTask = new Runnable() {
			@Override
			public void run() {
				// The task can run from the timer or from listeners after the panel is released,
				// so a null panel is skipped.
				if (ImageWindow.this.imageSliceContainerPanel == null) {
					return;
				}
				ImageWindow.this.imageSliceContainerPanel.requestFocusInWindow();
				// Focus traversal keys are disabled so Tab and similar keys reach the image slices
				// instead of moving focus.
				ImageWindow.this.imageSliceContainerPanel.setFocusTraversalKeysEnabled(false);
			}
		};
		// Focus is set later on the event thread, and again whenever the
		// window gains focus or is activated.
		SwingUtilities.invokeLater(setFocusOnImageSlicesTask);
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
		timer.setRepeats(false);
		timer.start();

		// The first slice starts as the last clicked one; with no slices nothing is set.
		if ((myImageSlices != null) && (myImageSlices.length != 0)) {
			setLastClickedImageSlice(myImageSlices[0]);
		}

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

		try {
			// A failure reading the property is logged and the default of 50 stays in place.
			mouseSensibility = thisLorratecApplication.getIntProperty("mouseSensibility", 50);
		} catch (Exception e) {
			LOGGER.error("problem during definition " + e.getMessage(), e);//$NON-NLS-1$
		}

		updateLastAppliedCBPreset(getImageWindowParam().getCBPreset());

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

		// Kept in a field so the listener on the static dialog event producer can be removed
		// later; each event rebuilds the actions before refreshing menus and toolbar.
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

	private void buildAndFillMainMenuBar() 
	{
		menuConstructor();
		
		// The Plugins menu is inserted before Options and Help, and only when extension actions
		// produce one.
		ActionList exts = new ActionList(AbstractButtonExtension.getActions(this));
		JMenu plugins = exts.addPlugins(this,"Plugins");
		if (plugins!=null) 
		{
			addMenuBefore(this.mainMenuBar, plugins, new String[]{
					Language.translate("Options"),
					Language.translate("Help") });
		}
	}
	

	private void addExtensionRelatedActions() {
		if (getImageWindowParam().isSpecialDynamicViewerType()) {
			// The extension is looked up by the dynamic viewer type; a missing entry is silently
			// ignored.
			IImageWindowExtension extension = (IImageWindowExtension) AbstractImageWindowExtension.getExtensions().get(getImageWindowParam().getDynamicViewerType());
			if (extension != null) {
				extension.addAction(this, actions);
			}
		}
	}

	private void addExtensionRelatedMenus() 
	{
		if (getImageWindowParam().isSpecialDynamicViewerType()) {
			IImageWindowExtension extension = (IImageWindowExtension) AbstractImageWindowExtension.getExtensions().get(getImageWindowParam().getDynamicViewerType());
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
		// Returns false for an unknown id as well as for an action that is not valid.
		Action action = this.actions.getAction(actionId);
		return (action != null) && (action.isValid());
	}

	@Override
	protected void addActions() {
		super .addActions();
		// Every call replaces the actions object, so references held to a previous
		// ImageWindowActions become stale.
		this.actions = new ImageWindowActions(this);
	}

	public JMenuItem addActionMenuItem(JMenu targetMenu, String actionId)
	{
		return this.actions.addActionMenuItem(targetMenu, actionId);
	}

	public JMenuItem addActionMenuItemAndSeparator(JMenu menu, String id) {
		return actions.addActionMenuItemAndSeparator(menu, id);
	}

	private void basicGraphicalConstructor() {
		/* Setting the title for this  ImageWindow */
		setGlobalWindowTitle();

		/*
		 * Apply the image window parameters.
		 */
		updateFromImageWindowParam();

		BorderLayout bl = new BorderLayout(2, 2);

		mainScrollBar = new JScrollBar();
		/** Avoid focus on the ScrollBar. */
		LorratecSwingUtilities.disableFocus(mainScrollBar);

		/* This the frame main container! */
		this.getContentPane().setLayout(bl);
		mainPanel.setLayout(new BorderLayout(0, 0));
		// The scroll bar side depends on the viewer side and symmetric mode, so it must be placed
		// after the window parameters are applied.
		mainPanel.add(getScrollbarSide(), mainScrollBar);
		updateTheViewForParametersForScrollBar();

		/* Listener notified when the ScrollBar is moved */
		MyScrollBarAdjustmentListener myScrollBarAdjustmentListener = new MyScrollBarAdjustmentListener();
		mainScrollBar.addAdjustmentListener(myScrollBarAdjustmentListener);

		imageSliceContainerPanel.setRequestFocusEnabled(true);
		imageSliceContainerPanel.setFocusable(true);
		mainPanel.add(BorderLayout.CENTER, imageSliceContainerPanel);

		myPanelAdapter = ImageWindowComponentAdapterFactory.getInstance().getImageWindowComponentAdapter(this);
		imageSliceContainerPanel.addComponentListener(myPanelAdapter);

		buildStatusBar();
		
		this.getContentPane().add(BorderLayout.SOUTH, infoPanel);
		this.getContentPane().add(BorderLayout.CENTER, mainPanel);

		/* Add the toolPanel to main panel. */
		mainPanel.add(BorderLayout.NORTH, toolPanel);

		/* Set the FlowLayout of the toolPanel and its min size */
		toolPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		// A zero minimum size lets the tool panel shrink completely when the window is made small.
		toolPanel.setMinimumSize(new Dimension(0, 0));

		/* Set infoBar to tell that ImageViewer has just opened */
		setInfoLine(Language.translate("Image viewer is just opened"));

		addMouseListener(new MyMouseInputListener());
		

		/* Better close control */
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		AbstractFrame.setFrameIcon(this);

		if (mainMenuBar != null) {
			InputMap im = SwingUtilities.getUIInputMap(mainMenuBar, JComponent.WHEN_IN_FOCUSED_WINDOW);

			// Keep F10 from activating the menu bar.
			if (im != null) {
				im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
			}
		}

		acceleratorManager = actions.getKeyboardAcceleratorManager(getRootPane());

		// Undecorated windows hide the status bar and scroll bar; with maximal space used, a
		// floating full-screen toolbar replaces them when the FullScreen action exists.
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
		progressGlassPane.setVisible(false);
		setGlassPane(progressGlassPane);

		// Add the volume detection manager toolbar
				if (thisLorratecApplication.getBooleanProperty("volumeComputationPermission", false)) {
					addPanelInMainPanel(new VolumeDetectionToolbar(this));
				}

	}

	private String getToolbarSide() {

		// The toolbar goes east only for a right-side viewer in symmetric mode; otherwise west.
		if ((ScreenUtilities.getViewerSide(this) == Side.RIGHT) && isSymmetricMode()) {
			return BorderLayout.EAST;
		}

		return BorderLayout.WEST;
	}

	private String getScrollbarSide() {

		// The scroll bar mirrors the toolbar: west only for a left-side viewer in symmetric mode,
		// otherwise east.
		if ((ScreenUtilities.getViewerSide(this) == Side.LEFT) && isSymmetricMode()) {
			return BorderLayout.WEST;
		}

		return BorderLayout.EAST;
	}

	private boolean isSymmetricMode() {
		// The property is lowercased before use, so it must be non-null; the modality match is a
		// case-insensitive substring test.
		String symm = thisLorratecApplication.getProperties("symmetricToolbarForModalities").toLowerCase();
		// Mammo mode is always symmetric; otherwise the study modality must be set and listed in
		// the property.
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
		// New status bar items start right after the components added by the superclass, each
		// taking the next grid column.
		c.gridx = infoPanel.getComponentCount();
		c.insets = new Insets(1, 3, 1, 3);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.01;
		createStatusBarButtons(c);

		// Buttons use 1/3 pixel insets; the icons added after this use none.
		c.insets = new Insets(0, 0, 0, 0);

		c.gridx++;
		infoPanel.add(new NotesStatusBarIcon(this), c);
		c.gridx++;
		infoPanel.add(new MessagesStatusBarIcon(this), c);
		List<Action> mfuActions = MeasureTrackerClientUtilities.getViewerStatusActions(this);
		if ((mfuActions != null) && (!mfuActions.isEmpty())) {
			for (Action act : mfuActions) {
				c.gridx++;
				// These icons are added without the constraints, so they do not use the current
				// grid column.
				infoPanel.add(new StatusBarIcon(this, act));
			}
		}

		// The measure management icon appears only when the study statuses contain the MEASR
		// marker.
		if (getDicomStudy().getStatuses().contains("[MEASR]")) {
			c.gridx++;
			infoPanel.add(new StatusBarIcon(this, new LoadMeasureManagementAction(this)));
		}
		
		c.gridx++;
		infoPanel.add(new ReportStatusStatusBarIcon(this), c);
		
		c.gridx++;
		infoPanel.add(new PreviewFrameStatusBarIcon(this), c);
	}

	private void createStatusBarButtons(GridBagConstraints c) {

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
		Action slice = actions.getAction("TADSliceOnly");
		@SuppressWarnings("serial")
		class TadButton extends ImageSliceViewer.NonFocusRadioButton {
			TadButton(String text) {
				super(text);
			}

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				JToolTip tip = new JToolTip();
				tip.setTipText(getToolTipText());
				// Places the tooltip just above the button by its preferred height, for example 20
				// pixels tall gives y = -20, so it does not cover the status bar.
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
			// The all-slices button is built but hidden; its action is still used by the
			// comparison button.
			tadSlices.setVisible(false);
			buttons.add(tadSlices);
		}
		Action linked1 = getComparisonButtonAction();
		Action linked2 = all;
		// The comparison button needs both its own action and the all-slices action; if either is
		// missing it is not added.
		if (linked1!=null && linked2 != null) {
			buttons.add(new ImageSliceViewerComparisonStatusBarButton(this, linked1, linked2).getToggleButton());
		}

		// All buttons share the same size limits, a small font and no focus, and take consecutive
		// grid columns.
		for (AbstractButton button : buttons) {
			button.setMaximumSize(maxDimension);
			button.setMinimumSize(minDimension);
			button.setFont(new Font("Dialog", Font.PLAIN, 10));
			LorratecSwingUtilities.disableFocus(button);
			c.gridx++;
			infoPanel.add(button, c);
		}
	}

}
