/*
 * Wraps a VTK cell for vtkCellInterface, adding nothing beyond what it inherits from
 * vtkObjectImpl.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkCellInterface;

import vtk.vtkObjectBase;

/**
 * Basic abstraction for a vtkObject.
 */
public class vtkCellImpl extends vtkObjectImpl implements vtkCellInterface {

    public vtkCellImpl(final vtkObjectBase object) throws RemoteException {
        super(object);
    }

}
