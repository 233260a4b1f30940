/*
 * Data set level between data set and poly data; adds no methods.
 */
package telvetro.vtk.interfaces;

public interface vtkPointSetInterface extends vtkDataSetInterface {

}
