/*
 * Adapts the filter interface to an in-process MprImageWindowVtkFilters object by forwarding each
 * call to one delegate that this wrapper owns. On input, the interface image is unwrapped to its
 * underlying object. Viewer id, phase, cache size and cache activity are all set on the same
 * delegate that later serves getImagePixelData. getMipCache is the one method that calls the
 * delegate class statically rather than through the field.
 */
package telvetro.vtk.implementations.lorratec.inline;

import java.rmi.RemoteException;

import telvetro.vtk.implementations.lorratec.MprImageWindowVtkFilters;
import telvetro.vtk.implementations.vtkImageDataImpl;
import telvetro.vtk.interfaces.lorratec.FilterCache;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.interfaces.vtkImageDataInterface;

public class MprImageWindowVtkFiltersImpl implements MprImageWindowVtkFiltersInterface
{
	/**
	 * This is the single delegate for every call on this wrapper, so settings made through one
	 * method land on the same object that the other methods query.
	 */
	private final MprImageWindowVtkFilters mprImageWindowVtkFilters = new MprImageWindowVtkFilters();
	 
	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#setInput(telvetro.vtk.interfaces.vtkImageDataInterface)
	 */
	@Override
	public void setInput(vtkImageDataInterface input) throws RemoteException
	{
		// The cast requires a vtkImageDataImpl, so any other implementation of the interface
		// throws ClassCastException. A null input passes the cast and then throws
		// NullPointerException on getObject.
		mprImageWindowVtkFilters.setInput(((vtkImageDataImpl)input).getObject());
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#getImagePixelData(long, long, telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams)
	 */
	@Override
	public ScalarDataAndInformation getImagePixelData(long inputVtkId, long inputModificationTimeStamp, MprImageWindowVtkFilterParams filterParams) throws RemoteException
	{
		// inputVtkId and inputModificationTimeStamp are not forwarded, so the delegate receives
		// only filterParams.
		return mprImageWindowVtkFilters.getImagePixelData(filterParams);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#cleanMemory()
	 */
	@Override
	public void cleanMemory()
	{
		mprImageWindowVtkFilters.cleanMemory();
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#getFilterInfo()
	 */
	@Override
	public String[] getFilterInfo() throws RemoteException 
	{
		return mprImageWindowVtkFilters.getFilterInfo();
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#setMipCacheSize(int)
	 */
	@Override
	public void setMipCacheSize(int mipCacheSize) throws RemoteException
	{
		mprImageWindowVtkFilters.setMipCacheSize(mipCacheSize);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#setViewerId(java.lang.String)
	 */
	@Override
	public void setViewerId(String viewerId)
	{
		mprImageWindowVtkFilters.setViewerId(viewerId);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#setPhaseNumber(java.lang.Integer)
	 */
	@Override
	public void setPhaseNumber(Integer phaseNumber)
	{
		mprImageWindowVtkFilters.setPhaseNumber(phaseNumber);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#getMipCache()
	 */
	@Override
	public FilterCache getMipCache()
	{
		// The call goes to the class, not to the field, so the cache returned does not depend on
		// which wrapper instance is asked.
		return MprImageWindowVtkFilters.getMipCache();
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#clearMipCache(java.lang.String)
	 */
	@Override
	public void clearMipCache(String viewerId)
	{
		mprImageWindowVtkFilters.clearMipCache(viewerId);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#isMipCacheActive()
	 */
	@Override
	public boolean isMipCacheActive()
	{
		return mprImageWindowVtkFilters.isMipCacheActive();
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface#setMipCacheActive(boolean)
	 */
	@Override
	public void setMipCacheActive(boolean active)
	{
		mprImageWindowVtkFilters.setMipCacheActive(active);
	}
}
