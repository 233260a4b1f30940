/*
 * Output port handle that links back to the stage that produces it, with a setter to rebind that
 * stage.
 */
package telvetro.vtk.interfaces;

public interface vtkAlgorithmOutputInterface extends vtkObjectInterface {

	public vtkAlgorithmInterface GetProducer();

	public void setProducer(vtkAlgorithmInterface alg);
}
