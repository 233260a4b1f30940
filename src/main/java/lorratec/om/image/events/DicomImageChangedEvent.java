package lorratec.om.image.events;

import lorratec.util.event.Event;

/**
 * Event which executed when the DicomImage Changed
 */
public class DicomImageChangedEvent extends Event
{
	/**
	 * The source is untyped here, so listeners must cast it themselves.
	 */
	public DicomImageChangedEvent(Object source)
	{
		super(source);
	}
}
