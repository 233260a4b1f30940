package lorratec.om.image.layer;

import lorratec.om.image.enums.LineOrientation;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/** Basicobject point that can only be moved horizontally or vertically */
class BasicObjectHorizontalOrVerticalPoint extends BasicObjectPoint {

	/**
	 * @param imagePoint
	 * @param objectOverlay
	 */
	public BasicObjectHorizontalOrVerticalPoint(ImagePoint imagePoint, ComplexObject objectOverlay) {
		super(imagePoint, objectOverlay);
	}

	/** Move me
	 * When the move comes from a horizontal or vertical point, the displacement
	 * is restricted to the orientation of the related line.
	 * 
	 * @param event the original event
	 * @param displacement the requested displacement
	 * @param basicObjectSource the basic object from which move event come
	 */
	@Override
	public void moveMe(Event event, ImagePoint displacement, BasicObject basicObjectSource) {
		ImagePoint correctedDisplacement;
		// Only a drag relayed from another horizontal or vertical point is constrained; a direct
		// drag or one relayed from any other object passes through unchanged.
		if (basicObjectSource instanceof BasicObjectHorizontalOrVerticalPoint) {
			// This cast assumes such points are only ever owned by a
			// ComplexObjectHorizontalOrVerticalLine; any other owner throws ClassCastException
			// here.
			ComplexObjectHorizontalOrVerticalLine complexObject = (ComplexObjectHorizontalOrVerticalLine) getComplexObject();
			if (complexObject.getLineOrientation() == LineOrientation.VERTICAL) {
				// A vertical line keeps only the Y component, so a displacement of (3, 5) becomes
				// (0, 5); a horizontal one would become (3, 0).
				correctedDisplacement = new ImagePoint(0.0, displacement.getY());
			}
			else {
				correctedDisplacement = new ImagePoint(displacement.getX(), 0.0);
			}
		}
		else {
			correctedDisplacement = displacement;
		}
		super.moveMe(event, correctedDisplacement, basicObjectSource);
	}

}
