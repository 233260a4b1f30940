/*
 * Holds an interactive volume segmentation over the slices of an image viewer: start data seeds,
 * cut data, thresholds, options, and the computed boolean voxel volume with its border points.
 * startCompute runs every start data's compute on a SwingWorker into a fresh
 * BooleanArrayImageSource and may then fill enclosed holes before publishing the volume and border
 * points and refreshing the slices. Most setters fire a VolumeDetectionChangedEvent only when the
 * value actually changes, and processing events bracket each computation. startExpand and
 * startSchrink grow or erode the published volume by one border layer, and getVolumeSize turns the
 * voxel count into cubic millimetres using the viewer's pixel size.
 */
package lorratec.om.image.volume;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.volume.algorithm.FloodFillCheckConditionBooleanValue;
import lorratec.om.image.volume.algorithm.FloodFillTopologyNeighbours;
import lorratec.om.image.volume.enums.FloodFillAlgorithmType;
import lorratec.om.image.volume.enums.VolumeUnit;
import lorratec.om.image.volume.event.VolumeDetectionChangedEvent;
import lorratec.om.image.volume.event.VolumeDetectionProcessingEvent;
import lorratec.om.image.volume.toolbar.data.VolumeDetectionStartData;
import lorratec.util.Condition;
import lorratec.util.DefaultProgressModel;
import lorratec.util.Operation;
import lorratec.util.ProgressModelGroup;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.FloodFillTopology;
import lorratec.util.geometry.floodfill.FloodfillAlgorithm;
import lorratec.util.geometry.floodfill.ImageSource;

public class VolumeDetection<T> {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Read from the application property with a default of 200000; getMaxPixels uses it only when
	 * inside-boundary calculation is disabled.
	 */
	private final int MAX_VOLUME_SIZE_IN_CUBIC_MILLIMETERS_OLD_METHOD = thisLorratecApplication.getIntProperty("volumeComputationMaximumSize", 200000);
	/**
	 * Used by getMaxPixels when inside-boundary calculation is enabled; with 1 mm³ voxels it
	 * allows 2,000,000,000 pixels.
	 */
	private static final int MAX_VOLUME_SIZE_IN_CUBIC_MILLIMETERS = 2000000000;
	private boolean calculationInsideBoundaryEnabled = true;
	private boolean calculationBoundaryDisplayed = true;
	private final ImageSliceViewer imageSliceViewer;
	private boolean removeHoles = true;
	private boolean areControlActives = false;
	/**
	 * Null while a computation runs, after a reset, or when nothing has been computed; replaced as
	 * a whole only at the end of a successful compute.
	 */
	private BooleanArrayImageSource volume = null;
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private final ProgressModelGroup progressModel = new ProgressModelGroup();
	private boolean is3D = true;
	private boolean displayDebugData = false;
	private ImageSource<T> imageSource = null;
	/**
	 * Seeds of the segmentation; compute processes them in list order into one shared volume.
	 */
	private List<VolumeDetectionStartData<T>> startDataList = new ArrayList<VolumeDetectionStartData<T>>();
	private List<VolumeDetectionCutData> cutDataList = new ArrayList<VolumeDetectionCutData>();
	/**
	 * The two line segment thresholds are kept ordered by their setters, so the min never exceeds
	 * the max.
	 */
	private double lineSegmentMinThreshold = thisLorratecApplication.getFloatProperty("VolumeComputationMinValuesThreshold", -0.5f);
	private double lineSegmentMaxThreshold = thisLorratecApplication.getFloatProperty("VolumeComputationMaxValuesThreshold", 1);
	private double lineValueThreshold = 0;
	/**
	 * Voxels on the surface of the published volume; replaced by compute, startExpand and
	 * startSchrink.
	 */
	private List<PixelPosition3D> borderPoints = new ArrayList<PixelPosition3D>();
	/**
	 * Read by getVolumeSize, which reports no size while this is true, including during a running
	 * compute.
	 */
	private boolean isMaximumReached = false;
	private FloodFillAlgorithmType algorithmType = FloodFillAlgorithmType.HISTOGRAM;
	private double sobelValue = 10;
	/**
	 * Set under the lock in startCompute and cleared in compute's finally block, so only one
	 * worker runs at a time.
	 */
	private boolean isComputing = false;
	private VolumeUnit volumeUnit;





	/**
	 * Combo box model offering every FloodFillAlgorithmType in enum declaration order.
	 */
	public static class FloodFillAlgoTypeComboBoxModel extends DefaultComboBoxModel {

		public FloodFillAlgoTypeComboBoxModel() {
			super(FloodFillAlgorithmType.values());
		}

	}


	public VolumeDetection(ImageSliceViewer imageSliceViewer) {
		this.imageSliceViewer = imageSliceViewer;
		// The adapter receives this instance, so the image data it serves is resolved through this
		// detection and its viewer.
		imageSource = new DicomStudyImageSourceAdapter<T>(this);
	}

	public void setLineValueThreshold(double lineValueThreshold) {
		if (this.lineValueThreshold != lineValueThreshold) {
			this.lineValueThreshold = lineValueThreshold;
			getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}


	public double getLineValueThreshold() {
		return lineValueThreshold;
	}

	/**
	 * With start data it starts a background compute; with none it clears the results
	 * synchronously and notifies listeners.
	 */
	public void startCompute() {
		// The check-and-set is done under the lock so two concurrent calls cannot both start a
		// worker; the flag is raised only when there is something to compute.
		synchronized (this) {
			if (isComputing) {
				return;
			}
			if (!startDataList.isEmpty()) {
				isComputing = true;
			}
		}
		if (!startDataList.isEmpty()) {
			// The old volume is dropped before the worker starts, so views repainted during
			// processing show no stale result.
			volume = null;
			getEventProducer().fireEvent(new VolumeDetectionProcessingEvent(this));
			imageSliceViewer.repaint();

			@SuppressWarnings("rawtypes")
			SwingWorker<BooleanArrayImageSource> worker = new SwingWorker<BooleanArrayImageSource>() {
				@Override
				public BooleanArrayImageSource construct() {
					// The result is stored in fields by compute, so construct returns nothing
					// useful.
					compute();
					return null;
				}

				@Override
				public void finished() {
					// Runs after compute has finished, so slices are refreshed against the newly
					// published volume before listeners are told of the change.
					for (ImageSlice slice : imageSliceViewer.getImageSlices()) {
						slice.refresh();
					}
					eventProducer.fireEvent(new VolumeDetectionChangedEvent(VolumeDetection.this));
					imageSliceViewer.repaint();
				}
			};
			worker.start();
		} else {
			// No seeds left: border points, cuts and volume are discarded without starting a
			// worker.
			if (borderPoints != null) {
				borderPoints.clear();
			}
			cutDataList.clear();
			volume = null;
			for (ImageSlice slice : imageSliceViewer.getImageSlices()) {
				slice.refresh();
			}
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	/**
	 * Builds into a new volume and border list so the published fields are swapped only once all
	 * steps succeed; cancellation or an exception leaves them as they were.
	 */
	private void compute() {
		assert !SwingUtilities.isEventDispatchThread();
		try {
			BooleanArrayImageSource newVolume = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());
			List<PixelPosition3D> newBorderPoints = new ArrayList<PixelPosition3D>();

			// The progress group is rebuilt on each run, with one sub-model per start data and one
			// more for hole removal when it is enabled.
			progressModel.clear();
			progressModel.setCanceled(false);
			for (VolumeDetectionStartData<T> startData : startDataList) {
				DefaultProgressModel subProgress = startData.getInitializedProgress();
				progressModel.addProgressModel(subProgress);
			}
			
			DefaultProgressModel removeHolesProgress = new DefaultProgressModel();
			removeHolesProgress.setRangeProperties(0, 1, 0, 10, false);
			if (removeHoles) {
				progressModel.addProgressModel(removeHolesProgress);
			}

			boolean isMax = false;
			// Kept true while seeds are processed so getVolumeSize reports no size for a
			// half-built volume.
			isMaximumReached = true;
			for (VolumeDetectionStartData<T> startData : startDataList) {
				// A start data returns false when it hits its size limit; the loop then stops, so
				// any later start data are skipped.
				boolean maximumReached = !startData.compute(newVolume, newBorderPoints);
				if (maximumReached) {
					isMax = maximumReached;
					break;
				}
				// Cancel is checked after each start data; returning still runs the finally block,
				// which resets isComputing.
				if (progressModel.isCanceled()) {
					progressModel.setValue(0);
					progressModel.stop();
					return;
				}
			}
			isMaximumReached = isMax;

			// Hole filling is skipped for a volume that stopped at the maximum, which is still
			// published but reports no size.
			if (removeHoles && !isMaximumReached) {
				removeHoles(newVolume, newBorderPoints, removeHolesProgress);
			}
			if (progressModel.isCanceled()) {
				progressModel.setValue(0);
				progressModel.stop();
				return;
			}
			
			volume = newVolume;
			borderPoints = newBorderPoints;
			progressModel.setValue(progressModel.getMaximum());
		} catch (Throwable e) {
			LOGGER.error("Problem while computing", e);
		} finally {
			progressModel.stop();
			// Cleared even after a failure or cancellation, so a new startCompute can always run
			// afterwards.
			isComputing = false;
			getEventProducer().fireEvent(new VolumeDetectionProcessingEvent(this));
		}
	}

	public ImageSliceViewer getImageSliceViewer() {
		return imageSliceViewer;
	}

	public BooleanArrayImageSource getVolume() {
		return volume;
	}

	/**
	 * Fires only when a volume was present, but slices are always refreshed.
	 */
	public void resetVolume() {
		if (volume != null) {
			volume = null;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
		if (borderPoints != null) {
			borderPoints.clear();
		}
		for (ImageSlice slice : imageSliceViewer.getImageSlices()) {
			slice.refresh();
		}
	}

	/**
	 * Fires only when there was something to clear; resetVolume may fire its own event first, so
	 * listeners can receive two.
	 */
	public void clear() {
		if (!startDataList.isEmpty() || !cutDataList.isEmpty() || volume != null) {
			startDataList.clear();
			cutDataList.clear();
			resetVolume();
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public void setRemoveHoles(boolean removeHoles) {
		this.removeHoles = removeHoles;
	}

	public boolean isRemoveHoles() {
		return removeHoles;
	}

	public void setControlActive(boolean areControlActives) {
		if (this.areControlActives != areControlActives) {
			this.areControlActives = areControlActives;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public boolean areControlActives() {
		return areControlActives;
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public void set3d(boolean is3D) {
		if (this.is3D != is3D) {
			this.is3D = is3D;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public boolean is3D() {
		return is3D;
	}

	public DefaultProgressModel getProgressModel() {
		return progressModel;
	}

	/**
	 * Fills cavities in the given volume: unset voxels reachable from the sides of the box around
	 * the modified voxels count as outside, and every unset voxel inside the box that the flood
	 * fill does not reach is set. For example, in 2D a ring of set pixels with an empty centre has
	 * its centre filled, because the fill from the box edges cannot cross the ring.
	 */
	private void removeHoles(BooleanArrayImageSource imageSource, List<PixelPosition3D> borderPoints, DefaultProgressModel progressModel) {
		int xMax = imageSource.getXmax();
		int yMax = imageSource.getYmax();
		int zMax = imageSource.getZmax();
		
		Rectangle3D<PixelPosition3D> modifiedBounds = new Rectangle3D<PixelPosition3D>(imageSource.getModifiedBounds());
		// Growing by one leaves a margin of unset voxels around the shape to seed from; the
		// intersect clips the box to the image extent.
		modifiedBounds.grow(1, 1, 1);
		Rectangle3D<PixelPosition3D> borderBounds = modifiedBounds.intersect(
				new Rectangle3D<PixelPosition3D>(new PixelPosition3D(0, 0, 0), new PixelPosition3D(xMax, yMax, zMax)));
		
		PixelPosition3D modifiedLowerBound = borderBounds.getLowerBound();
		PixelPosition3D modifiedUpperBound = borderBounds.getUpperBound();

		// Unset pixels on the sides of the bounds are the seeds for filling the outside
		List<PixelPosition3D> imageBorderStartingPixels = new ArrayList<PixelPosition3D>();
		// The bounds' upper values are exclusive, hence the minus one for the bottom and right
		// edges; seeds are taken on the four x and y edges of every z slice in the box.
		for (double z = modifiedLowerBound.getZ(); z < modifiedUpperBound.getZ(); z++) {
			if (progressModel.isCanceled()) {
				return;
			}
			for (double x = modifiedLowerBound.getX(); x < modifiedUpperBound.getX(); x++) {
				PixelPosition3D top = new PixelPosition3D(x, modifiedLowerBound.getY(), z);
				if (!imageSource.getValue(top)) {
					imageBorderStartingPixels.add(top);
				}
				PixelPosition3D bottom = new PixelPosition3D(x, modifiedUpperBound.getY()-1, z);
				if (!imageSource.getValue(bottom)) {
					imageBorderStartingPixels.add(bottom);
				}
			}
			for (double y = modifiedLowerBound.getY(); y < modifiedUpperBound.getY(); y++) {
				PixelPosition3D left = new PixelPosition3D(modifiedLowerBound.getX(), y, z);
				if (!imageSource.getValue(left)) {
					imageBorderStartingPixels.add(left);
				}
				PixelPosition3D right = new PixelPosition3D(modifiedUpperBound.getX()-1, y, z);
				if (!imageSource.getValue(right)) {
					imageBorderStartingPixels.add(right);
				}
			}
		}

		// The fill accepts only voxels whose value is false, so it spreads through empty space and
		// stops at the segmented shape.
		FloodFillCheckCondition<Boolean> condition = new FloodFillCheckConditionBooleanValue(false);
		BooleanArrayImageSource imageBorderSource = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());
		// Neighbours are restricted to the clipped box so the fill never leaves the region that
		// was searched for seeds.
		FloodFillTopology topology = new FloodFillTopologyNeighbours(imageSource, is3D) {
			@Override
			public List<PixelPosition3D> getNeighbours(PixelPosition3D point) {
				List<PixelPosition3D> neighbours = super.getNeighbours(point);
				List<PixelPosition3D> result = new ArrayList<PixelPosition3D>(neighbours.size());
				for (PixelPosition3D neighbour : neighbours) {
					if (borderBounds.contains(neighbour)) {
						result.add(neighbour);
					}
				}
				return result;
			}
		};
		FloodfillAlgorithm<Boolean, Boolean> floodfillAlgorithm = new FloodfillAlgorithm<Boolean, Boolean>(imageSource);
		floodfillAlgorithm.setCancelMonitor(progressModel);
		// Every reached voxel is written as TRUE into imageBorderSource, which afterwards marks
		// the outside.
		floodfillAlgorithm.compute(imageBorderStartingPixels, condition, topology, imageBorderSource, borderPoints, Boolean.TRUE);
		// A cancelled fill has not reached the whole outside, so filling holes from it would set
		// outside voxels too.
		if (progressModel.isCanceled()) {
			return;
		}
		

		// Unset pixels not reached from the outside are holes and get filled
		for (double x = borderBounds.getLowerBound().getX(); x < borderBounds.getUpperBound().getX(); x++) {
			for (double y = borderBounds.getLowerBound().getY(); y < borderBounds.getUpperBound().getY(); y++) {
				for (double z = borderBounds.getLowerBound().getZ(); z < borderBounds.getUpperBound().getZ(); z++) {
					PixelPosition3D point = new PixelPosition3D(x, y, z);
					if (!imageBorderSource.getValue(point) && !imageSource.getValue(point)) {
						imageSource.setValue(point, true);
					}
				}
			}
		}
	}

	public double getLineSegmentMinThreshold() {
		return lineSegmentMinThreshold;
	}

	/**
	 * Clamped to the current max: with max 1, a requested min of 3 becomes 1, and an event fires
	 * only if the stored value differs.
	 */
	public void setLineSegmentMinThreshold(double lineSegmentMinThreshold) {
		lineSegmentMinThreshold = Math.min(lineSegmentMinThreshold, this.lineSegmentMaxThreshold);
		if (this.lineSegmentMinThreshold != lineSegmentMinThreshold) {
			this.lineSegmentMinThreshold = lineSegmentMinThreshold;
			getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public double getLineSegmentMaxThreshold() {
		return lineSegmentMaxThreshold;
	}

	/**
	 * Clamped to at least the current min, mirroring setLineSegmentMinThreshold.
	 */
	public void setLineSegmentMaxThreshold(double lineSegmentMaxThreshold) {
		lineSegmentMaxThreshold = Math.max(this.lineSegmentMinThreshold, lineSegmentMaxThreshold);
		if (this.lineSegmentMaxThreshold != lineSegmentMaxThreshold) {
			this.lineSegmentMaxThreshold = lineSegmentMaxThreshold;
			getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	/**
	 * Grows the published volume by one layer, adding an empty voxel when at least 4 of its
	 * neighbours are set.
	 */
	public void startExpand() {
		if (volume != null) {
			this.borderPoints = startExpand(volume, this.borderPoints, 4);
		}
	}

	/**
	 * For each still-set border voxel, each unset neighbour (corners included) that has at least
	 * threshold set neighbours is chosen. emptyBorderPointsVolume marks neighbours already looked
	 * at, so each is counted once, and setting is deferred so all counts use the volume as it was
	 * before expansion.
	 */
	private List<PixelPosition3D> startExpand(final BooleanArrayImageSource source, List<PixelPosition3D> borderPoints, int threshold) {
		FloodFillTopologyNeighbours topology = new FloodFillTopologyNeighbours(imageSource, is3D);
		topology.setReturnCorners(true);

		BooleanArrayImageSource emptyBorderPointsVolume = new BooleanArrayImageSource(source.getXmax(), source.getYmax(), source.getZmax());
		List<PixelPosition3D> newBorderPoints = new ArrayList<PixelPosition3D>();
		List<PixelPosition3D> newPointsToSet = new ArrayList<PixelPosition3D>();
		for (PixelPosition3D point : borderPoints) {
			if (source.getValue(point)) {
				List<PixelPosition3D> neighbours = topology.getNeighbours(point);
				for (PixelPosition3D neighbour : neighbours) {
					if (!source.getValue(neighbour) && !emptyBorderPointsVolume.getValue(neighbour)) {
						int neighboursSetCount = countNeighbours(source, topology, neighbour, true);
						if (neighboursSetCount >= threshold) {
							newPointsToSet.add(neighbour);
							newBorderPoints.add(neighbour);
						}
					}
					emptyBorderPointsVolume.setValue(neighbour, true);
				}
				newBorderPoints.add(point);
			}
		}
		for (PixelPosition3D pointToSet : newPointsToSet) {
			source.setValue(pointToSet, true);
		}
		// With corners no longer returned, the final filters keep set points that have at least
		// one unset neighbour in the plain topology.
		topology.setReturnCorners(false);
		VectorUtilities.removeIf(newBorderPoints, new Condition<PixelPosition3D>() {
			@Override
			public boolean test(PixelPosition3D object) {
				return !source.getValue(object);
			}
		});
		VectorUtilities.removeIf(newBorderPoints, new Condition<PixelPosition3D>() {
			@Override
			public boolean test(PixelPosition3D object) {
				return countNeighbours(source, topology, object, false) == 0;
			}
		});
		return newBorderPoints;
	}

	/**
	 * Counts the neighbours, as the given topology defines them, whose value equals value; for
	 * example, with value false it counts empty neighbours.
	 */
	public static int countNeighbours(final BooleanArrayImageSource source, FloodFillTopology topology, PixelPosition3D point, final boolean value) {
		List<PixelPosition3D> neighboursToCount = topology.getNeighbours(point);
		int neighboursSetCount = VectorUtilities.count(neighboursToCount, new Condition<PixelPosition3D>() {
			@Override
			public boolean test(PixelPosition3D object) {
				return source.getValue(object).booleanValue() == value;
			}
		});
		return neighboursSetCount;
	}

	/**
	 * Erodes the published volume by one layer, removing border voxels that have at least 4 unset
	 * neighbours.
	 */
	public void startSchrink() {
		if (volume != null) {
			borderPoints = startSchrink(volume, borderPoints, 4);
		}
	}

	/**
	 * Border voxels with at least threshold unset neighbours are queued for removal, and their set
	 * neighbours become border candidates; voxels that stay are kept as border points.
	 * newBorderPointsVolume prevents duplicate entries, and removal is deferred so every count
	 * uses the volume before erosion.
	 */
	private List<PixelPosition3D> startSchrink(final BooleanArrayImageSource source, List<PixelPosition3D> borderPoints, int threshold) {
		FloodFillTopologyNeighbours topology = new FloodFillTopologyNeighbours(imageSource, is3D);
		topology.setReturnCorners(true);

		BooleanArrayImageSource newBorderPointsVolume = new BooleanArrayImageSource(source.getXmax(), source.getYmax(), source.getZmax());
		List<PixelPosition3D> newBorderPoints = new ArrayList<PixelPosition3D>();
		List<PixelPosition3D> newPointsToRemove = new ArrayList<PixelPosition3D>();
		for (PixelPosition3D point : borderPoints) {
			if (source.getValue(point)) {
				int neighboursSetCount = countNeighbours(source, topology, point, false);
				if (neighboursSetCount >= threshold) {
					newPointsToRemove.add(point);
					List<PixelPosition3D> neighbours = topology.getNeighbours(point);
					for (PixelPosition3D neighbour : neighbours) {
						if (source.getValue(neighbour)) {
							if (!newBorderPointsVolume.getValue(neighbour)) {
								newBorderPoints.add(neighbour);
								newBorderPointsVolume.setValue(neighbour, true);
							}
						}
					}
				} else {
					if (!newBorderPointsVolume.getValue(point)) {
						newBorderPoints.add(point);
						newBorderPointsVolume.setValue(point, true);
					}
				}
			}
		}
		for (PixelPosition3D pointToRemove : newPointsToRemove) {
			source.setValue(pointToRemove, false);
		}
		topology.setReturnCorners(false);
		// Drops candidates that were removed in this pass, then keeps only voxels that still touch
		// an unset neighbour.
		newBorderPoints = VectorUtilities.collect(newBorderPoints, new Condition<PixelPosition3D>() {
			public boolean test(PixelPosition3D object) {
				return source.getValue(object);
			};
		});
		newBorderPoints = VectorUtilities.collect(newBorderPoints, new Condition<PixelPosition3D>() {
			public boolean test(PixelPosition3D object) {
				return countNeighbours(source, topology, object, false) != 0;
			};
		});
		return newBorderPoints;
	}

	public List<PixelPosition3D> getBorderPoints() {
		return borderPoints;
	}

	public List<VolumeDetectionCutData> getCutDataList() {
		return cutDataList;
	}

	public void addCutData(VolumeDetectionCutData cutData) {
		cutDataList.add(cutData);
		getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
	}

	public void removeCutData(VolumeDetectionCutData cutData) {
		boolean remove = cutDataList.remove(cutData);
		if (remove) {
			getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public List<VolumeDetectionStartData<T>> getStartDataList() {
		return startDataList;
	}

	public void addStartData(VolumeDetectionStartData<T> startData) {
		startDataList.add(startData);
		getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
	}

	public void removeStartData(VolumeDetectionStartData<T> startData) {
		boolean remove = startDataList.remove(startData);
		if (remove) {
			getEventProducer().fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	/**
	 * Only the most recently added start data counts as current, and only while drawing is enabled
	 * on it; otherwise null.
	 */
	public VolumeDetectionStartData<T> getCurrentStartData() {
		if (startDataList.isEmpty()) {
			return null;
		}
		VolumeDetectionStartData<T> volumeDetectionStartData = startDataList.get(startDataList.size() - 1);
		if (volumeDetectionStartData.isDrawingEnabled()) {
			return volumeDetectionStartData;
		} else {
			return null;
		}
	}

	public ImageSource<T> getImageSource() {
		return imageSource;
	}

	public boolean isDisplayDebugData() {
		return displayDebugData;
	}

	public void setDisplayDebugData(boolean displayDebugData) {
		if (displayDebugData != this.displayDebugData) {
			this.displayDebugData = displayDebugData;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	/**
	 * Returns -1 when there is no volume, it is empty, its computation stopped at the maximum, or
	 * the pixel size is unknown; otherwise voxel count times voxel volume, e.g. 1000 voxels of 0.5
	 * × 0.5 × 2 mm give 500 mm³.
	 */
	public double getVolumeSize() {
		if (volume == null || volume.getCount() == 0) {
			return -1;
		}
		
		if (isMaximumReached) {
			return -1;
		}
		
		double volumeInMm3 = getPixelVolumeInMm3();
		if (volumeInMm3 < 0) {
			return -1;
		}
		
		return (volume.getCount() * volumeInMm3);
	}

	/**
	 * Returns -1 when the viewer has no pixel size, which callers treat as unknown.
	 */
	private double getPixelVolumeInMm3() {
		PatientPosition3D pixelSize = getImageSliceViewer().getPixelSize();
		if (pixelSize == null) {
			return -1;
		}
		double volumeInMm3 = (pixelSize.getX() * pixelSize.getY()) * pixelSize.getZ();
		return volumeInMm3;
	}

	public FloodFillAlgorithmType getAlgorithmType() {
		return algorithmType;
	}

	public void setAlgorithmType(FloodFillAlgorithmType algorithmType) {
		if (this.algorithmType != algorithmType) {
			this.algorithmType = algorithmType;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	public double getSobelValue() {
		return sobelValue;
	}

	public void setSobelValue(double sobelValue) {
		if (this.sobelValue != sobelValue) {
			this.sobelValue = sobelValue;
			eventProducer.fireEvent(new VolumeDetectionChangedEvent(this));
		}
	}

	/**
	 * Converts the cubic millimetre limit into a voxel count, e.g. 200000 / 0.5 mm³ gives 400000
	 * pixels under the property-based limit; an unknown pixel size yields 1.
	 */
	public int getMaxPixels() {
		double pixelVolumeInMm3 = getPixelVolumeInMm3();
		if (pixelVolumeInMm3 < 0) {
			return 1;
		}
		if (isCalculationInsideBoundaryEnabled()) {
			return (int) (MAX_VOLUME_SIZE_IN_CUBIC_MILLIMETERS / pixelVolumeInMm3);
		}

		return (int) (MAX_VOLUME_SIZE_IN_CUBIC_MILLIMETERS_OLD_METHOD / pixelVolumeInMm3);
	}

	public boolean isComputing() {
		return isComputing;
	}

	/**
	 * Only raises the flag; compute and the hole-filling flood fill check it and stop at their
	 * next check.
	 */
	public void cancelComputing() {
		getProgressModel().setCanceled(true);
	}

	/**
	 * Looks only at start and cut data; a leftover volume does not make it non-empty.
	 */
	public boolean isEmpty() {
		return getStartDataList().isEmpty() && getCutDataList().isEmpty();
	}

	/**
	 * Cube root of twice the pixel limit, truncated: a limit of 400000 gives cbrt(800000) ≈ 92.8,
	 * so 92.
	 */
	public int getMaxIterations() {
		return (int) Math.cbrt(getMaxPixels() * 2.0);
	}

	/**
	 * Returns a mask of the unset voxels touching the modified voxels of slice z, found with a 2D
	 * topology that includes corners, which outlines the region on that slice; null when nothing
	 * is computed.
	 */
	public BooleanArrayImageSource getBorderPointsOfSlice(int z) {
		if (getVolume() == null) {
			return null;
		}
		
		final BooleanArrayImageSource borderPoints = new BooleanArrayImageSource(getImageSource().getXmax(), getImageSource().getYmax(), getImageSource().getZmax());
		final FloodFillTopologyNeighbours topologyNeighbours = new FloodFillTopologyNeighbours(getImageSource(), false);
		topologyNeighbours.setReturnCorners(true);
		getVolume().foreachModifiedPixelOfSlice(z, new Operation<PixelPosition3D, Boolean>() {
			@Override
			public Boolean perform(PixelPosition3D p) {
				List<PixelPosition3D> neighbours = topologyNeighbours.getNeighbours(p);
				for (PixelPosition3D neighbour : neighbours) {
					BooleanArrayImageSource volume = getVolume();
					if (!volume.getValue(neighbour)) {
						if (!borderPoints.getValue(neighbour)) {
							borderPoints.setValue(neighbour, true);
						}
					}
				}
				return null;
			}
		});
		
		return borderPoints;
	}

	public boolean isMaximumReached() {
		return isMaximumReached;
	}

	/**
	 * Returns the images of the first start data only, or null when there is none.
	 */
	public dicomImage[] getMprDicomImages() {
		List<VolumeDetectionStartData<T>> startDataList = getStartDataList();
		for (VolumeDetectionStartData<T> startData : startDataList) {
			return startData.getMprDicomImages();
		}
		return null;
	}

	public boolean isCalculationInsideBoundaryEnabled() {
		return calculationInsideBoundaryEnabled;
	}

	public void setCalculationInsideBoundaryEnabled(boolean calculationInsideBoundaryEnabled) {
		this.calculationInsideBoundaryEnabled = calculationInsideBoundaryEnabled;
	}

	public boolean isCalculationBoundaryDisplayed() {
		return calculationBoundaryDisplayed;
	}

	public void setCalculationBoundaryDisplayed(boolean calculationBoundaryDisplayed) {
		this.calculationBoundaryDisplayed = calculationBoundaryDisplayed;
	}

	public VolumeUnit getVolumeUnit() {
		return volumeUnit;
	}
	
	public void setVolumeUnit(VolumeUnit volumeUnit) {
		this.volumeUnit = volumeUnit;
	}
	
}
