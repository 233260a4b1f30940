package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.RelativeViewerBounds;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.WeakReferencesList;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

import telvetro.video2.gui.VideoImageWindow;

/**
 * This static class maintains a global list of viewers in the virtual machine
 * allowing clients to have access to the management of fresh loaded images
 * within the GUI.
 *
 * @see lorratec.om.Viewer Viewer
 */
public final class ViewerManager {

	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * the list of viewers (Viewer.java) present within the JVM
	 */
	private static Set<Viewer> viewerList = new WeakReferencesList<>();

	/**
	 * pointer on the current browser (BrowserInterface)
	 */
	private static BrowserInterface refBrowser = null;

	/**
	 * pointer on the last active dm
	 */
	private static dm currentDm = null;

	/**
	 * listeners for changes on the viewer list
	 */
	private static List<ViewerListener> viewerListeners = new ArrayList<>();

	private static List<DmListener> dmListeners = new ArrayList<>();

	private static IEventProducer eventProducer = new DefaultEventProducer();

	private static Object addViewerLock = new Object();
	
	private static List<String> browserOpeningOrder = new ArrayList<>();

	static{
		// Loading this class also creates the FocusHistoryManager singleton.
		FocusHistoryManager.getInstance();
	}
	private ViewerManager() {

	}

	/**
	 * Get the list of instances of Viewer open in the JVM.
	 *
	 * @return The list of instances of viewers (Viewer)
	 */
	public static List<Viewer> getViewerList() {
		// A copy is returned under the lock so callers can iterate without holding it while
		// viewers come and go.
		synchronized (viewerList) {
			return new Vector<>(viewerList);
		}

	}

	/**
	 * Obtains the list of concerned document for all viewers open in the JVM.
	 *
	 * @return The list of documents (DocMM)
	 */
	public static List<DocMM> getViewerDocumentList() {
		synchronized (viewerList) {
			List<DocMM> documents = new ArrayList<>();
			viewerList.forEach(viewer -> {
				documents.addAll(viewer.getConcernedDocuments());
			});
			return documents;
		}
	}

	/**
	 * Obtain the list of ImageSliceViewer instances for this JVM. Those are the viewers
	 * slice by slice.
	 *
	 * @return The list of viewers (ImageSliceViewer)
	 */
	public static List<ImageSliceViewer> getImageSliceViewerList() {
		return getImageSliceViewer(getViewerList()).collect(Collectors.toList());
	}

	/**
	 * Obtain the list of instances of Viewer which have the specified
	 * 'toolApplicationDomain'
	 *
	 * @return The list of viewers (Viewer)
	 */
	public static List<Viewer> getViewerList(int toolApplicationDomain) {
		return getViewerList().stream().filter(v -> v instanceof ImageSliceViewer)
				.filter(v -> ((ImageSliceViewer) v).getToolApplicationDomain() == toolApplicationDomain)
				.collect(Collectors.toList());
	}

	/**
	 * Obtain the list of instances of ImageSliceViewer which have the specified
	 * 'toolApplicationDomain'
	 *
	 * @return The list of viewers (Viewer)
	 */
	public static List<ImageSliceViewer> getImageSliceViewerList(int toolApplicationDomain) {
		return getViewerList().stream().filter(v -> v instanceof ImageSliceViewer).map(ImageSliceViewer.class::cast)
				.filter(v -> v.getToolApplicationDomain() == toolApplicationDomain).collect(Collectors.toList());
	}

	/**
	 * Filter on a collection to return a stream of ImageSliceViewer
	 *
	 */
	public static Stream<ImageSliceViewer> getImageSliceViewer(Collection<? extends Viewer> viewerList) {
		return viewerList.stream().filter(v -> v instanceof ImageSliceViewer).map(ImageSliceViewer.class::cast);
	}

	/**
	 * Obtain instances of Viewer which are sorted depending on their position (first according
	 * to screen number, secondly to window position).
	 *
	 * @return a vector of Viewer.
	 */
	public static Vector<Viewer> getViewerListSortedByPosition() {
		return VectorUtilities.sort(getViewerList(), new ViewerDispositionComparator());
	}

	/**
	 * Obtain instances of visible Viewer which are sorted depending on their screen
	 * position (first according to screen number, secondly to window position).
	 *
	 * @return a list of Viewer.
	 */
	public static List<Viewer> getViewerListVisibleSortedByPosition() {
		List<Viewer> viewers = VectorUtilities.sort(getViewerList(), new ViewerDispositionComparator());
		return viewers.stream().filter(viewer -> viewer.isVisible()).collect(Collectors.toList());
	}

	/**
	 * Get the event producer.
	 *
	 */
	public static IEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * Obtain the list of opened DicomStudyViewer
	 *
	 * @return a Vector of DicomStudyViewer
	 */
	public static Vector<Viewer> getDicomStudyViewerList() {
		Vector<Viewer> result = new Vector<>();
		for (Viewer viewer : getViewerList()) {
			if (viewer instanceof DicomStudyViewer) {
				result.add(viewer);
			}
		}
		return result;
	}

	/**
	 * Obtain the list of opened Viewer for a document
	 * 
	 * @param docId Id of the document
	 * @return a Vector of Viewer
	 */
	public static Vector<Viewer> getViewerListForDoc(String docId) {
		return getViewerListForDoc(docId, false);
	}

	/**
	 * Obtain the list of opened Viewer for a document
	 * 
	 * @param docId            Id of the document
	 * @param includeIfJoined If viewer is a DicomStudy with joined docs, consider
	 *                         the viewer as concerned document if one of the
	 *                         joined docs match the given docId
	 * @return a Vector of Viewer
	 */
	public static Vector<Viewer> getViewerListForDoc(String docId, boolean includeIfJoined) {
		Vector<Viewer> result = new Vector<>();
		for (Viewer v : getViewerList()) {
			if (v.concernsDoc(docId)) {
				VectorUtilities.addElementUnique(result, v);
			} else if (includeIfJoined) {
				if (v.getCurrentEm() != null) {
					if (v.getCurrentEm() instanceof dicomStudy) {
						dicomStudy curAne = (dicomStudy) v.getCurrentEm();
						List<DocMM> joinedDocs = curAne.getJoinedDocuments();
						if (joinedDocs != null) {
							for (DocMM doc : joinedDocs) {
								if (doc == null) {
									continue;
								}
								// A joined document matches on its own id or on the id of its
								// first element, and the first match is enough.
								if (docId.equals(doc.getId())
										|| (doc.getFirstElement() != null && docId.equals(doc.getFirstElement().getId()))) {
									VectorUtilities.addElementUnique(result, v);
									break;
								}

							}
						}
					}
				}
			}
		}
		return result;
	}
	
	public static List<Viewer> getViewerListForDocs(List<String> docIds, boolean includeIfJoined) {
		List<Viewer> viewers = new Vector<>();
		for (String docId : docIds) {
			List<Viewer> docViewers = getViewerListForDoc(docId, includeIfJoined);
			VectorUtilities.addUniqueElements(viewers, docViewers);
		}
		
		return viewers;
	}
	
	public static DocMM getDocOfFirstViewerForAccessionNumber(String accessionNumber) {
		for (Viewer v : getViewerList()) {
			if (v instanceof ImageSliceViewer) {
				ImageSliceViewer iw = (ImageSliceViewer) v;
				if (iw.getDicomStudy() != null && iw.getDicomStudy().getExamIndex() != null
						&& iw.getDicomStudy().getExamIndex().equals(accessionNumber)) {
					return iw.getDicomStudy().getDmRef();
				}
			}
		}
		return null;
	}

	/**
	 * Add a new instance of Viewer to the viewerList. If this instance concerns
	 * a new document in this list, the viewer listeners are signaled thanks to
	 * the method addViewer().
	 * 
	 * @see #removeViewer(Viewer)
	 * @param newViewer New viewer
	 */
	public static void addViewer(final Viewer newViewer) {
		Collection<dm> newDms = new ArrayList<>();
		// New documents are worked out before the viewer is added. Afterward getViewerListForDoc
		// would find this viewer, and no document would look new.
		if(newViewer instanceof DicomStudyViewer) {
			DicomStudyViewer dicomStudyViewer = (DicomStudyViewer)newViewer;
			List<DocMM> concernedDocuments = dicomStudyViewer.getConcernedDocuments();
			for (DocMM docMM : concernedDocuments) {
				// A document counts as new only when no viewer shows it yet, so DmListener.addDm
				// fires once per document and not once per viewer.
				if(getViewerListForDoc(docMM.getId()).isEmpty()) {
					if (docMM instanceof dm) {
						newDms.add((dm)docMM);
					}
				}
			}
		}
		if (newViewer instanceof VideoImageWindow) {
			// Only one instance of VideoImageWindow is kept
			synchronized (addViewerLock) {
				VideoImageWindow currentVideoImageWindow = getCurrentVideoImageWindowInstance();
				addViewerToList(newViewer);
				if (currentVideoImageWindow != null) {
					// The new viewer, which plays its own video, is kept: the current one is closed
					// later on the event dispatch thread, as by its close button (its player stops)
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							currentVideoImageWindow.dispatchEvent(new WindowEvent(currentVideoImageWindow, WindowEvent.WINDOW_CLOSING));
						}
					});
				}
			}
		} else {
			addViewerToList(newViewer);
		}
		
		// Dm listeners are told only after the viewer is in the list, so a listener that queries
		// the manager already sees it.
		for (dm dm : newDms) {
			for(DmListener listener : dmListeners) {
				listener.addDm(dm);
			}
		}
	}

	private static void addViewerToList(Viewer e) {
		boolean isViewerAdded = false;
		synchronized (viewerList) {
			// A viewer already in the list is not added again, and listeners and the
			// NewViewerEvent fire only on a real add.
			if (!viewerList.contains(e)) {
				isViewerAdded = viewerList.add(e);
			}
		}

		if (isViewerAdded) {
			List<ViewerListener> listeners;
			// Listeners are copied under the lock and called outside it. A listener may then
			// remove itself during the call, as WeakViewerListener does, without a
			// ConcurrentModificationException.
			synchronized (viewerListeners) {
				listeners = new ArrayList<>(viewerListeners);
			}
			for (ViewerListener listener : listeners) {
				listener.addViewer(e);
			}

			getEventProducer().fireEvent(new NewViewerEvent(e));
		}
	}

	private static VideoImageWindow getCurrentVideoImageWindowInstance() {
		for (Viewer v : getViewerList()) {
			if (v instanceof VideoImageWindow) {
				return (VideoImageWindow) v;
			}
		}
		return null;
	}

	/**
	 * Bring to the front one of the viewers showing the doc whose id is specified.
	 * 
	 * @param th                  Dm id
	 * @param promptIfNotFound Show a dialog if viewer not found
	 * @return true if document was found
	 */
	public static boolean showViewerOfDm(String th, boolean promptIfNotFound) {
		int counter = 0;
		for (Viewer v : getViewerList()) {
			if (v.concernsDoc(th)) {
				counter++;
				v.toFront();
			}
		}

		if (counter == 0 && promptIfNotFound) {
			int response = LorratecDialog.dialog("",
					Language.translate("All viewers for this document are closed") + "\n"
							+ Language.translate("Open default viewer ?"),
					Language.translate("OK"), Language.translate("Cancel"),
					thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);

			if (response == 0) {
				// The reply 0 is OK. retrieveDm finds only a document that an open viewer holds;
				// without one there is nothing to play and the document counts as not found.
				dm document = retrieveDm(th, ViewerType.VIEWER_UNKNOWN);
				if (document != null) {
					document.play();
					return true;
				}
			}
		}
		return counter != 0;
	}

	/**
	 * Get the viewer for this URL.
	 *
	 * @return the Viewer.
	 */
	public static Viewer getViewer(ViewerURL e) {
		if (e == null || viewerList == null) {
			return null;
		}

		for (Viewer v : getViewerList()) {
			if (v.getURL() != null && v.getURL().toString().compareTo(e.toString()) == 0) {
				return v;
			}
		}

		return null;
	}

	/**
	 * Removes a particular instance of Viewer if it is present in the
	 * viewerList. If the viewerListeners are attached to ViewerManager the
	 * removeViewer method of these listeners are notified to signal the change.
	 */
	public static void removeViewer(Viewer e) {
		boolean removed;
		synchronized (viewerList) {
			removed = viewerList.remove(e);
		}

		// A viewer that is not in the list produces no events, so calling this twice is harmless.
		if (!removed) {
			return;
		}

		List<ViewerListener> listeners;
		synchronized (viewerListeners) {
			listeners = new ArrayList<>(viewerListeners);
		}
		for (ViewerListener listener : listeners) {
			listener.removeViewer(e);
		}

		getEventProducer().fireEvent(new RemoveViewerEvent(e));

		// This snapshot is taken after removal, so the comparison counts and the exit check below
		// see only the viewers that remain.
		List<Viewer> viewers = getViewerList();

		// Stop comparisons left with a single viewer
		List<Viewer> freeCompViewers = new Vector<>();
		List<Viewer> bedCompViewers = new Vector<>();
		for (Viewer v : viewers) {
			if (v instanceof ImageSliceViewer) {
				ImageSliceViewer iw = (ImageSliceViewer) v;
				if (iw.getMouseToolsManager().isActionSelected("FreeComparison")) {
					freeCompViewers.add(iw);
				} else if (iw.getMouseToolsManager().isActionSelected("BedPositionComparison")
						|| iw.getMouseToolsManager().isActionSelected("StartAnatomyComparison")) {
					bedCompViewers.add(iw);
				}
			}
		}

		// A free comparison needs at least two viewers. When exactly one is left in that mode, its
		// comparison is stopped.
		if (freeCompViewers.size() == 1) {
			// If there is only one viewer opened, in free comparison, there is nothing to compare it with so :
			((ImageSliceViewer) freeCompViewers.get(0)).stopComparison(false);
		}

		if (bedCompViewers.size() == 1) {
			// If there is only one viewer opened, in bed comparison, there is nothing to compare it with so :
			((ImageSliceViewer) bedCompViewers.get(0)).stopComparison(false);
		}

		if (tmr.isTmrLite()) {
			// In the lite mode, with the property set, closing the last viewer stops the
			// application.
			if (thisLorratecApplication.getBooleanProperty("exitAfterLastWindow", false) && viewers.isEmpty()) {
				LOGGER.info("'exitAfterLastWindow' is true, exiting....");
				BasicEntity.getInstance().stop();
			}
		}

		if(e instanceof DicomStudyViewer) {
			dicomStudy study = ((DicomStudyViewer)e).getDicomStudy();
			if(study != null) {
				DocMM doc = study.getDmRef();
				if(doc != null) {
					// The browserOpeningOrder list is changed here without its lock, while
					// setOpeningOrder takes that lock.
					browserOpeningOrder.remove(doc.getId());
				}
			}
		}
		// Documents that no other viewer still shows are reported to dm listeners as removed. This
		// check must run after the viewer has left the list.
		if(e instanceof DicomStudyViewer) {
			DicomStudyViewer dicomStudyViewer = (DicomStudyViewer)e;
			List<DocMM> concernedDocuments = dicomStudyViewer.getConcernedDocuments();
			for (DocMM docMM : concernedDocuments) {
				if(getViewerListForDoc(docMM.getId()).isEmpty()) {
					if (docMM instanceof dm) {
						for(DmListener listener : dmListeners) {
							listener.removeDm((dm)docMM);
						}
					}
				}
			}
		}
	}

	/**
	 * A document has moved from one element. By convention the doc is assumed
	 * to had only one element.
	 * 
	 * @param myEl  New basicElHeader
	 * @param myOldId Id of the db element before the update
	 */
	public static void updateElementId(basicElHeader myEl, String myOldId) {
		// getViewerList is rebuilt on every pass, and each viewer is assumed to have a URL.
		for (int i = 0; i < getViewerList().size(); i++) {
			ViewerURL vu = getViewerList().get(i).getURL();
			if (vu.getEmId().compareTo(myOldId) == 0) {
				vu.setEmId(myEl.getId());
			}
		}
	}

	/**
	 * Get the last viewer of the list for this document.
	 *
	 * @return the Viewer, or null if none
	 */
	public static Viewer getLastViewer(DocMM docMM) {
		if (docMM != null && docMM.getId() != null) {
			return getLastViewer(docMM.getId());
		}
		return null;
	}

	private static Viewer getLastViewer(String docId) {
		List<Viewer> list = getViewerList();
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				Viewer v = list.get(i);
				if (v.concernsDoc(docId)) {
					return v;
				}
			}
		}

		return null;
	}

	/**
	 * Get the first viewer of the list for this document.
	 *
	 * @return the Viewer.
	 */
	public static Viewer getFirstViewer(DocMM docMM) {
		if (docMM != null && docMM.getId() != null) {
			return getFirstViewer(docMM.getId());
		}
		return null;
	}

	public static Viewer getFirstViewer(String docId) {
		List<Viewer> list = getViewerList();
		if (list != null) {
			for (Viewer v : list) {
				if (v.concernsDoc(docId)) {
					return v;
				}
			}
		}

		return null;
	}

	/**
	 * Obtain the reference browser (the browser that sends requests to play
	 * images)
	 * 
	 * @return BrowserInterface
	 */
	public static BrowserInterface getReferenceBrowser() {
		return refBrowser;
	}

	/**
	 * Set the reference browser
	 * 
	 * @param theBrowser Browser to set
	 */
	public static void setReferenceBrowser(BrowserInterface theBrowser) {
		refBrowser = theBrowser;
	}

	/**
	 * Set the last copy of the selected dm
	 * 
	 * @param d Dm
	 */
	public static void setCurrentDm(dm d) {
		currentDm = d;
	}

	/**
	 * Get the last selected copy of the dm. May be empty if all dms are
	 * closed.
	 * 
	 * @return Last copy of the dm
	 */
	public static dm getCurrentDm() {
		return currentDm;
	}

	public static int numberOfDm() {
		return getDmList().size();
	}

	public static int getNumberOfOpenedViewers() {
		if (viewerList != null) {
			synchronized (viewerList) {
				return viewerList.size();
			}
		}

		return 0;
	}

	public static List<dm> getDmList() {
		Map<String, dm> map = new HashMap<>();
		for(Viewer viewer : getViewerList())	{
			if(viewer instanceof DicomStudyViewer) {
				DicomStudyViewer dicomStudyViewer = (DicomStudyViewer)viewer;
				List<DocMM> docs = dicomStudyViewer.getConcernedDocuments();
				for (DocMM docMM : docs) {
					if(docMM instanceof dm) {
						dm dm = (dm)docMM;
						map.put(dm.getId(), dm);
					}
				}
			}
		}

		// Keying by id collapses the same dm shown in several viewers into one entry. The result
		// has no set order.
		return new Vector<>(map.values());
	}

	public static dm retrieveDm(String id, ViewerType viewerType) {
		return retrieveDm(id, viewerType, false);
	}

	/**
	 * If a dm whose id matches the input id is found return it, unless the last
	 * viewer of that dm does not match the requested viewer type.
	 * If no dm is found returns null.
	 * 
	 * @param id  Id of the dm to retrieve
	 * @param viewerType  The requested type of viewer
	 * @param includeJoined Searches in joined documents as well
	 * @return The matching dm, or null
	 */
	private static dm retrieveDm(String id, ViewerType viewerType, boolean includeJoined) {
		dm document = null;
		List<dm> dms = getDmList();
		for (dm dm : dms) {
			// An exact id match wins. With includeJoined, a study that contains the id matches
			// too, and the first hit stops the search.
			if (id.compareTo(dm.getId()) == 0) {
				document = dm;
				break;
			} else if (includeJoined && dm.getFirstElement() instanceof dicomStudy
					&& ((dicomStudy) dm.getFirstElement()).contains(id)) {
				document = dm;
				break;
			}
		}

		// VIEWER_UNKNOWN skips the type check. Any other type rejects the document when the last
		// viewer's type differs or the binary value is negative.
		if (document != null && viewerType != ViewerType.VIEWER_UNKNOWN) {
			Viewer v = ViewerManager.getLastViewer(document);
			if (v != null && v instanceof DicomStudyViewer) {
				if (viewerType.getBinaryValue() < 0 || ((DicomStudyViewer) v).getTypeOfViewer() != viewerType) {

					document = null;
				}
			}
		}

		return document;
	}

	/**
	 * Retrieve the ElMM currently shown by the viewers concerning the given id.
	 * 
	 * @param elId            ElMM id
	 * @param includeIfJoined If viewer is a DicomStudy with joined docs, consider
	 *                         the viewer as concerned document if one of the
	 *                         joined docs match the given docId
	 * @return A list of ElMM
	 */
	public static List<ElMM> getInstancesOfElMM(String elId, boolean includeIfJoined) {
		List<Viewer> viewerListForDoc = getViewerListForDoc(elId, includeIfJoined);

		List<ElMM> result = new ArrayList<>();

		for (Viewer viewer : viewerListForDoc) {
			if (viewer.getCurrentEm() instanceof ElMM) {
				ElMM currentEm = (ElMM) viewer.getCurrentEm();
				result.add(currentEm);
			}

		}
		return result;
	}

	/**
	 * Close all viewers managed by the ViewerManager.
	 * 
	 * @return true if all viewers were closed
	 */
	public static boolean closeAllDocuments() {
		return closeAllDocuments(true);
	}

	/**
	 * Close all viewers managed by the ViewerManager.
	 * 
	 * @param checkMeasure Do we have to check and prompt for measure modifications
	 *                     ?
	 * @return True if all viewers were closed
	 */
	public static boolean closeAllDocuments(boolean checkMeasure) {
		ComparisonManager.getInstance().setAllViewersToBlackListAndReset();
		if (checkMeasure) {
			if (MeasureManager.getInstance().checkModifications()) {
				int ret = LorratecDialog.dialog(Language.translate("Unsaved measures"), Language
						.translate("Some measures have not been saved. Do you want to close the viewer anyway ?"),
						Language.translate("Save and close"), Language.translate("Close without saving"),
						Language.translate("Cancel"), MeasureManager.getInstance().getMeasureMainFrame(),
						LorratecDialog.ICON_WARNING);
				// see if we need to cancel
				switch (ret) {
				// Cancel shows the measure window and leaves every viewer open.
				case 2:
					MeasureManager.getInstance().showWindow(getCurrentImageSliceViewer());
					return false;
				// "Save and close" saves the measures and falls through to the close. "Close
				// without saving" simply closes.
				case 0:
					MeasureManager.getInstance().save(null);
				default:
					break;
				}
			}
		}
		PERF_LOGGER.info("Start closing all viewers");

		if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated()) {
			HistoryComparisonManager.getInstance().setHistoryComparisonActivated(false);
		}

		List<Viewer> view = getViewerList();
		// Closing a viewer can open or leave other viewers behind, so the list is read again until
		// it comes back empty.
		while (!view.isEmpty()) {
			// The loop walks backward so that later viewers close first.
			for (int i = view.size() - 1; i >= 0; i--) {
				closeViewer(view.get(i));
			}

			view = getViewerList();
		}
		
		// Any entry still left after the loop is dropped so the manager ends up empty.
		synchronized (viewerList) {
			viewerList.clear();
		}
		
		ComparisonManager.getInstance().cleanViewersListsFromDeletedViewers();
		
		// getDmList works from open viewers, and at this point none remain. The list is therefore
		// empty, and no dm is sent killChildren here.
		List<dm> dmList = getDmList();
		for (dm dm : dmList) {
			dm.killChildren();
		}

		PreviewFramesManager.getInstance().removeAllPreviewers();

		if (Capabilities.isMammo()) {
			HangingProtocolSequenceService.getInstance().reset();
		}

		DisplaySlotManager.getInstance().reset();

		notifyCloseManyDocs();

		PERF_LOGGER.info("End closing all viewers");

		System.gc();

		return true;
	}

	/**
	 * Close a given viewer.
	 */
	public static void closeViewer(Viewer v) {
		LOGGER.info("Closing: {}", v.toString());
		// dispose is called only when forceFinish reports failure, so a viewer that refuses to
		// finish is still torn down.
		if (!v.forceFinish()) {
			v.dispose();
		}

		// This remove call does not take the viewerList lock and fires no listener or
		// RemoveViewerEvent.
		viewerList.remove(v);
	}

	@Deprecated
	public static void addViewerListener(ViewerListener dl) {
		synchronized (viewerListeners) {
			viewerListeners.add(dl);
		}
	}

	@Deprecated
	public static void removeViewerListener(ViewerListener dl) {
		synchronized (viewerListeners) {
			viewerListeners.remove(dl);
		}
	}

	public static void addDmListener(DmListener dl) {
		dmListeners.add(dl);
	}

	public static void removeDmListener(DmListener dl) {
		dmListeners.remove(dl);
	}

	/**
	 * Get the list of viewers that partially match a relative area on the screen.
	 * 
	 * @param relBounds         (RelativeViewerBounds)
	 * @param screenPortionType (ScreenPortionType)
	 * @return a list of Viewers
	 */
	public static List<Viewer> getViewersIntersecting(RelativeViewerBounds relBounds,
			ScreenPortionType screenPortionType) {
		List<Viewer> result = new Vector<>();
		if (relBounds == null) {
			return result;
		}

		Rectangle target = DisplayOptimizer.getScreenCoordinatesFromRelativeViewerBounds(relBounds, screenPortionType);
		// Only intersections larger than a tenth of the target area count. For a 1000x800 target
		// the threshold is 80000 pixels, and integer division drops the remainder.
		int minTargetSurface = (target.width * target.height) / 10; // do not count 'viewers' that intersect less than
																	// 10% of the relbounds

		for (Viewer v : getViewerList()) { // do not count the invisible viewers
			if (v.isVisible()) {
				Rectangle bounds = v.getBounds();
				Rectangle2D intersection = bounds.createIntersection(target);
				// createIntersection returns a rectangle with negative width or height when the
				// two do not overlap. The product is then negative or zero and never passes the
				// threshold.
				if (intersection != null && (intersection.getWidth() * intersection.getHeight()) > minTargetSurface) {
					result.add(v);
				}
			}
		}
		return result;
	}

	/**
	 * Closes all instances of the specified document, or its children
	 *
	 * @param id Document id
	 * @return True if success, false if a viewer could not be closed
	 */
	public static boolean closeViewersForId(String id) {
		return closeViewersForId(id, false);
	}

	/**
	 * Closes all instances of the specified document, or its children
	 *
	 * @param id            Document id
	 * @param includeJoined If a viewer is a DicomStudy with joined docs, close it if one of
	 *                      the joined docs match the given docId
	 * @return True if success, false if a viewer could not be closed
	 */
	private static boolean closeViewersForId(String id, boolean includeJoined) {
		boolean result = true;
		try {
			List<Viewer> view = getViewerList();

			// The list is walked backward over a snapshot, so viewers that close and leave the
			// live list do not disturb the loop.
			for (int i = view.size() - 1; i >= 0; i--) {
				Viewer v = view.get(i);
				if (v != null) {
					boolean remove = false;
					// Both the dm id and the element id in the viewer URL are matched, so a
					// document id closes its viewers and so does a child element id.
					if (id.equals(v.getURL().getDmId()) || id.equals(v.getURL().getEmId())) {
						remove = true;
					} else if (includeJoined && v.getCurrentEm() instanceof dicomStudy) {
						List<DocMM> joinedDocuments = ((dicomStudy) v.getCurrentEm()).getJoinedDocuments();
						if (joinedDocuments != null) {
							for (DocMM docMM : joinedDocuments) {
								if (docMM == null) {
									continue;
								}
								if (id.equals(docMM.getId()) || (docMM.getFirstElement() != null
										&& id.equals(docMM.getFirstElement().getId()))) {
									remove = true;
								}
							}
						}
					}

					if (remove) {
						// A failed forceFinish makes the overall result false, but the remaining
						// viewers are still tried.
						if (!v.forceFinish()) {
							if (thisLorratecApplication.isUserInteractive()) {
								LOGGER.error("Impossible to kill [" + v.getURL().toString() + "]");
							}

							result = false;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Problem while closing viewers", e);
			result = false;
		}

		return result;
	}

	/**
	 * Close all viewers
	 */
	public static void closeAllViewer() {
		try {
			List<Viewer> view = getViewerList();
			for (int i = view.size() - 1; i >= 0; i--) {
				Viewer v = view.get(i);
				if (v != null) {
					if (!v.forceFinish()) {
						if (thisLorratecApplication.isUserInteractive()) {
							PERF_LOGGER.error("ViewerManager.closeAllViewer: Impossible to kill [" + v.getURL().toString() + "]");
						}
					}
				}
			}
		} catch (Exception e) {
			PERF_LOGGER.error("ViewerManager.closeAllViewer: ", e);
		}
	}

	/**
	 * Sets the preconfigured display functions used for the hanging
	 * protocol to the specified <code>Viewer</code>.
	 * 
	 * @param v                   Viewer to which the params are applied
	 * @param forcedViewerParams parameters forced by the system (hanging protocol or others)
	 */
	public static void setForcedParamsOnViewer(Viewer v, HangingProtocolParam forcedViewerParams) {
		if (v == null || forcedViewerParams == null) {
			return;
		}

		if (v instanceof ImageSliceViewer) {
			ImageSliceViewer iw = (ImageSliceViewer) v;
			ImageWindowParam iwp = iw.getImageWindowParam();

			if (forcedViewerParams != null) {
				if (forcedViewerParams.forceParamsTo(iwp)) {
					iw.updateFromImageWindowParam(iwp, false);
					iw.toFront();
				}
			}
		}
	}

	/**
	 * Reset the registration reference flag for all the opened viewers.
	 */
	public static void resetReferenceViewerFlag() {
		// This iteration and those in repaintAllViewers and consumeActionOnViewer run over the
		// live set without its lock.
		for (Viewer viewer : viewerList) {
			if (viewer instanceof ImageSliceViewer) {
				((ImageSliceViewer) viewer).setRegistrationReference(false);
			}
		}
	}

	/**
	 * Close all continuous viewers for a list of given documents, except the
	 * given one.
	 * 
	 * @param docIds       List of ids of dms (List of String)
	 * @param keepThisOne (Frame) optional viewer to keep open.
	 */
	public static void closeContinuousViewers(List docIds, Frame keepThisOne) {

		for (Object docId1 : docIds) {
			String docId = (String) docId1;
			List<Viewer> viewers = getViewerListForDoc(docId);

			// lastIndex is computed but never read. Every viewer of the document except
			// keepThisOne is finished.
			int lastIndex = viewers.size() - 1;
			if (keepThisOne == null)
				lastIndex--;

			for (Viewer v : viewers) {
				if (v != keepThisOne) {
					v.forceFinish();
				}
			}
		}

	}

	/**
	 * Closes all viewers for a specified patient.
	 */
	public static void closeViewersForPatient(final boolean force, final Patient thisPatient) {
		LOGGER.info("patient = " + thisPatient + ", force=" + force);

		if (thisPatient != null) {
			List<Viewer> viewerList = getViewerList();
			List<Viewer> viewersToClose = VectorUtilities.collect(viewerList, new Condition<Viewer>() {
				@Override
				public boolean test(Viewer object) {
					Viewer v = object;

					if (v.getCurrentEm() instanceof ElMM) {
						ElMM elMM = (ElMM) v.getCurrentEm();
						// Patients are matched by formatted name, ignoring case, rather than by
						// identity.
						return thisPatient.getFormattedName().equalsIgnoreCase(elMM.getPatient().getFormattedName());
					}

					return false;
				}
			});

			List<DocMM> closedDocuments = new Vector<>();
			for (Viewer viewer : viewersToClose) {
				if (viewer instanceof DicomStudyViewer) {
					List<DocMM> concernedDocuments = viewer.getConcernedDocuments();
					closedDocuments.addAll(concernedDocuments);
				}
				viewer.finish(force);
			}

			PreviewFramesManager.getInstance().removePreviewersContainsTheseDocuments(closedDocuments);

			notifyCloseManyDocs();
		}
	}

	/**
	 * Get the list of the area covered by a given viewer.
	 * 
	 * @param windowToLocate     Viewer (Viewer)
	 * @param nbViewersHVperScreen List of dimension for each monitor layout
	 * @return A list of Screen Positions (List of RelativeViewerBounds)
	 */
	public static List<RelativeViewerBounds> getRelativeViewerBounds(final Viewer windowToLocate,
			final Dimension nbViewersHVperScreen[]) {
		final Rectangle bounds = windowToLocate.getBounds();

		List<RelativeViewerBounds> result = new Vector<>();
		// Screens, rows and columns are all numbered from 1, which matches the points passed to
		// RelativeViewerBounds.
		for (int s = 1; s <= nbViewersHVperScreen.length; s++) {
			for (int y = 1; y <= nbViewersHVperScreen[s - 1].height; y++) {
				for (int x = 1; x <= nbViewersHVperScreen[s - 1].width; x++) {
					RelativeViewerBounds relBounds = new RelativeViewerBounds(new Point(x, y),
							new Point(nbViewersHVperScreen[s - 1].width, nbViewersHVperScreen[s - 1].height), s);
					Rectangle target = DisplayOptimizer.getScreenCoordinatesFromRelativeViewerBounds(relBounds,
							ScreenPortionType.ALL);
					// When borders are removed, the window rectangle is shrunk by its insets
					// before the hit test. Only the bottom inset is taken from height and added to
					// Y.
					if (ScreenUtilities.removeBorder()) {
						Insets insets = windowToLocate.getInsets();
						int boundsWithoutBorderX = (int) bounds.getX() + insets.left;
						int boundsWithoutBorderY = (int) bounds.getY() + insets.bottom;
						int boundsWithoutBorderWidth = (int) bounds.getWidth() - insets.left - insets.right;
						int boundsWithoutBorderHeight = (int) bounds.getHeight() - insets.bottom;
						final Rectangle boundsWithoutBorder = new Rectangle(boundsWithoutBorderX, boundsWithoutBorderY,
								boundsWithoutBorderWidth, boundsWithoutBorderHeight);
						if (boundsWithoutBorder.intersects(target)) {
							result.add(relBounds);
						}
					} else {
						if (bounds.intersects(target)) {
							result.add(relBounds);
						}
					}
				}
			}
		}

		return result;
	}

	public static List<Viewer> getLastViewersOpenedWithHP() {
		List<Viewer> viewerList = ViewerManager.getViewerList();
		for (int i = viewerList.size() - 1; i >= 0; i--) {
			Viewer v = viewerList.get(i);
			if (v instanceof ImageSliceViewer) {
				ImageSliceViewer sliceViewer = (ImageSliceViewer) v;
				if (sliceViewer.wasOpenedWithHP()) {
					// The result covers every viewer of the document of the most recently added
					// viewer that was opened with a hanging protocol. When there is none, the
					// result is null.
					return ViewerManager.getViewerListForDoc(sliceViewer.getDicomStudy().getDmRef().getId());
				}
			}
		}
		return null;
	}

	public interface ViewerListener {
		void addViewer(Viewer viewer);

		void removeViewer(Viewer viewer);
	}

	/**
	 * A weak event listener for a dispersed event listener. In order not to draw an
	 * object reference while waiting for events, this object must be used. Only the
	 * weak reference of the listener is kept.
	 *
	 */
	public static class WeakViewerListener implements ViewerListener {
		private final WeakReference<ViewerListener> listener;
		String listenerName;

		public WeakViewerListener(ViewerListener listener) {
			// The name is captured now so toString still works after the referent is gone.
			listenerName = "" + listener;
			this.listener = new WeakReference<>(listener);
		}

		@Override
		public void addViewer(Viewer v) {
			ViewerListener eventListener = listener.get();
			if (eventListener != null) {
				eventListener.addViewer(v);
			} else {
				// Once the real listener has been collected, this wrapper unregisters itself on
				// its next call. The copy made in addViewerToList and removeViewer makes that
				// removal possible.
				removeViewerListener(this);
			}
		}

		@Override
		public void removeViewer(Viewer v) {
			ViewerListener eventListener = listener.get();
			if (eventListener != null) {
				eventListener.removeViewer(v);
			} else {
				removeViewerListener(this);
			}
		}

		@Override
		public String toString() {
			return "WeakViewerListener(" + listenerName + ")";
		}
	}

	public interface DmListener {
		void addDm(dm document);

		void removeDm(dm document);
	}

	/**
	 * Gets the ImageSliceViewer which has been last activated, null if none
	 */
	public static synchronized ImageSliceViewer getCurrentImageSliceViewer() {
		// Starting at -1 means a viewer with activation date 0 can still be chosen. Among viewers
		// with equal dates, the first in the list wins.
		long max = -1;
		ImageSliceViewer current = null;
		for (Viewer v : getViewerList()) {
			if (v instanceof ImageSliceViewer) {
				long activationDate = v.getLastActivationDate();
				if (activationDate > max) {
					max = activationDate;
					current = (ImageSliceViewer) v;
				}
			}
		}
		return current;
	}

	/**
	 * Gets the Viewer which has been last activated, null if none
	 */
	public static synchronized Viewer getCurrentViewer() {
		long max = -1;
		Viewer current = null;
		for (Viewer v : getViewerList()) {
			long activationDate = v.getLastActivationDate();
			if (activationDate > max) {
				max = activationDate;
				current = v;
			}
		}
		return current;
	}

	/**
	 * Checks for the system property indicating that the
	 * default mode for the comparison should be the free comparison
	 * 
	 * @return True if the default mode for the comparison should be the free comparison, False otherwise
	 */
	public static boolean isForceFreeComparison() {
		String synch = thisLorratecApplication.getProperties("defaultCompareSynchronization");
		// The property must be set. A null value would make trim throw.
		return "free".equalsIgnoreCase(synch.trim());
	}

	/**
	 * Checks for the system property indicating that the
	 * default mode for the comparison should be the Bed (table) position comparison
	 * 
	 * @return True if the default mode for the comparison should be the bed (table) position comparison, False otherwise
	 */
	public static boolean isForceBedComparison() {
		String synch = thisLorratecApplication.getProperties("defaultCompareSynchronization");
		return "bed".equalsIgnoreCase(synch.trim());
	}

	/**
	 * 
	 * @param currentViewer The current dicom study viewer
	 * @return true if kill something
	 */
	public static boolean closeNonRelatedExamViewers(Viewer currentViewer) {
		if (!(currentViewer instanceof DicomStudyViewer)) {
			throw new IllegalArgumentException("Only a dicom study viewer can be used to this verification!");
		}
		dicomStudy currentDS = ((DicomStudyViewer) currentViewer).getDicomStudy();
		boolean closeViewer = false;
		for (Viewer viewer : getViewerList()) {
			if (currentViewer == viewer) {
				continue;
			}
			if (viewer instanceof DicomStudyViewer) {
				dicomStudy ds = ((DicomStudyViewer) viewer).getDicomStudy();
				// Other viewers of the same study but a different document id are kept open. Every
				// other viewer is finished, including viewers that do not show a study.
				if (currentDS.isSameStudy(ds) && !currentDS.getId().equalsIgnoreCase(ds.getId())) {
					continue;
				}
			}
			closeViewer = true;
			viewer.finish(true);
		}
		return closeViewer;
	}

	/**
	 * 
	 * @return true if kill something
	 */
	public static boolean closeMultiStudyViewers() {
		boolean closeViewer = false;
		for (Viewer viewer : getViewerList()) {
			if (viewer instanceof DicomStudyViewer) {
				// Only study viewers that show more than one study are finished.
				if (((DicomStudyViewer) viewer).getDisplayedStudies().size() > 1) {
					closeViewer = true;
					viewer.finish(true);
				}
			}
		}
		return closeViewer;
	}
	
	
	public static Comparator<Viewer> getViewerOpeningOrderComparator() {
		return new ViewerOpeningOrderComparator();
	}
	
	private static class ViewerOpeningOrderComparator implements Comparator<Viewer> {
		@Override
		public int compare(Viewer o1, Viewer o2) {
			if (o1 instanceof DicomStudyViewer && o2 instanceof DicomStudyViewer) {
				DicomStudyViewer viewer1 = (DicomStudyViewer) o1;
				DicomStudyViewer viewer2 = (DicomStudyViewer) o2;
				dicomStudy study1 = viewer1.getDicomStudy();
				dicomStudy study2 = viewer2.getDicomStudy();
				if (study1 != null && study2 != null) {
					DocMM doc1 = study1.getDmRef();
					DocMM doc2 = study2.getDmRef();
					if (doc1 != null && doc2 != null) {
						String id1 = doc1.getId();
						String id2 = doc2.getId();
						List<String> order = browserOpeningOrder;
						int position1 = order.indexOf(id1);
						int position2 = order.indexOf(id2);
						// Two study viewers are compared by browser opening order only when both
						// document ids are in that list. Otherwise they fall back to their
						// position in the viewer list, and then to URL text.
						if (position1 >= 0 && position2 >= 0) {
							return compare(position1, position2);
						}
					}
				}
			}
			List<Viewer> list = getViewerList();
			int position1 = list.indexOf(o1);
			int position2 = list.indexOf(o2);
			if (position1 >= 0 && position2 >= 0) {
				return compare(position1, position2);
			}
			// This fallback is reached when either viewer has already left the list. Both URLs
			// must then be non-null.
			return o1.getURL().toString().compareTo(o2.getURL().toString());
		}
		private int compare(int position1, int position2) {
			if (position1 < position2) {
				return -1;
			} else if (position1 > position2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public static void setOpeningOrder(List<DocMM> docs) {
		synchronized (browserOpeningOrder) {
			for (DocMM doc :docs) {
				String id = doc.getId();
				// Removing the id before adding it again moves a document that is already listed
				// to the end, so each id appears only once and the last one opened is last.
				browserOpeningOrder.remove(id);
				browserOpeningOrder.add(id);
			}
			int size = browserOpeningOrder.size();
			// The order list is capped at the 50 most recent ids. subList returns a view over the
			// old list, so later add and remove calls go through that view.
			if (size > 50) {
				browserOpeningOrder = browserOpeningOrder.subList(size - 50, size);
			}
		}
	}

	/**
	 * Repaint all viewers
	 */
	public static void repaintAllViewers(){
		for (Viewer viewer : viewerList) {
			viewer.repaint();
		}		
	}

	public static synchronized void notifyCurrentImageSliceViewerChanged(ImageSliceViewer viewer) {
		eventProducer.fireEvent(new CurrentImageSliceViewerChangeEvent(viewer, viewer));
	}

	public static synchronized void notifyCurrentPhaseChanged(ImageSliceViewer viewer) {
		eventProducer.fireEvent(new CurrentPhaseChangeEvent(viewer, viewer));
	}

	public static synchronized void notifyImageSliceViewerLayoutChanged(ImageSliceViewer viewer, String newLayoutId) {
		eventProducer.fireEvent(new ImageSliceViewerLayoutChangeEvent(viewer, newLayoutId));
    }

	public static synchronized void notifyCloseManyDocs() {
		getEventProducer().fireEvent(new CloseManyDocsEvent());
    }

	public static class CurrentImageSliceViewerChangeEvent extends Event {

		private ImageSliceViewer currentViewer;

		public CurrentImageSliceViewerChangeEvent(Object source, ImageSliceViewer currentViewer) {
			super(source);
			this.currentViewer = currentViewer;
		}

		public ImageSliceViewer getCurrentViewer() {
			return currentViewer;
		}
	}

	public static class CurrentPhaseChangeEvent extends Event {

		private ImageSliceViewer currentViewer;

		public CurrentPhaseChangeEvent(Object source, ImageSliceViewer currentViewer) {
			super(source);
			this.currentViewer = currentViewer;
		}

		public ImageSliceViewer getCurrentViewer() {
			return currentViewer;
		}
	}

	public static class ImageSliceViewerLayoutChangeEvent extends Event<Viewer> {

		String newLayoutId ;

		public ImageSliceViewerLayoutChangeEvent(Viewer source, String newLayoutId) {
			super(source);
			this.newLayoutId = newLayoutId;
		}

		public String getNewLayoutId() {
			return this.newLayoutId;
		}
	}

	public static class NewViewerEvent extends Event<Viewer> {

		public NewViewerEvent(Viewer viewer) {
			super(viewer);
		}

	}

	public static class RemoveViewerEvent extends Event<Viewer> {

		public RemoveViewerEvent(Viewer viewer) {
			super(viewer);
		}

	}

	public static class CloseManyDocsEvent extends Event {

		public CloseManyDocsEvent() {
			super(new Object());
		}

	}

	private static class ViewerDispositionComparator implements Comparator<Viewer> {

		@Override
		public int compare(Viewer o1, Viewer o2) {
			Point pos1 = o1.getLocation();
			Point pos2 = o2.getLocation();
			int screenNb1 = ScreenUtilities.findTheScreen(pos1);
			int screenNb2 = ScreenUtilities.findTheScreen(pos2);
			if (screenNb1 == screenNb2) {
				// Windows whose tops differ by less than 10 pixels count as one row and are
				// ordered left to right. Otherwise the higher window comes first. The difference
				// is truncated to int, so two windows 0.5 pixels apart compare as equal.
				if (Math.abs(pos1.getY() - pos2.getY()) < 10) {
					return (int) (pos1.getX() - pos2.getX());
				} else {
					return (int) (pos1.getY() - pos2.getY());
				}
			} else {
				// Different screens are ordered by screen number before any position is looked at.
				return screenNb1 - screenNb2;
			}
		}

	}

	/**
	 * Returns the comparison mode that is the most used between all opened viewer
	 * windows
	 * 
	 * @return Comparison mode
	 */
	public static int getComparisonMode() {
		// With no viewers open the result is mode 0. This size check runs without holding the
		// viewerList lock.
		if (viewerList.size() == 0) {
			return 0;
		}

		int[] comparisonModeCounters = { 0, 0, 0, 0 };
		consumeActionOnViewer(v -> comparisonModeCounters[v.getComparisonMode()]++);

		int indexOfMax = 0;
		for (int i = 1; i < comparisonModeCounters.length; i++) {
			// Ties go to the higher mode because of <=; with counts {2,0,2,0} the result is 2, not
			// 0. Modes must lie in 0..3, since the counter array has four slots and any other
			// value throws ArrayIndexOutOfBoundsException.
			if (comparisonModeCounters[indexOfMax] <= comparisonModeCounters[i]) {
				indexOfMax = i;
			}
		}
		return indexOfMax;
	}

	public static void refreshComparisonModeStatus() {
		consumeActionOnViewer(v -> v.refreshComparisonModeStatus());
	}

	public static void resetTransformation() {
		consumeActionOnViewer(v -> v.resetTransformation());
	}

	private static void consumeActionOnViewer(Consumer<? super ImageSliceViewer> action) {
		viewerList.stream().filter(v -> v instanceof ImageSliceViewer).map(ImageSliceViewer.class::cast)
				.forEach(action);
	}
	
	/**
	 * Return the list of currently opened patients
	 * 
	 * @return the list of currently opened patients
	 */
	public static List<Patient> getCurrentlyOpenedPatients() {
		List<Viewer> viewers = getViewerList();
		Vector<DocMM> docMms = new Vector<>();
		for (Viewer viewer : viewers) {
			if(viewer instanceof DicomStudyViewer) {
				dicomStudy dicomStudy = ((DicomStudyViewer)viewer).getDicomStudy();
				// Joined documents, when present, take the place of the study's own dm.
				if(dicomStudy.getJoinedDocuments() == null || dicomStudy.getJoinedDocuments().isEmpty()) {
					docMms.add(dicomStudy.getDmRef());
				}else {
					docMms.addAll(dicomStudy.getJoinedDocuments());
				}
			}
			if(viewer instanceof StructuredReportViewer) {
				docMms.add(viewer.getCurrentEm().getDmRef());
			}
		}
		List<Patient> patients = new ArrayList<>();
		for (DocMM doc : docMms) {
			// a document made for a video opened from a file holds no element, hence no patient
			if (doc.getFirstElement() == null) {
				continue;
			}
			Patient p = doc.getFirstElement().getPatient();
			// Patients are de-duplicated with equals, keeping the order in which they were first
			// seen.
			if(!patients.contains(p)) {
				patients.add(p);
			}
		}
		return patients;
	}
}
