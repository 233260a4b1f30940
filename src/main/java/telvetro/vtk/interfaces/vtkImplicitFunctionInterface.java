/*
 * Base type for implicit functions such as the plane; it adds no methods.
 */
package telvetro.vtk.interfaces;

public interface vtkImplicitFunctionInterface extends vtkObjectInterface {

}
