/*
 * Cell whose only added call reports its cell type as an int.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkPolyLineInterface extends vtkCellInterface {

	public int GetCellType() throws RemoteException;
}
