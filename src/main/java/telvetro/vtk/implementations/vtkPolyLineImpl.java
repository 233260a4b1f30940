/*
 * Wraps a vtkPolyLine for the cell interface. getObject casts the wrapped object, and GetCellType
 * forwards to VTK's value for that cell.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPolyLineInterface;

import vtk.vtkObjectBase;
import vtk.vtkPolyLine;

public class vtkPolyLineImpl extends vtkCellImpl implements vtkPolyLineInterface {

	public vtkPolyLineImpl() throws RemoteException {
		this(new vtkPolyLine());
	}

	public vtkPolyLineImpl(vtkObjectBase o) throws RemoteException {
		super(o);
	}

	public vtkPolyLine getObject() {
		return (vtkPolyLine) super.getObject();
	}

	@Override
	public int GetCellType() {
		return getObject().GetCellType();
	}

}
