/*
 * Wraps a VTK data object for vtkDataObjectInterface, and getObject narrows the base object to
 * vtkDataObject for subclasses such as the data set wrapper. The three update methods do nothing,
 * so calling them through this wrapper leaves the data unchanged.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkDataObjectInterface;

import vtk.vtkDataObject;
import vtk.vtkObjectBase;

public class vtkDataObjectImpl extends vtkObjectImpl implements vtkDataObjectInterface {

	public vtkDataObjectImpl(vtkObjectBase object) throws RemoteException {
		super(object);
	}

	@Override
	public vtkDataObject getObject() {
		return (vtkDataObject) super.getObject();
	}

	@Override
	public void UpdateInformation() {
		// Intentionally a no-op.
	}

	@Override
	public void Update() {
		// Intentionally a no-op.
	}

	@Override
	public void UpdateData() {
		// Intentionally a no-op.
	}

	@Override
	public int[] GetWholeExtent() {
		throw new RuntimeException("FIX THIS: GetWholeExtent does not exist anymore in vtkDataObject");
	}
}
