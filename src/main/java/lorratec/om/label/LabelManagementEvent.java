/*
 * Event type that carries only the object that raised it.
 */
package lorratec.om.label;

import lorratec.util.event.Event;

public class LabelManagementEvent extends Event {
	public LabelManagementEvent(Object source) {
		super(source);
	}
}
