package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

/**
 * Reslice variant with a settable dimensionality.
 */
public interface vtkImageResampleInterface extends vtkImageResliceInterface {
	public void SetDimensionality(int v) throws RemoteException;
}
