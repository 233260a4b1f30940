package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update zoom
 */
public class ZoomParamEvent extends DisplayedImageParamEvent
{

	/**
	 * Constructor of the ZoomParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @param isAdjusting
	 *            true, during quick updates, for example if the mouse is clicked and still holded.
	 * 
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public ZoomParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore, boolean isAdjusting) throws CloneNotSupportedException
	{
		// Zoom may be sent repeatedly with isAdjusting true while dragging, and a final event with
		// false ends the sequence.
		super(displayedImageParamAfter, displayedImageParamBefore, isAdjusting);
	}
}
