/*
 * Reads an image's scalar data through a vtkGetScalarPointer helper kept in a final field, not
 * through the vtkObjectImpl hierarchy.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkGetScalarPointerInterface;
import telvetro.vtk.interfaces.vtkImageDataInterface;

import vtk.vtkGetScalarPointer;
import vtk.vtkImageData;
import vtk.vtkObjectBase;

public class vtkGetScalarPointerImpl implements vtkGetScalarPointerInterface {

	private final vtkGetScalarPointer object;

	public vtkGetScalarPointerImpl() throws RemoteException {
		this(new vtkGetScalarPointer());
	}

	public vtkGetScalarPointerImpl(vtkGetScalarPointer object) throws RemoteException {
		this.object = object;
	}

	public vtkGetScalarPointer getObject() {
		return object;
	}

	@Override
	public Object getScalarData(vtkImageDataInterface imageDataInterface) throws RemoteException {
		// The image is stored on the helper before it is read, so each call sets it first; the
		// helper keeps the last image set, and calls on one instance share that state.
		object.setImageData((vtkImageData) vtkObjectBaseImpl.getObject(imageDataInterface));
		return object.getScalarData();
	}

	/**
	 * Package-private overload for callers that already hold the raw VTK image, so no interface
	 * resolution is needed.
	 */
	Object getScalarData(vtkObjectBase imageData) {
		object.setImageData((vtkImageData) imageData);
		return object.getScalarData();
	}

}
