/*
 * Event from an ImageSliceViewer that also carries an ImageSlice, stored as given and returned
 * unchanged by getCurrentSlice.
 */
package lorratec.om.image.events;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

public class CurrentSliceChangedEvent extends Event<ImageSliceViewer>
{

	private static final long serialVersionUID = 1L;
	/**
	 * Protected, so subclasses can reach it directly.
	 */
	protected ImageSlice currentSlice;

	public CurrentSliceChangedEvent(ImageSliceViewer source, ImageSlice imageSlice)
	{
		super(source);
		currentSlice = imageSlice;
	}

	public ImageSlice getCurrentSlice()
	{
		return currentSlice;
	}

}
