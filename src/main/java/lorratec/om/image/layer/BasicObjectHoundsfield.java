package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/** Pointer value displaying the Houndsfield value at its point */
public class BasicObjectHoundsfield extends BasicObjectPointerValue {

	/** Creator
	 *
	 * @param anchorPoint the anchor point of the label
	 * @param objectOverlay the related objectOverlay
	 */
	public BasicObjectHoundsfield(BasicObjectPoint anchorPoint, ComplexObject objectOverlay) {
		super(anchorPoint, objectOverlay);
		// The value point is the anchor itself, so moving one point moves the other.
		valuePoint = anchorPoint;
	}

	/** Creator
	 *
	 * @param anchorPoint the anchor point of the label
	 * @param objectOverlay the related objectOverlay
	 */
	public BasicObjectHoundsfield(ImagePoint anchorPoint, ComplexObject objectOverlay) {
		this(new BasicObjectPoint(anchorPoint, objectOverlay), objectOverlay);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectPointerValueParams();
	}

	@Override
	public BasicObjectHoundsfieldActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectHoundsfieldActor(this, imageSlice);
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#getObjectCopy(lorratec.om.image.layer.ComplexObject, lorratec.om.image.ImageSlice)
	 */
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// Only a value point that has reached FIXED status is copied; otherwise null is returned
		// and the copy step yields no object.
		if (valuePoint.getParams().getStatus() != BasicObjectPointParams.BasicObjectPointStatus.FIXED) return null;
		BasicObjectHoundsfield copy = new BasicObjectHoundsfield(
			(BasicObjectPoint) valuePoint.getCopyAndAddToOverlay(objectOverlay)
			, objectOverlay);
		// The copy's value point doubles as its arrow tip, so the arrow keeps pointing at the
		// measured pixel.
		copy.setFirstArrowExtremity(copy.getValuePoint());
		copy.finishPointerValue();
		return copy;
	}
}
