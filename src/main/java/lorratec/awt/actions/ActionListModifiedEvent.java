package lorratec.awt.actions;

import lorratec.util.event.Event;

/**
 * This event is raised when an ActionList is modified.
 */
public class ActionListModifiedEvent extends Event {

	/**
	 * Construct an event.
	 * @param source Event source.
	 */ 
	public ActionListModifiedEvent(Object source) {
		// Carries only its source, the list that changed.
		super(source);
	}


}
