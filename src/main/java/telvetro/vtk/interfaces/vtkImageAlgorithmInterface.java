/*
 * Image stage that takes image data directly rather than through port connections. It also exposes
 * its input and output images.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageAlgorithmInterface extends vtkAlgorithmInterface {
	public void SetInputData(vtkImageDataInterface newInput) throws RemoteException;
	public vtkImageDataInterface GetOutput() throws RemoteException;
	public vtkImageDataInterface GetInput() throws RemoteException;
	public void RemoveAllInputs() throws RemoteException;
	public void AddInputData(vtkImageDataInterface input) throws RemoteException;
}
