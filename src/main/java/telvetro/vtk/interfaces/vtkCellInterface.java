/*
 * Marker type for cells; it adds no methods to the object contract.
 */
package telvetro.vtk.interfaces;

public interface vtkCellInterface extends vtkObjectInterface {

}
