/*
 * Threaded image stage told which three component indices to extract.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageExtractComponentsInterface extends vtkThreadedImageAlgorithmInterface {
	public void SetComponents(int x, int y, int z) throws RemoteException;
}
