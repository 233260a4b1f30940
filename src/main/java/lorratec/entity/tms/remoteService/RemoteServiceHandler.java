package lorratec.entity.tms.remoteService;

/**
 * Handles a remote service message
 *
 */
public interface RemoteServiceHandler {
    
    /**
     * The returned object is sent back to the client, and thrown exceptions propagate to it.
     */
    Object handleMessage(RemoteServiceMessage message) throws Exception; 
}
