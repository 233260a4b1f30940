/*
 * Serves as both request and reply: slot 0 holds the worklist object, slot 1 the forceQuery flag,
 * and addAnswer places the result list in slot 2. Every getter checks size() first, so a message
 * with fewer slots yields null, false or null instead of failing on a missing index.
 */
package lorratec.entity.tmaac.message;

import java.util.List;

import lorratec.net.Message;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

public class FindNearlyMatchingWkObjectsMessage extends Message {
	private static final long serialVersionUID = 6114085754698693574L;

    public FindNearlyMatchingWkObjectsMessage (WkObjectSerialize wkObjectSerialize, boolean forceQuery) {
        setSecurityLevel(7);
		put (wkObjectSerialize);
		put (forceQuery);
	}
    
    public void addAnswer (List<WkObjectSerialize> wkObjectSerializes) {
    	// Index 2 follows the two request slots, which is where getAnswer looks for the answer.
    	insertAt (wkObjectSerializes, 2);
    }
    
    public WkObjectSerialize getWkObject () {
    	if (size() < 1) {
    		return null;
    	}
    	else {
    		return (WkObjectSerialize) get (0);
    	}
    }
    
    public boolean forceQuery () {
    	if (size() < 2) {
    		return false;
    	}
    	else {
    		// put(forceQuery) boxed the flag, so this unboxes it back to a boolean.
    		return (Boolean) get (1);
    	}
    }
    
    @SuppressWarnings("unchecked")
	public List<WkObject> getAnswer () {
    	if (size() < 3) {
    		return null;
    	}
    	else {
    		return (List<WkObject>) get (2);
    	}
    }
}
