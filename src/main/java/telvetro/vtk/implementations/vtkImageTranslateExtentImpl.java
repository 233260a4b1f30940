/*
 * Wraps a vtkImageTranslateExtent filter that shifts the index extent of its input image. The
 * no-argument constructor creates a new native filter.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageTranslateExtentInterface;

import vtk.vtkImageTranslateExtent;
import vtk.vtkObjectBase;

public class vtkImageTranslateExtentImpl extends vtkImageAlgorithmImpl
    implements vtkImageTranslateExtentInterface {
    
    public vtkImageTranslateExtentImpl() throws RemoteException {
        this(new vtkImageTranslateExtent());
    }

    public vtkImageTranslateExtentImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageTranslateExtent getObject() {
        return (vtkImageTranslateExtent) super.getObject();
    }

    @Override
    public void SetTranslation(int i, int i1, int i2) {
        // Each value is added to both bounds on its axis, so an x extent of 0..99 with translation
        // 10 becomes 10..109.
        getObject().SetTranslation(i, i1, i2);
    }
    
}
