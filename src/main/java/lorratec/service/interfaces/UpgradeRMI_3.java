package lorratec.service.interfaces;

import java.rmi.RemoteException;

import lorratec.net.Message;
import lorratec.upgrade.UpgradeRMIException;

/**
 * Extends the remote Service lifecycle with file transfer calls.
 */
public interface UpgradeRMI_3 extends Service
{
	/** Envoyer un message au serveur et recupere sa reponse */
	Message getFile(Message clientQuery) throws RemoteException, UpgradeRMIException;
	
	/** Recupere le prochain paquet envoye par le serveur */
	Message getNextPacket() throws RemoteException, UpgradeRMIException;
} //  interface UpgradeRMI_3
