package lorratec.om.image.events;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImageParam;
import lorratec.util.event.Event;

/**
 * Abstract class : event for update DisplayedImageParam parameters
 */
public abstract class DisplayedImageParamEvent extends Event
{

	/**
	 * The displayedImageParam instance containing values to be set
	 */
	private final DisplayedImageParam paramsAfter;

	/**
	 * The displayedImageParam instance before new values are set
	 */
	private final DisplayedImageParam paramsBefore;

	/**
	 * The dicomImageAndParam instance concerned by the event
	 */
	private DicomImageAndParam dicomImageAndParam = null;

	/**
	 * true, during quick updates, for example if the mouse is clicked and still holded.
	 */
	private final boolean isAdjusting;

	/**
	 * Constructor
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * 
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public DisplayedImageParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore) throws CloneNotSupportedException
	{
		// Events built through this constructor always report isAdjusting false.
		this(displayedImageParamAfter, displayedImageParamBefore, false);
	}

	/**
	 * Constructor
	 * 
	 * @param displayedImageParamAfter
	 *            The displayedImageParam instance containing values to be set, also used as the event source
	 * @param displayedImageParamBefore
	 *            The displayedImageParam instance before new values are set
	 * 
	 * @param isAdjusting
	 *            true, during quick updates, for example if the mouse is clicked and still holded.
	 * @throws CloneNotSupportedException
	 *             if the DisplayedImageParam instance isn't clonable
	 */
	public DisplayedImageParamEvent(DisplayedImageParam displayedImageParamAfter, DisplayedImageParam displayedImageParamBefore, boolean isAdjusting) throws CloneNotSupportedException
	{
		// The unclonеd after instance becomes the event source, while the getters return copies
		// taken below.
		super(displayedImageParamAfter);
		// Both objects are cloned so listeners see the values as they were when the event was
		// built, even if the originals change later. A null argument fails here before any field
		// is set.
		paramsAfter = displayedImageParamAfter.clone();
		paramsBefore = displayedImageParamBefore.clone();
		this.isAdjusting = isAdjusting;
	}

	public DisplayedImageParam getParamsAfter()
	{
		return paramsAfter;
	}

	public DisplayedImageParam getParamsBefore()
	{
		return paramsBefore;
	}

	/**
	 * Returns null until setDicomImageAndParam has been called, since the constructors never set
	 * it.
	 */
	public DicomImageAndParam getDicomImageAndParam()
	{
		return dicomImageAndParam;
	}

	/**
	 * This is the only mutable field; it can be set after construction and replaced on each call.
	 */
	public void setDicomImageAndParam(DicomImageAndParam displayedImage)
	{
		dicomImageAndParam = displayedImage;
	}

	public boolean isAdjusting()
	{
		return isAdjusting;
	}
}
