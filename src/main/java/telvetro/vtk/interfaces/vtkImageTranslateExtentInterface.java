/*
 * Image stage that takes an integer translation per axis for its extent.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageTranslateExtentInterface extends vtkImageAlgorithmInterface {
	public void SetTranslation(int x, int y, int z) throws RemoteException;
}
