/*
 * Wraps a VTK image append filter, which joins several input images into one. The no-argument
 * constructor creates a new vtkImageAppend, and the extent and axis settings are forwarded to it.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageAppendInterface;

import vtk.vtkImageAppend;
import vtk.vtkObjectBase;

/**
 * Basic abstraction for a vtkObject.
 *
 */
public class vtkImageAppendImpl extends vtkThreadedImageAlgorithmImpl implements vtkImageAppendInterface {

    public vtkImageAppendImpl() throws RemoteException {
        this(new vtkImageAppend());
    }

    public vtkImageAppendImpl(vtkObjectBase object) throws RemoteException {
        super(object);
    }

    @Override
    public vtkImageAppend getObject() {
        return (vtkImageAppend) super.getObject();
    }

    @Override
    public void PreserveExtentsOff() {
        getObject().PreserveExtentsOff();
    }

    @Override
    public void PreserveExtentsOn() {
        getObject().PreserveExtentsOn();
    }

    /**
     * The axis is an index along which the inputs are placed one after another: 0 for x, 1 for y
     * and 2 for z.
     */
    @Override
    public void SetAppendAxis(int num){
        getObject().SetAppendAxis(num);
    }
}
