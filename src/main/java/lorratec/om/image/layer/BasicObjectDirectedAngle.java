package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * An oriented angle at a vertex, from a start line to an end line: positive counter-clockwise on
 * the image, negative clockwise, from -180 to 180 degrees.
 */
public class BasicObjectDirectedAngle extends BasicObjectAngle {

	/**
	 * @param startPoint end of the start line
	 * @param vertex common start of both lines
	 * @param endPoint end of the end line
	 * @param arcRadiusLengthRatio radius of the arc over the length of the shorter line
	 * @param displayLines whether the lines are drawn by the angle
	 */
	public BasicObjectDirectedAngle(BasicObjectPoint startPoint, BasicObjectPoint vertex, BasicObjectPoint endPoint,
			double arcRadiusLengthRatio, boolean displayLines, ComplexObject objectOverlay) {
		super(startPoint, vertex, endPoint, objectOverlay);
		// The arc radius is this ratio times the length of the shorter line.
		getParams().setArcRadiusFactor(arcRadiusLengthRatio);
		getParams().setDisplayLines(displayLines);
	}

	public BasicObjectLine getStartLine() {
		return getFirstLine();
	}

	public BasicObjectLine getEndLine() {
		return getSecondLine();
	}

	/**
	 * @return the oriented angle from the start line to the end line, NaN when a line has no
	 *         length; image y points down, so counter-clockwise on screen is positive
	 */
	public double measureDirectedAngle() {
		ImagePoint u = direction(firstLine);
		ImagePoint v = direction(secondLine);
		// A line shorter than EPSILON has no direction, so the angle is undefined.
		if (u.getLength() < ImagePoint.EPSILON || v.getLength() < ImagePoint.EPSILON) {
			return Double.NaN;
		}
		// This is the z component of u x v. Together with the dot product, atan2 gives the signed
		// angle in (-180, 180].
		double cross = u.getX() * v.getY() - u.getY() * v.getX();
		// The result is negated because image y points down. For example, u = (1, 0) and v = (0,
		// -1), which is up on screen, give cross -1 and dot 0. atan2 gives -90, so the result is
		// +90, counter-clockwise.
		return -Math.toDegrees(Math.atan2(cross, u.innerProduct(v)));
	}

	@Override
	protected double getDisplayedAngle() {
		return measureDirectedAngle();
	}

	@Override
	public String[] computeLabelText() {
		// An undefined angle shows an empty label rather than "NaN".
		return Double.isNaN(measureDirectedAngle()) ? new String[] { "" } : new String[] { getLabelValue() + "\u00B0" };
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The arguments must follow the constructor order. The start point is the far end of the
		// first line, the vertex is its first extremity, and the end point is the far end of the
		// second line.
		BasicObjectDirectedAngle copy = new BasicObjectDirectedAngle(
				(BasicObjectPoint) getFirstLine().getSecondExtremity().getObjectCopy(objectOverlay, null),
				(BasicObjectPoint) getFirstLine().getFirstExtremity().getObjectCopy(objectOverlay, null),
				(BasicObjectPoint) getSecondLine().getSecondExtremity().getObjectCopy(objectOverlay, null),
				getParams().getArcRadiusFactor(), getParams().isDisplayLines(), objectOverlay);
		return copyLabel(copy, objectOverlay);
	}
}
