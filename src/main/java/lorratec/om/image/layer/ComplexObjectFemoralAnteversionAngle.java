/*
 * Measures the angle between a line through two existing points and a given line: it builds a base
 * line from linked copies of the points, then a Cobb angle between that base line and the given
 * line. All building happens in the three-argument constructor; the mouse handlers are empty and
 * getNbOfClicks returns zero, so clicks never shape it. The move group holds the two original
 * points, the angle's second line and the angle itself, all as independent objects. It reports
 * itself as part of a multi-slice measure and asks for the study to be repainted.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class ComplexObjectFemoralAnteversionAngle extends ComplexObject {

	private static final long serialVersionUID = 1L;

	private static int nbOfClicks = 0;


	private BasicObjectLine baseLine;
	private BasicObjectCobbAngle cobbAngle;

	private MoveGroup femoralGroup = new MoveGroup(this);

	public ComplexObjectFemoralAnteversionAngle() {
	}

	public ComplexObjectFemoralAnteversionAngle(ComplexObjectPoint firstPoint, ComplexObjectPoint secondPoint, BasicObjectLine firstLine) {
        this();
        createComplexObjectFemoralAnteversionAngle(firstPoint, secondPoint, firstLine);
	}

    protected void createComplexObjectFemoralAnteversionAngle(ComplexObjectPoint firstPoint, ComplexObjectPoint secondPoint, BasicObjectLine firstLine){

        // The base line uses linked copies owned by this object and is finished before the angle
        // is built on it.
        baseLine = new BasicObjectLine((BasicObjectPoint) firstPoint.getParams().getBasicPoint().getLinkedObjectCopy(this), (BasicObjectPoint) secondPoint.getParams().getBasicPoint().getLinkedObjectCopy(this), this);
		baseLine.finishLine();
		addBasicObject(baseLine, true);
		addBasicObject(firstLine, false);

		cobbAngle = new BasicObjectCobbAngle(baseLine, firstLine, this);
		// The angle text uses the COBB_NOCOMPLEMENTARY style and the angle is finished before it
		// is added.
		cobbAngle.getParams().setTextStyle(BasicObjectAngleParams.AngleTextStyle.COBB_NOCOMPLEMENTARY);
		cobbAngle.finishCobb();
		addBasicObject(cobbAngle, false);

		setBasicObjectsActionsProducer();

		// The group takes the original points, not the linked copies inside the base line.
		femoralGroup.addIndependentBasicObject(firstPoint.getParams().getBasicPoint());
		femoralGroup.addIndependentBasicObject(secondPoint.getParams().getBasicPoint());
		femoralGroup.addIndependentBasicObject(cobbAngle.getSecondLine());
		femoralGroup.addIndependentBasicObject(cobbAngle);
	}

	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}

	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectFemoralAnteversionAngleParams();
	}

	@Override
	protected void actionWhenClick(MouseEvent me) {
	}

	@Override
	protected void actionWhenMove(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}

	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void removeMoveGroups() {
		femoralGroup.clearAll();
	}

	@Override
	protected int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	public boolean inMultiSliceMeasure() {
		return true;
	}

	@Override
	public boolean mustRepaintStudy() {
		return true;
	}

	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(femoralGroup);
		return groups;
	}

	@Override
	public ComplexObjectFemoralAnteversionAngleParams getParams() {
		return (ComplexObjectFemoralAnteversionAngleParams)super.getParams();
	}

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectFemoralAnteversionAngle();
	}
	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectFemoralAnteversionAngleParams)
			super.setParams(complexObjectParams);
	}
}
