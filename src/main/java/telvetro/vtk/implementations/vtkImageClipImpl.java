/*
 * Wraps a vtkImageClip so it can be driven through vtkImageClipInterface. The no-argument
 * constructor creates a new native filter, and every other method forwards to it through
 * getObject.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageClipInterface;

import vtk.vtkImageClip;
import vtk.vtkObjectBase;

public class vtkImageClipImpl extends vtkImageAlgorithmImpl implements vtkImageClipInterface {
    
    public vtkImageClipImpl() throws RemoteException {
        this(new vtkImageClip());
    }

    public vtkImageClipImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageClip getObject() {
        return (vtkImageClip) super.getObject();
    }

    @Override
    public void ClipDataOff() {
        getObject().ClipDataOff();
    }

    @Override
    public void ClipDataOn() {
        getObject().ClipDataOn();
    }

    @Override
    public void SetOutputWholeExtent(int x1, int x2, int y1, int y2, int z1, int z2) {
        getObject().SetOutputWholeExtent(x1, x2, y1, y2, z1, z2);
    }

    @Override
    public int[] GetOutputWholeExtent() {
        return getObject().GetOutputWholeExtent();
    }
    
}
