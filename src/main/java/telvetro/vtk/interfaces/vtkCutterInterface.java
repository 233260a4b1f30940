/*
 * Poly-data stage whose cut function is given as a remote plane object.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkCutterInterface extends vtkPolyDataAlgorithmInterface {

	public void SetCutFunction(vtkPlaneInterface plane) throws RemoteException;
	
}
