/*
 * Threaded image stage driven by a 4x4 reslice-axes matrix. Its output extent, origin, spacing,
 * interpolation mode and dimensionality can all be set. It also has on-switches for interpolation,
 * auto-cropping and optimization.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageResliceInterface extends vtkThreadedImageAlgorithmInterface {
	/**
	 * The extent is given axis by axis as x1, x2, y1, y2, z1, z2; GetOutputExtent returns it as an
	 * int array.
	 */
	public void SetOutputExtent(int x1, int x2, int y1, int y2, int z1, int z2) throws RemoteException;
	/**
	 * Origin and spacing each have two setter overloads, one taking a double array and one taking
	 * three separate doubles.
	 */
	public void SetOutputOrigin(double[] output) throws RemoteException;
	public void SetResliceAxesOrigin(double ox, double oy, double oz) throws RemoteException;
	public int[] GetOutputExtent() throws RemoteException;
	public void SetOutputSpacing(double ox, double oy, double oz) throws RemoteException;
	public void SetOutputOrigin(double ox, double oy, double oz) throws RemoteException;
	public int GetInterpolationMode() throws RemoteException;
	public void SetInterpolationMode(int v) throws RemoteException;
	public void SetOutputDimensionality(int mode) throws RemoteException;
	public void InterpolateOn() throws RemoteException;
	public void SetOutputSpacingToDefault() throws RemoteException;
	public void AutoCropOutputOn() throws RemoteException;
	public void OptimizationOn() throws RemoteException;
	/**
	 * The matrix is a remote object whose contents are set from a double array through its
	 * DeepCopy.
	 */
	public void SetResliceAxes(vtkMatrix4x4Interface matrix) throws RemoteException;
	
	public double[] GetOutputSpacing() throws RemoteException;
	public void SetOutputSpacing(double[] spacing) throws RemoteException;
}
