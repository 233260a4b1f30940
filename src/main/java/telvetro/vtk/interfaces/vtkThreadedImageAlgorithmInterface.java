/*
 * Marker level for threaded image stages; append, reslice, shrink and component extraction extend
 * it.
 */
package telvetro.vtk.interfaces;

public interface vtkThreadedImageAlgorithmInterface extends vtkImageAlgorithmInterface {

}
