/*
 * Keeps the comparison state of image slice viewers: sets of waiting, eligible, excluded and
 * compared viewers, plus groups of compared viewers keyed by Frame of Reference UID. Each group is
 * aligned on bed position and then anatomically onto one global reference viewer. Viewer and
 * session events enter through eventReceived on the Swing event thread and update the sets.
 * Initialization, setup adaptation and list cleanup are queued on one single-thread executor, so
 * they run in submission order while sharing the same fields with event-thread callers.
 * Decompressing viewers are parked and flushed as one batch, and a new global reference can be
 * chosen only after reset().
 */
package lorratec.om.image;

import com.lorratec.core.utils.MatrixUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.InfoLine;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.Viewer;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager.AnatomicalComparisonRestrictionCause;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager.AnatomicalComparisonVersion;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager.AnatomicalComparisonVersionFailoverHeuristic;
import lorratec.om.image.events.ComparisonModeChangeEvent;
import lorratec.om.image.events.SynchroEvent;
import lorratec.util.DebugTools;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Single shared listener for viewer creation, viewer removal and session-open events. The add and
 * remove helpers below move a viewer between the whitelist, the comparison list and the blacklist;
 * addViewerOnBlacklist, for example, first takes the viewer out of the other two lists.
 */
public class ComparisonManager implements IEventListener
{
    /**
     * Most trace and debug messages in this class are built only after an isTraceEnabled or
     * isDebugEnabled check, so their string concatenation costs nothing when those levels are off.
     */
    private static final Logger LOGGER = LoggerFactory
	    .getInstance()
	    .getLogger(
		    LoggerCategory.TM_REGISTRATION);

    /**
     * Separate category for timing messages, such as when a new viewer arrives and how many
     * milliseconds adaptCurrentSetup took.
     */
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_COMPARISON);

    /**
     * Eagerly created singleton; its constructor registers the instance with the ViewerManager and
     * ClientSessionManager event producers as soon as the class is loaded.
     */
    private static final ComparisonManager INSTANCE = new ComparisonManager();


    /**
     * Set true in initialize once the alignment loop reaches a group, and set back to false by
     * reset, by an initialization that finds no group and by one that cannot align a group.
     * initializeComparison reads it to choose between adapting the current setup and building a
     * new one.
     */
    private Boolean isInitialized = false;

    /**
     * Comparison groups keyed by Frame of Reference UID. The LinkedHashMap keeps insertion order,
     * which isViewerInFirstTwoComparisonGroup relies on to define the first two groups.
     */
    private Map<String, ComparisonViewerGroup> comparisonGroups = new LinkedHashMap<String, ComparisonViewerGroup>();
    /**
     * Empty while no reference has been chosen. selectGlobalFrameOfReference refuses to run when
     * it is not empty, and reset() is what empties it.
     */
    private String globalFrameOfReferenceUID = "";
    /**
     * Base viewer elected by selectGlobalFrameOfReference; every other group is aligned onto it.
     * Closing or blacklisting it triggers a full reset and reinitialization with the remaining
     * comparison viewers.
     */
    private ImageSliceViewer globalVolumeReference = null;
    /**
     * Loaded, volumic viewers that may join the comparison but are not in a group yet.
     */
    private Set<ImageSliceViewer> whitelistedViewers = new HashSet<>();
    /**
     * Viewers currently placed in a comparison group; RegistrationManager receives this set when
     * it elects the anatomical comparison algorithm.
     */
    private Set<ImageSliceViewer> comparisonViewers = new HashSet<>();
    /**
     * Viewers kept out of comparison, for example non-volumic studies, viewers in FREE or NO
     * comparison mode and, under algorithm V2, FREE viewers removed from groups.
     */
    private Set<ImageSliceViewer> blacklistedViewers = new HashSet<>();
    /**
     * Viewers whose data are still loading. They are handled together by
     * viewerDecompressionFinishedFlush once decompressingSas is empty.
     */
    private Set<ImageSliceViewer> decompressingViewers = new HashSet<>();
    /**
     * Parked viewers: their comparison is paused and their domain set to TAD_ALL_SLICES while they
     * decompress. The batch flush waits until this set is empty.
     */
    private Set<ImageSliceViewer> decompressingSas = new HashSet<>();
    /**
     * One listener instance shared by all fusion viewers, so the flush and the cleanup can detach
     * it from a viewer by identity.
     */
    private IEventListener listenerForFusionFinished;
    /**
     * Viewers that already carry a comparison-mode listener; it keeps
     * listenViewerComparisonModeChanged from registering a second one on the same viewer.
     */
    private Set<ImageSliceViewer> listeningViewers = new HashSet<>();
    /**
     * Fusion viewers whose FusionFinishedEvent has not arrived yet; while a viewer is here,
     * viewerDecompressionFinished and newViewer treat it as not ready.
     */
    private Set<ImageSliceViewer> fusionInProgressViewers = new HashSet<>();
    /**
     * Scratch flag reused by most methods to hold the boolean returned by a set add or remove; it
     * is read right after it is written and carries no meaning between calls.
     */
    private boolean listWasEffectivelyAltered = false;


    /**
     * One worker thread, so initialize, adaptation and cleanup tasks run strictly one after
     * another in submission order. A task queued from inside a running task runs only after the
     * current one ends.
     */
    private final static ExecutorService comparisonExecutorService =
	    Executors.newSingleThreadExecutor(new ComparisonThreadFactory());
    /**
     * Future of the most recently submitted task; each submit overwrites it, so
     * getComparisonExecution gives access to the latest task only.
     */
    private static Future<?> comparisonExecution = null;

    /**
     * Gives the executor's worker a fixed name so its work is recognisable in logs and thread
     * dumps.
     */
    private static class ComparisonThreadFactory implements ThreadFactory
    {
	protected class ComparisonThread extends Thread
	{
	    public ComparisonThread(Runnable runnable)
	    {
		super(runnable);
		setName("Comparison Thread");
	    }

	}

	/**
	 * Called by the executor when it needs its worker thread; each call wraps the runnable in a
	 * named ComparisonThread.
	 */
	@Override
	public Thread newThread(Runnable runnable)
	{
	    return new ComparisonThread(runnable);
	}
    }


    /**
     * Snapshot of one viewer's membership, filled by getComparisonInfo; the fields are not updated
     * afterwards, so a later change in the manager is not reflected.
     */
    public class ComparisonInfo
    {
	ImageSliceViewer viewer;
	ComparisonViewerGroup viewerGroup;
	boolean whiteListed;
	boolean blackListed;
	boolean decompressing;

	public ComparisonInfo(ImageSliceViewer viewer)
	{
	    this.viewer = viewer;
	}

	/**
	 * Builds a four-line summary; the group line prints "none" when the viewer belongs to no
	 * group.
	 */
	@Override
	public String toString()
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append("Viewer: " + viewer.getTitle());

	    sb.append("\nGroup: ");
	    if (viewerGroup != null)
	    {
		sb.append(viewerGroup.getFrameOfReferenceUID() + " (" + viewerGroup.getViewers().size() + " viewer(s))");
	    }
	    else
	    {
		sb.append("none");
	    }
	    sb.append("\nWhitelisted  : " + whiteListed);
	    sb.append("\nBlacklisted  : " + blackListed);
	    sb.append("\nDecompressing: " + decompressing);

	    return sb.toString();
	}

	protected ComparisonViewerGroup getViewerGroup()
	{
	    return viewerGroup;
	}

	protected void setViewerGroup(ComparisonViewerGroup viewerGroup)
	{
	    this.viewerGroup = viewerGroup;
	}

	protected boolean isWhiteListed()
	{
	    return whiteListed;
	}

	protected void setWhiteListed(boolean whiteListed)
	{
	    this.whiteListed = whiteListed;
	}

	protected boolean isBlackListed()
	{
	    return blackListed;
	}

	protected void setBlackListed(boolean blackListed)
	{
	    this.blackListed = blackListed;
	}

	protected boolean isDecompressing()
	{
	    return decompressing;
	}

	protected void setDecompressing(boolean decompressing)
	{
	    this.decompressing = decompressing;
	}

	protected ImageSliceViewer getViewer()
	{
	    return viewer;
	}
    }

    /**
     * Private so that INSTANCE is the single instance. The fusion listener created here removes
     * the viewer from fusionInProgressViewers and only then calls viewerDecompressionFinished
     * again, which earlier returned early because the fusion was still pending.
     */
    private ComparisonManager()
    {
	ViewerManager.getEventProducer().addEventListener(this);
	ClientSessionManager.getEventProducer().addEventListener(this);

	listenerForFusionFinished = new IEventListener()
	{
	    @Override
	    public void eventReceived(Event<?> event)
	    {
		if (event instanceof ImageSliceViewer.FusionFinishedEvent)
		{
		    ImageSliceViewer viewer = ((ImageSliceViewer.FusionFinishedEvent)event).getSource();

		    if (LOGGER.isTraceEnabled())
		    {
			LOGGER.trace("Fusion Finished Event captured for viewer #{} ", viewer.hashCode());
		    }

		    // Continues only when the viewer was really waiting, so a repeated FusionFinishedEvent
		    // does not trigger a second decompression-finished pass.
		    listWasEffectivelyAltered = fusionInProgressViewers.remove(viewer);

		    if (listWasEffectivelyAltered)
		    {
			if (LOGGER.isTraceEnabled())
			{
			    LOGGER.trace("Removing fusion Viewer #{}", viewer.hashCode());
			}
			viewerDecompressionFinished(viewer);
		    }
		}
	    }
	};

    }


    /**
     * Returns the eagerly built singleton; no lazy creation or locking is involved.
     */
    public static ComparisonManager getInstance()
    {
	return INSTANCE;
    }

    /**
     * Entry point for a comparison request. When already initialized, it first prunes the caller's
     * set in place on the calling thread, then queues a task on the executor that adapts the setup
     * or initializes from scratch. The set is shared with that task, so changes made before it
     * runs are visible to it.
     */
    public void initializeComparison(Set<ImageSliceViewer> viewersToCompare, boolean onlyWithViewerAlreadyInComparison, String initializeRequestTracer)
    {


	String initializeIDChain = "";
	if (LOGGER.isTraceEnabled())
	{
	    String extraInfo = "";
	    if (viewersToCompare == null || viewersToCompare.isEmpty())
		extraInfo = "without Viewer";
	    else
	    {
		extraInfo = "with " + viewersToCompare.size() + " Viewers (";
		List<ImageSliceViewer> viewers = new ArrayList<>(viewersToCompare);
		String viewersHash = getViewersHashCodes(viewers);
		extraInfo += viewersHash + ")";
	    }

	    initializeIDChain = "[InitializeComparison request @"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", "
		    + extraInfo + " to compare" + ", origin "
		    + initializeRequestTracer + "]";
	    LOGGER.trace(initializeIDChain);
	}

	// Pruning happens only for an existing setup; a first initialization classifies viewers itself
	// inside initialize.
	if (isInitialized)
	{

	    List<ImageSliceViewer> toRemove = new ArrayList<>();

	    for (ImageSliceViewer v : viewersToCompare)
	    {
		// A still-loading viewer is put on the decompression wait here and dropped from the
		// request further down, through the removeAll against decompressingViewers.
		if (!isViewerDataLoaded(v)) listenForDecompressionFinished(v);
		else if (!v.getDicomStudy().isVolumicStudy()) toRemove.add(v);
	    }

	    for (ImageSliceViewer v : toRemove)
	    {
		listWasEffectivelyAltered = viewersToCompare.remove(v);
		if (listWasEffectivelyAltered)
		    if (LOGGER.isTraceEnabled()) LOGGER.trace("Removing Viewer to compare '{}' not volumic (min 8 slices)",
			    v.hashCode());
		// Each loaded non-volumic viewer is blacklisted with restart enabled, so blacklisting the
		// global reference reinitializes the comparison without it.
		addViewerOnBlacklist(v, ", not volumic (min 8 slices)");

		// Unless DicomUtilities reports the viewer's current element as a context without
		// comparison, the pruned viewer's tool application domain becomes TAD_ALL_SLICES.
		if (!DicomUtilities.isMammoContextWithoutComparison(v.getCurrentEm()))
		{
		    v.setApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);

		    if (LOGGER.isTraceEnabled())
			LOGGER.trace("Found Mammo viewer #{}, changing TAD to TAD_ALL_SLICES", v.hashCode());
		}
	    }

	    // Flushes viewers whose data finished loading without sending a signal, so the removeAll
	    // that follows only drops viewers that are really still loading.
	    checkDecompressedViewers();

	    // Viewers still loading leave the request; they join later through
	    // viewerDecompressionFinishedFlush.
	    listWasEffectivelyAltered = viewersToCompare.removeAll(decompressingViewers);
	    if (listWasEffectivelyAltered)
	    {
		String dset = "";
		String separator = "";
		for (ImageSliceViewer isv : decompressingViewers)
		{
		    dset += separator + "#" + isv.hashCode();
		    separator = ", ";
		}
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace(
			    "Removing Viewers '{}' to compare, still decompressing or fusion not yet done (double check)",
			    dset);
	    }
	}

	final String initializeIDTracer = initializeIDChain;

	// The task checks isInitialized again on the worker thread, because tasks queued earlier may
	// have changed it since the caller checked.
	comparisonExecution = comparisonExecutorService.submit(() -> {

	    String initializeIDChain2 = "";
	    if (LOGGER.isTraceEnabled())
	    {
		String extraInfo = "";
		if (viewersToCompare == null || viewersToCompare.isEmpty())
		    extraInfo = "without Viewer";
		else
		{
		    extraInfo = "with " + viewersToCompare.size() + " Viewers (";
		    List<ImageSliceViewer> viewers = new ArrayList<>(viewersToCompare);
		    String viewersHash = getViewersHashCodes(viewers);
		    extraInfo += viewersHash + ")";
		}

		initializeIDChain2 = "[InitializeComparison @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + ", "
			+ extraInfo + " to compare" + ", origin "
			+ initializeRequestTracer + "]";
		LOGGER.trace(initializeIDChain2);
	    }

	    if (isInitialized)
	    {
		if (viewersToCompare.size() > 0)
		{
		    // Passes the caller's flag through: when it is false, adaptCurrentSetup first moves
		    // volumic blacklisted viewers back to the whitelist.
		    boolean adapted = adaptCurrentSetup(viewersToCompare, onlyWithViewerAlreadyInComparison, initializeIDChain2);

		    if (!adapted)
		    {
			if (LOGGER.isDebugEnabled())
			    LOGGER.debug(
				    "ComparisonManager::initializeComparison : current setup can't be adapted --> resetting everything with #{} viewers to compare! {}",
				    viewersToCompare.size(), initializeIDChain2);

			// A setup that cannot be adapted is only reset here; this task builds no new setup,
			// and the next request finds isInitialized false and initializes.
			reset();
		    }
		}
	    }


	    else
	    {

		// Viewers not in FREE mode are taken off the blacklist, subject to the volumic and V2
		// checks in removeViewerFromBlacklist, before initialization classifies them.
		for (ImageSliceViewer isv : viewersToCompare)
		{
		    if (isv.getComparisonMode() != ImageSliceViewer.COMPARISON_FREE)
			removeViewerFromBlacklist(isv, ", comparison is not FREE");
		}

		if (LOGGER.isDebugEnabled())
		    LOGGER.debug(
			    "ComparisonManager::initializeComparison : initializing, {} viewers to compare ... {}",
			    viewersToCompare.size(), initializeIDChain2);

		// Runs on the worker thread, so the nested initialize queues a second task that starts
		// after this one; passing true makes it skip if another task initialized in between.
		initialize(viewersToCompare, true, initializeIDChain2);
	    }

	});
	// Runs immediately on the calling thread, before the queued comparison task has done its work.
	ViewerManager.refreshComparisonModeStatus();
    }

    /**
     * Initializes even when already initialized; removeViewer, addViewerOnBlacklist and
     * adaptCurrentSetupResetIfNeeded use it right after a reset.
     */
    private void initialize(Set<ImageSliceViewer> viewersToCompare, String initializeRequestTracer)
    {
	String initializeIDChain = "";
	if (LOGGER.isTraceEnabled())
	{
	    initializeIDChain = "[Initialize (NeverCancelIfAlreadyInitialized) request @"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", origin "
		    + initializeRequestTracer + "]";
	    LOGGER.trace(initializeIDChain);
	}

	initialize(viewersToCompare, false, initializeIDChain);
    }

    /**
     * Queues a full rebuild. The task classifies unknown viewers, adds linked whitelisted viewers
     * to the request, groups volumic non-FREE viewers by Frame of Reference UID, aligns each group
     * on bed position, elects the anatomical algorithm, chooses the global reference and aligns
     * each other group onto it. The caller's set is modified in place.
     */
    private void initialize(Set<ImageSliceViewer> viewersToCompare, boolean cancelIfAlreadyInitialized,
			    String initializeRequestTracer)
    {

	String initializeIDChain = "";
	if (LOGGER.isTraceEnabled())
	{
	    initializeIDChain = "[Initialize request @"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", with #" + viewersToCompare.size()
		    + " viewers to compare" + ", origin "
		    + initializeRequestTracer + "]";
	    LOGGER.trace(initializeIDChain);
	}


	final String initializeIDTracer = initializeIDChain;

	comparisonExecution = comparisonExecutorService.submit(() -> {

	    String initializeIDChain2 = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeIDChain2 = "[Initialize @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + ", with #" + viewersToCompare.size()
			+ " viewers to compare" + ", origin "
			+ initializeRequestTracer + "]";
		LOGGER.trace(initializeIDChain2);
	    }
	    final String initializeIDChain2Final = initializeIDChain2;

	    // A request made with cancelIfAlreadyInitialized is dropped when an earlier task has
	    // finished initializing by the time this task runs.
	    if (cancelIfAlreadyInitialized && isInitialized)
	    {
		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("ComparisonManager: skipping initialization as already initialized. {}",
			    initializeIDChain2Final);

		return;
	    }

	    if (LOGGER.isInfoEnabled()) LOGGER.info("ComparisonManager: Starting initialization... {}",
		    initializeIDChain2Final);


	    try
	    {
	    comparisonGroups.clear();
	    // Called from the worker thread, this only queues the cleanup, so it runs after the whole
	    // current initialization.
	    cleanViewersListsFromDeletedViewers();

	    List<ImageSliceViewer> list = ViewerManager.getImageSliceViewerList();
	    synchronized (list)
	    {
	    list.forEach(v -> {
		// Only viewers unknown to all four collections are classified; viewers already listed keep
		// their current state.
		if (!viewersToCompare.contains(v) && !comparisonViewers.contains(v)
			&& !blacklistedViewers.contains(v) && !whitelistedViewers.contains(v))
		{

		    if (isViewerDataLoaded(v) && !v.getDicomStudy().isVolumicStudy())
		    {
			addViewerOnBlacklist(v, ", not volumic (min 8 slices)");
		    }
		    else if (isViewerDataLoaded(v))
		    {
			addViewerOnWhitelist(v, ", data loaded");
			listenViewerComparisonModeChanged(v);
		    }
		    else
		    {
			// A requested viewer that is still loading is linked so that, once flushed, it is
			// added to the comparison, since the flush only adds TAD_LINKED_VIEWERS viewers.
			if (viewersToCompare.contains(v))
			{
			    v.setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
			}
			listenForDecompressionFinished(v);
		    }
		}

	    });
	    }

	    Set<ImageSliceViewer> set = whitelistedViewers;
	    synchronized (set)
	    {
		// Pulls every whitelisted viewer in the linked domain into the request, so viewers the
		// user linked earlier join this initialization too.
		set.forEach(v -> {

		    if (v.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS)
		    {
			listWasEffectivelyAltered = viewersToCompare.add(v);
			if (listWasEffectivelyAltered)
			    if (LOGGER.isTraceEnabled())
				LOGGER.trace("Adding Viewer to compare #{}, comparison TAD-LINKED {}", v.hashCode());
		    }
		});
	    }


	    viewersToCompare.forEach(v -> {

		// A viewer without a study is treated like a non-volumic one and moved from whitelist to
		// blacklist.
		if (v.getDicomStudy() == null || !v.getDicomStudy().isVolumicStudy())
		{
		    addViewerOnBlacklist(v, ", not volumic (min 8 slices)");
		    removeViewerFromWhitelist(v, ", not volumic (min 8 slices)");
		}
		else if (v.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE)
		{
		    addViewerOnBlacklist(v, ", comparison is FREE");
		    removeViewerFromWhitelist(v, ", comparison is FREE");
		}
		else if (!blacklistedViewers.contains(v))
		{

		    String frameOfReference = getFrameOfReferenceUID(v);

			// A viewer still in COMPARISON_NO that reaches grouping is switched to the linked
			// domain.
			if (v.getComparisonMode() == ImageSliceViewer.COMPARISON_NO)
			{
			    v.setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS);
			}

			// The first viewer with a given Frame of Reference UID creates the group; later ones
			// are added to it.
			if (comparisonGroups.containsKey(frameOfReference))
			{
			listWasEffectivelyAltered = comparisonGroups.get(frameOfReference).addViewer(v);
			if (listWasEffectivelyAltered)
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding Viewer {} to existing comparison group {}", v.hashCode(), frameOfReference);
			}
			else
			{
			comparisonGroups.put(frameOfReference, new ComparisonViewerGroup(frameOfReference, v));
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding Viewer {} to new comparison group {}", v.hashCode(), frameOfReference);
			}


			removeViewerFromWhitelist(v, ", joining comparison-list");
			// Modalities are registered with RegistrationManager only when the viewer newly enters
			// the comparison list, so repeated initializations do not register it twice.
			listWasEffectivelyAltered = addViewerOnComparisonlist(v, ", left white-list");

			if (listWasEffectivelyAltered)
			{
			RegistrationManager.getInstance().addModalities(v);

			}

			listenViewerComparisonModeChanged(v);
		}
	    });

	    // Without any group there is nothing to align; the flag is cleared and the finally block
	    // logs the initialization as aborted.
	    if (comparisonGroups.isEmpty())
	    {
		if (LOGGER.isTraceEnabled())
		    LOGGER.debug(
			    "ComparisonManager::Initialisation can't initialize : No comparison group identified yet !{}",
			    (decompressingViewers.isEmpty() && decompressingSas.isEmpty()
				    && blacklistedViewers.isEmpty() && whitelistedViewers.isEmpty()
				    && comparisonViewers.isEmpty() && ViewerManager.getImageSliceViewerList().isEmpty())
				    ? ""
				    : "\n" + this.toString()
			    );
		else if (LOGGER.isDebugEnabled())
		    LOGGER.debug(
			    "ComparisonManager::Initialisation can't initialize : No comparison group identified yet ! {}",
			    initializeIDChain2Final);

		isInitialized = false;
		return;
	    }

	    final Map<String, ComparisonViewerGroup> map = Collections.synchronizedMap(comparisonGroups);
	    synchronized (map)
	    {
		// Each group is initialized before its bed alignment; alignViewersOnBedPosition does
		// nothing for a group with fewer than two viewers.
		map.forEach((frameOfReference, group) -> {

		    group.initialize();
		    if (LOGGER.isTraceEnabled())
			group.setInitializeIDChain(initializeIDTracer);
		    alignViewersOnBedPosition(group);
		});
	    }


	    RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = null;
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Groups BED positioning is done, computing Anatomical Registration Algorithm with {} groups {}\n{}",
			comparisonGroups.size(), initializeIDChain2Final, this);


	    RegistrationManager registrationManager = RegistrationManager.getInstance();
	    // The algorithm is elected from the comparison list as it stands after grouping, before
	    // any anatomical alignment.
	    anatomicalComparisonVersion = registrationManager
		    .getElectedAnatomicalComparisonVersionWithManagedFailover(comparisonViewers);


	    // Under V2, FREE viewers are first collected and then blacklisted, so no group changes
	    // while it is being iterated. Restart is disabled so that blacklisting the reference here
	    // cannot start a nested reset and initialization.
	    if (anatomicalComparisonVersion == AnatomicalComparisonVersion.V2)
	    {
		final int initialGroupSize = comparisonGroups.size();
		final Map<String, ComparisonViewerGroup> mapToAdapt = Collections
			.synchronizedMap(comparisonGroups);
		final Set<ImageSliceViewer> toRemove = new HashSet<>();
		synchronized (mapToAdapt)
		{
		    mapToAdapt.forEach((frameOfReference, group) -> {

			for (ImageSliceViewer isv : group.getViewers())
			{
			    if (isv.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE)
			    {
				toRemove.add(isv);
			    }
			}
		    });
		}

		toRemove.forEach(v -> {
		    // Each viewer that newly joins the blacklist increases RegistrationManager's count of
		    // unfriendly modalities; a SynchroEvent is fired for every collected viewer either
		    // way.
		    listWasEffectivelyAltered = addViewerOnBlacklist(v, false, "");
		    if (listWasEffectivelyAltered)
		    {
			registrationManager.increaseSizeOfUnfriendlyModalities();
			if (LOGGER.isDebugEnabled())
			    LOGGER.debug(
				    "Removing Viewer #{} with unfriendly series from group {}, algorithm is {} for comparison ANATOMY {}",
				    v.hashCode(), getFrameOfReferenceUID(v), AnatomicalComparisonVersion.V2,
				    initializeIDChain2Final);
		    }

		    v.getEventProducer()
			    .fireEvent(new SynchroEvent(v, false));
		});


		if (LOGGER.isTraceEnabled())
		    if (comparisonGroups.size() != initialGroupSize)
			LOGGER.trace("Comparison group size was adapted to #{} for Anatomical Registration alignments because of algorithm {} {}\n{}",
				comparisonGroups.size(), AnatomicalComparisonVersion.V2, initializeIDChain2Final, this);
	    }

	    if (LOGGER.isDebugEnabled())
		LOGGER.debug(
			"ComparisonManager::initialize : has computed #{} groups of viewers : {}",
			comparisonGroups.size(), initializeIDChain2Final);
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace(
			"ComparisonManager::initialize : computation leaded to {}\n{}",
			initializeIDChain2Final, this);

	    // Chosen after groups are final, because candidates are the groups' base viewers; an
	    // existing reference is kept, so only reset() allows a new choice.
	    selectGlobalFrameOfReference(initializeIDTracer);

	    if (LOGGER.isDebugEnabled())
		LOGGER.debug(
			"ComparisonManager::initialize : the global FrameOfReference is : {} {}",
			globalFrameOfReferenceUID, initializeIDChain2Final);

	    boolean oneComparisonGroupCantBeAligned = false;

	    final Collection<ComparisonViewerGroup> collection = Collections.synchronizedCollection(comparisonGroups.values());
	    boolean alignGroupWithGlobalReferenceViewerDONE = false;
	    synchronized (collection)
	    {
	    for (ComparisonViewerGroup group : collection)
	    {

		String frameOfReference = group.getFrameOfReferenceUID();
		// Set inside the loop so that alignGroupWithGlobalReferenceViewer, which returns early
		// while isInitialized is false, can run for the following groups.
		isInitialized = true;
		// The reference group is the target of alignment and is not aligned onto itself.
		if (frameOfReference.contentEquals(globalFrameOfReferenceUID)) continue;

		// A group is aligned as soon as one of its viewers is not decompressing;
		// allViewersStillDecompressing returns true for an empty group.
		if (!allViewersStillDecompressing(group))
		{
		    if (LOGGER.isDebugEnabled())
			LOGGER.debug(
				"ComparisonManager::initialize : aligning group {} on global reference viewer/group. {}",
				frameOfReference, initializeIDChain2Final);

		    alignGroupWithGlobalReferenceViewer(group, anatomicalComparisonVersion);
		    alignGroupWithGlobalReferenceViewerDONE = true;
		}
		else
		{
		    oneComparisonGroupCantBeAligned = true;
		    if (LOGGER.isDebugEnabled())
			LOGGER.debug(
				"ComparisonManager::initialize : Can't aligning group {} on global reference viewer/group. At least one viewer must be decompressed. {}",
				frameOfReference, initializeIDChain2Final);
		    // The loop stops at the first group that cannot be aligned, leaving later groups
		    // unaligned; the flag is cleared further down.
		    break;
		}

	    }

	    if (this.globalVolumeReference != null)
	    {

		if (alignGroupWithGlobalReferenceViewerDONE)
		    LOGGER.info("ComparisonManager::initialize : alignment of {} Comparison Groups with Global Reference Viewer done {}",
			    comparisonGroups.size(), initializeIDChain2Final);
		else
		{
		    LOGGER.info("ComparisonManager::initialize : alignment of Comparison Groups with Global Reference Viewer discarded: 2 groups minimum are expected {}",
			    initializeIDChain2Final);
		    // With a single group no alignment ran, and the reference viewer shows a translated
		    // warning that the comparison needs more than one viewer.
		    if (collection.size() == 1 && comparisonGroups.size() == 1)
		    {
			globalVolumeReference.setInfoLine(Language.translate("Comparison needs more than one viewer."),
				InfoLine.getWarningForeground(), null, 4000);
			LorratecSwingUtilities.executeInAwtThread(() -> {
			    if (globalVolumeReference != null)
			    {
				globalVolumeReference.setInfoLine("");
				globalVolumeReference.setIndeterminateProgressState(false);
			    }
			});
		    }

		}
	    }
	    }

	    // Initialization is abandoned while a group has only decompressing viewers; a later flush
	    // adapts or rebuilds the setup.
	    if (oneComparisonGroupCantBeAligned)
	    {
		if (LOGGER.isDebugEnabled())
		    LOGGER.debug(
			    "ComparisonManager::Initialisation Can't aligning at least one comparison groups because all its viewers are still decompressing {}",
			    initializeIDChain2Final);

		isInitialized = false;
		return;
	    }

	    if (LOGGER.isDebugEnabled())
		LOGGER.debug(
			"ComparisonManager::Initialisation done (synchronization of viewers will be done in AWT thread)! {}\n{}",
			initializeIDChain2Final, this);

	    }
	    catch (Throwable t)
	    {
		// Any throwable is logged with the request trace and ends the task; the finally block
		// still reports ended or aborted from the flag's current value.
		LOGGER.error("ComparisonManager::compareViewer : Error while initializing ComparisonManager. "
			+ initializeIDChain2Final, t);
		return;
	    }
	    finally{
		if (LOGGER.isInfoEnabled()) LOGGER.info("ComparisonManager: initialization {} {}",
		    isInitialized ? "ended" : "aborted",
		    initializeIDChain2Final);

	    }
	});
    }

    /**
     * Resets each group's viewers' registration transformation, then forgets groups, reference and
     * comparison list. Whitelist and blacklist are kept. It runs on whichever thread calls it,
     * which may be the event thread or the worker.
     */
    public void reset()
    {
	if (LOGGER.isInfoEnabled()) LOGGER.info("ComparisonManager (was{} initialized): Reset",
		isInitialized ? "" : " not");

	final Map<String, ComparisonViewerGroup> map = Collections.synchronizedMap(comparisonGroups);
	synchronized (map)
	{
	    map.forEach((frameOfReference, group) -> {
		String extraLog = globalVolumeReference == null ? ""
			: "with [GlobalFrameOfReferenceUID " + globalFrameOfReferenceUID + " from "
				+ globalVolumeReference.getViewerType() + " Viewer #" + globalVolumeReference.hashCode()
				+ "]";
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Reseting viewers transformation for the comparison group {} {}", frameOfReference,
			    extraLog);
		group.resetViewersRegistrationTransformation();
	    });
	}

	comparisonGroups.clear();
	globalFrameOfReferenceUID = "";
	globalVolumeReference = null;
	comparisonViewers.clear();

	// Keeps listener bookkeeping only for viewers still open, so viewers that keep their mode
	// listener are not given a second one later.
	listeningViewers.retainAll(ViewerManager.getImageSliceViewerList());

	// Viewers whose data loaded without a signal are flushed here; a flush can queue an adaptation
	// task.
	checkDecompressedViewers();
	cleanViewersListsFromDeletedViewers();

	if (LOGGER.isTraceEnabled()) LOGGER.trace("Reset " + this.toString());

	isInitialized = false;
    }


    /**
     * Reposts itself to the Swing event thread when called from elsewhere, so all event handling
     * and the synchronized viewer methods it calls run there; exceptions from the reposted call
     * are logged.
     */
    @Override
    public void eventReceived(final Event event)
    {

	if (!SwingUtilities.isEventDispatchThread())
	{
	    SwingUtilities.invokeLater(new Runnable()
	    {
		@Override
		public void run()
		{
		    try
		    {
			eventReceived(event);
		    }
		    catch (Exception e)
		    {
			LOGGER.error("Error while handling an event received by the ComparisonManager", e);
		    }
		}

	    });
	    return;
	}

	// While not initialized, a new viewer first triggers reset, clearing groups or a reference
	// left by an aborted initialization.
	if (event instanceof ViewerManager.NewViewerEvent && !isInitialized)
	{
	    reset();

	    Viewer viewer = ((ViewerManager.NewViewerEvent)event).getSource();
	    if (viewer != null && viewer instanceof ImageSliceViewer) newViewer((ImageSliceViewer)viewer);

	}
	else if (event instanceof ViewerManager.NewViewerEvent)
	{


	    Viewer viewer = ((ViewerManager.NewViewerEvent)event).getSource();
	    if (viewer != null && viewer instanceof ImageSliceViewer) newViewer((ImageSliceViewer)viewer);

	}
	else if (event instanceof ViewerManager.RemoveViewerEvent)
	{
	    Viewer viewer = ((ViewerManager.RemoveViewerEvent)event).getSource();
	    if (viewer != null && viewer instanceof ImageSliceViewer) removeViewer((ImageSliceViewer)viewer);

	}
	else if (event instanceof ClientSessionManager.SessionOpenEvent)
	{
	    // A new session refreshes RegistrationManager's failover heuristic and its maximum
	    // rotations for algorithm V3.
	    RegistrationManager.getInstance()
		    .refreshFailoverAlgorithmHeuristic(true);
	    RegistrationManager.getInstance()
		    .refreshMaximumRotationsForAlgorithmV3(true);
	}

    }

    /**
     * Synchronized on the manager, like the decompression and removal methods. A loading viewer
     * waits for decompression; a loaded fusion viewer waits for its fusion listener; a loaded
     * volumic viewer is whitelisted and, if linked, queued for adaptation; a loaded non-volumic
     * viewer is blacklisted.
     */
    private synchronized void newViewer(ImageSliceViewer viewer)
    {
	if (viewer == null)
	{
	    LOGGER.error("New viewer can't be created, viewer is null");
	    return;
	}


	if (LOGGER.isTraceEnabled())
	    LOGGER
		    .trace("New viewer created (not yet in comparison) : #"
			    + viewer.hashCode() + " -> "
			    + viewer);

	if (!isViewerDataLoaded(viewer))
	{

	    if (PERF_LOGGER.isDebugEnabled())
		PERF_LOGGER.debug(
			"ComparisonManager new viewer added, waiting for decompression"
			+ (this.isFusionInProgressViewer(viewer) ? " and fusion" : "") + ": #" + viewer.hashCode()
			+ " -> " + viewer
			+ new Date().getTime());


	    listenForDecompressionFinished(viewer);
	}
	else if (this.isFusionInProgressViewer(viewer))
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("NewViewer signal received but FusionFinishedEvent not yet captured for decompressed Viewer #{}",
			viewer.hashCode());
	}
	else
	{



	    if (viewer.getDicomStudy().isVolumicStudy())
	    {

		// A viewer already compared or blacklisted keeps its state and no adaptation is queued.
		if (comparisonViewers.contains(viewer) || blacklistedViewers.contains(viewer))
		    return;

		addViewerOnWhitelist(viewer, "");



		if (PERF_LOGGER.isDebugEnabled())
		    PERF_LOGGER.debug("ComparisonManager new viewer added, adapting setup :" + " #" + viewer.hashCode()
			    + new Date().getTime());


		listenViewerComparisonModeChanged(viewer);

		if (viewer.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS)
		{
		    // The request is the current comparison list plus this viewer, so
		    // isSimilarToComparisonList sees a difference only when the viewer is new to the
		    // comparison.
		    Set<ImageSliceViewer> viewersToCompare = new HashSet<>(comparisonViewers);
		    listWasEffectivelyAltered = viewersToCompare.add(viewer);
		    if (listWasEffectivelyAltered)
			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Adding compare Viewer #{}, comparison is TAD-LINKED",
				    viewer.hashCode());

		    String initializeID = "";
		    if (LOGGER.isTraceEnabled())
		    {

			initializeID = "[NewViewer request for adaptCurrentSetupResetIfNeeded @"
				+ DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
			LOGGER.trace(initializeID);
		    }

		    adaptCurrentSetupResetIfNeeded(viewersToCompare, initializeID);
		}
	    }
	    else
	    {
		addViewerOnBlacklist(viewer, ", not volumic (min 8 slices)");
	    }
	}
    }

    /**
     * Parks or resumes a decompressing viewer. Parking applies only to viewers meant for
     * comparison: linked viewers or those in BED_POSITION or ANATOMY mode. The info-line and
     * progress changes are handed to the AWT thread.
     */
    private void pauseComparisonMode(ImageSliceViewer viewer, boolean pause)
    {
	String logMessage = "";

	if (pause)
	{

	    // Eligible viewers pass through the empty branch; any other viewer returns without being
	    // parked.
	    if (viewer.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS
		    || viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_BED_POSITION
		    || viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY)
		;
	    else
	    {
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace(
			    "Can't pause the comparison for Viewer #{}, not meant for comparison. Not need to join decompressing SaS viewers",
			    viewer.hashCode());
		return;
	    }

	    // Parking happens once per viewer; a second request fails the add and is logged as an
	    // error.
	    listWasEffectivelyAltered = decompressingSas.add(viewer);

	    if (listWasEffectivelyAltered)
	    {
		// Moving to TAD_ALL_SLICES takes the viewer out of linked navigation while its data are
		// incomplete.
		viewer.setApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);

		LorratecSwingUtilities.executeInAwtThread(() -> {
		    viewer.setInfoLine(Language.translate("Parking while decompressing") + "...");
		    viewer.setIndeterminateProgressState(true);
		});

		logMessage = "Adding decompressing SAS Viewer #" + viewer.hashCode()
			+ ", Viewer parked, TAD-LINKED comparison paused";
	    }
	    else LOGGER.error("Can't pause the comparison for Viewer #{}. Viewer can't join decompressing SAS",
		    viewer.hashCode());
	}
	else
	{
	    // Only parked viewers are resumed; others return with a trace message.
	    if (!decompressingSas.contains(viewer))
	    {
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace(
			    "Can't resume the comparison for Viewer #{}. Viewer not present in decompressing SAS",
			    viewer.hashCode());
		return;
	    }

	    listWasEffectivelyAltered = decompressingSas.remove(viewer);

	    synchronized (viewer)
	    {
		// Resuming restores TAD_LINKED_VIEWERS whatever domain the viewer had before parking.
		viewer.setApplicationDomain(ImageSliceViewer.TAD_LINKED_VIEWERS, false);
	    }

	    LorratecSwingUtilities.executeInAwtThread(() -> {
		viewer.setInfoLine("");
		viewer.setIndeterminateProgressState(false);
	    });
	    logMessage = "Removing decompressing SAS Viewer #" + viewer.hashCode()
		    + ", Viewer unparked, TAD-LINKED comparison resumed";
	}

	// Logs only when the set actually changed.
	if (listWasEffectivelyAltered)
	    if (LOGGER.isTraceEnabled()) LOGGER.trace(logMessage);
    }

    /**
     * Pending fusion means the viewer is in fusionInProgressViewers, which the fusion listener
     * empties.
     */
    public boolean isFusionInProgressViewer(ImageSliceViewer viewer)
    {
	return fusionInProgressViewers.contains(viewer);
    }

    /**
     * Called when a viewer's data are ready. It returns early while data or fusion are pending, or
     * when the viewer is no longer tracked. Otherwise it resumes the viewer and flushes once
     * nothing is parked: with A and B parked, A finishing leaves {B} and no flush; B finishing
     * empties the set and both are flushed.
     */
    public synchronized void viewerDecompressionFinished(ImageSliceViewer viewer)
    {

	if (!isViewerDataLoaded(viewer))
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("DecompressionFinished signal received but Data are not yet loaded for Viewer #{}",
			viewer.hashCode());
	    return;
	}
	if (this.isFusionInProgressViewer(viewer))
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("DecompressionFinished signal received but FusionFinishedEvent not yet captured for Viewer #{}",
			viewer.hashCode());
	    return;
	}

	if (!decompressingViewers.contains(viewer))
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Received duplicated DecompressionFinished signal for Viewer #{}", viewer.hashCode());
	    return;
	}

	if (LOGGER.isTraceEnabled()) LOGGER.trace("Decompression finished for Viewer #" + viewer.hashCode());

	pauseComparisonMode(viewer, false);
	// The flush also needs something to flush; a duplicate signal after an earlier flush found the
	// viewer untracked and returned above.
	if (decompressingSas.isEmpty() && !decompressingViewers.isEmpty()) viewerDecompressionFinishedFlush();
    }

    /**
     * Moves every tracked decompressing viewer out in one batch: each one not compared or
     * blacklisted is whitelisted and given a mode listener, and linked ones are added to a request
     * built from the comparison list. decompressingViewers is then emptied, and an adaptation is
     * queued only if the request grew.
     */
    private synchronized void viewerDecompressionFinishedFlush()
    {

	int initialSizeOfComparisonViewer = comparisonViewers.size();
	if (LOGGER.isTraceEnabled())
	{
	    List<ImageSliceViewer> viewersComparison = new ArrayList<>(comparisonViewers);
	    String viewersHashComparison = getViewersHashCodes(viewersComparison);
	    List<ImageSliceViewer> viewersDecompressing = new ArrayList<>(decompressingViewers);
	    String viewersHashDecompressing = getViewersHashCodes(viewersDecompressing);
	    LOGGER.trace("Flushing {} decompressing Viewers '{}' @{} whereas comparison has currently {} '{}' Viewers",
		    decompressingViewers.size(), viewersHashDecompressing,
		    DebugTools.getTimeStamp(System.currentTimeMillis()),
		    initialSizeOfComparisonViewer, viewersHashComparison);
	}


	Set<ImageSliceViewer> viewersToCompare = new HashSet<>(comparisonViewers);
	// An AtomicBoolean because the forEach lambda cannot assign a local variable.
	AtomicBoolean doWeNeedToAdaptCurrentSetup = new AtomicBoolean(false);
	Set<ImageSliceViewer> set = Collections.synchronizedSet(decompressingViewers);
	synchronized (set)
	{
	    set.forEach(viewer -> {

		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Removing decompressing Viewer " + viewer.hashCode()
			    + ", joining whitelisted");

		// Detaches the shared fusion listener that listenForDecompressionFinished attached to
		// fusion viewers.
		viewer.getEventProducer().removeEventListener(listenerForFusionFinished);

		if (viewer != null && !comparisonViewers.contains(viewer) && !blacklistedViewers.contains(viewer))
		{
		    addViewerOnWhitelist(viewer, ", data loaded");

		    if (LOGGER.isDebugEnabled())
			LOGGER.debug(
				"ComparisonManager new Viewer #{} decompressed, listening from now @{} it's comparison mode changes",
				viewer.hashCode(), DebugTools.getTimeStamp(System.currentTimeMillis()));

		    listenViewerComparisonModeChanged(viewer);

		    if (viewer.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS)
		    {
			// A viewer added here makes the request differ from the comparison list, which is why
			// the flag is raised only then.
			listWasEffectivelyAltered = viewersToCompare.add(viewer);
			if (listWasEffectivelyAltered) doWeNeedToAdaptCurrentSetup.set(true);
			if (listWasEffectivelyAltered)
			    if (LOGGER.isTraceEnabled())
				LOGGER.trace("Adding Viewer to compare #{}, comparison is TAD-LINKED",
					viewer.hashCode());
		    }

		} else if (LOGGER.isTraceEnabled())
		{
		    String logMsg1 = "", logMsg2 = "";
		    logMsg1 += comparisonViewers.contains(viewer) ? " Present in comparison viewers" : "";
		    logMsg2 += blacklistedViewers.contains(viewer) ? " Present on blacklisted viewers" : "";
		    LOGGER.trace("Can't flush Decompressing Viewer #{}:{}{}", viewer.hashCode(), logMsg1, logMsg2);
		}
	    });
	}

	int expectedNewSizeOfComparisonViewer = viewersToCompare.size();
	if (LOGGER.isTraceEnabled())
	{
	    List<ImageSliceViewer> viewersComparison = new ArrayList<>(comparisonViewers);
	    String viewersHashComparison = getViewersHashCodes(viewersComparison);
	    List<ImageSliceViewer> viewersForComparison = new ArrayList<>(viewersToCompare);
	    String viewersHashForComparison = getViewersHashCodes(viewersForComparison);
	    List<ImageSliceViewer> viewersDecompressing = new ArrayList<>(decompressingViewers);
	    String viewersHashDecompressing = getViewersHashCodes(viewersDecompressing);
	    int decompressingViewersSize = decompressingViewers.size();

	    String increaseViewersCompareVSFlushedDecompressedViewers = ""
		    + (expectedNewSizeOfComparisonViewer - initialSizeOfComparisonViewer)
		    + "/" + decompressingViewersSize + " flushed";

	    LOGGER.trace("Flushed {} decompressing Viewers '{}' leading current comparison from {}"
		    + " '{}' Viewers to {} '{}' Viewers (adding {})",
		    decompressingViewersSize, viewersHashDecompressing,
		    initialSizeOfComparisonViewer, viewersHashComparison,
		    expectedNewSizeOfComparisonViewer, viewersHashForComparison,
		    increaseViewersCompareVSFlushedDecompressedViewers);
	}
	// Emptied after the whole batch is processed, so each tracked viewer is handled exactly once
	// per flush.
	decompressingViewers.clear();

	String extraInfo = "";
	if (LOGGER.isTraceEnabled())
	{
	    if (viewersToCompare == null || viewersToCompare.isEmpty())
		extraInfo = "without Viewer";
	    else
	    {
		extraInfo = "with " + viewersToCompare.size() + " Viewers (";
		List<ImageSliceViewer> viewers = new ArrayList<>(viewersToCompare);
		String viewersHash = getViewersHashCodes(viewers);
		extraInfo += viewersHash + ")";
	    }
	}

	// Without a new linked viewer the comparison list is unchanged and no adaptation is queued.
	if (doWeNeedToAdaptCurrentSetup.get())
	{
	    String initializeID = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeID = "[ViewerDecompressionFinishedFlush, "
			+ extraInfo + " to compare, requests for adaptCurrentSetupResetIfNeeded @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
		LOGGER.trace(initializeID);
	    }

	    adaptCurrentSetupResetIfNeeded(viewersToCompare, initializeID);
	}
	else
	{
	    String initializeID = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeID = "[ViewerDecompressionFinishedFlush, with "
			+ extraInfo + " to compare, doesn't"
			+ " requests for adaptCurrentSetupResetIfNeeded @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";

		LOGGER.trace(initializeID);
	    }
	}
    }

    /**
     * Returns false as soon as one viewer is not decompressing; a group with no viewers yields
     * true because the loop never runs.
     */
    public boolean allViewersStillDecompressing(ComparisonViewerGroup group)
    {
	boolean allStillDecompressing = true;
	for (ImageSliceViewer v : group.getViewers())
	{
	    if (!decompressingViewers.contains(v))
	    {
		allStillDecompressing = false;
		break;
	    }
	}

	return allStillDecompressing;
    }

    /**
     * Starts tracking a loading viewer: parks it, and either registers it as a fusion viewer with
     * the shared fusion listener or registers a ComparisonManagerDecompressionListener for its
     * document id. A viewer already tracked is ignored. The document id is read for every viewer,
     * including fusion ones.
     */
    public synchronized void listenForDecompressionFinished(ImageSliceViewer viewer)
    {
	listWasEffectivelyAltered = decompressingViewers.add(viewer);

	if (listWasEffectivelyAltered)
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Adding decompressing Viewer #{}", viewer.hashCode());

	    pauseComparisonMode(viewer, true);

	    boolean isFusionViewer = false;
	    // A viewer without a study is not checked for fusion and gets the decompression listener.
	    if (viewer.getDicomStudy() != null && viewer.isFusionViewer())
	    {
		listWasEffectivelyAltered = fusionInProgressViewers.add(viewer);
		if (listWasEffectivelyAltered)
		{
		    if (LOGGER.isTraceEnabled())
			LOGGER.trace("Adding fusion Viewer #{}", viewer.hashCode());
		    isFusionViewer = true;
		}
	    }

	    Vector<String> docIds = new Vector<String>();
	    String docID = viewer
		    .getCurrentEm()
		    .getDmRef()
		    .getId();
	    docIds.addElement(docID);


	    if (isFusionViewer)
	    {
		viewer.getEventProducer().addEventListener(listenerForFusionFinished);
	    }
	    else
	    {
		// The listener is registered with EventGroupManager for the document id rather than on the
		// viewer.
		EventGroupManager.getInstance().addEventListener(new ComparisonManagerDecompressionListener(docIds));
	    }

	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Adding decompressing{} for document {}",
			(isFusionViewer ? " & fusion Listeners" : "Listener"), docID);
	}
	else
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER
			.trace(
				"Adding decompressing Viewer #{} discarded, already inside list",
				viewer.hashCode());

	}
    }

    /**
     * Handles a closed viewer. Closing the reference rebuilds the comparison from the remaining
     * compared viewers. Closing another viewer removes it from its group, realigns the group if it
     * was the base and others remain, drops an emptied group, and removes it from every set.
     */
    private synchronized void removeViewer(ImageSliceViewer viewer)
    {
	if (viewer == null) return;

	// Dropped so the listener bookkeeping does not keep the closed viewer.
	listeningViewers.remove(viewer);

	if (LOGGER.isTraceEnabled()) LOGGER.trace("Removed Viewer : #" + viewer.hashCode() + "\n" + ComparisonManager.this.toString());
	RegistrationManager registrationManager = RegistrationManager.getInstance();

	if (viewer == globalVolumeReference)
	{
	    // Copied before reset, because reset empties comparisonViewers.
	    Set<ImageSliceViewer> viewersToKeepInCompare = new HashSet<>(comparisonViewers);
	    viewersToKeepInCompare.remove(viewer);

	    removeViewerFromWhitelist(viewer, ", (globalVolumeReference) viewer closed");
	    removeViewerFromBlacklist(viewer, ", (globalVolumeReference) viewer closed");




	    reset();
	    String initializeID = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeID = "[RemoveViewer GlobalVolumeReference #" + viewer.hashCode() + " request @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
		LOGGER.trace(initializeID);
	    }
	    // reset cleared isInitialized, so this rebuild runs even though the former setup was
	    // initialized.
	    initialize(viewersToKeepInCompare, initializeID);

	}
	else
	{

	    String viewerFrameOfReference = getFrameOfReferenceUID(viewer);
	    ComparisonViewerGroup group = comparisonGroups.get(viewerFrameOfReference);
	    if (group != null)
	    {
		// The base check happens before removal, because removal changes the group's viewers.
		if (group.baseViewer == viewer)
		{
		    group.removeViewer(viewer);

		    if (group.getViewers().size() > 0)
		    {
			// The group's remaining viewers are realigned on bed position before the anatomical
			// re-alignment onto the reference.
			alignViewersOnBedPosition(group);


			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Viewer group " + viewerFrameOfReference + " has a new Base Viewer "
				    + group.getBaseViewer().hashCode());



			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Recomputing Anatomical Registration Algorithm because the base viewer of the group "
				    + viewerFrameOfReference + " was removed but the group is still valid with "
				    + group.getViewers().size() + " remaining viewer(s)");

			AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager.getInstance()
				.getElectedAnatomicalComparisonVersionWithManagedFailover(comparisonViewers);
			// Re-elected from the current comparison list, which still contains the closed viewer
			// at this point, since it is removed from that list only further down.
			alignGroupWithGlobalReferenceViewer(group, anatomicalComparisonVersion);
		    }
		    else
		    {
			if (LOGGER.isTraceEnabled())
			    LOGGER.trace(
				    "Not recomputing Anatomical Registration Algorithm because the base viewer of the group "
					    + viewerFrameOfReference + " was removed but it was the last remaining viewer");
		    }

		}
		else
		{
		    group.removeViewer(viewer);
		}

		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Viewer removed from group: #" + viewer.hashCode() + " -> " + viewer + "\n"
			    + ComparisonManager.this.toString());



		// A group that lost its last viewer is removed, so lookups by its Frame of Reference UID
		// return null.
		if (group.getViewers().size() == 0)
		{
		    comparisonGroups.remove(viewerFrameOfReference);
		    if (LOGGER.isTraceEnabled())
			LOGGER.trace("Comparison group {} was emptied, removing it", viewerFrameOfReference);
		}
	    }

	    removeViewerFromWhitelist(viewer, ", viewer closed");
	    removeViewerFromBlacklist(viewer, ", viewer closed");

	    // Modalities are unregistered only when the viewer was actually in the comparison list.
	    listWasEffectivelyAltered = removeViewerFromComparisonlist(viewer, ", viewer closed");

	    if (listWasEffectivelyAltered)
	    {
		registrationManager.removeModalities(viewer, comparisonViewers);
	    }

	    listWasEffectivelyAltered = decompressingViewers.remove(viewer);
	    if (listWasEffectivelyAltered)
		if (LOGGER.isTraceEnabled()) LOGGER.trace("Removing decompressing Viewer #{}, viewer closed", viewer.hashCode());

	    listWasEffectivelyAltered = fusionInProgressViewers.remove(viewer);
	    if (listWasEffectivelyAltered)
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Removing fusion (in progress) Viewer #{}, viewer closed",
			    viewer.hashCode());

	    listWasEffectivelyAltered = decompressingSas.remove(viewer);
	    if (listWasEffectivelyAltered)
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Removing decompressing SAS Viewer #{}, viewer closed",
			    viewer.hashCode());

	}

	cleanViewersListsFromDeletedViewers();
    }

    /**
     * Returns true only when the viewer was newly added; a null viewer returns false. It does not
     * touch the blacklist, so callers remove from it themselves when needed.
     */
    public boolean addViewerOnWhitelist(ImageSliceViewer viewer, String logMsg)
    {
	boolean result = false;
	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled()) LOGGER.trace("Whitelisting viewer discarded, object is null{}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request to add whitelisted Viewer #{}{}", viewer.hashCode(), logMsg);

	synchronized (whitelistedViewers)
	{
	    listWasEffectivelyAltered = whitelistedViewers.add(viewer);

	}
	if (listWasEffectivelyAltered)
	{
	    result = true;
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Adding whitelisted Viewer #{}{}", viewer.hashCode(), logMsg);
	}
	else if (LOGGER.isDebugEnabled())
	{
	    LOGGER.debug("Adding whitelisted Viewer #{} discarded, already inside list{}",
		    viewer.hashCode(), logMsg);
	}
	return result;
    }

    /**
     * Returns true only when the viewer was actually removed; null and absent viewers both yield
     * false.
     */
    public boolean removeViewerFromWhitelist(ImageSliceViewer viewer, String logMsg)
    {
	boolean result = false;
	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Request to remove whitelisted Viewer canceled, object is null{}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request to remove whitelisted Viewer #{}{}", viewer.hashCode(), logMsg);

	synchronized (whitelistedViewers)
	{
	    listWasEffectivelyAltered = whitelistedViewers.remove(viewer);
	}

	if (listWasEffectivelyAltered)
	{
	    result = true;
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Removing whitelisted Viewer #{}{}", viewer.hashCode(), logMsg);
	}
	else if (LOGGER.isDebugEnabled())
	{
	    LOGGER.debug("Removing whitelisted Viewer #{} discarded, already inside list{}",
		    viewer.hashCode(), logMsg);
	}

	return result;
    }

    /**
     * Same contract as the whitelist helper but for the comparison list; it does not register
     * modalities, which callers do when it returns true.
     */
    public boolean addViewerOnComparisonlist(ImageSliceViewer viewer, String logMsg)
    {
	boolean result = false;
	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding comparison Viewer discarded, object is null{}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request to add comparison Viewer #{}{}", viewer.hashCode(), logMsg);

	synchronized (comparisonViewers)
	{
	    listWasEffectivelyAltered = comparisonViewers.add(viewer);

	}
	if (listWasEffectivelyAltered)
	{
	    result = true;
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Adding comparison Viewer #{}{}", viewer.hashCode(), logMsg);
	}
	else if (LOGGER.isDebugEnabled())
	{
	    LOGGER.debug("Adding comparison Viewer #{} discarded, already inside list {}",
		    viewer.hashCode(), logMsg);
	}

	return result;
    }

    /**
     * Returns true only when the viewer was in the comparison list; callers use that to decide
     * whether to unregister its modalities.
     */
    public boolean removeViewerFromComparisonlist(ImageSliceViewer viewer, String logMsg)
    {
	boolean result = false;
	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Request to remove comparison Viewer canceled, object is null{}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request to remove comparison Viewer #{}{}", viewer.hashCode(), logMsg);

	synchronized (comparisonViewers)
	{
	    listWasEffectivelyAltered = comparisonViewers.remove(viewer);
	}

	if (listWasEffectivelyAltered)
	{
	    result = true;
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Removing comparison Viewer #{}{}", viewer.hashCode(), logMsg);
	}
	else if (LOGGER.isDebugEnabled())
	{
	    LOGGER
		    .debug("Removing comparison Viewer #{} discarded, already inside list{}",
			    viewer.hashCode(), logMsg);
	}
	return result;
    }

    /**
     * Blacklists with restart enabled, so blacklisting the reference or a group base can trigger
     * realignment.
     */
    public boolean addViewerOnBlacklist(ImageSliceViewer viewer, String logMsg)
    {
	return addViewerOnBlacklist(viewer, true, logMsg);
    }

    /**
     * Moves a viewer to the blacklist. It first removes it from the whitelist and comparison list,
     * so modalities are unregistered against the updated list, and restores the default
     * registration once the list is empty. A newly blacklisted reference, with restart and
     * automatic comparison, rebuilds everything; any other viewer leaves its group, and a removed
     * base with restart realigns what remains.
     */
    public boolean addViewerOnBlacklist(ImageSliceViewer viewer, boolean restartComparisonIfNeeded, String logMsg)
    {
	boolean result = false;

	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled()) LOGGER.trace("Blacklisting viewer discarded, object is null {}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request for blacklisting viewer #{} {} {}", viewer.hashCode(),
		    restartComparisonIfNeeded ? "" : "Bypassing potential comparison restart", logMsg);

	removeViewerFromWhitelist(viewer, ", joining blacklisted");
	listWasEffectivelyAltered = removeViewerFromComparisonlist(viewer, ", joining blacklisted");

	if (listWasEffectivelyAltered) RegistrationManager.getInstance().removeModalities(viewer, comparisonViewers);

	// The default registration is restored only when the comparison list became empty after
	// initialization.
	if (comparisonViewers.isEmpty() && isInitialized)
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace("Removed last comparison Viewer, restored the default Registration algorithm{}", logMsg);
	    RegistrationManager.getInstance().reset(new HashSet<ImageSliceViewer>());
	}

	listWasEffectivelyAltered = blacklistedViewers.add(viewer);
	if (listWasEffectivelyAltered)
	{
	    result = true;
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Adding blacklisted Viewer #{}{}", viewer.hashCode(), logMsg);
	}
	else if (LOGGER.isDebugEnabled())
	{
	    LOGGER.debug("Adding blacklisted Viewer #{} discarded, already inside list{}",
		    viewer.hashCode(), logMsg);
	}

	// Cleared on every call, even when the viewer was already blacklisted, which ends any parking
	// or progress display.
	viewer.setInfoLine("");
	viewer.setIndeterminateProgressState(false);

	if (listWasEffectivelyAltered)
	{

	    // Counts as automatic when the viewer is in ANATOMY or BED_POSITION mode or the manager is
	    // initialized.
	    boolean isInAutomaticComparison = viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY
		    || viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_BED_POSITION
		    || ComparisonManager.getInstance().isComparisonOngoing();

	    if (restartComparisonIfNeeded && viewer == this.globalVolumeReference && isInAutomaticComparison)
	    {
		// Copied before reset, which empties the comparison list; RegistrationManager is reset
		// with the same remaining set.
		Set<ImageSliceViewer> viewersToKeepInCompare = new HashSet<>(comparisonViewers);
		viewersToKeepInCompare.remove(viewer);

		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("Blacklisting GlobalVolumeReference Viewer #{} -> Recomputing comparison with #{} viewers {}",
			    viewer.hashCode(), viewersToKeepInCompare.size(), logMsg);
		reset();
		RegistrationManager.getInstance().reset(viewersToKeepInCompare);
		String initializeID = "";
		if (LOGGER.isTraceEnabled())
		{
		    initializeID = "[AddViewerOnBlacklist request @"
			    + DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
		    LOGGER.trace(initializeID);
		}

		initialize(viewersToKeepInCompare, initializeID);
	    }
	    else
	    {

		String viewerFrameOfReference = getFrameOfReferenceUID(viewer);
		ComparisonViewerGroup group = comparisonGroups.get(viewerFrameOfReference);


		if (group != null)
		{
		    if (restartComparisonIfNeeded && (group.baseViewer == viewer) && isInAutomaticComparison)
		    {

			group.removeViewer(viewer);


			List<ImageSliceViewer> groupViewers = group.getViewers();

			if (groupViewers != null && groupViewers.size() > 0)
			{
			    groupViewers.forEach(v -> {
				// Remaining viewers drop their registration transformation first, because the bed
				// alignment that follows starts from a different base.
				v.resetRegistrationTransformation();
			    });

			    alignViewersOnBedPosition(group);


			    if (LOGGER.isDebugEnabled())
				LOGGER.debug("Recomputing Anatomical Registration Algorithm because the base viewer of the group {} was removed but the group is still valid with {} remaining viewer(s) {}",
					viewerFrameOfReference, groupViewers.size(), logMsg);

				// A viewer that is itself in FREE mode skips the anatomical re-alignment of its
				// group.
				if (viewer.getComparisonMode() != ImageSliceViewer.COMPARISON_FREE)
				{

				AnatomicalComparisonVersion anatomicalComparisonVersion =
					RegistrationManager.getInstance()
					.getElectedAnatomicalComparisonVersionWithManagedFailover(comparisonViewers);
				alignGroupWithGlobalReferenceViewer(group, anatomicalComparisonVersion);
				}
			}
			else if (LOGGER.isTraceEnabled())
			{
			    LOGGER
				    .trace("Not recomputing Anatomical Registration Algorithm because the base viewer of the group {} was removed but it was the last remaining viewer{}",
					    viewerFrameOfReference, logMsg);
			}

		    }
		    else
		    {
			group.removeViewer(viewer);


			if (LOGGER.isDebugEnabled())
			{
			    LOGGER
				    .debug("Removing Viewer #{} from comparison group {}, joining blacklisted",
					    viewer.hashCode(), viewerFrameOfReference);

			    if (restartComparisonIfNeeded && LOGGER.isTraceEnabled())
				LOGGER
					.trace("Not recomputing Anatomical Registration Algorithm because viewer #{} of the group {} was removed but it was not the BASE",
						viewer.hashCode(), viewerFrameOfReference);
			}
		    }

		    // The blacklisted viewer loses its registration transformation whatever branch ran
		    // above.
		    viewer.resetRegistrationTransformation();


		    if (group.getViewers().size() == 0)
		    {
			comparisonGroups.remove(viewerFrameOfReference);
			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Comparison group {} was emptied, removing it {}",
				    viewerFrameOfReference, logMsg);
		    }

		    if (LOGGER.isDebugEnabled())
			LOGGER.debug("Viewer removed from group: #{} -> {}\n{}", viewer.hashCode(), viewer, this);
		}
	    }

	}

	return result;
    }

    /**
     * Not forced, so the blacklist, volumic and V2 checks apply.
     */
    public boolean removeViewerFromBlacklist(ImageSliceViewer viewer, String logMsg)
    {
	return removeViewerFromBlacklist(viewer, false, logMsg);
    }

    /**
     * Takes a viewer off the blacklist unless a check fails, in this order: in the blacklist,
     * volumic, compatible with V2 when V2 is elected. The first failure fixes the message, so a
     * non-volumic viewer not on the blacklist reports "not in blacklist". Forced removal skips the
     * checks and returns true for any non-null viewer. The viewer is not whitelisted here.
     */
    public boolean removeViewerFromBlacklist(ImageSliceViewer viewer, boolean forced, String logMsg)
    {
	boolean result = true;
	String errorMsg = "";
	if (viewer == null)
	{
	    if (LOGGER.isTraceEnabled()) LOGGER.trace("Request to remove blacklisted viewer canceled, object is null{}", logMsg);
	    return false;
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Request for not blacklisting viewer #{}{}", viewer.hashCode(), logMsg);

	if (!forced)
	{
	    if (result && !blacklistedViewers.contains(viewer))
	    {
		result = false;
		errorMsg = "not in blacklist";
	    }

	    if (result && (viewer.getDicomStudy() == null || !viewer.getDicomStudy().isVolumicStudy()))
	    {
		result = false;
		errorMsg = "not volumic (min 8 slices)";
	    }

	    if (result)
	    {
		RegistrationManager registrationManager = RegistrationManager.getInstance();
		boolean isAlgorithmV2 = registrationManager.getAnatomicalComparisonVersion() == AnatomicalComparisonVersion.V2;
		boolean isModalitiesFriendlyToAlgoV2 = registrationManager.isModalitiesFriendlyToAlgoV2(viewer);

		if (isAlgorithmV2 && !isModalitiesFriendlyToAlgoV2)
		{
		    result = false;
		    errorMsg = "not compatible with Registration Algorithm V2";
		}

	    }
	}

	// Removal happens only after all checks passed, or right away when forced.
	if (result) blacklistedViewers.remove(viewer);

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Removing blacklisted viewer #{} {} {}", viewer.hashCode(),
		    result ? "" : "discarded, " + errorMsg, logMsg);

	return result;
    }

    /**
     * Blacklists every open image viewer with restart disabled, so blacklisting the reference does
     * not start a rebuild, then resets once at the end.
     */
    public void setAllViewersToBlackListAndReset()
    {
	List<ImageSliceViewer> viewerToBlackList = ViewerManager.getImageSliceViewerList();

	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Set all (#{}) viewers to black-list and reset !", viewerToBlackList.size());

	final List<ImageSliceViewer> list = Collections.synchronizedList(viewerToBlackList);
	AtomicInteger nbJoinedBlackList = new AtomicInteger();
	synchronized (list)
	{
	    list.forEach(v -> {
		removeViewerFromWhitelist(v, ", joining blacklisted");
		listWasEffectivelyAltered = addViewerOnBlacklist(v, false, ", all to comparison FREE/close all");
		// The counter feeds only the trace message, so it is incremented only when trace is
		// enabled.
		if (listWasEffectivelyAltered)
		    if (LOGGER.isTraceEnabled())
			nbJoinedBlackList.getAndIncrement();
	    });
	}

	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Set effectively #{} viewers to black-list and reset !\n{}",
		    nbJoinedBlackList.get(), this);

	reset();

    }

    /**
     * Makes every open volumic viewer eligible again: forced removal from the blacklist returns
     * true for each, so each is whitelisted, while non-volumic viewers are blacklisted. The
     * cleanup is queued and reset then empties groups and comparison list.
     */
    public void setAllViewersToWhiteListAndReset()
    {
	List<ImageSliceViewer> viewerToWhiteList = ViewerManager.getImageSliceViewerList();

	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Set all (#{}) viewers to white-list and reset !",
		    viewerToWhiteList.size());

	final List<ImageSliceViewer> list = Collections.synchronizedList(viewerToWhiteList);
	AtomicInteger nbJoinedWhiteList = new AtomicInteger();
	synchronized (list)
	{
	    list.forEach(v -> {
		if (v.getDicomStudy() == null || !v.getDicomStudy().isVolumicStudy())
		{
		    addViewerOnBlacklist(v,
			    ", comparison deactivated but not volumic  (min 8 slices)");
		}
		else
		{
		    listWasEffectivelyAltered =
			    removeViewerFromBlacklist(v, true, ", comparison deactivated joining whitelisted");

		    if (listWasEffectivelyAltered)
		    {
			listWasEffectivelyAltered = addViewerOnWhitelist(v, " comparison deactivated");
			if (listWasEffectivelyAltered)
			    if (LOGGER.isTraceEnabled())
				if (LOGGER.isTraceEnabled()) nbJoinedWhiteList.getAndIncrement();
		    }
		}
	    });
	}

	if (LOGGER.isTraceEnabled())
	    LOGGER
		    .trace("Set effectively (#{}) viewers to white-list and reset ! \n"
			    + this.toString(),
			    nbJoinedWhiteList.get());
	cleanViewersListsFromDeletedViewers();
	reset();
    }


    /**
     * Joins hash codes as "#h1, #h2" in list order, without navigation stamps.
     */
    public String getViewersHashCodes(List<ImageSliceViewer> viewers)
    {
	return getViewersHashCodes(viewers, false);
    }

    /**
     * With stamps, each entry gets " USER@date" when a user navigation date is set, otherwise "
     * AUTO@date" when a navigation date is set, otherwise " NONE"; -1 means unset. The separator
     * sits in an AtomicReference so the lambda can change it after the first entry.
     */
    private String getViewersHashCodes(List<ImageSliceViewer> viewers, boolean withActivatedTimeStamp)
    {
	AtomicReference<String> separator = new AtomicReference<String>("");
	StringBuffer viewersList = new StringBuffer();
	viewers.forEach(imageSliceViewer -> {
	    String timeStamp = "";
	    if (withActivatedTimeStamp)
	    {
		long timestampUserNavigated = imageSliceViewer.getLastUserNavigationDate();
		long timestampViewerNavigated = imageSliceViewer.getLastNavigationDate();
		if (timestampUserNavigated != -1)
		    timeStamp = " USER@" + imageSliceViewer.getLastUserNavigationDateReadable();
		else if (timestampViewerNavigated != -1)
		    timeStamp = " AUTO@" + imageSliceViewer.getLastNavigationDateReadable();
		else
		    timeStamp = " NONE";
	    }
	    viewersList.append(separator.get()).append("#").append(imageSliceViewer.hashCode())
		    .append(timeStamp);
	    separator.set(", ");
	});
	return viewersList.toString();
    }

    /**
     * Aligns a group's viewers on bed position with ComparisonStrategyBedPosition. Focus points of
     * the last active viewers are backed up before and restored after, so the displayed position
     * survives the realignment; a SynchroEvent is then fired on each group viewer. Groups with
     * fewer than two viewers are left unchanged.
     */
    private void alignViewersOnBedPosition(ComparisonViewerGroup group)
    {
	String fRUID = group.getFrameOfReferenceUID();
	List<ImageSliceViewer> viewersInGroup = group.getViewers();
	if (viewersInGroup.size() < 2)
	{
	    if (LOGGER.isTraceEnabled())
		LOGGER.trace(
			"Aligning comparison group {} on BED Position discarded: 2 viewers minimum are expected",
			fRUID);
	    return;
	}
	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Aligning comparison group {} (#{} viewers) on BED Position",
		    fRUID, viewersInGroup.size());

	// Group viewers are passed as inclusions, yet getLastActiveViewerList still requires each
	// viewer to sit in its Frame of Reference group.
	List<ImageSliceViewer> activeViewers = getLastActiveViewerList(new HashSet<>(), new HashSet<>(group.getViewers()));
	Map<ImageSliceViewer, PatientPosition3D> backupFocusPoint = backupCurrentPosition(activeViewers,
		"AlignViewersOnBedPosition for group " + fRUID);

	ComparisonStrategyBedPosition compStrategy = new ComparisonStrategyBedPosition(group);

	// The strategy is stored on the group before it runs, so the group keeps it for later
	// reapplication.
	group.setComparisonBedPositionStrategy(compStrategy);

	compStrategy.compare();

	restoreCurrentPosition(backupFocusPoint, "AlignViewersOnBedPosition for group " + fRUID);

	final List<ImageSliceViewer> list = Collections.synchronizedList(group.getViewers());
	synchronized (list)
	{
	    list.forEach(imageSliceViewer -> {
		imageSliceViewer.getEventProducer()
			.fireEvent(new SynchroEvent(imageSliceViewer, false));
	    });
	}


    }

    /**
     * Elects the global reference among the groups' base viewers that have a comparison study
     * within fusion. CT candidates win, else MR, else all of them; a 3D candidate is taken when
     * its volume exceeds 90 percent of the largest one, otherwise the largest volume wins.
     * Example: largest 1000 and largest 3D 950 selects the 3D viewer, since 950 is above 900; a 3D
     * volume of 850 loses.
     */
    private void selectGlobalFrameOfReference(String initializeRequestTracer)
    {
	String initializeIDChain = "";
	if (LOGGER.isTraceEnabled())
	{
	    initializeIDChain = "[selectGlobalFrameOfReference @{}"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", with #" + comparisonGroups.size()
		    + " groups to compare" + ", origin "
		    + initializeRequestTracer + "]";
	    LOGGER.trace(initializeIDChain);
	}

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("ComparisonManager:: Determining a Global Frame Of Reference. {}",
		    LOGGER.isTraceEnabled() ? initializeIDChain : "");

	// The reference is set once per setup; a second call before reset logs an error and keeps the
	// current one.
	if (!globalFrameOfReferenceUID.equals(""))
	{
	    LOGGER
		    .error("ComparisonManager::selectGlobalFrameOfReference : trying to change globalFrameOfReference, not supported ! {}",
			    LOGGER.isTraceEnabled() ? initializeIDChain : "");
	    return;
	}

	List<ImageSliceViewer> candidateViewers = new ArrayList<>();
	for (Map.Entry<String, ComparisonViewerGroup> entry : comparisonGroups.entrySet())
	{

	    ComparisonViewerGroup group = entry.getValue();
	    if (group != null)
	    {
		ImageSliceViewer isv = group.getBaseViewer();
		if (isv != null && isv.getComparisonDisplayedStudyWithinFusion() != null)
		    candidateViewers.add(isv);
	    }
	}

	// Prefer CT base viewers, then MR, before picking the largest volume
	List<ImageSliceViewer> CTViewers = candidateViewers
		.stream()
		.filter(v -> "CT".equals(v.getDicomStudy().getModality()))
		.collect(Collectors.toList());

	if (CTViewers.size() > 0) candidateViewers = CTViewers;
	else
	{
	    List<ImageSliceViewer> MRViewers = candidateViewers
		    .stream()
		    .filter(v -> "MR".equals(v.getDicomStudy().getModality()))
		    .collect(Collectors.toList());

	    if (MRViewers.size() > 0) candidateViewers = MRViewers;
	}

	Optional<ImageSliceViewer> oneWithLargestROI = candidateViewers
		.stream()
		.max(Comparator.comparing(v -> v.getDicomStudy().getVolumeSize()));


	List<ImageSliceViewer> the3DViewers = candidateViewers
		.stream().filter(v -> "3D".equals(v.getViewerType()))
		.collect(Collectors.toList());

	Optional<ImageSliceViewer> one3DLargestROI = the3DViewers.stream()
		.max(Comparator.comparing(v -> v.getDicomStudy().getVolumeSize()));
	// Clears the reference flag on viewers before the new reference is marked with
	// setRegistrationReference.
	ViewerManager.resetReferenceViewerFlag();
	final String finalInitializeIDChain = initializeIDChain;

	one3DLargestROI.ifPresent(v -> {

	    // The largest-volume Optional is present whenever a 3D candidate exists, because the 3D
	    // list is drawn from the same candidates.
	    if (v.getDicomStudy().getVolumeSize() > oneWithLargestROI.get().getDicomStudy().getVolumeSize() * 0.9)
	    {
		v.setRegistrationReference(true);
		globalVolumeReference = v;
		globalFrameOfReferenceUID = getFrameOfReferenceUID(globalVolumeReference);

		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("One3DLargestROI promoted [{} -> {}] as globalVolumeReference with GlobalFrameOfReferenceUID {}",
			    globalVolumeReference.hashCode(), globalVolumeReference, globalFrameOfReferenceUID);
	    }
	});

	// The largest-volume rule applies only when no 3D candidate was promoted.
	if (globalVolumeReference == null)
	{
	    oneWithLargestROI.ifPresent(v -> {
		v.setRegistrationReference(true);
		globalVolumeReference = v;
		globalFrameOfReferenceUID = getFrameOfReferenceUID(globalVolumeReference);

		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("OneWithLargestROI promoted [{} -> {}] as globalVolumeReference with GlobalFrameOfReferenceUID {}",
			    globalVolumeReference.hashCode(), globalVolumeReference, globalFrameOfReferenceUID);

	    });
	}

	// An empty result means no group base qualified as candidate; the error is logged and the UID
	// stays empty.
	if (globalFrameOfReferenceUID.equals(""))
	{

	    LOGGER.error("ComparisonManager::selectGlobalFrameOfReference : Unable to determine a Global Frame Of Reference ! {}",
		    LOGGER.isTraceEnabled() ? finalInitializeIDChain : "");
	}


	// Every candidate, promoted or not, fires a SynchroEvent.
	candidateViewers.forEach(imageSliceViewer -> {
	    imageSliceViewer.getEventProducer()
		    .fireEvent(new SynchroEvent(imageSliceViewer, false));
	});


    }

    /**
     * Aligns one group onto the global reference. It returns while not initialized or when the
     * group's base is the reference. Progress is shown on both viewers through the AWT thread, the
     * algorithm runs on the calling thread, and failure moves the model viewer to TAD_ALL_SLICES.
     * V2 runs V2; EXTERNAL runs V3 for two 3D viewers or when the config property is true,
     * otherwise V2. Any other version leaves the result false.
     */
    private void alignGroupWithGlobalReferenceViewer(final ComparisonViewerGroup group, AnatomicalComparisonVersion anatomicalComparisonVersion)
    {

	if (!isInitialized)
	{
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Can't align group with GlobalReferenceViewer until initialization is done");

	    return;
	}

	final ImageSliceViewer referenceViewer = globalVolumeReference;
	final ImageSliceViewer modelViewer = group.getBaseViewer();
	if (referenceViewer != null && modelViewer != null && referenceViewer == modelViewer) return;

	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Aligning comparison group " + group.getFrameOfReferenceUID()
		    + " with Global Reference Viewer " + this.globalFrameOfReferenceUID);

	LorratecSwingUtilities.executeInAwtThread(() -> {
	    if (referenceViewer != null)
	    {
		referenceViewer.setInfoLine(Language.translate("Computing anatomical comparison") + "...");
		referenceViewer.setIndeterminateProgressState(true);
	    } else LOGGER
		    .error("alignGroupWithGlobalReferenceViewer: can't align group ({}) if reference viewer is null",
			    group.getFrameOfReferenceUID());
	    if (modelViewer != null)
	    {
		modelViewer.setInfoLine(Language.translate("Computing anatomical comparison") + "...");
		modelViewer.setIndeterminateProgressState(true);
	    } else LOGGER.error("alignGroupWithGlobalReferenceViewer: can't align group ({}) if model viewer is null",
		    group.getFrameOfReferenceUID());
	});


	boolean result = false;

	if (anatomicalComparisonVersion == AnatomicalComparisonVersion.V2)
	    result = anatomicalCompV2(referenceViewer, modelViewer);
	else if (anatomicalComparisonVersion == AnatomicalComparisonVersion.EXTERNAL)
	{
	    boolean useAnatomicV3For2DViewer = false;

	    // The property defaults to true, so without configuration 2D viewers also use V3 under
	    // EXTERNAL.
	    if (thisLorratecApplication.getBooleanProperty("comparison.2dviewer.external.enable", true))
	    {
		useAnatomicV3For2DViewer = true;
		LOGGER.debug("ComparisonManager uses AnatomicV3 (FEI) for 2D Viewers ! (by config option)");
	    } else LOGGER.debug("ComparisonManager uses AnatomicV2 for 2D Viewers ! (by config option)");

	    if ("3D".equals(referenceViewer.getViewerType()) &&
		    "3D".equals(modelViewer.getViewerType()))

		result = anatomicalCompV3(referenceViewer, modelViewer);
	    else if (useAnatomicV3For2DViewer) result = anatomicalCompV3(referenceViewer, modelViewer);
	    else result = anatomicalCompV2(referenceViewer, modelViewer);

	}


	if (!result)
	{
	    LOGGER
		    .error("Anatomical comparison failed for (Reference Viewer #{}, ModelViewer #{}). Operation cancelled. Moving ModelViewer to blacklist",
			    referenceViewer.hashCode(), modelViewer.hashCode());
	    modelViewer.setApplicationDomain(ImageSliceViewer.TAD_ALL_SLICES);
	}

	LorratecSwingUtilities.executeInAwtThread(() -> {
	    if (referenceViewer != null)
	    {
		referenceViewer.setInfoLine("");
		referenceViewer.setIndeterminateProgressState(false);
	    }
	    if (modelViewer != null)
	    {
		modelViewer.setInfoLine("");
		modelViewer.setIndeterminateProgressState(false);
	    }

	});
    }

    /**
     * Runs ComparisonStrategyAnatomicV2 between the reference and model groups found by their
     * Frame of Reference UIDs and stores it on the model group. Focus points of the last active
     * viewers are backed up before and restored after. Returns false unless the strategy reports
     * success.
     */
    private boolean anatomicalCompV2(ImageSliceViewer referenceViewer, ImageSliceViewer modelViewer)
    {
	boolean result = false;
	if (referenceViewer == null && modelViewer == null)
	{
	    LOGGER
		    .error("Null Reference Viewer {} ; NulModel Viewer {}", referenceViewer == null,
			    modelViewer == null);
	    return false;
	}

	String modelGroupFOR = getFrameOfReferenceUID(modelViewer);
	String referenceGroupFOR = getFrameOfReferenceUID(referenceViewer);

	if (modelGroupFOR != "" && referenceGroupFOR != "")
	{
	    List<ImageSliceViewer> activeViewers = getLastActiveViewerList(new HashSet<>(), new HashSet<>());
	    Map<ImageSliceViewer, PatientPosition3D> backupFocusPoint = backupCurrentPosition(activeViewers,
		    "AnatomicalCompV2 for group " + modelGroupFOR);

	    ComparisonViewerGroup modelGroup = comparisonGroups.get(modelGroupFOR);
	    ComparisonViewerGroup referenceGroup = comparisonGroups.get(referenceGroupFOR);
	    ComparisonStrategyAnatomicV2 compStrategy = new ComparisonStrategyAnatomicV2(referenceGroup, modelGroup);
	    modelGroup.setComparisonStrategy(compStrategy);

	    result = compStrategy.compare();

	    restoreCurrentPosition(backupFocusPoint, "AnatomicalCompV2 for group " + modelGroupFOR);
	}
	return result;
    }

    /**
     * Same as the V2 path but with ComparisonStrategyAnatomicV3 limited by RegistrationManager's
     * maximum valid rotation angles, and without backing up or restoring focus points.
     */
    private boolean anatomicalCompV3(ImageSliceViewer referenceViewer, ImageSliceViewer modelViewer)
    {
	boolean result = false;
	if (referenceViewer == null && modelViewer == null)
	{
	    LOGGER
		    .error("Null Reference Viewer {} ; NulModel Viewer {}", referenceViewer == null,
			    modelViewer == null);
	    return false;
	}

	String modelGroupFOR = getFrameOfReferenceUID(modelViewer);
	String referenceGroupFOR = getFrameOfReferenceUID(referenceViewer);

	if (modelGroupFOR != "" && referenceGroupFOR != "")
	{

	    ComparisonViewerGroup modelGroup = comparisonGroups.get(modelGroupFOR);
	    ComparisonViewerGroup referenceGroup = comparisonGroups.get(referenceGroupFOR);
	    ComparisonStrategyAnatomicV3 compStrategy = new ComparisonStrategyAnatomicV3(referenceGroup, modelGroup);

	    RegistrationManager registrationManager = RegistrationManager.getInstance();
	    double[] maxValidRotations = registrationManager.getMaximumRotationsForAlgorithmV3();

	    compStrategy.setMaxValidAngleRotations(maxValidRotations);
	    modelGroup.setComparisonStrategy(compStrategy);

	    result = compStrategy.compare();
	}
	return result;
    }

    /**
     * Stores the matrix on the model group, keyed by the reference frame; a model frame without a
     * group is ignored.
     */
    public void registerTransformation(String referenceFrame, String modelFrame, Matrix transformation)
    {
	ComparisonViewerGroup group = comparisonGroups.get(modelFrame);
	if (group != null)
	{
	    group.registerTransformation(referenceFrame, transformation);
	}
    }

    /**
     * Finds a transformation from originalFrame to destinationFrame. It first uses the matrix held
     * by the destination group for the original, else inverts the original group's matrix for the
     * destination. With recursive set, it chains through another group K: transfo1 maps K to the
     * destination and transfo2 maps the original to K, so for A to C through B the product is (B
     * to C) times (A to B). Inner calls are not recursive, so chains have at most two hops.
     */
    public PatientAxes getTransformation(String originalFrame, String destinationFrame, boolean recursive)
    {
	PatientAxes transformationAxes = null;

	if (!originalFrame.contentEquals(destinationFrame))
	{
	    Matrix transformation = null;
	    ComparisonViewerGroup destGroup = comparisonGroups.get(destinationFrame);
	    if (destGroup != null)
	    {
		transformation = destGroup.getTransformation(originalFrame);
	    }

	    if (transformation == null)
	    {
		ComparisonViewerGroup origGroup = comparisonGroups.get(originalFrame);
		if (origGroup != null) transformation = origGroup.getTransformation(destinationFrame);
		if (transformation != null)
		{

		    // Only the reverse direction is stored, so its inverse gives the requested direction.
		    transformationAxes = new PatientAxes(transformation.inverse().getArrayCopy());

		}
	    }
	    else
	    {

		transformationAxes = new PatientAxes(transformation.getArrayCopy());
	    }
	}

	// Fall back to chaining through an intermediate group
	if (recursive && transformationAxes == null)
	{

	    boolean found = false;
	    Iterator<Map.Entry<String, ComparisonViewerGroup>> it = comparisonGroups.entrySet()
		    .iterator();

	    Matrix transfo1;
	    Matrix transfo2;
	    while (!found && it.hasNext())
	    {
		Map.Entry<String, ComparisonViewerGroup> entry = it.next();
		if (!entry.getKey().contentEquals(destinationFrame) && !entry.getKey().contentEquals(originalFrame))
		{
		    transfo1 = getTransformation(entry.getKey(), destinationFrame, false);
		    if (transfo1 != null)
		    {
			transfo2 = getTransformation(originalFrame, entry.getKey(), false);
			if (transfo2 != null)
			{
			    transformationAxes = new PatientAxes(transfo1.times(transfo2).getArrayCopy());
			    found = true;
			}
		    }
		}
	    }
	}

	return transformationAxes;
    }

    /**
     * Returns the same position object when both frames match, otherwise a new position obtained
     * by multiplying the transformation by the original and reading the first three rows of the
     * result's first column. Returns null when no direct or two-hop transformation exists.
     */
    public PatientPosition3D convertPatientPosition(PatientPosition3D originalPosition, String originalFrame, String destinationFrame)
    {
	PatientPosition3D result = null;

	PatientAxes transformationAxes = null;

	if (originalFrame.contentEquals(destinationFrame))
	{
	    result = originalPosition;
	}
	else
	{
	    transformationAxes = getTransformation(originalFrame, destinationFrame, true);
	}

	if (transformationAxes != null)
	{
	    result = new PatientPosition3D(0, 0, 0);
	    Matrix posDefF = transformationAxes.times(originalPosition);



	    result.setX(posDefF.getElement(0, 0));
	    result.setY(posDefF.getElement(1, 0));
	    result.setZ(posDefF.getElement(2, 0));


	}

	return result;
    }







    /**
     * Reads the UID from the first displayed image and trims it; returns an empty string for a
     * null viewer, a viewer without displayed study, or one without images.
     */
    public String getFrameOfReferenceUID(ImageSliceViewer viewer)
    {
	String imageFrameOfReferenceUID = "";
	if (viewer != null && viewer.getCurrentDisplayedStudy() != null)
	{
	    List<dicomImage> images = viewer != null ? viewer.getDicomImages() : null;
	    if (images != null && images.size() > 0)
	    {
		// DICOM tag (0020,0052) Frame of Reference UID
		imageFrameOfReferenceUID = images.get(0).dh.getTLV(2097234).getValueAsString().trim();
	    }
	}
	return imageFrameOfReferenceUID;
    }

    public String getGlobalFrameOfReferenceUID()
    {
	return globalFrameOfReferenceUID;
    }




    /**
     * Queues an adaptation limited to the request, and when it fails resets and queues a fresh
     * initialization, so unlike initializeComparison this path always ends with a rebuild attempt.
     */
    private void adaptCurrentSetupResetIfNeeded(Set<ImageSliceViewer> viewersToCompare, String adaptCurrentSetupResetIfNeededRequestTracer)
    {
	String initializeIDChain = "";
	if (LOGGER.isTraceEnabled())
	{
	    initializeIDChain = "[AdaptCurrentSetupResetIfNeeded request @"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + ", origin "
		    + adaptCurrentSetupResetIfNeededRequestTracer + "]";
	    LOGGER.trace(initializeIDChain);
	}

	final String initializeRequestTracer = initializeIDChain;
	comparisonExecution = comparisonExecutorService.submit(() -> {

	    String initializeIDChain2 = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeIDChain2 = "[Adapting Current Setup @" + DebugTools.getTimeStamp(System.currentTimeMillis())
			+ " (ResetIfNeeded) with "
			+ viewersToCompare.size() + " viewers. ExecutionFlow: "
			+ initializeRequestTracer + "]";
		LOGGER.trace(initializeIDChain2);
	    }

	    boolean adapted = adaptCurrentSetup(viewersToCompare, true, initializeIDChain2);

	    if (!adapted)
	    {
		reset();
		initialize(viewersToCompare, initializeIDChain2);
	    }

	});
    }

    /**
     * Equal sizes and every compared viewer present in the request imply the two sets are equal.
     * Example: comparison {A, B} and request {A, C} have equal size but B is missing, so the
     * result is false.
     */
    private boolean isSimilarToComparisonList(Set<ImageSliceViewer> viewersToCompare)
    {
	boolean identical = true;
	if (viewersToCompare.size() != comparisonViewers.size()) identical = false;
	else
	{
	    Set<ImageSliceViewer> difference = comparisonViewers.stream().filter(v -> !viewersToCompare.contains(v)).collect(Collectors.toSet());

	    identical = difference.isEmpty();
	}

	return identical;
    }

    /**
     * Updates the setup incrementally and returns false only when there is no reference viewer or
     * an error occurs, so callers can reset. An unchanged request returns true immediately.
     * Requested viewers that are whitelisted, not blacklisted and not yet compared join the
     * comparison list and their groups; new groups are initialized and aligned, and grown groups
     * are refreshed.
     */
    private boolean adaptCurrentSetup(Set<ImageSliceViewer> viewersToCompare, boolean onlyWithViewerAlreadyInComparison,
			String adaptCurrentSetupRequestTracer)
    {
	String initializeIDChain = "";

	if (LOGGER.isTraceEnabled() || LOGGER.isDebugEnabled())
	{
	    String extraInfo = "";
	    if (viewersToCompare == null || viewersToCompare.isEmpty())
		extraInfo = "without Viewer";
	    else
	    {
		extraInfo = "with " + viewersToCompare.size() + " Viewers (";
		List<ImageSliceViewer> viewers = new ArrayList<>(viewersToCompare);
		String viewersHash = getViewersHashCodes(viewers);
		extraInfo += viewersHash + ")";
	    }

	    if (LOGGER.isTraceEnabled())
	    {

		initializeIDChain = "[AdaptCurrentSetup request @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis()) + ", "
			+ extraInfo + " to compare, origin "
			+ adaptCurrentSetupRequestTracer + "]";
		LOGGER.trace(initializeIDChain);
	    } else LOGGER.debug("AdaptCurrentSetup request, {} to compare", extraInfo);

	}

	boolean setupAdapted = true;

	if (isSimilarToComparisonList(viewersToCompare))
	{
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("ComparisonManager adapting current setup discarded no change identified (requested viewer list to compare is similar to the current comparison list): {}",
			initializeIDChain);
	}
	else
	{
	    long startTime = System.currentTimeMillis();
	    if (PERF_LOGGER.isDebugEnabled()) PERF_LOGGER
		    .debug("ComparisonManager start adapting current setup : {}", initializeIDChain);

	    cleanViewersListsFromDeletedViewers();
	    // Captured before newcomers join, so the position backup reflects viewers that were
	    // already grouped.
	    List<ImageSliceViewer> activeViewers = getLastActiveViewerList(new HashSet<>(), new HashSet<>());

	    // When not limited to viewers already in comparison, volumic blacklisted viewers are
	    // whitelisted and then removed from the blacklist by the removeAll below.
	    if (!onlyWithViewerAlreadyInComparison)
	    {
		Set<ImageSliceViewer> set = Collections.synchronizedSet(blacklistedViewers);
		synchronized (set)
		{
		    set.forEach(v -> {
			if (v.getDicomStudy() != null && v.getDicomStudy().isVolumicStudy())
			{
			    addViewerOnWhitelist(v, ", to leave black-list");
			}
		    });
		}
		listWasEffectivelyAltered = blacklistedViewers.removeAll(whitelistedViewers);
		if (LOGGER.isTraceEnabled())
		    if (listWasEffectivelyAltered)
		    {
			String blset = "";
			String separator = "";
			for (ImageSliceViewer isv : blacklistedViewers)
			{
			    blset += separator + "#" + isv.hashCode();
			    separator = ", ";
			}
			LOGGER.trace("Remaining blacklisted Viewers '{}', after some joined white-list {}",
				blset, initializeIDChain);
		    }
	    }

	    try
	    {
	    if (globalFrameOfReferenceUID != "" && globalVolumeReference != null)
	    {
		List<ComparisonViewerGroup> newGroups = new ArrayList<>();
		List<ComparisonViewerGroup> groupToUpdate = new ArrayList<>();

		for (ImageSliceViewer v : viewersToCompare)
		{
		    if (!blacklistedViewers.contains(v) && !comparisonViewers.contains(v)
			    && whitelistedViewers.contains(v))
		    {

			listWasEffectivelyAltered = addViewerOnComparisonlist(v,
				", Adapting current setup " + initializeIDChain);
			if (listWasEffectivelyAltered) RegistrationManager.getInstance().addModalities(v);

			String frameOfRef = getFrameOfReferenceUID(v);
			if (comparisonGroups.containsKey(frameOfRef))
			{
			    ComparisonViewerGroup group = comparisonGroups.get(frameOfRef);
			    // A viewer already in its group does not mark that group for refresh.
			    if (!group.getViewers().contains(v))
			    {
				listWasEffectivelyAltered = group.addViewer(v);
				if (listWasEffectivelyAltered)
				    if (LOGGER.isTraceEnabled())
					LOGGER.trace("Adding Viewer {} to existing comparison group {} {}",
						v.hashCode(), frameOfRef, initializeIDChain);
				groupToUpdate.add(group);
			    }
			}
			else
			{
			    ComparisonViewerGroup nGroup = new ComparisonViewerGroup(frameOfRef, v);
			    if (LOGGER.isTraceEnabled())
				LOGGER.trace("Adding Viewer #{} to new comparison group {} {}",
					v.hashCode(), frameOfRef, initializeIDChain);
			    newGroups.add(nGroup);
			    comparisonGroups.put(frameOfRef, nGroup);
			}
		    }
		}
		if (LOGGER.isTraceEnabled())
		    LOGGER.trace("Comparison group size {} including {} to update and {} new {}",
			    comparisonGroups.size(), groupToUpdate.size(), newGroups.size(), initializeIDChain);

		RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = null;
		int newGroupSize = newGroups.size();
		for (int i = 0; i < newGroupSize; i++)
		{
		    ComparisonViewerGroup group = newGroups.get(i);
		    group.initialize();

		    if (group.baseViewer != null)
		    {
			alignViewersOnBedPosition(group);

			// The algorithm is elected once, for the first new group with a base viewer, from the
			// comparison list that already includes all newcomers.
			if (anatomicalComparisonVersion == null)
			{
			    if (LOGGER.isTraceEnabled())
				LOGGER.trace("Recomputing Anatomical Registration Algorithm because new ({}/{}) group {} BED positioning is done {}",
					i + 1, newGroupSize, group.getFrameOfReferenceUID(), initializeIDChain);

			    anatomicalComparisonVersion = RegistrationManager.getInstance()
				    .getElectedAnatomicalComparisonVersionWithManagedFailover(comparisonViewers);
			}
			alignGroupWithGlobalReferenceViewer(group, anatomicalComparisonVersion);

			// Clears the progress display on the reference and on the new group's base after
			// alignment, on the AWT thread.
			LorratecSwingUtilities.executeInAwtThread(() -> {
			    globalVolumeReference.setInfoLine("");
			    globalVolumeReference.setIndeterminateProgressState(false);
			    if (group.baseViewer != null)
			    {
			    group.baseViewer.setInfoLine("");
			    group.baseViewer.setIndeterminateProgressState(false);
			    }
			});

		    }
		}

		int toUpdateGroupSize = groupToUpdate.size();
		if (toUpdateGroupSize > 0)
		{
		    // Positions are backed up once for all refreshed groups and restored after the last
		    // one.
		    Map<ImageSliceViewer, PatientPosition3D> backupFocusPoint = backupCurrentPosition(activeViewers,
				"AdaptCurrentSetup refreshing " + toUpdateGroupSize + " groups " + initializeIDChain);
		    for (int i = 0; i < toUpdateGroupSize; i++)
		    {
			ComparisonViewerGroup group = groupToUpdate.get(i);
			String actualPositionInGroups = (i + 1) + "/" + toUpdateGroupSize;
		    // A group with a comparison strategy is realigned on bed position and gets that
		    // strategy reapplied to all its viewers; a group without one only syncs its reslice
		    // axes with no transformation.
		    if (group.getComparisonStrategy() != null)
		    {
			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Refreshing anatomical comparison for new viewers in existing ({}) group {} {}",
				    actualPositionInGroups, group.getFrameOfReferenceUID(), initializeIDChain);
			alignViewersOnBedPosition(group);
			group.getComparisonStrategy().applyComparisonToAllViewers();
		    }
		    else{
			if (LOGGER.isTraceEnabled())
			    LOGGER.trace("Ensuring sync on axis for new viewers in existing ({}) group {} which don't have ComparisonStrategy {}",
				    actualPositionInGroups, group.getFrameOfReferenceUID(), initializeIDChain);
			group.syncResliceAxesWithNoTransformation();
		    }
		    }
		    restoreCurrentPosition(backupFocusPoint,
				"AdaptCurrentSetup refreshing " + toUpdateGroupSize + " groups " + initializeIDChain);
		}

		// Viewers that joined the comparison leave the whitelist, keeping the two lists apart.
		listWasEffectivelyAltered = whitelistedViewers.removeAll(comparisonViewers);

		if (listWasEffectivelyAltered)
		    if (LOGGER.isTraceEnabled())
		    {
			List<ImageSliceViewer> viewers = new ArrayList<>(comparisonViewers);
			String viewersHash = getViewersHashCodes(viewers);
			LOGGER.trace("Removing whitelisted Viewers '{}', which joined comparison {}", viewersHash, initializeIDChain);
		    }

		if (LOGGER.isDebugEnabled())
		    LOGGER.debug("Setup adapted ! {}\n{}", initializeIDChain, this);
	    }
	    else
	    {
		setupAdapted = false;

		if (LOGGER.isTraceEnabled())
		{
		    String logMsg1 = isInitialized == false ? "Comparison not initialized yet." : "";
		    String logMsg2 = globalFrameOfReferenceUID != "" && globalVolumeReference != null ? "" :
			    "Don't have any reference viewer.";
		    LOGGER.trace("Setup won't adapt ! {} {} {}\n{}", logMsg1, logMsg2, initializeIDChain, this);
		} else if (LOGGER.isDebugEnabled())
		{
		    String logMsg1 = isInitialized == false ? "Comparison not initialized yet." : "";
		    String logMsg2 = globalFrameOfReferenceUID != "" && globalVolumeReference != null ? "" :
			    "Don't have any reference viewer.";
		    LOGGER.debug("Setup won't adapt ! {} {}\n{}", logMsg1, logMsg2, this);
		}
	    }
	    }
	    catch (Throwable t) {
		// Any throwable marks the setup as not adapted, so the caller resets and reinitializes.
		setupAdapted= false;
	    LOGGER.error("Setup won't adapt ! " + initializeIDChain, t);
		}



	    if (PERF_LOGGER.isDebugEnabled())
	    {
		long stopTime = System.currentTimeMillis();
		PERF_LOGGER.debug("ComparisonManager adapting current setup done in {} msec {}",
			stopTime - startTime, initializeIDChain);
	    }

	}
	return setupAdapted;
    }


    /**
     * Reports the orientation of the study's middle image, for example index 4 of 9, or "?"
     * without a study or when no orientation is found.
     */
    private String getImageOrientation(ImageSliceViewer isvForLog)
    {
	ImageOrientation orientation = null;
	dicomStudy study = isvForLog.getDicomStudy();
	if (study != null)
	{
	    Vector<dicomImage> images = study.getImages();
	    orientation = images != null ? DicomUtilities.getACSOrientation(images.get(images.size() / 2),
		    true) : null;
	}
	return orientation != null ? orientation.toString() : "?";
    }

    /**
     * Builds a multi-line status of flags, groups with their base viewer, members and stored
     * transformations, and each viewer set. Registration algorithm, modality and layout details
     * are gathered only when debug is enabled and shown with values only once initialized.
     * Trailing warnings flag viewers still parked or awaiting fusion after leaving
     * decompressingViewers, which should not happen.
     */
    public String toString()
    {
	AnatomicalComparisonVersion anatomicalComparisonVersionForStatus = null;
	AnatomicalComparisonRestrictionCause anatomicalComparisonRestrictionCauseForStatus = null;
	String modalitiesNamesForStatus = null;
	String layoutsNamesForStatus = null;
	boolean isForcedComparisonRestriction = false;
	String blackListedExtraInfoForStatus = null;

	if (LOGGER.isDebugEnabled())
	{
	    RegistrationManager registrationManager = RegistrationManager.getInstance();
	    registrationManager.getActivatedModalities();
	    Set<String> modalitiesNames = registrationManager.getActivatedModalities();
	    Set<String> layoutsNames = new HashSet<>();
	    final List<ImageSliceViewer> list = Collections.synchronizedList(ViewerManager.getImageSliceViewerList());
	    synchronized (list)
	    {
		list.forEach(viewer -> layoutsNames.add(viewer.getImageWindowParam()
			.getOriginalDisplayLayoutName()));
	    }

	    modalitiesNamesForStatus = modalitiesNames.size() + " ["
		    + StringUtilities.concatenateStrings(modalitiesNames, ",") + "]";
	    layoutsNamesForStatus = layoutsNames.size() + " [" + StringUtilities.concatenateStrings(layoutsNames, ",")
		    + "]";

	    anatomicalComparisonVersionForStatus = RegistrationManager.getInstance()
		    .getAnatomicalComparisonVersion();
	    anatomicalComparisonRestrictionCauseForStatus = RegistrationManager.getInstance()
		    .getRestrictionCause();
	    isForcedComparisonRestriction = RegistrationManager.getInstance()
		    .isForcedComparisonRestriction();

	    // FREE viewers on the blacklist are counted only at trace level; the count feeds the
	    // blacklist line.
	    int sizeOfFreeModalities = 0;
	    if (blacklistedViewers.size() > 0 && LOGGER.isTraceEnabled())
	    {

		for (ImageSliceViewer isv : blacklistedViewers)
		    if (isv.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE) sizeOfFreeModalities++;

		if (sizeOfFreeModalities > 0)
		{
		    blackListedExtraInfoForStatus = " '" + sizeOfFreeModalities + " in FREE comparison'";

		    int sizeOfUnfriendlyModalities =
			    RegistrationManager.getInstance().getSizeOfUnfriendlyModalities();

		    if (sizeOfUnfriendlyModalities > 0)
			blackListedExtraInfoForStatus = " including " + sizeOfUnfriendlyModalities + " V2 unfriendly'";
		    else blackListedExtraInfoForStatus += "'";
		}

	    }

	}

	String status = "ComparisonManager Status:\n";

	status += "\tIs initialized (anatomical): " + isInitialized + "\n";
	status += "\tNumber of groups: " + comparisonGroups.size() + "\n";

	status += "\tGlobal FrameOfReferenceUID: " + globalFrameOfReferenceUID + "\n";

	ImageSliceViewer isvForLog = globalVolumeReference;
	String isvDetailsForLog = "";
	if (isvForLog != null)
	{
	    isvDetailsForLog = isvForLog.hashCode() + " -> " + isvForLog;
	    if (LOGGER.isDebugEnabled())
	    {
		isvDetailsForLog += "/" + getImageOrientation(isvForLog);
	    }
	}
	status += "\tGlobal Reference viewer: " + isvDetailsForLog + "\n";

	// The listing uses the same eligibility and ordering as the backup of focus points.
	List<ImageSliceViewer> lastActiveViewers = getLastActiveViewerList(new HashSet<>(), new HashSet<>());
	String viewersList = getViewersHashCodes(lastActiveViewers);
	status += "\tLast active (ordered) viewer(s) to compare: " + viewersList + "\n";

	if (anatomicalComparisonVersionForStatus != null)
	{
	    boolean isAlgoV2 = anatomicalComparisonVersionForStatus == AnatomicalComparisonVersion.V2;
	    boolean isAlgoV2Unfriendly =
		    anatomicalComparisonRestrictionCauseForStatus == AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_FOR_V2
		    ||
			    anatomicalComparisonRestrictionCauseForStatus == AnatomicalComparisonRestrictionCause.COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;

	    status += "\tElected registration algorithm: "
		    + (isInitialized ? anatomicalComparisonVersionForStatus : "")
		    + (isAlgoV2 && isAlgoV2Unfriendly ?
			    " with failover " + RegistrationManager.getInstance().getFailoverAlgorithmHeuristic() : "")
		    + "\n";
	}
	if (anatomicalComparisonRestrictionCauseForStatus != null) status +=
		"\tRestriction cause of the registration algorithm election: "
			+ (isInitialized ? anatomicalComparisonRestrictionCauseForStatus +
				(isForcedComparisonRestriction ? " (Forced)" : "") : "")
			+ "\n";
	if (modalitiesNamesForStatus != null) status +=
		"\tNumber of involved modalities: " + (isInitialized ? modalitiesNamesForStatus : "") + "\n";
	if (layoutsNamesForStatus != null) status +=
		"\tNumber of involved .display: " + (isInitialized ? layoutsNamesForStatus : "") + "\n";

	status += "\tNumber of viewers in ViewerManager     : " + ViewerManager.getImageSliceViewerList().size()
		+ "\n";

	status += "\tNumber of decompressing viewers        : " + decompressingViewers.size() + "\n";
	status += "\t  * fusion (in progress) viewers       : " + fusionInProgressViewers.size() + "\n";
	status += "\t  * decompressing viewers in SAS       : " + decompressingSas.size() + "\n";
	status += "\tNumber of blacklisted viewers          : " + blacklistedViewers.size()
		+ (blackListedExtraInfoForStatus != null ? blackListedExtraInfoForStatus : "") + "\n";
	status += "\tNumber of whitelisted viewers          : " + whitelistedViewers.size() + "\n";
	status += "\tNumber of comparison viewers           : " + comparisonViewers.size() + "\n";

	int i = 0;

	for (Map.Entry<String, ComparisonViewerGroup> entry : comparisonGroups.entrySet())
	{
	    status += "\tViewerGroup " + i + ": " + entry.getKey() + "\n";

	    isvForLog = entry.getValue().getBaseViewer();
	    isvDetailsForLog = "";
	    if (isvForLog != null)
	    {
		isvDetailsForLog = isvForLog.hashCode() + " -> " + isvForLog;
		if (LOGGER.isDebugEnabled()) isvDetailsForLog += "/" + getImageOrientation(isvForLog);
	    }

	    status += "\t\tBaseViewer: " + isvDetailsForLog + "\n";
	    int j = 0;
	    for (ImageSliceViewer isv : entry.getValue().getViewers())
	    {
		isvForLog = isv;
		isvDetailsForLog = "";
		if (isvForLog != null)
		{
		    isvDetailsForLog =
			    (isv == globalVolumeReference ? "(*)" : "") + ": " + isvForLog.hashCode() + " -> "
				    + isvForLog;
		    if (LOGGER.isDebugEnabled()) isvDetailsForLog += "/" + getImageOrientation(isvForLog);
		}

		status += "\t\tViewer :" + j +
			isvDetailsForLog
			+ "\n";
		j++;
	    }

	    status += "\t\tTransformations:";

	    if (entry.getValue().getAllTransformationFrameOfReferenceUID().isEmpty())
	    {
		status += " <none>\n";
	    }
	    else
	    {
		status += "\n";

		for (String foruid : entry.getValue().getAllTransformationFrameOfReferenceUID())
		{
		    status += "\t\t\t" + foruid + " => ";

		    status += MatrixUtils.dumpMatrix(
			    MatrixUtils.doubleMatrixToFloatMatrix(entry.getValue().getTransformation(foruid)
				    .getArrayCopy()),
			    true) + "\n";
		}
	    }

	    i++;
	}




	i = 0;

	status += "\tDecompressing viewers: \n";
	for (ImageSliceViewer isv : decompressingViewers)
	{

	    isvForLog = isv;
	    isvDetailsForLog = "";
	    if (isvForLog != null)
	    {
		isvDetailsForLog =
			isvForLog.hashCode() + " -> " + (decompressingSas.contains(isvForLog) ? "(in SaS)" : "")
				+ (isFusionInProgressViewer(isvForLog) ? "(Fusion in progress)" : "") + " "
				+ isvForLog;
		if (LOGGER.isDebugEnabled()) isvDetailsForLog += "/" + getImageOrientation(isvForLog);
	    }

	    status += "\t\tViewer: " + i + ": " + isvDetailsForLog + "\n";
	    i++;
	}


	status += "\tBlacklisted   viewers: \n";
	i = 0;
	for (ImageSliceViewer isv : blacklistedViewers)
	{
	    isvForLog = isv;
	    isvDetailsForLog = "";
	    if (isvForLog != null)
	    {
		isvDetailsForLog = isvForLog.hashCode() + " -> " + isvForLog;
		if (LOGGER.isDebugEnabled())
		{
		    isvDetailsForLog += "/" + getImageOrientation(isvForLog) +
			    (isv.getComparisonMode() == ImageSliceViewer.COMPARISON_FREE ? " (FREE)" : "");
		}
	    }
	    status += "\t\tViewer: " + i + ": " + isvDetailsForLog + "\n";
	    i++;
	}

	status += "\tWhitelisted   viewers: \n";
	i = 0;
	for (ImageSliceViewer isv : whitelistedViewers)
	{
	    isvForLog = isv;
	    isvDetailsForLog = "";
	    if (isvForLog != null)
	    {
		isvDetailsForLog = isvForLog.hashCode() + " -> " + isvForLog;
		if (LOGGER.isDebugEnabled()) isvDetailsForLog += "/" + getImageOrientation(isvForLog);
	    }
	    status += "\t\tViewer: " + i + ": " + isvDetailsForLog + "\n";
	    i++;
	}

	status += "\tComparison    viewers: \n";
	i = 0;
	for (ImageSliceViewer isv : comparisonViewers)
	{
	    isvForLog = isv;
	    isvDetailsForLog = "";
	    if (isvForLog != null)
	    {
		isvDetailsForLog = isvForLog.hashCode() + " -> " + isvForLog;
		if (LOGGER.isDebugEnabled()) isvDetailsForLog += "/" + getImageOrientation(isvForLog);
	    }
	    status += "\t\tViewer: " + i + ": " + isvDetailsForLog + "\n";
	    i++;
	}

	if (decompressingViewers.isEmpty() && !decompressingSas.isEmpty())
	    status += "Warning: #" + decompressingSas.size() + " viewers still in decompressingSas "
		    + "and not anymore in decompressingViewers. Viewer must leave decompressingSas before"
		    + " leaving decompressingViewers\n";

	if (decompressingViewers.isEmpty() && !fusionInProgressViewers.isEmpty())
	    status += "Warning: #" + fusionInProgressViewers.size() +
		    " viewers still in fusionInProgressViewers "
		    + "and not anymore in decompressingViewers. Viewer must leave fusionInProgressViewers before"
		    + " leaving decompressingViewers\n";

	return status;
    }

    /**
     * Scans all open viewers for volumic, non-excluded ones that are compared, included, or
     * whitelisted and linked, and returns the one with the latest navigation date; a tie keeps the
     * first found, and no match returns null. Since && binds tighter than ||, only the whitelist
     * case requires the linked domain.
     */
    public ImageSliceViewer getLastVolumicActiveViewer(Set<ImageSliceViewer> exclusions, Set<ImageSliceViewer> inclusions)
    {
	long max = -1;
	ImageSliceViewer current = null;

	for (Viewer v : ViewerManager.getViewerList())
	{
	    if (v instanceof ImageSliceViewer)
	    {
		ImageSliceViewer isv = (ImageSliceViewer)v;
		if (exclusions.contains(isv) || isv.getDicomStudy() == null || !isv.getDicomStudy().isVolumicStudy()) continue;
		if (comparisonViewers.contains(isv) || inclusions.contains(isv)
			|| whitelistedViewers.contains(isv) && isv.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS)
		{
		    long activationDate = v.getLastNavigationDate();
		    if (activationDate > max)
		    {
			max = activationDate;
			current = isv;
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Last Volumic Active Viewer " + current.hashCode());
		    }
		}
	    }
	}

	return current;
    }

    /**
     * No exclusions or inclusions, so only compared viewers and linked whitelisted viewers
     * qualify.
     */
    public ImageSliceViewer getLastVolumicActiveViewer()
    {
	return getLastVolumicActiveViewer(new HashSet<ImageSliceViewer>(), new HashSet<ImageSliceViewer>());
    }

    // Most recently navigated first: user navigation date, then any navigation date
    public static Comparator<ImageSliceViewer> ImageSliceViewerActiveTimeComparator = new Comparator<ImageSliceViewer>()
    {
	// A later user navigation date sorts first; only when both are equal do general navigation
	// dates decide. Example: user dates 5 and 7 return 1, so the second viewer comes first.
	public int compare(ImageSliceViewer isv1, ImageSliceViewer isv2)
	{
	    long userNavigationDate1 = isv1.getLastUserNavigationDate();
	    long userNavigationDate2 = isv2.getLastUserNavigationDate();

	    if (userNavigationDate2 != userNavigationDate1) return userNavigationDate2 > userNavigationDate1 ? 1 : -1;

	    long activationDate1 = isv1.getLastNavigationDate();
	    long activationDate2 = isv2.getLastNavigationDate();

	    if (activationDate1 == activationDate2) return 0;
	    else return activationDate2 > activationDate1 ? 1 : -1;
	}
    };

    /**
     * Uses the same eligibility as getLastVolumicActiveViewer but also requires the viewer to
     * belong to its Frame of Reference group, then sorts most recent first with
     * ImageSliceViewerActiveTimeComparator.
     */
    public List<ImageSliceViewer> getLastActiveViewerList(Set<ImageSliceViewer> exclusions, Set<ImageSliceViewer> inclusions)
    {
	List<ImageSliceViewer> resultList = new ArrayList<>();
	for (Viewer v : ViewerManager.getViewerList())
	{
	    if (v instanceof ImageSliceViewer)
	    {
		ImageSliceViewer isv = (ImageSliceViewer)v;
		if (exclusions.contains(isv) || isv.getDicomStudy() == null || !isv.getDicomStudy().isVolumicStudy()) continue;
		if (comparisonViewers.contains(isv) || inclusions.contains(isv)
			|| whitelistedViewers.contains(isv) && isv.getToolApplicationDomain() == ImageSliceViewer.TAD_LINKED_VIEWERS)
		{
		    String frameOfRef = getFrameOfReferenceUID(isv);
		    if (comparisonGroups.containsKey(frameOfRef))
		    {
			ComparisonViewerGroup group = comparisonGroups.get(frameOfRef);
			if (group.getViewers().contains(isv))
			    resultList.add(isv);
		    }
		}
	    }
	}

	Collections.sort(resultList, ImageSliceViewerActiveTimeComparator);

	String viewersList;
	if (LOGGER.isTraceEnabled())
	{
	    viewersList = getViewersHashCodes(resultList, true);
	    LOGGER.trace("Last active (ordered) viewer(s) to compare: '{}'", viewersList);
	}
	return resultList;
    }

    /**
     * Picks focus points to restore after realignment, walking viewers most recent first. It stops
     * at the first 3D focus point, a 2D viewer showing the 3D pointer, three 2D viewers covering
     * axial, sagittal and coronal, or a 3D viewer met after 2D points were collected. Whitelisted
     * viewers are skipped once a plane is found, and out-of-range viewers are always skipped.
     */
    public Map<ImageSliceViewer, PatientPosition3D> backupCurrentPosition(List<ImageSliceViewer> viewerList, String reason)
    {
	if (LOGGER.isTraceEnabled())
	{
	    String viewersList = getViewersHashCodes(viewerList);
	    LOGGER.trace("Request Backuping ({}) the position for viewers {}", reason, viewersList);
	}

	Map<ImageSliceViewer, PatientPosition3D> result = new LinkedHashMap<>();
	Map<ImageOrientation, Map.Entry<ImageSliceViewer,
		PatientPosition3D>> resultToCraft = new LinkedHashMap<>();

	boolean found3D = false;
	boolean allFound2D = false;
	boolean craftingFrom2D = false;
	boolean foundX = false, foundY = false, foundZ = false;

	for (int i = 0; !found3D && !allFound2D && !craftingFrom2D && i < viewerList.size(); i++)
	{
	    ImageSliceViewer viewer = viewerList.get(i);
	    boolean discardViewer = false;

	    if (whitelistedViewers.contains(viewer) && (foundX || foundY || foundZ)) discardViewer = true;

	    if (viewer.isSynchroOutOfRange()) discardViewer = true;

	    if (!discardViewer)
	    {
		if ("3D".equals(viewer.getViewerType()))
		{
		    // A 3D viewer that follows collected 2D points ends the scan, so those 2D points are
		    // completed by crafting instead.
		    if (!resultToCraft.isEmpty()) craftingFrom2D = true;
		    else
		    {
			PatientPosition3D focusPoint = viewer.getFocusPoint();
			if (focusPoint != null)
			{
			    result.put(viewer, focusPoint);
			    found3D = true;
			}
		    }
		}
		else if (viewer instanceof ImageWindow)
		{
			if (((ImageWindow)viewer).isDisplay3DPointer())
			{
			PatientPosition3D focusPoint = ((ImageWindow)viewer).getFocusPoint();
			if (focusPoint != null)
			{
			// The pointer viewer's 3D point replaces the 2D points kept so far.
			result.clear();
			result.put(viewer, focusPoint);
			found3D = true;
			}
			}
			else
			{
			PatientPosition3D focusPoint = viewer.getFocusPoint();
			if (focusPoint != null)
			{
			// The viewer's plane is judged from the patient axes of its middle current image, and
			// only the first viewer of each plane is kept.
			int idx = viewer.getCurrentDicomImages().size() / 2;
			PatientAxes axes = viewer.getCurrentDicomImages().get(idx)
			.getPatientAxes();
			if (axes.isNearlyAxial(25))
			{
			if (!foundZ)
			{
			result.put(viewer, focusPoint);
			resultToCraft.put(ImageOrientation.AXIAL, new AbstractMap.SimpleEntry<>(viewer, focusPoint));
			foundZ = true;
			}
			} else if (axes.isNearlySagittal(25))
			{
			if (!foundX)
			{
			result.put(viewer, focusPoint);
			resultToCraft.put(ImageOrientation.SAGITTAL, new AbstractMap.SimpleEntry<>(viewer, focusPoint));
			foundX = true;
			}
			} else if (axes.isNearlyCoronal(25))
			{
			if (!foundY)
			{
			result.put(viewer, focusPoint);
			resultToCraft.put(ImageOrientation.CORONAL, new AbstractMap.SimpleEntry<>(viewer, focusPoint));
			foundY = true;
			}
			}

			if (foundX && foundY && foundZ) allFound2D = true;

			}

			}
		    }
		}
	        else
		{
		if (LOGGER.isDebugEnabled())
		LOGGER.debug("Not backuping the current position of discarded viewer #{} -> {}", viewer.hashCode(), viewer);
	        }
		}

	// With one or two planes, the result is replaced by points whose missing coordinates are
	// filled by checkAndCraftIntermediateResults.
	if (!resultToCraft.isEmpty() && !allFound2D)
		{
		Map<ImageSliceViewer, PatientPosition3D> craftedResult = checkAndCraftIntermediateResults(resultToCraft);
		result = craftedResult;
		}
	// With nothing found, the first viewer's middle image center is used, or the origin when that
	// position cannot be computed.
	if (result.size() == 0 && viewerList.size() > 0)
			{
			ImageSliceViewer viewer = viewerList.get(0);
		    int idx = viewer.getCurrentDicomImages().size() / 2;
		    dicomImage image = viewer.getCurrentDicomImages()
			    .get(idx);
		    PatientPosition3D centeredFocusPoint = image.computePatientPosition(new VoxelPosition3D(
		    image.getFinalWidth() /
			    2, image.getFinalHeight() / 2, 0));
		    if (centeredFocusPoint == null) centeredFocusPoint = new PatientPosition3D(0, 0, 0);

		    result.put(viewer, centeredFocusPoint);
			}

	if (LOGGER.isDebugEnabled())
		result.forEach((imageSliceViewer, patientPosition3D) -> LOGGER.debug("Backuping the position {} @{} of viewer #{} -> {}",
		patientPosition3D, imageSliceViewer.getLastUserNavigationDateReadable(), imageSliceViewer.hashCode(),
			imageSliceViewer));

	return result;
		}

    /**
     * Completes each 2D focus point with the two coordinates its plane does not fix. Axial takes X
     * from the sagittal entry and Y from the coronal one; sagittal takes Y from coronal and Z from
     * axial; coronal takes X from sagittal and Z from axial. A missing plane is replaced by the
     * viewer's volume center. The points are changed in place, so the caller's map entries change
     * too.
     */
    public Map<ImageSliceViewer, PatientPosition3D> checkAndCraftIntermediateResults(
		Map<ImageOrientation, Map.Entry<ImageSliceViewer, PatientPosition3D>> intermediateResult)
	{
	Map<ImageSliceViewer, PatientPosition3D> craftedResult = new LinkedHashMap<>();
	if (!intermediateResult.isEmpty())
	{
	Map.Entry<ImageSliceViewer, PatientPosition3D> entryZAxial = intermediateResult.get(ImageOrientation.AXIAL);
	Map.Entry<ImageSliceViewer, PatientPosition3D> entryXSagittal = intermediateResult.get(ImageOrientation.SAGITTAL);
	Map.Entry<ImageSliceViewer, PatientPosition3D> entryYCoronal = intermediateResult.get(ImageOrientation.CORONAL);

	intermediateResult.forEach((plane, entry) -> {
	ImageSliceViewer viewer = entry.getKey();
	PatientPosition3D focusPoint = entry.getValue();
	List<dicomImage> images = viewer.getCurrentDicomImages();
	int middlePositionInVolume = images.size() / 2;
			    dicomImage image = images.get(middlePositionInVolume);
	int nbImages = images.size();

	PatientPosition3D focusPointOld = null;
	String firstCraftedFrom = "";
	String secondCraftedFrom = "";

	// The copy exists only so the trace message can show the point before and after crafting.
	if (LOGGER.isTraceEnabled())
			    focusPointOld = focusPoint.copy();
	switch (plane) {
	case AXIAL:{
			    // The volume center uses different voxel axis orders for each plane, matching how
			    // each plane lays out width, height and slice count.
			    PatientPosition3D centeredFocusPoint = image
				    .computePatientPosition(new VoxelPosition3D
				    (image.getFinalWidth() / 2, image.getFinalHeight() / 2, nbImages / 2));
			   PatientPosition3D p3dForFirstCraft;
			    if (entryXSagittal != null)
	{
			   p3dForFirstCraft = entryXSagittal.getValue();
			   firstCraftedFrom = "X: 2D Viewer " + ImageOrientation.SAGITTAL;
			    }
	else
				   {
			   p3dForFirstCraft = centeredFocusPoint;
			   firstCraftedFrom = "X: Image Middle Width";
				    }
		    	    focusPoint.setX(p3dForFirstCraft.getX());
			   PatientPosition3D p3dForSecondCraft;
	if (entryYCoronal != null)
	{
			   p3dForSecondCraft = entryYCoronal.getValue();
			   secondCraftedFrom = "Y: 2D Viewer " + ImageOrientation.CORONAL;
	}
	else
	{
			   p3dForSecondCraft = centeredFocusPoint;
			   secondCraftedFrom = "Y: Image Middle Height";
	}
	focusPoint.setY(p3dForSecondCraft.getY());
	    }
		   break;

	case SAGITTAL:
	    	{
			   PatientPosition3D centeredFocusPoint = image
				    .computePatientPosition(new VoxelPosition3D(nbImages / 2,
				    image.getFinalWidth()  / 2, image.getFinalHeight() / 2));
			   PatientPosition3D p3dForFirstCraft;
	if (entryYCoronal != null)
	{
			   p3dForFirstCraft = entryYCoronal.getValue();
			   firstCraftedFrom = "Y: 2D Viewer " + ImageOrientation.CORONAL;
	}
	else
	{
			   p3dForFirstCraft = centeredFocusPoint;
			   firstCraftedFrom = "Y: Image Middle Width";
	}
	focusPoint.setY(p3dForFirstCraft.getY());

			   PatientPosition3D p3dForSecondCraft;
	if (entryZAxial != null)
	{
			  p3dForSecondCraft = entryZAxial.getValue();
			   secondCraftedFrom = "Z: 2D Viewer " + ImageOrientation.AXIAL;
	}
	else
	{
		          p3dForSecondCraft = centeredFocusPoint;
			   secondCraftedFrom = "Z: Image Middle Height";
			    }
		    focusPoint.setZ(p3dForSecondCraft.getZ());
		   }
			    break;

	case CORONAL:
	{
			   PatientPosition3D centeredFocusPoint = image
			    .computePatientPosition(new VoxelPosition3D(image.getFinalWidth() / 2, nbImages / 2, image.getFinalHeight() / 2));
			   PatientPosition3D p3dForFirstCraft;
	if (entryXSagittal != null)
	{
			   p3dForFirstCraft = entryXSagittal.getValue();
			   firstCraftedFrom = "X: 2D Viewer " + ImageOrientation.SAGITTAL;
	}
	else
	{
			  p3dForFirstCraft = centeredFocusPoint;
			   firstCraftedFrom = "X: Image Middle Width";
	}
	focusPoint.setX(p3dForFirstCraft.getX());

			  PatientPosition3D p3dForSecondCraft;
	if (entryZAxial != null)
	{
			   p3dForSecondCraft = entryZAxial.getValue();
	        secondCraftedFrom = "Z: 2D Viewer " + ImageOrientation.AXIAL;
	}
	else
	{
	  p3dForSecondCraft = centeredFocusPoint;
	secondCraftedFrom = "Z: Image Middle Height";
	}
    	    focusPoint.setZ(p3dForSecondCraft.getZ());
	}
			    break;

	}
    craftedResult.put(viewer, focusPoint);
	    if (LOGGER.isTraceEnabled())
	    LOGGER.trace(
			    "Crafting a PatientPosition3D for the {} 2D Viewer #{}: Actual {} -> Crafted {} ({},{})) ",
				plane, viewer.hashCode(), focusPointOld, focusPoint, firstCraftedFrom, secondCraftedFrom);

	    });
	    }

	return craftedResult;
	}

    /**
     * Hands each restoration to the AWT thread, so positions change after this method returns.
     * Only viewers with a point and finished decompression are restored: 3D viewers get
     * setFocusPoint, image windows get updateSynchronization, and both then propagate
     * synchronization; other viewers are skipped.
     */
    public void restoreCurrentPosition(Map<ImageSliceViewer, PatientPosition3D> activePositions, String reason)
    {
	final String requestTracer;
	if (LOGGER.isDebugEnabled())
	{
	    List<ImageSliceViewer> viewers = new ArrayList<>(activePositions.keySet());
	    String viewersList = getViewersHashCodes(viewers);
	    requestTracer = DebugTools.getTimeStamp(System.currentTimeMillis());

	    LOGGER.debug("Request Restoring ({}) the position for viewers {} @{}", reason, viewersList, requestTracer);
	}
	else requestTracer = null;

	// Built unconditionally because the lambdas capture it, even when debug is off.
	final String requestTracerFinal ="(" + reason + ")" +(requestTracer != null ? "@" + requestTracer : "");

	for (Map.Entry<ImageSliceViewer, PatientPosition3D> activePosition : activePositions.entrySet())
	{
	    ImageSliceViewer viewer = activePosition.getKey();
	    PatientPosition3D localFocusPoint = activePosition.getValue();
	    if (localFocusPoint != null && viewer.isDecompressionFinished())
	    {
		if ("3D".equals(viewer.getViewerType()))
		{
		    PatientPosition3D focusPoint = localFocusPoint;
		    LorratecSwingUtilities.executeInAwtThread(() -> {
			if (LOGGER.isDebugEnabled())
			    LOGGER.debug("Restoring the position {} of 3D viewer #{} -> {} which was requested by {}",
					focusPoint, viewer.hashCode(), viewer, requestTracerFinal);

			    viewer.setFocusPoint(focusPoint);
			    viewer.propagateSynchronization(null);
		    });
		}
		else if (viewer instanceof ImageWindow)
		{
		    PatientPosition3D focusPoint = localFocusPoint;

		    LorratecSwingUtilities.executeInAwtThread(() -> {
			if (LOGGER.isDebugEnabled())
			    LOGGER
				    .debug("Restoring the position {} of 2D viewer #{} -> {} which was requested by {}",
					    focusPoint, viewer.hashCode(), viewer, requestTracerFinal);
				viewer.updateSynchronization(new PatientPosition3D(0, 0, 0), viewer.getDicomStudy(), false,
						focusPoint, null);
				viewer.propagateSynchronization(null);
		    });

		}
	    }
	}
    }



    /**
     * True while the viewer is tracked in decompressingViewers.
     */
    public boolean isListeningViewerDecompressionFinishedEvent(ImageSliceViewer isv)
    {
	return this.decompressingViewers.contains(isv);
    }

    public boolean isListeningViewerComparisonModeChanged(ImageSliceViewer isv)
    {
	return this.listeningViewers.contains(isv);
    }

    /**
     * Attaches one comparison-mode listener per viewer. NO and FREE blacklist the viewer; NO under
     * V2 also decrements the unfriendly count for an incompatible viewer and clears the
     * restriction cause at zero. BED_POSITION unblacklists and queues adaptation. ANATOMY
     * blacklists non-volumic viewers, queues adaptation under EXTERNAL or a compatible V2, and
     * otherwise may restrict the viewer.
     */
    public void listenViewerComparisonModeChanged(ImageSliceViewer isv)
    {
	boolean isvAdded = listeningViewers.add(isv);
	if (isvAdded)
	{
	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Listener (mode change) created for Viewer #{}", isv.hashCode());

	    isv.getEventProducer().addEventListener(new IEventListener()
	    {
		@Override
		public void eventReceived(Event<?> event)
		{
		    if (event instanceof ComparisonModeChangeEvent)
		    {
			ImageSliceViewer viewer = ((ComparisonModeChangeEvent)event).getSource();

			switch (viewer.getComparisonMode())
			{
			case ImageSliceViewer.COMPARISON_NO:
			{
			    addViewerOnBlacklist(viewer, ", comparison NO");

			    RegistrationManager registrationManager = RegistrationManager.getInstance();
			    boolean isAlgorithmV2 =
				    registrationManager.getAnatomicalComparisonVersion() == AnatomicalComparisonVersion.V2;

			    boolean compatibleWithV2 = true, isModalitiesFriendlyToAlgoV2 = true,
				    isInFirstTwoComparisonGroup = true;
			    if (isAlgorithmV2)
			    {
				isModalitiesFriendlyToAlgoV2 = registrationManager.isModalitiesFriendlyToAlgoV2(viewer);
				isInFirstTwoComparisonGroup = isViewerInFirstTwoComparisonGroup(viewer);
				compatibleWithV2 = isModalitiesFriendlyToAlgoV2 && isInFirstTwoComparisonGroup;
			    }

			    if (isAlgorithmV2 && !compatibleWithV2)
			    {
				registrationManager.decreaseSizeOfUnfriendlyModalities();
				if (registrationManager.getSizeOfUnfriendlyModalities() == 0) registrationManager
					.setRestrictionCause(AnatomicalComparisonRestrictionCause.NONE);
			    }

			    break;
			}

			case ImageSliceViewer.COMPARISON_FREE:
			{
			    addViewerOnBlacklist(viewer, ", comparison FREE");

			    if (LOGGER.isTraceEnabled())
				LOGGER.trace("Adding Viewer #{}, comparison FREE",
					viewer.hashCode());

			    break;
			}

			case ImageSliceViewer.COMPARISON_BED_POSITION:
			{
			    removeViewerFromBlacklist(viewer, ", comparison BED");

			    // The viewer is whitelisted even if it stayed blacklisted, but adaptCurrentSetup
			    // ignores blacklisted viewers, so it would not join.
			    if (!comparisonViewers.contains(viewer))
			    {
				addViewerOnWhitelist(viewer, ", comparison BED");
				Set<ImageSliceViewer> viewersToCompare = new HashSet<>(comparisonViewers);
				listWasEffectivelyAltered = viewersToCompare.add(viewer);
				if (listWasEffectivelyAltered)
				    if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding compare Viewer #{}, comparison BED",
					    viewer.hashCode());

				String initializeID = "";
				if (LOGGER.isTraceEnabled())
				{
				    initializeID = "[ComparisonModeChangeEvent.COMPARISON_BED_POSITION from Viewer #"
					    + viewer.hashCode() + " request for adaptCurrentSetupResetIfNeeded @"
					    + DebugTools
						    .getTimeStamp(System.currentTimeMillis())
					    + "]";
				    LOGGER.trace(initializeID);
				}

				adaptCurrentSetupResetIfNeeded(viewersToCompare, initializeID);
			    }
			    break;
			}

			case ImageSliceViewer.COMPARISON_ANATOMY:
			{
			    boolean isVolumic = viewer.getDicomStudy().isVolumicStudy();

			    if (!isVolumic)
			    {
				addViewerOnBlacklist(viewer, ", not volumic (min 8 slices), comparison ANATOMY");
				break;
			    }
			    RegistrationManager registrationManager = RegistrationManager.getInstance();
			    boolean isAlgorithmEXTERNAL = registrationManager.getAnatomicalComparisonVersion() == AnatomicalComparisonVersion.EXTERNAL;
			    boolean isAlgorithmV2 = registrationManager.getAnatomicalComparisonVersion() == AnatomicalComparisonVersion.V2;

			    boolean compatibleWithV2 = true;
			    boolean isModalitiesFriendlyToAlgoV2 = true;
			    boolean isInFirstTwoComparisonGroup = true;
			    if (isAlgorithmV2)
			    {
				isModalitiesFriendlyToAlgoV2 = registrationManager.isModalitiesFriendlyToAlgoV2(viewer);
				isInFirstTwoComparisonGroup = isViewerInFirstTwoComparisonGroup(viewer);
				compatibleWithV2 = isModalitiesFriendlyToAlgoV2 && isInFirstTwoComparisonGroup;
			    }

			    // Under EXTERNAL every volumic viewer may join; under V2 only viewers with
			    // friendly modality in one of the first two groups.
			    if (isAlgorithmEXTERNAL || (isAlgorithmV2 && compatibleWithV2))
			    {
				removeViewerFromBlacklist(viewer, ", comparison ANATOMY");

				if (!comparisonViewers.contains(viewer) && !blacklistedViewers.contains(viewer))
				{
				    addViewerOnWhitelist(viewer, ", comparison ANATOMY");
				    Set<ImageSliceViewer> viewersToCompare = new HashSet<>(comparisonViewers);
				    listWasEffectivelyAltered = viewersToCompare.add(viewer);
				    if (listWasEffectivelyAltered)
					if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding compare Viewer #{}, comparison ANATOMY",
						viewer.hashCode());

				    String initializeID = "";
				    if (LOGGER.isTraceEnabled())
				    {
					initializeID =
						"[ComparisonModeChangeEvent.COMPARISON_ANATOMY from Viewer #" + viewer.hashCode() + " request for adaptCurrentSetupResetIfNeeded @" +
							DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
					LOGGER.trace(initializeID);
				    }

				    adaptCurrentSetupResetIfNeeded(viewersToCompare, initializeID);
				}
			    }
			    else
			    {
				if (isAlgorithmV2 && !compatibleWithV2)
				{
				    if (LOGGER.isDebugEnabled())
					LOGGER.debug("Adding compare Viewer #{} discarded, algorithm is (" +
						AnatomicalComparisonVersion.V2 + ") for unfriendly series, comparison ANATOMY",
						viewer.hashCode());

				    AnatomicalComparisonVersionFailoverHeuristic failoverHeuristic = registrationManager.getFailoverAlgorithmHeuristic();
				    // Only the NONE heuristic restricts the viewer here; other heuristics leave it
				    // unchanged.
				    if (failoverHeuristic == AnatomicalComparisonVersionFailoverHeuristic.NONE)
				    {
					if (LOGGER.isDebugEnabled())
					{
					    String logMsg = "";
					    if (!isInFirstTwoComparisonGroup)
						logMsg = "viewer which is not in the fist two comparison groups for (" + AnatomicalComparisonVersion.V2 + ")";
					    else
					    {
						dicomStudy study = viewer.getDicomStudy();
						Vector<dicomImage> images = study.getImages();
						ImageOrientation orientation = images != null ? DicomUtilities.getACSOrientation(images.get(images.size() / 2), true) : null;
						logMsg = "modality (" + study.getModality() + (orientation != null ? "," + orientation : "") +
							") which is unfriendly to (" + AnatomicalComparisonVersion.V2 + ")";
					    }

					    LOGGER.debug("Viewer #" + viewer.hashCode() + " ComparisonMode set to free because of the elected algorithm is (" + AnatomicalComparisonVersion.V2 +
						    ") and the failover heuristic (" + AnatomicalComparisonVersionFailoverHeuristic.NONE + ") applies to " + logMsg + ", comparison ANATOMY");
					}

					// Both failures give the combined cause; otherwise the single failing reason
					// is used.
					AnatomicalComparisonRestrictionCause restrictionCause = AnatomicalComparisonRestrictionCause.NONE;
					if (!isModalitiesFriendlyToAlgoV2 && !isInFirstTwoComparisonGroup)
					    restrictionCause = AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_AND_COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;
					else if (!isModalitiesFriendlyToAlgoV2)
					    restrictionCause = AnatomicalComparisonRestrictionCause.UNFRIENDLY_MODALITY_FOUND_FOR_V2;
					else if (!isInFirstTwoComparisonGroup)
					    restrictionCause = AnatomicalComparisonRestrictionCause.COMPARISON_GROUP_SIZE_2PLUS_FOR_V2;
					registrationManager.setRestrictionCause(restrictionCause);

					registrationManager.increaseSizeOfUnfriendlyModalities();

					// The viewer is set to FREE comparison, with false passed as its argument.
					viewer.freeComparison(false);
				    }
				}
			    }

			    break;
			}

			default:
			    break;
			}
		    }
		}
	    });
	}
    }

    /**
     * Queues removal of closed viewers from the blacklist, whitelist, decompressing, fusion and
     * parked sets, detaching the fusion listener from closed fusion viewers. The comparison list
     * and groups are not cleaned here, and the work runs only after tasks queued before it.
     */
    public void cleanViewersListsFromDeletedViewers()
    {
	String requestTracer = "";
	if (LOGGER.isDebugEnabled())
	{

	    requestTracer = "[CleanViewersListsFromDeletedViewers request @"
		    + DebugTools.getTimeStamp(System.currentTimeMillis()) + "]";
	    LOGGER
		    .debug("{}" +
			    " for viewers that ViewerManager is closing", requestTracer);
	}

	final String finalizeRequestTracer = requestTracer;
	comparisonExecution = comparisonExecutorService.submit(() -> {

	    String initializeIDChain2 = "";
	    if (LOGGER.isTraceEnabled())
	    {
		initializeIDChain2 = "[CleanViewersListsFromDeletedViewers @"
			+ DebugTools.getTimeStamp(System.currentTimeMillis())
			+ ", ExecutionFlow: "
			+ finalizeRequestTracer + "]";
	    }

	    if (LOGGER.isDebugEnabled())
		LOGGER.debug("Cleaning of of Comparison Manager's listed Viewers that ViewerManager is closing. {}",
			initializeIDChain2);

	    List<ImageSliceViewer> existing = ViewerManager.getImageSliceViewerList();

	    Set<ImageSliceViewer> toRemove = new HashSet<>();

	    for (ImageSliceViewer v : blacklistedViewers)
		if (!existing.contains(v)) toRemove.add(v);

	    listWasEffectivelyAltered = blacklistedViewers.removeAll(toRemove);
	    if (listWasEffectivelyAltered)
		if (LOGGER.isTraceEnabled())
		{
		    String blset = "";
		    String separator = "";
		    for (ImageSliceViewer isv : toRemove)
		    {
			blset += separator + isv.hashCode();
			separator = ", ";
		    }
		    LOGGER.trace("Removing blacklisted Viewers '{}', recently closed by ViewerManager",
			    blset);
		}

	    toRemove = new HashSet<>();
	    for (ImageSliceViewer v : whitelistedViewers)
		if (!existing.contains(v)) toRemove.add(v);

	    listWasEffectivelyAltered = whitelistedViewers.removeAll(toRemove);
	    if (listWasEffectivelyAltered)
		if (LOGGER.isTraceEnabled())
		{
		    String wlset = "";
		    String separator = "";
		    for (ImageSliceViewer isv : toRemove)
		    {
			wlset += separator + isv.hashCode();
			separator = ", ";
		    }
		    LOGGER.trace("Removing whitelisted Viewers '{}', recently closed by ViewerManager",
			    wlset);
		}

	    toRemove = new HashSet<>();
	    for (ImageSliceViewer v : decompressingViewers)
		if (!existing.contains(v)) toRemove.add(v);

	    decompressingViewers.removeAll(toRemove);
	    if (!toRemove.isEmpty())
		if (LOGGER.isTraceEnabled())
		{
		    String dlset = "";
		    String separator = "";
		    for (ImageSliceViewer isv : toRemove)
		    {
			dlset += separator + isv.hashCode();
			separator = ", ";
		    }
		    LOGGER.trace("Removing decompressing Viewers '{}', recently closed by ViewerManager",
			    dlset);
		}

	    toRemove = new HashSet<>();
	    for (ImageSliceViewer v : fusionInProgressViewers)
	    {
		if (!existing.contains(v)) toRemove.add(v);
	    }
	    for (ImageSliceViewer isv : toRemove)
	    {
		isv.getEventProducer().removeEventListener(listenerForFusionFinished);
	    }
	    fusionInProgressViewers.removeAll(toRemove);
	    if (!toRemove.isEmpty())
		if (LOGGER.isTraceEnabled())
		{
		    String dlset = "";
		    String separator = "";
		    for (ImageSliceViewer isv : toRemove)
		    {
			dlset += separator + isv.hashCode();
			separator = ", ";
		    }
		    LOGGER.trace(
			    "Removing fusion (in progress) Viewers '{}' (and associated listeners), recently closed by ViewerManager",
			    dlset);
		}

	    toRemove = new HashSet<>();
	    for (ImageSliceViewer v : decompressingSas)
		if (!existing.contains(v)) toRemove.add(v);

	    decompressingSas.removeAll(toRemove);
	    if (!toRemove.isEmpty())
		if (LOGGER.isTraceEnabled())
		{
		    String dlset = "";
		    String separator = "";
		    for (ImageSliceViewer isv : toRemove)
		    {
			dlset += separator + isv.hashCode();
			separator = ", ";
		    }
		    LOGGER.trace("Removing decompressing SAS Viewers '{}', recently closed by ViewerManager",
			    dlset);
		}


	});

    }

    /**
     * Finds tracked or parked viewers whose data loaded without sending the signal and whose
     * fusion is not pending, then passes each to viewerDecompressionFinished. The viewers are
     * collected first because that call removes them from the sets being scanned.
     */
    private void checkDecompressedViewers()
    {
	if (decompressingViewers.isEmpty() && decompressingSas.isEmpty()) return;

	Set<ImageSliceViewer> toWhitelist = new HashSet<>();
	for (ImageSliceViewer v : decompressingViewers)
	    if (isViewerDataLoaded(v) && !isFusionInProgressViewer(v)) toWhitelist.add(v);

	for (ImageSliceViewer v : decompressingSas)
	    if (isViewerDataLoaded(v) && !isFusionInProgressViewer(v)) toWhitelist.add(v);

	if (LOGGER.isDebugEnabled())
	    LOGGER.debug("Checking decompressing viewers. There are still #{}"
		    + " viewers in queue (amongst #{}"
		    + " fusion (in progress)). Flushing #{}"
		    + " which have already their data fully loaded (but never sent the signal)"
		    + " (and fusion finished if necessary).",
		    decompressingViewers.size(), fusionInProgressViewers.size(), toWhitelist.size());

	for (ImageSliceViewer v : toWhitelist)
	    this.viewerDecompressionFinished(v);
    }

    /**
     * Reports loaded data only when decompression has finished and the displayed study has no
     * uninitialised linked elements.
     */
    private boolean isViewerDataLoaded(ImageSliceViewer v)
    {
	if (decompressingViewers.contains(v) && !v.isDecompressionFinished()) return false;

	if (v.getDicomStudy() != null
		&& v.getCurrentDisplayedStudy().getDicomStudy().getLinkedElements()
			.hasUninitialisedLinks()) return false;

	return v.isDecompressionFinished();
    }

    /**
     * Returns the latest queued task, or null before any was queued.
     */
    public static Future<?> getComparisonExecution()
    {

	return comparisonExecution;
    }

    /**
     * The group is recorded only when the viewer is actually a member of the group for its Frame
     * of Reference; membership in the comparison list itself is not recorded.
     */
    public ComparisonInfo getComparisonInfo(ImageSliceViewer imageSliceViewer)
    {
	ComparisonInfo info = this.new ComparisonInfo(imageSliceViewer);

	String frameOfRef = getFrameOfReferenceUID(imageSliceViewer);

	if (comparisonGroups.containsKey(frameOfRef) &&
		comparisonGroups.get(frameOfRef).getViewers().contains(imageSliceViewer))

	    info.setViewerGroup(comparisonGroups.get(frameOfRef));

	info.setBlackListed(blacklistedViewers.contains(imageSliceViewer));
	info.setWhiteListed(whitelistedViewers.contains(imageSliceViewer));
	info.setDecompressing(decompressingViewers.contains(imageSliceViewer));

	return info;
    }

    /**
     * Identity equality, which matches the single-instance design.
     */
    @Override
    public boolean equals(Object obj)
    {
	return (this == obj);
    }

    /**
     * On the AWT thread, shows the message on every compared viewer; a non-empty message turns
     * progress on and reevaluates the algorithm promotion action, an empty one turns progress off.
     */
    public void notifyAnatomicalViewersFromAlgorithmPromotion(String message)
    {
	LorratecSwingUtilities.executeInAwtThread(() -> {
	    final Set<ImageSliceViewer> set = Collections.synchronizedSet(comparisonViewers);
	    synchronized (set)
	    {
		set.forEach(v -> {
		    v.setInfoLine(message);
		    if (message != "")
		    {
			v.setIndeterminateProgressState(true);
			Action action = v.getActions().getAction("PromoteComparisonAlgorithmAction");
			if (action != null) action.reevaluateEnabledAction();

		    }
		    else
		    {
			v.setIndeterminateProgressState(false);
		    }
		});
	    }
	});
    }

    public int getNumberOfComparisonGroups()
    {
	return comparisonGroups.size();
    }

    /**
     * With fewer than two groups every viewer counts as inside. Otherwise the viewer's UID is
     * compared with the first two keys in insertion order: with groups A, B and C, a viewer in C
     * returns false.
     */
    public boolean isViewerInFirstTwoComparisonGroup(ImageSliceViewer isv)
    {
	boolean insideFirstTwoComparisonGroup = false;

	if (comparisonGroups.size() < 2) insideFirstTwoComparisonGroup = true;
	else
	{
	    String frameOfReference = ComparisonManager.getInstance().getFrameOfReferenceUID(isv);
	    Iterator<String> it = comparisonGroups.keySet().iterator();
	    int i = 0;
	    while (it.hasNext() && i < 2 && !insideFirstTwoComparisonGroup)
	    {
		String frameOfReferenceTmp = it.next();
		insideFirstTwoComparisonGroup = frameOfReference.equals(frameOfReferenceTmp);
		i++;
	    }
	}

	if (LOGGER.isTraceEnabled())
	    LOGGER.trace("Viewer #{} is {}inside FirstTwoComparisonGroups", isv.hashCode(),
		    (insideFirstTwoComparisonGroup ? "" : "not "));

	return insideFirstTwoComparisonGroup;
    }

    /**
     * Reports only the initialization flag; the trace message notes when the manager is
     * initialized while no viewer is in the linked domain.
     */
    public boolean isComparisonOngoing()
    {
	if (LOGGER.isTraceEnabled())
	{
	    if (isInitialized && ViewerManager.getImageSliceViewerList(ImageSliceViewer.TAD_LINKED_VIEWERS).isEmpty())
		LOGGER.trace("Comparison is initialized but ViewerManager has no viewer with TAD {}", ImageSliceViewer.TAD_LINKED_VIEWERS);
	}

	return isInitialized;
    }
}
