/*
 * Event with no state beyond its source; listeners react to its type alone.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.util.event.Event;

public class RefreshAllSelectionWindowEvent extends Event
{
	public RefreshAllSelectionWindowEvent(Object source)
	{
		super(source);
	}
}
