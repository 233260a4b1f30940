/*
 * Exposes a QueueManagerInterface implementation over RMI by forwarding every interface call with
 * the same arguments to the wrapped queueManager and returning its result. State changes, media
 * progress and external access code operations all pass straight through, and no method adds
 * checks or conversions of its own.
 */
package telvetro.entity.tmp;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.entity.tmp.QueueManagerInterface;

public class QueueManagerRemoteServer extends UnicastRemoteObject implements QueueManagerInterface {

    /**
     * Every remote call lands on this delegate, which is fixed at construction.
     */
    private final QueueManagerInterface queueManager;

    /**
     * The implicit UnicastRemoteObject constructor exports this object for remote calls, which is
     * why construction can throw RemoteException.
     */
    public QueueManagerRemoteServer(QueueManagerInterface queueManager) throws RemoteException {
        this.queueManager = queueManager;
    }

    @Override
    public void notifyNewState(String TMPToolLorratecName, int state, Vector messages) throws RemoteException {
        // A RemoteException thrown by the delegate propagates unchanged to the remote caller.
        queueManager.notifyNewState(TMPToolLorratecName, state, messages);
    }

    @Override
    public void notifyMediaFinished(String mediaID, Vector elementIds) throws RemoteException {
        queueManager.notifyMediaFinished(mediaID, elementIds);
    }

    @Override
    public void notifyMediaFailed(String mediaID, String reason) throws RemoteException {
        queueManager.notifyMediaFailed(mediaID, reason);
    }

    @Override
    public void notifyMediaSubStatus(String mediaID, String subStatus, int percentage) throws RemoteException {
        queueManager.notifyMediaSubStatus(mediaID, subStatus, percentage);
    }

    @Override
    public ExternalAccessCodeElement getExternalAccessCodeElementFromStudyInstanceUID(String studyInstanceUID) throws RemoteException {
        return queueManager.getExternalAccessCodeElementFromStudyInstanceUID(studyInstanceUID);
    }

    @Override
    public ExternalAccessCodeElement getExternalAccessCodeElementFromAccessionNumber(String accessionNumber) throws RemoteException {
        return queueManager.getExternalAccessCodeElementFromAccessionNumber(accessionNumber);
    }

    @Override
    public int saveExternalAccessCodeElement(String studyInstanceUID, String accessionNumber, String externalAccessCode) throws RemoteException {
        // The int result comes from the delegate and is returned without interpretation.
        return queueManager.saveExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode);
    }

    @Override
    public int updateExternalAccessCodeElement(ExternalAccessCodeElement externalAccessCodeElement) throws RemoteException {
        return queueManager.updateExternalAccessCodeElement(externalAccessCodeElement);
    }

}
