/*
 * A three-click leg goniometry measurement: the clicks place the femoral head, knee and ankle
 * points in image coordinates. After the third click it builds the full drawing: dashed femoral
 * and tibia axes with their lengths, a hidden femoral head circle, knee and ankle segments, and
 * the knee angle arc. It then installs the actions producer and records the measure. Five move
 * groups, filled during that build, list which basic objects move and which stay independent for
 * each part. removeMoveGroups and getMoveGroups cover the same five groups.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectGoniometryV1 
	extends ComplexObjectWithOptionalAngle 
	implements IComplexObjectCompleteLineListener {
	
	/**
	 * Static values shared by all instances: nbOfClicks ends creation at three clicks, and the
	 * rest are size ratios used in createComposition.
	 */
	private static int nbOfClicks = 3;
	private static double radiusPercentage = 0.05;
	private static double kneePercentage = 0.095;
	private static double anklePercentage = 0.08;
	private static double angleArcRadius = 0.15;
	
	private BasicObjectSegment kneeSegment;
	private BasicObjectSegment ankleSegment;
	
	private BasicObjectLine femoralAxis;
	private BasicObjectDistance femoralLength;
	private BasicObjectLine tibiaAxis;
	private BasicObjectDistance tibiaLength;
	
	private BasicObjectCircle femoralHead;	
	
	private BasicObjectPoint femoralHeadPoint;
	private BasicObjectPoint kneePoint;
	private BasicObjectPoint anklePoint;
	
	private BasicObjectAngle basicAngle;
	
	/**
	 * The groups are created empty with this object as owner and filled only by createComposition.
	 */
	private MoveGroup femoralGroup = new MoveGroup(this);
	private MoveGroup femoralHeadGroup = new MoveGroup(this);
	private MoveGroup kneeGroup = new MoveGroup(this);
	private MoveGroup tibiaGroup = new MoveGroup(this);
	private MoveGroup goniometryGroup = new MoveGroup(this);
	
	/**
	 * Constructs a ComplexObjectGoniometryV1
	 */
	public ComplexObjectGoniometryV1() {
		super();
	}
	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectGoniometryParamsV1();
	}
	
	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}
	
	@Override
	protected void actionWhenClick(MouseEvent me) {
		// Converts the mouse position to image coordinates on the current slice; the inherited
		// nbClicks counter then selects which landmark this click places.
		ImagePoint meImagePoint = this.toImagePoint(
				new ScreenPoint(me.getX(), me.getY()), 
				currentImageSlice);
		if (currentImageSlice != null && this != null) {
			if (nbClicks == 1) {
				// Coordinates are truncated to int, so 120.9 becomes 120.
				femoralHeadPoint = new BasicObjectPoint((int) meImagePoint.getX(), (int) meImagePoint.getY(), this);
				femoralHeadPoint.getParams().setPainted(true);
				this.addBasicObject(femoralHeadPoint, true);
			} else if (nbClicks == 2) {
				kneePoint = new BasicObjectPoint((int) meImagePoint.getX(), (int) meImagePoint.getY(), this);
				kneePoint.getParams().setPainted(true);
				this.addBasicObject(kneePoint, true);
			} else if (nbClicks == 3) {
				anklePoint = new BasicObjectPoint((int) meImagePoint.getX(), (int) meImagePoint.getY(), this);
				anklePoint.getParams().setPainted(true);
				this.addBasicObject(anklePoint, true);
				// The composition needs all three landmarks, so it is built only on the third
				// click.
				createComposition();
				this.setBasicObjectsActionsProducer();
				
				recordMeasure("GoniometryV1");
			}
		}
	}
	
	/**
	 * Builds every derived object from the three landmark points. The axes must exist first
	 * because the circle radius and the segment lengths are derived from their lengths.
	 */
	private void createComposition() {
		// compute and draw the femoral and tibia axes with their lengths.
		femoralAxis = new BasicObjectLine(femoralHeadPoint, kneePoint, this);
		femoralAxis.finishLine();
		this.addBasicObject(femoralAxis, false, "normal/thin_dashed");
		femoralLength = new BasicObjectDistance(femoralHeadPoint, kneePoint, this);
		femoralLength.finishDistance();
		this.addBasicObject(femoralLength, false);
		tibiaAxis = new BasicObjectLine(kneePoint, anklePoint, this);
		tibiaAxis.finishLine();
		this.addBasicObject(tibiaAxis, false, "normal/thin_dashed");
		tibiaLength = new BasicObjectDistance(kneePoint, anklePoint, this);
		tibiaLength.finishDistance();
		this.addBasicObject(tibiaLength, false);
		
		// create the femoral head circle (hidden).
		double radius = femoralAxis.getLineLength() * radiusPercentage;
		BasicObjectPoint radiusPoint = new BasicObjectPoint(
				(int) (femoralHeadPoint.getParams().getImagePoint().getX()-radius), 
				(int) (femoralHeadPoint.getParams().getImagePoint().getY()),
				this);
		this.addBasicObject(radiusPoint, true);
		// The circle is centred on the femoral axis's first extremity, which is the head point,
		// and passes through radiusPoint.
		femoralHead = new BasicObjectCircle(femoralAxis.getFirstExtremity(), radiusPoint, this);
		femoralHead.finishCircle();
		femoralHead.getParams().updateIntersectionPoint();
		this.addBasicObject(femoralHead, false, "normal/hide");
		
		// compute the knee segment, orthogonal to the femoral axis.
		double kneeSegmentLength = (femoralAxis.getLineLength() + tibiaAxis.getLineLength())
				* kneePercentage;
		// Example: a femur of 400 and a tibia of 360 give (760) * 0.095 = 72.2, so each extremity
		// sits 36.1 from the knee on the line orthogonal to the femoral axis through the knee.
		List<ImagePoint> kneeExtremities = femoralAxis.getImageLine().getLine().
			getOrthogonalLine(kneePoint.getParams().getImagePoint()).
			getPointsAt(kneePoint.getParams().getImagePoint(), kneeSegmentLength/2);
		// Indexes 0 and 1 assume getPointsAt returned both points on either side of the knee.
		BasicObjectPoint kneeFirstExtremity = new BasicObjectPoint(
				(int) kneeExtremities.get(0).getX(), 
				(int) kneeExtremities.get(0).getY(),
				this);
		BasicObjectPoint kneeSecondExtremity = new BasicObjectPoint(
				(int) kneeExtremities.get(1).getX(), 
				(int) kneeExtremities.get(1).getY(),
				this);
		
		// draw the knee segment.
		this.addBasicObject(kneeFirstExtremity, true);
		this.addBasicObject(kneeSecondExtremity, true);
		kneeSegment  = new BasicObjectSegment(kneeFirstExtremity, kneeSecondExtremity, this);
		// The knee click becomes the segment's middle point, with symmetric resizing set and the
		// middle part not painted.
		kneeSegment.setMiddlePoint(kneePoint);
		kneeSegment.getParams().setSymmetricResizing(true);
		kneeSegment.getParams().setPaintMiddleSegment(false);
		kneeSegment.finishLine();
		this.addBasicObject(kneeSegment, false);
		
		// compute the horizontal ankle segment.
		double ankleSegmentLength = tibiaAxis.getLineLength() * anklePercentage; 
		// Unlike the knee segment, this one is always horizontal. Example: a tibia of 360 gives
		// 28.8, so the extremities are the ankle minus (14.4, 0) and the ankle minus (-14.4, 0),
		// that is 14.4 to the left and to the right.
		BasicObjectPoint ankleFirstExtremity = new BasicObjectPoint(
				BasicObjectActor.postProcessedMinus(
						anklePoint.getParams().getImagePoint(),
						new ImagePoint(ankleSegmentLength/2, 0),
						currentImageSlice),
				this);
		BasicObjectPoint ankleSecondExtremity = new BasicObjectPoint(
				BasicObjectActor.postProcessedMinus(
						anklePoint.getParams().getImagePoint(),
						new ImagePoint(-ankleSegmentLength/2, 0),
						currentImageSlice),
				this);
		
		// draw the ankle segment.
		this.addBasicObject(ankleFirstExtremity, true);
		this.addBasicObject(ankleSecondExtremity, true);
		ankleSegment = new BasicObjectSegment(ankleFirstExtremity, ankleSecondExtremity, this);
		ankleSegment.setMiddlePoint(anklePoint);
		ankleSegment.getParams().setSymmetricResizing(true);
		ankleSegment.getParams().setPaintMiddleSegment(false);
		ankleSegment.finishLine();
		this.addBasicObject(ankleSegment, false);
		
		// create & draw the angle described by the 3 clicks.
		basicAngle = new BasicObjectAngle(
				femoralHeadPoint, kneePoint, anklePoint, this);
		// The arc radius factor is 0.15, set before the angle is added to the drawing.
		basicAngle.getParams().setArcRadiusFactor(angleArcRadius);
		basicAngle.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.GONIOMETRYV1);
		// The angle's own lines are hidden; its arms are already shown as the dashed axes.
		basicAngle.setDisplayLines(false);
		basicAngle.setExtremitiesEnabled(true);
		basicAngle.getParams().setDisplayArc(true);
		this.addBasicObject(basicAngle, false);

		// compute all dependences between BasicObjects for events management.
		femoralHeadGroup.addMovedBasicObject(femoralHeadPoint);
		// Each group splits objects into those moved together and those kept independent. The
		// tibia group lists every knee and ankle piece as independent.
		femoralHeadGroup.addMovedBasicObject(femoralHead);
		femoralHeadGroup.addIndependentBasicObject(radiusPoint);
		femoralGroup.addMovedBasicObject(femoralAxis);
		femoralGroup.addIndependentBasicObject(radiusPoint);
		femoralGroup.addIndependentBasicObject(kneeSegment);
		kneeGroup.addMovedBasicObject(kneePoint);
		kneeGroup.addIndependentBasicObject(kneeSegment);
		tibiaGroup.addMovedBasicObject(tibiaAxis);
		tibiaGroup.addIndependentBasicObject(kneeSegment);
		tibiaGroup.addIndependentBasicObject(kneePoint);
		tibiaGroup.addIndependentBasicObject(kneeFirstExtremity);
		tibiaGroup.addIndependentBasicObject(kneeSecondExtremity);
		tibiaGroup.addIndependentBasicObject(ankleSegment);
		tibiaGroup.addIndependentBasicObject(anklePoint);
		tibiaGroup.addIndependentBasicObject(ankleFirstExtremity);
		tibiaGroup.addIndependentBasicObject(ankleSecondExtremity);
		// This group holds only independent objects: the angle and both length labels.
		goniometryGroup.addIndependentBasicObject(basicAngle);
		goniometryGroup.addIndependentBasicObject(femoralLength);
		goniometryGroup.addIndependentBasicObject(tibiaLength);
	}
	
	@Override
	protected void actionWhenMove(MouseEvent me) {
	}
	
	@Override
	protected void removeMoveGroups() {
		// Must clear the same five groups that getMoveGroups returns.
		femoralHeadGroup.clearAll();
		femoralGroup.clearAll();
		kneeGroup.clearAll();
		tibiaGroup.clearAll();
		goniometryGroup.clearAll();
	}
	
	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}
	
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectGoniometryV1();
	}
	
	@Override
	public BasicObjectLine getAngleFirstLine() {
		// The femoral axis is the reference line for the optional valgus angle.
		return femoralAxis;
	}
	
	@Override
	public ComplexObjectAction getComplexObjectOptionalAngleAction() {
		// A new action is built on each call, using the slice current at that moment.
		return new ComplexObjectAction.ComplexObjectActionDisplayValgusAngle(
				this, this.currentImageSlice);
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		// A fresh list on each call, in the order femoral, femoral head, knee, tibia, goniometry.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(femoralGroup);
		groups.add(femoralHeadGroup);
		groups.add(kneeGroup);
		groups.add(tibiaGroup);
		groups.add(goniometryGroup);
		return groups;
	}

	@Override
	public ComplexObjectGoniometryParamsV1 getParams() {
		// The cast relies on initialiseParams and setParams only ever installing V1 params.
		return (ComplexObjectGoniometryParamsV1) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored and the current params stay in place.
		if (complexObjectParams instanceof ComplexObjectGoniometryParamsV1) {
			super.setParams(complexObjectParams);
		}
	}
}
