/*
 * Region statistics over the polygon of a polyline's points, taken in list order and closed from
 * the last point back to the first. The polygon is rebuilt from the current points on each call,
 * so it follows moved points.
 */
package lorratec.om.image.layer;

import java.awt.Rectangle;
import java.awt.geom.Path2D;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;

/**
 * Statistics of the pixels inside a closed polyline: a pixel counts when its centre is inside.
 */
public class BasicObjectPolygonalROI extends BasicObjectROI {

	private final BasicObjectPolyline polyline;

	public BasicObjectPolygonalROI(BasicObjectPolyline polyline, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.polyline = polyline;
	}

	public BasicObjectPolyline getPolyline() {
		return polyline;
	}

	public void finishPolygonalROI() {
		finishROI();
	}

	private Path2D.Double buildPolygon() {
		Path2D.Double polygon = new Path2D.Double();
		boolean first = true;
		// The first point starts the path and each later point adds an edge to it.
		for (BasicObjectPoint point : polyline.getPolylinePoints()) {
			ImagePoint p = point.getParams().getImagePoint();
			if (first) {
				polygon.moveTo(p.getX(), p.getY());
				first = false;
			} else {
				polygon.lineTo(p.getX(), p.getY());
			}
		}
		polygon.closePath();
		return polygon;
	}

	@Override
	protected ROIData compute(dicomImage di) {
		final Path2D.Double polygon = buildPolygon();
		// Pixel (x, y) covers x to x+1, so its centre is tested. For example, pixel (3, 4) is
		// tested at (3.5, 4.5).
		return computeRegionValues(di, getRegionBounds(), (x, y) -> polygon.contains(x + 0.5, y + 0.5));
	}

	@Override
	protected Rectangle getRegionBounds() {
		// The bounds are widened to whole pixels. For example, points (1.2,1.2), (4.6,1.2) and
		// (4.6,3.7) give x=1, y=1, width 4 and height 3.
		return buildPolygon().getBounds();
	}

	@Override
	public BasicObjectPolygonalROIActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectPolygonalROIActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The copy measures a copy of the polyline made in the new overlay.
		return copyValues(new BasicObjectPolygonalROI((BasicObjectPolyline) polyline.getObjectCopy(objectOverlay, currentImageSlice), objectOverlay));
	}
}
