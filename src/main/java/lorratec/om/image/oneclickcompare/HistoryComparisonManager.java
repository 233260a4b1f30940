package lorratec.om.image.oneclickcompare;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerMPRComparator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserPatientList;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.enums.CompareWithHistoryLayout;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.utils.HangingProtocolFilter;
import lorratec.om.hangingprotocol.utils.HangingProtocolSorter;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.SilentCheckForHistoryManager;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.freezeworkspace.FreezeWorkspaceManager;
import lorratec.om.image.freezeworkspace.states.FrozenStateRestorable;
import lorratec.om.image.freezeworkspace.states.OneClickCompareFrozenState;
import lorratec.om.image.oneclickcompare.events.ActivationOCCEvent;
import lorratec.om.image.oneclickcompare.events.AdjustScrollbarsEvent;
import lorratec.om.image.oneclickcompare.events.AssignedSeriesChangedEvent;
import lorratec.om.image.oneclickcompare.events.ComputingSearchForHistoryEvent;
import lorratec.om.image.oneclickcompare.events.ExtendsToModalityMatchingEvent;
import lorratec.om.image.oneclickcompare.events.HighlightHistoryStudyEvent;
import lorratec.om.image.oneclickcompare.events.RefreshAllSelectionWindowEvent;
import lorratec.om.image.oneclickcompare.events.SelectSeriesMultiComparisonEvent;
import lorratec.om.image.oneclickcompare.events.SelectedStudyChangedEvent;
import lorratec.om.image.oneclickcompare.events.SwitchOperationModeEvent;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

/**
 * Singleton to manage the one click compare functionality.<br>
 * Keep the current Study currently opened, find the history series and provide
 * display order for it<br>
 * 
 */
public class HistoryComparisonManager implements Freezable
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_ONE_CLICK_COMPARE);

    private static HistoryComparisonManager        instance = new HistoryComparisonManager() ;

    private HangingProtocolData                    activeHangingProtocol;
    private ViewerManager.ViewerListener           viewerListener;
    private ElMM                                   currentOpenedStudy;
    private int                                    numberOfInitialsCurrentSeries;
    private boolean                                isInitialized;
    private ElMM                                   historyStudy;
    private BrowserPatientList                     historyDatas;
    private boolean                                searchHistoryInProgress;
    private int                                    historySearchGeneration;
    // Viewer from the current study linked with the viewer presenting the history
    // series
    private Map<Viewer, Viewer>                    viewerMapping;
    private IEventProducer                         internalEventProducer;
    private IEventProducer                         globalEventProducer;
    private Map<ElMM, Viewer>                      toAssign;
    private Map<Viewer, ElMM>                      currentViewerSeries; // Association between the opened current series and their viewers
    private Map<Viewer, ElMM>                      historyViewerSeries; // Association between the opened history series and their viewers
    private Map<ElMM, Viewer>                      listOfHistorySeriesToCompareWith; // History series (and their viewers) selected for the multi comparison
    private Map<ElMM, Viewer>                      listOfHistorySeriesToClose;       // Viewers which need to be closed
    private Map<String, ZccViewerDecisionData>     zccDecisionMaps                  = new HashMap<>();
    private Viewer                                 currentViewerMultiMode;
    private HistoryComparisonViewer                selectionWindowMultiMode;

    private HistoryComparisonMatchingManager       matchingManager;
    private List<String[]>                         modalitiesCorrespondences;
    private boolean                                extendsToAllModalities;
    private boolean                                isOCCActive;
    private boolean                                isZCCActive;
    private boolean                                shouldOptimizeDisplay             = false;
    private Timer                                  updateTimer;
    private static final long                      delay                             = 50;
    private HistoryComparisonMode                  operationMode                     = HistoryComparisonMode.SINGLE_COMPARISON;

    private Dimension[]                            originalScreenDisposition;
    /**
     * Sets whether or not to maintain the preview matrix when a HP is applied: - If
     * the flag is activated, the current preview matrix is maintained - If the flag
     * is desactivated, the HP screen configuration may override the actual screen
     * matrix.
     */
    private boolean                                tryToMaintainTheDisplayMatrix     = false;

    private ComponentListener                      viewerComponentListener           = new ComponentAdapter()
    {

        private ComponentEvent lastComponentEvent;

        // Resize and move events are debounced. The timer fires once, 100 ms after the last event,
        // and only that last event is processed.
        private Timer timer = new Timer(100, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                process(lastComponentEvent);
            }
        });
        {
            timer.setRepeats(false);
            timer.setCoalesce(true);
        }

        public void componentResized(ComponentEvent e)
        {
            lastComponentEvent = e;
            // Restarting pushes the firing back, so dragging a window produces one rearrangement
            // instead of one per move event.
            timer.restart();
        }

        public void componentMoved(ComponentEvent e)
        {
            lastComponentEvent = e;
            timer.restart();
        }

        private void process(ComponentEvent e)
        {
            // Only current viewers which are not maximized
            if( e.getSource() instanceof ImageSliceViewer && isCurrentViewer((Viewer) e.getSource())
                    && ((Viewer) e.getSource()).getExtendedState() != Frame.MAXIMIZED_BOTH )
            {
                ((ImageSliceViewer) e.getSource()).getImageWindowParam().setOffSetWindow(e.getComponent().getLocation());
                triggerOpenAndArrangeHistoryStudies();
            }
        }
    };

    /**
     * @return the instance
     */
    public static HistoryComparisonManager getInstance()
    {
        return instance;
    }

    /**
     * constructor
     */
    private HistoryComparisonManager()
    {
        this.viewerMapping = new LinkedHashMap<Viewer, Viewer>();
        this.toAssign = new LinkedHashMap<ElMM, Viewer>();
        this.internalEventProducer = new DefaultEventProducer();
        this.globalEventProducer = new DefaultEventProducer();
        this.matchingManager = new HistoryComparisonMatchingManager();
        this.currentViewerSeries = new HashMap<Viewer, ElMM>();
        this.historyViewerSeries = new HashMap<Viewer, ElMM>();

        this.listOfHistorySeriesToCompareWith = new LinkedHashMap<ElMM, Viewer>();
        this.listOfHistorySeriesToClose = new LinkedHashMap<ElMM, Viewer>();

        // Single-shot 50 ms timer. Opening and arranging always runs on the Swing timer thread,
        // after a burst of viewer changes has settled.
        this.updateTimer = new Timer((int) delay, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    if( LOGGER.isTraceEnabled() )
                        LOGGER.trace("Update timer of {} milliseconds expired, opening and arranging the Study(ies) & their history(ies)",delay);
                    // Failures are logged and not rethrown, so the timer stays usable for the next
                    // trigger.
                    openAndArrangeHistoryStudies(thisLorratecApplication.getReferenceFrame());
                }
                catch( Throwable t )
                {
                    LOGGER.error("Problem while opening and arranging history studies",t);
                }
            }
        });
        this.updateTimer.setRepeats(false);
        this.updateTimer.setCoalesce(true);

        addViewerListener();
    }

    /**
     * Trigger open and arrange history studies using the timer
     */
    synchronized void triggerOpenAndArrangeHistoryStudies()
    {
        // Each call cancels a pending run and starts again, so many additions or removals close
        // together lead to a single pass.
        updateTimer.restart();
        if( LOGGER.isTraceEnabled() )
            LOGGER.trace("Restarting update timer to Open And Arrange History Studies by {} millisecond",delay);
    }

    /**
     * Open and Arrange all required History studies
     * 
     * @param owner
     *            reference frame
     */
    private synchronized void openAndArrangeHistoryStudies(Frame owner)
    {
        // Check if configuration is done
        if( !isHistoryComparisonActivated() )
            return;

        List<DocMM> currentDisplayedStudies = getCurrentSeries();
        if( currentDisplayedStudies == null || currentDisplayedStudies.isEmpty() )
            return;

        // If it is the first time that the function is called, search for the history
        // data
        if( historyDatas == null && !searchHistoryInProgress )
        {
            // The flag is set before the search thread starts. A timer firing while the search is
            // running then does not start a second search. The thread clears the flag when it has
            // finished.
            searchHistoryInProgress = true;
            computeHistoryDatas();
        }
        compareWithHistory();

        rearrangeViewers();

    }

    /**
     * Display maximum number of compared history studies
     */
    public void compareWithHistory()
    {
        LOGGER.info("Apply compare with history");

        List<Viewer> viewerList = ViewerManager.getDicomStudyViewerList();
        // Fast path: when the mapping keys already match the open viewers, no reconciliation is
        // needed. Only the keys are compared, because history viewers appear as values.
        if( this.viewerMapping.size() != viewerList.size() || !this.viewerMapping.keySet().containsAll(viewerList) )
        {
            // Check first for new viewer
            for( Viewer viewer : viewerList )
            {
                // A viewer that is already a key (current) or a value (history) is skipped.
                if( !viewerMapping.containsKey(viewer) && !viewerMapping.containsValue(viewer) )
                {
                    if( LOGGER.isTraceEnabled() )
                        LOGGER.trace("Adding (recently opened) Viewer #{}",viewer.hashCode());
                    doAddViewer(viewer); // Assign the new viewer to the viewer mapping
                    triggerOpenAndArrangeHistoryStudies();
                }
            }

            // Then check for viewers which were removed
            List<Viewer> viewerToRemove = new ArrayList<Viewer>();
            // Removals are collected first and done afterwards, because doRemoveViewer changes
            // viewerMapping while the key set would still be iterated.
            for( Viewer viewer : viewerMapping.keySet() )
                if( !viewerList.contains(viewer) )
                    viewerToRemove.add(viewer);
            for( Viewer viewer : viewerToRemove )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Removing (recently closed) Viewer #{}",viewer.hashCode());
                doRemoveViewer(viewer,false);
            }
        }

        // Present the preview selection screen
        for( Viewer viewer : viewerMapping.keySet() )
        {
            Viewer mappedViewer = viewerMapping.get(viewer);
            // A current viewer with nothing mapped and no history series pending in toAssign gets
            // a selection window.
            if( mappedViewer == null && !toAssign.containsValue(viewer) )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Viewer #{} has not yet any history series.",viewer.hashCode());

                assignHistoryComparisonViewer(viewer,null);
            }
        }
    }

    /**
     * arrange opened studies and their history studies, open selection windows, set
     * windows positions and sizes according to the hanging protocol
     */
    void rearrangeViewers()
    {
        List<HistoryComparisonViewer> allHistoryComparisonViewers = new ArrayList<HistoryComparisonViewer>();
        List<DisplayedStudy> allPseudoDisplayedStudies = new Vector<DisplayedStudy>();
        List<DisplayedStudy> historyDisplayedStudies = new Vector<DisplayedStudy>();
        List<DisplayedStudy> currentDisplayedStudies = new Vector<DisplayedStudy>();
        List<DisplayedStudy> allDisplayedStudies = new Vector<DisplayedStudy>();

        if( LOGGER.isTraceEnabled() )
            LOGGER.trace("Re-arranging {} viewer(s) and {} viewers mappings",getAllOpenedCurrentViewer().size(),viewerMapping.values().size());
        for( Viewer viewer : getAllOpenedCurrentViewer() )
        {
            if( viewer instanceof DicomStudyViewer )
            {
                DisplayedStudyList dsl = ((DicomStudyViewer) viewer).getDisplayedStudies();
                if( !dsl.isEmpty() )
                    currentDisplayedStudies.add(dsl.get(0));
            }
        }

        for( Viewer viewer : viewerMapping.values() )
        {
            // Selection windows are only laid out in single comparison. Loaded history viewers are
            // laid out in both modes.
            if( viewer instanceof HistoryComparisonViewer && operationMode == HistoryComparisonMode.SINGLE_COMPARISON )
            {
                HistoryComparisonViewer hcv = (HistoryComparisonViewer) viewer;
                allPseudoDisplayedStudies.add(hcv.getDisplayedStudy());
                allHistoryComparisonViewers.add(hcv);
            }
            else if( viewer instanceof ImageSliceViewer )
            {
                historyDisplayedStudies.add(((ImageSliceViewer) viewer).getBaseDisplayedStudy());
            }
        }

        // Sort the lists according to the hanging protocol
        allDisplayedStudies.addAll(activeHangingProtocol != null ? HangingProtocolSorter.sortDisplayedStudies(activeHangingProtocol.getDocumentComparator(), currentDisplayedStudies) : currentDisplayedStudies);
        allDisplayedStudies.addAll(activeHangingProtocol != null ? HangingProtocolSorter.sortDisplayedStudies(activeHangingProtocol.getDocumentComparator(), historyDisplayedStudies) : historyDisplayedStudies);
        allDisplayedStudies.addAll(activeHangingProtocol != null ? HangingProtocolSorter.sortDisplayedStudies(activeHangingProtocol.getDocumentComparator(), allPseudoDisplayedStudies) : allPseudoDisplayedStudies);

        if( shouldOptimizeDisplay ) // if the configuration needs to be optimized
        {
            // Get the HP of the HP Manager before modification of the screen config
            HangingProtocolData hangingProtocol = getInstance().getActiveHangingProtocol();
            
            //Create the usableNbScreen integer
            int nbScreen = ScreenUtilities.getNumberOfScreen();
            // Screens are paired two by two and an odd screen is left over, so 5 screens give (5 -
            // 1) / 2 = 2 pairs, 4 give 2 pairs, and 1 gives 0.
            final int usableNbScreenPair = (nbScreen - (nbScreen % 2)) / 2;

            HangingProtocolData hangingProtocolNew = null;
            
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screen(s) offering {} Screen pair(s)",nbScreen,usableNbScreenPair);
            //If one screen available and one serie => half the screen for displaying the series and the other half for the History comparison
            if( nbScreen == 1 && currentDisplayedStudies.size() == 1 )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen configuration optimization found 1 Screen and 1 Series to display  => it is possible to display this series and its history panel with half screen each");
                
                // All screen changes are made on the copy. The active hanging protocol is only
                // replaced once a branch has produced a new one.
                hangingProtocolNew = hangingProtocol.copy();
                List<Screen> screenConfigs = hangingProtocolNew.getScreenConfiguration();
                CompareWithHistoryLayout compareWithHistoryLayout = hangingProtocolNew.getCompareWithHistoryLayout();
                if( screenConfigs != null )
                {
                    final int h = 1;
                    final int v = 1;
                    screenConfigs.forEach(screenConfig ->
                    {
                        if( LOGGER.isTraceEnabled() )
                        { 
                            LOGGER.trace(   "Optimizing display- Screen configuration optimizes Screen #" + screenConfig.getId()+"/"+screenConfigs.size()+
                                    " (H:" + screenConfig.getViewerHorizontally() + ", V:" + screenConfig.getViewerVertically() + ") ->" +
                                    "(H:" + h + ", V:" + v + ") with Compare History Layout " + compareWithHistoryLayout);
                        }    
                        screenConfig.setViewerHorizontally(h);
                        screenConfig.setViewerVertically(v);
                    });
                }
            } 
            //If num series <= usableNbScreenPair -> Full Screen defined with parameter SCREEN
            else if( currentDisplayedStudies.size() <= usableNbScreenPair )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screens Pair(s) and {} Series to display => it is possible to display each series and their history panel(s) on their own screens pair(s) in full screen mode",usableNbScreenPair,currentDisplayedStudies.size());
                
                hangingProtocolNew = hangingProtocol.copy();

                hangingProtocolNew.setCompareWithHistoryLayout(CompareWithHistoryLayout.SCREEN);
                List<Screen> screenConfigs = hangingProtocolNew.getScreenConfiguration();
                CompareWithHistoryLayout compareWithHistoryLayout = hangingProtocolNew.getCompareWithHistoryLayout();
                if( screenConfigs != null )
                {
                    final int h = 1;
                    final int v = 1;
                    screenConfigs.forEach(screenConfig ->
                    {
                        if( LOGGER.isTraceEnabled() )
                        { 
                            LOGGER.trace(   "Optimizing display- Screen configuration optimizes Screen #" + screenConfig.getId()+"/"+screenConfigs.size()+
                                    " (H:" + screenConfig.getViewerHorizontally() + ", V:" + screenConfig.getViewerVertically() + ") ->" +
                                    "((H:" + h + ", V:" + v + ") with Compare History Layout " + compareWithHistoryLayout);
                        }    
                        screenConfig.setViewerHorizontally(h);
                        screenConfig.setViewerVertically(v);
                    });
                }
            }
            //If num series <= nbScreen ->Half screen defined as (1,1)
            else if( currentDisplayedStudies.size() <= nbScreen )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screen(s) and {} Series to display => it is possible to display each series and their history panel(s) on their own screens in half screen mode",nbScreen,currentDisplayedStudies.size());

                hangingProtocolNew = hangingProtocol.copy();

                List<Screen> screenConfigs = hangingProtocolNew.getScreenConfiguration();
                CompareWithHistoryLayout compareWithHistoryLayout = hangingProtocolNew.getCompareWithHistoryLayout();
                if( screenConfigs != null )
                {
                    final int h = 1;
                    final int v = 1;
                    screenConfigs.forEach(screenConfig ->
                    {
                        if( LOGGER.isTraceEnabled() )
                        { 
                            LOGGER.trace(   "Optimizing display- Screen configuration optimizes Screen #" + screenConfig.getId()+"/"+screenConfigs.size()+
                                    " (H:" + screenConfig.getViewerHorizontally() + ", V:" + screenConfig.getViewerVertically() + ") ->" +
                                    "(H:" + h + ", V:" + v + ") with Compare History Layout " + compareWithHistoryLayout);
                        }    
                        screenConfig.setViewerHorizontally(h);
                        screenConfig.setViewerVertically(v);
                    });
                }
            }
            //Else let the user see the preview and choose the display accordingly
            else if( !this.tryToMaintainTheDisplayMatrix )
            {
                // Use the traditional format only if the HP screen configuration cannot hold all the series
                boolean useTraditional = false;
                // The capacity is the sum of width * height over the screens. Two screens at 2x2
                // give 8 slots. The traditional format is only used when the number of current
                // series is greater than that.
                Dimension[] nbVperScreen = Screen.convertListOfScreenToDimensionArray(hangingProtocol.getScreenConfiguration());
                int nbViewersThatCanBeDrawnOnScreensWithHPConfiguration = 0;
                for( final Dimension aNbVperScreen : nbVperScreen )
                    nbViewersThatCanBeDrawnOnScreensWithHPConfiguration += aNbVperScreen.width * aNbVperScreen.height;
                
                if( currentDisplayedStudies.size() > nbViewersThatCanBeDrawnOnScreensWithHPConfiguration )
                    useTraditional = true;

                if( useTraditional ) // Two viewers by screen
                {
                    if( LOGGER.isTraceEnabled() )
                        LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screen(s) and {} Series to display => we use the traditional format where each series and its history panel uses quarter screen mode (with a maximum of 2 series per screen)",nbScreen,currentDisplayedStudies.size());
                    
                    hangingProtocolNew = hangingProtocol.copy();

                    List<Screen> screenConfigs = hangingProtocolNew.getScreenConfiguration();
                    CompareWithHistoryLayout compareWithHistoryLayout = hangingProtocolNew.getCompareWithHistoryLayout();
                    if( screenConfigs != null )
                    {
                        // Two viewers side by side per screen, so each series and its history
                        // panel take a quarter of the screen.
                        final int h = 2;
                        final int v = 1;
                        screenConfigs.forEach(screenConfig ->
                        {
                            if( LOGGER.isTraceEnabled() )
                            { 
                                LOGGER.trace(   "Optimizing display- Screen configuration optimizes Screen #" + screenConfig.getId()+"/"+screenConfigs.size()+
                                    " (H:" + screenConfig.getViewerHorizontally() + ", V:" + screenConfig.getViewerVertically() + ") ->" +
                                    "(H:" + h + ", V:" + v + ") with Compare History Layout " + compareWithHistoryLayout);
                            }    

                            screenConfig.setViewerHorizontally(h);
                            screenConfig.setViewerVertically(v);
                        });
                    }
                }
                else
                {
                    if( LOGGER.isTraceEnabled() )
                        LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screen(s) and {} Series to display => we maintain the original screen configuration specified in the HP {} offering {} screen(s) slots",nbScreen,currentDisplayedStudies.size(),hangingProtocol.getName(),nbViewersThatCanBeDrawnOnScreensWithHPConfiguration);
                }
            }
            else // Maintain original screen disposition specified by current active HP
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen configuration optimization found {} Screen(s) and {} Series to display => we maintain the original screen configuration specified in the HP {}",nbScreen,currentDisplayedStudies.size(),hangingProtocol.getName());
            }

            if( hangingProtocolNew != null )
            {
                final String hpOriginalName = hangingProtocolNew.getName();
                // The suffix marks the optimized protocol; for example "Chest" becomes
                // "Chest_withOptimizedDisplay".
                final String hpOptimizedNewName = hpOriginalName + "_withOptimizedDisplay";
                hangingProtocolNew.setName(hpOptimizedNewName);
                
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen(s) configuration optimized, updating the HP {} to {} accordingly",hpOriginalName,hpOptimizedNewName);
                
                // Set HP for OCC
                getInstance().setActiveHangingProtocol(hangingProtocolNew);

                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Optimizing display- Screen(s) configuration optimization, updating HistoryComparisonManager HP {} with {}",hpOriginalName,hpOptimizedNewName);                    

                // Set new Screen Config to preview Screen and reset Config of this frame
                //  NB: there may be no current preview frame
                if( !this.tryToMaintainTheDisplayMatrix )
                {
                    PreviewFrame previewer = PreviewFramesManager.getInstance().getCurrentPreviewer();
                    if( previewer != null )
                    {
                        previewer.setLaucherHangingProtocol(hangingProtocolNew);
                        Dimension[] newDimensions = Screen.convertListOfScreenToDimensionArray(hangingProtocolNew.getScreenConfiguration());
                        previewer.getDispositionPanel().setNbViewers(newDimensions);

                        if( LOGGER.isTraceEnabled() )
                        {
                            LOGGER.trace("Optimizing display- Screen(s) configuration optimization, updating Previewer HP {} with {}",hpOriginalName,hpOptimizedNewName);                    
                            LOGGER.trace("Optimizing display- Screen(s) configuration optimization, updating Previewer with the new {} screen(s) configuration(s) of the HP {}",newDimensions.length,hpOptimizedNewName);                    
                        }
                        
                        previewer.reorganiseViewersAccordingToMatrix();
                        previewer.recomputePreviewDisposition();
                    }
                }
            } 
            
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("Optimizing display- Screen(s) configuration optimization, calling DisplayOptimizer with {} studie(s) to display and {} viewers",allDisplayedStudies.size(),currentDisplayedStudies.size());   
            
            // Optimize the display
            DisplayOptimizer.optimizeDisplay(allDisplayedStudies, currentDisplayedStudies.size());
            // Optimization runs once. It happens again only after checkIfInitialized or
            // openMultiViewer sets the flag back.
            shouldOptimizeDisplay = false;
            
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("ShouldOptimizeDisplay switched to " + shouldOptimizeDisplay);
        }
        else if( LOGGER.isTraceEnabled() )
        {
            String logMsg;
            if( currentDisplayedStudies.size() != numberOfInitialsCurrentSeries )
                logMsg = "only " + currentDisplayedStudies.size() + " study(ies) are displayed whereas " + numberOfInitialsCurrentSeries + " are expected";
            else
                logMsg = "it was performed previously";
            LOGGER.trace("Optimizing display- Screen configuration optimization skipped as " + logMsg);
        }

        // Reposition the history displays according to the compare with history layout
        if( getActiveHangingProtocol() != null )
            DisplayOptimizer.rePositionDisplayForHistoryLayoutComparison(
                    historyDisplayedStudies,
                    allPseudoDisplayedStudies,
                    getActiveHangingProtocol().getCompareWithHistoryLayout());

        for( Viewer viewer : ViewerManager.getDicomStudyViewerList() )
        {
            if( viewer instanceof ImageSliceViewer )
            {
                ImageSliceViewer isv = (ImageSliceViewer) viewer;
                ImageWindowParam param = ((ImageSliceViewer) viewer).getDisplayedStudies().get(0).getImageWindowParam();
                if( param != null )
                {
                    Rectangle rectangle = new Rectangle(param.getOffsetPosition(),param.getWindowDimension());
                    isv.setBounds(rectangle);
                }
            }
        }

        for( HistoryComparisonViewer hcv : allHistoryComparisonViewers )
        {
            hcv.updateFromImageWindowParam(hcv.getDisplayedStudy().getImageWindowParam());
            hcv.setBounds(hcv.getBounds());
        }

    }

    /**
     * Add a listener for opened viewers to start the function to display the history
     * series
     */
    private void addViewerListener()
    {
        if( this.viewerListener == null )
        {
            this.viewerListener = new ViewerManager.ViewerListener()
            {
                // Viewer events are ignored while the One Click Compare is inactive.
                public void removeViewer(final Viewer viewer)
                {
                    if( !isOCCActive )
                        return;    // Nothing to do while the One Click Compare is inactive

                    // The viewer isn't immediately removed for the viewer manager,
                    // thus add it to the queue and remove it after that it is removed
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // If the operation mode is the normal one
                            if( operationMode == HistoryComparisonMode.SINGLE_COMPARISON )
                            {
                                // Respond and remove closed viewers
                                doRemoveViewer(viewer,true);
                                triggerOpenAndArrangeHistoryStudies();
                            }
                            else
                            {
                                closeMultiViewer(viewer);
                            }

                            // Set the One Click Compare as deactivated if there are no more opened viewers
                            if( PreviewFramesManager.getInstance().getPreviewerForDoc(getCurrentSeries()) == null && ViewerManager.getViewerList().isEmpty() )
                                setHistoryComparisonActivated(false);
                        }
                    });

                }

                public void addViewer(final Viewer viewer)
                {
                    if( !isOCCActive )
                        return;  // Nothing to do while the One Click Compare is inactive

                    // The viewer isn't immediately added for the viewer manager,
                    // thus add it to the queue and try it after that it is added
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // If the operation mode is the normal one
                            if( operationMode == HistoryComparisonMode.SINGLE_COMPARISON )
                            {
                                // Respond and add opened viewers
                                doAddViewer(viewer);  // Assign the new viewer to the viewer mapping
                                triggerOpenAndArrangeHistoryStudies();
                            }
                            else
                            {
                                openMultiViewer(viewer);
                            }
                        }
                    });

                }
            };
            ViewerManager.addViewerListener(viewerListener);
        }
    }

    /**
     * Performs the real removing of the provided viewer
     * 
     * @param viewer
     *            the viewer to remove
     * @param shouldAutoOpenSelectionWindow
     *            true to open a selection window in place of a removed history viewer
     */
    private synchronized void doRemoveViewer(Viewer viewer,boolean shouldAutoOpenSelectionWindow)
    {
        LOGGER.info("Remove viewer : #{} -> {} ",viewer.hashCode(),viewer);
        if( viewer instanceof DicomStudyViewer )
        {
            if( this.viewerMapping.containsKey(viewer) )
            {
                Viewer mappedViewer = this.viewerMapping.get(viewer);
                // The matching manager is updated before the series entry is removed, because that
                // entry is what identifies the series to remove.
                this.matchingManager.removeCurrentSeries(this.currentViewerSeries.get(viewer));
                this.currentViewerSeries.remove(viewer);
                if( mappedViewer != null )
                {
                    mappedViewer.finish(true);
                    // The mapped viewer is removed with false, so closing a current viewer never
                    // opens a selection window for it.
                    doRemoveViewer(mappedViewer,false);  // close the assigned mapped viewer
                }
                this.viewerMapping.remove(viewer);
                // Closing the last current viewer resets the whole manager.
                if( this.currentViewerSeries.isEmpty() )
                    resetHistoryComparisonManager();

                this.internalEventProducer.fireEvent(new RefreshAllSelectionWindowEvent(viewer));
            }
            else if( this.viewerMapping.containsValue(viewer) )
            {
                // Close the history mapped viewer, and open a new selection window in place
                Viewer currentViewer = null;
                for( DicomStudyViewer candidate : getAllOpenedCurrentViewer() )
                {
                    if( this.viewerMapping.get(candidate) == viewer )
                    {
                        currentViewer = candidate;
                        break;
                    }
                }

                if( currentViewer != null )
                {
                    // The selection window is created before the history viewer is finished, so
                    // that it can copy the location and size of the viewer it replaces.
                    if( shouldAutoOpenSelectionWindow )
                        assignHistoryComparisonViewer(currentViewer,viewer);
                    viewer.finish(true);

                    ElMM seriesToNotify = historyViewerSeries.get(viewer);
                    historyViewerSeries.remove(viewer);
                    this.internalEventProducer.fireEvent(new AssignedSeriesChangedEvent(viewer, seriesToNotify, false));
                }
            }
        }
        else if( viewer instanceof HistoryComparisonViewer )
        {
            if( this.viewerMapping.containsValue(viewer) )
            {
                Viewer viewerToRemove = null;
                for( DicomStudyViewer currentViewer : getAllOpenedCurrentViewer() )
                {
                    if( this.viewerMapping.get(currentViewer) == viewer )
                    {
                        viewerToRemove = currentViewer;
                        break;
                    }
                }

                if( viewerToRemove != null )
                {
                    viewerToRemove.removeComponentListener(viewerComponentListener);
                    viewerToRemove.finish(true);
                }
                this.internalEventProducer.removeEventListener((HistoryComparisonViewer) viewer);
            }
            // else we don't care (not linked to a current viewer).
        }

        // The component listener is always detached, whatever the kind of viewer.
        viewer.removeComponentListener(viewerComponentListener);
    }

    /**
     * Performs the real adding the provided viewer except the new viewer assigned to
     * a removing history viewer
     * 
     * @param viewer
     *            the viewer to add
     */
    private synchronized void doAddViewer(Viewer viewer)
    {
        LOGGER.info("Add '{}' viewer request : #{} -> {} ",viewer.getClass().getSimpleName(),viewer.hashCode(),viewer);
        if( viewer instanceof DicomStudyViewer )
        {
            LOGGER.info("Add viewer : #{} -> {} ",viewer.hashCode(),viewer);
            
            ElMM elmm = ((DicomStudyViewer) viewer).getDicomStudy();
            // After a reset, the first viewer added defines the current study.
            if( this.currentOpenedStudy == null )    // Set the current study opened if current study is closed and there are still existing viewers
            {                                        // (at least the new one just created)
                if( LOGGER.isDebugEnabled() )
                    LOGGER.debug("All viewers were closed, a replacement study is assigned");
                setCurrentStudy(elmm);
            }
            
            // Viewer not displaying the current study, or already mapped:
            // map it to the current viewer waiting for this series if any
            if( !isCompatibleOCCViewer(viewer) || viewerMapping.containsKey(viewer) )
            {
                Viewer viewerToMap = null;
                ElMM elmmToBeAssigned = null;
                for( ElMM currentElmm : this.toAssign.keySet() )
                {
                    if( currentElmm != null && currentElmm.getId() != null && currentElmm.getId().equalsIgnoreCase(elmm.getId()) )
                    {
                        viewerToMap = this.toAssign.get(currentElmm);
                        elmmToBeAssigned = currentElmm;

                        break;
                    }
                }
                if( viewerToMap != null )
                {
                    Viewer mappedViewer = this.viewerMapping.get(viewerToMap);
                    // The loaded history viewer takes the place of the selection window for that
                    // current viewer, and the window is closed.
                    viewerMapping.put(viewerToMap, viewer);
                    historyViewerSeries.put(viewer, ((DicomStudyViewer) viewer).getDicomStudy());

                    if( mappedViewer instanceof HistoryComparisonViewer )
                    {
                        this.internalEventProducer.removeEventListener((HistoryComparisonViewer) mappedViewer);
                        mappedViewer.finish(true);
                    }

                    this.toAssign.remove(elmmToBeAssigned);
                    // The event fires only once every pending assignment has been resolved.
                    if( this.toAssign.isEmpty() )
                    {
                        this.internalEventProducer.fireEvent(new AssignedSeriesChangedEvent(viewer, elmm, true));
                    }
                }
            }
            else
            {
                // Add the opened viewer of the current study
                viewerMapping.put(viewer, null);
                currentViewerSeries.put(viewer, elmm);
                matchingManager.addCurrentSeries(elmm, viewer);                
            }
            
        }
        
        checkIfInitialized();
        
        viewer.addComponentListener(viewerComponentListener);
    }

    /**
     * Check if the manager has been initiated with the same number of viewers
     * displayed at startup
     */
    void checkIfInitialized()
    {
        // Initialization happens once, when the mapping reaches the expected number of series.
        // With 3 initial series, the third one added switches on a single display optimization.
        if( !isInitialized && (this.numberOfInitialsCurrentSeries == this.viewerMapping.size()) )
        {
            shouldOptimizeDisplay = true;
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("ShouldOptimizeDisplay switched to " + shouldOptimizeDisplay);
            
            isInitialized = true;
        }
    }

    /**
     * Assign a selection window to the provided current viewer
     * 
     * @param currentViewer
     *            the Viewer where to open the HistoryComparisonViewer
     * @param replacingViewer
     *            viewer to be removed
     */
    void assignHistoryComparisonViewer(Viewer currentViewer,Viewer replacingViewer)
    {
        LOGGER.info("Assign selection window to viewer : #{} -> ",currentViewer.hashCode(),currentViewer);
        
        boolean shouldBeVisibleNow = false;

        //Store Bounds of previous viewers
        ImageWindowParam iwp;
        // Location and size are taken from the viewer being replaced, so the selection window
        // appears in the same place and is shown at once.
        if( replacingViewer != null && replacingViewer instanceof ImageSliceViewer )
        {
            iwp = ((ImageSliceViewer) replacingViewer).getImageWindowParam();
            if( LOGGER.isDebugEnabled() )
                LOGGER.debug("Assign selected window entry #{} to viewer : #{} -> ",replacingViewer!=null?replacingViewer.hashCode():"",currentViewer.hashCode(),currentViewer);
            if( iwp == null ) iwp = new ImageWindowParam();
            iwp.setOffSetWindow(replacingViewer.getLocation());
            iwp.setWindowDimension(replacingViewer.getSize());
            
            shouldBeVisibleNow = true;
        }
        else
        {
            iwp = new ImageWindowParam();
        }

        DisplayedStudy displayedStudy = new DisplayedStudy(
                (dicomStudy) currentOpenedStudy,
                iwp);

        HistoryComparisonViewer historyComparisonViewer = new HistoryComparisonViewer(displayedStudy, currentViewer,shouldBeVisibleNow);

        viewerMapping.put(currentViewer,historyComparisonViewer);

        if( LOGGER.isDebugEnabled() )
            LOGGER.debug("Assign history comparison viewer #{} to viewer : #{} -> ",historyComparisonViewer.hashCode(),currentViewer.hashCode(),currentViewer);
        this.internalEventProducer.fireEvent(new RefreshAllSelectionWindowEvent(historyComparisonViewer));
    }

    /**
     * Assign the EL basicEM provided to the viewer
     * 
     * @param viewer
     *            the Viewer where to display the EL basicEM
     * @param elmm
     *            the EL basicEM to open
     */
    public void assignHistorySeriesToViewer(Viewer viewer,ElMM elmm)
    {
        if( this.viewerMapping.containsKey(viewer) )
        {
            LOGGER.info("Assigning history series ID [{}] to the Viewer #{}",elmm.getSeriesInstanceUID(),viewer.hashCode());
            // A series can only be shown in one history viewer, so any viewer already showing it
            // is closed first.
            if( isAssignedSeries(elmm) )
            {
                for( Viewer historyViewer : getAllOpenedHistoryViewer() )
                {
                    if( ((DicomStudyViewer) historyViewer).getDicomStudy().getId().equalsIgnoreCase(elmm.getId()) )
                    {
                        if( LOGGER.isDebugEnabled() )
                            LOGGER.debug("History series ID [{}] was already assigned to another history Viewer #{}, removing this previous one",elmm.getSeriesInstanceUID(),historyViewer.hashCode());
                        
                        this.doRemoveViewer(historyViewer,true);
                    }
                }
            }

            // Any history viewer already mapped to this current viewer is closed before the new
            // series is loaded.
            if( this.viewerMapping.get(viewer) instanceof DicomStudyViewer )
            {
                this.doRemoveViewer(this.viewerMapping.get(viewer),false);
            }

            Viewer mappedViewer = this.viewerMapping.get(viewer);

            ImageWindowParam iwp = null;         // params of the current viewer
            ImageWindowParam lastIwp = null;     // params of the mapped viewer
            if( mappedViewer instanceof HistoryComparisonViewer )
                lastIwp = ((HistoryComparisonViewer) mappedViewer).getDisplayedStudy().getImageWindowParam();
            else if( mappedViewer instanceof ImageSliceViewer )
                lastIwp = ((ImageSliceViewer) mappedViewer).getImageWindowParamsToSave();
                      
            if( viewer instanceof ImageSliceViewer )
                iwp = ((ImageSliceViewer) viewer).getImageWindowParamsToSave();

            // Get the iwp of the concerned viewer if exists and set bounds from last iwp
            if( iwp != null && lastIwp != null )
            {
                iwp.setViewerBounds( new Rectangle( lastIwp.getOffsetPosition(),  lastIwp.getWindowDimension() ) );
                iwp.setMaximalSpaceUse(false);
            }

            //Get space needed for current study
            Point offset    = iwp.getOffsetPosition();
            Dimension size  = iwp.getWindowDimension();

            // Apply the default display, then reposition the new viewer manually
            ImageWindowParam defaultParams  = DisplayLayoutManager.getInstance().findAndApplyDisplay((dicomStudy)elmm);
            if( defaultParams != null )
                iwp = defaultParams;
                

            // Set bounds
            iwp.setViewerBounds( new Rectangle( offset, size ) );
            iwp.setMaximalSpaceUse(false);
            
            //Synch the windows
            Vector<String> docIds = new Vector<String>();
            // Both document ids are registered with the 2D and MPR comparators so that the two
            // viewers stay synchronized.
            docIds.addElement(elmm.getDmRef().getId());
            docIds.addElement(viewer.getCurrentEm().getDmRef().getId());
            Viewer2DComparator v2Dc = new Viewer2DComparator(docIds);
            EventGroupManager.getInstance().addEventListener(v2Dc);
            EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(viewer.getCurrentEm().getId(), EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE));
            ViewerMPRComparator v3Dc = new ViewerMPRComparator(docIds);
            EventGroupManager.getInstance().addEventListener(v3Dc);
            EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(viewer.getCurrentEm().getId(), EventGroupManager.EVENT_DECOMPRESSION_FINISHED));

            BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();

            // Use space provided for current viewer           
            DisplayedStudy studyToDisplay = null;
            if( elmm instanceof dicomStudy )
            {
                studyToDisplay = new DisplayedStudy((dicomStudy) elmm, ((iwp!=null)?new HangingProtocolParam(iwp):null));
            }
            
            
            LoadCodedCommand command = new LoadCodedCommand(
                    elmm.getDmRef(),
                    bg,
                    (HangingProtocolParam) (studyToDisplay!=null? (HangingProtocolParam) studyToDisplay.getImageWindowParam():null)
                    );

            // Start the comparison once the document is loaded
            command.setDocumentLoadedCallback(new DMManager.DocumentLoadedCallback()
            {
                public void onViewerOpened(Set<Viewer> concernedViewers)
                {
                    // do nothing
                }

                public void onDocumentLoaded(Set<Viewer> concernedViewers)
                {
                    ImageSliceViewer.startComparisonWithOpened(concernedViewers,null);
                }
            });

            // Recorded before the command is queued, so that the load finds the series in scope and
            // doAddViewer can link the viewer, once it is loaded, back to this current viewer.
            this.toAssign.put(elmm, viewer);

            ((BorneGUI) ViewerManager.getReferenceBrowser()).getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);

            if( viewer instanceof ImageSliceViewer
                    && ((ImageSliceViewer) viewer).getImageWindowParam().getToolsApplicationDomain() != ImageSliceViewer.TAD_LINKED_VIEWERS )
            {
                ((ImageSliceViewer) viewer).getImageWindowParam().setToolsApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
            }

            if( this.historyStudy != null ) // if the provided history series is from a
            {                               // different study than the previous one, replace these viewers
                // Choosing a series from a different history study closes the history viewers that
                // show the previous study and puts selection windows in their place.
                if( !checkHistoryStudy(elmm) )
                {
                    for( DicomStudyViewer currentViewer : getAllOpenedCurrentViewer() )
                    {
                        Viewer mapViewer = this.viewerMapping.get(currentViewer);
                        if( mapViewer instanceof DicomStudyViewer )
                        {
                            ElMM displayedStudy = ((DicomStudyViewer) mapViewer).getDicomStudy();
                            if( !displayedStudy.isSameStudy(elmm) )
                            {
                                if( LOGGER.isTraceEnabled() )
                                    LOGGER.trace("Displayed history series ID [{}] and series ID [{}] are from different studies. Closing the Viewer #{}",displayedStudy.getSeriesInstanceUID(),elmm.getSeriesInstanceUID(),mapViewer.hashCode());
                                
                                this.doRemoveViewer(mapViewer, true);
                            }
                        }
                    }
                }
            }

            // The selected history study changes, and the event fires, only when the study really
            // differs.
            if( this.historyStudy == null || !this.historyStudy.isSameStudy(elmm) )
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Assigning the history series ID [{}] to the Viewer #{}",elmm.getSeriesInstanceUID(),viewer.hashCode());
                
                setHistoryStudy(elmm);
            }
        }
        else
        {
            LOGGER.error("Not assigning history series ID [{}] to the Viewer #{} (viewer isn't in mapping)",elmm.getSeriesInstanceUID(),viewer.hashCode());
        }
    }

    /**
     * Close all viewers currently assigned to a specific history comparison studies
     */
    public void closeAllAssignedHistoryViewer()
    {
        LOGGER.info("Close all assigned history viewers");
        for( Viewer historyViewer : getAllOpenedHistoryViewer() )
        {
            this.doRemoveViewer(historyViewer,true);
        }
    }

    void closeAllDifferentMappedSeries(Viewer source)
    {
        if( source == null )
            throw new IllegalArgumentException("The provided source cannot be null!");
        LOGGER.info("Close all other viewers non related to : " + source);
        Viewer correspondingViewer = null;
        if( source instanceof HistoryComparisonViewer )
        {
            correspondingViewer = getCurrentViewerFromMappedViewer(source);
        }
        else
        {
            if( viewerMapping.containsKey(source) )
            {
                correspondingViewer = source;
            }
        }

        if( correspondingViewer != null )
        {
            List<Viewer> viewersToRemove = new ArrayList<Viewer>();
            // Collected first, because doRemoveViewer changes the key set.
            for( Viewer viewer : viewerMapping.keySet() )
            {
                if( viewer != correspondingViewer )
                    viewersToRemove.add(viewer);
            }
            for( Viewer toRem : viewersToRemove )
            {
                this.doRemoveViewer(toRem,false);
            }
        }

    }

    /**
     * Close all viewers and reset all state variables
     */
    void closeAllAndReset()
    {
        // Every viewer is closed before the state is reset, so the listener callbacks still find
        // an active manager.
        for( Viewer v : ViewerManager.getViewerList() )
            v.finish(true);
        PreviewFramesManager.getInstance().removeAllPreviewers();
        setHistoryComparisonActivated(false);
        resetHistoryComparisonManager();
    }

    /***
     * Check to see if the selected element is contained in the history list
     * @param series EM to search in the found history
     * @return boolean true if present in the history, false otherwise
     */
    boolean isSeriesInTheHistory(basicElHeader series)
    {
        // If the history is empty obviously the selection isn't in it.
        if( historyDatas == null )
            return false;
        // Look through the stored history to check for the selection
        for( BrowserPatient patient : historyDatas.getData() )  
        {
            for( BrowserExam exam : patient.getData() )   
            {
                for( BrowserElement element : exam.getData() )
                {
                    // if the ID is the same then the element is contained
                    // in the history
                    if( element.getElement().getId().equals(series.getId()) )
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Assign automatically the series of the history to the viewer if it is possible
     * 
     * @param selectedHistoryStudy
     *            history study selected
     */
    public void assignAutomaticalyHistorySeriesToViewer(basicElHeader selectedHistoryStudy)
    {
        LOGGER.info("Assign automatically series for the history study [{}]",((ElMM)selectedHistoryStudy).getSeriesInstanceUID());
        Map<Viewer, basicElHeader> assignationMap = this.matchingManager.computeAssignationMap(selectedHistoryStudy);

        for( Viewer viewer : assignationMap.keySet() )
        {
            ElMM elMM = (ElMM) assignationMap.get(viewer);
            ElMM currentSeries = (ElMM)viewer.getCurrentEm();
            
            LOGGER.info("Viewer #{} (series [{}]) is assigned a 'perfect match' with history series [{}]",viewer.hashCode(), currentSeries.getSeriesInstanceUID(), elMM.getSeriesInstanceUID());
            this.assignHistorySeriesToViewer(viewer, elMM);
        }
    }

    /**
     * Get the number of automatical assignations possible
     * 
     * @param selectedHistoryStudy
     *            history study selected
     * @return the number of viewers which can be assigned automatically
     */
    public int getNbAssignations(basicElHeader selectedHistoryStudy)
    {
        Map<Viewer, basicElHeader> assignationMap = this.matchingManager.computeAssignationMap(selectedHistoryStudy);
        return assignationMap.size();
    }

    /**
     * Check if there is an automatical assignation possible
     * 
     * @param selectedHistoryStudy
     *            history study selected
     * @return true if a matching is possible, false otherwise
     */
    public boolean isAutoAssignEnable(basicElHeader selectedHistoryStudy)
    {
        return this.matchingManager.canBeAutoAssignable(selectedHistoryStudy);
    }

    /**
     * Check if the series already assigned
     * 
     * @param series
     *            series to be checked
     * @return true if the series was already assign, false otherwise
     */
    public boolean isAssignedSeries(ElMM series)
    {
        for( DicomStudyViewer viewer : getAllOpenedHistoryViewer() )
        {
            ElMM assignedStudy = viewer.getDicomStudy();
            if( assignedStudy != null && assignedStudy.getId().equalsIgnoreCase(series.getId()) )
                return true;
        }
        return false;
    }

    /**
     * Check if the provided viewer's study is the same as the one provided to start
     * the history comparison
     * 
     * @param viewer
     *            to check
     * @return true if the viewer is intended to display the currentOpenedStudy
     */
    public boolean isCompatibleOCCViewer(Viewer viewer)
    {
        if( viewer == null )
            return false;
        else if( !(viewer instanceof DicomStudyViewer) )
            return false;
        else
        {
            ElMM viewerStudy = ((DicomStudyViewer) viewer).getDicomStudy();
            if( viewerStudy == null )
                return false;
            else
                return viewerStudy.isSameStudy(this.currentOpenedStudy);
        }
    }

    /**
     * Get the full current viewer mapping
     * 
     * @return Map<Viewer, Viewer>
     */
    public Map<Viewer, Viewer> getViewerMapping()
    {
        return viewerMapping;
    }

    /**
     * Classify the provided studies between the {@link DisplayedStudy} considered
     * from the current study and the one that are not
     * 
     * @param studies
     *            to classify
     * @param currentStudies
     *            returned list of the studies linked to the current study
     * @param historyStudies
     *            returned list of the studies linked to the history
     */
    public void classifyStudiesForHistoryComparison(List<DisplayedStudy> studies,List<DisplayedStudy> currentStudies, List<DisplayedStudy> historyStudies)
    {
        if( studies != null && !studies.isEmpty() )
        {
            if( currentStudies == null || historyStudies == null )
                throw new IllegalArgumentException("The provided list to sort the studies aren't initialized!");
            
            final List<DicomStudyViewer> currentViewers = getAllOpenedCurrentViewer();
            if( currentViewers != null && !currentViewers.isEmpty() )
            {
                for( final DisplayedStudy study : studies )
                {
                    if( !VectorUtilities.atLeastOne(currentViewers, new Condition<DicomStudyViewer>()
                    {
                        @Override
                        public boolean test(DicomStudyViewer object)
                        {
                            DisplayedStudy currentDisplayedStudy = ((ImageSliceViewer) object).getCurrentDisplayedStudy();
                            final dicomStudy dStudy = study.getDicomStudy();
                            return (dStudy != null && currentDisplayedStudy != null && dStudy.isSameStudy(currentDisplayedStudy.getDicomStudy()));
                        }
                    }) ) // if not a current study viewer
                    {
                        historyStudies.add(study);
                    }
                    else
                    {
                        currentStudies.add(study);
                    }
                }
            }
        }
    }

    public HistoryComparisonMatchingManager.MatchingType checkMatchingType(Viewer currentViewer, basicElHeader headerToCheck)
    {
        HistoryComparisonMatchingManager.MatchingType mt = HistoryComparisonMatchingManager.MatchingType.NO_MATCHING;
        if( headerToCheck != null && currentViewer != null )
        {
            if( currentViewer instanceof DicomStudyViewer )
            {
                mt = this.matchingManager.getResultMatchingType(headerToCheck,((DicomStudyViewer) currentViewer).getDicomStudy());
            }
        }
        return mt;
    }

    /**
     * Adjust all histories comparison selection screen of the provided origin window
     * scrollbars to same position
     * 
     * @param modifiedViewer
     *            the viewer where the scrollbars were changed
     * @param vPosition
     *            vertical scroll bar position
     * @param hPosition
     *            horizontal scroll bar position
     */
    public void adjustSelectionWindowScrollbars(HistoryComparisonViewer modifiedViewer, int vPosition, int hPosition)
    {
        // Scrollbars are synchronized only when no assignment is pending.
        if( this.toAssign.isEmpty() ) // when all selection screen have been assign
        {
            this.internalEventProducer.fireEvent(new AdjustScrollbarsEvent(modifiedViewer, vPosition, hPosition));
        }
    }

    /**
     * Highlight all history selections while the mouse is over a particular history
     * study in a single history series selection windows
     * 
     * 
     * @param source
     *            the origin of the event
     * @param currentStudySelected
     *            EL header current study history
     * @param isHighlight
     *            true if highlighting is required, false to remove highlight
     * @param shadeSeries
     *            enable shadow effect on all history series that aren't assigned
     */
    public void highlightStudy(Object source, basicElHeader currentStudySelected, boolean isHighlight, boolean shadeSeries)
    {
        this.internalEventProducer.fireEvent(new HighlightHistoryStudyEvent(source,currentStudySelected, isHighlight,shadeSeries));
    }

    /**
     * Return if the one click compare is activated or not
     * 
     * @return <code>boolean</code>
     */
    public boolean isHistoryComparisonActivated()
    {
        return this.isOCCActive;
    }

    /**
     * Return whether the one click compare is activated with ZCC or not
     * 
     * @return <code>boolean</code>
     */
    public boolean isHistoryComparisonActivatedWithZCC()
    {
        return this.isZCCActive;
    }

    /**
     * Set if the one click compare is activated or not If it isn't the case, do all
     * the necessary cleaning and state reset
     * 
     * @param isActivated
     *            true to activate the option false otherwise
     */
    public void setHistoryComparisonActivated(boolean isActivated)
    {
        // Nothing happens when the value does not change, so the activation event fires only on a
        // real transition.
        if( this.isOCCActive != isActivated )
        {
            // The study is captured before a reset clears it, so the event still carries the study
            // that was being compared.
            final ElMM currentStudy = this.currentOpenedStudy;
            this.isOCCActive = isActivated;
            if( !this.isOCCActive ) // Reset all configurations
            {
                resetHistoryComparisonManager();
            }
            else  // Load the condition to activate properly the one click compare
            {
                if( this.activeHangingProtocol != null )
                {
                    this.isZCCActive = this.activeHangingProtocol.isZeroClickCompare();
                }
                loadModalitiesCorrespondences();
            }
            
            LOGGER.info("Setting activation status of the OCC: {}",(this.isOCCActive?(this.isZCCActive?"automatic (ZCC)":"manual"):""));

            this.globalEventProducer.fireEvent(new ActivationOCCEvent(this,isActivated, currentStudy));
        }
    }

    /**
     * @return the activeHangingProtocol
     */
    public HangingProtocolData getActiveHangingProtocol()
    {
        return activeHangingProtocol;
    }

    /**
     * @param hp
     *            the activeHangingProtocol to set
     */
    public void setActiveHangingProtocol(HangingProtocolData hp)
    {
        LOGGER.info("Setting active Hanging Protocol to use : " + hp);
        this.activeHangingProtocol = hp;

        // OCC is enabled only when the protocol has a history layout other than NONE and its
        // action is ONE_CLICK_COMPARE. This setter never disables it, and a null protocol leaves
        // the activation unchanged.
        boolean shouldEnableOCC =
                (activeHangingProtocol != null && activeHangingProtocol.getCompareWithHistoryLayout() != CompareWithHistoryLayout.NONE) &&
                (activeHangingProtocol.getAction() == Action.ONE_CLICK_COMPARE);
        
        if( shouldEnableOCC )
            setHistoryComparisonActivated(true);
    }

    /**
     * Set the current opened study
     * 
     * @param currentStudy
     */
    public void setCurrentStudy(ElMM currentStudy)
    {
        LOGGER.info("History Comparison Manager setting current study : " + currentStudy);
        this.currentOpenedStudy = currentStudy;
    }

    /**
     * Set the number of initial displayed series
     * 
     * @param number
     *            of series at the beginning
     */
    public void setNumberOfInitialsCurrentSeries(int number)
    {
        if( LOGGER.isTraceEnabled() )
            LOGGER.trace("History Comparison Manager should handle {} series with {} screens",number,ScreenUtilities.getNumberOfScreen());
        this.numberOfInitialsCurrentSeries = number;
    }

    /**
     * Get the current selected study of the history
     * 
     * @return the historyStudy
     */
    public ElMM getHistoryStudy()
    {
        return historyStudy;
    }

    /**
     * Set the current selected study of the history
     * 
     * @param historyStudy
     *            the historyStudy to set
     */
    public void setHistoryStudy(ElMM historyStudy)
    {
        LOGGER.info("Setting history study : " + historyStudy);
        this.historyStudy = historyStudy;
        this.internalEventProducer.fireEvent(new SelectedStudyChangedEvent(this));
    }

    /**
     * Get the current mapping between displayed series ELBasicEM and viewers
     * 
     * @return
     */
    public Map<Viewer, ElMM> getCurrentViewerSeries()
    {
        return this.currentViewerSeries;
    }

    /**
     * Get the current mapping between displayed history series ELBasicEM and viewers
     * 
     * @return
     */
    public Map<Viewer, ElMM> getHistoryViewerSeries()
    {
        return this.historyViewerSeries;
    }

    /**
     * Get the matching manager
     * 
     * @return the matchingManager
     */
    public HistoryComparisonMatchingManager getMatchingManager()
    {
        return matchingManager;
    }

    /**
     * Return if the flag is set to open the history for all modality; If the flag is
     * set the history search isn't filtered with the witch modality match
     * 
     * @return the extendsToAllModalities
     */
    public boolean isExtendsToAllModalities()
    {
        return extendsToAllModalities;
    }

    /**
     * Set if it's the case to search history for all modality
     * 
     * @param extendsToAllModalities
     *            the extendsToAllModalities to set
     */
    public void setExtendsToAllModalities(boolean extendsToAllModalities)
    {
        LOGGER.info("Setting extending to all modality mode [" + extendsToAllModalities + "]");
        this.extendsToAllModalities = extendsToAllModalities;
        this.internalEventProducer.fireEvent(new ExtendsToModalityMatchingEvent(this,extendsToAllModalities));
    }

    /**
     * Set if it's the case to search history for all modality and recompute directly
     * the history
     * 
     * @param extendsToAllModalities
     */
    public void extendsToAllModalities(boolean extendsToAllModalities)
    {
        setExtendsToAllModalities(extendsToAllModalities);
        computeHistoryDatas();
    }

    /**
     * Check if the provided study is the one used to provide history
     * 
     * @param historyStudy
     *            to check
     * @return
     */
    public boolean checkHistoryStudy(ElMM historyStudy)
    {
        if( this.historyStudy == null )
            return false;

        return this.historyStudy.isSameStudy(historyStudy);
    }

    /**
     * Activate the One Click Compare condition and change the function to display
     * correctly the curren study and the history one
     * 
     * @param elmm
     *            the study to use to start the one click compare
     */
    public void switchOneClickCompare(ElMM elmm)
    {
        LOGGER.info("Switch to One Click Compare mode for current series : " + elmm);

        //Set HP for OCC
        PreviewFrame pf = PreviewFramesManager.getInstance().getCurrentPreviewer();
        if( pf != null )
        {
            pf.setLaucherHangingProtocol(getActiveHangingProtocol());
            // Maintain current screen config as we start from a preview
            this.setTryToMaintainTheDisplayMatrix(true);
        }

        // The launcher protocol is given to the previewer even when OCC is inactive, but the
        // viewers are only registered when it is active.
        if( !this.isOCCActive )
            return;

        loadModalitiesCorrespondences();
        setCurrentStudy(elmm);

        int numberOfInitialsCurrentSeries = 0;
        // Viewers are registered in screen order, and their count becomes the number of series
        // expected before optimization.
        for( Viewer viewer : ViewerManager.getViewerListSortedByPosition() )
        {
            if( viewer instanceof DicomStudyViewer )
            {
                this.currentViewerSeries.put(viewer,((DicomStudyViewer) viewer).getDicomStudy());
                this.matchingManager.addCurrentSeries(((DicomStudyViewer) viewer).getDicomStudy(),viewer);
                viewerMapping.put(viewer, null);
                numberOfInitialsCurrentSeries++;
            }
        }
        setNumberOfInitialsCurrentSeries(numberOfInitialsCurrentSeries);
        checkIfInitialized();

        triggerOpenAndArrangeHistoryStudies();
    }

    /**
     * Set the one Click Compare off by deleting all the datas of this manager and
     * close all viewers
     */
    private void resetHistoryComparisonManager()
    {
        LOGGER.info("Reset state of HistoryComparisonManager");
        
        //List of viewers to close
        List<Viewer> viewersToClose = new ArrayList<Viewer>();
        // The viewers closed depend on the mode: selection windows and history viewers in single
        // mode, the multi selection window and the compared viewers in multi mode.
        if( this.operationMode == HistoryComparisonMode.SINGLE_COMPARISON )
        {
            viewersToClose.addAll(getAllOpenedSelectionWindow());
            viewersToClose.addAll(getAllOpenedHistoryViewer());
        }
        else
        {
            viewersToClose.add(selectionWindowMultiMode);
            viewersToClose.addAll(listOfHistorySeriesToCompareWith.values());
        }
        //Close the viewers
        for( Viewer viewer : viewersToClose )
        {
            if( viewer != null )
                viewer.finish(true);
        }
        
        // Restores the preview disposition saved when the first multi comparison viewer was
        // opened.
        if( this.originalScreenDisposition != null && !PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames().isEmpty() )
            ((PreviewFrame) PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames().get(0)).setNbViewers(this.originalScreenDisposition);

        final ElMM previousStudy = this.currentOpenedStudy;
        // Re-set state variable
        this.searchHistoryInProgress = false;
        this.activeHangingProtocol = null;
        this.currentOpenedStudy = null;
        this.numberOfInitialsCurrentSeries = 0;
        this.isInitialized = false;
        this.currentViewerSeries.clear();
        this.extendsToAllModalities = false;
        this.historyDatas = null;
        this.historyStudy = null;
        this.historyViewerSeries.clear();
        if( this.isOCCActive )
        {
            this.isOCCActive = false;
            this.globalEventProducer.fireEvent(new ActivationOCCEvent(this,false, previousStudy));
        }
        this.isZCCActive = false;
        this.matchingManager.reset();
        this.shouldOptimizeDisplay = false;
        this.toAssign.clear();
        this.viewerMapping.clear();
        this.zccDecisionMaps.clear();
        this.listOfHistorySeriesToCompareWith.clear();
        this.listOfHistorySeriesToClose.clear();
        this.selectionWindowMultiMode = null;
        this.currentViewerMultiMode = null;
        this.operationMode = HistoryComparisonMode.SINGLE_COMPARISON;
        this.originalScreenDisposition = null;
        this.tryToMaintainTheDisplayMatrix  = false;
    }

    /**
     * Get the result of the computation of the EL headers history
     * 
     * @return the historyDatas
     */
    public BrowserPatientList getHistoryDatas()
    {
        return historyDatas;
    }

    /**
     * Set the result of the computation of the Study history
     * 
     * @param historyDatas
     *            the historyDatas to set
     */
    public void setHistoryDatas(BrowserPatientList historyDatas)
    {
        this.historyDatas = historyDatas;
        if( this.matchingManager != null )
            this.matchingManager.synchHistorySeries(historyDatas); // Create the assignation map
    }

    /**
     * Check if the search for history data is currently in progress or not
     * 
     * @return the searchHistoryInProgress
     */
    public boolean isSearchForHistoryInProgress()
    {
        return this.searchHistoryInProgress;
    }

    /**
     * Load the history datas linked to the current study for display in the browser
     * 
     */
    private void computeHistoryDatas()
    {
        final int generation;
        synchronized( this )
        {
            generation = ++historySearchGeneration;
        }
        // Make that into a thread
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                LOGGER.info("Begin thread to compute the history data to provide to the user");
                searchHistoryInProgress = true;
                
                // New Task
                internalEventProducer.fireEvent(new ComputingSearchForHistoryEvent(this, searchHistoryInProgress,null));
                BrowserPatientList result = findHistoryDatas(getCurrentSeries());
                synchronized( HistoryComparisonManager.this )
                {
                    // A newer search has been started, its result is the one to keep
                    if( generation != historySearchGeneration )
                        return;
                    historyDatas = result;
                }
                LOGGER.info("End thread to compute the history data to provide to the user");
                // Task done
                searchHistoryInProgress = false;

                internalEventProducer.fireEvent(new ComputingSearchForHistoryEvent(this, searchHistoryInProgress, historyDatas));
            }
        }, "findHistory");
        thread.start();
    }

    /**
     * Notify the History Comparison Manager some thumbs are added to the list of
     * available documents
     */
    public void thumbsAdded()
    {
        // Do nothing if the comparison isn't activated
        if( !this.viewerMapping.isEmpty() )
        {
            LOGGER.info("Thumbs added to the History Comparison");

            this.internalEventProducer.fireEvent(new ComputingSearchForHistoryEvent(this,false,null));
        }
    }

    /**
     * Search for the history datas of the provided series, keeping the first level
     * (starting from the last one) which gives a result
     * 
     * @param series
     *            for which the history is needed
     * @return history data
     */
    private BrowserPatientList findHistoryDatas(List<DocMM> series)
    {
        LOGGER.info("Find history data [extends to all modalities=" + extendsToAllModalities + "]");

        
        BrowserPatientList result = null;
        if( series == null || series.isEmpty() )
            return result;

        // History documents per level, grouped by study
        List<Map<String, Vector<DocMM>>> allHistoryOfDocs = new ArrayList<Map<String, Vector<DocMM>>>();
        for( final DocMM serie : series )
        {
            // Retrieve the history of the document per level
            Map<String, List<DocMM>>[] historyOfDoc = SilentCheckForHistoryManager.getInstance().getHistoryOfDoc(thisLorratecApplication.getReferenceFrame(), serie);

            if( historyOfDoc != null && historyOfDoc.length != 0 )
            {
                if( LOGGER.isDebugEnabled() )
                    LOGGER.debug("Found #{} history data for series : {}",historyOfDoc.length,serie.getFirstSeriesIUID());

                for( int i = 0; i < historyOfDoc.length; i++ )
                {
                    Map<String, List<DocMM>> tmpLevel = historyOfDoc[i];

                    // The loop runs i upward from 0 and a level is only added when the list is too
                    // short, so add(i, ...) always appends. Level i of every series is merged into
                    // the same map.
                    if( allHistoryOfDocs.size() <= i )
                        allHistoryOfDocs.add(i, new HashMap<String, Vector<DocMM>>());
                    Map<String, Vector<DocMM>> currentLevel = allHistoryOfDocs.get(i);

                    for( String studyId : tmpLevel.keySet() )
                    {
                        Vector<DocMM> currentHistoryDocs = currentLevel.get(studyId);
                        if( currentHistoryDocs == null )
                        {
                            currentHistoryDocs = new Vector<DocMM>();
                            currentLevel.put(studyId, currentHistoryDocs);
                        }

                        List<DocMM> allDocForThisStudy = tmpLevel.get(studyId);
                        // Remove the series itself from its history
                        VectorUtilities.removeIf(allDocForThisStudy, new Condition<DocMM>()
                        {
                            public boolean test(DocMM docMM)
                            {
                                boolean similarSerie = false;
                                // A series is never listed in its own history.
                                similarSerie = docMM.equals(serie);
                                if( similarSerie )
                                    LOGGER.error("Removing docMM {} as it can't be identical to the serie for which we compute the history for",docMM);
                                return similarSerie;
                            }
                        });
                        // Documents from several current series that share a history study are
                        // merged into one vector without duplicates.
                        VectorUtilities.addUniqueElements(currentHistoryDocs, allDocForThisStudy);
                    }

                }
            }
            else
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("No history data found for series : {}",serie.getFirstSeriesIUID());
            }
        }

        // Go through the levels from the last one, keeping the studies with an acceptable
        // modality and their documents with a coded version
        List<DocMM> tmpResult = new Vector<DocMM>();
        // Levels are scanned from the last one down to level 0, and the first level that gives at
        // least one document wins. For example, with levels 0 to 2, if level 2 yields nothing
        // after the modality and coded-version filters, level 1 is used and level 0 is never
        // looked at.
        for( int i = allHistoryOfDocs.size() - 1; i >= 0; i-- )
        {
            Map<String, Vector<DocMM>> level = allHistoryOfDocs.get(i);
            for( String studyKey : level.keySet() )
            {
                // Check if the studies have acquisition for one of the current current
                // modality
                boolean isAcceptable = false;
                for( DocMM docOfLevel : level.get(studyKey) )
                {
                    String modality = docOfLevel.getModalityOfFirstElement();
                    if( !checkIfHistoryModalityIsAcceptable(modality) )
                    {
                        if( LOGGER.isTraceEnabled() )
                            LOGGER.trace("Modality {} from history series ID [{}] in  level {} is NOT acceptable", modality, docOfLevel.getFirstSeriesIUID(), i);
                    }
                    else
                    {
                        if( LOGGER.isTraceEnabled() )
                            LOGGER.trace("Modality {} from history series ID [{}] in  level {} is acceptable", modality, docOfLevel.getFirstSeriesIUID(), i);
                        isAcceptable = true;
                        break;
                    }
                }

                // If the acquisitions have the good modality, return all documents with a
                // coded version
                if( isAcceptable )
                    tmpResult.addAll(VectorUtilities.collect(level.get(studyKey), new Condition<DocMM>()
                    {
                        public boolean test(DocMM doc)
                        {
                            basicElHeader beh = null;
                            if( doc != null )
                                beh = doc.getFirstElement();
                            // Documents without a first element, or whose first element has no
                            // coded version left, are dropped.
                            return beh != null && !beh.getNoMoreCodedVersion();
                        }
                    }));
            }
            if( !tmpResult.isEmpty() ) // as soon as one result or more, return
                break;
        }

        if(activeHangingProtocol!=null)
        {
            // The hanging protocol exclusions are applied after the level has been chosen, so this
            // filter can empty the result without falling back to an earlier level.
            tmpResult=HangingProtocolFilter.excludeDocuments(activeHangingProtocol, tmpResult);
        }

        result = new BrowserPatientList();
        result.fillFromDocMMs(tmpResult, null);
        
        List<basicElHeader> tmpHistoryHeaders = new ArrayList<>();
        for( DocMM doc : tmpResult )
            tmpHistoryHeaders.add(doc.getFirstElement());
        
        // Create matching manager series for assignation purpose
        matchingManager.synchHistorySeries(tmpHistoryHeaders);
         
        return result;
    }

    /**
     * Return if the provided viewer belongs to the current studies series
     * 
     * @param viewer
     *            to check
     * @return true if the viewer belongs to the current series, false otherwise
     */
    public boolean isCurrentViewer(Viewer viewer)
    {
        return this.viewerMapping.containsKey(viewer);
    }

    /**
     * Return if the provided viewer is mapped to a current viewer
     * 
     * @param viewer
     *            to check
     * @return true if the viewer is a mapped (history) viewer, false otherwise
     */
    public boolean isHistoryViewer(Viewer viewer)
    {
        return this.viewerMapping.containsValue(viewer);
    }

    /**
     * Return all current viewers opened
     * 
     * @return a list with all current viewers opened
     */
    synchronized List<DicomStudyViewer> getAllOpenedCurrentViewer()
    {
        List<DicomStudyViewer> allOpenedCurrentViewer = new ArrayList<DicomStudyViewer>();
        for( Viewer viewer : viewerMapping.keySet() )
        {
            if( viewer instanceof DicomStudyViewer )
                allOpenedCurrentViewer.add((DicomStudyViewer) viewer);
        }
        return allOpenedCurrentViewer;
    }

    /**
     * Return all current history viewers opened
     * 
     * @return a list with all current history viewers opened
     */
    public List<DicomStudyViewer> getAllOpenedHistoryViewer()
    {
        List<DicomStudyViewer> allOpenedHistoryViewer = new ArrayList<DicomStudyViewer>();
        for( Viewer viewer : viewerMapping.values() )
        {
            if( viewer instanceof DicomStudyViewer )
                allOpenedHistoryViewer.add((DicomStudyViewer) viewer);
        }
        return allOpenedHistoryViewer;
    }

    /**
     * Return all current selection windows opened
     * 
     * @return a list with all current selection windows opened
     */
    List<HistoryComparisonViewer> getAllOpenedSelectionWindow()
    {
        List<HistoryComparisonViewer> allOpenedSelectionWindows = new ArrayList<HistoryComparisonViewer>();
        for( Viewer viewer : viewerMapping.values() )
        {
            if( viewer instanceof HistoryComparisonViewer )
                allOpenedSelectionWindows.add((HistoryComparisonViewer) viewer);
        }
        return allOpenedSelectionWindows;
    }

    /**
     * Returns the current viewer from a mapped viewer
     * 
     * @param mappedViewer
     *            the mapped viewer
     * @return the current viewer if it exists, null otherwise
     */
    public Viewer getCurrentViewerFromMappedViewer(Viewer mappedViewer)
    {
        if( mappedViewer == null )
            throw new IllegalArgumentException("The provided mappedViewer cannot be null!");

        for( Viewer currentViewer : viewerMapping.keySet() )
        {
            if( viewerMapping.get(currentViewer) == mappedViewer )
                return currentViewer;
        }
        return null;
    }

    /**
     * This methods checks whether all opened viewers are dicom study viewers with an
     * associated exam equals to the current viewer exam or not.
     * 
     * @param currentViewer
     *            the current viewer to check
     * @return
     */
    public boolean areAllViewersRelatedExamTo(Viewer currentViewer)
    {
        if( !(currentViewer instanceof DicomStudyViewer) )
            throw new IllegalArgumentException("Only a dicom study viewer can be used to this verification!");

        dicomStudy currentDS = ((DicomStudyViewer) currentViewer).getDicomStudy();
        for( Viewer viewer : ViewerManager.getViewerList() )
        {
            if( viewer instanceof DicomStudyViewer )
            {
                dicomStudy ds = ((DicomStudyViewer) viewer).getDicomStudy();
                if( !currentDS.isSameStudy(ds) )
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This methods checks whether another dicom study viewer displays the same
     * series as the provided viewer.
     * 
     * @param currentViewer
     *            the current viewer to check
     * @return
     */
    public boolean areThereContinuousViewerOpen(Viewer currentViewer)
    {
        if( !(currentViewer instanceof DicomStudyViewer) )
            throw new IllegalArgumentException("Only a dicom study viewer can be used to this verification!");

        dicomStudy currentDS = ((DicomStudyViewer) currentViewer).getDicomStudy();
        for( Viewer viewer : ViewerManager.getViewerList() )
        {
            if( viewer != currentViewer )
            {
                if( viewer instanceof DicomStudyViewer )
                {
                    dicomStudy ds = ((DicomStudyViewer) viewer).getDicomStudy();
                    if( currentDS.isSameStudy(ds) && currentDS.getId().equalsIgnoreCase(ds.getId()) )
                    {
                        return true;
                    }
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Get all the current series ID of openend viewer.
     * 
     * @return
     */
    List<DocMM> getCurrentSeries()
    {
        List<DocMM> currentSeries = new ArrayList<DocMM>();
        if( this.operationMode == HistoryComparisonMode.SINGLE_COMPARISON )
        {
            // In single comparison, all the current viewers of the current study
            for( DicomStudyViewer viewer : getAllOpenedCurrentViewer() )
            {
                if( isCompatibleOCCViewer(viewer) )
                {
                    ElMM elmm = viewer.getDicomStudy();
                    if( elmm.isSameStudy(this.currentOpenedStudy) )
                        currentSeries.add(elmm.getDmRef());
                }
            }
        }
        else
        {
            // In multi comparison, only the viewer selected for the comparison
            if( this.currentViewerMultiMode instanceof DicomStudyViewer )
            {
                currentSeries.add(((DicomStudyViewer) currentViewerMultiMode).getDicomStudy().getDmRef());
            }
        }
        return currentSeries;
    }

    /**
     * Load and store the modalities correspondences used to create the result for the
     * history.
     */
    private void loadModalitiesCorrespondences()
    {
        LOGGER.info("Loading modalities correspondences from user property [historyModalityCorrespondences]");
        List<String[]> result = new ArrayList<String[]>();

        // Groups are read as, for example, "CT,PT;MR", which becomes [[CT, PT], [MR]].
        String property = thisLorratecApplication.getProperties("historyModalityCorrespondences").trim().toUpperCase();
        if( property == null || property.isEmpty() )
            return;

        // Groups are separated by ';', modalities inside a group by ','
        StringTokenizer tokenizer = new StringTokenizer(property, ";");
        if( tokenizer.countTokens() > 0 )
        {
            while( tokenizer.hasMoreElements() )
            {
                String[] schrapnels = tokenizer.nextToken().trim().split(",");
                if( schrapnels.length > 0 )
                {
                    result.add(schrapnels);
                }
            }
        }
        else
        {
            String[] schrapnels = property.split(",");
            if( schrapnels.length > 0 )
            {
                result.add(schrapnels);
            }
        }
        this.modalitiesCorrespondences = result;
    }

    /**
     * Check if the current study series modalities matches the history series
     * 
     * @param modality
     *            the modality of the history series to check
     * @return true if the modalities matches, false otherwise
     */
    private boolean checkIfHistoryModalityIsAcceptable(String modality)
    {
        if( extendsToAllModalities )
        {
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("Property extendsToAllModalities is set: Validating modality {}",modality);
            
            return true;
        }
        // The configured correspondences are upper-cased when loaded, so the history modality is
        // upper-cased here to be compared with them.
        modality = modality.toUpperCase();

        // Collect the modalities of the current series
        List<String> currentModalities = new ArrayList<String>();
        for( DocMM docmm : getCurrentSeries() )
        {
            String mod = docmm.getModalityOfFirstElement();
            if( !currentModalities.contains(mod) )
            {
                currentModalities.add(mod);
            }
        }

        // Find the modality among the current ones
        if( currentModalities.contains(modality) )
        {
            return true;
        }
        else if( this.modalitiesCorrespondences == null || this.modalitiesCorrespondences.isEmpty() )
        {
            return false;     // No correspondences to check
        }
        else // Compare correspondences
        {
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("Checking with modality correspondence [{}]",this.modalitiesCorrespondences);
            
            // A correspondence group accepts the history modality only if the group contains that
            // modality and also one of the current modalities. For example, with the group CT,PT,
            // a current CT series and a history PT series, the modality is accepted. A group
            // holding only PT does not accept it.
            for( String[] correspondences : this.modalitiesCorrespondences )
            {
                boolean current = false;
                boolean global = false;
                for( String mod : correspondences )
                {
                    if( mod.equals(modality) )
                    {
                        if( LOGGER.isTraceEnabled() )
                            LOGGER.trace("Found in modality correspondence {} : Validating modality {}",correspondences,modality);
                        global = true;
                    }
                    else if( currentModalities.contains(mod) )
                    {
                        current = true;
                    }
                }
                // If the modality is in the correspondences and the current one also,
                // then it's good and return true
                if( global && current )
                    return true;
            }
        }
        return false;
    }

    /**
     * Get the internal event producer for the object
     * 
     * @return the internalEventProducer
     */
    public IEventProducer getInternalEventProducer()
    {
        return this.internalEventProducer;
    }

    /**
     * Get the global event producer for the object
     * 
     * @return the globalEventProducer
     */
    public IEventProducer getGlobalEventProducer()
    {
        return this.globalEventProducer;
    }

    /**
     * Set the current operation mode
     * 
     * @param mode
     */
    public void setOperationMode(HistoryComparisonMode mode)
    {
        this.operationMode = mode;
        Event event = new SwitchOperationModeEvent(this,mode);
        this.internalEventProducer.fireEvent(event);
        this.globalEventProducer.fireEvent(event);
    }

    /**
     * Set the current operation mode
     * 
     * @param mode
     * @param source
     *            the origin of the event
     */
    public void setOperationMode(HistoryComparisonMode mode, Object source)
    {
        // Nothing happens when the mode is unchanged. The single-argument overload does no such
        // check and does no cleanup.
        if( mode == getOperationMode() )
            return;

        LOGGER.info("Set the operation mode to [" + mode + "]");
        this.toAssign.clear();
        this.currentViewerMultiMode = null;
        this.operationMode = mode;

        // Multi comparison operation mode
        if( mode == HistoryComparisonMode.MULTI_COMPARISON && source instanceof HistoryComparisonViewer )
        {
            this.selectionWindowMultiMode = (HistoryComparisonViewer) source;
            this.currentViewerMultiMode = getCurrentViewerFromMappedViewer(this.selectionWindowMultiMode);

            // Close all other existing series
            closeAllDifferentMappedSeries((Viewer) source);
            // No history study stays selected in multi mode.
            this.historyStudy = null;
        }
        else // Reset the operation mode to single comparison
        {
            if( !this.listOfHistorySeriesToCompareWith.isEmpty() ) // Close all list
            {
                for( Viewer viewer : this.listOfHistorySeriesToCompareWith.values() )
                {
                    if( viewer != null )
                        viewer.finish(true);
                }
            }

            if( this.selectionWindowMultiMode != null )
            {
                this.selectionWindowMultiMode.finish(true);
            }
            this.selectionWindowMultiMode = null;
            this.listOfHistorySeriesToCompareWith.clear();
            // Returning to single mode registers the open viewers again through
            // switchOneClickCompare.
            switchOneClickCompare(this.currentOpenedStudy);
        }

        Event event = new SwitchOperationModeEvent(source,mode);
        this.internalEventProducer.fireEvent(event);
        this.globalEventProducer.fireEvent(event);
    }

    /**
     * Get the current operation mode
     * 
     * @return
     */
    public HistoryComparisonMode getOperationMode()
    {
        return this.operationMode;
    }

    /**
     * Select a history series in order to compare it with the current one
     * 
     * @param series
     *            to select
     * @param source
     *            the origin of the event
     */
    public void selectHistorySeriesForMultiComparison(ElMM series, Object source)
    {
        // In any case check if the series is already selected, if yes remove it from the
        // list
        ElMM seriesToRemove = null;
        // Selecting works as a toggle by id: a series that is already selected is removed.
        for( ElMM elmm : this.listOfHistorySeriesToCompareWith.keySet() )
        {
            if( elmm.getId().equals(series.getId()) )
            {
                seriesToRemove = elmm;
                break;
            }
        }
        if( seriesToRemove != null )
        {
            if( this.listOfHistorySeriesToCompareWith.get(seriesToRemove) != null )
            {
                // The viewer of a deselected series is kept for closing later, in
                // startMultiComparison, rather than closed right away.
                this.listOfHistorySeriesToClose.put(seriesToRemove, this.listOfHistorySeriesToCompareWith.get(seriesToRemove));
            }

            this.listOfHistorySeriesToCompareWith.remove(seriesToRemove);
            this.internalEventProducer.fireEvent(new SelectSeriesMultiComparisonEvent(source,this.listOfHistorySeriesToCompareWith.size()));
            LOGGER.info("Remove series from multi comparaison series list (" + this.listOfHistorySeriesToCompareWith.size() + ") : " + seriesToRemove);
        }
        else    // otherwise add it
        {
            // A series selected again gets back the viewer that was waiting to be closed, so it is
            // not loaded twice.
            if( !this.listOfHistorySeriesToClose.isEmpty() && this.listOfHistorySeriesToClose.containsKey(series) )
            {
                this.listOfHistorySeriesToCompareWith.put(series, this.listOfHistorySeriesToClose.get(series));
            }
            else
            {
                this.listOfHistorySeriesToCompareWith.put(series, null);
            }

            this.internalEventProducer.fireEvent(new SelectSeriesMultiComparisonEvent(source,this.listOfHistorySeriesToCompareWith.size()));
            LOGGER.info("Add series to multi comparaison series list (" + this.listOfHistorySeriesToCompareWith.size() + ") : " + series);
        }
    }

    /**
     * Check if the provided EL basic EM is in the selection for the multi comparison
     * list
     * 
     * @param series
     *            to check
     * @return true if the series is included, false otherwise
     */
    public boolean isSeriesInMultiSelection(ElMM series)
    {
        return this.listOfHistorySeriesToCompareWith.keySet().contains(series);
    }

    /**
     * Get the map of current selection for multi comparison
     * 
     * @return
     */
    public Map<ElMM, Viewer> getMultiMapping()
    {
        return this.listOfHistorySeriesToCompareWith;
    }

    /**
     * Check if at least one selected series belongs to the provided study
     * 
     * @param study
     *            to check
     * @return true if at least one series of this study is selected, false otherwise
     */
    public boolean isStudyInMultiSelection(ElMM study)
    {
        for( ElMM elmm : this.listOfHistorySeriesToCompareWith.keySet() )
        {
            if( elmm.isSameStudy(study) )
                return true;
        }
        return false;
    }

    /**
     * Add automatically series to the the series list used to compare with the current
     * one
     * 
     * @param selectedHistoryStudy
     *            the history study
     * @param source
     *            the origin of the event
     */
    public void addAutomaticalyHistorySeriesForMultiComparison(ElMM selectedHistoryStudy, Object source)
    {
        LOGGER.info("Add automaticaly series for the multi comparison corresponding to theselected history study : " + selectedHistoryStudy);
        Map<Viewer, basicElHeader> assignationMap = this.matchingManager.computeAssignationMap(selectedHistoryStudy);
        // In multi mode at most one automatic match is accepted. Only the match for the multi mode
        // current viewer is selected.
        if( assignationMap.size() > 1 )
            throw new IllegalArgumentException("More than one auto assignable series found to add to the list for the multi comparison!");
        else if( !assignationMap.isEmpty() )
        {
            for( Viewer viewer : assignationMap.keySet() )
            {
                if( viewer == this.currentViewerMultiMode )
                    selectHistorySeriesForMultiComparison((ElMM) assignationMap.get(viewer), source);
            }
        }
    }

    /**
     * Start the comparison with the current viewer and the selected ones
     * 
     * @param source
     *            the viewer mapped to the current viewer
     */
    public void startMultiComparison(Viewer source)
    {
        List<DisplayedStudy> displayedStudies = new ArrayList<DisplayedStudy>();

        LOGGER.info("Start history comparison with " + this.listOfHistorySeriesToCompareWith.size() + " history series.");
        // Close all viewers scheduled to be removed
        for( ElMM seriesToClose : this.listOfHistorySeriesToClose.keySet() )
        {
            Viewer v = this.listOfHistorySeriesToClose.get(seriesToClose);
            if( v != null )
                v.finish(true);
        }
        this.listOfHistorySeriesToClose.clear();

        // Get the iwp of the concerned viewer if exists
        Viewer currentViewer = getCurrentViewerFromMappedViewer(source);  
        ImageWindowParam iwp = null;
        if( currentViewer instanceof ImageSliceViewer )
            iwp = ((ImageSliceViewer) currentViewer).getImageWindowParam();

        // Prepare the synchro of the viewer mapped with each selection
        Vector<String> docIds = new Vector<String>();
        if( currentViewer!=null && currentViewer.getCurrentEm() != null && currentViewer.getCurrentEm().getDmRef() != null)
            docIds.addElement(currentViewer.getCurrentEm().getDmRef().getId());

        // Open new viewer for each selection
        for( ElMM series : this.listOfHistorySeriesToCompareWith.keySet() )
        {
            // Only series that have no viewer yet are loaded. Every new viewer reuses the current
            // viewer's window parameters.
            if( this.listOfHistorySeriesToCompareWith.get(series) == null )
            {
                BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();

                DisplayedStudy studyToDisplay = new DisplayedStudy((dicomStudy) series,(iwp!=null?iwp:new ImageWindowParam()));

                displayedStudies.add(studyToDisplay);
                
                final ElMM displayStudyEM = studyToDisplay.getDicomStudy();
                if( displayStudyEM!=null && displayStudyEM.getDmRef()!=null )
                    docIds.addElement(displayStudyEM.getDmRef().getId());
                
                LoadCodedCommand command;
                if( iwp instanceof HangingProtocolParam )
                    command = new LoadCodedCommand(studyToDisplay.getDicomStudy().getDmRef(), bg,(HangingProtocolParam) iwp);
                else
                    command = new LoadCodedCommand(studyToDisplay.getDicomStudy().getDmRef(), bg);
                bg.getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);
            }
        }
        
        // Synch the windows
        if( currentViewer != null && "3D".equals(currentViewer.getViewerType()) )
        {
            ViewerMPRComparator v3Dc = new ViewerMPRComparator(docIds);
            EventGroupManager.getInstance().addEventListener(v3Dc);
        }
        else
        {
            Viewer2DComparator v2Dc = new Viewer2DComparator(docIds);
            EventGroupManager.getInstance().addEventListener(v2Dc);
        }
        if( source.getCurrentEm() != null )
            EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(source.getCurrentEm().getId(), EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE));

        // Hide the selection window
        if( this.selectionWindowMultiMode != null )
        {
            this.selectionWindowMultiMode.setVisible(false);
        }
    }

    /**
     * Sort the viewers from current and history series and arrange them.
     */
    synchronized void openMultiViewer(Viewer viewer)
    {
        if( !(viewer instanceof ImageSliceViewer) )
            return;
        LOGGER.info("New viewer open : " + viewer);

        if( this.originalScreenDisposition == null && !PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames().isEmpty() )
        {
            this.originalScreenDisposition = ((PreviewFrame) PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames().get(0)).getNbViewersHorizAndVertPerScreen();
        }

        ImageSliceViewer isv = (ImageSliceViewer) viewer;

        // Set the viewer in the list if exists
        if( !isv.getDicomStudy().isSameStudy(this.currentOpenedStudy) )
        {
            if( this.listOfHistorySeriesToCompareWith.containsKey(isv.getDicomStudy()) )
                this.listOfHistorySeriesToCompareWith.put(isv.getDicomStudy(), isv);
            // Viewers are arranged only once every selected series has its viewer.
            if( !this.listOfHistorySeriesToCompareWith.values().contains(null) )
            {
                arrangeViewerMultiComparison();
            }
        }
        else
        {
            // Opening a viewer of the current study in multi mode goes back to single comparison
            // with that viewer as the new reference.
            if( this.currentViewerMultiMode != null )
                this.currentViewerMultiMode.finish(true);
            closeMultiViewer(this.currentViewerMultiMode);
            setOperationMode(HistoryComparisonMode.SINGLE_COMPARISON,this);
            this.currentViewerMultiMode = viewer;
            this.shouldOptimizeDisplay = true;
            
            if( LOGGER.isTraceEnabled() )
                LOGGER.trace("ShouldOptimizeDisplay switched to " + shouldOptimizeDisplay);
            
            compareWithHistory();
            rearrangeViewers();
        }
    }

    /**
     * Set the current viewer to perform arrangement for the multimode.
     * 
     * @param v
     *            the viewer to set
     */
    public void setCurrentViewerMultiMode(Viewer v)
    {
        this.currentViewerMultiMode = v;
    }
    /**
     * Remove the viewer and all entries concerning the viewer
     * 
     * @param viewer
     *            the viewer to set
     */
    synchronized void closeMultiViewer(Viewer viewer)
    {
        if( !(viewer instanceof ImageSliceViewer) )
            return;
        LOGGER.info("Viewer close : " + viewer);

        // Remove the viewer from the list if exists
        if( viewer != this.currentViewerMultiMode )
        {
            ElMM seriesToRemove = null;
            for( ElMM elmm : this.listOfHistorySeriesToCompareWith.keySet() )
            {
                if( this.listOfHistorySeriesToCompareWith.get(elmm) == viewer )
                {
                    seriesToRemove = elmm;
                    break;
                }
            }
            if( seriesToRemove != null )
            {
                this.listOfHistorySeriesToCompareWith.remove(seriesToRemove);
                this.internalEventProducer.fireEvent(new SelectSeriesMultiComparisonEvent(this.selectionWindowMultiMode,this.listOfHistorySeriesToCompareWith.size()));
            }

            // Viewers are rearranged only when nothing is waiting to be closed and every remaining
            // selection has a viewer.
            if( listOfHistorySeriesToClose.isEmpty() && !this.listOfHistorySeriesToCompareWith.isEmpty() && !this.listOfHistorySeriesToCompareWith.containsValue(null) )
            {
                arrangeViewerMultiComparison();
            }
        }
        else  // viewer == this.currentViewerMultiMode
        {
            this.currentViewerMultiMode = null;
            // Closing the reference viewer marks every compared viewer for closing.
            for( ElMM series : this.listOfHistorySeriesToCompareWith.keySet() )
                this.listOfHistorySeriesToClose.put(series, this.listOfHistorySeriesToCompareWith.get(series));
            startMultiComparison(viewer);
        }

    }

    /**
     * Arrange the viewers opened for the multi comparison
     */
    private void arrangeViewerMultiComparison()
    {
        List<DisplayedStudy> displayedStudies = new ArrayList<DisplayedStudy>();
        List<ImageSliceViewer> viewerList = new ArrayList<ImageSliceViewer>();

        LOGGER.info
        ("Automatically arrange viewers.");

        if( this.currentViewerMultiMode instanceof ImageSliceViewer )
        {
            displayedStudies.add(((ImageSliceViewer) this.currentViewerMultiMode).getBaseDisplayedStudy());
            viewerList.add((ImageSliceViewer) this.currentViewerMultiMode);
        }

        for( Viewer v : this.listOfHistorySeriesToCompareWith.values() )
        {
            if( v instanceof DicomStudyViewer && !((DicomStudyViewer) v).getDisplayedStudies().isEmpty() )
            {
                displayedStudies.add(((DicomStudyViewer) v).getDisplayedStudies().get(0));
                viewerList.add((ImageSliceViewer) v);
            }
        }

        // Most recent acquisition first
        List<DisplayedStudy> sortedDisplayedStudies = VectorUtilities.sort(displayedStudies, new Comparator<DisplayedStudy>()
        {
            public int compare(DisplayedStudy ds1, DisplayedStudy ds2)
            {
                // Sorted by acquisition date, most recent first.
                return -1 * ds1.getDicomStudy().getAcquisitionDate().compareTo(ds2.getDicomStudy().getAcquisitionDate());
            }
        });

        DisplayOptimizer.automaticOptimizeDisplay(sortedDisplayedStudies);

        for( ImageSliceViewer iw : viewerList )
        {
            ImageWindowParam imageWindowParam = iw.getImageWindowParam();
            Dimension dimension = imageWindowParam.getWindowDimension();
            Point position = imageWindowParam.getOffsetPosition();
            iw.updateFromImageWindowParam();
            iw.setBounds(new Rectangle(position, dimension));
            iw.toFront();
        }
    }

    /**
     * Display the selection window for multi comparison
     * 
     * @param viewer
     *            the viewer below the selection window
     */
    public void displaySelectionWindowMultiMode(Viewer viewer)
    {
        if( viewer instanceof ImageSliceViewer )
        {
            Rectangle bound = viewer.getBounds();
            // The window goes on the screen that holds the centre of the viewer.
            int screenPos = DisplayOptimizer.getScreenIndexFromPoint(new Point(bound.x + bound.width / 2, bound.y + bound.height / 2));

            if( this.selectionWindowMultiMode == null )
            {
                DisplayedStudy displayedStudy = new DisplayedStudy((dicomStudy) this.currentOpenedStudy, new ImageWindowParam());
                this.selectionWindowMultiMode = new HistoryComparisonViewer(displayedStudy, this.currentViewerMultiMode,false);
                this.selectionWindowMultiMode.refreshAll();
            }

            this.selectionWindowMultiMode.setBounds(DisplayOptimizer.getUsablePortionOfScreen(screenPos, true, ScreenPortionType.ALL));
            this.selectionWindowMultiMode.setVisible(true);
        }
    }

    /**
     * Check if the current basic EM list is in scope of this manager
     * 
     * @param seriesIDs
     *            current basic EM list to check
     * @return true if one of the series are in scope, false otherwise
     */
    boolean isInScopeOfOneClickCompare(List<? extends basicElHeader> seriesIDs)
    {
        for( basicElHeader series : seriesIDs )
        {
            if( this.currentOpenedStudy != null && this.currentOpenedStudy.isSameStudy(series) )
            {
                return true;
            }
            else
            {
                // Check in the selection
                if( isSeriesInTheHistory(series) ) // If in the history
                {
                    if( this.operationMode == HistoryComparisonMode.SINGLE_COMPARISON ) // In single comparison mode
                    {
                        for( ElMM toAssign : this.toAssign.keySet() )
                            if( toAssign.getId().equals(series.getId()) )
                                return true;
                    }
                    else
                    // In multi view, check the series selected for the comparison
                    {
                        for( ElMM toOpen : this.listOfHistorySeriesToCompareWith.keySet() )
                            if( toOpen.getId().equals(series.getId()) )
                                return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check that the provided element is the provided collection can be open without
     * change the current study opened
     * 
     * @param elements
     *            to open
     * @return boolean value to know if the opening is possible
     */
    public static boolean checkThatElementCanBeOpen(List<? extends basicElHeader> elements)
    {
        // The question is only asked when OCC is active, current series are open, and the elements
        // are neither from the current study nor among the pending history series.
        if( getInstance().isHistoryComparisonActivated() // if the one click compare is activated
                && !getInstance().isInScopeOfOneClickCompare(elements) // and the elements to open are different from the
                && !getInstance().currentViewerSeries.isEmpty() ) // the current studies, do the user need to decide
        {

            String title = Language.translate("Warning");
            String text = Language.translate("There are already some series opened in the One Click Compare and it's impossible to keep them with the new one. What would you like to do?");
            String button1 = Language.translate("Close One Click Compare");
            String button2 = Language.translate("Save workspace");
            String button3 = Language.translate("Cancel");
            int result = LorratecDialog.dialog(title, text, button1, button2, button3, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_WARNING);

            // The button order matches the indices: 0 closes the comparison, 1 freezes the
            // workspace, 2 cancels. Any other result lets the opening go ahead.
            if( result == 0 ) // close the actual comparison
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Closing actual comparison to perform the new requested comparison");
                
                getInstance().closeAllAndReset();
            }
            else if( result == 1 ) // freeze the workspace
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Freezing workspace on the actual comparison to perform the new requested comparison");
                
                FreezeWorkspaceManager.getInstance().freeze(thisLorratecApplication.getReferenceFrame());
            }
            else if( result == 2 )     // Cancel the operation
            {
                if( LOGGER.isTraceEnabled() )
                    LOGGER.trace("Cancelling the new requested comparison");
                
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the provided decision data and launch the OCC Automatic (ZCC) if the all
     * needed decision data was received.
     * 
     * @param decisionData
     */
    public void addZccDecisionDataAndLaunchZccIfNeeded(ZccViewerDecisionData decisionData)
    {
        // disp logs
        if( LOGGER.isDebugEnabled() )
            LOGGER.debug("New OCC Automatic (ZCC) decision data: {}  (decision map size = {}, nb viewers = {})",decisionData,zccDecisionMaps.size(),viewerMapping.size());

        ElMM.StudyIdentifier newOne = new ElMM.StudyIdentifier(decisionData.historyComparisonViewer.getDisplayedStudy().getDicomStudy());
        
        // check whether the stored decision maps relates to the same study
        if( !zccDecisionMaps.isEmpty() )
        {
            // The first stored entry is the reference study. A decision about a different history
            // study discards everything stored so far, so decisions about two studies are never
            // mixed.
            ElMM.StudyIdentifier existing = new ElMM.StudyIdentifier(zccDecisionMaps.entrySet().iterator().next().getValue().historyComparisonViewer.getDisplayedStudy().getDicomStudy());
            if( !existing.isSameStudy(newOne) )
            {
                zccDecisionMaps.clear();
                if( LOGGER.isDebugEnabled() )
                    LOGGER.debug("OCC automatic (ZCC) decision maps contains another study ==> clear");
            }
        }
        
        // Decisions are keyed by the em id of the linked viewer, so a second decision for the same
        // viewer replaces the first one and does not count twice.
        zccDecisionMaps.put(decisionData.historyComparisonViewer.getLinkedViewer().getURL().getEmId(),decisionData);
        // The check only runs once a decision has arrived for as many linked viewers as there are
        // mapping keys. Until then the data is just stored.
        if( zccDecisionMaps.size() == viewerMapping.size() ) // All decision maps are received ==> we can check
        {
            Map.Entry<String, ZccViewerDecisionData> zccDecisionMap = zccDecisionMaps.entrySet().iterator().next();

            // grab the corresponding viewers and decision data
            String viewerEmID = zccDecisionMap.getKey();
            Vector<Viewer> linkedViewers = ViewerManager.getViewerListForDoc(viewerEmID);
            Viewer linkedViewer = linkedViewers.get(0);
            ZccViewerDecisionData zccViewerDecisionData = zccDecisionMap.getValue();

            // Get the first level where every viewer has the full number of assignations
            ElMM elMMGoodCandidate = null;
            final int nbLevels = zccViewerDecisionData.studies.size();
            // This picks the first level at which every decision reports as many assignations as
            // there are mapped viewers. With 3 viewers, a level with counts 3, 3, 2 is skipped and
            // a later level with 3, 3, 3 is chosen. The candidate study is taken from the first
            // map entry, so every decision is expected to list its levels in the same order.
            for( int i = 0; i < nbLevels; i++ )
            {
                boolean correctNbMatches = true;
                for( ZccViewerDecisionData viewerDD : zccDecisionMaps.values() )
                {
                    correctNbMatches &= (viewerDD.studies.get(i).nbAssignations == viewerMapping.size());
                }
                if( correctNbMatches )
                {
                    Map.Entry<String, ZccViewerDecisionData> zccDecisionMapFirst = zccDecisionMaps.entrySet().iterator().next();
                    ZccViewerDecisionData zccGoodCandidate = zccDecisionMapFirst.getValue();
                    elMMGoodCandidate = (ElMM) zccGoodCandidate.studies.get(i).element;
                    // assign
                    getInstance().assignAutomaticalyHistorySeriesToViewer(elMMGoodCandidate);
                    break;
                }
            }
            if( elMMGoodCandidate != null )
            {
                LOGGER.info("Launching OCC Automatic (ZCC) for Viewer #{} (amongst #{} Viewer)",linkedViewer.hashCode(),viewerMapping.size());
            }
            else
            {
                LOGGER.info("Not Launching OCC Automatic (ZCC) for Viewer #{}. Not able to identify the 'perfect match' for all #{} Viewers",linkedViewer.hashCode(),viewerMapping.size());
            }
        }
        else // not all decision map received (yet)
        {
            if( this.isZCCActive )
            {
                LOGGER.info("OCC Automatic (ZCC) activated but not launched. Not able to identify the 'perfect match' for all the #{} Viewer (whereas #{} decision map were found)",viewerMapping.size(),zccDecisionMaps.size());
            }
        }
    }

    /**
     * Defines the different kind of mode to perforn the history comparison : Normal:
     * each viewer has its own matched history displayed Multi: All displayed viewer
     * merged on one result
     */
    public static enum HistoryComparisonMode
    {
        SINGLE_COMPARISON, MULTI_COMPARISON;
    }

    @Override
    public FrozenStateRestorable getFrozenState() 
    {
        // No frozen state is recorded while OCC is inactive.
        if( !this.isOCCActive )
            return null;
        
        
        OneClickCompareFrozenState state = new OneClickCompareFrozenState();
        state.setEnable(this.isOCCActive);
        state.setActiveHP(activeHangingProtocol);
        state.setCurrentStudy(this.currentOpenedStudy);
        state.setHistoryDates(this.historyDatas);
        state.setOperationMode(operationMode);
        if( this.operationMode == HistoryComparisonMode.MULTI_COMPARISON )
        {
            List<ElMM> list = new ArrayList<ElMM>();
            for( final ElMM elmm :this.listOfHistorySeriesToCompareWith.keySet() )
            {
                list.add(elmm);
            }
            state.setHistorySeriesMulti(list);
        }
        else
        {
            state.setSelectedHistoryStudy(this.historyStudy);
            Map<ElMM,ElMM> seriesMapping = new LinkedHashMap<ElMM, ElMM>();
            for( final Viewer v :this.viewerMapping.keySet() )
            {
                ElMM current = null;
                ElMM history = null;
                
                if( v instanceof DicomStudyViewer )
                    current = ((DicomStudyViewer)v).getDicomStudy();
                
                final Viewer histV = this.viewerMapping.get(v);
                if( histV instanceof DicomStudyViewer )
                    history = ((DicomStudyViewer)histV).getDicomStudy();
                
                // A key or value is null when the viewer is not a DicomStudyViewer, for example a
                // selection window.
                seriesMapping.put(current, history);
            }
            state.setSingleSeriesMapped(seriesMapping);
        }
        
        
        return state;
    }
    
    public boolean isTryToMaintainTheDisplayMatrix()
    {
        return tryToMaintainTheDisplayMatrix;
    }

    public void setTryToMaintainTheDisplayMatrix(boolean tryToMaintainTheDisplayMatrix)
    {
        this.tryToMaintainTheDisplayMatrix = tryToMaintainTheDisplayMatrix;
        if( LOGGER.isDebugEnabled() )
            LOGGER.debug("{} to maintain the current display matrix",(tryToMaintainTheDisplayMatrix?"Requested":"Not requested"));
    }
}
