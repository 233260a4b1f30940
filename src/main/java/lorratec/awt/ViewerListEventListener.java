package lorratec.awt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.db.DocMM;
import lorratec.entity.tmr.IDMManagerProvider;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.util.VectorUtilities;

/**
 * This type class is in charge of taking charge of dealing with decompression of study (fireing event)
 * 
 *
 */
public abstract class ViewerListEventListener extends EventGroupManager.EventGroupListener {

	/**
	 * Commands deferred until a study finishes decompressing, keyed by study; at most one per
	 * study, since a later put replaces the earlier command. The map is static and unsynchronized,
	 * so it is shared by all listeners and must be touched from one thread.
	 */
	private static final Map<dicomStudy, DMManagerCommand> QUEUED_COMMANDS = new HashMap<dicomStudy, DMManagerCommand>();

	/**
	 * Constructor with specific filted type and list of doc for which it is to care
	 * @param eventTypeFilter
	 * @param theDoc
	 */
	public ViewerListEventListener(int eventTypeFilter, List theDoc) {
		super(eventTypeFilter, theDoc);
	}


	/**
	 * @param ds the study to be checked
	 * @return true if study is ready to be fired
	 */
	public abstract boolean isStudyReady(dicomStudy ds);

	/**
	 * Updates the listener when the study is ready
	 * Launches the viewer when all studies of a sequence are downloaded and when the decompression of all studies is finished
	 */
	@Override
	public void update() {
		
		// gets the list of viewers associated to the doc id
		List<Viewer> viewers = ViewerManager.getViewerListForDocs(getSourceObjects(), true);
		for (Viewer v : viewers) {
			
			
			// Only image slice viewers carry a study; other viewer types are skipped silently.
			if (v instanceof ImageSliceViewer) {
				// we get its associated study
				dicomStudy ds = ((ImageSliceViewer)v).getDicomStudy();
				
				// we check if the study is ready (i.e.: decompression finished)
				// and if the study has an associated doc 
				// if these conditions are true then the viewer have to be displayed
				if (ds != null && isStudyReady(ds) && ds.getDmRef() != null)
					// creation of a new typed event corresponding to the id of the doc and to the filter type,
					// and fired it
					
					EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(ds.getDmRef().getId(), getEventType()));
			}
		}
	}

	/**
	 * Fires an event when the study ds is ready
	 * @param ds the study which firing the event
	 * @param typeEvent the type of the event
	 */
	public static void notifyStudy(dicomStudy ds, int typeEvent) {
		// A null study fires nothing and leaves any queued command in place.
		if (ds == null)
			return;
		
		// if there is an associated doc to the study then event of id docId and type typeEvent is generated and fired
		if (ds.getDmRef() != null)
			EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(ds.getDmRef().getId(), typeEvent));

		// if there are joined doc (MPR) they are also given to the listener by creating an event for each joined doc
		List<DocMM> joined = ds.getJoinedDocuments();
		// A null joined list means no MPR docs; each joined doc gets its own event so listeners
		// keyed on those ids are released too.
		if (joined != null) {
			for (DocMM doc : joined)
				EventGroupManager.getInstance().fireEvent(new EventGroupManager.TypedEvent(doc.getId(), typeEvent));
		}
		
		// process any command in queue for this study
		DMManagerCommand command = QUEUED_COMMANDS.get(ds);
		// The entry is removed before the command is handed on, so a second notify for the same
		// study cannot dispatch it twice.
		if (command != null) {
			// first remove
			QUEUED_COMMANDS.remove(ds);
			((IDMManagerProvider)ViewerManager.getReferenceBrowser()).getDMManager().setCommand(command, CommandPriority.PRIORITY_NORMAL);
			
			// cache the command for the active hanging protocol sequence
			HangingProtocolSequenceService hpss = HangingProtocolSequenceService.getInstance();
			// The command is cached only while a hanging protocol sequence is active; otherwise it
			// is only sent to the manager.
			if (hpss.isActive()) {
				hpss.addCommandToCache(command, ds.getDmRef());
			}
			
			
		}
		
	}

	/**
	 * the study is being waited for decompression
	 * @param ds
	 * @return true if the study is waiting
	 */
	public static boolean isWaiting(dicomStudy ds, int eventTypeFilter) {
		// True as soon as the main doc or any joined doc still has a pending event of this type; a
		// study with neither a doc ref nor joined docs is never waiting. ds must not be null.
		if (ds.getDmRef() != null  && EventGroupManager.getInstance().isWaitingForEvent(eventTypeFilter, ds.getDmRef().getId()))
			return true;

		List<DocMM> joined = ds.getJoinedDocuments();
		if (joined != null) {
			for (DocMM doc : joined)
				if (EventGroupManager.getInstance().isWaitingForEvent(eventTypeFilter, doc.getId()))
					return true;
		}
		return false;
	}

	/**
	 * Provides all the docs waiting for the same type of event in each studiy group of the document
	 * and which the given doc is waiting with
	 * @param doc the doc to check
	 * @return the list of docs waiting with doc
	 */
	public static List<String> getDocIdsWaitingWith(DocMM doc, int eventTypeFilter) {
		// The doc's own id and its joined ids are collected so they can be dropped from the result
		// at the end.
		List<String> idsToRemove = new ArrayList<String>();
		idsToRemove.add(doc.getId());
		
		// if the doc is in the listeners (i.e. waiting)
		// we get all the listeners waiting with the doc (cf. level of checkin, patient, study) 
		List<EventGroupManager.EventGroupListener> listeners = EventGroupManager.getInstance().getListenersWaitingWith(eventTypeFilter, doc.getId());
		// Joined documents are only looked up when the doc's first element is a study; for any
		// other content only the doc's own listeners count.
		if (doc.getFirstElement() instanceof dicomStudy) {
			// then, in case of MPR process, we get all the listeners with the joined documents
			List<DocMM> joined = ((dicomStudy)doc.getFirstElement()).getJoinedDocuments();
			if (joined != null) {
				for (DocMM docJ : joined) {
					List<EventGroupManager.EventGroupListener> joinedListeners = EventGroupManager.getInstance().getListenersWaitingWith(eventTypeFilter, docJ.getId());
					// Adding without duplicates keeps a listener shared by the doc and a joined
					// doc from being scanned twice.
					VectorUtilities.addUniqueElements(listeners, joinedListeners);
					idsToRemove.add(docJ.getId());
				}
			}
		}
		List<String> docIds = new ArrayList<String>();
		for (EventGroupManager.EventGroupListener listener : listeners) {
			// Only comparator listeners contribute ids; other listener kinds waiting on the same
			// event are ignored.
			if (listener instanceof ViewerComparator) {
				// we get all the ids in study group
				List ids = listener.getSourceObjects();
				for (Object object : ids) {
					VectorUtilities.addElementUnique(docIds, (String)object);
				}
			}
		}
		// Example: listeners covering {A, B, C} for doc A with joined doc B give [C].
		docIds.removeAll(idsToRemove);		// we remove the doc itself and its MPR doc ids
		return docIds;
	}

	
	
	/**
	 * If the study is still in decompression, then we save command to be executed at the end of load
	 * @param study
	 */
	public static void addToAlreadyQueuedCommandCollection(dicomStudy study, DMManagerCommand command) {
        // Replaces any command already queued for this study; it runs on the next notifyStudy for
        // that study.
        QUEUED_COMMANDS.put(study, command);
	}


}
