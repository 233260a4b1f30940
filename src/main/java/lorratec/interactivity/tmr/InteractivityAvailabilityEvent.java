package lorratec.interactivity.tmr;

import lorratec.util.event.Event;

/** The event that should be broadcasted when interactivity availability changes.
 */
public class InteractivityAvailabilityEvent extends Event< InteractiveSlave > {

	/**
	 * Carries no payload. Availability is read from the source slave.
	 */
	public InteractivityAvailabilityEvent( InteractiveSlave source )
	{
		super( source );
	}

}
