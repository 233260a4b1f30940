/*
 * Exposes the geometry of an existing vtkImageData (point counts per axis, spacing and origin),
 * read straight from the wrapped object.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageDataInterface;

import vtk.vtkImageData;
import vtk.vtkObjectBase;

public class vtkImageDataImpl extends vtkDataSetImpl implements vtkImageDataInterface {

    public vtkImageDataImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageData getObject() {
        return (vtkImageData) super.getObject();
    }
    
    @Override
    public int[] GetDimensions() {
        return getObject().GetDimensions();
    }
    
    @Override
    public double[] GetSpacing() {
        return getObject().GetSpacing();
    }
    
    @Override
    public double[] GetOrigin() {
        // Together with GetSpacing this places index (i,j,k) at origin + (i,j,k)*spacing, so
        // origin 10 and spacing 0.5 put i=4 at 12.
        return getObject().GetOrigin();
    }
}
