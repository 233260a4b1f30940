package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

/**
 * Complex object managing a Coxometry measure in false profile
 */
public class ComplexObjectCoxometryFalseProfile extends ComplexObject {

	/**
	 * The head circle radius is this fraction of the distance between the two clicked points: with
	 * points 100 apart the radius is 90.
	 */
	private static final double radiusPercentageOfCA = 0.9;
	private static int nbOfClicks = 2;
	/**
	 * Fraction passed to the VCA angle as its arc radius factor.
	 */
	private static double vcaArcRadiusFactor = 0.30;

	private BasicObjectLine verticalLine, caLine;
	private BasicObjectPoint femoralHeadPoint, aPoint;
	private BasicObjectAngle vcaAngle;
	private MoveGroup verticalLineGroup = new MoveGroup(this), coxometryGroup = new MoveGroup(this);
	private BasicObjectCircle femoralHead;

	/**
	 * Initialisation of parameters
	 */
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectCoxometryFalseProfileParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {

		ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

		// The slice test must come before use, but toImagePoint above is already called with the
		// slice, so a null slice reaches that call first.
		if (currentImageSlice != null && this != null) {
			// If it is the first click
			if (nbClicks == 1) {

				femoralHeadPoint = new BasicObjectPoint(meImagePoint, this);
				femoralHeadPoint.getParams().setPainted(true);
				addBasicObject(femoralHeadPoint, true);

			}

			// If it is the second click
			else if (nbClicks == 2) {
				// Creation of the composition
				aPoint = new BasicObjectPoint(meImagePoint, this);
				aPoint.getParams().setPainted(true);
				addBasicObject(aPoint, true);
				createComposition();
				setBasicObjectsActionsProducer();

				// Record the measure
				recordMeasure("Coxometry false-profile");
			}
		}
	}

	/**
	 * Creation of the composition representing the coxometry measure
	 */
	private void createComposition() {

		// AC is simply represented by a line
		caLine = new BasicObjectLine(femoralHeadPoint, aPoint, this);
		caLine.getParams().setDisplayedLineLengthFactor(1.5);
		caLine.finishLine();
		// ac line is only for display of angle, so it cannot be selected
		caLine.setEnabled(false);

		// The two clicked points stay selectable while the AC line is disabled.
		femoralHeadPoint.setEnabled(true);
		aPoint.setEnabled(true);

		addBasicObject(caLine, false);

		// Painting of the head

		// Creation of a circle to render the head
		// 1. We create the radius point.
		int caLineLength = (int) (femoralHeadPoint.getParams().getImagePoint().computeDistanceTo(aPoint.getParams().getImagePoint()) * caLine.getParams().getDisplayedLineLengthFactor());
		// Radius uses the raw point distance, while the vertical line length uses the distance
		// scaled by the displayed length factor of 1.5: with points 100 apart the radius is 90 and
		// the vertical line is 150 long.
		double radius = femoralHeadPoint.getParams().getImagePoint().computeDistanceTo(aPoint.getParams().getImagePoint()) * radiusPercentageOfCA;
		// The radius point sits horizontally left of the femoral head centre, so the circle passes
		// through it.
		BasicObjectPoint radiusPoint = new BasicObjectPoint((int) (femoralHeadPoint.getParams().getImagePoint().getX() - radius), (int) femoralHeadPoint.getParams().getImagePoint().getY(), this);
		addBasicObject(radiusPoint, true);

		// 2. We create the circle
		femoralHead = new BasicObjectCircle(femoralHeadPoint, radiusPoint, this);
		femoralHead.finishCircle();
		addBasicObject(femoralHead, false, "normal/hide");

		// Creation of the vertical line
		BasicObjectPoint verticalLineExtremity = new BasicObjectPoint(BasicObjectActor.postProcessedMinus(femoralHeadPoint.getParams().getImagePoint(), new ImagePoint(0.0, caLineLength), currentImageSlice), this);
		verticalLineExtremity.getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.VERTICAL);
		addBasicObject(verticalLineExtremity, true);

		// Moving the head point drags the circle with it, while the vertical extremity and the
		// radius point keep their own positions.
		verticalLineGroup.addMovedBasicObject(femoralHeadPoint);
		verticalLineGroup.addMovedBasicObject(femoralHead);
		verticalLineGroup.addIndependentBasicObject(verticalLineExtremity);
		verticalLineGroup.addIndependentBasicObject(radiusPoint);

		verticalLine = new BasicObjectLine(femoralHeadPoint, verticalLineExtremity, this);
		verticalLine.finishLine();
		addBasicObject(verticalLine, false);

		// Creation of the VCA angle
		vcaAngle = new BasicObjectAngle(verticalLineExtremity, femoralHeadPoint, aPoint, this);
		// Computation of the position of its label (midway between the vertical
		// line extremity and the intersection of AC with the line orthogonal to
		// the vertical line through that extremity)

		// Creation of the Segments
		LineSegment ceImageLine = new LineSegment<>(caLine.getFirstExtremity().getParams().getImagePoint(), caLine.getSecondExtremity().getParams().getImagePoint());
		LineSegment verticalImageLine = new LineSegment<>(verticalLine.getFirstExtremity().getParams().getImagePoint(), verticalLine.getSecondExtremity().getParams().getImagePoint());
		// The label sits midway between the vertical line extremity and the point where AC meets
		// the horizontal through that extremity; if AC is itself vertical the lines are parallel
		// and the intersection may not exist.
		ImagePoint vcaLabelPosition = ((verticalLineExtremity.getParams().getImagePoint().plus((ImagePoint) ceImageLine.getLine().computeIntersection(verticalImageLine.getLine().getOrthogonalLine(
				verticalLineExtremity.getParams().getImagePoint()))))).divide(2.0);
		// Coordinates are truncated to int when the label point is built.
		vcaAngle.getParams().setLabelPosition(new BasicObjectPoint((int) vcaLabelPosition.getX(), (int) vcaLabelPosition.getY(), this));
		vcaAngle.getParams().setDisplayArc(true);
		vcaAngle.getParams().setArcRadiusFactor(vcaArcRadiusFactor);
		vcaAngle.setDisplayLines(false);
		vcaAngle.setExtremitiesEnabled(true);
		addBasicObject(vcaAngle, false);

		// Modification of the point ca into a cross
		aPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CROSS);

		coxometryGroup.addIndependentBasicObject(vcaAngle);
		coxometryGroup.addIndependentBasicObject(verticalLine);
		coxometryGroup.addIndependentBasicObject(aPoint);

	}

	@Override
	protected void actionWhenMove(MouseEvent me) {

	}

	@Override
	protected void removeMoveGroups() {
		verticalLineGroup.clearAll();
		coxometryGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectCoxometryFalseProfile();
	}

	/**
	 * Returns a new list on each call, holding both groups in a fixed order.
	 */
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(verticalLineGroup);
		groups.add(coxometryGroup);
		return groups;
	}

	@Override
	public ComplexObjectCoxometryFalseProfileParams getParams() {
		return (ComplexObjectCoxometryFalseProfileParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Parameters of any other type are ignored and the current ones kept.
		if (complexObjectParams instanceof ComplexObjectCoxometryFalseProfileParams) {
			super.setParams(complexObjectParams);
		}
	}

}
