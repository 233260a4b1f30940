/*
 * Image data set that also reports its dimensions, spacing and origin, each returned as an array.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageDataInterface extends vtkDataSetInterface {
	
	public int[] GetDimensions() throws RemoteException;
	public double[] GetSpacing() throws RemoteException;
	public double[] GetOrigin() throws RemoteException;

}
