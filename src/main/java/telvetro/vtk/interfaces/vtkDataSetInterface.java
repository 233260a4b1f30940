/*
 * Data object that also reports its spatial bounds as a double array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkDataSetInterface extends vtkDataObjectInterface {
	public double[] GetBounds() throws RemoteException;
}
