package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update offset
 */
public class OffsetParamEvent extends DisplayedImageParamEvent
{
	/**
	 * Constructor of the OffsetParamEvent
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
	public OffsetParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore, boolean isAdjusting) throws CloneNotSupportedException
	{
		// Offset changes may arrive as a stream with isAdjusting true during a drag, then one with
		// false at the end.
		super(displayedImageParamAfter, displayedImageParamBefore, isAdjusting);
	}
}
