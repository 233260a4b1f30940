/*
 * Remote id list to which ids are appended one at a time; it is what InsertNextCell on poly data
 * takes.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkIdListInterface extends vtkObjectInterface {
	public void InsertNextId(int index) throws RemoteException;
}
