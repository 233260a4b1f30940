package lorratec.om.image.toolbar;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionIdentity;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.GhostAction;
import lorratec.awt.actions.ToggleAction;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.toolbar.events.SingleToolbarConfiguredActionsEvent;
import lorratec.om.image.toolbar.events.SingleToolbarCurrentViewerChangeEvent;
import lorratec.om.image.toolbar.events.SingleToolbarViewerCloseEvent;
import lorratec.om.image.toolbar.events.SingleToolbarViewerOpenEvent;
import lorratec.om.image.toolbar.gui.SingleToolbar;
import lorratec.om.image.toolbar.gui.SingleToolbarWindow;
import lorratec.util.LorratecProperties;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.event.WeakEventListener;

/**
 * This class is the control part of the Lorratec Single Toolbar mechanism. It manages a set
 * a components (more exactly implementations of the SingleToolbarAble
 * interface) on several screens.
 */
public class SingleToolbarManager
	implements IEventListener
{
	// Static logger
	private static final Logger SINGLE_TOOLBAR_LOGGER = LoggerFactory
			.getInstance().getLogger(LoggerCategory.TM_SINGLE_TOOLBAR);
	// Name of the properties used by this manager
	private static final String USE_SINGLE_TOOLBAR_PROPERTY_NAME = "viewerUseSingleToolbar";
	private static final String SINGLE_TOOLBAR_NB_COLUMN_PROPERTY_NAME = "viewerSingleToolbarNbColumns";
	private static final String EMBEDDED_TOOLBAR_NB_COLUMN_PROPERTY_NAME = "viewerEmbeddedToolbarNbColumns";
	// Name of the UIManager properties used by the manager
	private static final String SINGLE_TOOLBAR_BUTTON_SIZE_WITH_TEXT_UI_NAME = "Lorratec.SingleToolbar.buttonWithText.size";
	private static final String SINGLE_TOOLBAR_BUTTON_SIZE_WITHOUT_TEXT_UI_NAME = "Lorratec.SingleToolbar.buttonWithoutText.size";
	private static final String SINGLE_TOOLBAR_STRATEGY_PROPERTY_NAME = "singleToolbarPlacementStrategy";
	private static final String SINGLE_TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME = "viewerMainToolBarDisplayText";
	private static final String HIGHLIGHT_CURRENT_VIEWER_PROPERTY_NAME = "singleToolbarHighlightViewer";
	// Default values of all properties used by this class
	// ===================================================
	private static final boolean USE_SINGLE_TOOLBAR_DEFAULT_VALUE = false;
	private static final int SINGLE_TOOLBAR_NB_COLUMN_DEFAULT_VALUE = 1;
	private static final int EMBEDDED_TOOLBAR_NB_COLUMN_DEFAULT_VALUE = 1;
	private static final boolean SINGLE_TOOLBAR_DISPLAY_TEXT_DEFAULT_VALUE = true;
	private static final boolean HIGHLIGHT_CURRENT_VIEWER_DEFAULT_VALUE = true;
	// Size of the gap between two columns of buttons
	private static final int SINGLE_TOOLBAR_GAP = 1;
	// Threshold to ignore intersection values < 30%
	private static final float VIEWER_INTERSECTION_THRESHOLD = 0.3f;
	// Timer delay applied before highlighting a viewer
	private static final int DELAY_TIMER_HIGHLIGHT = 200;
	
	// Singleton instance
	private static SingleToolbarManager instance;
	// Enable/disable toggle
	private boolean useSingleToolbar; // the "next applicable"

	private boolean useCurrentSingleToolbar; // currently applied

	// temporary (while in mammo)
	private boolean mammoFlag = false;
	// Number of columns; for the 2 cases : floating toolbar for movable viewer or footer toolbar of fix viewer
	private int singleToolbarNbColumns;

	private int singleToolbarCurrentNbColumns;

	private boolean singleToolbarDisplayText;

	private boolean singleToolbarCurrentDisplayText;
	// Size and text display state of the toolbar buttons
	private Dimension toolbarButtonSize;

	private int embeddedToolbarNbColumns;
	// Contains the windows and toolbar associated to each screen
	private SingleToolbarDescriptor[] singleToolbarDescriptors;
	// Reference of all opened viewers
	private List<Viewer> openViewers;
	// Listener notifying this manager of the property changes
	private PropertiesChangeListener propertiesListener;
	// Logic enclosing the way viewer are linked with single toolbar
	private SingleToolbarArrangement singleToolbarArrangement;
	// Listen own viewers changes for moving or resizing toolbars
	private ComponentAdapter componentAdapter;
	// Listen to viewers window states properties (maximized or not) to synchronize single toolbars
	private WindowStateListener componentStateAdapter;
	// Subpart of the manager itself containing all methods & objects related to the actions carried by single toolbar
	private SingleToolbarActionsManager actionsManager;
	// Engine of the observer/observable design pattern used on this class
	private IEventProducer eventProducer;
	// Current focused viewer (containing the full action container used by the dynamic toolBar)
	private SingleToolbarAble currentViewer;
	// 'True' when current highlight feature is enabled
	private boolean hightlightCurrentViewer;
	// Flag determining the way we should apply the highlight of the current viewer
	private boolean highlightNext;
	// Last highlight state applied
	private boolean highlightCurrent;
	// Timer delaying the highlight of the current viewer
	private Timer highlightTimer;
	
	
	/**
	 * Return the only instance handle by the singleton pattern implemented by
	 * this class
	 * 
	 * @return
	 */
	public static SingleToolbarManager getInstance()
	{
		if (instance == null)
		{
			instance = new SingleToolbarManager();
		}
		return instance;
	}
	
	
	/**
	 * Constructor of the single toolbar manager, declared private in order to
	 * respect the singleton pattern
	 */	
	private SingleToolbarManager()
	{
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Create SingleToolbarManager Singleton");
		}
		
		// Create the engine for observer/observable design pattern
		eventProducer = new DefaultEventProducer();
		// Recover user & system parameters related to this component
		loadProperties();
		// Build action manager (subpart handling interactions with objects implementing SingleToolbarAble interface)
		actionsManager = new SingleToolbarActionsManager();
		// The actions manager receives every event fired by this manager
		eventProducer.addEventListener(actionsManager);
		// Manager listens to its action
		actionsManager.getEventProducer().addEventListener(this);			
		// Creates empty lists
		openViewers = new ArrayList<Viewer>();
		singleToolbarDescriptors = new SingleToolbarDescriptor[ScreenUtilities.getNumberOfScreen()];
		// Prepare the listener which will interact automatically with the viewers
		componentAdapter = new ComponentAdapter()
			{
				/**
				 * Manage the appearance of viewers' footer toolbar, then it calls the checkSingleToolbars method
				 */
				public void componentMoved(ComponentEvent e)
				{
					if (isSingleToolbarEnable() && (e.getSource() instanceof Viewer))
					{
						// ONLY ImageSliceViewer has a footer toolbar
						if (e.getSource() instanceof ImageSliceViewer)
						{
							// Hide the viewer footer toolbar when the viewer is on a known screen
							ImageSliceViewer isv = ((ImageSliceViewer) e.getSource());
							if (getScreenIndexOfViewer(isv) < 0)
							{
								isv.getToolbarPanel().setVisible(isv.getImageWindowParam().getToolbarDisplayed());
							}
							else
							{
								isv.getToolbarPanel().setVisible(false);
							}
						}
						
						// Check if we have to modify the single toolbars				
						checkSingleToolbars();
					}
				}
				
				/**
				 * It calls the checkSingleToolbars method when a viewer is resized
				 */
				public void componentResized(ComponentEvent e)
				{
					checkSingleToolbars();
				}
			};
			
			componentStateAdapter = new WindowStateListener()
			{				
				@Override
				public void windowStateChanged(WindowEvent e)
				{	
					checkSingleToolbars();					
				}
			};
			
		highlightTimer = new Timer(DELAY_TIMER_HIGHLIGHT, new ActionListener()
			{
	            public void actionPerformed(ActionEvent evt)
				{
	            	highlightCurrentViewer();
	            }
			});
		// Set to 'false' since we only perform this task 1 time per user action
		highlightTimer.setRepeats(false);
		highlightTimer.setCoalesce(true);		
		
		// Build a list of all names of properties affecting this class
		List<String> propertiesList = new ArrayList<String>();
		propertiesList.add(USE_SINGLE_TOOLBAR_PROPERTY_NAME);
		propertiesList.add(SINGLE_TOOLBAR_NB_COLUMN_PROPERTY_NAME);
		propertiesList.add(EMBEDDED_TOOLBAR_NB_COLUMN_PROPERTY_NAME);
		propertiesList.add(SINGLE_TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME);
		propertiesList.add(SINGLE_TOOLBAR_STRATEGY_PROPERTY_NAME);
		propertiesList.add(HIGHLIGHT_CURRENT_VIEWER_PROPERTY_NAME);
		// Initialize our listener on the PropertiesChangeEvent (design pattern Observer/Observable)
		propertiesListener = new PropertiesChangeListener(propertiesList);
		propertiesListener.addEventListener(this);
		ViewerManager.getEventProducer().addEventListener(new WeakEventListener(this));
		PreviewFramesManager.getInstance().addEventListener(new WeakEventListener(this));
	}
	
	
	/**
	 * A method reloading all properties managed by this class, it is also used to make sure that 
	 * the internal state is valid and finally to initialize other attribute used subsequently is the class
	 */
	private void loadProperties()
	{
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Reloading properties");
		}
		
		// Set the enable or disable flag
		useSingleToolbar = thisLorratecApplication.getBooleanProperty(USE_SINGLE_TOOLBAR_PROPERTY_NAME, USE_SINGLE_TOOLBAR_DEFAULT_VALUE);
		// Set the display text state of icons
		singleToolbarDisplayText = thisLorratecApplication.getBooleanProperty(SINGLE_TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME, 
																 		   SINGLE_TOOLBAR_DISPLAY_TEXT_DEFAULT_VALUE);
		// Set the number of columns (used in single toolbar mode)
		singleToolbarNbColumns = thisLorratecApplication.getIntProperty(SINGLE_TOOLBAR_NB_COLUMN_PROPERTY_NAME, 
																		 SINGLE_TOOLBAR_NB_COLUMN_DEFAULT_VALUE);
		// Set the number of columns (used in embedded toolbars)
		embeddedToolbarNbColumns = thisLorratecApplication.getIntProperty(EMBEDDED_TOOLBAR_NB_COLUMN_PROPERTY_NAME,
																		   EMBEDDED_TOOLBAR_NB_COLUMN_DEFAULT_VALUE);
		
		if (ViewerManager.getNumberOfOpenedViewers() == 0)
		{
			singleToolbarCurrentNbColumns = singleToolbarNbColumns;
			singleToolbarCurrentDisplayText = singleToolbarDisplayText;
			useCurrentSingleToolbar = useSingleToolbar;
		}
		// Set the button size
		if (singleToolbarCurrentDisplayText)
		{
			toolbarButtonSize = UIManager.getDimension(SINGLE_TOOLBAR_BUTTON_SIZE_WITH_TEXT_UI_NAME);
		}
		else
		{
			toolbarButtonSize = UIManager.getDimension(SINGLE_TOOLBAR_BUTTON_SIZE_WITHOUT_TEXT_UI_NAME);			
		}
		if (toolbarButtonSize == null)
		{
			toolbarButtonSize = ActionsToolbar.DEFAULT_BUTTON_DIMENSION;
		}

		// Set the placement strategy of the single toolbars
		singleToolbarArrangement = new SingleToolbarArrangement(
																thisLorratecApplication.getProperties(SINGLE_TOOLBAR_STRATEGY_PROPERTY_NAME, 
																									 SingleToolbarArrangement.DEFAULT_STRATEGY.getIdString()));
		
		// Set the current viewer highlighting state
		hightlightCurrentViewer = thisLorratecApplication.getBooleanProperty(HIGHLIGHT_CURRENT_VIEWER_PROPERTY_NAME,
																			HIGHLIGHT_CURRENT_VIEWER_DEFAULT_VALUE);
	}
	
	
	/**
	 * Calculate the width of the single toolbar from the size of the buttons and the number of columns wanted
	 * 
	 * @param iconSize
	 * @param nbColumns
	 * @return
	 */
	private static int computeToolbarWidth(int iconSize, int nbColumns)
	{
		// Width is one button width per column plus one gap on each side of every column; with
		// buttons 40 wide and 2 columns and the gap of 1 this gives 40*2 + 3*1 = 83.
		int width = 0;

		// The width includes all the icons		
		width += iconSize * nbColumns;
		// The width includes the spaces between 2 columns (on left, right and all intermediates)
		width += (nbColumns + 1) * SINGLE_TOOLBAR_GAP;
		// Return the computed width
		return width;
	}
	
	
	/**
	 * Return the index of the screen where the given viewer is actually placed. Index has a (0..x) value.
	 * 
	 * @param viewer
	 * @return
	 */
	private static int getScreenIndexOfViewer(Viewer viewer)
	{
		Rectangle bounds = viewer.getBounds();
		// ScreenUtilities numbers screens from 1, so the result is a 0-based index; a viewer on no
		// known screen gives a negative value, which callers treat as "not on a screen".
		return (ScreenUtilities.findTheScreen(bounds) - 1);
	}
	
	
	/**
	 * Return the best bounds of a single toolbar on a given screen regarding its position at then 'LEFT" or "RIGHT" side of the screen
	 * and the number of columns required. Note that the height of the toolbar will fit the full available surface of the screen (from 'top' 
	 * to 'bottom' side).
	 * 
	 * @param screenIndex
	 * 					Index of the screen to take into account, (0..x) value
	 * @param takePreviewersIntoAccount
	 * 					Flag specified the preview frame banner should be taken into account (preventing from overlapping)
	 * @return
	 * 					The bounds of the theoretical single toolbar 
	 */
	private Rectangle getSingleTooblarBounds(int screenIndex, boolean takePreviewersIntoAccount)
	{
		Rectangle rec = new Rectangle();
		// Compute the width of the toolbar
		int singleToolbarWidth = getSingleToolbarWidth();
		// Get the bounds of the useable space in the screen (1..x value)
		Rectangle usable = DisplayOptimizer.getUsablePortionOfScreen(screenIndex + 1, takePreviewersIntoAccount, false, ScreenPortionType.ALL);
		// Keep the height of the useable surface and the computed width
		rec.setSize(singleToolbarWidth, usable.height);
	
		// A null position or a position other than LEFT or RIGHT leaves the location at (0,0)
		// while the size is still set.
		SingleToolbarArrangement.SingleToolbarPosition position = singleToolbarArrangement.getSingleToolbarPositionForScreen(screenIndex);
		if (position != null)
		{
			switch (position)
			{
				case LEFT:
					rec.setLocation(usable.getLocation());
					break;
				case RIGHT:
					// Right-aligned: the toolbar's right edge matches the usable area's right
					// edge, e.g. usable x=1920, width=1920, toolbar 83 wide gives x = 1920 + 1920
					// - 83 = 3757.
					rec.setLocation((usable.x + usable.width - singleToolbarWidth), usable.y);
					break;
				default:
					// Do nothing
			}
		}

		return rec;
	}

	
	/**
	 * Interface this manager with any new viewer opening. Only SingleToolBarAble implementations are taken
	 * into account, and for them all actions required to interface with this new component are performed.
	 * <br>
	 * 
	 * This call can be made from any thread context: the internal state of this manager is only modified
	 * on the EDT thread, asynchronously from the thread calling this method.
	 * 
	 * @param viewer The viewer to add
	 */
	void addViewer(final Viewer viewer)
	{
		// Any call off the EDT is re-posted to the EDT and returns at once, so the internal lists
		// and descriptors are only touched on the EDT and callers must not expect the viewer to be
		// registered on return.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
				{					
					@Override
					public void run()
					{
						addViewer(viewer);				
					}
				});
			return;
		}		
		
		// Discard non-interesting viewer
		if (!(viewer instanceof SingleToolbarAble))
		{			
			return;
		}
		// Add our component listener
		viewer.addComponentListener(componentAdapter);
		// Add window listener
		viewer.addWindowStateListener(componentStateAdapter);
		// Add the new viewer into our internal list
		openViewers.add(viewer);
		// If the feature is enabled
		if (isSingleToolbarEnable())
		{
			int screenIndex = SingleToolbarManager.getScreenIndexOfViewer(viewer);
			// In the case of a complaint viewer, we add everything relative to it (actionList, actionsManager, toolbar buttons)
			if (viewer instanceof SingleToolbarAble)
			{
				// Now add complete action list
				SingleToolbarAble singleToolbarAbleViewer = (SingleToolbarAble) viewer;
				// The full action list is registered before the common, display and user actions,
				// and the open event is fired only after all three are in place, so listeners see
				// a complete set.
				actionsManager.addActionList(singleToolbarAbleViewer, singleToolbarAbleViewer.getAvailableActionList());
				// Now add each action dynamic list (meaning currently displayed action list)
				actionsManager.addActions(singleToolbarAbleViewer.getCommonActions(), singleToolbarAbleViewer, SingleToolbarActionsManager.ActionType.COMMON_ACTIONS);
				actionsManager.addActions(singleToolbarAbleViewer.getDisplayActions(), singleToolbarAbleViewer, SingleToolbarActionsManager.ActionType.DISPLAY_ACTIONS);		
				actionsManager.addActions(singleToolbarAbleViewer.getUserActions(), singleToolbarAbleViewer, SingleToolbarActionsManager.ActionType.USER_ACTIONS);
				eventProducer.fireEvent(new SingleToolbarViewerOpenEvent(this));
			}	
			
			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("New viewer open on screen #" + screenIndex + " : " + viewer);
			}
			// Check if it's required to adjust the toolbars
			checkSingleToolbars();
		}
		
		// Re-announcing the current viewer after an add lets listeners refresh their displayed
		// actions against the newly registered actions.
		if (currentViewer != null)
		{
			eventProducer.fireEvent(new SingleToolbarCurrentViewerChangeEvent(this, currentViewer));
		}
	}
	
	
	/**
	 * Remove the specified viewer from the reference list. Check if this action has changed the state of the system regarding
	 * the single toolbar for each screen and perform the related operation. 
	 * 
	 * @param viewer The viewer to remove
	 */
	void removeViewer(final Viewer viewer)
	{
		// Same EDT rule as addViewer: off-thread calls are posted and return immediately.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
				{					
					@Override
					public void run()
					{
						removeViewer(viewer);				
					}
				});			
			return;
		}	
		// Remove our component listener
		viewer.removeComponentListener(componentAdapter);
		// Remove the new viewer from our internal list
		openViewers.remove(viewer);
		
		// If the feature is enabled
		if (isSingleToolbarEnable() && (viewer instanceof SingleToolbarAble))
		{
			// The screen index is computed only for the debug message below.
			int screenIndex = SingleToolbarManager.getScreenIndexOfViewer(viewer);
			if ((viewer instanceof SingleToolbarAble))
			{
				// Get the single toolbar
				SingleToolbarAble sta = (SingleToolbarAble) viewer;
				// Now remove the action list
				actionsManager.removeActionList(sta);
				// Now remove each action link to the removed component
				actionsManager.removeActions(sta.getCommonActions(), sta, SingleToolbarActionsManager.ActionType.COMMON_ACTIONS);
				actionsManager.removeActions(sta.getDisplayActions(), sta, SingleToolbarActionsManager.ActionType.DISPLAY_ACTIONS);
				actionsManager.removeActions(sta.getUserActions(), sta, SingleToolbarActionsManager.ActionType.USER_ACTIONS);
				// Send event to indicate the drop of a viewer after the work done
				eventProducer.fireEvent(new SingleToolbarViewerCloseEvent(this));
			}

			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("Viewer close on screen #" + screenIndex + " : " + viewer);
			}
			// Check if it's required to adjust the toolbars
			checkSingleToolbars();
		}
		
		// If the closed viewer was the current one, ViewerManager's current viewer is taken
		// instead; it may be null.
		if (currentViewer == viewer)
		{
			currentViewer = ViewerManager.getCurrentImageSliceViewer();
		}
		// Check that this viewer was not the last one open to reset the internal state (justifying the singleton)
		if (ViewerManager.getNumberOfOpenedViewers() == 0)
		{
			resetInternalState();
		}
	}
	
	
	/**
	 * Create or remove the single toolbar of each screen depending on the viewers shown on it. Called when viewers
	 * are opened, closed, moved, resized or change their window state.
	 */
	private void checkSingleToolbars()
	{
		// All toolbar windows are created and disposed on the EDT; off-thread calls are re-posted.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
				{					
					@Override
					public void run()
					{
						checkSingleToolbars();					
					}
				});
			return;
		}
						
		// If the single toolbar feature is not enable, simply return
		if (!isSingleToolbarEnable())
		{
			return;
		}		
		
		// For each screen
		for (int screenIndex = 0; 
			(screenIndex < ScreenUtilities.getNumberOfScreen()) &&
			(screenIndex < singleToolbarDescriptors.length); 
			screenIndex++)
		{
			// Different flags to manage the different situations occurring depending on the situation of this screen (dual, exclusive appearances...)
			boolean isThereASingleToolbar, isThereAtLeastAViewer, isThereMaximizedViewer;
			// If there is currently a single tool bar for this screen
			isThereASingleToolbar = (singleToolbarDescriptors[screenIndex] != null);
			// Try to find a viewer object on this screen, more precisely if it is a Lorratec viewer 
			isThereAtLeastAViewer = isThereMaximizedViewer = false;
			
			// For each open viewer
			for (Viewer currentViewer : openViewers)
			{
				// Determine the bounds of the screen we try to align on
				Rectangle screenBounds = new Rectangle(ScreenUtilities.getScreenLeftCorner(screenIndex+1), ScreenUtilities.getOneScreenSize());
				// Calculate the intersection of this screen with the surface of the evaluate viewer
				Rectangle viewerIntersection = screenBounds.intersection(currentViewer.getBounds());
				// Store surfaces of the viewer concerned and intersection with current screen
				int viewerSurface      = computeRectangleSurface(currentViewer.getBounds());
				int intersectionSurface = computeRectangleSurface(viewerIntersection);
				// Take into account the following assumption to make sure we have a viewer supposed to require some Lorratec's particular feature
				//  - the viewer is visible, in other words it has not been previously closed
				//  - viewer is not placed outside the current screen 
				if (currentViewer.isVisible() && (intersectionSurface >= viewerSurface*VIEWER_INTERSECTION_THRESHOLD))
				{
					// We found at least one viewer atached to this screen where the feature is enabled
					if (!isThereAtLeastAViewer)
					{
						// The first qualifying viewer decides this flag; once true it stays true,
						// and an iconified viewer does not count as present.
						isThereAtLeastAViewer = (currentViewer.getExtendedState() != JFrame.ICONIFIED);
					}					
					// More precisely, we have found a maximized viewer on this screen
					if (!isThereMaximizedViewer)
					{
						// One maximized viewer on a screen is enough to suppress that screen's
						// single toolbar.
						isThereMaximizedViewer = (currentViewer.getExtendedState() == JFrame.MAXIMIZED_BOTH);
					}
				}
			}
			// If there is at least one viewer visible on this screen and no one is maximized, and that there is currently NO single tool bar on this side for this screen
			if (isThereAtLeastAViewer && !isThereMaximizedViewer && !isThereASingleToolbar)
			{
				// Get the bounds for the single toolbar
				Rectangle bounds = getSingleTooblarBounds(screenIndex, true);
				if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
				{
					SINGLE_TOOLBAR_LOGGER.debug("Create new single toolbar for screen #" + screenIndex +" @ bounds : " + bounds);
				}
				// Create the toolbar
				SingleToolbar toolbar = new SingleToolbar();
				// Add an action listener on the created single toolbar 
				eventProducer.addEventListener(toolbar);
				// The graphics configuration is taken at the centre of the bounds so the window
				// opens on the screen the bounds belong to.
				GraphicsConfiguration graphicsConfiguration = ScreenUtilities.getGraphicsConfiguration(new Point(bounds.x+(bounds.width/2),bounds.y+(bounds.height/2)));
				
				SingleToolbarWindow toolbarWindow = new SingleToolbarWindow(bounds, toolbar, graphicsConfiguration);
				toolbar.setOwner(toolbarWindow);
				singleToolbarDescriptors[screenIndex] = new SingleToolbarDescriptor(screenIndex, toolbar, toolbarWindow);			
			}
			else
			{
				// If there is no more viewer on this side (or after the maximization of one of them centered on this screen)
				// and that there is currently an associated single toolbar we have to remove
				if ((!isThereAtLeastAViewer || isThereMaximizedViewer) && isThereASingleToolbar)
				{
					if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
					{
						SINGLE_TOOLBAR_LOGGER.debug("Remove single toolbar from screen #" + screenIndex +" (because no more viewer on this screen)");
					}					
					// Close the toolbar window and stop notifying the toolbar
					singleToolbarDescriptors[screenIndex].finish();
					eventProducer.removeEventListener(singleToolbarDescriptors[screenIndex].toolbar);
					singleToolbarDescriptors[screenIndex] = null;
				}
			}
		}
	}
	
	/**
	 * Same screen and viewer scan as checkSingleToolbars, but it only moves toolbars that already
	 * exist and creates or removes none. Nothing changes when no previewer is open.
	 */
	public void adjustSingleToolbarsYBounds()
	{
		// For each screen
		for (int screenIndex = 0; 
			(screenIndex < ScreenUtilities.getNumberOfScreen()) &&
			(screenIndex < singleToolbarDescriptors.length); 
			screenIndex++)
		{
			// Different flags to manage the different situations occurring depending on the situation of this screen (dual, exclusive appearances...)
			boolean isThereASingleToolbar, isThereAtLeastAViewer, isThereMaximizedViewer;
			// If there is currently a single tool bar for this screen
			isThereASingleToolbar = (singleToolbarDescriptors[screenIndex] != null);
			// Try to find a viewer object on this screen, more precisely if it is a Lorratec viewer 
			isThereAtLeastAViewer = isThereMaximizedViewer = false;
			
			// For each open viewer
			for (Viewer currentViewer : openViewers)
			{
				
				// Determine the bounds of the screen we try to align on
				Rectangle screenBounds = new Rectangle(ScreenUtilities.getScreenLeftCorner(screenIndex+1), ScreenUtilities.getOneScreenSize());
				// Calculate the intersection of this screen with the surface of the evaluate viewer
				Rectangle viewerIntersection = screenBounds.intersection(currentViewer.getBounds());
				// Store surfaces of the viewer concerned and intersection with current screen
				int viewerSurface      = computeRectangleSurface(currentViewer.getBounds());
				int intersectionSurface = computeRectangleSurface(viewerIntersection);
				// Take into account the following assumption to make sure we have a viewer supposed to require some Lorratec's particular feature
				//  - the viewer is visible, in other words it has not been previously closed
				//  - viewer is not placed outside the current screen 
				if (currentViewer.isVisible() && (intersectionSurface >= viewerSurface*VIEWER_INTERSECTION_THRESHOLD))
				{
					// We found at least one viewer atached to this screen where the feature is enabled
					if (!isThereAtLeastAViewer)
					{
						isThereAtLeastAViewer = (currentViewer.getExtendedState() != JFrame.ICONIFIED);
					}					
					// More precisely, we have found a maximized viewer on this screen
					if (!isThereMaximizedViewer)
					{
						isThereMaximizedViewer = (currentViewer.getExtendedState() == JFrame.MAXIMIZED_BOTH);
					}
				}
			}
			// If there is at least one viewer visible on this screen and no one is maximized, and that there is currently a single tool bar on this side for this screen
			if (isThereAtLeastAViewer && !isThereMaximizedViewer && isThereASingleToolbar)
			{
				// Get the bounds for the single toolbar
				Rectangle bounds = getSingleTooblarBounds(screenIndex, true);
				PreviewFrame currentPreviewer = PreviewFramesManager.getInstance().getCurrentPreviewer();
				if (currentPreviewer != null)
				{
					Insets insets = currentPreviewer.getInsets();
					// The bottom inset is replaced by the vertical distance between the top of the
					// toolbar and the bottom of the previewer, so the adjusted bounds start below
					// the previewer.
					insets.bottom = (int) Math.abs( bounds.getY() - (currentPreviewer.getY() + currentPreviewer.getHeight()) );		
					Rectangle adjustBounds = ScreenUtilities.adjustBoundsForToolbars(bounds, insets);
					singleToolbarDescriptors[screenIndex].setBounds(adjustBounds);
				}
			}
		}
	}
	
	/**
	 * Disposes every toolbar and rebuilds the array from the current screen count, for use after
	 * the screen layout changes; checkSingleToolbars then recreates what is needed.
	 */
	public void updataSingleToolbarDescriptors()
	{
		// If there is currently single toolbars descriptors
		for (SingleToolbarDescriptor std : singleToolbarDescriptors)
		{
			if (std != null)
			{
				// Finish the descriptors
				std.finish();
			}
		}
		// Rebuild the descriptors
		singleToolbarDescriptors = new SingleToolbarDescriptor[ScreenUtilities.getNumberOfScreen()];
		// Check the single toolbars
		checkSingleToolbars();		
	}	
	
	/**
	 * Call when we know the toolbars bounds needs to be updated. In other cases (like adding an action to the toolbar,
	 * removing one of any other event making the toolbar change of dimension) the call of this method to force
	 * a bound update is not mandatory since this event are managed automatically.
	 * 
	 * @param takePreviewersIntoAccount
	 * 					Determine if we should take the previewer's area into account when re-evaluate the new bounds for the toolbar
	 * 					(in other words, to avoid the toolbar overlapping the previewer area)
	 */
	void updateSingleToolbarBounds(boolean takePreviewersIntoAccount)
	{
		for (SingleToolbarDescriptor desc : singleToolbarDescriptors)
		{
			if (desc != null)
			{
				Rectangle bounds = getSingleTooblarBounds(desc.getScreenIndex(), takePreviewersIntoAccount);
				// Remove the gap between Single Toolbar and Frame Previewer when the property asks for it
				if (takePreviewersIntoAccount)
				{
					// With the "removeGap" property on, the toolbar is moved up by the previewer's
					// bottom inset and made taller by twice that inset. This reads the current
					// previewer without a null check.
					if (thisLorratecApplication.getBooleanProperty("removeGap", false))
					{
						Insets insets = PreviewFramesManager.getInstance().getCurrentPreviewer().getInsets();
						bounds.y -= insets.bottom;
						bounds.height += 2 * insets.bottom;
					}
				}
				// Apply the change
				desc.setBounds(bounds);
			}
		}
	}
	
	
	/**
	 * Force the update of the single toolbars list for a new update of all toolbar bounds
	 */
	void updateSingleToolbarBounds()
	{
		updateSingleToolbarBounds(true);
	}
	
	
	/**
	 * Looks up the action with this identity that belongs to the current viewer; a null identity
	 * throws IllegalArgumentException.
	 */
	public Action getCurrentAction(ActionIdentity actionIdentity)
	{
		if (actionIdentity == null)
		{
			throw new IllegalArgumentException("The provided ActionIdentity cannot be null!");
		}		
		return actionsManager.getActionByIdentityAndContainer(actionIdentity, currentViewer);
	}	
	
	/**
	 * Global method to perform a normal action and keep the state of this class consistent use to synchronize
	 * {@link Action} of the same type with any view where they are drawn (embedded toolbar or single toolbar)
	 * 
	 * @param e the ActionEvent to send to the normal action
	 * @param actionIdentity The GUI representation which is going to be used to retrieve the action object
	 */
	public void performAction(ActionEvent e, ActionIdentity actionIdentity)
	{
		if (actionIdentity == null)
		{
			throw new IllegalArgumentException("The provided ActionIdentity cannot be null!");
		}
		
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Perform single normal action : " + actionIdentity.getId());
		}
		
		// Cannot perform an action if we do not know the current single toolbar we have to retrieve it
		if (currentViewer != null)
		{
			Action action = actionsManager.getActionByIdentityAndContainer(actionIdentity, currentViewer);
			// Check that it is valid
			if ((action != null) && action.isValid() && action.isEnabled())
			{					
				action.actionPerformed(e);
			}
		}
	}
	
	
	/**
	 * Global method to perform a toggle action and keep the state of this class consistent use to synchronize
	 * {@link ToggleAction} of the same type with any view where they are drawn (embedded toolbar or single toolbar)
	 * 
	 * @param actionIdentity The GUI representation which is going to be used to retrieve the action object
	 * @param newValue the new value to set on the toggle action that will be performed
	 */
	public void performToggleAction(ActionIdentity actionIdentity, boolean newValue)
	{
		if (actionIdentity == null)
		{
			throw new IllegalArgumentException("The provided ActionIdentity cannot be null!");
		}

		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Perform single toggle action : " + actionIdentity.getId());
		}
		
		// Cannot perform an action if we do not know the current single toolbar we have to retrieve it
		if (currentViewer != null)
		{
			Action action = actionsManager.getActionByIdentityAndContainer(actionIdentity, currentViewer);
			// Check that it is valid and is a ToggleAction
			if ((action!= null) && (action instanceof ToggleAction) && action.isValid() && action.isEnabled())
			{
				ToggleAction act = (ToggleAction) action;
				// Update the state of the action according to the requested value in parameter
				act.setValue(newValue);
			}
		}
	}
	

	
	/**
	 * Process every event received from both the Lorratec Properties engine layer (change of property) and
	 * the Lorratec Viewer Manager engine layer (new or removed viewer). Absolutely necessary since everything 
	 * has to go through this class to allow managing all action status correctly.
	 */
	@Override
	public void eventReceived(Event event)
	{
		// A new viewer has been open
		if (event instanceof ViewerManager.NewViewerEvent)
		{
			ViewerManager.NewViewerEvent nve = (ViewerManager.NewViewerEvent) event;
			// Viewer add and remove events are forwarded to the methods that hop to the EDT, so
			// these events may arrive on any thread.
			addViewer(nve.getSource());
		}
		// A viewer has been removed
		else if (event instanceof ViewerManager.RemoveViewerEvent)
		{
			ViewerManager.RemoveViewerEvent rve = (ViewerManager.RemoveViewerEvent) event;
			removeViewer(rve.getSource());			
		}
		// A property has changed
		else if (event instanceof LorratecProperties.LorratecPropertiesEvent)
		{
			// A property change only refreshes the next applicable values; while viewers are open
			// the current column count, text display and enable flag stay as they are until all
			// viewers are closed.
			loadProperties();
		}
		// The current viewer has changed
		else if (event instanceof ViewerManager.CurrentImageSliceViewerChangeEvent)
		{
			final ViewerManager.CurrentImageSliceViewerChangeEvent curr = (ViewerManager.CurrentImageSliceViewerChangeEvent) event;
			currentViewer = curr.getCurrentViewer();			

			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("Change current viewer : " + curr.getCurrentViewer());
			}
			
			// Only a Viewer has bounds; any other SingleToolbarAble is set as current without
			// bringing a toolbar to front.
			if (curr.getCurrentViewer() instanceof Viewer)
			{
				// Get the index
				int screenIndex = SingleToolbarManager.getScreenIndexOfViewer((Viewer) currentViewer);
				// Be sure there is a viewer on this screen
				if ((screenIndex >= 0) && (singleToolbarDescriptors.length > screenIndex))
				{					
					// Be sure the exist an associated single toolbar on the same screen
					if (singleToolbarDescriptors[screenIndex] != null)
					{
						// Bring the single toolbar to front
						singleToolbarDescriptors[screenIndex].toFront();
					}
				}
			}
			// Trigger the event
			if (currentViewer != null)
			{
				eventProducer.fireEvent(new SingleToolbarCurrentViewerChangeEvent(this, currentViewer));
			}
		}
		else if (event instanceof PreviewFramesManager.PreviewFrameShownEvent)
		{
			// A newly shown previewer changes the usable screen area, so toolbar bounds are
			// recomputed with previewers taken into account.
			updateSingleToolbarBounds();
		}
	}
	
	
	/**
	 * Force the refresh of all displayable actions (actions embedded  or located on the single toolbar).
	 * Normally, such refresh should only happens when the state of the list has changed (add/remove action, add/remove
	 * image...).
	 */
	public void refreshSingleToolbarActionState()
	{
		if (currentViewer != null)
		{
			// Fire again the current viewer change event with the same current viewer to refresh the displayed actions
			eventProducer.fireEvent(new SingleToolbarCurrentViewerChangeEvent(this, currentViewer));
		}
	}
	
	
	/**
	 * Return "true" if the displaying of the single toolbars is currently enabled, "false" otherwise.
	 * 
	 * @return
	 */
	public boolean isSingleToolbarEnable()
	{
		// The mammo flag overrides the current enable value without touching the stored property;
		// resetInternalState clears it.
		return (useCurrentSingleToolbar && !mammoFlag);
	}

	
	/**
	 * Return "true" if the displaying of the single toolbars is enabled for the next application of the
	 * settings, "false" otherwise. 
	 * 
	 * @return
	 * 			<code>true</code> if the displaying of single toolbars is to be enabled, <code>false</code> otherwise
	 */
	public boolean isNextApplicableSingleToolbarEnable()
	{
		// This value comes from the properties; it becomes the current enable value only when no
		// viewer is open.
		return useSingleToolbar;
	}	
	
	
	/**
	 * Sets the new status for the enabling of single toolbar, stored through the Lorratec' Properties API.
	 * 
	 * @param enable
	 * 				A <code>boolean</code> telling is the single toolbars are to be displayed or not
	 */
	public void setSingleToolbarEnable(boolean enable)
	{
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Set enable status for using single toolbar : " + enable);
		}
		// Store the new state
		thisLorratecApplication.setProperty(USE_SINGLE_TOOLBAR_PROPERTY_NAME, Boolean.toString(enable));
		// The value is persisted as a user parameter straight away.
		thisLorratecApplication.saveThisUserParameter(null, USE_SINGLE_TOOLBAR_PROPERTY_NAME);
	}
	
		
	public void setMammoFlag(boolean flag)
	{
		mammoFlag = flag;
	}
	
	
	/**
	 * Gets the placement strategy for all single toolbars. This strategy indicates positions of all 
	 * single toolbars on each screen.
	 * 
	 * @return
	 * 			The strategy in question 
	 */
	public SingleToolbarArrangement.SingleToolbarStrategy getSingleToolbarStrategy()
	{
		return singleToolbarArrangement.getStrategy();
	}
	
	
	/**
	 * Sets a new placement strategy in Lorratec' Properties.
	 * 
	 * @param strategy
	 * 					The new strategy to take into account
	 */
	public void setSingleToolbarStrategy(SingleToolbarArrangement.SingleToolbarStrategy strategy)
	{
		// Check for null and identical value, making sure we don't make a change where it is not necessary
		if ((strategy != null) && (strategy != singleToolbarArrangement.getStrategy()))
		{
			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("Set the single toolbar placement strategy : " + strategy);
			}
			// Persisted only; loadProperties builds a new SingleToolbarArrangement from it when
			// the property change is received.
			thisLorratecApplication.setProperty(SINGLE_TOOLBAR_STRATEGY_PROPERTY_NAME, strategy.getIdString());
			thisLorratecApplication.saveThisUserParameter(null, SINGLE_TOOLBAR_STRATEGY_PROPERTY_NAME);
		}
	}
	
	
	public int getSingleToolbarWidth()
	{
		// In single toolbar mode the current applied column count is used; otherwise the embedded
		// toolbar column count gives the width.
		if (useCurrentSingleToolbar)
		{
			return computeToolbarWidth(toolbarButtonSize.width, singleToolbarCurrentNbColumns);
		}
		return computeToolbarWidth(toolbarButtonSize.width, embeddedToolbarNbColumns);
	}
	
	
	/**
	 * Return the CURRENT applied number of columns for the single toolbar configuration
	 * 
	 * @return
	 * 			The number of columns currently applied for single toolbar
	 */
	public int getSingleToolbarNbColumns()
	{
		return singleToolbarCurrentNbColumns;
	}
	
	/**
	 * Return the NEXT APPLICABLE number of columns for the single toolbar configuration
	 * <br>
	 * Note this value can be different from the CURRENT applied value when a change has been done
	 * that will be subsequently applied
	 * 
	 * @return
	 * 			The NEXT APPLICABLE number of columns for single toolbar
	 */	
	public int getSingleToolbarNextApplicableNbColumns()
	{
		return singleToolbarNbColumns;
	}
	
	
	/**
	 * Sets the number of columns to use when displaying actions as small buttons on the single toolbar.
	 * The value is stored right away into the Lorratec' Properties. Values outside 1..4 are ignored.
	 * 
	 * @param nbColumns
	 * 				The number of columns to use for the button layout				 
	 */
	public void setSingleToolbarNbColumns(int nbColumns)
	{
		// Check the consistencity of provided value
		if ((nbColumns > 0) && (nbColumns <= 4))
		{
			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("Set the number of columns of the single toolbar : " + nbColumns);
			}
			// Store it to Lorratec Properties
			thisLorratecApplication.setProperty(SINGLE_TOOLBAR_NB_COLUMN_PROPERTY_NAME, Integer.toString(nbColumns));
			thisLorratecApplication.saveThisUserParameter(null, SINGLE_TOOLBAR_NB_COLUMN_PROPERTY_NAME);
		}
	}
	
	
	/**
	 * Gets the size of all buttons displaying the actions in the embedded toolbars or on the floating single toolbars.
	 * Size is read from the UIManager, or falls back to the default button dimension of ActionsToolbar.
	 * 
	 * @return
	 * 		The size of all buttons
	 */
	public Dimension getSingleToolbarButtonSize()
	{
		return toolbarButtonSize;
	}
	
	
	/**
	 * Get the logical part of the single toolbar. In other words, get the object used to manage the layout of all groups and position
	 * of each component on each single toolbar and screen.
	 *  
	 * @return The object managing the arrangement of all single toolbar
	 */
	public SingleToolbarArrangement getSingleToolbarArrangement()
	{
		return singleToolbarArrangement;
	}
	
	
	/**
	 * Get the part of the single toolbar manager, in other word the object managing a bigger part, but less visual,
	 * of single toolbar features, its core logic.
	 *  
	 * @return
	 * 		The object managing all action handling in the single toolbar manager
	 */
	public SingleToolbarActionsManager getActionsManager()
	{
		return actionsManager;
	}	
	
	/**
	 * Return <code>true</code> if the text is currently displayed under the icons of all displayed buttons on each
	 * single toolbar currently active
	 * <br>
	 * NOTE : for current applied value, see {@link SingleToolbarManager#isSingleToolbarTextDisplay()} for next applicable value, see {@link SingleToolbarManager#getSingleToolbarNextApplicableTextDisplay()}
	 * 
	 * @return
	 * 		<code>true</code> if text is currently displayed, <code>false</code> otherwise
	 */
	public boolean isSingleToolbarTextDisplay()
	{
		return singleToolbarCurrentDisplayText;
	}
	
	/**
	 * True when at least one registered action with this identity, in any container, is valid;
	 * false for no actions or a null list.
	 */
	public boolean isActionValid(ActionIdentity identity)
	{
		List<Action> originalActions = actionsManager.getActionsByIdentityAndContainer(identity);
		if ((originalActions != null) && !originalActions.isEmpty())
		{
			for (Action act : originalActions)
			{
				if (act.isValid())
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Return <code>true</code> if the text is to be displayed under the icons of all displayed buttons on each
	 * single toolbar **the next time** a toolbar is displayed
	 * <br>
	 * NOTE : for current applied value, see {@link SingleToolbarManager#isSingleToolbarTextDisplay()} for next applicable value, see {@link SingleToolbarManager#getSingleToolbarNextApplicableTextDisplay()}
	 * 
	 * @return
	 * 		<code>true</code> if text is to be displayed, <code>false</code> otherwise
	 */
	public boolean getSingleToolbarNextApplicableTextDisplay()
	{
		return singleToolbarDisplayText;
	}	
	
	
	/**
	 * Change the features about the text under the icons of all displayed buttons on each
	 * single toolbar. The new value is stored into the Lorratec' Properties.
	 * 
	 * @param newValue
	 * 				<code>true</code> to display the text, <code>false</code> to hide it
	 */
	public void setSingleToolbarTextDisplay(boolean newValue)
	{
		// Check that this is actually a change of value
		if (newValue != singleToolbarDisplayText)
		{
			if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
			{
				SINGLE_TOOLBAR_LOGGER.debug("Set text displayed below icons : " + newValue);
			}
			thisLorratecApplication.setProperty(SINGLE_TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME, Boolean.toString(newValue));
			thisLorratecApplication.saveThisUserParameter(null, SINGLE_TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME);
		}
	}
	
	
	/**
	 * Gets the "current viewer" object, in other term the container for which all action currently displayed belongs to.
	 * 
	 * @return
	 * 		A <code>SingleToolbarAble</code> object meat to be the anchor point of all displayed actions currently available on all opened single toolbars
	 */
	public SingleToolbarAble getCurrentViewer()
	{
		return currentViewer;
	}
	
	
	/**
	 * Gets the full action list of all actions enabled by all open {@link SingleToolbarAble}
	 * 
	 * @return
	 * 			A {@link ActionList} containing all concrete {@link Action} implementation currently enabled
	 * @see ActionList
	 */
	public ActionList getGlobalActionList()
	{
		return actionsManager.getGlobalActionList();
	}	
	
	
	/**
	 * Reset the entire internal state of SingleToolbarManager, actually called each time all viewers are closed to avoid
	 * the memory leak of an instance carrying all actions open for the former instances.
	 */
	void resetInternalState()
	{
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Reset internal state of SingleToolbarManager");
		}
		// If there is currently single toolbars descriptors
		for (SingleToolbarDescriptor desc : singleToolbarDescriptors)
		{
			if (desc != null)
			{
				// Finish the descriptors
				desc.finish();
			}
		}
		// Rebuild the descriptors
		singleToolbarDescriptors = new SingleToolbarDescriptor[singleToolbarArrangement.getNbOfPositions()];
		// Apply the next applicable values of the single toolbar's properties
		singleToolbarCurrentNbColumns = singleToolbarNbColumns;
		singleToolbarCurrentDisplayText = singleToolbarDisplayText;
		useCurrentSingleToolbar = useSingleToolbar;
		
		// Reset the current viewer and the mammo flag
		currentViewer = null;		
		mammoFlag = false;
		// Get the size of the buttons
		if (singleToolbarCurrentDisplayText)
		{
			toolbarButtonSize = UIManager.getDimension(SINGLE_TOOLBAR_BUTTON_SIZE_WITH_TEXT_UI_NAME);
		}
		else
		{
			toolbarButtonSize = UIManager.getDimension(SINGLE_TOOLBAR_BUTTON_SIZE_WITHOUT_TEXT_UI_NAME);			
		}
		if (toolbarButtonSize == null)
		{
			toolbarButtonSize = ActionsToolbar.DEFAULT_BUTTON_DIMENSION;
		}

		actionsManager.resetInternalState();
	}


	/**
	 * Gets the current array of {@link SingleToolbarDescriptor}. This object are both a descriptor (index of the screen 
	 * where the toolbar is located and reference of the toolbar itself) and to manage the window wrapping the actual
	 * {@link SingleToolbar} user interface 
	 * 
	 * @return
	 * 			The array of {@link SingleToolbarDescriptor}
	 */
	public SingleToolbarDescriptor[] getSingleToolbarDescriptors()
	{
		return singleToolbarDescriptors;
	}

	
	/**
	 * Apply any new action list configuration to all open and applicable displayed {@link Viewer} or SingleToolbarAble.
	 * 
	 * @param regroupedActions
	 * 				A <code>Map</code> of all actions to take in account. Keys of this map are interpreted as group 
	 * 				identity and associated value to the {@link Action} attached to each key.
	 */
	public void applyActionsConfiguration(Map<String, List<Action>> regroupedActions)
	{
		if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
		{
			SINGLE_TOOLBAR_LOGGER.debug("Apply modification of the list of displayed tools");
		}
		
		for (Viewer viewer : openViewers)
		{
			// Each container gets the configuration rebuilt with its own action instances, as the
			// same identity maps to a different object in each viewer.
			if (viewer instanceof SingleToolbarAble)
			{
				SingleToolbarAble container = (SingleToolbarAble) viewer;
				// Clean the actions before changing their instances
				Map<String, List<Action>> cleanedActions = createSingleActionFromSingle(regroupedActions, container.getAvailableActionList());
				// Apply changes to the container
				container.applyNewConfiguration(cleanedActions);
			}
		}			
		// Generate the new action string
		thisLorratecApplication.setProperty("viewerToolbarUserActions",
										   ActionList.generateToolbarActionProperty(regroupedActions));
		// Permanently store the values to persistent memory through the Lorratec Properties 
		thisLorratecApplication.saveThisUserParameter(thisLorratecApplication.getReferenceFrame(),
													 "viewerToolbarUserActions");
		
		// All registrations are cleared and rebuilt from every open container, because the
		// configuration may have replaced the action instances they hold.
		actionsManager.resetInternalState();
		for (Viewer viewer : openViewers)
		{
			if (viewer instanceof SingleToolbarAble)
			{
				SingleToolbarAble container = (SingleToolbarAble) viewer;
				// Now add complete action list
				actionsManager.addActionList(container, container.getAvailableActionList());
				// Now add each action dynamic list (meaning currently displayed action list)
				actionsManager.addActions(container.getCommonActions(), container, SingleToolbarActionsManager.ActionType.COMMON_ACTIONS);
				actionsManager.addActions(container.getDisplayActions(), container, SingleToolbarActionsManager.ActionType.DISPLAY_ACTIONS);		
				actionsManager.addActions(container.getUserActions(), container, SingleToolbarActionsManager.ActionType.USER_ACTIONS);
			}
		}			
		// And finally fire the right event to indicate we've just changed the state of the actions
		eventProducer.fireEvent(new SingleToolbarConfiguredActionsEvent(this));	
	}


	/**
	 * Replace each {@link Action} of the given map by the instance registered in the given list, or by a
	 * {@link GhostAction} when the list does not contain it. Groups left empty are dropped.
	 * 
	 * @param regroupedActions
	 * 					The list of {@link Action} to apply to all currently opened {@link SingleToolbarAble}
	 * @param list
	 * 				The action list owned by the container
	 * @return
	 * 					The regrouped actions using the instances of the given list
	 */
	private static Map<String, List<Action>> createSingleActionFromSingle(Map<String, List<Action>> regroupedActions, ActionList list)
	{
		// A LinkedHashMap keeps the group order of the input; with a null list the result is an
		// empty map.
		Map<String, List<Action>> actions = new LinkedHashMap<String, List<Action>>();
		if (list != null)
		{
			for (String cat : regroupedActions.keySet())
			{
				List<Action> actToAdd = new ArrayList<Action>();
				for (Action act : regroupedActions.get(cat))
				{
					// We have to replace the action which actually been registered to this container
					if (list.containsAction(act))
					{						
						actToAdd.add(list.getAction(act.getId()));
					}
					else
					{
						actToAdd.add(new GhostAction(act.getActionIdentity()));
					}
				}
				// Empty groups are dropped; since every input action adds an entry, only groups
				// that were empty in the input end up empty.
				if (!actToAdd.isEmpty())
				{
					actions.put(cat, actToAdd);
				}
			}
		}
		return actions;
	}


	/**
	 * A null rectangle counts as zero area. An empty intersection may have negative width and
	 * height, and their product can then be positive.
	 */
	private static int computeRectangleSurface(Rectangle r)
	{
		int result = 0;
		if (r != null)
		{
			result = r.width*r.height;
		}
		return result;
	}	
	
	
	public void triggerHighlightCurrentViewer(boolean highlight)
	{
		// Store the request
		highlightNext = highlight;		
		// reset the timer
		highlightTimer.restart();
	}
	
	
	void highlightCurrentViewer()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
				{					
					@Override
					public void run()
					{
						highlightCurrentViewer();
					}
				});
			return;
		}
		
		if (isSingleToolbarEnable() && hightlightCurrentViewer)
		{
			// Nothing to do if the requested state is already applied
			if (highlightCurrent == highlightNext)
			{
				return;
			}					
			
			for (Viewer v : ViewerManager.getViewerList())
			{
				// When highlighting, every viewer except the current one is obscured; when not,
				// all are cleared.
				v.obscureViewer(highlightNext && (v != currentViewer));
			}
			highlightCurrent = highlightNext;
		}		
	}
	
	
	/**
	 * Internal class use to create an object to manage the link between a
	 * toolbar and the window displaying it on a screen...
	 */
	public static class SingleToolbarDescriptor
	{
		private int screenIndex;
		private SingleToolbar toolbar;
		private SingleToolbarWindow window;
		
		public SingleToolbarDescriptor(int screenIndex, SingleToolbar toolbar, SingleToolbarWindow toolbarWindow)
		{
			this.screenIndex = screenIndex;
			this.toolbar = toolbar;
			this.window = toolbarWindow;
		}

		public int getScreenIndex()
		{
			return screenIndex;
		}

		public SingleToolbar getToolbar()
		{
			return toolbar;
		}
		
		/**
		 * Properly finish the processes related to this object descriptor.
		 */
		public void finish()
		{
			// finish, toFront and setBounds do nothing when the window is null, and setBounds also
			// ignores null bounds.
			if (window!=null)
			{
				window.finish();
			}
		}
		
		
		public void toFront()
		{
			if (window!=null)
			{
				window.toFront();
			}
		}
		
		public void setBounds(Rectangle bounds)
		{
			if ( (window!=null)  && (bounds!=null) )
			{
				window.setBounds(bounds);
			}
		}		
	}
}
