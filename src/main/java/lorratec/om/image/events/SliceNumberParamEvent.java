package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update slice number
 */
public class SliceNumberParamEvent extends DisplayedImageParamEvent
{
	/**
	 * Constructor of the SliceNumberParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public SliceNumberParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore) throws CloneNotSupportedException
	{
		// Always a final update with isAdjusting false; both parameter objects are cloned by the
		// base constructor.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
