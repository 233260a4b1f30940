package telvetro.vtk.implementations.lorratec;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.interfaces.lorratec.MatrixTools;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

import vtk.vtkExecutionTimer;
import vtk.vtkGetScalarPointer;
import vtk.vtkImageAlgorithm;
import vtk.vtkImageAppend;
import vtk.vtkImageCacheFilter;
import vtk.vtkImageData;
import vtk.vtkImageResample;
import vtk.vtkImageReslice;
import vtk.vtkImageShrink3D;
import vtk.vtkImageSlabReslice;
import vtk.vtkImageTranslateExtent;
import vtk.vtkMatrix4x4;

/**
 * This class is in charge of the VTK Filters used by MprImageWindows.
 * MIP outputs are kept in a cache shared by all instances, with entries per viewer.
 */
public class MprImageWindowVtkFilters extends VtkLorratecObjectBase {

	//Logging
	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);
	private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

	/**
	 * Default capacity for the MIP cache. It is read only when the shared cache is first created,
	 * so it applies to the first instance that initializes.
	 */
	static final int DEFAULT_MIP_CACHE_SIZE = 256;

	private String viewerId = null;
	private Integer phaseNumber = 0;
	private MprImageWindowVtkFilterParams filterParams;
	private MprImageWindowVtkFilterParams cachefilterParams;

	// VTK Filters
	private vtkImageData vtkInput;
	private vtkImageReslice imageReslice2D;
	private vtkImageReslice imageReslice3D;
	private vtkImageSlabReslice imageResliceMip;
	/**
	 * Starts at -1, meaning no Z extent recorded yet.
	 */
	private int clipFilterOutputWholeExtentZ = -1;
	private vtkImageAlgorithm lastFilter;
	private vtkImageData lastFilterOutput;
	private vtkImageShrink3D mipFilter;
	private vtkImageTranslateExtent translateFilter;
	private vtkImageCacheFilter cacheFilter;
	private vtkImageAppend appendFilter;
	private vtkGetScalarPointer getScalarPointer = null;
	private vtkMatrix4x4 vtkResliceAxes;

	// MIP Caching
	private static FilterOutputCache mipCache;
	/**
	 * Timed filter is set to mipFilter in initialize, so the timer only measures that branch of
	 * the pipeline.
	 */
	private vtkExecutionTimer timer = new vtkExecutionTimer();
	// to downscale the image according a constant factor
	private vtkImageResample resampleFilter;
	/**
	 * Used only when the static cache does not exist yet; changing it after any instance has
	 * initialized has no effect.
	 */
	private int mipCacheSize = DEFAULT_MIP_CACHE_SIZE;
	private boolean mipActive = false;

	/**
	 * Set the interpolation mode of the imageResliceFilter
	 *
	 * @param vtkInterpolationMode the interpolation mode
	 * @throws RemoteException
	 */
	private void setInterpolationMode(final MprImageWindowVtkFilterParams.VtkInterpolationMode vtkInterpolationMode) throws RemoteException
	{
		if (imageReslice2D != null)
		{
			int mode;
			switch (vtkInterpolationMode)
			{
				case INTERPOLATION_CUBIC:
					mode = 3;
					break;
				case INTERPOLATION_LINEAR:
					mode = 1;
					break;
				default: // nearest neighbour
					mode = 0;
					break;
			}

			// Only imageReslice2D is checked, which assumes the 2D and 3D reslices always hold the
			// same mode; set both together to keep that true.
			if (imageReslice2D.GetInterpolationMode() != mode)// avoid useless call to VTK
			{
				imageReslice2D.SetInterpolationMode(mode);
				imageReslice3D.SetInterpolationMode(mode);
			}
		}
	}

	/**
	 * Instantiates the vtkImageReslice and set the paremeters of the filter.
	 */
	private void initialize() throws RemoteException
	{
		// A viewerId is required because MIP cache entries are keyed by it.
		if (viewerId == null)
		{
			throw new RuntimeException("Trying to use an MprImageWindowVtkFilters without setting its viewerId");
		}

		if (vtkResliceAxes == null)
		{
			// Both reslice filters and the slab reslice share this one matrix, so later DeepCopy
			// calls into it update all of them at once.
			vtkResliceAxes = new vtkMatrix4x4();
		}

		if (getScalarPointer == null)
		{
			getScalarPointer = new vtkGetScalarPointer();
		}

		// MIP
		if (mipCache == null)
		{
			mipCache = new FilterOutputCache(mipCacheSize);
		}

		// The whole filter set is created together on first use; later calls only fill in the
		// missing helpers.
		if (imageReslice2D == null)
		{
			imageReslice2D = new vtkImageReslice();
			imageReslice2D.SetOutputDimensionality(2);
			imageReslice3D = new vtkImageReslice();
			imageReslice3D.SetOutputDimensionality(3);
			imageResliceMip = new vtkImageSlabReslice();

			for (int i = 0; i < 2; i++)
			{
				vtkImageReslice imageReslice;
				if (i == 0)
				{
					imageReslice = imageReslice2D;
				}
				else
				{
					imageReslice = imageReslice3D;
				}

				imageReslice.InterpolateOn();
				// Default spacing is asked for first and then replaced by (1,1,1).
				// setOutputSpacing overrides it later from the parameters.
				imageReslice.SetOutputSpacingToDefault();

				// Don't bother to set manually the value. force to (1,1,1) instead.
				imageReslice.SetOutputSpacing(1, 1, 1);

				//---------------------------------------------------------------
				// the output image will exactly contain the input image wrapped and resliced according the desired transformation
				//---------------------------------------------------------------
				imageReslice.AutoCropOutputOn();
				imageReslice.OptimizationOn();

				imageReslice.SetResliceAxes(vtkResliceAxes);

				if (vtkInput != null)
				{
					imageReslice.SetInputData(vtkInput);
				}
			}

			// Do some stuff for the Mip.
			imageResliceMip.InterpolateOn();
			imageResliceMip.SetOutputSpacingToDefault();

			// Don't bother to set manually the value. force to (1,1,1) instead.
			imageResliceMip.SetOutputSpacing(1, 1, 1);

			//---------------------------------------------------------------
			// the output image will exactly contain the input image wrapped and resliced according the desired transformation
			//---------------------------------------------------------------
			imageResliceMip.AutoCropOutputOn();

			imageResliceMip.OptimizationOn();

			imageResliceMip.SetResliceAxes(vtkResliceAxes);

			resampleFilter = new vtkImageResample();

			if (vtkInput != null)
			{
				imageResliceMip.SetInputData(vtkInput);
			}

			cacheFilter = new vtkImageCacheFilter();
			// The cache, append, translate and shrink filters form a chain that the reslice path
			// shown here never reads as lastFilter.
			cacheFilter.SetInputConnection(imageReslice3D.GetOutputPort());
			cacheFilter.SetCacheSize(200);

			appendFilter = new vtkImageAppend();
			appendFilter.PreserveExtentsOff();
			appendFilter.SetAppendAxis(2);
			appendFilter.ReleaseDataFlagOn();

			translateFilter = new vtkImageTranslateExtent();
			translateFilter.SetInputConnection(appendFilter.GetOutputPort());
			translateFilter.ReleaseDataFlagOn();

			mipFilter = new vtkImageShrink3D();
			// Shrink factors of (1,1,1) leave the size unchanged.
			mipFilter.SetShrinkFactors(1, 1, 1);
			mipFilter.SetInputConnection(translateFilter.GetOutputPort());
			mipFilter.ReleaseDataFlagOn();

			// Manage timer
			timer.SetFilter(mipFilter);
		}
	}

	/**
	 * Set the input image of the reslice filters.
	 *
	 * @param vtkInput the input image
	 * @throws RemoteException
	 */
	public void setInput(final vtkImageData vtkInput) throws RemoteException
	{
		this.vtkInput = vtkInput;
		initialize();

		// initialize only sets the input when the filters are first created, so this keeps later
		// input changes propagating.
		if (vtkInput != null && imageReslice2D != null)
		{
			imageReslice2D.SetInputData(vtkInput);
			imageReslice3D.SetInputData(vtkInput);
			imageResliceMip.SetInputData(vtkInput);
		}
	}

	/**
	 * Change the voxelresliceaxes of the imageresliceFilter.
	 *
	 * @param vtkResliceAxes the reslice axes
	 * @throws RemoteException if vtk send an error
	 */
	private void setVoxelResliceAxes(final double[] vtkResliceAxes) throws RemoteException
	{
		// Copies into the existing matrix instead of replacing it, so the reslice filters keep
		// seeing the same object. Expects 16 values.
		this.vtkResliceAxes.DeepCopy(vtkResliceAxes);
	}

	/**
	 * Return the right resliceImage filter according the last parameters set
	 * 
	 * @return vtkImageReslice
	 */
	private vtkImageReslice getUsedImageReslice()
	{
		// MIP takes priority over navigation. Requires filterParams to be set by getImagePixelData
		// first.
		if (filterParams.isMipDisplayed())
		{
			return imageResliceMip;
		}
		else if (filterParams.isNavigating())
		{
			return imageReslice3D;
		}
		else
		{
			return imageReslice2D;
		}
	}

	/**
	 * Set the spacing of the image output
	 *
	 * @param spacing size of the pixel in millimeters
	 */
	private void setOutputSpacing(final double[] spacing) throws RemoteException
	{
		double[] oldSpacing = imageReslice2D.GetOutputSpacing();
		// Only the X spacing is compared. A change in Y or Z alone is not applied.
		if (oldSpacing[0] != spacing[0])
		{
			imageReslice2D.SetOutputSpacing(spacing);
			imageReslice3D.SetOutputSpacing(spacing);
			imageResliceMip.SetOutputSpacing(spacing);
		}
	}

	/**
	 * To execute the VTK filter.
	 *
	 * @param filterParams filter parameters {@link MprImageWindowVtkFilterParams} which will be used to configure the filter and to do the cache
	 * @return the output scalars.dimension length 3,order (x, y, z)(depending the number of slices, dimension[2] ==1 ---> 2D image)
	 * @throws RemoteException
	 */
	public ScalarDataAndInformation getImagePixelData(final MprImageWindowVtkFilterParams filterParams) throws RemoteException
	{
		this.filterParams = filterParams;
		if (viewerId == null)
		{
			throw new RuntimeException("Trying to use an MprImageWindowVtkFilters without setting its viewerId");
		}

		ScalarDataAndInformation scalarDataAndInformation;

		long start = System.currentTimeMillis();
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("MprImageWindowVtkFilters(0x" + Integer.toHexString(this.hashCode()).toUpperCase() + "): getting image ("
					+ filterParams + ") for " + viewerId);
		}

		// Configure filter
		setVoxelResliceAxes(filterParams.getResliceAxes());

		// Configure VTK reslice filter
		setInterpolationMode(filterParams.getInterpolationMode());

		setMipMethod(filterParams.getMipMethod(), filterParams.getMipSize());

		updateVtkPipeline();
		setOutputSpacing(filterParams.getOutputSpacing());

		if (filterParams.isMipDisplayed())
		{
			// For a non-whole-body MIP the last argument is true.
			scalarDataAndInformation = mipCache.getImagePixelData(vtkResliceAxes, this, !filterParams.isMipWholeBody());
		}
		else
		{
			scalarDataAndInformation = getVtkImagePixelData();
		}

		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("MprImageWindowVtkFilters(0x" + Integer.toHexString(this.hashCode()).toUpperCase() + "):  => image size "
					+ Arrays.toString(scalarDataAndInformation.dimensions) + " bounds "
					+ MatrixTools.toString(scalarDataAndInformation.bounds, "%.1f") + " spacing "
					+ MatrixTools.toString(scalarDataAndInformation.spacing, "%.2f"));
		}

		if (PERF_LOGGER.isTraceEnabled())
		{
			PERF_LOGGER.trace("getImagePixelData: " + (System.currentTimeMillis() - start) + "ms");
		}

		// Return the image scalars
		return scalarDataAndInformation;
	}

	/**
	 * This method does not populate the cache, it only extracts the pixels from the VTK Filter after calling
	 * its update method (Which means it performs the calculation)
	 * 
	 * @return the pixels and information of the last filter output
	 */
	public ScalarDataAndInformation getVtkImagePixelData()
	{
		// Update the vtk filter
		lastFilter.Update();

		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("MprImageWindowVtkFilters(0x" + Integer.toHexString(this.hashCode()).toUpperCase()
					+ "):  | asking vtk to reslice, input size " + Arrays.toString(vtkInput.GetDimensions()) + " bounds "
					+ Arrays.toString(vtkInput.GetBounds()) + " spacing " + Arrays.toString(vtkInput.GetSpacing()));
		}

		if (PERF_LOGGER.isTraceEnabled())
		{
			PERF_LOGGER.trace(String.format("*** Timer - getImagePixelData: cpu=%dms time=%dms", Math.round(timer
					.GetElapsedCPUTime() * 1000.0), Math.round(timer.GetElapsedWallClockTime() * 1000.0)));
		}

		ScalarDataAndInformation scalarDataAndInformation = new ScalarDataAndInformation();

		vtkImageData output = lastFilterOutput;
		getScalarPointer.setImageData(output);

		scalarDataAndInformation.scalarData = getScalarPointer.getScalarData();
		scalarDataAndInformation.dimensions = output.GetDimensions();
		scalarDataAndInformation.bounds = output.GetBounds();
		// Spacing comes from the reslice's setting, not from the output image.
		scalarDataAndInformation.spacing = getUsedImageReslice().GetOutputSpacing();

		return scalarDataAndInformation;
	}

	/**
	 * This method will set the filter to use and configure the update method to follow.
	 * 
	 * @throws RemoteException
	 */
	private void updateVtkPipeline() throws RemoteException
	{
		if (filterParams.isMipDisplayed())
		{
			double magnificationFactor = 1.0;
			imageResliceMip.SetSlabResolution(1.0d);

			resampleFilter.SetAxisMagnificationFactor(0, magnificationFactor);
			resampleFilter.SetAxisMagnificationFactor(1, magnificationFactor);
			resampleFilter.SetAxisMagnificationFactor(2, magnificationFactor);

			// A tolerance of 0.0001 avoids resetting the thickness, and so re-executing the
			// filter, on rounding noise.
			if (Math.abs(filterParams.getMipSize() - imageResliceMip.GetSlabThickness()) > 0.0001)
			{
				imageResliceMip.SetSlabThickness(filterParams.getMipSize());
			}

			// Manage the Cache
			// check the previous state of the parameters and clear cache if mustbecleared
			if (cacheMustBeCleared())
			{
				mipCache.clear(viewerId);
			}

			try
			{
				// If cloning fails, the old snapshot stays, and the next comparison uses stale
				// parameters.
				cachefilterParams = filterParams.clone();
			}
			catch (CloneNotSupportedException e)
			{
			}

			// Configure the pipeline
			lastFilter = imageResliceMip;

			// store the output , to avoid use lastFilter.getOutput() many times
			lastFilterOutput = lastFilter.GetOutput();
		}
		else
		{
			// In non-MIP mode, imageReslice2D is always used, even while navigating.
			if (lastFilter != imageReslice2D)
			{
				lastFilter = imageReslice2D;
				lastFilterOutput = lastFilter.GetOutput();
			}
		}
	}

	/**
	 * This method detect if the cache must be clear if the new filter parameters are diferent to the last one ...
	 */
	public boolean cacheMustBeCleared()
	{
		// Returns true when no earlier snapshot exists, or when the MIP flag, method, whole-body
		// flag or size differ. Example: mip size 10 changing to 20 gives true.
		boolean sameParameters = false;

		if (cachefilterParams != null && cachefilterParams.isMipDisplayed() == filterParams.isMipDisplayed())
		{
			// In the case that the mip is not being shown just check for this part.
			if (!cachefilterParams.isMipDisplayed() || cachefilterParams.getMipMethod() == filterParams.getMipMethod())
			{
				// Only the cached whole-body flag is checked here. A new whole-body request after
				// a non-whole-body one falls through to the size check.
				if (cachefilterParams.isMipWholeBody())
				{
					// cache can be reused only if the new one is also MIP WHOLEBODY
					sameParameters = cachefilterParams.isMipWholeBody() == filterParams.isMipWholeBody();
				}
				else
				{
					// Same method and same Mip size
					sameParameters = cachefilterParams.getMipSize() == filterParams.getMipSize();
				}
			}
		}

		return !sameParameters;
	}

	/**
	 * This method allows set the interface for the mip.
	 *
	 * @param vtkMipMethod type of Maximum intensity projection method {@link MprImageWindowVtkFilterParams.VtkMipMethod}
	 * @param mipSize Thickness of the MIP, value in millimeters
	 * @throws RemoteException if the blendmode of the filter can not be set and throw the exception generated by vtk
	 */
	private void setMipMethod(final MprImageWindowVtkFilterParams.VtkMipMethod vtkMipMethod, final int mipSize) throws RemoteException
	{
		if (vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MINIMUM)
		{
			// 0, 1 and 2 are the blend modes for min, max and mean; checking first avoids marking
			// the filter modified.
			if (imageResliceMip.GetBlendMode() != 0)
			{
				imageResliceMip.SetBlendModeToMin();
			}

			mipActive = true;
		}
		else if (vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_AVERAGE)
		{
			if (imageResliceMip.GetBlendMode() != 2)
			{
				imageResliceMip.SetBlendModeToMean();
			}

			mipActive = true;
		}
		else if (vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MAXIMUM)
		{
			if (imageResliceMip.GetBlendMode() != 1)
			{
				imageResliceMip.SetBlendModeToMax();
			}

			mipActive = true;
		}
		else if (vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_NONE)
		{
			// Switching to MIP_NONE clears this viewer's entries only once, on the transition from
			// active.
			if (mipActive)// Only clear the cache if the mip was active and now was destroyed to increse the performance of removing mip
			{
				mipCache.clear(viewerId);
				mipActive = false;
			}
		}
	}

	/**
	 * Remove the memory used by the filter
	 */
	public void cleanMemory()
	{
		vtkInput = null;
		vtkResliceAxes = null;
		imageReslice2D = null;
		imageReslice3D = null;
		imageResliceMip = null;
		lastFilter = null;
		lastFilterOutput = null;
		mipFilter = null;
		translateFilter = null;
		cacheFilter = null;
		appendFilter = null;
	}

	@Override
	public Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass()
	{
		return MprImageWindowVtkFiltersInterface.class;
	}

	/**
	 * Returns information about the VTK filter cache.
	 * 
	 * @return array list of info
	 */
	public String[] getFilterInfo()
	{
		Set<String> viewerIds = mipCache.getViewerIds();
		// One name/value pair per viewer, plus a header pair.
		String[] info = new String[2 * (viewerIds.size() + 1)];
		info[0] = "VTK Filter";
		info[1] = mipCache.toString();
		int i = 2;
		for (String id : viewerIds)
		{
			int nbElements = mipCache.getNbElements(id);
			info[i] = id;
			// Percentage is this viewer's share of all cached elements. With zero total elements
			// the float division gives NaN.
			info[i + 1] = String.format("Elements %d/%d/%d (%3.0f%%)", nbElements, mipCache.getNbElements(), mipCache.getCacheSize(), 100.0f
					* nbElements / mipCache.getNbElements());
			i += 2;
		}

		return info;
	}

	/**
	 * @return the viewerId
	 */
	public String getViewerId()
	{
		return viewerId;
	}

	public void setMipCacheSize(final int mipCacheSize)
	{
		this.mipCacheSize = mipCacheSize;
	}

	/**
	 * Change the id of the viewer using this filter.
	 *
	 * @param viewerId new id
	 */
	public void setViewerId(final String viewerId)
	{
		this.viewerId = viewerId;
	}

	/**
	 * Change the phase number set to this filter
	 *
	 * @param phaseNumber set the phase number of the viewer
	 */
	public void setPhaseNumber(final Integer phaseNumber)
	{
		this.phaseNumber = phaseNumber;
	}

	/**
	 * @return the phaseNumber
	 */
	public Integer getPhaseNumber()
	{
		return phaseNumber;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Static cache is shared, so this viewer's entries are removed when the instance is
		// finalized.
		mipCache.clear(viewerId);
		super.finalize();
	}

	public static FilterOutputCache getMipCache()
	{
		return mipCache;
	}

	public MprImageWindowVtkFilterParams getFilterParams()
	{
		return filterParams;
	}

	// Forward the call to have single entry point for disabling the cache
	public void clearMipCache(String viewerId)
	{
		if (mipCache != null)
		{
			// Clears the whole shared cache for every viewer; the viewerId argument is not used.
			mipCache.clear();
		}
	}

	public boolean isMipCacheActive()
	{
		boolean active = false;
		if (mipCache != null)
		{
			active = mipCache.isActive();
		}

		return active;
	}

	public void setMipCacheActive(boolean active)
	{
		if (mipCache != null)
		{
			mipCache.setActive(active);
		}
	}
}
