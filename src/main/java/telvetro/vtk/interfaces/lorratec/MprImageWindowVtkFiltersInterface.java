package telvetro.vtk.interfaces.lorratec;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageDataInterface;

/**
 * Remote object: every call may cross an RMI boundary, so parameters and results must be
 * serializable.
 */
public interface MprImageWindowVtkFiltersInterface extends
		vtkLorratecObjectBaseInterface {

	/**
	 * set Vtk image in the filter object
	 * 
	 * @param inputImage
	 * @throws RemoteException
	 */
	public void setInput(final vtkImageDataInterface inputImage)
			throws RemoteException;

	/**
	 * Compute data according to input params
	 * 
	 * @param params
	 *            filter params
	 * @return data processed according to the params
	 */
	public ScalarDataAndInformation getImagePixelData(
			final long decompNumber, final long srcExtIdx,
			final MprImageWindowVtkFilterParams params) throws RemoteException;

	/**
	 * Clean memory after process execution
	 * 
	 * @throws RemoteException
	 */
	public void cleanMemory() throws RemoteException;

	/**
	 * Information string about the object state
	 * 
	 * @throws RemoteException
	 */
	public String[] getFilterInfo() throws RemoteException;

	/**
	 * Set the maximum number of slabs to cache.
	 * 
	 * @param size
	 * @throws RemoteException
	 */
	public void setMipCacheSize(final int size) throws RemoteException;

	/**
	 * Set the viewer id.
	 * 
	 * @param viewerID
	 * @throws RemoteException
	 */
	public void setViewerId(final String viewerID) throws RemoteException;
	
	/**
	 * Set the phaseNumber for dynamic image
	 * @param phaseNumber 
	 *
	 */
	public void setPhaseNumber(Integer phaseNumber);

	public FilterCache getMipCache();

	public void clearMipCache(String viewerId);

	public void setMipCacheActive(boolean isActive);

	public boolean isMipCacheActive();
	
}
