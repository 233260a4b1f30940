/*
 * Untyped event whose only data is the given source object.
 */
package lorratec.om.image.events;

import lorratec.util.event.Event;

public class ImageSlicePaintEvent extends Event
{
	public ImageSlicePaintEvent(Object source)
	{
		super(source);
	}
}
