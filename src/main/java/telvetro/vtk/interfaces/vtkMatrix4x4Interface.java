/*
 * Remote 4x4 matrix whose contents are set from a double array through DeepCopy.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkMatrix4x4Interface extends vtkObjectInterface {
	public void DeepCopy(double[] m) throws RemoteException;
}
