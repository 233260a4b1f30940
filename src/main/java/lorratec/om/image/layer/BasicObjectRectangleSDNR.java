/*
 * Supplies two rectangles to the SDNR label. The phantom rectangle gives the signal values, its
 * surface and the arrow target, while the background rectangle gives the noise values and its
 * surface.
 */
package lorratec.om.image.layer;

import lorratec.util.geometry.ImagePoint;

/**
 * SDNR between two rectangular regions.
 */
public class BasicObjectRectangleSDNR extends BasicObjectSDNR {

	private final BasicObjectRectangle phantom;
	private final BasicObjectRectangle background;

	public BasicObjectRectangleSDNR(BasicObjectRectangle phantom, BasicObjectRectangle background, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.phantom = phantom;
		this.background = background;
	}

	@Override
	protected ROIData computePhantomValues() {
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
		// The arrow target is the centre of the phantom's image rectangle; for example, x 10 with
		// width 20 gives a centre x of 20.
		return new ImagePoint(phantom.getImageRectangle().getCenterX(), phantom.getImageRectangle().getCenterY());
	}
}
