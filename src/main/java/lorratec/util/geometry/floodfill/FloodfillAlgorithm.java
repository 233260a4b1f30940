package lorratec.util.geometry.floodfill;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BoundedRangeModel;

import lorratec.util.ICancelMonitor;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.PixelPosition3D;

/**
 * Breadth-first flood fill on an image source. From the start pixels, every neighbour (as the
 * topology gives them) that the condition accepts is marked in a result image with a value, and
 * the fill goes on from it. The fill advances one wave (one step of the topology) per iteration.
 *
 * @param <S> the type of the pixel values of the image source
 * @param <R> the type of the values written in the result
 */
public class FloodfillAlgorithm<S, R> {

	private final ImageSource<S> imageSource;

	private int maxIterationCount = Integer.MAX_VALUE;

	private int maxPixelsCount = Integer.MAX_VALUE;

	private ICancelMonitor cancelMonitor;

	private BoundedRangeModel progressModel;

	public FloodfillAlgorithm(ImageSource<S> imageSource) {
		this.imageSource = imageSource;
	}

	/**
	 * The largest number of waves; the fill stops at this limit and compute returns false.
	 */
	public void setMaxIterationCount(int maxIterationCount) {
		this.maxIterationCount = maxIterationCount;
	}

	/**
	 * The largest number of pixels marked; the fill stops at this limit and compute returns
	 * false.
	 */
	public void setMaxPixelsCount(int maxPixelsCount) {
		this.maxPixelsCount = maxPixelsCount;
	}

	/**
	 * The fill stops, and compute returns, as soon as the monitor is cancelled.
	 */
	public void setCancelMonitor(ICancelMonitor cancelMonitor) {
		this.cancelMonitor = cancelMonitor;
	}

	/**
	 * Receives the number of waves done after each wave. If it is also a cancel monitor and none
	 * was set, it cancels the fill too.
	 */
	public void setProgressModel(BoundedRangeModel progressModel) {
		this.progressModel = progressModel;
	}

	private boolean isCanceled() {
		if (cancelMonitor != null) {
			return cancelMonitor.isCanceled();
		}
		// A set cancel monitor takes precedence, and the progress model is consulted only when
		// there is none.
		return progressModel instanceof ICancelMonitor && ((ICancelMonitor) progressModel).isCanceled();
	}

	/**
	 * Fills without a boundary circle: see
	 * {@link #compute(List, FloodFillCheckCondition, FloodFillTopology, ImageSource, List, Object, Circle, boolean)}.
	 */
	public boolean compute(List<PixelPosition3D> startPoints, FloodFillCheckCondition<S> condition, FloodFillTopology topology,
			ImageSource<R> result, List<PixelPosition3D> borderPoints, R value) {
		return compute(startPoints, condition, topology, result, borderPoints, value, null, false);
	}

	/**
	 * Runs the fill.
	 *
	 * @param startPoints the seeds; those the condition refuses are skipped
	 * @param condition decides which pixels are filled
	 * @param topology gives the neighbours of a pixel
	 * @param result receives the value at every filled pixel; a pixel that already holds the value
	 *        counts as filled and is not entered again
	 * @param borderPoints if not null, receives the pixels next to the filled region that the fill
	 *        refused (its outer border), each once
	 * @param value the value written in the result
	 * @param boundary if not null and insideBoundaryOnly is true, the fill keeps to the inside of
	 *        this circle (in x and y)
	 * @param insideBoundaryOnly whether the boundary applies
	 * @return false when the fill stopped at the iteration or pixel limit, true otherwise (also
	 *         when it was cancelled)
	 */
	public boolean compute(List<PixelPosition3D> startPoints, FloodFillCheckCondition<S> condition, FloodFillTopology topology,
			ImageSource<R> result, List<PixelPosition3D> borderPoints, R value, Circle<PixelPosition3D> boundary,
			boolean insideBoundaryOnly) {
		// The boundary has no effect unless insideBoundaryOnly is true.
		final Circle<PixelPosition3D> limit = insideBoundaryOnly ? boundary : null;
		// pixels already refused, so that each border pixel is reported once
		final BooleanArrayImageSource refused = new BooleanArrayImageSource(result.getXmax(), result.getYmax(), result.getZmax());
		int pixelCount = 0;
		List<PixelPosition3D> wave = new ArrayList<PixelPosition3D>();
		for (final PixelPosition3D start : startPoints) {
			final PixelPosition3D point = start.roundInt();
			// Skips seeds that already hold the value, such as a repeated seed or one filled
			// earlier with the same value. They are not counted in pixelCount.
			if (Objects.equals(result.getValue(point), value)) {
				continue;
			}
			if (accepts(condition, limit, point)) {
				result.setValue(point, value);
				wave.add(point);
				pixelCount++;
			} else {
				refuse(point, refused, borderPoints);
			}
		}
		int iteration = 0;
		while (!wave.isEmpty()) {
			// Cancelling leaves the result partly filled and still returns true.
			if (isCanceled()) {
				return true;
			}
			// The limits are checked only between waves, so the pixel count can pass
			// maxPixelsCount by up to one wave. With maxIterationCount 0, only the seeds are set
			// and false is returned.
			if (iteration >= maxIterationCount || pixelCount >= maxPixelsCount) {
				return false;
			}
			final List<PixelPosition3D> nextWave = new ArrayList<PixelPosition3D>();
			for (final PixelPosition3D point : wave) {
				for (final PixelPosition3D neighbour : topology.getNeighbours(point)) {
					// Marking a pixel when it is accepted keeps it out of a second wave when two
					// pixels of the wave share it. The refused check avoids testing a pixel again
					// and reporting it twice.
					if (Objects.equals(result.getValue(neighbour), value) || refused.getValue(neighbour)) {
						continue;
					}
					if (accepts(condition, limit, neighbour)) {
						result.setValue(neighbour, value);
						nextWave.add(neighbour);
						pixelCount++;
					} else {
						refuse(neighbour, refused, borderPoints);
					}
				}
			}
			wave = nextWave;
			iteration++;
			if (progressModel != null) {
				// The value is the number of waves done, not pixels. The range of the model is up
				// to the caller.
				progressModel.setValue(iteration);
			}
		}
		return true;
	}

	private boolean accepts(FloodFillCheckCondition<S> condition, Circle<PixelPosition3D> limit, PixelPosition3D point) {
		// The circle is tested first, so the condition never sees pixels outside it, but those
		// pixels still become border points.
		if (limit != null && !limit.isPointInCircleSurface(point)) {
			return false;
		}
		return condition.checkPoint(imageSource, point);
	}

	private static void refuse(PixelPosition3D point, BooleanArrayImageSource refused, List<PixelPosition3D> borderPoints) {
		refused.setValue(point, true);
		if (borderPoints != null) {
			borderPoints.add(point);
		}
	}
}
