/*
 * Holds one native VTK object and is the root of the wrapper hierarchy. Subclasses narrow
 * getObject by casting what this class stores, and every forwarding call ends at that field. The
 * static getObject methods turn an interface reference back into a native object, either by
 * unwrapping a vtkObjectBaseImpl or by looking up its id in vtkObject.JAVA_OBJECT_MANAGER.
 * Equality and hashing follow the wrapped object, so two wrappers around the same native object
 * compare equal.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkObjectBaseInterface;

import vtk.vtkObject;
import vtk.vtkObjectBase;

public class vtkObjectBaseImpl implements vtkObjectBaseInterface {

    /**
     * Assigned once in the constructor and never replaced, so a wrapper stays bound to one native
     * object.
     */
    private vtkObjectBase wrapped;

    public vtkObjectBaseImpl(vtkObjectBase obj) throws RemoteException {
        this.wrapped = obj;
    }

    public vtkObjectBase getObject() {
        return wrapped;
    }

    /**
     * A null argument fails the instanceof test and then throws NullPointerException at GetVTKId.
     */
    public static vtkObjectBase getObject(vtkObjectBaseInterface vtk) throws RemoteException {

        if (vtk instanceof vtkObjectBaseImpl) {
            return ((vtkObjectBaseImpl) vtk).getObject();
        } else {
            // not a local wrapper: resolve the native object through its VTK id
            long vtkid = vtk.GetVTKId();
            return getObject(vtkid);
        }
    }

    public static vtkObjectBase getObject(long vtk) {
        return vtkObject.JAVA_OBJECT_MANAGER.getJavaObject(vtk);
    }

    @Override
    public String GetClassName() {
        return this.wrapped.GetClassName();
    }

    @Override
    public int IsTypeOf(String string) {
        return this.wrapped.IsTypeOf(string);
    }

    @Override
    public int IsA(String string) {
        return this.wrapped.IsA(string);
    }

    @Override
    public void FastDelete() {
        this.wrapped.FastDelete();
    }

    public void Register(vtkObjectBase vtkobj) {
        this.wrapped.Register(vtkobj);
    }

    public void UnRegister(vtkObjectBase vtkobj) {
        this.wrapped.UnRegister(vtkobj);
    }

    @Override
    public int GetReferenceCount() {
        return this.wrapped.GetReferenceCount();
    }

    @Override
    public void SetReferenceCount(int i) {
        this.wrapped.SetReferenceCount(i);
    }

    @Override
    public long GetVTKId() {
        return this.wrapped.GetVTKId();
    }
    
    /**
     * hashCode and equals forward to the wrapped object; a wrapper passed to equals is compared
     * by the object it wraps.
     */
    @Override
    public int hashCode() {
        return this.wrapped.hashCode();
    }

    @Override
    public void Delete() {
        this.wrapped.Delete();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof vtkObjectBaseImpl) {
            obj = ((vtkObjectBaseImpl) obj).wrapped;
        }
        return this.wrapped.equals(obj);
    }

    @Override
    public String toString() {
        return this.wrapped.toString();
    }
}
