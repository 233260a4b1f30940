package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Requests the list of remote search servers.
 *
 */
public class GetRemoteSearchServersMessage extends Message {

    /**
     * Carries no payload; its type alone is the request.
     */
    static final long serialVersionUID = 123456L;
}
