/*
 * Helper that takes a cutter and a plane and returns the resulting points as one double array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

public interface vtkGetCutterDataInterface extends vtkLorratecObjectBaseInterface {
	public double[] getPoints(vtkCutterInterface cutter, vtkPlaneInterface plane) throws RemoteException;
}
