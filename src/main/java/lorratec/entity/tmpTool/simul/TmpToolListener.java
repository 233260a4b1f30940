/*
 * Receives the state reports of the publishing tool through RMI in place of the workflow queue
 * manager and only writes each of them as a log line prefixed "WorkflowSimulator"; it never
 * answers or changes any state.
 */
package lorratec.entity.tmpTool.simul;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import lorratec.entity.tmp.QueueManagerInterface;
import lorratec.util.System_Out_Display;

/**
 * Stands for the queue manager of the workflow in the simulator: the tool reports to it the states of the media,
 * which are written to the log.
 */
public class TmpToolListener extends UnicastRemoteObject implements QueueManagerInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * The UnicastRemoteObject constructor exports the object on an anonymous port and throws
	 * RemoteException when the export fails.
	 */
	public TmpToolListener() throws RemoteException {
		super();
	}

	@Override
	public void notifyNewState(String mediaId, int newState, Vector elementIds) throws RemoteException {
		System_Out_Display.addSaveMsg("WorkflowSimulator: media " + mediaId + " state " + newState + " elements " + elementIds);
	}

	@Override
	public void notifyMediaFinished(String mediaId, Vector elementIds) throws RemoteException {
		System_Out_Display.addSaveMsg("WorkflowSimulator: media " + mediaId + " finished, elements " + elementIds);
	}

	@Override
	public void notifyMediaFailed(String elementId, String reason) throws RemoteException {
		// The failure is reported by element id, which this line logs in the place of a media id.
		System_Out_Display.addSaveMsg("WorkflowSimulator: media " + elementId + " failed: " + reason);
	}

	@Override
	public void notifyMediaSubStatus(String mediaId, String newSubStatus, int newStatus) throws RemoteException {
		System_Out_Display.addSaveMsg("WorkflowSimulator: media " + mediaId + " status " + newStatus + " " + newSubStatus);
	}
}
