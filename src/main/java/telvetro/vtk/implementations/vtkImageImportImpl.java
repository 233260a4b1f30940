/*
 * Wraps an existing vtkImageImport, or a subclass of it, and forwards scalar type and component
 * count settings. Unlike most sibling wrappers, it has no constructor that creates its own native
 * object.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageImportInterface;

import vtk.vtkImageImport;
import vtk.vtkObjectBase;

public class vtkImageImportImpl extends vtkImageAlgorithmImpl implements vtkImageImportInterface {
    
    public vtkImageImportImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageImport getObject() {
        // The cast also holds for the subclass here, since vtkImageImportLorratec is cast to
        // vtkImageImport.
        return (vtkImageImport) super.getObject();
    }

    @Override
    public void SetDataScalarTypeToUnsignedShort() {
        getObject().SetDataScalarTypeToUnsignedShort();
    }

    @Override
    public void SetDataScalarTypeToUnsignedChar() {
        getObject().SetDataScalarTypeToUnsignedChar();
    }

    @Override
    public void SetNumberOfScalarComponents(int numComps) {
        // numComps is the number of values per voxel, for example 1 for grayscale or 3 for RGB.
        getObject().SetNumberOfScalarComponents(numComps);
    }
}
