package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPolyLineLorratecInterface;

import vtk.vtkObjectBase;
import vtk.vtkPolyLineLorratec;

/**
 * Poly data wrapper whose wrapped object must be a vtkPolyLineLorratec; create hands the flat point
 * array to it.
 */
public class vtkPolyLineLorratecImpl extends vtkPolyDataImpl implements vtkPolyLineLorratecInterface {

	public vtkPolyLineLorratecImpl() throws RemoteException {
		this(new vtkPolyLineLorratec());
	}

	public vtkPolyLineLorratecImpl(vtkObjectBase o) throws RemoteException {
		super(o);
	}

	public vtkPolyLineLorratec getObject() {
		return (vtkPolyLineLorratec) super.getObject();
	}

	@Override
	public void create(double[] points) {
		this.getObject().create(points);
	}

}
