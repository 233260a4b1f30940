/*
 * Wraps a VTK data set on top of the data object wrapper. GetBounds forwards to the data set,
 * which VTK answers with six values: xmin, xmax, ymin, ymax, zmin, zmax.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkDataSetInterface;

import vtk.vtkDataSet;
import vtk.vtkObjectBase;

/**
 * Basic abstraction for a vtkObject.
 *
 */
public class vtkDataSetImpl extends vtkDataObjectImpl  implements vtkDataSetInterface {

    public vtkDataSetImpl(vtkObjectBase object) throws RemoteException {
        super(object);
    }

    @Override
    public vtkDataSet getObject() {
        return (vtkDataSet) super.getObject();
    }

    @Override
    public double[] GetBounds() {
        return getObject().GetBounds();
    }

}
