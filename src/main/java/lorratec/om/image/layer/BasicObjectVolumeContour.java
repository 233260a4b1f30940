package lorratec.om.image.layer;

import com.lorratec.core.measure.model.VolumeWithMaskDataModel;

import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * This is the contour object for volume objects.
 */
public class BasicObjectVolumeContour extends BasicObjectPolyline implements ArrowPositionProvider {
	/**
	 * Indicates if the shape has to be drawn as highlighter.
	 */
	private boolean highlighter = false;

	/**
	 * Creates a default contour.
	 */
	public BasicObjectVolumeContour() {
		// Disabled so the contour cannot be picked on its own.
		setEnabled(false);
	}

	public BasicObjectVolumeContour(List<BasicObjectPoint> points, ComplexObject objectOverlay) {
		super(points, objectOverlay);
		// by default we prevent the user of the complexobject tool from selecting this contour explicitelly.
		setEnabled(false);
	}

	@Override
	public BasicObjectPolylineActor createBasicObjectActor(ImageSlice imageSlice) {
		BasicObjectVolumeContourActor basicObjectVolumeContourActor = new BasicObjectVolumeContourActor(this, imageSlice);
		// Only for slices belonging to an MPR.
		if (imageSlice.getMprId() != null && !imageSlice.getMprId().isEmpty()) {
			VolumeWithMaskDataModel volumeWithMaskDataModel = ((ComplexObjectVolumeWithMask) getComplexObject())
					.getVolumeWithMaskDataModel();
			// In dev mode, draws the contour as highlighter when a volume mask exists.
			if (thisLorratecApplication.isDevModeEnabled() && volumeWithMaskDataModel.getVolumeMask() != null) {
				// Highlighting stays on for all later actors once set; nothing in this class turns
				// it off.
				setHighlighter(true);
			}
		}
		return basicObjectVolumeContourActor;
	}

	@Override
	public boolean isSliceToDisplay(ImageSlice imageSlice) {
		boolean display = ((ComplexObjectVolumeWithMaskParams.VolumeObjectReferences) getComplexObject()
				.getParams().getObjectReferences()).areAxesOK(imageSlice, false) && getParams().isVisible();
		return display;
	}

	/**
	 * Gets the Arrow extremity by calculating the closest point in the polyline
	 * from arrowStartPosition.
	 *
	 * @param imageSlice
	 * @param arrowStartPosition
	 * @return the arrow extremity
	 */
	@Override
	public ImagePoint getArrowExtermity(ImageSlice imageSlice, ImagePoint arrowStartPosition) {
		ImagePoint arrowExtermity = null;
		List<BasicObjectPoint> points = getPolylinePoints();
		// Gets the minimal distance to the points
		double minDistance = Double.MAX_VALUE;

		for (BasicObjectPoint boPoint : points) {
			ImagePoint point = boPoint.getParams().getImagePoint();
			double distance = point.minus(arrowStartPosition).getLength();
			// Strict comparison keeps the first point when two are equally close.
			if (minDistance > distance) {
				arrowExtermity = point;
				minDistance = distance;
			}
		}

		return arrowExtermity;
	}

	@Override
	public boolean isVisible(ImageSlice slice) {

		return isSliceToDisplay(slice);
	}

	/**
	 * Gets the boundingBox of the current contour as an array with six double:
	 * xmin,xmax,ymin,ymax,zmin,zmax.
	 *
	 * @return the boundingBox of the current contour
	 */
	@Override
	public double[] getBoundingBox(ImageSlice imageSlice) {
		// Null when there are no points, and callers then skip the default label position.
		double[] bounds = null;
		List<BasicObjectPoint> points = getPolylinePoints();
		if (points != null && points.size() > 0) {
			bounds = new double[6];
			bounds[0] = Double.MAX_VALUE;
			bounds[2] = Double.MAX_VALUE;
			bounds[4] = Double.MAX_VALUE;
			// Negative max rather than Double.MIN_VALUE, which is positive and would break maxima
			// below zero.
			bounds[1] = -Double.MAX_VALUE;
			bounds[3] = -Double.MAX_VALUE;
			bounds[5] = -Double.MAX_VALUE;
			for (BasicObjectPoint boPoint : points) {
				ImagePoint point = boPoint.getParams().getImagePoint();
				if (bounds[0] > (point.getX())) {
					bounds[0] = (point.getX());
				}
				if (bounds[1] < (point.getX())) {
					bounds[1] = (point.getX());
				}
				if (bounds[2] > (point.getY())) {
					bounds[2] = (point.getY());
				}
				if (bounds[3] < (point.getY())) {
					bounds[3] = (point.getY());
				}
				if (bounds[4] > (point.getZ())) {
					bounds[4] = (point.getZ());
				}
				if (bounds[5] < (point.getZ())) {
					bounds[5] = (point.getZ());
				}
			}
		}
		return bounds;
	}

	@Override
	BasicObjectPolyline createObjectCopy(ComplexObject objectOverlay, List<BasicObjectPoint> pointsCopy) {
		return new BasicObjectVolumeContour(pointsCopy, objectOverlay);
	}

	public void setHighlighter(boolean highlighter) {
		this.highlighter = highlighter;
	}

	public boolean isHighlighter() {
		return highlighter;
	}
}
