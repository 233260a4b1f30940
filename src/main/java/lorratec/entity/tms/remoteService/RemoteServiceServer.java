package lorratec.entity.tms.remoteService;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI side of the remote services, bound as "RemoteService" in the registry of an entity.
 */
public interface RemoteServiceServer extends Remote {

	/**
	 * Runs the handler registered for the class of the message and returns its answer.
	 * @throws UnknownRemoteServiceMessage when no handler is registered for the class of the message
	 */
	Object execute(RemoteServiceMessage message) throws RemoteException, UnknownRemoteServiceMessage, Exception;
}
