package lorratec.om.image.events;

import lorratec.om.image.DisplayedImageParam;

/**
 * Event for update flip horizontal for comparison in mammography
 */
public class HorizontalFlipForComparisonInMammoParamEvent extends DisplayedImageParamEvent
{

	/**
	 * Constructor of the HorizontalFlipForComparisonInMammoParamEvent
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public HorizontalFlipForComparisonInMammoParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore)
			throws CloneNotSupportedException
	{
		// Always a final update with isAdjusting false; both parameter objects are snapshotted by
		// the base constructor.
		super(displayedImageParamAfter, displayedImageParamBefore);
	}
}
