/*
 * Comparator that waits for the first-resolution-available event on the given documents and treats
 * a study as ready once its first resolution exists. Comparison proceeds only when at least one
 * viewer has type "2D".
 */
package lorratec.awt;

import java.util.List;
import java.util.stream.Collectors;

import lorratec.om.Viewer;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.dicomStudy;

public class Viewer2DComparator extends ViewerComparator
{

	public Viewer2DComparator(List docIds)
	{
		super(EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE, docIds);
	}

	@Override
	public boolean isStudyReady(dicomStudy ds)
	{
		return ds != null && ds.isFirstResolutionAvailable();
	}

	public static void notifyFirstResolutionAvailable(dicomStudy ds)
	{
		ViewerListEventListener.notifyStudy(ds, EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE);
	}

	@Override
	public boolean checkValidityContext(List<Viewer> viewers)
	{
		// True as soon as one viewer reports type "2D".
		return viewers.stream().filter(v -> "2D".equals(v.getViewerType())).collect(Collectors.toList()).size() > 0;
	}

	public static boolean isWaitingForFirstResolution(dicomStudy ds)
	{
		return ViewerListEventListener.isWaiting(ds, EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE);
	}
}
