/*
 * Carries a list of filter instances in slot 0 at security level 7; the no-argument constructor
 * leaves the message empty. Java serialization is routed through Message's writeObj and readObj
 * helpers.
 */
package lorratec.entity.tmaac.message;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.net.Message;

/**
 * Info in the message is the list of FilterInstances.
 */
public class MessageTreatmentFilterList extends Message {
	
	private static final long serialVersionUID = 4703071188684469437L;

	public MessageTreatmentFilterList () {
        setSecurityLevel(7);
	}
	
	public MessageTreatmentFilterList (List<FilterInstance> filterInstanceList) {
		put (filterInstanceList);
        setSecurityLevel(7);
	}
	
	public List<FilterInstance> getFilterInstanceList () {
		// When the message does not hold exactly one slot, for example after the no-argument
		// constructor, a new empty list is returned instead of null.
		if (size () == 1)
			return (List<FilterInstance>) get (0);
		else
			return new ArrayList<FilterInstance> ();
	}
	
	/**
	 * Called by Java serialization for this class and delegates the whole stream handling to
	 * Message.
	 */
	private void writeObject(ObjectOutputStream oos) 
    throws Exception {
        super.writeObj(oos);
    }

    private void readObject(ObjectInputStream in) {
        super.readObj(in);
    }
}
