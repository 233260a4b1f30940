/*
 * Extends image import with slice-by-slice loading. prepareImportBuffer takes a slice count,
 * width, height and pixel depth and returns an int. The add methods take a slice index with a
 * short, int or byte array. Slices can be copied, swapped by index and read back as Object, and
 * cleanMemory is provided for release.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkImageImportLorratecInterface extends vtkImageImportInterface {
	public int prepareImportBuffer(int numSlices, int width, int height, int pixelDepth) throws RemoteException;
	public void addShortSlice(int index, short[] buffer) throws RemoteException;
	public void addIntSlice(int index, int[] buffer) throws RemoteException;
	public void addByteSlice(int index, byte[] buffer) throws RemoteException;
	public void copyImage(int src, int dst) throws RemoteException;
	public void SetDataScalarTypeToInt() throws RemoteException;
	/**
	 * Data and whole extents use the same x1, x2, y1, y2, z1, z2 order as the clip and reslice
	 * extents.
	 */
	public void SetDataExtent(int x1, int x2, int y1, int y2, int z1, int z2) throws RemoteException;
	public void SetWholeExtent(int x1, int x2, int y1, int y2, int z1, int z2) throws RemoteException;
	public void cleanMemory() throws RemoteException;
	public void swapImages(int index1, int index2) throws RemoteException;
	public void importAllSlices(boolean v) throws RemoteException;
	public void SetDataSpacing(double x, double y, double z) throws RemoteException;
	public Object getSlice(int slice) throws RemoteException;
}
