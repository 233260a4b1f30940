/*
 * Reply that carries the matching worklist objects as one list in slot 0, at security level 7. The
 * getter returns that list through an unchecked cast to List<WkObject>.
 */
package lorratec.entity.tmaac.message;

import java.util.List;

import lorratec.net.Message;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

public class FindNearlyMatchingWkObjectResponse extends Message {
	private static final long serialVersionUID = -675280819027114865L;

	public FindNearlyMatchingWkObjectResponse (List<WkObjectSerialize> wkObjectSerializes) {
        setSecurityLevel(7);
		put (wkObjectSerializes);
	}

    @SuppressWarnings("unchecked")
	public List<WkObject> getWkObjects () {
    	return (List<WkObject>) get (0);
    }
}
