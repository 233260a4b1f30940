package lorratec.om.image.events;

import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;

/**
 * Event which executed when the DicomImage replaced
 */
public class ReplaceDicomImageEvent extends Event
{
	/** The old image */
	private final dicomImage replacedImage;

	/** The new image */
	private final dicomImage newImage;

	public ReplaceDicomImageEvent(Object source, dicomImage replacedImage, dicomImage newImage)
	{
		// The given source is what listeners receive as the event source.
		super(source);
		// Both images are kept as given, not copied, and either may be null if the caller passes
		// null.
		this.replacedImage = replacedImage;
		this.newImage = newImage;
	}

	/**
	 * Get the old image
	 */
	public dicomImage getReplacedImage()
	{
		return replacedImage;
	}

	/**
	 * Get the new image
	 */
	public dicomImage getNewImage()
	{
		return newImage;
	}
}
