/*
 * Divides the surfaces reported by two surface providers and points its arrows at each provider's
 * default arrow position. Both values and anchors are read at each call, so the ratio follows the
 * measured shapes.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * Ratio of the surfaces of two measures.
 */
public class BasicObjectRatioSurfaces extends BasicObjectRatio {

	private final ISurfaceProvider firstSurface;
	private final ISurfaceProvider secondSurface;

	public BasicObjectRatioSurfaces(ISurfaceProvider firstSurface, ISurfaceProvider secondSurface, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.firstSurface = firstSurface;
		this.secondSurface = secondSurface;
	}

	@Override
	protected double getFirstValue() {
		// With the first-on-second order a second surface of 0 makes computeRatio give NaN, and
		// the label text then becomes empty.
		return firstSurface.getSurfaceMeasure();
	}

	@Override
	protected double getSecondValue() {
		return secondSurface.getSurfaceMeasure();
	}

	@Override
	protected ImagePoint getFirstAnchor() {
		return firstSurface.getSurfaceDefaultArrowPosition().getParams().getImagePoint();
	}

	@Override
	protected ImagePoint getSecondAnchor() {
		return secondSurface.getSurfaceDefaultArrowPosition().getParams().getImagePoint();
	}

	/**
	 * The measured surfaces belong to other objects, so a copy is not made.
	 */
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		return null;
	}
}
