/*
 * Retrieves and displays the coded versions of a list of documents. performCommand may first pass
 * them through the history comparison check, then updates report status and computes image window
 * parameters if none were set. It then submits one task per document to a fixed pool of at most
 * four threads. Each task either reuses an already opened viewer (a 3D request outside fusion
 * mode) or calls DMManager.retrieveAndDisplayTheCodedVersions. The static currentCommandDocId set
 * keeps two retrievals of one document from overlapping across instances. performCommand returns
 * once the tasks are submitted, not when they finish, and setters only matter if called before it.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Controlable;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

/**
 * @brief Fetch data from TM Server and display it.
 */
public class LoadCodedCommand extends DMManagerCommand {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	private static final Logger REPORTING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING);
	
	private List<DocMM> documents;
	private MailboxDisplayer md;
	private HangingProtocolParam forcedViewerParams = null;
	/**
	 * No setter changes it here, so every retrieval is asked to open a viewer.
	 */
	private boolean openViewer = true;
	private boolean viewerMustBeLastUserNavigated = false;
	private Controlable controlable = null;
	private DMManager.DocumentLoadedCallback documentLoadedCallback = null;
	/**
	 * Filled by DisplayLayoutManager.optimizeDisplay when still null at performCommand. It stays
	 * null if memory runs short, and then only forcedViewerParams can supply a hanging protocol.
	 */
	private List<ImageWindowParam> iwps = null;
	private boolean isFusionMode = false;

	/**
	 * Ids of documents being retrieved right now, shared by every instance and used to keep two
	 * retrievals of one document from overlapping. It is a synchronized set touched from several pool
	 * threads.
	 */
	private static Set<String> currentCommandDocId = Collections.synchronizedSet(new HashSet<String>());

	public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
		this.documentLoadedCallback = documentLoadedCallback;
	}

	public void setViewerMustBeLastUserNavigated(boolean viewerMustBeLastUserNavigated) {
		this.viewerMustBeLastUserNavigated = viewerMustBeLastUserNavigated;
	}

	public void setControlable(Controlable controlable) {
		this.controlable = controlable;
	}

	public void setFusionMode(boolean isFusionMode) {
		this.isFusionMode = isFusionMode;
	}

	public LoadCodedCommand(List<DocMM> documents, MailboxDisplayer md) {
		if(REPORTING_LOGGER.isDebugEnabled()){ 
			REPORTING_LOGGER.debug("{}, LoadCodedCommand: {}", Thread.currentThread().getName(), StringUtilities.getInlineStackTrace());
		}
		this.md = md;
		// The caller's list is copied into a new Vector, so later changes to that list do not
		// reach the command.
		this.documents = new Vector<DocMM>();
		for (DocMM document : documents) {
			this.documents.add(document);
		}
	}

	public LoadCodedCommand(DocMM doc, MailboxDisplayer md) {
		if(REPORTING_LOGGER.isDebugEnabled()){ 
			REPORTING_LOGGER.debug("{}: LoadCodedCommand(doc = {}, status = {}): {}", new Object[] {Thread.currentThread().getName(), doc.getId(), doc.getFirstElement().getReportStatus(), StringUtilities.getInlineStackTrace()});
		}
		this.documents = new Vector<DocMM>();
		this.documents.add(doc);
		this.md = md;
	}
	
	public LoadCodedCommand(DocMM doc, MailboxDisplayer md, HangingProtocolParam forcedViewerParams) {
		this(doc, md);
		this.forcedViewerParams = forcedViewerParams;
	}
	
	private void putElementInList(final DocMM doc) {
		// add returns false while another task holds the id. The loop then polls until the id is
		// gone and tries add again, so only one task at a time claims an id. If two tasks wait on
		// one id, whichever add succeeds first wins and the other goes back to waiting.
		while (!currentCommandDocId.add(doc.getId())) {
			waitUntilNoMoreCommandInParallel(doc);
		}
	}

	/**
	 * Must follow every successful putElementInList, which the finally block in the task ensures.
	 * Without it, waiters for that id would poll forever.
	 */
	private void removeElementInList(final DocMM doc) {
		currentCommandDocId.remove(doc.getId());
	}

	public void performCommand(final DMManager dm) {

		if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated() && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			List<basicElHeader> list = new ArrayList<>();
			for (DocMM doc : documents) {
				// Documents already being retrieved are left out of the check. If every document
				// is in flight, the list is empty and the command returns without doing anything.
				if (!currentCommandDocId.contains(doc.getId())) {
					list.add(doc.getFirstElement());
				}
			}
			if (list.isEmpty() || !HistoryComparisonManager.checkThatElementCanBeOpen(list)) {
				return;
			}
		}

		if(PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("LoadCodedCommand for {}", DocMMHelper.getListOfDocIds(documents));
		}

		dm.updateReportStatusOfOpenedDocuments(documents);

		// The pool size is the maxParallelOpenings property, which defaults to the processor
		// count, capped at 4. For example, 8 processors and no property give min(4, 8) = 4, while
		// a property of 2 gives 2.
		int maxNbParallelThreads = thisLorratecApplication.getIntProperty("maxParallelOpenings", Runtime.getRuntime().availableProcessors());
		maxNbParallelThreads = Math.min(4, maxNbParallelThreads);
		ExecutorService executor = Executors.newFixedThreadPool(maxNbParallelThreads);

		if (iwps == null) {
			try {
				iwps = DisplayLayoutManager.getInstance().optimizeDisplay(documents, 0, lorratec.om.image.viewer.ViewerType.VIEWER_UNKNOWN, null);
			} catch (DisplayLayoutManager.NotEnoughMemoryException e) {
				LOGGER.error(e.getMessage(), e);
				LorratecDialog.outOfMemoryDialog(null);
			}
		}
		
		for (int i = 0; i < documents.size(); i++) {
			final DocMM doc = documents.get(i);

			// Because && binds tighter than ||, a parameter is picked for index i when layout
			// parameters are non-empty or a forced one is set. Otherwise it is null, and
			// isDmRetrieveNeeded then always asks for a full retrieval.
			final HangingProtocolParam currentHangingProtocolParam = iwps != null && !iwps.isEmpty() || forcedViewerParams != null ?
					DMManager.getHangingProtocolParam(forcedViewerParams, iwps, i) : null;

			if (currentHangingProtocolParam != null) {
				currentHangingProtocolParam.setViewerMustBeLastUserNavigated(viewerMustBeLastUserNavigated);
			}

			// Short pause before launching the retrieval of a PDF document
			try {
				if (DicomUtilities.isPdf(doc.getFirstElement())) {
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {}

			// The task captures doc and its parameter as finals, so each document keeps its own
			// index-based hanging protocol even though the tasks run later on pool threads.
			executor.execute(new Runnable() {
				public void run() {
					if (isDmRetrieveNeeded(doc, currentHangingProtocolParam)) {
						putElementInList(doc);

						Thread.currentThread().setName("dm.retrieveAndDisplay(" + doc.getId() + ")");
						try {
							dm.setPassResult(dm.retrieveAndDisplayTheCodedVersions(doc, md, openViewer, currentHangingProtocolParam, doc.isForceReload(), documentLoadedCallback, controlable));
						} finally {
							// The claim is released even when retrieval throws, so other commands
							// waiting on the same document can proceed.
							removeElementInList(doc);
						}
					}
				}
			});
		}

		// shutdown lets the queued tasks run but does not wait for them, so the perf log below
		// marks submission, not completion.
		executor.shutdown();

		if(PERF_LOGGER.isInfoEnabled()) {
			PERF_LOGGER.info("LoadCodedCommand DONE (executor launched) for {}", DocMMHelper.getListOfDocIds(documents));
		}
	}

	public void setForcedViewerParams(HangingProtocolParam forcedViewerParams) {
		this.forcedViewerParams = forcedViewerParams;
	}

	public void setImageWindowParam(List<ImageWindowParam> iwps) {
		this.iwps = iwps;
	}

	public String toString() {
		return "DMManagerCommand:LoadCodedCommand (" + (documents != null ? DocMMHelper.getListOfDocIds(documents) : "no doc") + ")";
	}

	/**
	 * Returns true, meaning a full retrieval, when no viewer is open for the document, no hanging
	 * protocol applies, or the document is being retrieved right now. For a 3D request outside
	 * fusion mode, an open 2D or 3D viewer lets it build a new viewer from the already loaded
	 * study, preferring the 2D one, and return false. Every other viewer type retrieves. Because
	 * this runs before putElementInList, a document in flight is fetched again after the wait.
	 */
	private boolean isDmRetrieveNeeded(DocMM doc, HangingProtocolParam currentHangingProtocolParam) {
		List<Viewer> viewers = ViewerManager.getViewerListForDoc(doc.getId());

		if (viewers.isEmpty() || currentHangingProtocolParam == null || currentCommandDocId.contains(doc.getId())) {
			return true;
		} else if (currentHangingProtocolParam.getViewerType() == ViewerType.VIEWER_3D && !isFusionMode) {

			DicomStudyViewer viewer2Dopened = getOpenedViewer(viewers, ViewerType.VIEWER_2D);
			DicomStudyViewer viewer3Dopened = getOpenedViewer(viewers, ViewerType.VIEWER_3D);

			if (viewer2Dopened == null && viewer3Dopened == null) {
				return true;
			} else if (viewer2Dopened != null) {
				createViewer(viewer2Dopened, currentHangingProtocolParam, doc.getId());
			} else {
				createViewer(viewer3Dopened, currentHangingProtocolParam, doc.getId());
			}
			return false;
		} else return true;
	}

	/**
	 * Picks the last study in the viewer whose document id equals docId and opens a new viewer on
	 * it with the given hanging protocol. It marks that viewer as last navigated when requested,
	 * gives it a ViewerURL, and reports it to the callback as a one-viewer set.
	 */
	private void createViewer(DicomStudyViewer dicomStudyViewer, HangingProtocolParam currentHangingProtocolParam, String docId) {
		List<dicomStudy> dicomStudies = dicomStudyViewer.getDicomStudies();
		dicomStudy studySelected = null;
		for (dicomStudy study : dicomStudies) {
			if (study.getDmRef().getId().equals(docId)) {
				studySelected = study;
			}
		}
		DicomStudyViewer studyViewer = DicomStudyViewer.createViewer(new DisplayedStudy(studySelected, currentHangingProtocolParam), true);
		if (viewerMustBeLastUserNavigated) {
			studyViewer.onUserNavigated("createViewer");
		}
		ViewerURL v = new ViewerURL(thisLorratecApplication.getName(), studySelected.getDmRef().getId(), studySelected.getId(), String.valueOf(dicomStudy.getIncrement()), studySelected.getDmRef().getName());
		studyViewer.setURL(v);
		if (documentLoadedCallback != null) {
			Set<Viewer> viewers = new HashSet<>();
			viewers.add(studyViewer);
			documentLoadedCallback.onViewerOpened(viewers);
		}

	}

	/**
	 * Returns the last DicomStudyViewer of the requested type in list order, or null if none
	 * matches.
	 */
	private DicomStudyViewer getOpenedViewer(List<Viewer> viewers, ViewerType typeOfViewer) {
		DicomStudyViewer openedViewer = null;
		for (Viewer viewer : viewers) {
			if (viewer instanceof DicomStudyViewer && ((DicomStudyViewer) viewer).getTypeOfViewer() == typeOfViewer) {
				openedViewer = (DicomStudyViewer) viewer;
			}
		}
		return openedViewer;
	}

	/**
	 * Only 1 or 0 can come back, since the set holds each id at most once.
	 */
	private int numberOfDocInParallel(DocMM doc) {
		if (currentCommandDocId.contains(doc.getId())) return 1;
		else return 0;
	}

	/*
	 * Waits while another command is already retrieving the same document.
	 * */
	private void waitUntilNoMoreCommandInParallel(DocMM doc) {
		// Polls every 500 ms. An interrupt is logged and the polling simply continues.
		while (0 != numberOfDocInParallel(doc)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public List<DocMM> getDocuments() {
		return documents;
	}

	public HangingProtocolParam getForcedViewerParams() {
		return forcedViewerParams;
	}

}
