/*
 * Wraps a vtkPolyDataAlgorithm, connecting a poly data input given as an interface and returning
 * its output wrapped in a new vtkPolyDataImpl.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPolyDataAlgorithmInterface;
import telvetro.vtk.interfaces.vtkPolyDataInterface;

import vtk.vtkObjectBase;
import vtk.vtkPolyData;
import vtk.vtkPolyDataAlgorithm;

public class vtkPolyDataAlgorithmImpl extends vtkAlgorithmImpl implements vtkPolyDataAlgorithmInterface {

    public vtkPolyDataAlgorithmImpl (vtkObjectBase obj) throws RemoteException {
        super(obj);
    }
    
    @Override
    public vtkPolyDataAlgorithm getObject() {
        return (vtkPolyDataAlgorithm) super.getObject();
    }
    
    @Override
    public void SetInputData(vtkPolyDataInterface input) throws RemoteException {
        this.getObject().SetInputData((vtkPolyData)getObject(input));
    }

    @Override
    public vtkPolyDataImpl GetOutput() {
        try {
            // A RemoteException from the wrapper constructor is printed and turned into a null
            // result, so callers must check for null. Each call builds a fresh wrapper.
            return new vtkPolyDataImpl(this.getObject().GetOutput());
        } catch (RemoteException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
