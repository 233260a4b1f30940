package lorratec.entity.tms.remoteService;

import java.io.Serializable;

/**
 * A message sent to a remote service: RemoteServiceServer.execute hands it to the handler registered for its class.
 */
public interface RemoteServiceMessage extends Serializable {
}
