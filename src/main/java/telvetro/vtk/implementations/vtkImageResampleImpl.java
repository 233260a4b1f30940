/*
 * Wraps a vtkImageResample, and since it extends the reslice wrapper, every reslice setter also
 * applies. The no-argument constructor creates a new native filter.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageResampleInterface;

import vtk.vtkImageResample;
import vtk.vtkObjectBase;

public class vtkImageResampleImpl extends vtkImageResliceImpl implements vtkImageResampleInterface {
    
    public vtkImageResampleImpl() throws RemoteException {
        this(new vtkImageResample());
    }

    public vtkImageResampleImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageResample getObject() {
        return (vtkImageResample) super.getObject();
    }

    @Override
    public void SetDimensionality(int i) {
        // With 2, only the first two axes are considered for resampling and the third is left as
        // it is.
        getObject().SetDimensionality(i);
    }
    
}
