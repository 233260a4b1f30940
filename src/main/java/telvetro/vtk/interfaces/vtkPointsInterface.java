/*
 * Remote point container filled by id with x, y, z coordinates and handed to poly data through
 * SetPoints.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkPointsInterface extends vtkObjectInterface {
	public void InsertPoint(int id, double x, double y, double z) throws RemoteException;	
}
