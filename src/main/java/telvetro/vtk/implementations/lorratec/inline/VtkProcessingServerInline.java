/*
 * Acts as an in-process processing server. The constructor stores a shared lock object and loads
 * the native VTK libraries, after which newInstance creates filter implementations for requested
 * interface types. Two interface types map to fixed classes, and any other type is resolved by
 * rewriting its class name and loading it reflectively. hasEnoughMemory uses such an instance to
 * attempt a buffer allocation, retries once after a garbage collection, and releases the buffer
 * afterwards.
 */
package telvetro.vtk.implementations.lorratec.inline;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.implementations.lorratec.vtkLibrariesLoader;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkImageImportLorratecInterface;

import vtk.vtkCriticalSection;

@SuppressWarnings("RedundantThrows")
public class VtkProcessingServerInline
 implements VtkProcessingServer
{
	/**
	 * The field is static, so each constructor call reassigns it for all instances. getLock
	 * returns it.
	 */
	private static Object vtkLock;
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);

	@SuppressWarnings("WeakerAccess")
    public VtkProcessingServerInline() throws UnsatisfiedLinkError
	{
		vtkLock = vtkCriticalSection.JAVA_OBJECT_MANAGER;
		loadVtkLibraries();
	}
	
	void loadVtkLibraries() throws UnsatisfiedLinkError
	{
		// The library directory comes from the system property lorratec.vtk.dir and defaults to
		// the current directory.
		String vtkDir = System.getProperty("lorratec.vtk.dir", "."); 
		vtkLibrariesLoader vtkLibraryLoader = new vtkLibrariesLoader(vtkDir);
		try
		{
			// The inner catch retries once with the loadLibrary API. If that retry also fails, the
			// outer catch logs and rethrows, so the constructor fails with UnsatisfiedLinkError.
			try
			{
				vtkLibraryLoader.loadVtkLibraries();
			}
			catch (UnsatisfiedLinkError e)
			{
				// retry once with the loadLibrary API
				LOGGER.error("Cannot load VtkLibraries (" + e.getMessage() + "), trying with loadLibrary");
				vtkLibraryLoader.setUseLoadLibraryApi(true);
				vtkLibraryLoader.loadVtkLibraries();
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			LOGGER.error("Error: Impossible to load VtkLibraries (" + e.getMessage() + ")");
			throw e; 
		}
	}	
	
    @SuppressWarnings("rawtypes")
	@Override
	public Object newInstance(Class type) 
	{
    	if( type.equals( MprImageWindowVtkFiltersInterface.class))
    	{
    		return new MprImageWindowVtkFiltersImpl();
    	}	
    	
		if( type.equals( VoxelDataSourceVtkFiltersInterface.class))
		{
			return new VoxelDataSourceVtkFiltersImpl();
		}
		
    	// Every occurrence of "Interface" is replaced, and both patterns are regexes in which the
    	// dots match any character. For example,
    	// telvetro.vtk.interfaces.vtkImageImportLorratecInterface becomes
    	// telvetro.vtk.implementations.vtkImageImportLorratecImpl.
    	String instanceClassName = type.getName().replaceAll("Interface", "Impl").replaceAll(".interfaces.", ".implementations.");
        try
		{
        	@SuppressWarnings("unchecked")
			Class<Object> clazz = (Class<Object>) Class.forName(instanceClassName, true, getClass().getClassLoader());
			// The class needs an accessible no-argument constructor. On any of the caught
			// reflection failures, the stack trace is printed and null is returned.
			return clazz.newInstance();
		}
        catch (ClassNotFoundException 
		     | IllegalAccessException
		     | InstantiationException 
		     | SecurityException e)
		{
			e.printStackTrace();
		}
        return null;
	}

	@Override
	public Object getLock() 
	{
		return vtkLock;
	}
	
	@Override
	public Boolean hasEnoughMemory(int [] resliceBounds, int dataSize) throws RemoteException 
	{
		vtkImageImportLorratecInterface imageImport = null;
		try
		{
			imageImport = (vtkImageImportLorratecInterface) newInstance( vtkImageImportLorratecInterface.class);
			// The first three bounds are used as the buffer dimensions, and a negative return
			// counts as failure to prepare the buffer.
			boolean succeeded = imageImport.prepareImportBuffer( resliceBounds[0], resliceBounds[1], resliceBounds[2], dataSize) >= 0;
			if( !succeeded)
			{
				// let's give GC a chance again
				System.gc();
				succeeded = imageImport.prepareImportBuffer( resliceBounds[0], resliceBounds[1], resliceBounds[2], dataSize) >= 0;
			}	
			return succeeded;
		}
		catch( RemoteException re)
		{
			// A remote failure is reported as not enough memory.
			return false;
		}
		finally
		{
			// The import buffer is released whether or not the allocation succeeded, so the check
			// itself leaves no memory held.
			if( imageImport != null)
			{
				try
				{
					imageImport.cleanMemory();
				}
				catch( RemoteException e1)
				{
					// Can be ignored
				}
			}
		}
	}
}
