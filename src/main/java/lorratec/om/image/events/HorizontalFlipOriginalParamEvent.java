package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update flip horizontal to the original state
 */
public class HorizontalFlipOriginalParamEvent extends DisplayedImageParamEvent
{

	/**
	 * Constructor of the HorizontalFlipOriginalParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public HorizontalFlipOriginalParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore)
			throws CloneNotSupportedException
	{
		// Always a final update with isAdjusting false; the before and after values are clones
		// taken when this event is built.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
