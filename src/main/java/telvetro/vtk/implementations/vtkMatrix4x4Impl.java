/*
 * Wraps a new or given vtkMatrix4x4 whose elements are loaded in one call.
 * vtkImageResliceImpl.SetResliceAxes resolves such wrappers back to the native matrix.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkMatrix4x4Interface;

import vtk.vtkMatrix4x4;
import vtk.vtkObjectBase;

public class vtkMatrix4x4Impl extends vtkObjectImpl implements vtkMatrix4x4Interface {
    
    public vtkMatrix4x4Impl() throws RemoteException {
        this(new vtkMatrix4x4());
    }

    public vtkMatrix4x4Impl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkMatrix4x4 getObject() {
        return (vtkMatrix4x4) super.getObject();
    }

    @Override
    public void DeepCopy(double[] data) {
        // VTK reads 16 values in row-major order, so the translation sits at indices 3, 7 and 11.
        getObject().DeepCopy(data);
    }
}
