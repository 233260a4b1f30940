/*
 * Image stage whose scalar element type is chosen by dedicated setters and whose component count
 * is set as an int.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageImportInterface extends vtkImageAlgorithmInterface {
	public void SetDataScalarTypeToUnsignedShort() throws RemoteException;
	public void SetDataScalarTypeToUnsignedChar() throws RemoteException;
	public void SetNumberOfScalarComponents(int v) throws RemoteException;
}
