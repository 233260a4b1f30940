/*
 * Stage whose input and output are poly data objects; the cutter extends it.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkPolyDataAlgorithmInterface extends vtkAlgorithmInterface {
	public void SetInputData(vtkPolyDataInterface input) throws  RemoteException;
	public vtkPolyDataInterface GetOutput() throws RemoteException;	
	
}
