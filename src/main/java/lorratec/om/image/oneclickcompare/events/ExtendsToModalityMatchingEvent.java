/*
 * Event with no state beyond its source, about a modality-matching change.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.util.event.Event;

public class ExtendsToModalityMatchingEvent extends Event
{
	public ExtendsToModalityMatchingEvent(Object source, boolean extendsModalities)
	{
		super(source);
	}
}
