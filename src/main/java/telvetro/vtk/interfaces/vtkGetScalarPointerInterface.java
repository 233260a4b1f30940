/*
 * Helper that fetches an image's scalar values. The result is typed Object, so callers must cast
 * it to the concrete array type.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

public interface vtkGetScalarPointerInterface extends vtkLorratecObjectBaseInterface {
	public Object getScalarData(vtkImageDataInterface imageData) throws RemoteException;
}
