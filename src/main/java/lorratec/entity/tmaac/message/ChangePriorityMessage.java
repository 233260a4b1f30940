/*
 * Holds the new priority in slot 0 and the Vector of filter instances in slot 1, sent at security
 * level 7. The getters cast those slots back, so the put order in the constructor must match them.
 */
package lorratec.entity.tmaac.message;

import java.util.Vector;

import lorratec.entity.tmaa.FilterPriority;
import lorratec.net.Message;

/**
 * Message to change the priority of a filter or list of filters.
 */
public class ChangePriorityMessage extends Message {
	private static final long serialVersionUID = -1920581120847617037L;

	public ChangePriorityMessage (FilterPriority newPriority, Vector filterInstancesToUpdate) {
		setSecurityLevel(7);
		put (newPriority);
		put (filterInstancesToUpdate);
	}
	
	public FilterPriority getPriority () {
		return (FilterPriority) get (0);
	}
	
	public Vector getFilterInstancesToUpate () {
		return (Vector) get(1);
	}
}
