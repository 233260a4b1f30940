/*
 * Implicit function set by origin and normal coordinates; the cutter and the cut-point helper both
 * take it.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkPlaneInterface extends vtkImplicitFunctionInterface {
	public void SetOrigin(double x, double y, double z) throws RemoteException;
	public void SetNormal(double x, double y, double z) throws RemoteException ;

}
