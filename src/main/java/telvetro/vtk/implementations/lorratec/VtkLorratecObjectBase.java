/*
 * Base for Java-side VTK objects: each instance takes the inherited vtkId as its id, registers
 * itself under it with VTK's Java object manager, and reports its full Java class name as its VTK
 * class name.
 */
package telvetro.vtk.implementations.lorratec;

import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

import vtk.vtkObject;
import vtk.vtkObjectBase;

public abstract class VtkLorratecObjectBase extends vtkObjectBase {

    public static long vtkIdCounter = -1;
    private long id;

    public VtkLorratecObjectBase() {
        id = vtkId;
        vtkObject.JAVA_OBJECT_MANAGER.registerJavaObject(id, this);
    }

    public long getId() {
        return id;
    }

    /**
     * Interface type that each subclass exposes itself as.
     */
    public abstract Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass();

    @Override
    public String GetClassName() {
        return getClass().getName();
    }
}
