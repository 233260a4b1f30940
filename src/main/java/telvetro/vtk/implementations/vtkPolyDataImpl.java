/*
 * Exposes a wrapped vtkPolyData through the poly data interface, forwarding each call to the VTK
 * object. Arguments passed as interfaces are turned into their VTK objects with the inherited
 * getObject(arg) and then cast to vtkPoints or vtkIdList.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkIdListInterface;
import telvetro.vtk.interfaces.vtkPointsInterface;
import telvetro.vtk.interfaces.vtkPolyDataInterface;

import vtk.vtkIdList;
import vtk.vtkObjectBase;
import vtk.vtkPoints;
import vtk.vtkPolyData;

public class vtkPolyDataImpl extends vtkPointSetImpl implements vtkPolyDataInterface {

	public vtkPolyDataImpl() throws RemoteException {
		this(new vtkPolyData());
	}

	public vtkPolyDataImpl(vtkObjectBase o) throws RemoteException {
		super(o);
	}

	/**
	 * The cast throws ClassCastException if the wrapped object is not a vtkPolyData.
	 */
	public vtkPolyData getObject() {
		return (vtkPolyData) super.getObject();
	}

	@Override
	public void Allocate(int numCells, int index) {
		getObject().Allocate(index, index);

	}

	@Override
	public void SetPoints(vtkPointsInterface points) throws RemoteException {
		getObject().SetPoints((vtkPoints) getObject(points));
	}

	@Override
	public int GetNumberOfPoints() {
		// Narrows the point count to int.
		return (int) getObject().GetNumberOfPoints();
	}

	@Override
	public double[] GetPoint(int i) {
		return getObject().GetPoint(i);
	}

	@Override
	public void InsertNextCell(int polyLine, vtkIdListInterface ids)
			throws RemoteException {
		getObject().InsertNextCell(polyLine, (vtkIdList) getObject(ids));
	}

}
