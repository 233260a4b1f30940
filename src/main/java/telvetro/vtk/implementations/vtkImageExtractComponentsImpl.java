/*
 * Wraps a vtkImageExtractComponents filter that builds an output image from chosen scalar
 * components of its input. Pipeline methods are inherited from vtkThreadedImageAlgorithmImpl.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageExtractComponentsInterface;

import vtk.vtkImageExtractComponents;
import vtk.vtkObjectBase;

public class vtkImageExtractComponentsImpl extends vtkThreadedImageAlgorithmImpl implements vtkImageExtractComponentsInterface {
    
    public vtkImageExtractComponentsImpl() throws RemoteException {
        this(new vtkImageExtractComponents());
    }

    public vtkImageExtractComponentsImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageExtractComponents getObject() {
        return (vtkImageExtractComponents) super.getObject();
    }

    @Override
    public void SetComponents(int fir, int sec, int trd) {
        // Component indices are zero-based, so (2,1,0) on a three-component RGB input writes the
        // channels in B,G,R order.
        getObject().SetComponents(fir, sec, trd);
    }
    
}
