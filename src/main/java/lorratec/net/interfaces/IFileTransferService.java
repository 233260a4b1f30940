package lorratec.net.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface définissant le service de transfert de fichier.<br/>
 * <br/>
 * Au niveau du serveur, implémenter un FileTransferService.
 */
public interface IFileTransferService extends Remote {

	/**
	 * Cette méthode a pour objet de transférer les blocs de données du fichier.
	 */
	public boolean transferPacket(String remoteStoreDirectory, String fileName, byte[] data, int offset, int lengthToSend) throws RemoteException;

	/**
	 * Returns the root path on the server side; the method bodies are not shown here, so nothing
	 * more is said.
	 */
	public String getRemoteBasePath() throws RemoteException;

	/**
	 * Takes the same remote directory string that transferPacket receives.
	 */
	public void abort(String remoteStoreDirectory) throws RemoteException;
}
