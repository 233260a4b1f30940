package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update filtering
 */
public class FilteringParamEvent extends DisplayedImageParamEvent
{
	/**
	 * Constructor of the FilteringParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * 
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public FilteringParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore) throws CloneNotSupportedException
	{
		// The two-argument form always reports isAdjusting false, so a filtering change is
		// delivered as one final update.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
