/*
 * Adapts the voxel data source interface to an in-process VoxelDataSourceVtkFilters delegate.
 * Before each delegated call, createFiltersParams copies the interface-typed parameters field by
 * field into new implementation parameter objects. After the call, createFiltersParamsResult
 * copies the implementation result into an interface result and wraps the raw output image in a
 * vtkImageDataImpl. Parameter objects are rebuilt on every call, so this class keeps no state of
 * its own besides the delegate.
 */
package telvetro.vtk.implementations.lorratec.inline;

import java.rmi.RemoteException;
import java.util.List;

import telvetro.vtk.implementations.lorratec.ImageDataAndInformation;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceFusionVtkFiltersParam;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceVtkFilters;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceVtkFiltersParam;
import telvetro.vtk.implementations.vtkImageDataImpl;
import telvetro.vtk.interfaces.lorratec.ImageDataInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceFusionVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam;

public class VoxelDataSourceVtkFiltersImpl
 implements VoxelDataSourceVtkFiltersInterface
{
	/**
	 * This holds the VoxelDataSourceVtkFilters delegate that every method forwards to.
	 */
	private final VoxelDataSourceVtkFilters mprImageWindowVtkFilters = new VoxelDataSourceVtkFilters();
	
	/**
	 * Copies bits stored, data size, the three axis sizes, samples per pixel and volume id into a
	 * fresh implementation param. filtersParam must be non-null, or the first getter throws
	 * NullPointerException.
	 */
	@SuppressWarnings("ConstantConditions")
	private static VoxelDataSourceVtkFiltersParam createFiltersParams(VoxelDataSourceVtkFiltersInterfaceParam filtersParam)
	{
		/*
		 * This method is needed to transform parameters by Interface to parameters by Implementation.
		 */
		VoxelDataSourceVtkFiltersParam filtersParamImpl=new VoxelDataSourceVtkFiltersParam();
		filtersParamImpl.setBitsStored(filtersParam.getBitsStored());
		filtersParamImpl.setDataSize(filtersParam.getDataSize());
		filtersParamImpl.setxSize(filtersParam.getxSize());
		filtersParamImpl.setySize(filtersParam.getySize());
		filtersParamImpl.setzSize(filtersParam.getzSize());
		filtersParamImpl.setSamplesPerPixel(filtersParam.getSamplesPerPixel());
		filtersParamImpl.setVolumeId(filtersParam.getVolumeId());
		
		// Fusion params are optional. When they are absent, the implementation param's fusion
		// field keeps whatever its own construction gave it.
		if (filtersParam.getFusionParams() != null)
		{
			VoxelDataSourceFusionVtkFiltersInterfaceParam fusionParams = filtersParam.getFusionParams();
			
			VoxelDataSourceFusionVtkFiltersParam fusionParamsImpl = new VoxelDataSourceFusionVtkFiltersParam(); 
			// The fusion object is attached before it is filled. Because filtersParamImpl holds
			// the same reference, the setters below still take effect on it.
			filtersParamImpl.setFusionParams(fusionParamsImpl);			
			fusionParamsImpl.setResliceInterpolationMode(fusionParams.getResliceInterpolationMode());
			// The target input must be a vtkImageDataImpl, and its underlying object is passed on
			// rather than the wrapper. A null target input throws NullPointerException on
			// getObject.
			fusionParamsImpl.setTargetInput( ((vtkImageDataImpl)fusionParams.getTargetInput()).getObject());
			fusionParamsImpl.setResliceOutputExtent( fusionParams.getResliceOutputExtent());
		}
		return filtersParamImpl;
	}
	
	/**
	 * Builds the interface result by copying bounds, dimensions, spacing, whole extent and the
	 * modification timestamp, then wrapping the output. A null resultImpl throws
	 * NullPointerException on the first getter.
	 */
	private static ImageDataInterfaceAndInformation createFiltersParamsResult(ImageDataAndInformation resultImpl) throws RemoteException
	{
		ImageDataInterfaceAndInformation result = new ImageDataInterfaceAndInformation();
		result.setBounds( resultImpl.getBounds());
		result.setDimensions( resultImpl.getDimensions());
		result.setSpacing( resultImpl.getSpacing());
		result.setWholeExtent( resultImpl.getWholeExtent());
		// A new wrapper is created for each result, so two results never share one wrapper object
		// even if the output image is the same.
		result.setOutput( new vtkImageDataImpl( resultImpl.getOutput()));
		result.setOutputModificationTimeStamp( resultImpl.getOutputModificationTimeStamp());
		return result;
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#doImport(java.lang.Object, int, int[], telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam)
	 */
	@Override
	public void doImport( Object arrayOfPixels, int position, int [] imagePositionsToUpdate, VoxelDataSourceVtkFiltersInterfaceParam filtersParam) throws RemoteException
	{
		// The pixel array, position and positions to update pass through unchanged, and only the
		// params are converted.
		mprImageWindowVtkFilters.doImport( arrayOfPixels, position, imagePositionsToUpdate, createFiltersParams( filtersParam));
	}
	
	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#updateVtkPipeLine(telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam)
	 */
	@Override
	public ImageDataInterfaceAndInformation updateVtkPipeLine( VoxelDataSourceVtkFiltersInterfaceParam params) throws RemoteException
	{
		// Converts the params in, delegates, then converts the result out, so the delegate's
		// result must be non-null.
		return createFiltersParamsResult( mprImageWindowVtkFilters.updateVtkPipeLine( createFiltersParams( params)));
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#cleanMemory()
	 */
	@Override
	public void cleanMemory() throws RemoteException
	{
		mprImageWindowVtkFilters.cleanMemory();
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#onFirstDecompressionFinished(boolean, telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam)
	 */
	@Override
	public ImageDataInterfaceAndInformation onFirstDecompressionFinished(boolean areAllImagesTransfered, VoxelDataSourceVtkFiltersInterfaceParam params) throws RemoteException 
	{
		// The transfer flag passes through as is, and the delegate's result is converted the same
		// way as in updateVtkPipeLine.
		ImageDataAndInformation imageDataAndInformation = mprImageWindowVtkFilters.onFirstDecompressionFinished( areAllImagesTransfered, createFiltersParams( params));
		return createFiltersParamsResult( imageDataAndInformation);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#swapImages(java.util.List)
	 */
	@Override
	public void swapImages( List<int[]> swapPositions) throws RemoteException
	{
		// The list of position pairs is handed over without conversion.
		mprImageWindowVtkFilters.swapImages( swapPositions);
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#onNextDecompressionFinished(boolean, telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam)
	 */
	@Override
	public ImageDataInterfaceAndInformation onNextDecompressionFinished(boolean areAllImagesTransfered, VoxelDataSourceVtkFiltersInterfaceParam params) throws RemoteException 
	{
		// This has the same conversion path as onFirstDecompressionFinished, applied to the
		// delegate's next-decompression handler.
		return createFiltersParamsResult( mprImageWindowVtkFilters.onNextDecompressionFinished(areAllImagesTransfered, createFiltersParams( params)));
	}

	/* (non-Javadoc)
	 * @see telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface#onPixelSizeChanged(double[], double)
	 */
	@Override
	public void onPixelSizeChanged(double [] pixelSize, double minDimension) throws RemoteException
	{
		mprImageWindowVtkFilters.onPixelSizeChanged( pixelSize, minDimension);
	}

	@Override
	public Object getScalarData(int pos ) throws RemoteException
	{
		// Returns whatever the delegate yields for position pos, untyped.
		return mprImageWindowVtkFilters.getScalarData( pos);
	}

}
