/*
 * Builds a four-click hip luxation measurement on the current image slice: two clicks fix an
 * infinite base line, and each later click anchors a line perpendicular to it whose other end is
 * the click mirrored across the base line. actionWhenClick branches on nbClicks. While only one
 * click is in, actionWhenMove drags the base line's second end. After the fourth click, the three
 * move groups are filled and the measure is recorded. getMoveGroups hands those groups out and
 * removeMoveGroups empties them.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Line2D;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectHipCongenitalLuxation extends ComplexObject {

	/**
	 * Read by getNbOfClicks; it must match the four click branches in actionWhenClick.
	 */
	private static int nbOfClicks = 4;

	private BasicObjectLine baseLine;
	private BasicObjectPerpendicularLine firstPerpendicular;
	private BasicObjectPerpendicularLine secondPerpendicular;

	private BasicObjectPoint firstPerpendicularFirstExtremity;
	private BasicObjectPoint firstPerpendicularSecondExtremity;

	private BasicObjectPoint secondPerpendicularFirstExtremity;
	private BasicObjectPoint secondPerpendicularSecondExtremity;

	/**
	 * hipGroup holds the base line and its ends as independent objects only, while each
	 * perpendicular group marks its line as moved and its two ends as independent; all three stay
	 * empty until the fourth click.
	 */
	private MoveGroup hipGroup = new MoveGroup(this);
	private MoveGroup firstPerpendicularGroup = new MoveGroup(this);
	private MoveGroup secondPerpendicularGroup = new MoveGroup(this);

	@Override
	protected ComplexObjectParams initialiseParams() {
	    return new ComplexObjectHipCongenitalLuxationParams();
    }

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
        ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);

        if (currentImageSlice != null && this != null) {
			// 1-st click
            if (nbClicks == 1) {
                // The line starts from a single point, and until the second click actionWhenMove
                // keeps moving its second extremity to the cursor.
                baseLine = new BasicObjectLine(meImagePoint, this);
                baseLine.setInfiniteLine(true);
				addBasicObject(baseLine, false);
				addBasicObject(baseLine.getFirstExtremity(), true);
				addBasicObject(baseLine.getSecondExtremity(), true);
            }
            else if (nbClicks == 2) { // 2-nd click
				// Pins the second end at the click before finishLine, after which both ends are
				// drawn as circles.
				baseLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				baseLine.finishLine();
                baseLine.getFirstExtremity().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
                baseLine.getSecondExtremity().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
			}
            // 3-rd click
            else if (nbClicks == 3) {
                creationFirstPerpendicularLine(meImagePoint);
            }
            // 4-th click
            else if (nbClicks == 4) {
                creationSecondPerpendicularLine(meImagePoint);

            	// Called only once every object of the measurement has been added.
            	setBasicObjectsActionsProducer();
		        
            	hipGroup.addIndependentBasicObject(baseLine);
            	hipGroup.addIndependentBasicObject(baseLine.getFirstExtremity());
            	hipGroup.addIndependentBasicObject(baseLine.getSecondExtremity());
		        
            	firstPerpendicularGroup.addMovedBasicObject(firstPerpendicular);
            	firstPerpendicularGroup.addIndependentBasicObject(firstPerpendicularFirstExtremity);
            	firstPerpendicularGroup.addIndependentBasicObject(firstPerpendicularSecondExtremity);
		        
            	secondPerpendicularGroup.addMovedBasicObject(secondPerpendicular);
            	secondPerpendicularGroup.addIndependentBasicObject(secondPerpendicularFirstExtremity);
            	secondPerpendicularGroup.addIndependentBasicObject(secondPerpendicularSecondExtremity);

                recordMeasure("Hip congenital luxation");
            }
        }
    }
    
	private void creationFirstPerpendicularLine(ImagePoint meImagePoint) {

		firstPerpendicularFirstExtremity = new BasicObjectPoint(meImagePoint, this);
		addBasicObject(firstPerpendicularFirstExtremity, true);

		// The second end is the click mirrored across the base line, so the base line lies halfway
		// between both ends.
		ImagePoint firstPerpendicularSecondPoint = findSecondPoint(firstPerpendicularFirstExtremity, baseLine);

		firstPerpendicularSecondExtremity = new BasicObjectPoint(firstPerpendicularSecondPoint, this);
		addBasicObject(firstPerpendicularSecondExtremity, true);

		firstPerpendicular = new BasicObjectPerpendicularLine(baseLine, firstPerpendicularFirstExtremity, 
				firstPerpendicularSecondExtremity, this);
		firstPerpendicular.finishLine();
		firstPerpendicular.setInfiniteLine(true);
		addBasicObject(firstPerpendicular, false);

		// The mirrored end is disabled and left unpainted, so only the clicked end shows as a
		// point.
		firstPerpendicularSecondExtremity.setEnabled(false);
		firstPerpendicularSecondExtremity.getParams().setPainted(false);
	}
	
	private void creationSecondPerpendicularLine(ImagePoint meImagePoint) {

		secondPerpendicularFirstExtremity = new BasicObjectPoint(meImagePoint, this);
		addBasicObject(secondPerpendicularFirstExtremity, true);

		ImagePoint secondPerpendicularSecondPoint = findSecondPoint(secondPerpendicularFirstExtremity, baseLine);

		secondPerpendicularSecondExtremity = new BasicObjectPoint(secondPerpendicularSecondPoint, this);
		addBasicObject(secondPerpendicularSecondExtremity, true);
		
		secondPerpendicular = new BasicObjectPerpendicularLine(baseLine, secondPerpendicularFirstExtremity, 
				secondPerpendicularSecondExtremity, this);
		secondPerpendicular.finishLine();
		secondPerpendicular.setInfiniteLine(true);
		addBasicObject(secondPerpendicular, false);

		secondPerpendicularSecondExtremity.setEnabled(false);
		secondPerpendicularSecondExtremity.getParams().setPainted(false);
	}

	/**
	 * Example: base line y = 0 and click (3, 4) give nearest point (3, 0) and distance 4; the
	 * orthogonal line x = 3 yields (3, 4) and (3, -4), and the one not approximately equal to the
	 * click, (3, -4), is returned. Returns null when neither candidate matches the click or when
	 * another count of points comes back.
	 */
	private ImagePoint findSecondPoint(BasicObjectPoint firstPoint, BasicObjectLine baseLine) {
		ImagePoint nearestPointOfLine = firstPoint.getParams().getImagePoint()
				.computeNearestPoint(baseLine.getImageLine().getLine());
		double distance = nearestPointOfLine.computeDistanceTo(firstPoint.getParams().getImagePoint());

		Line2D orthogonalLine = baseLine.getImageLine().getLine().getOrthogonalLine(nearestPointOfLine);
		List<ImagePoint> pointsAtDistance = orthogonalLine.getPointsAt(nearestPointOfLine, distance);
		// A single result arises when the distance is zero, i.e. the click lies on the base line;
		// that point is the click itself and is returned as its own mirror.
		if (pointsAtDistance.size() == 1) {
			return pointsAtDistance.get(0);
		}
		else if (pointsAtDistance.size() == 2) {
			if (pointsAtDistance.get(0).equalsApprox(firstPoint.getParams().getImagePoint())) {
				return pointsAtDistance.get(1);
			}
			else if (pointsAtDistance.get(1).equalsApprox(firstPoint.getParams().getImagePoint())) {
				return pointsAtDistance.get(0);
			}
			return null;
		}
		return null;
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
        ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
        // Only the first click leaves a line under construction; moves at any other click count
        // change nothing.
        if (nbClicks == 1) {
            // update last coordinate when move
            baseLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
        }
    }

	@Override
	protected void removeMoveGroups() {
		hipGroup.clearAll();
		firstPerpendicularGroup.clearAll();
		secondPerpendicularGroup.clearAll();
    }

    @Override
	protected void actionWhenPressed(MouseEvent me) {}

    @Override
	protected void actionWhenDragged(MouseEvent me) {}

    @Override
	public List<Action> getActions() {
		return getCommonActions();
    }

    @Override
	public ComplexObject newComplexObject() {
		// Returns a fresh, unconfigured instance rather than a copy of this one.
		return new ComplexObjectHipCongenitalLuxation();
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {

		// A new list on each call, in the order base, first perpendicular, second perpendicular.
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(hipGroup);
		groups.add(firstPerpendicularGroup);
		groups.add(secondPerpendicularGroup);

		return groups;
    }

    @Override
    public ComplexObjectHipCongenitalLuxationParams getParams() {
        // The cast holds because initialiseParams creates this type and setParams accepts no
        // other.
        return (ComplexObjectHipCongenitalLuxationParams) super.getParams();
    }

    @Override
	public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are ignored and the current ones are kept.
        if (complexObjectParams instanceof ComplexObjectHipCongenitalLuxationParams)
        super.setParams(complexObjectParams);
    }

}
