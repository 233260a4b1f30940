/*
 * Divides the measured lengths of two distance objects and points its arrows at the distances'
 * label positions. Both values and anchors are read at each call, so the ratio follows any change
 * to either distance. A copy copies both distances into the target overlay, keeps the division
 * order and rebuilds arrows, label position and text with finishRatio before copyValues.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * Ratio of the lengths of two distances.
 */
public class BasicObjectRatioDistances extends BasicObjectRatio {

	private final BasicObjectDistance firstDistance;
	private final BasicObjectDistance secondDistance;

	public BasicObjectRatioDistances(BasicObjectDistance firstDistance, BasicObjectDistance secondDistance, ComplexObject objectOverlay) {
		super(objectOverlay);
		this.firstDistance = firstDistance;
		this.secondDistance = secondDistance;
	}

	@Override
	protected double getFirstValue() {
		return firstDistance.measureDistance();
	}

	@Override
	protected double getSecondValue() {
		return secondDistance.measureDistance();
	}

	@Override
	protected ImagePoint getFirstAnchor() {
		return firstDistance.getParams().getLabelPosition().getParams().getImagePoint();
	}

	@Override
	protected ImagePoint getSecondAnchor() {
		return secondDistance.getParams().getLabelPosition().getParams().getImagePoint();
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		BasicObjectRatioDistances copy = new BasicObjectRatioDistances((BasicObjectDistance) firstDistance.getObjectCopy(objectOverlay, currentImageSlice),
				(BasicObjectDistance) secondDistance.getObjectCopy(objectOverlay, currentImageSlice), objectOverlay);
		// The order is set before finishRatio, so the text it computes already uses it.
		copy.getParams().setOrder(getParams().getOrder());
		copy.finishRatio();
		return copyValues(copy);
	}
}
