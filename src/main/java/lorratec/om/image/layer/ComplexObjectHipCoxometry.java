package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

/**
 * Three-click coxometry: femoral head centre, neck/shaft intersection, then a shaft point; every
 * construction object is derived from these.
 */
public class ComplexObjectHipCoxometry extends ComplexObject {

	private static int nbOfClicks = 3;
	
	/**
	 * Arc radius factor of the vce angle.
	 */
	private static double vceArcRadiusFactor = 0.50;
	
	/**
	 * Arc radius factor of the hte angle.
	 */
	private static double hteArcRadiusFactor = 0.60;

	// Constants for CE angle
	/**
	 * Percentage of the neck axis length giving the position
	 * of the T point on the x axis.
	 */
	private static double tPointXPercentageOfNeckAxis = 0.322;
	/**
	 * Percentage of the neck axis length giving the position
	 * of the T point on the y axis.
	 */
	private static double tPointYPercentageOfNeckAxis = 0.188;
	/**
	 * Percentage of the neck axis length giving the position
	 * of the E point on the x axis.
	 */
	private static double ePointXPercentageOfNeckAxis = 0.135;
	/**
	 * Percentage of the neck axis length giving the position
	 * of the E point on the y axis.
	 */
	private static double ePointYPercentageOfNeckAxis = 0.398;
	/**
	 * Percentage of the CE length used to define the
	 * graphical head radius.
	 */
	private static final double radiusPercentageOfCE = 0.9;

	// Lines of the ComplexObject
	private BasicObjectLine femoralAxis;
	private BasicObjectLine neckAxis;
	private BasicObjectLine verticalLine;
	private BasicObjectLine horizontalLine;

	// The Vertical and Horizontal Lines of the c/e angle
	private BasicObjectLine ceLine;
	private BasicObjectLine teLine;

	private BasicObjectPoint femoralHeadPoint;
	private BasicObjectPoint intersectionPoint;
	private BasicObjectPoint femoralPoint;

	private BasicObjectAngle vceAngle;
	private BasicObjectAngle hteAngle;
	private BasicObjectAngle ccprimdAngle;

	// Groups
	private MoveGroup verticalLineGroup = new MoveGroup(this);
	private MoveGroup horizontalLineGroup = new MoveGroup(this);
	private MoveGroup coxometryGroup = new MoveGroup(this);
	private MoveGroup neckAxisGroup = new MoveGroup(this);

	private BasicObjectCircle femoralHead;

	public ComplexObjectHipCoxometry() {}

	@Override
	protected ComplexObjectParams initialiseParams () {
		return new ComplexObjectHipCoxometryParams();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
		ImagePoint meImagePoint = toImagePoint(
				new ScreenPoint(me.getX(), me.getY()), this.currentImageSlice);

		// Still reached when currentImageSlice is null, since toImagePoint above runs before this
		// check.
		if (this.currentImageSlice != null && this != null) {

			// 1-st click
			if (nbClicks == 1) {

				this.femoralHeadPoint = new BasicObjectPoint(meImagePoint,
						this);
				femoralHeadPoint.getParams().setPainted(true);
				addBasicObject(this.femoralHeadPoint, true);

			} else // 2-nd click
			if (nbClicks == 2) {

				this.intersectionPoint = new BasicObjectPoint(meImagePoint, this);
				intersectionPoint.getParams().setPainted(true);
				addBasicObject(this.intersectionPoint, true);								

			} else
			// 3-rd click
			if (nbClicks == 3) {

				this.femoralPoint = new BasicObjectPoint(meImagePoint,
						this);
				femoralPoint.getParams().setPainted(true);				
				addBasicObject(this.femoralPoint, true);

				// Composition is built only after the third point exists, because every derived
				// object uses all three clicks.
				createComposition();
				setBasicObjectsActionsProducer();
				recordMeasure("Hip coxometry");

			}
		}
	}

	private void createComposition() {
		
		// Create the neck axis of the femur
		this.neckAxis = new BasicObjectLine(femoralHeadPoint, intersectionPoint, this);
		this.neckAxis.finishLine();
		addBasicObject(this.neckAxis, false);

		// Create femur shaft
		this.femoralAxis = new BasicObjectLine(intersectionPoint, femoralPoint,
				this);
		this.femoralAxis.finishLine();
		addBasicObject(this.femoralAxis, false);

		// Create CC' angle
		ccprimdAngle = new BasicObjectAngle(femoralHeadPoint, intersectionPoint, femoralPoint, this);
		// Set label style
		ccprimdAngle.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.USUAL);
		// Hide measuring lines
		ccprimdAngle.setDisplayLines(false);
		ccprimdAngle.setExtremitiesEnabled(true);
		addBasicObject(ccprimdAngle, false);
		

		// Create construction points
		// Note: T and E points lie on opposite sides of femoralHeadPoint
		int neckAxisLength = (int) femoralHeadPoint.getParams()
				.getImagePoint().computeDistanceTo(
						this.intersectionPoint.getParams().getImagePoint());

		// Compute coordinates of the t point
		ImagePoint tImagePoint = new ImagePoint(0.0, 0.0);
		// Offsets mirror in x by side: when the intersection point is at or right of the head
		// point, T gets the positive x offset and E the negative one, and the reverse otherwise.
		// The y offset is the same on both sides.
		if (this.intersectionPoint.getParams().getImagePoint().getX() >= femoralHeadPoint.getParams()
						.getImagePoint().getX()) {
			tImagePoint = BasicObjectActor.postProcessedMinus(
					femoralHeadPoint.getParams().getImagePoint(),
					new ImagePoint(tPointXPercentageOfNeckAxis * neckAxisLength,
							tPointYPercentageOfNeckAxis * neckAxisLength),
					currentImageSlice);

		} else {
			tImagePoint = BasicObjectActor.postProcessedMinus(
					femoralHeadPoint.getParams().getImagePoint(),
					new ImagePoint(-tPointXPercentageOfNeckAxis * neckAxisLength,
							tPointYPercentageOfNeckAxis * neckAxisLength),
					currentImageSlice);

		}
		BasicObjectPoint tPoint = new BasicObjectPoint(tImagePoint,
				this);
		addBasicObject(tPoint, true);

		// Compute coordinates of E point
		ImagePoint eImagePoint = new ImagePoint(0.0, 0.0);
		if (this.intersectionPoint.getParams().getImagePoint().getX() >= femoralHeadPoint.getParams()
						.getImagePoint().getX()) {
			eImagePoint = BasicObjectActor.postProcessedMinus(
					femoralHeadPoint.getParams().getImagePoint(),
					new ImagePoint(-ePointXPercentageOfNeckAxis * neckAxisLength,
							ePointYPercentageOfNeckAxis * neckAxisLength),
					currentImageSlice);

		} else {
			eImagePoint = BasicObjectActor.postProcessedMinus(
					femoralHeadPoint.getParams().getImagePoint(),
					new ImagePoint(ePointXPercentageOfNeckAxis * neckAxisLength,
							ePointYPercentageOfNeckAxis * neckAxisLength),
					currentImageSlice);

		}
		BasicObjectPoint ePoint = new BasicObjectPoint(eImagePoint,
				this);
		addBasicObject(ePoint, true);

		// Compute radius point
		double radius = femoralHeadPoint.getParams().getImagePoint()
				.computeDistanceTo(
						ePoint.getParams().getImagePoint())
				* radiusPercentageOfCE;
		// Radius point is placed straight left of the head centre, so the circle is defined by a
		// horizontal radius.
		BasicObjectPoint radiusPoint = new BasicObjectPoint((int) (femoralHeadPoint
				.getParams().getImagePoint().getX() - radius),
				(int) femoralHeadPoint.getParams().getImagePoint().getY(),
				this);
		addBasicObject(radiusPoint, true);

		// Create head circle
		femoralHead = new BasicObjectCircle(femoralHeadPoint, radiusPoint, this);
		femoralHead.finishCircle();
		addBasicObject(femoralHead, false,
				"normal/hide");

		// Create Vertical Line
		BasicObjectPoint verticalLineExtremity = new BasicObjectPoint(
				BasicObjectActor.postProcessedMinus(
						femoralHeadPoint.getParams().getImagePoint(), new ImagePoint(0.0,
								neckAxisLength), currentImageSlice), this);

		verticalLineExtremity.getParams().setDirection(BasicObjectPointParams.BasicObjectPointDirection.VERTICAL);
		addBasicObject(verticalLineExtremity, true);

		// Add elements to the vertical line move group
		verticalLineGroup.addMovedBasicObject(femoralHeadPoint);
		verticalLineGroup.addMovedBasicObject(femoralHead);
		verticalLineGroup.addIndependentBasicObject(verticalLineExtremity);
		verticalLineGroup.addIndependentBasicObject(radiusPoint);
				
		// Create vertical line
		this.verticalLine = new BasicObjectLine(this.femoralHeadPoint,
				verticalLineExtremity, this);
		this.verticalLine.finishLine();
		addBasicObject(this.verticalLine, false);
		
		// Create c/e line by setting line ratio to >1.
		this.ceLine = new BasicObjectLine(this.femoralHeadPoint, ePoint, this);
		// A length factor of 2.0 draws the c/e line beyond E, so it can cross the extended
		// vertical line.
		this.ceLine.getParams().setDisplayedLineLengthFactor(2.0);
		this.ceLine.finishLine();
		// The line itself is disabled; its end points remain enabled so the user edits it through
		// them.
		this.ceLine.setEnabled(false);

		femoralHeadPoint.setEnabled(true);
		ePoint.setEnabled(true);
		addBasicObject(this.ceLine, false);

		// Create the t/e line, disabled, with its points enabled
		this.teLine = new BasicObjectLine(tPoint, ePoint, this);
		teLine.getParams().setDisplayedLineLengthFactor(2.0);
		this.teLine.finishLine();
		this.teLine.setEnabled(false);

		tPoint.setEnabled(true);
		ePoint.setEnabled(true);
		addBasicObject(this.teLine, false);


		// Create the Horizontal Line to start at the T point and 
		// end to the left or right of the t point depending on whether the 
		// intersection point is to the left or right of the femoral head point. 
		BasicObjectPoint horizontalLineExtremity = new BasicObjectPoint(0, 0, this);
		// Same side test as for T and E: the horizontal extremity lies one neck-axis length from
		// T, on the intersection point's side.
		if (this.intersectionPoint.getParams().getImagePoint().getX() >= 
						femoralHeadPoint.getParams().getImagePoint().getX()) {
			horizontalLineExtremity.getParams().setImagePoint(BasicObjectActor.postProcessedMinus(
					tPoint.getParams().getImagePoint(), new ImagePoint(-neckAxisLength, 0.0),
					currentImageSlice));

		} else {
			horizontalLineExtremity.getParams().setImagePoint(BasicObjectActor.postProcessedMinus(
					tPoint.getParams().getImagePoint(), new ImagePoint(neckAxisLength, 0.0),
					currentImageSlice));
		}

		this.horizontalLine = new BasicObjectLine(tPoint, horizontalLineExtremity, this);
		horizontalLine.setDirection(BasicObjectLineParams.BasicObjectLineDirection.VERTICAL);
		horizontalLine.setInfiniteLine(true);
		this.horizontalLine.setEnabled(true);
		horizontalLine.finishLine();
		
		// Add object to its move group
		horizontalLineGroup.addMovedBasicObject(horizontalLineExtremity);
		horizontalLineGroup.addMovedBasicObject(tPoint);
		horizontalLineGroup.addIndependentBasicObject(this.horizontalLine);
		
		addBasicObject(this.horizontalLine, false);


		// Creation of vce Angle
		this.vceAngle = new BasicObjectAngle(verticalLineExtremity, femoralHeadPoint, ePoint, this);
		this.vceAngle.getParams().setArcRadiusFactor(vceArcRadiusFactor);
				
		// Place label to the middle of the acute angle formed by the 
		// intersection of the ce line and the extended vertical line
		LineSegment ceImageLine = new LineSegment(
				this.ceLine.getFirstExtremity().getParams().getImagePoint(),
				this.ceLine.getSecondExtremity().getParams().getImagePoint());
		LineSegment verticalImageLine = new LineSegment(
				this.verticalLine.getFirstExtremity().getParams().getImagePoint(),
				this.verticalLine.getSecondExtremity().getParams().getImagePoint());
		// vce label sits halfway between the vertical extremity and the point where the c/e line
		// meets the orthogonal through that extremity, so it falls inside the angle.
		ImagePoint vceLabelPosition = verticalLineExtremity.getParams().getImagePoint().plus((ImagePoint)(
			ceImageLine.getLine().computeIntersection(
					(verticalImageLine.getLine()).getOrthogonalLine(verticalLineExtremity.getParams().getImagePoint()))
				)).divide(2.0);


		// Set location of the vce label
		this.vceAngle.getParams().setLabelPosition(new BasicObjectPoint(
				(int) vceLabelPosition.getX(),
				(int) vceLabelPosition.getY(),
				this));

		// Hide the arc and measuring lines
		this.vceAngle.getParams().setDisplayArc(false);
		this.vceAngle.setDisplayLines(false);

		// Add in enabled extremity points
		this.vceAngle.setExtremitiesEnabled(true);
		addBasicObject(this.vceAngle, false);


		// Creation of hte Angle
		this.hteAngle = 
			new BasicObjectAngle(horizontalLineExtremity, tPoint, ePoint, this);
		this.hteAngle.getParams().setArcRadiusFactor(hteArcRadiusFactor);
				
		// Place label to the middle of the acute angle formed by the 
		// intersection of the te line and the extended horizontal line
		LineSegment teImageLine = new LineSegment(
				this.teLine.getFirstExtremity().getParams().getImagePoint(),
				this.teLine.getSecondExtremity().getParams().getImagePoint());
		LineSegment horizontalImageLine = new LineSegment(
				this.horizontalLine.getFirstExtremity().getParams().getImagePoint(),
				this.horizontalLine.getSecondExtremity().getParams().getImagePoint());
		// hte label is placed the same way, halfway between the horizontal extremity and the te
		// line's crossing with the orthogonal through it.
		ImagePoint hteLabelPosition = horizontalLineExtremity.getParams().getImagePoint().plus((ImagePoint)(
				teImageLine.getLine().computeIntersection(
						(horizontalImageLine.getLine()).getOrthogonalLine(horizontalLineExtremity.getParams().getImagePoint()))
					)).divide(2.0);
			
		// Set location of the hte label
		this.hteAngle.getParams().setLabelPosition(new BasicObjectPoint(
				(int) hteLabelPosition.getX(),
				(int) hteLabelPosition.getY(),
				this));

		// Hide the arc and measuring lines
		this.hteAngle.getParams().setDisplayArc(false);
		this.hteAngle.setDisplayLines(false);

		// Add in enabled extremity points
		this.hteAngle.setExtremitiesEnabled(true);
		addBasicObject(this.hteAngle, false);
		
		// Overwrite point shapes
		tPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);

		ePoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);

		horizontalLineExtremity.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);

		// Add the Object to the Coxometry MoveGroup
		coxometryGroup.addIndependentBasicObject(vceAngle);
		coxometryGroup.addIndependentBasicObject(hteAngle);
		coxometryGroup.addIndependentBasicObject(ccprimdAngle);
		coxometryGroup.addIndependentBasicObject(verticalLine);
		coxometryGroup.addIndependentBasicObject(horizontalLine);
		coxometryGroup.addIndependentBasicObject(horizontalLineExtremity);
		coxometryGroup.addIndependentBasicObject(tPoint);
		coxometryGroup.addIndependentBasicObject(ePoint);
		coxometryGroup.addIndependentBasicObject(femoralPoint);
		coxometryGroup.addIndependentBasicObject(femoralAxis);
		coxometryGroup.addIndependentBasicObject(radiusPoint);


		// If femur neckAxis is moved, also moved:
		neckAxisGroup.addMovedBasicObject(neckAxis);
		neckAxisGroup.addMovedBasicObject(verticalLine);

		// If femur neckAxis moved, don't move:
		neckAxisGroup.addIndependentBasicObject(femoralHeadPoint);
		neckAxisGroup.addIndependentBasicObject(intersectionPoint);
		neckAxisGroup.addIndependentBasicObject(radiusPoint);

}
	
	@Override
	protected void actionWhenMove(MouseEvent me) {}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}

	/**
	 * horizontalLineGroup is left uncleared here and is also absent from getMoveGroups.
	 */
	@Override
	protected void removeMoveGroups() {
		// Clear group components
		verticalLineGroup.clearAll();
		coxometryGroup.clearAll();
		neckAxisGroup.clearAll();
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {

		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(verticalLineGroup);
		groups.add(coxometryGroup);
		groups.add(neckAxisGroup);

		return groups;
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectHipCoxometry();
	}

    @Override
	public ComplexObjectHipCoxometryParams getParams() {
        return (ComplexObjectHipCoxometryParams) super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored, which keeps the cast in getParams valid.
		if (complexObjectParams instanceof ComplexObjectHipCoxometryParams)
			super.setParams(complexObjectParams);
	}

}
