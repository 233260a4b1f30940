/*
 * Common read side of the mailbox request messages: the TmRequest, the force-server-search flag
 * and the requesting user.
 */
package lorratec.service.interfaces;

import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;

public interface GetMailboxMessageInterface {
    TmRequest getRequest();

    boolean getForceServerSearch();
    
    UserIdentification getUserIdentification();
}
