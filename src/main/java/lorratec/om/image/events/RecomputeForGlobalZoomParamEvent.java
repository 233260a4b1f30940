package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for recomputing the params for the global zoom
 */
public class RecomputeForGlobalZoomParamEvent extends DisplayedImageParamEvent
{
	/**
	 * Constructor of the RecomputeForGlobalZoomParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public RecomputeForGlobalZoomParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore)
			throws CloneNotSupportedException
	{
		// Always a final update with isAdjusting false; the snapshots let listeners compare zoom
		// state before and after.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
