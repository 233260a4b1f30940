/*
 * Wraps a VTK image cache filter, which keeps previously computed outputs. The no-argument
 * constructor creates a new vtkImageCacheFilter, and the cache size setter and getter forward to
 * it.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageCacheFilterInterface;

import vtk.vtkImageCacheFilter;
import vtk.vtkObjectBase;

/**
 * Basic abstraction for a vtkObject.
 *
 */
public class vtkImageCacheFilterImpl extends vtkImageAlgorithmImpl implements vtkImageCacheFilterInterface {

    public vtkImageCacheFilterImpl() throws RemoteException {
        this(new vtkImageCacheFilter());
    }

    public vtkImageCacheFilterImpl(vtkObjectBase object) throws RemoteException {
        super(object);
    }

    @Override
    public vtkImageCacheFilter getObject() {
        return (vtkImageCacheFilter) super.getObject();
    }

    /**
     * The size counts cached data objects, not bytes.
     */
    @Override
    public void SetCacheSize(int size) {
        getObject().SetCacheSize(size);
    }

    @Override
    public int GetCacheSize() {
        return getObject().GetCacheSize();
    }

}
