/*
 * Base for listeners that start a comparison across the image-slice viewers of a set of documents.
 * perform fetches those documents' viewers and lets the subclass veto through
 * checkValidityContext. It then moves each image-slice viewer to its last clicked slice. Finally
 * it either starts a free comparison or builds and runs a comparison starter.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.om.Viewer;
import lorratec.om.image.EventGroupManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerComparisonStarter;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.Condition;
import lorratec.util.DebugTools;
import lorratec.util.VectorUtilities;

/**
 * Create the list of viewers waiting for decompression and listen for its completion,
 * then create the comparison 
 */
public abstract class ViewerComparator extends ViewerListEventListener
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_REGISTRATION );

	public ViewerComparator(int eventType, List docIds)
	{
		super(eventType, docIds);
	}

	@Override
	public void perform()
	{
		List<Viewer> viewers = ViewerManager.getViewerListForDocs(getSourceObjects(), true);

		//Check that we should compare (mostly for 2D)
		if (!checkValidityContext(viewers))
			return;

		// Collect Viewers
		List<Viewer> imageSliceViewers = VectorUtilities.collect(viewers, new Condition<Viewer>()
		{
			public boolean test(Viewer viewer)
			{
				return viewer instanceof ImageSliceViewer;
			}
		});

		// With no image-slice viewers, perform does nothing.
		if (!imageSliceViewers.isEmpty())
		{
			for (Viewer viewer : imageSliceViewers)
				((ImageSliceViewer) viewer).forceLastClickedImageSlice();

			// A forced free comparison is started from the first image-slice viewer only and skips
			// the comparison starter.
			if (ViewerManager.isForceFreeComparison())
				((ImageSliceViewer) imageSliceViewers.get(0)).freeComparison(true);
			else
			{
				// Local registering
				ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter =
					new ImageSliceViewerComparisonStarter(imageSliceViewers);
				// Anatomy-based comparison is used unless bed comparison is forced. The starter is
				// told this request is not from the originator.
				imageSliceViewerComparisonStarter.setUseAnatomyComparison(!ViewerManager.isForceBedComparison());
				imageSliceViewerComparisonStarter.setiAmTheOriginator(false);
	
				ImageSliceViewer originViewer = null;
				// With history comparison active, the current viewer is mapped back to its
				// original. If that is an image-slice viewer, it becomes the origin and the
				// current viewer is excluded as a reference.
				if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated())
				{
					Viewer originalViewer =
						HistoryComparisonManager.getInstance().getCurrentViewerFromMappedViewer(ViewerManager.getCurrentViewer());
					if (originalViewer != null && originalViewer instanceof ImageSliceViewer)
					{
						originViewer = (ImageSliceViewer) originalViewer;
						imageSliceViewerComparisonStarter.setOriginalViewer(originViewer);
						imageSliceViewerComparisonStarter.setExcludedReferenceViewer(ViewerManager.getCurrentViewer());
					}
				}	
				// Stays empty unless trace logging is on; then it holds the origin viewer's hash
				// and a timestamp to tie log lines to this request.
				String initializeID = "";
				if (LOGGER.isTraceEnabled())
				{
					initializeID = "ViewerComparator request " +
						(originViewer != null ? "from Viewer #" +
							originViewer.hashCode() : "") +
						" @" +
						DebugTools.getTimeStamp(System.currentTimeMillis());
					LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
				}
				imageSliceViewerComparisonStarter.compare(initializeID);		
			}
		}
	}
	
	/**
	 * Returning false makes perform stop before any viewer is changed.
	 */
	abstract boolean checkValidityContext(List<Viewer> viewers);
	
	/**
	 * Shortcut that asks about the first-resolution-available event.
	 */
	public static List<String> getDocIdsWaitingWith(DocMM doc)
	{
		return getDocIdsWaitingWith(doc, EventGroupManager.EVENT_FIRST_RESOLUTION_AVAILABLE);
	}
}
