package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update color inverted
 */
public class ColorInvertedParamEvent extends DisplayedImageParamEvent
{

	/**
	 * Constructor of the ColorInvertedParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public ColorInvertedParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore) throws CloneNotSupportedException
	{
		// Both parameter objects are cloned by the base constructor, so the inversion state
		// recorded here is fixed at creation time.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
