/*
 * Wraps a vtkPoints list, created new or given, into which points are inserted by id.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPointsInterface;

import vtk.vtkObjectBase;
import vtk.vtkPoints;

public class vtkPointsImpl extends vtkObjectImpl implements vtkPointsInterface {
    
    public vtkPointsImpl() throws RemoteException {
        this(new vtkPoints());
    }

    public vtkPointsImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkPoints getObject() {
        return (vtkPoints) super.getObject();
    }

    @Override
    public void InsertPoint(int i, double d, double d1, double d2) {
        // VTK grows the list as needed when i lies past the current end, so ids need not be added
        // in order.
        getObject().InsertPoint(i, d, d1, d2);
    }
    
}
