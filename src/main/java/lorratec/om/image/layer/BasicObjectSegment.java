package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * Extend the BasicObjectLine in order to add a middle point, which either follows the extremities
 * or, once forced, is followed by them.
 */
public class BasicObjectSegment extends BasicObjectLine {

	private BasicObjectPoint middlePoint;

	public BasicObjectSegment(BasicObjectPoint firstExtremity, BasicObjectPoint secondExtremity, ComplexObject objectOverlay) {
		super(firstExtremity, secondExtremity, objectOverlay);
		// The middle starts at the midpoint. The extremities must exist, so this runs after super.
		middlePoint = new BasicObjectPoint(computeMiddle(), objectOverlay);
	}

	public BasicObjectSegment(ImagePoint point, ComplexObject objectOverlay) {
		super(point, objectOverlay);
		// As above, the middle is computed once super has made the extremities.
		middlePoint = new BasicObjectPoint(computeMiddle(), objectOverlay);
	}

	/** Midpoint of the extremities, e.g. (10,4) and (20,8) give (15,6). */
	private ImagePoint computeMiddle() {
		return getFirstExtremity().getParams().getImagePoint().plus(getSecondExtremity().getParams().getImagePoint()).divide(2.0);
	}

	@Override
	protected BasicObjectParams initialiseParams() {
		return new BasicObjectSegmentParams();
	}

	/**
	 * Force the middle point position of the segment: the actor then moves the extremities to
	 * keep it in the middle.
	 */
	public void setMiddlePoint(BasicObjectPoint middlePoint) {
		// The point replaces the computed one, and the flag tells the actor to move the
		// extremities around it.
		this.middlePoint = middlePoint;
		getParams().setAdjustedMiddlePoint(true);
	}

	public BasicObjectPoint getMiddlePoint() {
		return middlePoint;
	}

	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// the middle point ignores a second move for the same event, so a shared one moves once
		middlePoint.moveMe(e, displacement, basicObjectSource);
		super.moveMe(e, displacement, basicObjectSource);
	}

	@Override
	public BasicObjectSegmentActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectSegmentActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		BasicObjectSegment copy = new BasicObjectSegment(
				(BasicObjectPoint) getFirstExtremity().getObjectCopy(objectOverlay, null),
				(BasicObjectPoint) getSecondExtremity().getObjectCopy(objectOverlay, null), objectOverlay);
		// This overwrites the middle the constructor computed with a copy of this segment's
		// middle.
		copy.middlePoint = (BasicObjectPoint) middlePoint.getObjectCopy(objectOverlay, null);
		return copy;
	}

	@Override
	public BasicObject copyValues(BasicObject copyObject) {
		// No value is copied: the object is returned as is when it is a segment, null otherwise.
		return copyObject instanceof BasicObjectSegment ? copyObject : null;
	}

	@Override
	public BasicObjectSegmentParams getParams() {
		return (BasicObjectSegmentParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of another type are ignored, which keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectSegmentParams) {
			super.setParams(basicObjectParams);
		}
	}
}
