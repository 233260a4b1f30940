/*
 * Image stage type that adds no methods of its own.
 */
package telvetro.vtk.interfaces;

public interface vtkSimpleImageToImageFilterInterface extends vtkImageAlgorithmInterface {

}
