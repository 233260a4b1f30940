/*
 * Asks for a worklist object to be associated with a filter instance, sent at security level 7.
 * The object goes in slot 0 and the filter in slot 1; the getters read those slots back by index.
 */
package lorratec.entity.tmaac.message;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.net.Message;
import lorratec.worklist.WkObjectSerialize;

public class AssociateWorklistMessage extends Message {
	private static final long serialVersionUID = 4862168750451861167L;

    public AssociateWorklistMessage (WkObjectSerialize wkObjectSerialize, FilterInstance filterInstanceToAssociate) {
        setSecurityLevel(7);
		put (wkObjectSerialize);
		put (filterInstanceToAssociate);
	}
    
    public WkObjectSerialize getWkObject() {
    	return (WkObjectSerialize) get (0);
    }

    public FilterInstance getFilterInstanceToAssociate() {
    	return (FilterInstance) get (1);
    }
}
