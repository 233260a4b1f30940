/*
 * Wraps a vtkImageShrink3D filter that reduces an image by integer factors per axis, with flags
 * choosing how each block of input samples is combined. The setters and getters forward to the
 * native filter.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageShrink3DInterface;

import vtk.vtkImageShrink3D;
import vtk.vtkObjectBase;

public class vtkImageShrink3DImpl extends vtkThreadedImageAlgorithmImpl implements vtkImageShrink3DInterface {
    
    public vtkImageShrink3DImpl() throws RemoteException {
        this(new vtkImageShrink3D());
    }

    public vtkImageShrink3DImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageShrink3D getObject() {
        return (vtkImageShrink3D) super.getObject();
    }

    @Override
    public void SetShrinkFactors(int i, int i1, int i2) {
        // Factors divide each axis, so (2,2,1) turns a 512 by 512 by 100 image into 256 by 256 by
        // 100.
        getObject().SetShrinkFactors(i, i1, i2);
    }

    @Override
    public int[] GetShrinkFactors() {
        return getObject().GetShrinkFactors();
    }

    @Override
    public void MinimumOn() {
        getObject().MinimumOn();
    }

    @Override
    public void AveragingOn() {
        getObject().AveragingOn();
    }

    @Override
    public void MaximumOn() {
        getObject().MaximumOn();
    }

    /**
     * The flag getters return the native int values, 1 when the mode is on.
     */
    @Override
    public int GetMinimum() {
        return getObject().GetMinimum();
    }

    @Override
    public int GetAveraging() {
        return getObject().GetAveraging();
    }

    @Override
    public int GetMaximum() {
        return getObject().GetMaximum();
    }
    
}
