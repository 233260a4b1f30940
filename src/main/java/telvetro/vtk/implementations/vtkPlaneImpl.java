/*
 * Wraps a vtkPlane, created new or given, and forwards its origin and normal setters.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkPlaneInterface;

import vtk.vtkObjectBase;
import vtk.vtkPlane;

public class vtkPlaneImpl extends vtkImplicitFunctionImpl implements vtkPlaneInterface {
    
    public vtkPlaneImpl() throws RemoteException {
        this(new vtkPlane());
    }

    public vtkPlaneImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkPlane getObject() {
        return (vtkPlane) super.getObject();
    }

    @Override
    public void SetOrigin(double d, double d1, double d2) {
        getObject().SetOrigin(d, d1, d2);
    }

    @Override
    public void SetNormal(double d, double d1, double d2) {
        // As an implicit function the plane evaluates a point p to normal·(p−origin), so origin
        // (0,0,0) and normal (0,0,1) give p=(1,2,3) the value 3.
        getObject().SetNormal(d, d1, d2);
    }
    
}
