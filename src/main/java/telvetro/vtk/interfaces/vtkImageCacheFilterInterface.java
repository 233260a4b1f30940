/*
 * Image stage with a cache size that can be set and read back as an int.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageCacheFilterInterface extends vtkImageAlgorithmInterface {
	public void SetCacheSize(int v) throws RemoteException;
	public int GetCacheSize() throws RemoteException;
}
