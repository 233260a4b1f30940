/*
 * Feeds an SDNR measure from two circles. The phantom values, surface and centre are read from the
 * phantom circle, and the background values and surface from the background circle.
 */
package lorratec.om.image.layer;

import lorratec.util.geometry.ImagePoint;

/**
 * SDNR between two circular regions.
 */
public class BasicObjectCircleSDNR extends BasicObjectSDNR {

	private final BasicObjectCircle phantom;
	private final BasicObjectCircle background;

	public BasicObjectCircleSDNR(BasicObjectCircle phantom, BasicObjectCircle background, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.phantom = phantom;
		this.background = background;
	}

	@Override
	protected ROIData computePhantomValues() {
		// The values come from the circle without an image argument, unlike the region statistics,
		// which pass the image in.
		return phantom.computeValues();
	}

	@Override
	protected ROIData computeBackgroundValues() {
		return background.computeValues();
	}

	@Override
	protected double getPhantomSurface() {
		return phantom.getSurface();
	}

	@Override
	protected double getBackgroundSurface() {
		return background.getSurface();
	}

	@Override
	protected ImagePoint getPhantomCenter() {
		return new ImagePoint(phantom.getParams().getCenterPoint().getParams().getImagePoint());
	}
}
