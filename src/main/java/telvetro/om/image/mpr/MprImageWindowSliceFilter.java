/*
 * Produces one reformatted slice image from a voxel volume by driving a remote VTK filter object.
 * initialize creates that filter on the processing server and wires the decompression and MIP
 * listeners. setVoxelResliceAxes keeps the slice axes. getImagePixelData copies MIP, navigation,
 * interpolation, axes and spacing into a reused parameter object under the processing server lock,
 * then renders. The result goes to a listener or to a background MIP worker. Bounds and spacing
 * from the last render feed the conversions between slice space and pixel positions, and remote
 * failures are reported through the voxel data's connection-problem event.
 */
package telvetro.om.image.mpr;

import com.lorratec.core.runtime.SystemTools;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.EventQueue;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.swing.BoundedRangeModel;

import org.slf4j.Logger;

import lorratec.entity.tmr.actions.SendSystemInfoToHelpDeskAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.MipMethod;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.TimingUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line3D;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Plane;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.enums.MprLoggerSubCategory;
import telvetro.om.image.mpr.events.IsAdjustingChangedEvent;
import telvetro.om.image.mpr.events.MipEvent;
import telvetro.om.image.mpr.events.PartialDecompressionFinishedEvent;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.interfaces.lorratec.FilterCache;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;

public class MprImageWindowSliceFilter {
	/**
	 * General MPR logger; all spacing-check errors and warnings go here.
	 */
	private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
	/**
	 * Performance logger that receives one timing line per rendered raster.
	 */
	private static final Logger MPR_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE, MprLoggerSubCategory.MPR_MPR);
	/**
	 * Property key read by findBestMipCacheSize; a negative configured value is rejected and the
	 * size is computed from usable memory instead.
	 */
	static final String MIP_CACHE_SIZE_PROPERTY = "mpr.vtk.mipCacheSize";
	// Strategies to detect pixel spacing errors
	private static enum DebugMprSpacingMode { NONE, SILENT, ALERT };
	/**
	 * Recomputed on every computePixelSpacing call from the "debug.mpr.spacing" property, so the
	 * mode can change while the viewer is running.
	 */
	DebugMprSpacingMode debugMprSpacingMode = DebugMprSpacingMode.NONE;
	/**
	 * Result of the most recent spacing check; reset to false at the start of each check.
	 */
	boolean pixelSpacingErrorDetected = false;
	/**
	 * Once set, no further error report, dialog or "not aligned" message is produced for this
	 * filter.
	 */
	boolean pixelSpacingErrorSent = false;
	/**
	 * Only exposed through getPixelSpacingErrorMessage, and only in ALERT mode.
	 */
	String pixelSpacingErrorMessage = "";

	/**
	 * Never null after construction, because a null constructor argument is replaced by a default;
	 * cleanMemory sets it to null.
	 */
	private MprImageWindowSliceFilterParam param;
	/**
	 * Local copy of the axes last applied to the VTK filter; created in initialize, so it stays
	 * null until then.
	 */
	private VoxelResliceAxes vtkResliceAxesMatrix;
	/**
	 * Bounds of the last rendered image as min/max pairs per axis, so indices 0, 2 and 4 hold the
	 * minima; null until a render returns data.
	 */
	protected double lastFilterBounds[] = null;
	/**
	 * Spacing reported by VTK for the last render; getSpacing prefers it over recomputing.
	 */
	protected SpacePosition3D lastOutputSpacing = null;

	private PerformanceLogger performanceLogger = null;
	/**
	 * Carries MipEvent, VolumeInitializedEvent and IsAdjustingChangedEvent to outside listeners.
	 */
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * True while a fast redraw is active; it is never set while navigating.
	 */
	private boolean isFastRedraw = false;
	/**
	 * Only honoured for navigation panels; isNavigating combines it with the panel flag.
	 */
	private boolean isNavigating = false;

	protected VoxelData voxelData = null;

	private VtkProcessingServer processingServer;
	private VoxelDataImporter voxelDataImporter;

	/**
	 * Replaced by a new worker each time a background MIP is started; cancelWorkerThread always
	 * acts on the latest one.
	 */
	private MprMipComputationWorker mipComputationWorker = new MprMipComputationWorker();

	private boolean isAdjusting = false;

	/**
	 * Used in log lines, and a value containing "fusion" skips the spacing check.
	 */
	private final String mprId;

	/**
	 * Passed to the VTK filter and used as the key when its MIP cache is cleared.
	 */
	private String viewerId;

	private Integer phaseNumber = 0;

	/**
	 * Created lazily by updateVolumes.
	 */
	private MprImageWindowSliceVolumeFiltersList filterVolumes = null;

	private MprOutputSpacingComputationStrategy outputSpacingComputationStrategy;
	private MprImageWindowVtkFiltersInterface vtkFilters = null;
	/**
	 * Reused for every render and mutated in place, so a setting that a render does not overwrite
	 * keeps its previous value.
	 */
	private MprImageWindowVtkFilterParams vtkFiltersParam;
	
	// Strategies keeping the in-plane orientation of the slice when the patient orientation must be kept
	private final MprImageOrientationStrategy imageOrientationStrategy;
	/**
	 * Used instead of the general strategy while the user is adjusting, to keep orientation
	 * cheaply during navigation.
	 */
	private final MprImageOrientationStrategy imageOrientationStrategyDuringNavigation;
	
	/**
	 * -1 means no timing is recorded; moveImageSpacePosition resets it to -1.
	 */
	private long lastRenderingTime = -1;
	
	/**
	 * Default spacing strategy: the pixel size divided by the resize factor is projected onto the
	 * current reslice axes through transformInputSpacing.
	 */
	public class MprOutputSpacingComputationStrategyOptimum implements MprOutputSpacingComputationStrategy {
		@Override
		public SpacePosition3D getComputedOutputSpacing() {
			SpacePosition3D pixelSize = getVoxelData().getPixelSizeManager()
				.getPixelSize(true)
				.divide(getVoxelData().getPixelSizeResizeFactor());
			return transformInputSpacing(pixelSize);
		}
	}

	/**
	 * remainingImages and totalImages describe progress; the synchronous path always reports 1 of
	 * 1.
	 */
	public interface IImageDataListener {
		void onImageDataAvailable(PixelRaster imagePixelData, int remainingImages, int totalImages);
	}

	/**
	 * Only stores state; the remote filter is not created until initialize is called.
	 */
	public MprImageWindowSliceFilter(MprImageWindowSliceFilterParam param, String mprId) {
		this.mprId = mprId;
		if (param != null)
			this.param = param;
		else
			this.param = new MprImageWindowSliceFilterParam();
		vtkFiltersParam = new MprImageWindowVtkFilterParams();
		outputSpacingComputationStrategy = new MprOutputSpacingComputationStrategyOptimum();
		imageOrientationStrategy = new MprImageOrientationBasicStrategy(this);
		imageOrientationStrategyDuringNavigation = new MprImageOrientationConstantOrientationNavigationStrategy(this);
	}

	/**
	 * Copies values into the existing param instead of replacing it, so the MipEvent listener's
	 * identity check against getParam().getMipParams() keeps matching; it ends by cancelling the
	 * worker and firing a MipEvent.
	 */
	public void setParam(final MprImageWindowSliceFilterParam param) {
		this.param.setVoxelResliceAxes(param.getVoxelResliceAxes());
		setInterpolationMode(param.getInterpolationMode());
		getParam().getMipParams().copyParams(param.getMipParams());
		this.param.setKeepPatientOrientation(param.isKeepPatientOrientation());
		onMipParamsChanged();
	}

	/**
	 * Overview panels always use mode 0, which getImagePixelData maps to nearest-neighbour
	 * interpolation.
	 */
	private void setInterpolationMode(int interpolationMode) {
		if (getParam().isOverviewPanel())
			interpolationMode = 0;
		this.param.setInterpolationMode(interpolationMode);
	}
	
	/**
	 * Creates and configures the remote filter only on the first call; later calls just replace
	 * voxelData, so listeners and cache size are set up once.
	 */
	public void initialize(VoxelData voxelDataSource) {
		this.voxelData = voxelDataSource;

		try {
			if (vtkFilters == null) {
				// Uses a lock for some VTK operations
				synchronized(getVtkLock()) {
					// The filter is created under the voxel data's processing-server lock but
					// through the server set by setProcessingServer, so both must be present.
					vtkFilters = (MprImageWindowVtkFiltersInterface) getProcessingServer().newInstance(MprImageWindowVtkFiltersInterface.class);
					vtkFilters.setViewerId(viewerId);
					vtkFilters.setPhaseNumber(phaseNumber);
					try {	
						// The cache size is set before the input is attached.
						vtkFilters.setMipCacheSize(findBestMipCacheSize());
						vtkFilters.setInput(voxelDataSource.getOutput());
						// Each partial decompression of this source clears the MIP cache, and the
						// last one fires VolumeInitializedEvent.
						voxelDataSource.getEventProducer().addEventListener(voxelVolumeInitializedListener);
					} catch (RemoteException e) {
						getVoxelData().fireVtkConnectionProblemEvent(e);
					}
				}
				// Starts empty, so the first setVoxelResliceAxes with real axes always copies them
				// in.
				vtkResliceAxesMatrix = new VoxelResliceAxes();

				MprImageWindowSliceFilterParam param = getParam();
				String logMsg = "";

				if (param != null) {
					setInterpolationMode(param.getInterpolationMode());

					// Called with the object's own param, so it re-applies its values onto itself
					// and triggers a MipEvent.
					setParam(param);

					MprMipParams mipParams = param.getMipParams();

					if (mipParams != null) {
						// Only reacts to events for the exact MIP params object this filter
						// currently holds, which setParam preserves by copying instead of
						// replacing.
						mipParams.getEventProducer().addEventListener(
								new IEventListener() {
									@Override
									public void eventReceived(Event<?> event) {
										if (	(event instanceof MipEvent) &&
												(getParam() != null) &&
												(((MipEvent) event).getParams() == getParam().getMipParams())	) {
											onMipParamsChanged();
										}

									}
						});
						// Fires once immediately so listeners get the initial MIP state.
						onMipParamsChanged();
					} else {
						logMsg = "Unable to obtain the mip param, there are null";
					}
				} else {
					logMsg = "Unable to obtain the param, there are null";
				}
				// logMsg stays empty when both param and MIP params were present.
				if (MPR_LOGGER.isTraceEnabled()) {
					MPR_LOGGER.trace(logMsg);
				}
			}	
		} catch (RemoteException e) {
			// The outer catch only reports when voxelData exists, since the event is fired through
			// it.
			if (getVoxelData() != null)
				getVoxelData().fireVtkConnectionProblemEvent(e);
		}
	}

	/**
	 * Requires a prior initialize, because it calls the remote filter directly.
	 */
	public void setInput(VoxelData voxelDataSource) {
		this.voxelData = voxelDataSource;

		// Uses a lock for some VTK operations
		synchronized(getVtkLock()) {
			try {	
				vtkFilters.setInput(voxelDataSource.getOutput());
			} catch (RemoteException e) {
				getVoxelData().fireVtkConnectionProblemEvent(e);
			}
		}
	}
	
	/**
	 * A configured value of zero or more is returned unchanged. A negative value is logged and
	 * replaced by an automatic size, and a missing property falls back to the automatic size
	 * silently. Example: with no property and 3 GB usable memory, the 2 GB branch gives 1024.
	 */
	private int findBestMipCacheSize()
	{
		int mipCacheSize = -1; //values < 0 means it must be automatically computed
		try
		{
			String property = MIP_CACHE_SIZE_PROPERTY;

			mipCacheSize = thisLorratecApplication.getIntProperty(property);

			if (mipCacheSize < 0) //Negative values are rejected
			{
				String value = Integer.toString(mipCacheSize);
				mipCacheSize = -1;
				throw new LorratecProperties.PropertyNumberFormatException(property, value);
			}
		}
		catch (LorratecProperties.PropertyNumberFormatException e)
		{
			MPR_LOGGER.error("Bad format for " + MIP_CACHE_SIZE_PROPERTY + ", must be an integer >= 1, will use default");
		}
		catch (LorratecProperties.NoSuchPropertyException e) {}
		
		// The usable memory thresholds are compared with long literals, so the 4 GB product does
		// not overflow int.
		long usableMemorySize = SystemTools.getUsableMemorySize();
		if (mipCacheSize < 0) //Either not configured or bad configuration, computes the cache size automatically
		{			
			if (usableMemorySize >= 4 * 1024 * 1024 * 1024L) //4GB
			{
				mipCacheSize = 2 * 1024;
			}
			else if (usableMemorySize >= 2 * 1024 * 1024 * 1024L) //2GB
			{
				mipCacheSize = 1 * 1024;
			}
			else if (usableMemorySize >= 1 * 1024 * 1024 * 1024L) //1GB
			{
				mipCacheSize = 512;
			}
			else
			{
				mipCacheSize = 128;
			}
		}
		
		return mipCacheSize;
	}

	//Event fired when the voxel data is ready to generate the MPR images according to mpr volumes configuration
	public static class VolumeInitializedEvent extends Event<MprImageWindowSliceFilter> {
		private static final long serialVersionUID = 1L;
		private final MprImageWindowSliceFilter source;
		public VolumeInitializedEvent(MprImageWindowSliceFilter source) {
			super(source);
			this.source = source;
		}
		@Override
		public MprImageWindowSliceFilter getSource() {
			return source;
		}
	}

	//Must be called when the voxel data volume is ready to generate the MPR images according to the volumes configuration
	private IEventListener voxelVolumeInitializedListener = new IEventListener() {
		@Override
		public void eventReceived(Event<?> event) {
			if (event instanceof PartialDecompressionFinishedEvent) {
				PartialDecompressionFinishedEvent decompEvent = (PartialDecompressionFinishedEvent) event;
				MPR_LOGGER.debug("Partial decompression finished: last="+decompEvent.isLastDecompression());
				if (vtkFilters != null) {
					vtkFilters.clearMipCache(viewerId);
				}	
				if (decompEvent.isLastDecompression()) {
					eventProducer.fireEvent(new VolumeInitializedEvent(MprImageWindowSliceFilter.this));
				}
			}
		}};

	/**
	 * Returns true only when the axes differ from the stored ones by more than the approximate
	 * tolerance. The orientation strategies run only once the filter exists and patient
	 * orientation must be kept, and the navigation strategy is chosen while adjusting. The
	 * VTK-side copy is refreshed whenever it is not exactly equal.
	 */
	public boolean setVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes) {
		if (vtkFilters != null) {
			// Keeps the same in-plane orientation of the slice
			if (getParam().isKeepPatientOrientation()) {
				if (isAdjusting()) //special optimized method that keeps the orientation when navigating
					voxelResliceAxes = imageOrientationStrategyDuringNavigation.updateAxesToKeepOrientation(voxelResliceAxes);
				else //general strategy
					voxelResliceAxes = imageOrientationStrategy.updateAxesToKeepOrientation(voxelResliceAxes);
			}
		}
		boolean valueHasChange = false;
		if (!voxelResliceAxes.equalsApprox(param.getVoxelResliceAxes())) {
			// Stores a copy so later changes to the caller's object do not alter the param.
			param.setVoxelResliceAxes(new VoxelResliceAxes(voxelResliceAxes));
			valueHasChange = true;
		}
		if ((vtkFilters != null) && (voxelResliceAxes != null)) {
			boolean updateVtkAxes = true;
			if (vtkResliceAxesMatrix.equals(voxelResliceAxes)) {
				updateVtkAxes = false;
			}
			
			if (updateVtkAxes) {
				forceSetVoxelResliceAxes(voxelResliceAxes);
			}
		}
		return valueHasChange;
	}

	/**
	 * Copies into the existing matrix object rather than replacing the reference.
	 */
	private void forceSetVoxelResliceAxes(VoxelResliceAxes voxelResliceAxes) {
		vtkResliceAxesMatrix.copyMatrix(voxelResliceAxes);
	}

	/**
	 * The minimum corner of the resliced bounds, used to turn slice z into an index in the output
	 * stack.
	 */
	private SpacePosition3D computeVtkOrigin() {
		double[] bounds = computeImageResliceBounds();
		return new SpacePosition3D(bounds[0], bounds[2], bounds[4]);
	}

	/**
	 * Maps the eight corners of the input bounds through the reslice axes and keeps the min and
	 * max per axis, truncated to int. Example: with identity axes and input bounds
	 * [0,100,0,50,0,20] the result is the same array. A running MIP worker is stopped or awaited
	 * first.
	 */
	private double[] computeImageResliceBounds() {
		double[] result = new double[6];
		cancelWorkerThread();
		double inputBounds[];
		// Uses a lock for some VTK operations
		synchronized(getVtkLock()) {
			inputBounds = voxelData.getBoundsArray();
		}

		VoxelPosition3D[] corners = new VoxelPosition3D[8];
		int index = 0;
		for (int x = 0; x < 2; x++) 
			for (int y = 0; y < 2; y++) 
				for (int z = 0; z < 2; z++) 
					corners[index++] = new VoxelPosition3D(
							inputBounds[x],
							inputBounds[2+y],
							inputBounds[4+z]
							);

		for (int axe = 0; axe < 3; axe++) {
			// Starting from the extreme int values lets the first corner always replace both ends.
			result[axe * 2] = Integer.MAX_VALUE;
			result[axe * 2 + 1] = Integer.MIN_VALUE;
			for (VoxelPosition3D corner: corners) {
				SpacePosition3D point = getParam().getVoxelResliceAxes().computeSpacePosition3D(corner);
				double value = point.getArray()[axe];
				result[axe * 2] = (int) Math.min(value, result[axe * 2]);
				result[axe * 2 + 1] = (int) Math.max(value, result[axe * 2 + 1]);
			}
		}

		return result;
	}

	public MprImageWindowSliceFilterParam getParam() {
		return param;
	}

	public PixelRaster getImagePixelData(ICancelMonitor cancelMonitor, BoundedRangeModel progressModel) {
		return getImagePixelData(null, cancelMonitor, progressModel);
	}

	public void updateImagePixelData(IImageDataListener imageDataListener, ICancelMonitor cancelMonitor, BoundedRangeModel progressModel) {
		getImagePixelData(imageDataListener, cancelMonitor, progressModel);
	}

	/**
	 * Everything sent to VTK is set and rendered inside one locked section so another thread
	 * cannot change the shared params between setup and render. It returns null when the filter or
	 * data is missing, when cancelled, when rendering yields no data or on a remote error.
	 */
	private PixelRaster getImagePixelData(IImageDataListener imageDataListener, ICancelMonitor cancelMonitor, BoundedRangeModel progressModel) {
		try {
			cancelWorkerThread();
			double progressIncrement = 1;
			int currentProgress = 0;

			PixelRaster pixelRaster = null;
			if ((vtkFilters != null) && (voxelData != null)) {
				long startTime = System.currentTimeMillis();

				// Uses a lock for some VTK operations
				synchronized(getVtkLock()) {
					// MIP is computed inline only when it is enabled and this is not a background
					// computation on the event thread; otherwise a plain slice is rendered here.
					boolean mipDisplayed = isMipDisplayed();
					if (mipDisplayed) {
						double size = getMipPixels();
						double step = getMipStep();
						// Start index of the MIP slab: the slice's z index minus half the slab.
						// Example: origin z -50, spacing 2, size 10 gives 50 / 2 - 5 = 20.
						double pos = (int) -computeVtkOrigin().getZ() / getSpacing().getZ() - size / 2;

						switch (getParam().getMipParams().getMipMethod()) {
							case MIP_NONE: 
								vtkFiltersParam.setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod.MIP_NONE);
								break;
							case MIP_MAXIMUM: 
								vtkFiltersParam.setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MAXIMUM);
								break;
							case MIP_AVERAGE: 
								vtkFiltersParam.setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod.MIP_AVERAGE);
								break;
							case MIP_MINIMUM: 
								vtkFiltersParam.setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod.MIP_MINIMUM);
								break;
						}

						vtkFiltersParam.setMipStep(step);
						vtkFiltersParam.setMipSize((int) size);
						vtkFiltersParam.setMipZPosition((int) pos);
						vtkFiltersParam.setMipWholeBody(getParam().getMipParams().isWholeBody());
					}
					else
						vtkFiltersParam.setMipMethod(MprImageWindowVtkFilterParams.VtkMipMethod.MIP_NONE);

					// navigation
					boolean navigating = isNavigating();
					vtkFiltersParam.setNavigating(navigating);
					if (navigating) {
						// Index of the current slice within the resliced stack, passed to VTK so
						// navigation can reuse its data.
						int z = (int)(-computeVtkOrigin().getZ() / getSpacing().getZ());
						vtkFiltersParam.setNavigationZPosition(z);
					}

					// Only modes 0, 1 and 3 are mapped; any other value leaves the previous mode
					// in the reused params.
					switch (getParam().getInterpolationMode()) {
						case 0: 
							vtkFiltersParam.setInterpolationMode(MprImageWindowVtkFilterParams.VtkInterpolationMode.INTERPOLATION_NEAREST_NEIGHBOUR);
							break;
						case 1: 
							vtkFiltersParam.setInterpolationMode(MprImageWindowVtkFilterParams.VtkInterpolationMode.INTERPOLATION_LINEAR);
							break;
						case 3: 
							vtkFiltersParam.setInterpolationMode(MprImageWindowVtkFilterParams.VtkInterpolationMode.INTERPOLATION_CUBIC);
							break;
					}
					vtkFiltersParam.setResliceAxes(vtkResliceAxesMatrix.getData());

					// compute pixel spacing
					vtkFiltersParam.setOutputSpacing(computePixelSpacing());

					// Check cancelled
					if (cancelMonitor != null && cancelMonitor.isCanceled()) {
						return null;
					}

					// Update progress model
					if (progressModel != null) {
						// currentProgress starts at 0, so this sets the bar to its minimum before
						// rendering.
						progressModel.setValue((int) (progressModel.getMinimum() + progressIncrement * currentProgress++));
					}
					pixelRaster = renderImage();

					if (progressModel != null) {
						progressModel.setValue(progressModel.getMaximum());
					}
					if (pixelRaster == null) {
						return null;
					}
				}
				MprMipParams mipParams = getParam().getMipParams();

				// On the event thread with background MIP enabled, the plain slice just rendered
				// goes to a new worker that produces the MIP, unless fast redraw or adjusting is
				// active and MIP fast redraw is not allowed. In that branch the listener is not
				// called here.
				if (	(EventQueue.isDispatchThread()) && 
						mipParams.isMipEnabled() && 
						mipParams.isBackgroundComputation() && 
						(	mipParams.isAllowMipFastRedraw() || 
							!(	isFastRedraw() || 
								isAdjusting()	))
						) {
					// A fresh worker per request, since cancelWorkerThread acts on whichever
					// instance this field holds.
					mipComputationWorker = new MprMipComputationWorker();
					mipComputationWorker.start(this, imageDataListener, cancelMonitor, progressModel, pixelRaster);
				} else {
					if (imageDataListener != null) {
						// Call listener
						imageDataListener.onImageDataAvailable(pixelRaster, 1, 1);
					}
				}
				long endTime = System.currentTimeMillis();

				//Debug
				if (MprDebug.isDisplayMprSliceTiming()) {
					// Only records the time when slice timing display is enabled.
					setLastRenderingTime(endTime - startTime);
					MprDebug.setLastRenderingTime(-1);
				}

				// pixelRaster is non-null here because a null render already returned inside the
				// locked block.
				MPR_PERF_LOGGER.debug(String.format("[i] Time to get pixel raster: [%11s] %10s interpolation: %d, %4dx%4dx%2d, MIP: %s", 
						mprId, 
						TimingUtilities.durationToString(endTime - startTime),
						getParam().getInterpolationMode(),
						pixelRaster.getWidth(),
						pixelRaster.getHeight(),
						pixelRaster.getDepth(),
						(mipParams.getMipMethod() == MipMethod.MIP_NONE) ? 
								"none" :
								"s:" +
								mipParams.getMipSize() +
								" " +
								mipParams.getMipMethod()
						));
			}
			return pixelRaster;
		} catch (RemoteException e) {
			// A remote failure is reported through the voxel data and the caller receives null.
			getVoxelData().fireVtkConnectionProblemEvent(e);
			return null;
		}
	}

	/**
	 * Asks VTK for the slice identified by the voxel output id and modification time stamp. The
	 * array type selects the depth: byte[] 8 bits, short[] 16 bits, int[] 24 bits. Bounds and
	 * spacing are updated only when data comes back, and an unknown type logs a warning and
	 * returns null without updating them.
	 */
	public PixelRaster renderImage() throws RemoteException {
		ScalarDataAndInformation scalarDataAndInformation = vtkFilters.getImagePixelData(voxelData.getOutput().GetVTKId(), voxelData.getOutputModificationTimeStamp(), vtkFiltersParam);
		Object scalarData = scalarDataAndInformation.scalarData;
		PixelRaster pixelRaster = null;
		if (scalarData != null) {
			int dimensions[] = scalarDataAndInformation.dimensions;
			int width = dimensions[0];
			int height = dimensions[1];
			int bitsPerPixel = 16;
			if (scalarData instanceof byte[]) {
				bitsPerPixel = 8;
			} else if (scalarData instanceof int[]) {
				bitsPerPixel = 24;
			} else if (scalarData instanceof short[]) {
				bitsPerPixel = 16;
			} else {
				MPR_LOGGER.warn("vtkFilters.getImagePixelData returned an unknown data type: '" + scalarData.getClass().getSimpleName() + "' supported types: byte[], short[], int[]", new Exception("Bad results returned by VTK"));
				return null;
			}
			pixelRaster = PixelRaster.createImagePixels(width, height, bitsPerPixel, scalarData, getVoxelData().isSigned());
			// Copied so later changes to the returned array do not move the stored bounds.
			lastFilterBounds = Arrays.copyOf(scalarDataAndInformation.bounds,scalarDataAndInformation.bounds.length);
			lastOutputSpacing = new SpacePosition3D(scalarDataAndInformation.spacing[0], scalarDataAndInformation.spacing[1], scalarDataAndInformation.spacing[2]);
		}
		return pixelRaster;
	}

	/**
	 * Returns [1,1,1] until the filter exists and the first import has finished; voxelData must be
	 * a VoxelDataSource here or the cast throws. X and Y share one value chosen by policy.
	 * Example: transformed spacing (0.7, 0.5, 1.2) with AUTO gives [0.5, 0.5, 1.2].
	 */
	private double[] computePixelSpacing() {
		if (vtkFilters != null && ((VoxelDataSource)voxelData).isFirstImportationFinished) {
			SpacePosition3D transformedOutputSpacing = outputSpacingComputationStrategy.getComputedOutputSpacing();

			double factor = 1;
			switch(param.getPixelSpacingPolicy()) {
			case AUTO:
				factor = Math.min(transformedOutputSpacing.getX(), transformedOutputSpacing.getY()); break;
			case X: factor = transformedOutputSpacing.getX(); break;
			case Y: factor = transformedOutputSpacing.getY(); break;
			}
			double[] spacing = new double[] {factor, factor, transformedOutputSpacing.getZ()};
			// Pixel spacing error detection system
			debugMprSpacingMode = DebugMprSpacingMode.NONE;
			// Read on every call, so the check can be switched on without rebuilding the filter.
			String prop = thisLorratecApplication.getProperties("debug.mpr.spacing", "");
			Boolean booleanProp = LorratecProperties.getBoolean(prop);
			// A true boolean value or "alert" enables alert mode, "silent" enables silent mode
			if (booleanProp != null && booleanProp || prop.toLowerCase().equals("alert")) 
				debugMprSpacingMode  = DebugMprSpacingMode.ALERT;
			else if (prop.toLowerCase().equals("silent"))
				debugMprSpacingMode  = DebugMprSpacingMode.SILENT;
			if (debugMprSpacingMode != DebugMprSpacingMode.NONE) {

				// True when the reslice axes are the identity axes
				boolean imageNotRotated = getVoxelResliceAxes().getXAxe()
						.equalsApprox(new VoxelPosition3D(1, 0, 0))
						&& getVoxelResliceAxes().getYAxe().equalsApprox(
								new VoxelPosition3D(0, 1, 0)) && getVoxelResliceAxes()
								.getZAxe().equalsApprox(new VoxelPosition3D(0, 0, 1));
				PatientOrientation patientOrientation = voxelData.getPatientOrientation();
				boolean axisAligned = patientOrientation.isAlignedAlongStandardAxes();
				pixelSpacingErrorDetected = false;
				String errorMessage = "";
				// The check only runs for axis-aligned volumes outside fusion views; other volumes
				// get a single informational log line instead.
				if (axisAligned && !mprId.toLowerCase().contains("fusion")) {
					VoxelPosition3D pixelSize = voxelData.getPixelSize();
					dicomImage dicomImage1 = voxelData.getDicomImageDisplayedAtPosition(0);
					dicomImage dicomImage2 = voxelData.getDicomImageDisplayedAtPosition(voxelData.getDisplayedImagesCount()-1);
					double pixelSpacingXZRatio = spacing[0] / spacing[2];
					double pixelSpacingZYRatio = spacing[2] / spacing[1];
					double pixelSpacingYXRatio = spacing[1] / spacing[0];
					double pixelSizeXZRatio = pixelSize.getX() / pixelSize.getZ();
					double pixelSizeYZRatio = pixelSize.getY() / pixelSize.getZ();
					double pixelSizeXYRatio = pixelSize.getX() / pixelSize.getY();
					// Depth is the largest coordinate difference between the first and last
					// displayed images. Example: z positions 0 and 99 with 100 images give a z
					// spacing of 99 / 99 = 1.0.
					double depth = Math.max(Math.abs(dicomImage2.getImagePositionX()-dicomImage1.getImagePositionX()), 
							Math.max(Math.abs(dicomImage2.getImagePositionY()-dicomImage1.getImagePositionY()), Math.abs(dicomImage2.getImagePositionZ()-dicomImage1.getImagePositionZ())));
					double zSpacingFromDicom = depth / (voxelData.getDisplayedImagesCount()-1);
					double pixelSpacingXZRatioFromDicom = dicomImage1.getPixelSpacingX() / zSpacingFromDicom;
					// With 0.01 tolerance, the computed spacing is flagged only when neither the
					// XZ nor the ZY ratio matches the DICOM ratio, and only for unrotated slices.
					if (imageNotRotated && (MathTools.compare(pixelSpacingXZRatio, pixelSpacingXZRatioFromDicom, 0.01) != 0) && (MathTools.compare(pixelSpacingZYRatio, pixelSpacingXZRatioFromDicom, 0.01) != 0)) {
						pixelSpacingErrorDetected = true;
						errorMessage = "Calculated pixel spacing ratio does not match the one from DICOM info: XZ =  " + pixelSpacingXZRatio + " ZY = " + pixelSpacingZYRatio + " YX = " + pixelSpacingYXRatio + " vs " + pixelSpacingXZRatioFromDicom;
					}
					// Compares the voxel pixel size ratio, independent of rotation, with the
					// DICOM-derived ratio.
					if (MathTools.compare(pixelSizeXZRatio, pixelSpacingXZRatioFromDicom, 0.01) != 0) {
						pixelSpacingErrorDetected = true;
						pixelSpacingErrorMessage = "Voxel pixel spacing ratio does not match the one from DICOM info: XZ =  " + pixelSizeXZRatio + " vs " + pixelSpacingXZRatioFromDicom;
					}
					// Reports at most once per filter: error logs with a stack trace, a dialog in
					// ALERT mode, and a background thread that sends system info with the comment.
					if (!pixelSpacingErrorSent && pixelSpacingErrorDetected)
					{
						pixelSpacingErrorSent = true;
						String comment = "Potential metrology error (v3): MprImageWindowSliceFilter.computePixelSpacing ["+mprId+"]: error detected in pixel spacing computation, " + errorMessage;
						MPR_LOGGER.error( comment );
						MPR_LOGGER.error( "Voxel pixel size: " + voxelData.getPixelSize());
						MPR_LOGGER.error( "Caclulated spacing: " + Arrays.toString(spacing));
						MPR_LOGGER.error( "DICOM pixel spacing: " + dicomImage1.getPixelSpacingX() + ", " +  dicomImage1.getPixelSpacingY() + ", Z: " + dicomImage1.getImagePositionZ() + ", " + dicomImage2.getImagePositionZ() + ", nb images: " + voxelData.getDisplayedImagesCount() + " => " + zSpacingFromDicom);
						MPR_LOGGER.error( "Pixel size ratio " +  pixelSizeXZRatio + ", " + pixelSizeYZRatio + ", " + pixelSizeXYRatio);
						MPR_LOGGER.error( "Voxel reslice axis:\n" + getVoxelResliceAxes());
						MPR_LOGGER.error( "Stacktrace:\n", new Exception("Debug stack trace"));
						// SILENT mode logs and sends the report but shows no dialog.
						if (debugMprSpacingMode == DebugMprSpacingMode.ALERT) {
							LorratecDialog.okDialog( 
									Language.translate("Measure errors"), 
									Language.translate("WARNING: A potential error has been detected in the program that can cause erroneous measures. Please close the viewer and reopen it to avoid diagnostic errors. A message to Lorratec support will be sent."), 
									thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR, true);
						}
						// Send system info to support
						String email = "support@helpdesk.example";
						Thread thread = new SendSystemInfoToHelpDeskAction.SendSystemInfoToHelpDeskThread(thisLorratecApplication.getReferenceFrame(), comment, email, -1, true);
						thread.start();
					}
				} else if (!pixelSpacingErrorSent){
					pixelSpacingErrorSent = true;
					MPR_LOGGER.info("Cannot check pixel spacing (" + mprId + "), images not aligned with axes");
				}
			}
			return spacing;
		}
		// Neutral spacing until the volume and filter are ready.
		return new double[] {1, 1, 1};
	}

	/**
	 * Without background computation the worker is awaited so its result is not lost. With it, or
	 * with no param, the worker is cancelled.
	 */
	private void cancelWorkerThread() {
		if (mipComputationWorker != null) {
			if ((getParam() != null) && (!getParam().getMipParams().isBackgroundComputation())) {
				mipComputationWorker.waitFinished();
			} else
				mipComputationWorker.cancel();
		}
	}

	/**
	 * True when MIP is computed inline, meaning it is enabled and not handed to a background
	 * worker from the event thread.
	 */
	private boolean isMipDisplayed() {
		MprMipParams mipParams = getParam().getMipParams();
		return mipParams.isMipEnabled() && !(EventQueue.isDispatchThread() && mipParams.isBackgroundComputation());
	}

	/**
	 * Slab thickness in output slices, at least 1. Example: a 10 mm MIP with 2.5 mm z spacing
	 * gives 4, while 1 mm gives 0 and is raised to 1.
	 */
	private int getMipPixels() {
		double mipSize = getParam().getMipParams().isWholeBody() ? 
				getWholeBodySize() : getParam().getMipParams().getMipSize();
				return Math.max(1, (int) (mipSize / getPixelSpacingInMM().getZ()));
	}

	/**
	 * Length in slice space of one slice-z unit after dividing its voxel-space direction by the
	 * fusion resize factor; this becomes the MIP step sent to VTK.
	 */
	private double getMipStep() {
		VoxelPosition3D origin = getVoxelResliceAxes().getOrigin();
		VoxelPosition3D zDirection = computeVoxelPosition(new SpacePosition3D(0, 0, 1))
				.minus(origin);
		VoxelPosition3D resizedZDirection = origin.plus(zDirection.divide(getVoxelData()
				.getFusionResizeFactor()));
		SpacePosition3D spaceResizedZDirection = computeSpacePosition3D(resizedZDirection);
		return spaceResizedZDirection.getLength();
	}



	/**
	 * Only navigation panels ever report navigating.
	 */
	public boolean isNavigating() {
		return getParam().isNavigationPanel() && isNavigating;
	}

	/**
	 * Converts a slice-space position to a pixel position by subtracting the image minimum and
	 * dividing by spacing. Returns null before the first render. Example: bounds minima -100 and
	 * -80 with spacing 0.5 map (0,0) to (200,160).
	 */
	public ImagePoint computePixelDataPosition(SpacePosition2D position) {
		if (lastFilterBounds == null)
			return null;
		SpacePosition2D originImagePosition = new SpacePosition2D(-lastFilterBounds[0], -lastFilterBounds[2]);
		SpacePosition2D positionPlusOrigin = position.plus(originImagePosition);
		SpacePosition3D spacing = getSpacing();
		return new ImagePoint(positionPlusOrigin.getX(), positionPlusOrigin.getY())
		.divide(new ImagePoint(spacing.getX(), spacing.getY()));
	}

	/**
	 * Inverse of computePixelDataPosition: the offset from the pixel of slice origin (0,0),
	 * multiplied by the spacing.
	 */
	public SpacePosition2D computeVoxelPosition(ImagePoint pixelDataPosition) {
		ImagePoint originImagePosition = computePixelDataPosition(new SpacePosition2D(0, 0));
		SpacePosition2D result = new SpacePosition2D(pixelDataPosition.minus(originImagePosition).getArray());
		result = result.multiply(getSpacing());
		return result;
	}

	public SpacePosition3D getTransformedPixelSize() {
		VoxelPosition3D pixelSize = getVoxelData().getPixelSize();
		return transformInputSpacing(pixelSize);
	}

	/**
	 * Each reslice axis is cast as a line from the voxel origin and intersected with three
	 * axis-aligned planes built from the pixel size. The shortest hit becomes that axis's spacing,
	 * and a plane parallel to the axis gives no hit. For an axis along voxel X, only the X plane
	 * is hit, so its spacing depends on pixel size X alone. An axis with no hit keeps
	 * Double.MAX_VALUE.
	 */
	private SpacePosition3D transformInputSpacing(Point3D<?> pixelSize) {
		double[] spacing = new double[] { 
				Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
		for (int i = 0; i < 3; i++) {
			VoxelPosition3D axe;
			switch (i) {
			case 0:
				axe = getVoxelResliceAxes().getXAxe();
				break;
			case 1:
				axe = getVoxelResliceAxes().getYAxe();
				break;
			default:
				axe = getVoxelResliceAxes().getZAxe();
			}
			Line3D<VoxelPosition3D> line = new Line3D<VoxelPosition3D>(new VoxelPosition3D(0, 0, 0),
					axe);
			Collection<Plane<VoxelPosition3D>> planes = new ArrayList<Plane<VoxelPosition3D>>();
			planes.add(new Plane<VoxelPosition3D>(new VoxelPosition3D(1, 0, 0),
					new VoxelPosition3D(pixelSize.getX(),0,0)
					));
			planes.add(new Plane<VoxelPosition3D>(new VoxelPosition3D(0, 1, 0),
					new VoxelPosition3D(0, pixelSize.getY(), 0)
					));
			planes.add(new Plane<VoxelPosition3D>(new VoxelPosition3D(0, 0, 1),
					new VoxelPosition3D(0, 0, pixelSize.getZ())
					));
			for (Plane<VoxelPosition3D> plane : planes) {
				VoxelPosition3D intersection = plane.computeIntersectionWithLine(line);
				if (intersection != null)
					spacing[i] = Math.min(spacing[i], intersection.getLength());
			}
		}
		return new SpacePosition3D(
				spacing[0],
				spacing[1],
				spacing[2]
				);
	}

	/**
	 * Any running MIP worker is stopped or awaited before listeners hear about the new parameters.
	 */
	private void onMipParamsChanged() {
		cancelWorkerThread();
		this.eventProducer.fireEvent(new MipEvent(getParam().getMipParams(), this));
	}

	/**
	 * Prints the milliseconds since the previous display call or since creation when performance
	 * logging is on, and always restarts the timer.
	 */
	public class PerformanceLogger {
		private long timestamp = Calendar.getInstance().getTimeInMillis();
		public PerformanceLogger() {
		}

		public void display(String msg) {
			long newtimestamp = Calendar.getInstance().getTimeInMillis();
			if (getParam().isPerformanceLogged())
				System.out.println(mprId + ":"+msg+" : " + (newtimestamp - timestamp));
			timestamp = newtimestamp;
		}
	}

	public DefaultEventProducer getEventProducer() {
		return this.eventProducer;
	}

	/**
	 * Navigation takes precedence, so fast redraw never starts while navigating.
	 */
	public void startFastRedraw() {
		if (isFastRedraw)
			return;
		if (isNavigating())
			return;
		isFastRedraw = true;
		if (getParam().isPerformanceLogged())
			System.out.println("FastRedraw START");
	}

	public void stopFastRedraw() {
		if (!isFastRedraw)
			return;
		isFastRedraw = false;
		if (getParam().isPerformanceLogged())
			System.out.println("FastRedraw stop");
	}

	public boolean isFastRedraw() {
		return isFastRedraw;
	}

	/**
	 * Fires IsAdjustingChangedEvent on every call, even when the value is unchanged.
	 */
	public void setIsAdjusting(boolean isAdjusting) {
		this.isAdjusting = isAdjusting;
		if (isAdjusting)
			startFastRedraw();
		else
			stopFastRedraw();
		getEventProducer().fireEvent(new IsAdjustingChangedEvent(this));
	}

	public boolean isAdjusting() {
		return isAdjusting;
	}

	/**
	 * Only acquires and releases the processing-server lock, so the caller waits until any running
	 * VTK operation holding it finishes.
	 */
	public void precompute() {
		// all the matrix computationss are done in getImagePixelData()
		synchronized(getVtkLock()) {

		}
	}

	/**
	 * Ignored for panels that are not navigation panels.
	 */
	public void setNavigationMode(boolean navigate) {
		if ((this.isNavigating != navigate) && getParam().isNavigationPanel()) {
			this.isNavigating = navigate;
			if (getParam().isPerformanceLogged())
				System.out.println("Switch navigation:" + isNavigating);
		}
	}

	/**
	 * Falls back to computePixelSpacing before any render, which itself returns [1,1,1] until the
	 * import is finished.
	 */
	public SpacePosition3D getSpacing() {
		// null if the reslice has not been computed
		if (lastOutputSpacing != null) {
			return lastOutputSpacing;
		} else {
			double[] spacing = computePixelSpacing();
			return new SpacePosition3D(spacing[0], spacing[1], spacing[2]);
		}
	}

	/**
	 * Spacing scaled by the pixel size resize factor.
	 */
	public SpacePosition3D getPixelSpacingInMM() {
		return getSpacing().multiply(voxelData.getPixelSizeResizeFactor());
	}

	/**
	 * Returns the slice axes shifted half a slab toward each side along slice z, or null when MIP
	 * is off. Because millimetre spacing is spacing times the resize factor, the offset equals the
	 * MIP size divided by that factor. Example: 20 mm with factor 1 gives origins at -10 and +10.
	 */
	public List<VoxelResliceAxes> getMipExtremities() {
		if (!getParam().getMipParams().isMipEnabled())
			return null;
		List<VoxelResliceAxes> result = new ArrayList<VoxelResliceAxes>();
		double mipSize = getParam().getMipParams().isWholeBody() ? getWholeBodySize()
				: getParam().getMipParams().getMipSize();
		double spacing = mipSize / getPixelSpacingInMM().getZ()
				* getSpacing().getZ();
		VoxelResliceAxes sliceAxes = getParam().getVoxelResliceAxes();

		SpacePosition3D spacePosition1 = new SpacePosition3D(0, 0, -spacing / 2);
		VoxelResliceAxes axes = new VoxelResliceAxes(sliceAxes);
		axes.setOrigin(getParam().getVoxelResliceAxes().computeVoxelPosition(
				spacePosition1));
		result.add(axes);

		SpacePosition3D spacePosition11 = new SpacePosition3D(0, 0, spacing / 2);
		VoxelResliceAxes axes1 = new VoxelResliceAxes(sliceAxes);
		axes1.setOrigin(getParam().getVoxelResliceAxes().computeVoxelPosition(
				spacePosition11));
		result.add(axes1);

		return result;
	}



	/**
	 * Requires a previous render, as it reads lastFilterBounds directly.
	 */
	SpacePosition3D getImageSpacePosition() {
		return new SpacePosition3D(lastFilterBounds[0], lastFilterBounds[2], 0);
	}

	public VoxelDataImporter getVoxelDataImporter() {
		return this.voxelDataImporter;
	}

	public VoxelData getVoxelData() {
		return this.voxelData;
	}

	public VoxelResliceAxes getVoxelResliceAxes() {
		return getParam().getVoxelResliceAxes();
	}
	
	/**
	 * The listener is removed from the voxel data before references are dropped, and remote errors
	 * during cleanup are ignored. Afterwards most fields are null.
	 */
	public void cleanMemory() {
		if (voxelData != null)
			voxelData.getEventProducer().removeEventListener(voxelVolumeInitializedListener);
		voxelVolumeInitializedListener = null;
		if (vtkFilters != null) {
			try {
				synchronized(getVtkLock()) {
					vtkFilters.cleanMemory();
				}
			} catch (RemoteException e) {
			}
			vtkFilters = null;
		}
		param = null;
		vtkResliceAxesMatrix = null;
		lastFilterBounds = null;
		eventProducer = null;
		voxelData = null;
		mipComputationWorker = null;
	}

	/**
	 * Synchronized on this filter so the lazily created list is built only once.
	 */
	public synchronized void updateVolumes(dicomImage di) throws RemoteException {
		if (filterVolumes == null)
			filterVolumes = new MprImageWindowSliceVolumeFiltersList(this);
		filterVolumes.updateVolumes(di);
	}

	public VoxelPosition3D computeVoxelPosition(SpacePosition3D position3d) {
		return getVoxelResliceAxes().computeVoxelPosition(position3d);
	}

	public SpacePosition3D computeSpacePosition3D(VoxelPosition3D voxelPosition3D) {
		return getVoxelResliceAxes().computeSpacePosition3D(voxelPosition3D);
	}

	// Uses a lock for some VTK operations
	private Object getVtkLock() {
		return voxelData.getProcessingServer().getLock();
	}

	public void setOutputSpacingComputationStrategy(
			MprOutputSpacingComputationStrategy outputSpacingComputationStrategy) {
		this.outputSpacingComputationStrategy = outputSpacingComputationStrategy;
	}

	public void setProcessingServer(VtkProcessingServer processingServer) {
		this.processingServer = processingServer;
	}

	public VtkProcessingServer getProcessingServer() {
		return processingServer;
	}

	public void setVoxelDataImporter(VoxelDataImporter voxelDataImporter) {
		this.voxelDataImporter = voxelDataImporter;
	}

	/**
	 * Maps the eight voxel-bound corners to slice space, keeps the corner farthest from the slice
	 * in z and projects it onto the slice plane. It returns twice the patient-space distance
	 * between the two points. Example: a farthest offset of 60 mm gives 120. Without bounds it
	 * returns 200.
	 */
	public double getWholeBodySize() {
		VoxelData voxelDataSource = voxelData;
		VoxelPosition3D bounds = voxelDataSource.getBounds();
		if (bounds != null) {
			double max = -1;
			SpacePosition3D position1 = null;
			SpacePosition3D position2 = null;
			List<VoxelPosition3D> corners = new ArrayList<>();
			corners.add(new VoxelPosition3D(0,0,0));
			corners.add(new VoxelPosition3D(bounds.getX(),0,0));
			corners.add(new VoxelPosition3D(0,bounds.getY(),0));
			corners.add(new VoxelPosition3D(0,0,bounds.getZ()));
			corners.add(new VoxelPosition3D(0,bounds.getY(),bounds.getZ()));
			corners.add(new VoxelPosition3D(bounds.getX(),0,bounds.getZ()));
			corners.add(new VoxelPosition3D(bounds.getX(),bounds.getY(),0));
			corners.add(new VoxelPosition3D(bounds.getX(),bounds.getY(),bounds.getZ()));

			for (VoxelPosition3D corner: corners) {
				SpacePosition3D spacePosition3D = computeSpacePosition3D(corner);
				double z = Math.abs(spacePosition3D.getZ());
				if (z > max) {
					max = z;
					position1 = spacePosition3D;
					position2 = new SpacePosition3D(spacePosition3D.getX(), spacePosition3D.getY(), 0);
				}
			}
			if ((position1 != null) && (position2 != null)) {
				VoxelPosition3D pos1 = computeVoxelPosition(position1);
				VoxelPosition3D pos2 = computeVoxelPosition(position2);
				PatientPosition3D patientPosition1 = voxelDataSource.getPatientOrientation().computePatientPosition(pos1);
				PatientPosition3D patientPosition2 = voxelDataSource.getPatientOrientation().computePatientPosition(pos2);
				return 2 * patientPosition1.computeDistanceTo(patientPosition2);
			}
		}
		return 200;
	}

	/**
	 * Shifts the stored bounds so pixel conversions follow a pan without re-rendering, and clears
	 * the recorded rendering time.
	 */
	public void moveImageSpacePosition(SpacePosition3D deltaSpacePostion) {
		if (lastFilterBounds != null) {
			lastFilterBounds[0] += deltaSpacePostion.getX();
			lastFilterBounds[1] += deltaSpacePostion.getX();
			lastFilterBounds[2] += deltaSpacePostion.getY();
			lastFilterBounds[3] += deltaSpacePostion.getY();
			lastFilterBounds[4] += deltaSpacePostion.getZ();
			lastFilterBounds[5] += deltaSpacePostion.getZ();
		}
		lastRenderingTime = -1;
	}
	
	public long getLastRenderingTime() {
		return lastRenderingTime;
	}

	public void setLastRenderingTime(long lastRenderingTime) {
		this.lastRenderingTime = lastRenderingTime;
	}

	/**
	 * Remote errors and a missing filter both yield the placeholder pair.
	 */
	public String[] getFilterInfo() {
		String[] vtkFilterInfo = null;
		try {
			if (vtkFilters != null)
				vtkFilterInfo = vtkFilters.getFilterInfo();
		}catch (RemoteException e) {		
		}
		if (vtkFilterInfo == null)
			vtkFilterInfo = new String[] {"VTK Filter", "Not available"};
		return vtkFilterInfo;
	}

	@Override
	public String toString() {
		return "MprImageWindowSliceFilter [" + mprId + "]: " + param.getMipParams();
	}
	
	/**
	 * Reports an error only in ALERT mode, so SILENT detections stay internal.
	 */
	public boolean isPixelSpacingErrorDetected()
	{
		return (debugMprSpacingMode == DebugMprSpacingMode.ALERT) && pixelSpacingErrorDetected;
	}
	
	/**
	 * Empty outside ALERT mode.
	 */
	public String getPixelSpacingErrorMessage()
	{
		return (debugMprSpacingMode == DebugMprSpacingMode.ALERT) ? pixelSpacingErrorMessage : "";
	}
	
	public void setViewerId(String viewerId)
	{
		this.viewerId = viewerId;
	}

	public String getViewerId()
	{
		return viewerId;
	}
	
	/**
	 * Forwarded immediately when the filter exists; otherwise initialize passes it on creation.
	 */
	public void setPhaseNumber(Integer phaseNumber)
	{
		this.phaseNumber = phaseNumber;
		if (vtkFilters != null)
			vtkFilters.setPhaseNumber(phaseNumber);
	}

	/**
	 * Null until initialize has created the filter.
	 */
	public FilterCache getMipCache()
	{
		FilterCache cache = null;
		if (vtkFilters != null)
			cache = vtkFilters.getMipCache();
		return cache;
	}
	/**
	 * Returns the live array, so moveImageSpacePosition changes are visible to holders of it.
	 */
	public double[] getLastFilterBounds()
	{
		return lastFilterBounds;
	}

	/**
	 * False until the filter exists.
	 */
	public boolean isMipCacheActive()
	{
		boolean active = false;
		if (vtkFilters != null)
			active = vtkFilters.isMipCacheActive();
		return active;
	}
	
	/**
	 * Ignored until the filter exists.
	 */
	public void setMipCacheActive(boolean active)
	{
		if (vtkFilters != null)
			vtkFilters.setMipCacheActive(active);
	}


}
