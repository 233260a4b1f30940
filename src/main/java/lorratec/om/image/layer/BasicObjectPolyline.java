package lorratec.om.image.layer;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * A polyline or polygon through a list of points. The list is the one of the complex object, not
 * a copy, so points added to or moved in the complex object are followed by the polyline.
 */
public class BasicObjectPolyline extends BasicObject {

	private List<BasicObjectPoint> polylinePoints;

	public BasicObjectPolyline() {
		// The default polyline has an empty list and no complex object.
		this(new ArrayList<BasicObjectPoint>(), null);
	}

	public BasicObjectPolyline(List<BasicObjectPoint> points, ComplexObject objectOverlay) {
		// The list is kept as given, so whoever holds it shares the points with this polyline.
		this.polylinePoints = points;
		this.complexObject = objectOverlay;
	}

	@Override
	protected BasicObjectParams initialiseParams() {
		return new BasicObjectPolylineParams();
	}

	public List<BasicObjectPoint> getPolylinePoints() {
		return polylinePoints;
	}

	public void setPolylinePoints(List<BasicObjectPoint> polylinePoints) {
		this.polylinePoints = polylinePoints;
	}

	/**
	 * @return true when the last point is joined to the first one
	 */
	public boolean isClosed() {
		return getParams().getShape() == BasicObjectPolylineParams.BasicObjectPolylineShape.CLOSED;
	}

	/**
	 * @return true when every point of the other polyline lies inside the polygon of this one, in
	 *         image coordinates; false when this one has fewer than three points
	 */
	public boolean contains(BasicObjectPolyline other) {
		// Fewer than three points enclose no area. An empty other polyline gives false, not a
		// vacuous true.
		if (polylinePoints.size() < 3 || other == null || other.getPolylinePoints().isEmpty()) {
			return false;
		}
		Path2D.Double polygon = new Path2D.Double();
		boolean first = true;
		for (BasicObjectPoint point : polylinePoints) {
			ImagePoint p = point.getParams().getImagePoint();
			if (first) {
				polygon.moveTo(p.getX(), p.getY());
				first = false;
			} else {
				polygon.lineTo(p.getX(), p.getY());
			}
		}
		polygon.closePath();
		for (BasicObjectPoint point : other.getPolylinePoints()) {
			ImagePoint p = point.getParams().getImagePoint();
			// Shape's insideness rule applies here, so a point lying exactly on an edge may count
			// as outside.
			if (!polygon.contains(p.getX(), p.getY())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<ImagePoint> getReferenceImagePoints() {
		List<ImagePoint> points = new ArrayList<ImagePoint>();
		for (BasicObjectPoint point : polylinePoints) {
			points.add(point.getParams().getImagePoint());
		}
		return points;
	}

	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// The same event can reach the polyline more than once; only the first one moves it.
		if (e == lastMoveEvent) {
			return;
		}
		lastMoveEvent = e;
		// Each point ignores a second move for the same event, so points also moved by their
		// lines move once.
		for (BasicObjectPoint point : polylinePoints) {
			point.moveMe(e, displacement, basicObjectSource);
		}
		if (complexObject != null) {
			// The complex object is updated once, after all the points have moved.
			complexObject.updateElements();
		}
	}

	@Override
	public BasicObjectPolylineActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectPolylineActor(this, imageSlice);
	}

	@Override
	public List<Action> getActions() {
		// A new list is returned, so callers can add actions without changing the common ones.
		return new ArrayList<Action>(getCommonActions());
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		List<BasicObjectPoint> pointsCopy = new ArrayList<BasicObjectPoint>();
		// The points are copied without a slice.
		for (BasicObjectPoint point : polylinePoints) {
			pointsCopy.add((BasicObjectPoint) point.getObjectCopy(objectOverlay, null));
		}
		return copyValues(createObjectCopy(objectOverlay, pointsCopy));
	}

	/**
	 * Builds the copy on the copied points; subclasses return their own type.
	 */
	BasicObjectPolyline createObjectCopy(ComplexObject objectOverlay, List<BasicObjectPoint> pointsCopy) {
		return new BasicObjectPolyline(pointsCopy, objectOverlay);
	}

	@Override
	public BasicObject copyValues(BasicObject copyObject) {
		// There are no values to copy. Anything that is not a polyline gives null, so
		// createObjectCopy overrides must return a polyline.
		return copyObject instanceof BasicObjectPolyline ? copyObject : null;
	}

	@Override
	public BasicObjectPolylineParams getParams() {
		return (BasicObjectPolylineParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		if (basicObjectParams instanceof BasicObjectPolylineParams) {
			super.setParams(basicObjectParams);
		}
	}

	@Override
	public String toString() {
		return "Polyline: " + polylinePoints;
	}
}
