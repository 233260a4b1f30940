package telvetro.vtk.interfaces.lorratec;

import java.rmi.RemoteException;
import java.util.List;

public interface VoxelDataSourceVtkFiltersInterface extends vtkLorratecObjectBaseInterface
{

	/**
	 * @param data
	 * @param dataTypeSize
	 * @param voiExtent (xMin,xMax,yMin,yMax,zMin,zMax)
	 * @throws RemoteException
	 */
	public void doImport(final Object data, int dataTypeSize, int[] voiExtent, VoxelDataSourceVtkFiltersInterfaceParam param) throws RemoteException;
	

	/**
	 * Update all the vtk pipeline.
	 * 
	 * @return latest vtk output image
	 * @throws RemoteException
	 */
	public ImageDataInterfaceAndInformation updateVtkPipeLine(VoxelDataSourceVtkFiltersInterfaceParam param) throws RemoteException;

	public void cleanMemory() throws RemoteException;

	/**
	 * Returns the first image; later updates come from onNextDecompressionFinished.
	 */
	public ImageDataInterfaceAndInformation onFirstDecompressionFinished(boolean doAutoBrightness, VoxelDataSourceVtkFiltersInterfaceParam param) throws RemoteException;

	/**
	 * Each array is a VOI extent in the same six-value layout as doImport.
	 */
	public void swapImages(List<int[]> imagesVois) throws RemoteException;

	/**
	 * @param doAutoBrightnessContrast
	 * @throws RemoteException 
	 */
	public ImageDataInterfaceAndInformation onNextDecompressionFinished(boolean doAutoBrightnessContrast, VoxelDataSourceVtkFiltersInterfaceParam param) throws RemoteException;

	/**
	 * On pixelSize change reset some filters params based on new pixel size
	 */
	public void onPixelSizeChanged(double[] scaleFactors, double pixelSize) throws RemoteException;

	/**
	 * get the scalars of volume at specified index
	 * 
	 * @param index
	 */
	Object getScalarData(final int index) throws RemoteException;
}
