/*
 * Threaded image stage that takes integer shrink factors for x, y and z, which can be read back as
 * an int array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageShrink3DInterface extends vtkThreadedImageAlgorithmInterface {
	public void SetShrinkFactors(int x, int y, int z) throws RemoteException;
	public int[] GetShrinkFactors() throws RemoteException;
	
	/**
	 * Minimum, averaging and maximum are each switched on by their own call and reported by their
	 * own int getter; the interface has no Off calls.
	 */
	public void MinimumOn() throws RemoteException;
	public void AveragingOn() throws RemoteException;
	public void MaximumOn() throws RemoteException;
	public int GetMinimum() throws RemoteException;
	public int GetAveraging() throws RemoteException;
	public int GetMaximum() throws RemoteException;

}
