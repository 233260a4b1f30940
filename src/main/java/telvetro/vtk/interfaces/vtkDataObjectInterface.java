/*
 * Remote data object that can refresh its own information and data and report its whole extent as
 * an int array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkDataObjectInterface extends vtkObjectInterface {
	public void UpdateInformation() throws RemoteException;
	public void Update() throws RemoteException;
	public void UpdateData() throws RemoteException;
	
	public int[] GetWholeExtent() throws RemoteException;
}
