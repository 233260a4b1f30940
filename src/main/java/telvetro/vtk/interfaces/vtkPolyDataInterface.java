/*
 * Poly data contract for allocation, attaching a points object, inserting cells from an id list
 * with an int cell type, and reading points back by id.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkPolyDataInterface extends vtkPointSetInterface {
	public void Allocate(int numCells, int extSize) throws RemoteException;
	public void SetPoints(vtkPointsInterface points) throws RemoteException;
	public int GetNumberOfPoints() throws RemoteException;
	public double[] GetPoint(int id) throws RemoteException;
	/**
	 * The cell type is an int, such as the value a poly line's GetCellType returns.
	 */
	public void InsertNextCell(int type, vtkIdListInterface pointIds) throws RemoteException;
	
}
