/*
 * Wraps a vtkSimpleImageToImageFilter for the image algorithm interface. The no-argument
 * constructor uses VTK's vtkSimpleImageFilterExample subclass, and any other wrapped object must
 * be of that filter type for getObject's cast to succeed.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkSimpleImageToImageFilterInterface;

import vtk.vtkObjectBase;
import vtk.vtkSimpleImageFilterExample;
import vtk.vtkSimpleImageToImageFilter;

public class vtkSimpleImageToImageFilterImpl extends vtkImageAlgorithmImpl implements vtkSimpleImageToImageFilterInterface {

 
	public vtkSimpleImageToImageFilterImpl() throws RemoteException {
		this(new vtkSimpleImageFilterExample());
	}

	public vtkSimpleImageToImageFilterImpl(vtkObjectBase o) throws RemoteException {
		super(o);
	}

	public vtkSimpleImageToImageFilter getObject() {
		return (vtkSimpleImageToImageFilter) super.getObject();
	}

}
