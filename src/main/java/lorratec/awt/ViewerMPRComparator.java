package lorratec.awt;

import java.util.List;
import java.util.stream.Collectors;

import lorratec.om.Viewer;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.dicomStudy;

/**
 * This type class is in charge of taking charge of dealing with decompression of MPR study (MPR firing event)
 */
public class ViewerMPRComparator extends ViewerComparator {

	/**
	 * Constructor with the decompression finished event type and list of doc for which it is to care
	 * @param docIds
	 */
	public ViewerMPRComparator(List docIds) {
		super(EventGroupManager.EVENT_DECOMPRESSION_FINISHED, docIds);
	}

	@Override
	public boolean isStudyReady(dicomStudy ds) {
		// A null study is never ready.
		return (ds != null && ds.isDecompressionFinished());
	}

	/**
	 * Fires a type event of type decompression finished with the study associated with the different doc ids
	 * @param ds
	 */
	public static void notifyLastResolutionAvailable(dicomStudy ds) {
		// Fires the decompression finished event for the study's doc and joined docs, and releases
		// any command queued for it.
		ViewerListEventListener.notifyStudy(ds, EventGroupManager.EVENT_DECOMPRESSION_FINISHED);
	}

	/**
	 * The context is valid only if at least one viewer reports type "3D"; an empty list is
	 * invalid.
	 */
	@Override
	public boolean checkValidityContext(List<Viewer> viewers) {
		// valid when at least one 3D viewer is present
		return viewers.stream().filter(v -> "3D".equals(v.getViewerType())).collect(Collectors.toList()).size() > 0;
	}

}
