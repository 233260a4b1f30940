/*
 * Wraps a vtkImageReslice filter and forwards output geometry, reslice axes and interpolation
 * settings to it. Several settings come in two forms, an array or separate values, that set the
 * same property. SetResliceAxes is the one method that takes another wrapper. It first resolves
 * that wrapper to its native vtkMatrix4x4 through the static getObject inherited from
 * vtkObjectBaseImpl, which is why it can throw RemoteException.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageResliceInterface;
import telvetro.vtk.interfaces.vtkMatrix4x4Interface;

import vtk.vtkImageReslice;
import vtk.vtkMatrix4x4;
import vtk.vtkObjectBase;

public class vtkImageResliceImpl extends vtkThreadedImageAlgorithmImpl implements vtkImageResliceInterface {
    
    public vtkImageResliceImpl() throws RemoteException {
        this(new vtkImageReslice());
    }

    public vtkImageResliceImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageReslice getObject() {
        return (vtkImageReslice) super.getObject();
    }
    
    @Override
    public void SetOutputOrigin(double[] out) {
        getObject().SetOutputOrigin(out);
    }

    @Override
    public void SetResliceAxesOrigin(double sag, double cor, double axi) {
        // The three values are the x, y and z of the point the reslice axes pass through, in world
        // coordinates.
        getObject().SetResliceAxesOrigin(sag, cor, axi);
    }

    @Override
    public int[] GetOutputExtent() {
        return getObject().GetOutputExtent();
    }

    @Override
    public void SetOutputSpacing(double sx, double sy, double sz) {
        getObject().SetOutputSpacing(sx, sy, sz);
    }

    @Override
    public void SetOutputOrigin(double initx, double inity, double initz) {
        getObject().SetOutputOrigin(initx, inity, initz);
    }

    @Override
    public int GetInterpolationMode() {
        return getObject().GetInterpolationMode();
    }

    @Override
    public void SetInterpolationMode(int value) {
        // VTK uses 0 for nearest neighbour, 1 for linear and 2 for cubic interpolation.
        getObject().SetInterpolationMode(value);
    }

    @Override
    public void SetOutputDimensionality(int value) {
        getObject().SetOutputDimensionality(value);
    }

    @Override
    public void InterpolateOn() {
        getObject().InterpolateOn();
    }

    @Override
    public void SetOutputSpacingToDefault() {
        // Lets the filter derive spacing from its input again, in place of any value set before.
        getObject().SetOutputSpacingToDefault();
    }

    @Override
    public void AutoCropOutputOn() {
        getObject().AutoCropOutputOn();
    }

    @Override
    public void OptimizationOn() {
        getObject().OptimizationOn();
    }

    @Override
    public double[] GetOutputSpacing() {
        return getObject().GetOutputSpacing();
    }

    @Override
    public void SetOutputSpacing(double[] vtkMartixSpacing) {
        getObject().SetOutputSpacing(vtkMartixSpacing);
    }

    public void SetOutputOriginToDefault() {
        getObject().SetOutputOriginToDefault();
    }
    
    public void SetOutputExtent(int[] ext) {
        getObject().SetOutputExtent(ext);
    }

    @Override
    public void SetOutputExtent(int mins, int maxs, int mind, int maxd, int minv, int maxv) {
        // Extent bounds are inclusive, so (0,255,0,255,0,0) produces a single 256 by 256 slice.
        getObject().SetOutputExtent(mins, maxs, mind, maxd, minv, maxv);
    }

    @Override
    public void SetResliceAxes(vtkMatrix4x4Interface vtkResliceAxes) throws RemoteException {
        // The cast assumes the resolved object is a vtkMatrix4x4 and throws ClassCastException
        // otherwise.
        getObject().SetResliceAxes((vtkMatrix4x4) getObject(vtkResliceAxes));
    }
}
