/*
 * Poly data that is created from a single double array of points.
 */
package telvetro.vtk.interfaces;

public interface vtkPolyLineLorratecInterface extends vtkPolyDataInterface {

	public void create(double[] points);
	
}
