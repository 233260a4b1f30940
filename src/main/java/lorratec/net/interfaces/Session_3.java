package lorratec.net.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lorratec.net.Message;

/**
 * Cet objet a pour objet la gestion des conversations au niveau RMI
 */
public interface Session_3 extends Remote {

	/**
	 * Cette fonction est la demande d'ouverture d'une communication il est
	 * fait sur l'application au port de reference
	 */
	public Message openSession_REQ(Message msg) throws RemoteException;

	/**
	 * Cette fonction est la confirmation d'ouverture d'une communication il
	 * est fait sur l'application au port de reference
	 */
	public Message openSession_ACK(Message msg) throws RemoteException;

	/**
	 * Cette fonction renvoie la liste des services offerts d'un objet distant
	 */
	public Message getAvailableServices(Message msg) throws RemoteException;

	/**
	 * Cette fonction Renvoie la reference d'un service particulier
	 */
	public Message getServiceReferenceName(Message msg) throws RemoteException;

	/**
	 * Cette fonction suspend une communication
	 */
	public Message suspendSession(Message msg) throws RemoteException;

	/**
	 * Cette fonction a pour objet de reprendre une communication
	 * precedemment interompue
	 */
	public Message resumeSession(Message msg) throws RemoteException;

	/**
	 * Cette fonction entraine la fermeture complete d'une communication
	 */
	public void closeSession(Message msg) throws RemoteException;

	/**
	 * avec la nouvelle version de Session 3 cette fonction indique si l'objet
	 * distant possède une version plus recente qu'un autre
	 */
	public Message checkIfToUpgrade(Message msg) throws RemoteException, Exception;

}
