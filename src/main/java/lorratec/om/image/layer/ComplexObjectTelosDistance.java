package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.ScreenPoint;

/**
 * The complex object representing a distance measure.
 *  
 */
@SuppressWarnings("serial")
public class ComplexObjectTelosDistance extends ComplexObject {
	/** The number of clicks. */
	private static int nbOfClicks = 4;

	/** The base line. */
	private BasicObjectLine baseLine;
	/** The first perpendicular line. */
	private BasicObjectPerpendicularLine firstPerpendicular;
	/** The second perpendicular line. */
	private BasicObjectPerpendicularLine secondPerpendicular;
	/**The position of the first extremity of the first perpendicular line. */
	private BasicObjectPoint firstPerpendicularFirstExtremity;
	/**The position of the second extremity of the first perpendicular line. */
	private BasicObjectPoint firstPerpendicularSecondExtremity;
	/**The position of the first extremity of the second perpendicular line. */
	private BasicObjectPoint secondPerpendicularFirstExtremity;
	/**The position of the second extremity of the second perpendicular line. */
	private BasicObjectPoint secondPerpendicularSecondExtremity;
	/** The position of the distance arrow, between the two perpendicular lines. */
	private BasicObjectPoint arrowPosition;
	/** The distance which displays the distance between the two perpendicular lines. */
	private BasicObjectDistance distance;
	/** The move groups for the base line.*/
	private MoveGroup telosGroup = new MoveGroup(this);
	/** The move group for the first perpendicular line. */
	private MoveGroup firstPerpendicularGroup = new MoveGroup(this);
	/** The move group for the second perpendicular line. */
	private MoveGroup secondPerpendicularGroup = new MoveGroup(this);


	/**
	 * Creates the parameters of this complex object.
	 * @return new Telos distance parameters.
	 */
	protected ComplexObjectParams initialiseParams() {
		// Parameters of this type are the only ones that setParams accepts.
		return new ComplexObjectTelosDistanceParams();
	}

	/**
	 * The measure needs four clicks.
	 * @return 4
	 */
	protected int getNbOfClicks() {
		// Four clicks: the two ends of the base line, then one point for each perpendicular.
		return nbOfClicks;
	}
	/**
	 * {@inheritDoc}
	 */
	protected void actionWhenClick(MouseEvent me) {
		// Adds the corresponding basic object to the complex object
		ImagePoint im = toImagePoint(
				new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
		// The image point is computed before the slice is checked, so the conversion runs even
		// when the slice is null.
		if (currentImageSlice != null && this != null) {
			// The count is one-based; the first click creates both ends at the same point, and the
			// second end then follows the mouse until the next click.
			if (nbClicks == 1) {
				baseLine = new BasicObjectLine(im, this);
				addBasicObject(baseLine, true);
				addBasicObject(baseLine.getFirstExtremity(), true);
				addBasicObject(baseLine.getSecondExtremity(), true);
			} else if (nbClicks == 2) {
				// The second click fixes the end that actionWhenMove has been dragging.
				baseLine.getSecondExtremity().getParams().setImagePoint(im);
				baseLine.finishLine();
			}else if (nbClicks == 3){
				// The clicked point is one end of the perpendicular; the other end is its
				// projection onto the base line.
				this.firstPerpendicularFirstExtremity = new BasicObjectPoint(im, this);
				this.firstPerpendicularFirstExtremity.getParams().setPainted(true);
				this.addBasicObject(this.firstPerpendicularFirstExtremity, true);
				// Uses the base line as it stands now, so the projection matches the line fixed on
				// the second click.
				Line2D imageBaseLine = new Line2D<ImagePoint>(baseLine.getFirstExtremity().getParams().getImagePoint(),
						baseLine.getSecondExtremity().getParams().getImagePoint());
				this.firstPerpendicularSecondExtremity = new BasicObjectPoint(
						firstPerpendicularFirstExtremity.getParams().getImagePoint().computeNearestPoint(imageBaseLine), this);
				this.firstPerpendicularSecondExtremity.getParams().setPainted(true);
				this.addBasicObject(firstPerpendicularSecondExtremity, true);
				firstPerpendicular  = new BasicObjectPerpendicularLine(baseLine,
						firstPerpendicularFirstExtremity, firstPerpendicularSecondExtremity,this);
				firstPerpendicular.finishLine();
				this.addBasicObject(firstPerpendicular, true, "normal/thin_dashed");
				
			}else if(nbClicks == 4) {
				this.secondPerpendicularFirstExtremity = new BasicObjectPoint(im, this);
				this.secondPerpendicularFirstExtremity.getParams().setPainted(true);
				this.addBasicObject(this.secondPerpendicularFirstExtremity, true);
				Line2D imageBaseLine = new Line2D<ImagePoint>(baseLine.getFirstExtremity().getParams().getImagePoint(),
						baseLine.getSecondExtremity().getParams().getImagePoint());
				this.secondPerpendicularSecondExtremity = new BasicObjectPoint(
						secondPerpendicularFirstExtremity.getParams().getImagePoint().computeNearestPoint(imageBaseLine), this);
				this.secondPerpendicularSecondExtremity.getParams().setPainted(true);
				this.addBasicObject(secondPerpendicularSecondExtremity, true);
				secondPerpendicular = new BasicObjectPerpendicularLine(baseLine,
						secondPerpendicularFirstExtremity, secondPerpendicularSecondExtremity, this);
				secondPerpendicular.finishLine();
				this.addBasicObject(secondPerpendicular, true, "normal/thin_dashed");
				// Both perpendiculars meet the base line at the projected ends, so the two
				// intersections are the feet of the perpendiculars.
				Line2D imageFirstPerpendicular = new Line2D<ImagePoint> (
						this.firstPerpendicular.getFirstExtremity().getParams().getImagePoint(),
						firstPerpendicular.getSecondExtremity().getParams().getImagePoint());
				Line2D imageSecondPerpendicular = new Line2D<ImagePoint> (
						this.secondPerpendicular.getFirstExtremity().getParams().getImagePoint(),
						secondPerpendicular.getSecondExtremity().getParams().getImagePoint());
				ImagePoint firstIntersection = (ImagePoint) imageBaseLine.computeIntersection(imageFirstPerpendicular);
				ImagePoint secondIntersection = (ImagePoint) imageBaseLine.computeIntersection(imageSecondPerpendicular);
				this.distance = new BasicObjectDistance(firstPerpendicular, secondPerpendicular, this);
				// The arrow sits midway between the two feet; feet at (10,20) and (30,40) put it
				// at (20,30).
				this.arrowPosition = new BasicObjectPoint(firstIntersection.plus(secondIntersection).divide(2.0),this);
				this.addBasicObject(arrowPosition, true);
				distance.setArrowLineExtremity(arrowPosition);
				// The label starts offset from the midpoint by 50 right and 50 up in image
				// coordinates; with the midpoint (20,30) it is at (70,-20).
				distance.setDistanceLabelPosition(
						new BasicObjectPoint(
								(firstIntersection.plus(secondIntersection).divide(2.0)).
								plus(new ImagePoint(50.0,-50.0)),this));
				distance.finishDistance();
				this.addBasicObject(distance, false);
				this.setBasicObjectsActionsProducer();
				//Group definition for this part
				this.telosGroup.addIndependentBasicObject(distance);
				this.telosGroup.addIndependentBasicObject(arrowPosition);
				this.telosGroup.addIndependentBasicObject(baseLine);
				this.telosGroup.addIndependentBasicObject(baseLine.getFirstExtremity());
				this.telosGroup.addIndependentBasicObject(baseLine.getSecondExtremity());
				this.telosGroup.addMovedBasicObject(firstPerpendicularSecondExtremity);
				this.telosGroup.addMovedBasicObject(secondPerpendicularSecondExtremity);
				// Dragging one perpendicular also moves the base line, the other perpendicular and
				// the arrow through the move group.
				this.firstPerpendicularGroup.addMovedBasicObject(firstPerpendicular);
				this.firstPerpendicularGroup.addIndependentBasicObject(firstPerpendicularFirstExtremity);
				this.firstPerpendicularGroup.addIndependentBasicObject(firstPerpendicularSecondExtremity);
				this.firstPerpendicularGroup.addMovedBasicObject(baseLine);
				this.firstPerpendicularGroup.addMovedBasicObject(secondPerpendicular);
				this.firstPerpendicularGroup.addMovedBasicObject(arrowPosition);
				this.secondPerpendicularGroup.addMovedBasicObject(secondPerpendicular);
				this.secondPerpendicularGroup.addIndependentBasicObject(secondPerpendicularFirstExtremity);
				this.secondPerpendicularGroup.addIndependentBasicObject(secondPerpendicularSecondExtremity);
				this.secondPerpendicularGroup.addMovedBasicObject(baseLine);
				this.secondPerpendicularGroup.addMovedBasicObject(firstPerpendicular);
				//Launch visual actions
				finishDistance(distance);
				finishDistance(firstPerpendicular);
				finishDistance(secondPerpendicular);
				// The measure is recorded only once, when the fourth click completes it.
				recordMeasure("Telos distance");
		}
		}
		
	}
	/**
	 * {@inheritDoc}
	 */
	protected void actionWhenMove(MouseEvent me) {
		ImagePoint im = toImagePoint(
				new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
		if (nbClicks == 1) {
			// Only while the base line is being drawn; on later clicks moving the mouse changes
			// nothing.
			baseLine.getSecondExtremity().getParams().setImagePoint(im);
		}
	}

	/**
	 * Clears the move groups of the complex object.
	 */
	protected void removeMoveGroups() {
		// All three groups must be cleared, because each of them refers to the shared base line.
		telosGroup.clearAll();		
		firstPerpendicularGroup.clearAll();
		secondPerpendicularGroup.clearAll();
	}
	/**
	 * {@inheritDoc}
	 */
	protected void actionWhenPressed(MouseEvent me) {}
	/**
	 * {@inheritDoc}
	 */
	protected void actionWhenDragged(MouseEvent me) {}
	/**
	 * Gets the action that the complex object can handle.
	 * @return the list of actions that can be performed on the complex object
	 */
	public List<Action> getActions() {
		// Offers only the common actions; this measure adds none of its own.
		return getCommonActions();
	}
	/**
	 * Creates a new instance of a complex object (actually of the current
	 * subclass of the complex object).
	 * @return a new instance of the current class of the complex object
	 */
	public ComplexObject newComplexObject() {
		return new ComplexObjectTelosDistance();
	}
	/**
	 * Gives the data of the move groups that belongs to the complex object.
	 * @return the list of move groups composed of the complex object move groups
	 */
	protected List <MoveGroup> getMoveGroups() {
		List <MoveGroup> groups = new ArrayList <MoveGroup>();
		groups.add(this.telosGroup);
		groups.add(this.firstPerpendicularGroup);
		groups.add(this.secondPerpendicularGroup);
		return groups;
	}

	/**
	 * Gets the parameters of the concerned complex object. Here, the class has
	 * no other parameters than the ones of the parent class.
	 * @return the parameters of the complex object
	 * @see lorratec.om.image.layer.ComplexObject#getParams()
	 */
	public ComplexObjectTelosDistanceParams getParams() {
		return (ComplexObjectTelosDistanceParams) super.getParams();
	}
	/**
	 * Sets the parameters of the complex object
	 * @param complexObjectParams   the new parameters
	 */
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Parameters of any other type are ignored without an error.
		if (complexObjectParams instanceof ComplexObjectTelosDistanceParams) {
			super.setParams(complexObjectParams);
		}
	}
	
	/**
	 * Assumes all four clicks are done; before that the perpendiculars and the arrow are null.
	 */
	@Override
	public void updateElements() {
		// The first perpendicular has to be in its correct position in order to be able to draw the distance
				Line2D baseLineForFirst = new Line2D<ImagePoint> (baseLine.getFirstExtremity().getParams().getImagePoint(),
	                    baseLine.getSecondExtremity().getParams().getImagePoint());

				// Moves the projected end instead of replacing it, so objects
				// holding the point stay up to date.
				firstPerpendicularSecondExtremity.getParams().setImagePoint(
	                firstPerpendicularFirstExtremity.getParams().getImagePoint()
	                    .computeNearestPoint(baseLineForFirst));
				firstPerpendicular.setSecondExtremity( firstPerpendicularSecondExtremity );
				firstPerpendicular.finishLine();
				
				Line2D imageBaseLine = new Line2D<ImagePoint>(baseLine.getFirstExtremity().getParams().getImagePoint(),
						baseLine.getSecondExtremity().getParams().getImagePoint());
				this.secondPerpendicularSecondExtremity.getParams().setImagePoint(
						secondPerpendicularFirstExtremity.getParams().getImagePoint()
						.computeNearestPoint(imageBaseLine));
				this.secondPerpendicular.setSecondExtremity(secondPerpendicularSecondExtremity);
				this.secondPerpendicular.finishLine();
				Line2D imageFirstPerpendicular = new Line2D<ImagePoint> (
						this.firstPerpendicular.getFirstExtremity().getParams().getImagePoint(),
						firstPerpendicular.getSecondExtremity().getParams().getImagePoint());
				Line2D imageSecondPerpendicular = new Line2D<ImagePoint> (
						this.secondPerpendicular.getFirstExtremity().getParams().getImagePoint(),
						secondPerpendicular.getSecondExtremity().getParams().getImagePoint());
				ImagePoint firstIntersection = (ImagePoint) imageBaseLine.computeIntersection(imageFirstPerpendicular);
				ImagePoint secondIntersection = (ImagePoint) imageBaseLine.computeIntersection(imageSecondPerpendicular);
				// The arrow point itself is moved, so the group references to it stay valid.
				arrowPosition.setImagePoint(firstIntersection.plus(secondIntersection).divide(2.0));
				
	}

}
