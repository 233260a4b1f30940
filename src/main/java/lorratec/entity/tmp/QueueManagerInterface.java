package lorratec.entity.tmp;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;

/**
 * Remote callback used by the media handlers to report progress to the server side.
 */
public interface QueueManagerInterface extends Remote {
	/** Media finished OK, ready to be displayed on the TM */
	int STATUS_IDLE=0;
	/** Media just started */
	int STATUS_BUSY=1;
	/** Media finished on error */
	int STATUS_ERROR=2;
	/** Media is just beeing started */
	int STATUS_NOT_STARTED=3;

	/** Marks a problem as transient */
	String TRANSIENT_MARKER = "<TRANSIENT>";

	/**
	 * Notifies (to the TMP) at the server side that the state of this medium has changed.
	 * @param mediaId
	 * @param newState see QueueManagerInterface  for the possible values
	 * @param elementIds 
	 */
	public void notifyNewState(String mediaId, int newState, Vector elementIds) throws RemoteException ;

	/**
	 * The media was finished successfully (printed, burned...) and can be deleted
	 */
	void notifyMediaFinished (String mediaId, Vector elementIds) throws RemoteException;
	
	/**
	 * A problem occured at the server side which stops the media from continuing.
	 * @param elementId
	 * @param reason
	 */
	void notifyMediaFailed( String elementId, String reason  ) throws RemoteException;

	/**
	 * Notifies the ServerSide that the linked qHandler has updated its substatus 
	 * @param mediaId
	 * @param newSubStatus
	 * @param newStatus
	 */
	public void notifyMediaSubStatus (String mediaId, String newSubStatus, int newStatus) throws RemoteException ;

	/**
	 * The default methods return null or 0 so implementations without external access code support
	 * still compile; callers must handle those values.
	 */
	default ExternalAccessCodeElement getExternalAccessCodeElementFromStudyInstanceUID(
			String studyInstanceUID) throws RemoteException {
		return null;
	}

	default ExternalAccessCodeElement getExternalAccessCodeElementFromAccessionNumber(
			String accessionNumber) throws RemoteException {
		return null;
	}

	default int saveExternalAccessCodeElement(String studyInstanceUID, String accessionNumber, String externalAccessCode)
			throws RemoteException{
		return 0;
	}

	default int updateExternalAccessCodeElement(ExternalAccessCodeElement element) throws RemoteException {
		return 0;
	}
}
