/*
 * Records a cut line that the user draws on one image slice and turns it into a mask of voxels
 * that the owning volume detection should exclude. Each click is mapped to a voxel position and
 * rasterized into pixelsOfCutLine, and the class notes whether the line runs over itself, which
 * makes it a closed region. cut builds the exclusion mask once and asks the detection to
 * recompute. For a closed line it fills the enclosed area; for an open line it fills the detected
 * volume on the side chosen with setUserStartPoint. undo and redo remove or re-add this cut.
 */
package lorratec.om.image.volume;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.volume.algorithm.FloodFillCheckConditionBooleanValue;
import lorratec.om.image.volume.algorithm.FloodFillTopologyImageNeighbours;
import lorratec.om.image.volume.algorithm.FloodFillTopologyNeighbours;
import lorratec.om.image.volume.toolbar.history.VolumeDetectionHistoryItem;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.FloodfillAlgorithm;
import lorratec.util.geometry.floodfill.ImageSource;

public class VolumeDetectionCutDataLine implements VolumeDetectionHistoryItem, VolumeDetectionCutData {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Voxel mask of every pixel the drawn line passes through, sized to the detection's image
	 * source; it acts as the barrier in both kinds of fill.
	 */
	private BooleanArrayImageSource pixelsOfCutLine = null;
	/**
	 * Rounded vertices in click order, with consecutive duplicates dropped; the first and last
	 * entries are the ends of an open line.
	 */
	private List<PixelPosition3D> pixelsGivenByUser = new ArrayList<PixelPosition3D>();
	private boolean isEditing = true;
	private boolean isLineDrawn = false;
	/**
	 * Voxel the user picked to say which side of an open line is cut; it must be set before cut
	 * runs on an open line.
	 */
	private PixelPosition3D userStartPoint = null;
	/**
	 * Seeds of the last open-region cut plus the user's start point; null until an open cut runs,
	 * and empty if no seeds could be found.
	 */
	private List<PixelPosition3D> floodFillStartPoints = null;
	/**
	 * Exclusion mask built by the first cut call and reused afterwards, so a redo does not run the
	 * fills again.
	 */
	private BooleanArrayImageSource excludedSlicePoints = null;
	private final VolumeDetection<Integer> volumeDetection;
	/**
	 * Set once the line passes over a pixel it already marked; nothing in this class resets it.
	 */
	private boolean isClosedRegion = false;
	/**
	 * Slice of the first point added; the open-region fills walk its neighbourhood, and cut clears
	 * it once the mask is built.
	 */
	private ImageSlice imageSlice = null;

	public VolumeDetectionCutDataLine(final VolumeDetection<Integer> volumeDetection) {
		this.volumeDetection = volumeDetection;
		final ImageSource<Integer> imageSource = volumeDetection.getImageSource();
		pixelsOfCutLine = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());
	}

	public BooleanArrayImageSource getPixelsOfCutLine() {
		return pixelsOfCutLine;
	}

	public boolean isEditing() {
		return isEditing;
	}

	public void setEditing(final boolean isEditing) {
		this.isEditing = isEditing;
	}

	/**
	 * Rounds the position, then extends the line from the previous vertex. A repeat of the
	 * previous vertex is ignored; otherwise the segment between the two is rasterized into
	 * pixelsOfCutLine. The very first call only stores the vertex. Hitting an already marked pixel
	 * after the segment start flags the line as closed, for example when a stroke loops back
	 * across an earlier one.
	 */
	private void addPoint(PixelPosition3D voxelPosition) {
		voxelPosition = voxelPosition.roundInt();
		if (pixelsGivenByUser.isEmpty()) {
			pixelsGivenByUser.add(voxelPosition);
		} else {
			final PixelPosition3D lastPosition = pixelsGivenByUser.get(pixelsGivenByUser.size() - 1);
			if (lastPosition.equals(voxelPosition)) {
				return;
			}
			final LineSegment<PixelPosition3D> lineSegment = new LineSegment<PixelPosition3D>(lastPosition, voxelPosition);
			if (lineSegment.getLength() >= 1) {
				pixelsGivenByUser.add(voxelPosition);
				final List<PixelPosition3D> discretePoints = lineSegment.computeDiscretePoints();
				for (final PixelPosition3D pixelPosition3D : discretePoints) {
					// The start pixel is skipped so that the vertex shared with the previous
					// segment does not count as a crossing; the end pixel is checked separately
					// below.
					if (pixelPosition3D.equals(lastPosition)  || pixelPosition3D.equals(voxelPosition)) {
						continue;
					}
					if (pixelsOfCutLine.getValue(pixelPosition3D) && !pixelPosition3D.equals(lastPosition)) {
						isClosedRegion = true;
					}
					pixelsOfCutLine.setValue(pixelPosition3D, true);
				}
				// Checked before marking, because after setValue the end pixel would always read
				// as set.
				if (pixelsOfCutLine.getValue(voxelPosition)) {
					isClosedRegion = true;
				}
				pixelsOfCutLine.setValue(voxelPosition, true);
			}
		}
	}

	public BooleanArrayImageSource getExcludedSlicePoints() {
		return excludedSlicePoints;
	}

	public List<PixelPosition3D> getPixelsGivenByUser() {
		return pixelsGivenByUser;
	}

	/**
	 * Converts the screen position to an image point on the given slice, then to a voxel position,
	 * before adding it; the slice of the first call is kept for the open-region fills.
	 */
	public void addPoint(final ImageSlice is, final ScreenPoint position) {
		final ImagePoint imagePoint = is.computeImagePoint(position);
		final PixelPosition3D pixelPosition3d = is.computePixelPosition3D(imagePoint);
		addPoint(pixelPosition3d);
		if (imageSlice == null) {
			imageSlice = is;
		}
	}

	public void setUserStartPoint(final PixelPosition3D floodFillStartPoint) {
		userStartPoint = floodFillStartPoint;
	}

	public PixelPosition3D getUserStartPoint() {
		return userStartPoint;
	}

	public boolean isLineDrawn() {
		return isLineDrawn;
	}

	public void setLineDrawn(final boolean isLineDrawn) {
		this.isLineDrawn = isLineDrawn;
	}

	/**
	 * The mask is built only while excludedSlicePoints is null, but the detection recomputes on
	 * every call, so redo reuses the stored mask. The open branch still needs imageSlice, so it is
	 * cleared only after the mask exists.
	 */
	public void cut() {
		if (this.excludedSlicePoints == null) {
			final ImageSource<Integer> imageSource = volumeDetection.getImageSource();
			final BooleanArrayImageSource excludedSlicePoints = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());
			if (!isClosedRegion()) {
				cutOpenRegion(excludedSlicePoints);
			} else {
				cutClosedRegion(excludedSlicePoints);
			}

			this.excludedSlicePoints = excludedSlicePoints;
			imageSlice = null;
		}
		volumeDetection.startCompute();
	}

	/**
	 * Fills the outside of a closed line from outside its bounds, then excludes the line and
	 * everything that fill did not reach.
	 */
	private void cutClosedRegion(final BooleanArrayImageSource excludedSlicePoints) {
		final ImageSource<Integer> imageSource = volumeDetection.getImageSource();
		final List<PixelPosition3D> startPoints = new ArrayList<PixelPosition3D>();
		final Rectangle3D<PixelPosition3D> modifiedBounds = pixelsOfCutLine.getModifiedBounds();
		Rectangle3D<PixelPosition3D> boundingBox = new Rectangle3D<PixelPosition3D>(modifiedBounds);
		// Growing by one pixel in x and y puts the box corners off the line unless clipping to the
		// image pulls them back; clipping keeps the corners at valid positions, and z is not
		// grown.
		boundingBox.grow(1, 1, 0);
		boundingBox = boundingBox.intersect(new Rectangle3D<PixelPosition3D>(new PixelPosition3D(0, 0, 0), new PixelPosition3D(imageSource.getXmax() - 1, imageSource.getYmax() - 1, imageSource.getZmax() - 1)));
		startPoints.add(boundingBox.getLowerBound());
		startPoints.add(boundingBox.getUpperBound());
		excludedSlicePoints.addVolume(pixelsOfCutLine);

		final BooleanArrayImageSource borderPoints = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());

		final FloodfillAlgorithm<Boolean, Boolean> floodFillAlgorithm = new FloodfillAlgorithm<Boolean, Boolean>(pixelsOfCutLine);
		final FloodFillTopologyNeighbours floodFillTopologyNeighbours = new FloodFillTopologyNeighbours(imageSource, false);
		// Without corner neighbours the fill cannot slip diagonally between two line pixels that
		// touch only at a corner.
		floodFillTopologyNeighbours.setReturnCorners(false);
		// Only pixels that are false in pixelsOfCutLine are entered, so the line works as a wall.
		final FloodFillCheckCondition<Boolean> condition = new FloodFillCheckConditionBooleanValue(false);
		floodFillAlgorithm.compute(startPoints, condition, floodFillTopologyNeighbours, borderPoints, null, true);
		// Inverting the reached pixels yields everything the outside fill missed, which includes
		// the area enclosed by the line.
		excludedSlicePoints.addVolume(borderPoints.getInverted());
	}

	/**
	 * Excludes the part of the detected volume on the user's side of an open line. If no seeds are
	 * found it logs and returns, leaving both the mask and floodFillStartPoints empty.
	 */
	private void cutOpenRegion(final BooleanArrayImageSource excludedSlicePoints) {
		floodFillStartPoints = new ArrayList<PixelPosition3D>();
		final List<PixelPosition3D> startPoints = computeOpenRegionStartPoints();
		if (startPoints == null) {
			LOGGER.info("VolumeDetection: Unable to compute the start points of the region to cut. Use the start point where user clicked.");
			return;
		}
		floodFillStartPoints.addAll(startPoints);
		// The user's click is kept with the seeds so that it is marked excluded below, but it is
		// not passed to the fill itself.
		floodFillStartPoints.add(userStartPoint);
		excludedSlicePoints.addVolume(getPixelsOfCutLine());
		
		final FloodfillAlgorithm<Boolean, Boolean> floodFillAlgorithm = new FloodfillAlgorithm<Boolean, Boolean>(volumeDetection.getVolume());
		final FloodFillTopologyImageNeighbours floodFillTopologyNeighbours = new FloodFillTopologyImageNeighbours(imageSlice);
		floodFillTopologyNeighbours.setReturnCorners(false);
		final FloodFillCheckCondition<Boolean> condition = new FloodFillCheckCondition<Boolean>() {
			public boolean checkPoint(final ImageSource<Boolean> source, final PixelPosition3D point) {
				// A voxel must be in the detected volume and not yet excluded; the fill writes
				// into this same mask, so line pixels and already reached voxels are not entered
				// again.
				return source.getValue(point) && !excludedSlicePoints.getValue(point);
			}
		};
		floodFillAlgorithm.compute(startPoints, condition, floodFillTopologyNeighbours, excludedSlicePoints, null, true);
		excludedSlicePoints.addAll(floodFillStartPoints);
	}

	/**
	 * Finds seed pixels just beside the open line on the side of userStartPoint. It needs at least
	 * one user point, or get(0) throws. It returns null when no vertex exists besides the two
	 * ends, or when the path from the nearest vertex toward the click never leaves the line.
	 */
	private List<PixelPosition3D> computeOpenRegionStartPoints() {
		final PixelPosition3D userStartPoint = getUserStartPoint();
		final PixelPosition3D firstUserPoint = pixelsGivenByUser.get(0).roundInt();
		final PixelPosition3D lastUserPoint = pixelsGivenByUser.get(pixelsGivenByUser.size() - 1).roundInt();
		PixelPosition3D closestLinePoint = null;
		double closestDistance = Integer.MAX_VALUE;
		for (final PixelPosition3D linePoint : pixelsGivenByUser) {
			if (linePoint.equals(firstUserPoint) || linePoint.equals(lastUserPoint)) {
				continue;
			}
			final double dist = linePoint.computeDistanceTo(userStartPoint);
			if (dist < closestDistance) {
				closestDistance = dist;
				closestLinePoint = linePoint;
			}
		}
		if (closestLinePoint == null) {
			return null;
		}
		// The first off-line pixel on the way from the nearest inner vertex to the click is the
		// entry into the band on the click's side.
		final List<PixelPosition3D> lineSegmentPoints = new LineSegment<PixelPosition3D>(closestLinePoint, userStartPoint).computeDiscretePoints();
		PixelPosition3D nearPoint = null;
		for (final PixelPosition3D lineSegmentPoint : lineSegmentPoints) {
			if (!pixelsOfCutLine.getValue(lineSegmentPoint)) {
				nearPoint = lineSegmentPoint;
				break;
			}
		}
		if (nearPoint == null) {
			LOGGER.info("VolumeDetection: Impossible to find nearest point not on the line");
			return null;
		}

		final FloodfillAlgorithm<Boolean, Boolean> floodfillAlgorithm = new FloodfillAlgorithm<Boolean, Boolean>(pixelsOfCutLine);
		final FloodFillTopologyImageNeighbours floodFillTopology = new FloodFillTopologyImageNeighbours(imageSlice);
		floodFillTopology.setReturnCorners(false);
		final FloodFillTopologyImageNeighbours checkConditionTopology = new FloodFillTopologyImageNeighbours(imageSlice);
		checkConditionTopology.setReturnCorners(true);
		// Accepts a pixel only if it is off the line, touches the line through a neighbour
		// (corners included), and has no neighbour at either end point. Stopping short of the ends
		// keeps the band from wrapping around an end to the other side.
		final FloodFillCheckCondition<Boolean>  floodFillCheckCondition = new FloodFillCheckCondition<Boolean>() {
			public boolean checkPoint(final ImageSource<Boolean> imageSource, final PixelPosition3D point) {
				if (pixelsOfCutLine.getValue(point)) {
					return false;
				}
				final List<PixelPosition3D> neighbours = checkConditionTopology.getNeighbours(point);
				boolean touchesLine = false;
				for (final PixelPosition3D neighbour : neighbours) {
					if (neighbour.roundInt().equals(firstUserPoint) || neighbour.roundInt().equals(lastUserPoint)) {
						return false;
					} else if (pixelsOfCutLine.getValue(neighbour)) {
						touchesLine = true;
					}
				}
				return touchesLine;
			}
		};
		final BooleanArrayImageSource resultImageSource = new BooleanArrayImageSource(volumeDetection.getImageSource().getXmax(), volumeDetection.getImageSource().getYmax(), volumeDetection.getImageSource().getZmax());
		floodfillAlgorithm.compute(VectorUtilities.newVector(nearPoint), floodFillCheckCondition, floodFillTopology, resultImageSource, null, true);
		
		double smallestDistance = Integer.MAX_VALUE;
		final List<PixelPosition3D> pixelsOfLine  = pixelsOfCutLine.getAllModifiedPoints();
		for (final PixelPosition3D p : pixelsOfLine) {
			final double dist = p.computeDistanceTo(userStartPoint);
			if (dist < smallestDistance) {
				smallestDistance = dist;
			}
		}
		// The square around the click gets a half-width of 70 % of the distance to the nearest
		// line pixel. For a distance of 10 the cast gives 7, covering x from start-7 to start+6,
		// because the upper bound is exclusive and both bounds are clamped to the image. A
		// distance below about 1.43 gives 0 and an empty square.
		final int dist = (int)(smallestDistance * 0.7);
		final int xDistMax =  (int) Math.min(userStartPoint.getX() + dist, resultImageSource.getXmax());
		final int yDistMax =  (int) Math.min(userStartPoint.getY() + dist, resultImageSource.getYmax());
		final int zDistMax =  (int) Math.min(userStartPoint.getZ() + dist, resultImageSource.getZmax());
		final int xDistMin = (int)Math.max(0, userStartPoint.getX() - dist);
		final int yDistMin = (int)Math.max(0, userStartPoint.getY() - dist);
		final int zDistMin = (int)Math.max(0, userStartPoint.getZ() - dist);
		for (int x = xDistMin; x < xDistMax; x++) {
			for (int y = yDistMin; y < yDistMax; y++) {
				for (int z = zDistMin; z < zDistMax; z++) {
					final PixelPosition3D p = new PixelPosition3D(x, y, z);
					// Only voxels that map onto the working slice are added, which cuts the 3D box
					// down to that slice.
					if (imageSlice.computeImagePoint(p) == null) {
						continue;
					}
					resultImageSource.setValue(p, true);
				}
			}
		}
		// The seeds are the band beside the line plus the square around the click.
		return resultImageSource.getAllModifiedPoints();
	}

	/**
	 * Re-adds this cut to the detection and runs cut, which reuses the stored mask if one exists.
	 */
	@SuppressWarnings("unchecked")
	public void redo() {
		volumeDetection.addCutData(this);
		cut();
	}

	/**
	 * Removes this cut and recomputes; the mask stays stored for a later redo.
	 */
	public void undo() {
		volumeDetection.removeCutData(this);
		volumeDetection.startCompute();
	}

	public boolean isClosedRegion() {
		return isClosedRegion;
	}

	public List<PixelPosition3D> getFloodFillStartPoints() {
		return floodFillStartPoints;
	}
}
