/*
 * Region statistics over a circle. compute passes the image to the circle's own computeValues, and
 * getRegionBounds gives the square of image pixels around the circle. That square comes from the
 * centre point and its distance to the radius point.
 */
package lorratec.om.image.layer;

import java.awt.Rectangle;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;

/**
 * Statistics of the pixels inside a circle.
 */
public class BasicObjectCircleROI extends BasicObjectROI {

	private final BasicObjectCircle circle;

	public BasicObjectCircleROI(BasicObjectCircle circle, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.circle = circle;
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		// The initial params are of the type that getParams casts to.
		return new BasicObjectCircleROIParams();
	}

	public BasicObjectCircle getCircle() {
		return circle;
	}

	public void finishCircleROI() {
		finishROI();
	}

	@Override
	protected ROIData compute(dicomImage di) {
		return circle.computeValues(di);
	}

	@Override
	protected Rectangle getRegionBounds() {
		double cx = circle.getParams().getCenterPoint().getParams().getImagePoint().getX();
		double cy = circle.getParams().getCenterPoint().getParams().getImagePoint().getY();
		// The radius is the image distance from the centre point to the radius point. The circle
		// keeps no separate radius value.
		double r = circle.getParams().getCenterPoint().getParams().getImagePoint().computeDistanceTo(circle.getParams().getRadiusPoint().getParams().getImagePoint());
		// The casts truncate toward zero and the size is rounded up. For example, cx=10, cy=20 and
		// r=3 give the rectangle (7, 17, 6, 6).
		return new Rectangle((int) (cx - r), (int) (cy - r), (int) Math.ceil(2 * r), (int) Math.ceil(2 * r));
	}

	@Override
	public BasicObjectCircleROIActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectCircleROIActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The copy measures a copy of the circle made in the new overlay, then passes through
		// copyValues.
		return copyValues(new BasicObjectCircleROI((BasicObjectCircle) circle.getObjectCopy(objectOverlay, currentImageSlice), objectOverlay));
	}

	@Override
	public BasicObjectCircleROIParams getParams() {
		return (BasicObjectCircleROIParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored without error, so params set here never break the
		// cast in getParams.
		if (basicObjectParams instanceof BasicObjectCircleROIParams) {
			super.setParams(basicObjectParams);
		}
	}
}
