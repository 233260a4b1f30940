package lorratec.net.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Cet objet assure la correspondance entre le nom d'associations virtuelles
 * logicielles et les services ectivement compatibles
 */

public interface SessionId extends Remote {
	/**
	 * Cette fonction formatte le nom de l'identifiant rmi en ajoutant la
	 * version du message si celle-ci est supérieure ou égale à _3
	 */
	public String getRmiIdentifier(String caller_name) throws RemoteException, Exception;
}
