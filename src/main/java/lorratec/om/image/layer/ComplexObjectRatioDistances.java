/*
 * Draws two lines with four clicks and shows the ratio of their lengths. Click 1 creates both
 * lines at the same point plus the first distance. Mouse moves then stretch the first line until
 * click 2 fixes its end. Click 3 moves the second line's start, moves stretch it, and click 4
 * finishes both distances, builds the ratio, fills two move groups and records the measure. The
 * lines, distances and ratio are fields shared between the click and move handlers, so the clicks
 * must come in order.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectRatioDistances extends ComplexObject {

	/**
	 * ComplexObjectRatioDistances needs 4 clicks to be drawn : 2 (clicks per line) x 2 (lines per ratio)
	 */
	private static int nbOfClicks = 4;

	private BasicObjectLine firstLine = null;

	private BasicObjectLine secondLine = null;

	/**
	 * Protected so the existing-distances subclass can fill these from distances the user picks.
	 */
	protected BasicObjectDistance firstDistance = null;

	protected BasicObjectDistance secondDistance = null;

	protected BasicObjectRatioDistances ratioDistances = null;

	/**
	 * Each group moves its line as a whole, while the distance and the line ends stay independent;
	 * the second group also carries the ratio.
	 */
	private MoveGroup firstDistanceGroup = new MoveGroup(this);

	private MoveGroup secondDistanceGroup = new MoveGroup(this);

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectRatioDistancesParams();
	}

	@Override
	public void actionWhenClick(MouseEvent me) {
		if ((currentImageSlice != null) && (this != null)) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			if (nbClicks == 1) {
				// Both lines start with zero length at the first point; the later clicks move
				// their ends.
				firstLine = new BasicObjectLine(meImagePoint, this);
				addBasicObject(firstLine, false);
				addBasicObject(firstLine.getFirstExtremity(), true);
				addBasicObject(firstLine.getSecondExtremity(), true);
				secondLine = new BasicObjectLine(meImagePoint, this);
				addBasicObject(secondLine, false);
				addBasicObject(secondLine.getFirstExtremity(), true);
				addBasicObject(secondLine.getSecondExtremity(), true);
				firstDistance = new BasicObjectDistance(firstLine, this);
				addBasicObject(firstDistance, true);
			} else if (nbClicks == 2) {
				// Click 2 fixes the end of the first line that mouse moves were stretching.
				firstLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				firstDistance.adaptLabelPosition();
			} else if (nbClicks == 3) {
				// Both ends jump to the third point, so the second line restarts at zero length
				// there.
				secondLine.getFirstExtremity().getParams().setImagePoint(meImagePoint);
				secondLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				secondDistance = new BasicObjectDistance(secondLine, this);
				addBasicObject(secondDistance, true);
			} else if (nbClicks == 4) {
				// Finishing waits until click 4, so both lines are complete together.
				firstLine.finishLine();
				firstDistance.finishDistance();
				secondLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				secondLine.finishLine();
				secondDistance.adaptLabelPosition();
				secondDistance.finishDistance();
				// The ratio needs both finished distances, so it is built last.
				ratioDistances = new BasicObjectRatioDistances(firstDistance, secondDistance, this);
				ratioDistances.finishRatio();
				addBasicObject(ratioDistances, false);
				firstDistanceGroup.addMovedBasicObject(firstLine);
				firstDistanceGroup.addIndependentBasicObject(firstDistance);
				firstDistanceGroup.addIndependentBasicObject(firstLine.getFirstExtremity());
				firstDistanceGroup.addIndependentBasicObject(firstLine.getSecondExtremity());
				secondDistanceGroup.addMovedBasicObject(secondLine);
				secondDistanceGroup.addIndependentBasicObject(secondLine.getFirstExtremity());
				secondDistanceGroup.addIndependentBasicObject(secondLine.getSecondExtremity());
				secondDistanceGroup.addIndependentBasicObject(secondDistance);
				// Placing the ratio in the second group lets it follow that group's changes.
				secondDistanceGroup.addIndependentBasicObject(ratioDistances);
				setBasicObjectsActionsProducer();
				recordMeasure("Ratio between two distances");
			}
		}
	}

	@Override
	public void actionWhenMove(MouseEvent me) {
		if ((currentImageSlice != null) && (this != null)) {
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
			// Between clicks 1 and 2 the first line's end follows the mouse; between clicks 3 and
			// 4 the second one does.
			if (nbClicks == 1) {
				firstLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				firstDistance.adaptLabelPosition();
			} else if (nbClicks == 3) {
				secondLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);
				secondDistance.adaptLabelPosition();
			}
		}
	}

	/**
	 * Returns the nbOfClicks attribute
	 *
	 * @return Returns the nbOfClicks.
	 */
	@Override
	public int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
		firstDistanceGroup.clearAll();
		secondDistanceGroup.clearAll();
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {

	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {

	}

	@Override
	public List<Action> getActions() {
		final List<Action> actions = getCommonActions();
		// Adds one action to the common list, so getCommonActions must return a list that accepts
		// additions.
		actions.add(new ComplexObjectAction.ComplexObjectActionRatioDistancesInvertOrder(this));
		return actions;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#newComplexObject()
	 */
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectRatioDistances();
	}

	public BasicObjectRatioDistances getRatioDistances() {
		return ratioDistances;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#getMoveGroups()
	 */
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<>();
		groups.add(firstDistanceGroup);
		groups.add(secondDistanceGroup);
		return groups;
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#getParams()
	 */
	@Override
	public ComplexObjectRatioDistancesParams getParams() {
		return (ComplexObjectRatioDistancesParams) super.getParams();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#setParams(lorratec.om.image.layer.ComplexObjectParams)
	 */
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Params of any other type are ignored and the current params stay.
		if (complexObjectParams instanceof ComplexObjectRatioDistancesParams) {
			super.setParams(complexObjectParams);
		}
	}

}
