/*
 * Image stage that crops to an output whole extent, with data clipping switched on or off.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageClipInterface extends vtkImageAlgorithmInterface {
	public void ClipDataOff() throws RemoteException;
	public void ClipDataOn() throws RemoteException;
	/**
	 * The extent is given axis by axis as x1, x2, y1, y2, z1, z2; GetOutputWholeExtent returns it
	 * as an int array.
	 */
	public void SetOutputWholeExtent(int x1, int x2, int y1, int y2, int z1, int z2) throws RemoteException;
	public int[] GetOutputWholeExtent() throws RemoteException;
}
