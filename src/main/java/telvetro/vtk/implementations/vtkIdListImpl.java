/*
 * Wraps a VTK id list; the no-argument constructor creates an empty vtkIdList. InsertNextId
 * appends one id at the end, so ids keep their insertion order and duplicates are kept.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkIdListInterface;

import vtk.vtkIdList;
import vtk.vtkObjectBase;

/**
 * Basic abstraction for a vtkObject.
 *
 */
public class vtkIdListImpl extends vtkObjectImpl implements vtkIdListInterface {

    public vtkIdListImpl() throws RemoteException {
        this(new vtkIdList());
    }

    public vtkIdListImpl(vtkObjectBase object) throws RemoteException {
        super(object);
    }

    @Override
    public vtkIdList getObject() {
        return (vtkIdList) super.getObject();
    }

    @Override
    public void InsertNextId(int id) {
        getObject().InsertNextId(id);
    }

}
