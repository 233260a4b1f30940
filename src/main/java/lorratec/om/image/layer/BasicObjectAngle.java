package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;

/**
 * An angle measure between two lines, shown with an arc and a label. When both lines start at the
 * same point (the vertex) it is the angle at that vertex; otherwise it is the angle between the
 * directions of the lines. The text shown depends on the text style of the params.
 */
public class BasicObjectAngle extends BasicObjectLabel {

	/** first and second lines; each is directed from its first to its second extremity */
	protected BasicObjectLine firstLine;
	protected BasicObjectLine secondLine;

	public BasicObjectAngle() {
		this(new BasicObjectLine(), new BasicObjectLine(), null);
	}

	public BasicObjectAngle(BasicObjectLine firstLine, BasicObjectLine secondLine, ComplexObject objectOverlay) {
		// The label starts at (0,0) with empty text. computeLabelPosition places it later and
		// fills in the value.
		super(new BasicObjectPoint(0, 0, objectOverlay), new String[] { "" }, objectOverlay);
		this.firstLine = firstLine;
		this.secondLine = secondLine;
	}

	/**
	 * The angle at the vertex between the lines to the first and to the second point.
	 */
	public BasicObjectAngle(BasicObjectPoint firstPoint, BasicObjectPoint vertex, BasicObjectPoint secondPoint, ComplexObject objectOverlay) {
		// Both lines start at the same vertex object. That makes hasVertex true by identity and
		// makes getExtremities return three points.
		this(new BasicObjectLine(vertex, firstPoint, objectOverlay), new BasicObjectLine(vertex, secondPoint, objectOverlay), objectOverlay);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectAngleParams();
	}

	public BasicObjectLine getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(BasicObjectLine firstLine) {
		this.firstLine = firstLine;
	}

	public BasicObjectLine getSecondLine() {
		return secondLine;
	}

	public void setSecondLine(BasicObjectLine secondLine) {
		this.secondLine = secondLine;
	}

	/**
	 * @return true when both lines start at the same point
	 */
	public boolean hasVertex() {
		// Identity is checked first. Separate points at approximately the same position also count
		// as a vertex.
		return firstLine.getFirstExtremity() == secondLine.getFirstExtremity()
				|| firstLine.getFirstExtremity().getParams().getImagePoint().equalsApprox(secondLine.getFirstExtremity().getParams().getImagePoint());
	}

	/**
	 * @return the direction of a line, from its first to its second extremity
	 */
	protected static ImagePoint direction(BasicObjectLine line) {
		return line.getSecondExtremity().getParams().getImagePoint().minus(line.getFirstExtremity().getParams().getImagePoint());
	}

	/**
	 * @return the angle between the directions of the lines, from 0 to 180 degrees, or NaN when a
	 *         line has no length
	 */
	public double measureAngle() {
		ImagePoint u = direction(firstLine);
		ImagePoint v = direction(secondLine);
		// A line of zero length has no direction. The NaN returned here shows as "-1" from
		// getLabelValue and as empty text from computeLabelText.
		if (u.getLength() < ImagePoint.EPSILON || v.getLength() < ImagePoint.EPSILON) {
			return Double.NaN;
		}
		double cos = u.innerProduct(v) / (u.getLength() * v.getLength());
		// Rounding can push the cosine slightly outside [-1, 1], where acos would return NaN, so
		// it is clamped first.
		return Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, cos))));
	}

	/**
	 * @return the value shown first in the label, for the text style of the params
	 */
	protected double getDisplayedAngle() {
		double angle = measureAngle();
		switch (getParams().getTextStyle()) {
		case ONLYCOMPLEMENTARY:
		case GONIOMETRYV1:
			// These styles show the supplement: 120 gives 60.
			return 180d - angle;
		case COBB:
		case COBB_NOCOMPLEMENTARY:
			// The Cobb styles show the acute angle whatever the line directions: 150 and 30 both
			// give 30.
			return Math.min(angle, 180d - angle);
		default:
			return angle;
		}
	}

	private static String format(double angle) {
		return String.valueOf(MathTools.limitDecimals(angle, 1));
	}

	/**
	 * @return the angle shown, in degrees with one decimal, or "-1" when it cannot be measured
	 */
	public String getLabelValue() {
		double angle = getDisplayedAngle();
		// "-1" stands for an angle that cannot be measured.
		return Double.isNaN(angle) ? "-1" : format(angle);
	}

	/**
	 * @return the lines of the label: the angle, and its supplement for the styles showing both
	 */
	public String[] computeLabelText() {
		double angle = getDisplayedAngle();
		if (Double.isNaN(angle)) {
			return new String[] { "" };
		}
		switch (getParams().getTextStyle()) {
		// Only these two styles add the supplement on a second line. For example COBB at a
		// measured 150 gives "30.0°" and "(150.0°)". COBB_NOCOMPLEMENTARY shows the first line
		// only.
		case WITHCOMPLEMENTARY:
		case COBB:
			return new String[] { format(angle) + "\u00B0", "(" + format(180d - angle) + "\u00B0)" };
		default:
			return new String[] { format(angle) + "\u00B0" };
		}
	}

	/**
	 * Refreshes the label text from the current positions of the lines.
	 */
	public void updateLabelText() {
		getParams().setLabelText(computeLabelText());
	}

	/**
	 * @return the radius of the arc, in image units: the arc radius factor times the length of
	 *         the shorter line
	 */
	public double computeArcRadius() {
		// The radius is in image units. The actor computes its own radius from screen lengths.
		return getParams().getArcRadiusFactor() * Math.min(direction(firstLine).getLength(), direction(secondLine).getLength());
	}

	/**
	 * Puts the label on the bisector of the angle, beyond the arc; for lines without a common
	 * vertex, between the middles of the two lines.
	 */
	public void computeLabelPosition() {
		ImagePoint position;
		if (hasVertex()) {
			ImagePoint vertex = firstLine.getFirstExtremity().getParams().getImagePoint();
			ImagePoint u = direction(firstLine);
			ImagePoint v = direction(secondLine);
			if (u.getLength() < ImagePoint.EPSILON || v.getLength() < ImagePoint.EPSILON) {
				// With a degenerate line the label keeps its old position and its text is not
				// refreshed.
				return;
			}
			// The sum of the unit directions lies on the bisector. At 180 degrees they cancel to
			// zero, hence the fallback below.
			ImagePoint bisector = u.getNormalized().plus(v.getNormalized());
			if (bisector.getLength() < ImagePoint.EPSILON) {
				// flat angle: perpendicular to the lines
				bisector = new ImagePoint(-u.getY(), u.getX());
			}
			double gap = ComplexObject.DEFAULT_GAP;
			if (getComplexObject() != null) {
				double[] gapFactors = getComplexObject().getGapFactors();
				// The larger of the two gap factors is used, so getGapFactors must return at least
				// two entries.
				gap = ComplexObject.DEFAULT_GAP * Math.max(gapFactors[0], gapFactors[1]);
			}
			// The label is placed past the arc by the gap, so it does not sit on the arc.
			position = vertex.plus(bisector.getNormalized().multiply(computeArcRadius() + gap));
		} else {
			position = firstLine.getImageLine().getMiddlePoint().plus(secondLine.getImageLine().getMiddlePoint()).divide(2d);
		}
		getParams().getLabelPosition().getParams().setImagePoint(position);
		// The text is refreshed after placing, so position and value match the same geometry.
		updateLabelText();
	}

	/**
	 * Fixes the extremities of the lines and places the label.
	 */
	public void finishAngle() {
		// The extremities are deduplicated, so a shared vertex is fixed once.
		for (BasicObjectPoint point : getExtremities()) {
			point.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		}
		computeLabelPosition();
	}

	/**
	 * @return the distinct extremities of both lines
	 */
	public List<BasicObjectPoint> getExtremities() {
		List<BasicObjectPoint> points = new ArrayList<BasicObjectPoint>();
		for (BasicObjectPoint point : new BasicObjectPoint[] { firstLine.getFirstExtremity(), firstLine.getSecondExtremity(),
				secondLine.getFirstExtremity(), secondLine.getSecondExtremity() }) {
			// Null extremities are skipped, and a point already listed, such as a shared vertex,
			// is added once.
			if (point != null && !points.contains(point)) {
				points.add(point);
			}
		}
		return points;
	}

	public void setDisplayLines(boolean displayLines) {
		getParams().setDisplayLines(displayLines);
	}

	public void setDisplayArc(boolean displayArc) {
		getParams().setDisplayArc(displayArc);
	}

	/**
	 * Enables or disables the extremities of the lines, so that they can or cannot be dragged.
	 */
	public void setExtremitiesEnabled(boolean extremitiesEnabled) {
		getParams().setExtremitiesEnabled(extremitiesEnabled);
		for (BasicObjectPoint point : getExtremities()) {
			point.setEnabled(extremitiesEnabled);
		}
	}

	@Override
	public List<ImagePoint> getReferenceImagePoints() {
		List<ImagePoint> points = super.getReferenceImagePoints();
		for (BasicObjectPoint point : getExtremities()) {
			points.add(point.getParams().getImagePoint());
		}
		return points;
	}

	@Override
	public List<Action> getActions() {
		return new ArrayList<Action>(getCommonActions());
	}

	@Override
	public BasicObjectAngleActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectAngleActor(this, imageSlice);
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		BasicObjectAngle copy;
		// This checks identity only, unlike hasVertex. Lines meeting at separate but coincident
		// points are copied as two independent lines.
		if (firstLine.getFirstExtremity() == secondLine.getFirstExtremity()) {
			// the copy shares its vertex too
			copy = new BasicObjectAngle((BasicObjectPoint) firstLine.getSecondExtremity().getObjectCopy(objectOverlay, null),
					(BasicObjectPoint) firstLine.getFirstExtremity().getObjectCopy(objectOverlay, null),
					(BasicObjectPoint) secondLine.getSecondExtremity().getObjectCopy(objectOverlay, null), objectOverlay);
		} else {
			copy = new BasicObjectAngle((BasicObjectLine) firstLine.getObjectCopy(objectOverlay, null),
					(BasicObjectLine) secondLine.getObjectCopy(objectOverlay, null), objectOverlay);
		}
		return copyLabel(copy, objectOverlay);
	}

	/**
	 * Copies the label position and rectangle of this angle into the copy.
	 */
	protected BasicObject copyLabel(BasicObjectAngle copy, ComplexObject objectOverlay) {
		// A new ImagePoint is created so the copy does not share the position object with this
		// angle.
		copy.getParams().getLabelPosition().getParams().setImagePoint(new ImagePoint(getParams().getLabelPosition().getParams().getImagePoint()));
		return copyValues(copy);
	}

	@Override
	public BasicObjectAngleParams getParams() {
		return (BasicObjectAngleParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored, which keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectAngleParams) {
			super.setParams(basicObjectParams);
		}
	}
}
