/*
 * Wraps a threaded VTK image algorithm, relying on the image algorithm superclass for its
 * behaviour.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkThreadedImageAlgorithmInterface;

import vtk.vtkObjectBase;

public class vtkThreadedImageAlgorithmImpl extends vtkImageAlgorithmImpl implements vtkThreadedImageAlgorithmInterface {

	public vtkThreadedImageAlgorithmImpl(vtkObjectBase o) throws RemoteException {
		super(o);
	}

}
