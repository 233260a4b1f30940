/*
 * Turns a 3D volume into 2D pixel data along reslice axes given by the caller, in one of three
 * modes: a plain resliced plane, a single slice while navigating, or a MIP slab that folds several
 * slices into one. setInput must run first, because it builds the shared chain. That chain runs
 * from the 3D reslice through a slice cache, then through per-slice clip filters, an append, an
 * extent shift and a shrink that does the minimum, average or maximum. Each getImagePixelData call
 * pushes its parameters into these shared objects, picks the final filter for the mode and places
 * the clips. It then runs the chain and packs the scalars with dimensions, bounds and spacing.
 */
package telvetro.vtk.implementations.lorratec;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

import vtk.vtkAlgorithmOutput;
import vtk.vtkColorTransferFunction;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkGetScalarPointer;
import vtk.vtkImageAlgorithm;
import vtk.vtkImageAppend;
import vtk.vtkImageCacheFilter;
import vtk.vtkImageClip;
import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkImageShrink3D;
import vtk.vtkImageTranslateExtent;
import vtk.vtkMatrix4x4;
import vtk.vtkPiecewiseFunction;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

public class MprImageWindowRaytracingFilters extends MprImageWindowVtkFilters
{
	/**
	 * Replaced on every getImagePixelData call; getUsedImageReslice and updateVtkPipeline read it,
	 * so they need that call to have happened first.
	 */
	private MprImageWindowVtkFilterParams filterParams;

	// VTK objects
	private vtkImageData vtkInput;
	private vtkImageReslice imageReslice2D; // resampling filter for 2D (non-MIP)
	private vtkImageReslice imageReslice3D; // resampling filter for 3D (MIP)
	private vtkImageClip clipFilter;
	/**
	 * Z slice the navigation clip was last set to; -1 means not set yet, so the first call with a
	 * slice of zero or more always applies it.
	 */
	private int clipFilterOutputWholeExtentZ = -1;
	/**
	 * Final stage of the active mode; its cached output is what getImagePixelData reads after
	 * updating it.
	 */
	private vtkImageAlgorithm lastFilter;
	private vtkImageData lastFilterOutput;

	// MIP
	private vtkImageShrink3D mipFilter;
	/**
	 * Pool of MIP clip filters not connected to the append filter; filters move between this list
	 * and usedClipFilters but are never discarded.
	 */
	private List<vtkImageClip> unusedClipFilters = new ArrayList<vtkImageClip>();
	/**
	 * Clip filters connected to the append filter, in slice order, each cutting out one z slice at
	 * its own position.
	 */
	private List<vtkImageClip> usedClipFilters = new ArrayList<vtkImageClip>();
	private vtkImageTranslateExtent translateFilter;
	private vtkImageCacheFilter cacheFilter;
	/**
	 * Mirrors the cache filter's current size, so growth can be checked without querying VTK.
	 */
	private int cacheFilterSize;
	private vtkImageAppend appendFilter;

	// Precomputing
	private vtkImageClip precomputeFilter;

	// Various
	private vtkGetScalarPointer getScalarPointer = null;
	/**
	 * Shared by both reslice filters, so a deep copy into this matrix re-orients both at once.
	 */
	private vtkMatrix4x4 vtkResliceAxes;

	private void setInterpolationMode(MprImageWindowVtkFilterParams.VtkInterpolationMode vtkInterpolationMode)
			throws RemoteException
	{
		// Nothing to configure before initialize has created the reslice filters.
		if (imageReslice2D == null)
			return;
		// 3 = cubic, 1 = linear, 0 = nearest neighbour
		int mode;
		switch (vtkInterpolationMode)
		{
		case INTERPOLATION_CUBIC:
			mode = 3;
			break;
		case INTERPOLATION_LINEAR:
			mode = 1;
			break;
		default:
			mode = 0;
		}

		// Only the 2D filter is compared; both filters are set only here and together, so they
		// stay in step.
		if (imageReslice2D.GetInterpolationMode() != mode)
		{
			imageReslice2D.SetInterpolationMode(mode);
			imageReslice3D.SetInterpolationMode(mode);
		}
	}

	private void initialize() throws RemoteException
	{
		System.out.println("Initializing Ray casting filter...");
		if (vtkResliceAxes == null)
		{
			vtkResliceAxes = new vtkMatrix4x4();
		}

		if (getScalarPointer == null)
			getScalarPointer = new vtkGetScalarPointer();

		// Builds a throwaway volume renderer over the input, with a grey ramp colour from 0 to 255
		// and full opacity, renders it once, then deletes every object it made; none of them
		// becomes part of the filter chain.
		vtkPiecewiseFunction opacityTransferFunction = new vtkPiecewiseFunction();

		opacityTransferFunction.AddPoint(0, 1.0);
		opacityTransferFunction.AddPoint(255, 1.0);
		vtkColorTransferFunction colorTransferFunction = new vtkColorTransferFunction();
		colorTransferFunction.AddRGBPoint(0, 0, 0, 0);
		colorTransferFunction.AddRGBPoint(255, 1, 1, 1);
		vtkVolumeProperty myVolumeProperty = new vtkVolumeProperty();
		myVolumeProperty.SetColor(colorTransferFunction);
		myVolumeProperty.SetScalarOpacity(opacityTransferFunction);
		vtkRenderWindow win = new vtkRenderWindow();
		vtkRenderer renderer = new vtkRenderer();
		win.AddRenderer(renderer);
		vtkFixedPointVolumeRayCastMapper rayCastMapper = new vtkFixedPointVolumeRayCastMapper();
		rayCastMapper.SetInputData(vtkInput);
		vtkVolume volume = new vtkVolume();
		volume.SetMapper(rayCastMapper);
		volume.SetProperty(myVolumeProperty);
		renderer.AddVolume(volume);
		win.Render();
		win.Finalize();
		volume.Delete();
		rayCastMapper.Delete();
		myVolumeProperty.Delete();
		colorTransferFunction.Delete();
		opacityTransferFunction.Delete();
		renderer.Delete();
		win.Delete();

		// The chain is built only once; later setInput calls only reconnect the input.
		if (imageReslice2D == null)
		{
			imageReslice2D = new vtkImageReslice();
			imageReslice2D.SetOutputDimensionality(2);
			imageReslice3D = new vtkImageReslice();
			imageReslice3D.SetOutputDimensionality(3);

			for (int i = 0; i < 2; i++)
			{
				vtkImageReslice imageReslice = (i == 0 ? imageReslice2D : imageReslice3D);
				imageReslice.InterpolateOn();
				imageReslice.SetOutputSpacingToDefault();
				// Unit output spacing is the start value; setOutputSpacing replaces it from the
				// parameters on each request.
				imageReslice.SetOutputSpacing(1, 1, 1);
				imageReslice.AutoCropOutputOn();
				imageReslice.OptimizationOn();
				imageReslice.SetResliceAxes(vtkResliceAxes);
				if (vtkInput != null)
				{
					imageReslice.SetInputData(vtkInput);
				}
			}

			cacheFilter = new vtkImageCacheFilter();
			// Only the 3D reslice feeds the cache, so the navigation and MIP paths always read the
			// 3D output, and the plain 2D path bypasses the cache.
			cacheFilter.SetInputConnection(imageReslice3D.GetOutputPort());
			cacheFilter.SetCacheSize(20);
			cacheFilterSize = 20;

			clipFilter = new vtkImageClip();
			clipFilter.SetInputConnection(cacheFilter.GetOutputPort());
			clipFilter.ClipDataOn();

			appendFilter = new vtkImageAppend();
			appendFilter.PreserveExtentsOff();
			// Axis 2 stacks the single-slice clip outputs along z, giving the slab that the shrink
			// filter then collapses.
			appendFilter.SetAppendAxis(2);
			appendFilter.ReleaseDataFlagOn();

			// Shifts the extent of the appended slices
			translateFilter = new vtkImageTranslateExtent();
			translateFilter.SetInputConnection(appendFilter.GetOutputPort());
			translateFilter.ReleaseDataFlagOn();

			// By default, we have no MIP, ie. a shrink factor of 1
			mipFilter = new vtkImageShrink3D();
			mipFilter.SetShrinkFactors(1, 1, 1);
			mipFilter.SetInputConnection(translateFilter.GetOutputPort());
			mipFilter.ReleaseDataFlagOn();

			precomputeFilter = new vtkImageClip();
			// Reads from the same cache as the navigation clip.
			precomputeFilter.SetInputConnection(cacheFilter.GetOutputPort());
		}
	}

	@Override
	public void setInput(vtkImageData vtkImageData) throws RemoteException
	{
		// Stored before initialize so the renderer and a newly built chain pick up this input.
		this.vtkInput = vtkImageData;
		initialize();
		if ((vtkInput != null) && (imageReslice2D != null))
		{
			imageReslice2D.SetInputData(vtkInput);
			imageReslice3D.SetInputData(vtkInput);
		}
	}

	private void setVoxelResliceAxes(double[] resliceAxes) throws RemoteException
	{
		vtkResliceAxes.DeepCopy(resliceAxes);
	}

	/** @return True if the filter pipeline has been rebuilt */
	private boolean updateMipOutputExtent(int mipSize, double mipStep, double mipPos, boolean rebuilt)
			throws RemoteException
	{
		// Refreshes the reslice output information so the z range (extent elements 4 and 5)
		// matches the current axes and spacing.
		getUsedImageReslice().UpdateInformation();
		int[] wholeExt = getUsedImageReslice().GetOutputExtent();

		int nbUsed = 0;

		// First advance to the first clip position within the data boundaries
		while (mipPos < wholeExt[4])
		{
			mipPos += mipStep;
		}

		List<vtkImageClip> rmClipFilters = new ArrayList<vtkImageClip>();
		List<Integer> usedClipFiltersPositionToRemove = new ArrayList<Integer>();

		int clipFilterPos = 0;
		// Walks a copy so the live list can be trimmed after the loop; each filter takes the next
		// position, and a filter whose position lies outside the open z range, or past mipSize
		// filters, goes back to the pool.
		for (vtkImageClip f : new ArrayList<vtkImageClip>(usedClipFilters))
		{
			boolean usable = (wholeExt[4] < mipPos) && (wholeExt[5] > mipPos);
			if (usable && nbUsed < mipSize)
			{
				f.SetOutputWholeExtent(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
						(int) mipPos, (int) mipPos);
				nbUsed++;
			} else
			{
				usedClipFiltersPositionToRemove.add(clipFilterPos);
				unusedClipFilters.add(f);
				rmClipFilters.add(f);
				// We remove a filter from the pipeline, so we need to rebuild the whole pipeline
				rebuilt = true;
			}
			// The position advances even for a filter that was dropped, so its slot is skipped
			// rather than reused.
			mipPos += mipStep;
			clipFilterPos++;
		}

		// Remove filters on the second pass, because we can't modify the loop
		Collections.reverse(usedClipFiltersPositionToRemove);
		for (Integer pos : usedClipFiltersPositionToRemove)
		{
			usedClipFilters.remove(pos.intValue());
		}
		// Add a new clip if needed
		List<vtkImageClip> addClipFilters = new ArrayList<vtkImageClip>();
		List<Integer> usedClipFiltersPositionToAdd = new ArrayList<Integer>();

		int unusedClipFiltersIdx = 0;
		// Continues from the position reached above, so pooled filters fill the positions after
		// the kept ones. Example: an empty used list, 3 pooled filters, start 1 and step 2 give
		// slices 1, 3 and 5 at a z range of 0 to 99.
		for (vtkImageClip f : new ArrayList<vtkImageClip>(unusedClipFilters))
		{
			boolean usable = (wholeExt[4] < mipPos) && (wholeExt[5] > mipPos);
			if (usable && nbUsed < mipSize)
			{
				f.SetOutputWholeExtent(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
						(int) mipPos, (int) mipPos);

				usedClipFilters.add(f);
				usedClipFiltersPositionToAdd.add(unusedClipFiltersIdx);
				addClipFilters.add(f);
				// We add a filter to the pipeline, so we need to rebuild the whole pipeline
				rebuilt = true;
				nbUsed++;
			}
			mipPos += mipStep;
			unusedClipFiltersIdx++;
		}

		Collections.reverse(usedClipFiltersPositionToAdd);
		for (Integer pos : usedClipFiltersPositionToAdd)
		{
			unusedClipFilters.remove(pos.intValue());
		}

		// Only additions: append the new clips; any removal: reconnect all used clips
		if (rebuilt)
		{
			if (rmClipFilters.isEmpty())
			{
				for (vtkImageClip c : addClipFilters)
					appendFilter.AddInputConnection(c.GetOutputPort());
			} else
			{
				appendFilter.RemoveAllInputs();
				for (vtkImageClip c : usedClipFilters)
					appendFilter.AddInputConnection(c.GetOutputPort());
			}

		}

		// Update the append filter's output information
		appendFilter.UpdateInformation();

		// Shift the appended extent so that it starts at z = 0
		translateFilter.SetTranslation(0, 0, -appendFilter.GetOutput().GetExtent()[4]);

		// Set the number of images to compute into one
		mipFilter.SetShrinkFactors(1, 1, usedClipFilters.size());

		return rebuilt;

	}

	private vtkImageReslice getUsedImageReslice()
	{
		// Navigation and MIP both read from the cache, which only the 3D reslice feeds.
		if (filterParams.isMipDisplayed() || filterParams.isNavigating())
			return imageReslice3D;
		else
			return imageReslice2D;
	}

	/** @return True if the filter pipeline has been rebuilt */
	private boolean updateNavigationOuputExtent(int sliceNumber) throws RemoteException
	{
		// Skips resetting the same extent, which avoids marking the clip modified and recomputing
		// it.
		if (clipFilterOutputWholeExtentZ == sliceNumber)
			return false;
		else
		{
			clipFilter.SetOutputWholeExtent(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
					sliceNumber, sliceNumber);
			clipFilterOutputWholeExtentZ = sliceNumber;
			return true;
		}
	}

	private void setOutputSpacing(double[] spacing3D) throws RemoteException
	{
		// Only the x component is compared, so a new spacing is applied only when its x value
		// differs from the current one.
		double[] spacing2D = imageReslice2D.GetOutputSpacing();
		if (spacing2D[0] != spacing3D[0])
		{
			imageReslice2D.SetOutputSpacing(spacing3D);
			imageReslice3D.SetOutputSpacing(spacing3D);
		}
	}

	/**
	 * Runs the pipeline and returns the scalar data of its output with dimensions, bounds and spacing.
	 * 
	 * @param filterParams
	 * @return the scalar data and its information
	 * @throws RemoteException
	 */
	@Override
	public ScalarDataAndInformation getImagePixelData(MprImageWindowVtkFilterParams filterParams)
			throws RemoteException
	{
		// The steps run in order: axes, interpolation and MIP method configure the shared filters;
		// updateVtkPipeline creates the clip filters and picks the final stage that the extent
		// step and the updates below rely on.
		this.filterParams = filterParams;
		setVoxelResliceAxes(filterParams.getResliceAxes());
		setInterpolationMode(filterParams.getInterpolationMode());
		setMipMethod(filterParams.getMipMethod());
		updateVtkPipeline();
		setOutputSpacing(filterParams.getOutputSpacing());

		if (filterParams.isMipDisplayed())
			updateMipOutputExtent(filterParams.getMipSize(), filterParams.getMipStep(),
					filterParams.getMipZPosition(), false);
		else if (filterParams.isNavigating())
			updateNavigationOuputExtent(filterParams.getNavigationZPosition());

		if (filterParams.isMipDisplayed())
		{
			for (vtkImageClip imageClip : usedClipFilters)
				imageClip.Update();
			appendFilter.Update();
		} else if (filterParams.isNavigating() && clipFilter != lastFilter)
			clipFilter.Update();

		lastFilter.Update();
		ScalarDataAndInformation scalarDataAndInformation = new ScalarDataAndInformation();
		final vtkImageData imageData = lastFilterOutput;
		getScalarPointer.setImageData(imageData);
		scalarDataAndInformation.scalarData = getScalarPointer.getScalarData();
		scalarDataAndInformation.dimensions = imageData.GetDimensions();
		scalarDataAndInformation.bounds = imageData.GetBounds();
		// Spacing comes from the reslice filter the active mode uses, not from the output image.
		scalarDataAndInformation.spacing = getUsedImageReslice().GetOutputSpacing();

		return scalarDataAndInformation;
	}

	private void updateVtkPipeline() throws RemoteException
	{
		// We fill the unusedClipFilters list with new clip filters
		if (filterParams.isMipDisplayed())
		{
			vtkAlgorithmOutput vtkAlgorithmOutputPort = cacheFilter.GetOutputPort();

			// Creates clip filters only until the pool and the used list together reach mipSize; a
			// smaller mipSize later leaves the extra filters in the pool.
			for (int i = this.unusedClipFilters.size() + this.usedClipFilters.size(); i < filterParams.getMipSize(); i++)
			{
				vtkImageClip clipFilter = new vtkImageClip();
				clipFilter.ReleaseDataFlagOn();
				clipFilter.ClipDataOn();
				clipFilter.SetInputConnection(vtkAlgorithmOutputPort);
				this.unusedClipFilters.add(clipFilter);
			}

			// The cache is only ever grown, never shrunk
			int nbSlices;
			int maxCacheSize = 10;
			String platform = System.getProperty("sun.arch.data.model"); // 32 or 64 bits?
			if ((platform != null) && (platform.equals("64")))
				maxCacheSize = 10;

			// Example: with a mipSize of 10, 10*3/30*30 gives 30, and adding 120 gives 150, which
			// is then capped by maxCacheSize; the cache is resized only when this exceeds the
			// current size.
			nbSlices = Math.min(maxCacheSize, filterParams.getMipSize() * 3 / 30 * 30 + 120);
			if (cacheFilterSize < nbSlices)
			{
				cacheFilter.SetCacheSize(nbSlices);
				cacheFilterSize = nbSlices;
			}

			// lastFilterOutput is refetched only when the final stage changes.
			if (lastFilter != mipFilter)
			{
				lastFilter = mipFilter;
				lastFilterOutput = lastFilter.GetOutput();
			}

			// Set the number of images to compute into one
			if (mipFilter.GetShrinkFactors()[2] != filterParams.getMipSize())
			{
				mipFilter.SetShrinkFactors(1, 1, filterParams.getMipSize());
			}

			// Reconnects the shift stage to the append output if it has been pointed elsewhere.
			if (translateFilter.GetInput() != appendFilter.GetOutput())
			{
				translateFilter.SetInputConnection(appendFilter.GetOutputPort());
			}

		}
		else if (filterParams.isNavigating())
		{
			// Navigation needs a cache of at least 120 slices; like the MIP branch, it only grows
			// the cache.
			if (cacheFilterSize < 120)
			{
				cacheFilter.SetCacheSize(120);
				cacheFilterSize = 120;
			}

			if (lastFilter != clipFilter)
			{
				lastFilter = clipFilter;
				lastFilterOutput = lastFilter.GetOutput();
			}
		} else if (lastFilter != imageReslice2D)
		{
			lastFilter = imageReslice2D;
			lastFilterOutput = lastFilter.GetOutput();
		}
	}

	private void setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod vtkMipMethod) throws RemoteException
	{

		// Each mode is switched on only when it reports off; the other modes are not switched off
		// here.
		if ((vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MINIMUM) && (mipFilter.GetMinimum() == 0))
			mipFilter.MinimumOn();

		else if ((vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_AVERAGE)
				&& (mipFilter.GetAveraging() == 0))
			mipFilter.AveragingOn();

		else if ((vtkMipMethod == MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MAXIMUM)
				&& (mipFilter.GetMaximum() == 0))
			mipFilter.MaximumOn();
	}

	@Override
	public void cleanMemory()
	{
		// Drops the references to every VTK object and to both clip lists.
		vtkInput = null;
		vtkResliceAxes = null;
		imageReslice2D = null;
		imageReslice3D = null;
		clipFilter = null;
		lastFilter = null;
		lastFilterOutput = null;
		mipFilter = null;
		unusedClipFilters = null;
		usedClipFilters = null;
		translateFilter = null;
		cacheFilter = null;
		appendFilter = null;
		precomputeFilter = null;
	}

	@Override
	public Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass()
	{
		// Reports the remote interface type this implementation serves.
		return MprImageWindowVtkFiltersInterface.class;
	}

}
