/*
 * Wrapper level for point sets. It adds nothing to vtkDataSetImpl beyond passing the native object
 * up.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPointSetInterface;

import vtk.vtkObjectBase;

public class vtkPointSetImpl extends vtkDataSetImpl implements vtkPointSetInterface {

    public vtkPointSetImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }
}
