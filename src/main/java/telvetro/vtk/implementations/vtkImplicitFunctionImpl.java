/*
 * Base wrapper for implicit functions. It adds nothing to vtkObjectImpl and only passes the native
 * object up.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImplicitFunctionInterface;

import vtk.vtkObjectBase;

public class vtkImplicitFunctionImpl extends vtkObjectImpl implements vtkImplicitFunctionInterface {
    
    public vtkImplicitFunctionImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }
}
