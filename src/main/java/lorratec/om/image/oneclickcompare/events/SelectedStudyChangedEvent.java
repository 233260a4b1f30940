/*
 * Event with no state beyond its source; only its type tells listeners that the selected study
 * changed.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.util.event.Event;

public class SelectedStudyChangedEvent extends Event
{

	public SelectedStudyChangedEvent(Object source)
	{
		super(source);
	}

}
