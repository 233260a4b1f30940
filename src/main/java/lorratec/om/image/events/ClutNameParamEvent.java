package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update clut
 */
public class ClutNameParamEvent extends DisplayedImageParamEvent
{

	/**
	 * Constructor of the ClutNameParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public ClutNameParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore) throws CloneNotSupportedException
	{
		// No adjusting flag is accepted here, so this event always reports isAdjusting false and
		// marks one finished clut change.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
