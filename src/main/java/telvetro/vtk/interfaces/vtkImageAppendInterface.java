/*
 * Threaded image stage configured with an int append axis and an on/off switch for preserving
 * extents.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageAppendInterface extends vtkThreadedImageAlgorithmInterface {

	public void PreserveExtentsOff() throws RemoteException;
	public void PreserveExtentsOn() throws RemoteException;
	public void SetAppendAxis(int v) throws RemoteException;
	
}
