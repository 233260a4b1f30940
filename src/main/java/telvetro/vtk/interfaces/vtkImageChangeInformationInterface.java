/*
 * Image stage that takes a second image as an information source. Callers can set and read its
 * output spacing as a double array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageChangeInformationInterface extends vtkImageAlgorithmInterface {
	public void SetInformationInputData(vtkImageDataInterface input) throws RemoteException;
	public void SetOutputSpacing(double[] spacing) throws RemoteException;
	public double[] GetOutputSpacing() throws RemoteException;
}
