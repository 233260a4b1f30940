/*
 * Base for complex objects that can gain an optional angle against a second line. The first
 * doDisplayOptionalAngleAction selects the one-line tool and sets isListening. The next completed
 * line received then becomes a child object, and a Cobb angle between getAngleFirstLine and that
 * line is built and grouped. Later calls toggle that line's visibility.
 */
package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;

public abstract class ComplexObjectWithOptionalAngle 
extends ComplexObject 
implements IComplexObjectCompleteLineListener {

	private ComplexObjectLine optionalAngleComplexLine = null;
	private BasicObjectCobbAngle optionalAngle = null;
	private boolean isListening = false;
	private MoveGroup optionalAngleGroup = new MoveGroup(this);  		//Group of object managed together.
	

	 
	public void doDisplayOptionalAngleAction(ImageSlice imageSlice){
		if (optionalAngleComplexLine == null){
			imageSlice.getImageSliceViewer().getMouseToolsManager().setActionSelected("ToolsOneLineLeft", true);
			isListening = true;
		}
		else {
			optionalAngleComplexLine.setVisible(!optionalAngleComplexLine.getObjectOverlayParams().isVisible());
		}
		repaintSlices ();
	}

 
	public abstract BasicObjectLine getAngleFirstLine();

	public abstract ComplexObjectAction getComplexObjectOptionalAngleAction();
	
	
	/**
	 * Ignored unless listening. Listening stops after the first line, so only one optional angle
	 * is created.
	 */
	@Override
	public void  toDoWhenCompleteLineEventReceived (ComplexObjectLine receivedLine){
		if (!isListening){
			return;
		}
		optionalAngleComplexLine = receivedLine;
		addComplexObject(optionalAngleComplexLine);
		optionalAngle = new BasicObjectCobbAngle(getAngleFirstLine(), optionalAngleComplexLine.getParams().getBasicLine(), optionalAngleComplexLine);
		optionalAngle.finishCobb();
		optionalAngleComplexLine.addBasicObject(optionalAngle,false);
		setBasicObjectsActionsProducer();
		optionalAngleGroup.addIndependentBasicObject(optionalAngle); 
		isListening = false;
		repaintSlices ();
	}
	
	
	/**
	 * The common actions come first, followed by the subclass's optional-angle action.
	 */
	@Override
	public List<Action> getActions (){
		List<Action> actions = new ArrayList<>();
		actions.addAll(getCommonActions());
		actions.add(getComplexObjectOptionalAngleAction());
		return actions;
	}
	
	
	
}
