package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update contrast and luminance
 */
public class ContrasteAndLuminanceParamEvent extends DisplayedImageParamEvent
{
	/**
	 * Constructor of the ContrasteAndLuminanceParamEvent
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
	public ContrasteAndLuminanceParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore, boolean isAdjusting)
			throws CloneNotSupportedException
	{
		// Passing isAdjusting lets listeners skip heavy work during a drag and act on the final
		// event, where it is false.
		super(displayedImageParamAfter, displayedImageParamBefore, isAdjusting);
	}
}
