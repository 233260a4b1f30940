/*
 * Builds a Cobb angle from two lines that already exist, possibly on different slices, so it needs
 * no clicks and ignores mouse events. The constructor that takes two lines creates the angle at
 * once, groups it with both lines for moving and records the measure. The no-argument constructor
 * leaves the measure empty.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * The Cobb angle between two existing lines, which may lie on different slices<br>
 * 
 * @see ComplexObject
 * 
 */
public class ComplexObjectCobbAngleBetweenSlices extends ComplexObject {

	/**
	 * No clicks are required: the angle is built from two existing lines
	 * 
	 * @see ComplexObject#getNbOfClicks()
	 */
	private static int nbOfClicks = 0;

	/**
	 * Holds the two lines and the angle, but not the line extremities.
	 */
	private MoveGroup cobbGroup = new MoveGroup(this);
	
	/**
	 * Creates a Cobb angle
	 * 
	 * @see ComplexObject#ComplexObject()
	 */
	public ComplexObjectCobbAngleBetweenSlices() {
			
	}
	
	public ComplexObjectCobbAngleBetweenSlices(BasicObjectLine firstLine, BasicObjectLine secondLine) {
		this();
		createCobbAngle(firstLine, secondLine);
	}
	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectCobbAngleBetweenSlicesParams();
	}
	
	protected void createCobbAngle(BasicObjectLine firstLine, BasicObjectLine secondLine){
		// The angle is finished straight away from the two given lines and then added. The second
		// line's complex object is passed to the angle constructor as its third argument.
		getParams().setCobbAngle(new BasicObjectCobbAngle(firstLine, secondLine, secondLine.getComplexObject()));
		getParams().getCobbAngle().finishCobb();
		addBasicObject(getParams().getCobbAngle(), false);
	
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getFirstLine()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getSecondLine()));
		
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle()));
		
		setBasicObjectsActionsProducer();
		
		// The measure is recorded as soon as it is built, since no click ever completes it.
		recordMeasure("Cobb angle between two lines");
	}
	
	@Override
	public void actionWhenClick(MouseEvent me) {
		
	}
	
	@Override
	public void actionWhenMove(MouseEvent me) {
	
	}
	
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.ComplexObject#getNbOfClicks()
	 */
	@Override
	public int getNbOfClicks() {
		return nbOfClicks;
	}
	
	@Override
	protected void removeMoveGroups() {
		cobbGroup.clearAll();
	}
	
	@Override
	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}
	
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.ComplexObject#getActions()
	 */
	@Override
	public List<Action> getActions() {
		return getCommonActions();
	}	

	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectCobbAngleBetweenSlices();
	}
	
	/**
	 * Reports itself as a multi-slice measure, and mustRepaintStudy asks for the whole study to be
	 * repainted, as its lines may lie on different slices.
	 */
	@Override
	public boolean inMultiSliceMeasure() {
		return true;
	}
	
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups =  new ArrayList<MoveGroup>();
		groups.add(cobbGroup);
		return groups;
	}
	
	@Override
	public boolean mustRepaintStudy() { return true; }
	
	@Override
	public ComplexObjectCobbAngleBetweenSlicesParams getParams()
	{
		return (ComplexObjectCobbAngleBetweenSlicesParams)super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Other parameter types are ignored, which keeps the cast in getParams valid.
		if(complexObjectParams instanceof ComplexObjectCobbAngleBetweenSlicesParams) {
			super.setParams(complexObjectParams);
		}
	}
}
