package lorratec.net.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lorratec.net.WorklistDbMessage;

/**
 * Service de base de données de liste de travail.
 */
public interface WorklistDbServerInterface extends Remote {
	/**
	 * A single entry point: the kind of operation is carried inside the WorklistDbMessage.
	 */
	public WorklistDbMessage execute( WorklistDbMessage request )
					throws RemoteException;
}
