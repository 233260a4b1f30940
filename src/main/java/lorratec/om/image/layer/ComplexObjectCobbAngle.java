/*
 * Builds a Cobb angle measure from four points: the first two define one line and the last two
 * define the other. Points arrive either from user clicks, handled by actionWhenClick while
 * actionWhenMove stretches the line being drawn, or all at once through createCobbAngle or
 * loadFromDataModel. Each path calls the four extremity setters in the same order, because
 * setFirstLineFirstExtremity creates the angle and both lines that the other three setters
 * dereference. The last setter finishes the geometry and fills the single move group. getDataModel
 * then copies the points, label, value and color back into the measure's data model.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.CobbAngleDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The angle between two segments<br>
 * To begin a measure, click on the starting point<br>
 * 
 * @see ComplexObject
 * 
 */
public class ComplexObjectCobbAngle extends ComplexObject {

	/**
	 * There are by default 4 clicks required. The first two define a line and the second two the other line of a Cobb angle
	 * 
	 * @see ComplexObject#getNbOfClicks()
	 */
	private static int nbOfClicks = 4;

	/**
	 * The only move group of this measure. It is filled when the fourth point is set and emptied
	 * by removeMoveGroups.
	 */
	private MoveGroup cobbGroup = new MoveGroup(this);
	
	/**
	 * Creates a Cobb angle
	 * 
	 * @see ComplexObject#ComplexObject()
	 */
	public ComplexObjectCobbAngle() {
			
	}
	
	/**
	 * Only stores the model and the slice. No geometry exists until loadFromDataModel is called.
	 */
	public ComplexObjectCobbAngle(CobbAngleDataModel measure, ImageSlice imageSlice) {
		this();
		dataModel =  measure;
		currentImageSlice = imageSlice;
	}

	@Override
	public void loadFromDataModel(){
		// Data model points are numbered 1 to 4 and are replayed through the setters in click
		// order. The label position computed by the last setter is then overwritten by the stored
		// one.
		setFirstLineFirstExtremity(toImagePoint(dataModel.getPointAt(1)));
		setFirstLineSecondExtremity(toImagePoint(dataModel.getPointAt(2)));
		setSecondLineFirstExtremity(toImagePoint(dataModel.getPointAt(3)));
		setSecondLineSecondExtremity(toImagePoint(dataModel.getPointAt(4)));

		getParams().getCobbAngle().getParams().getLabelPosition().getParams().setImagePoint(toImagePoint(dataModel.getLabelPosition()));
		
		// The color is stored as the "r,g,b" string that getDataModel writes.
		ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB());
		setColor(colorRGB.getColor());
	}
	
	@Override
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectCobbAngleParams();
	}
	
	@Override
	public void actionWhenClick(MouseEvent me) {
		
		if(currentImageSlice!=null){
			// nbClicks counts clicks including this one, so the first click gives 1 and places the
			// first point.
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()),currentImageSlice);
			if(nbClicks==1){
				setFirstLineFirstExtremity(meImagePoint);
			} else if(nbClicks==2){
				setFirstLineSecondExtremity(meImagePoint);
			} else if(nbClicks==3){
				setSecondLineFirstExtremity(meImagePoint);
				
			} else if(nbClicks==4){
				setSecondLineSecondExtremity(meImagePoint);
				// Only a recorded measure gets a data model. One is created on the fourth click if
				// none was supplied through the constructor.
				if(!notRecorded){
					if(dataModel == null){
						dataModel = new CobbAngleDataModel(false);
						initiateMeasureDataModel(dataModel);
					}
					measureCompleted(true);
				}
			}
		}
	}

	/**
	 * Replaces any existing angle with a new one whose two lines both start and end at the given
	 * point, so later setters and mouse moves have lines to update. Each line and each extremity
	 * is registered with addBasicObject.
	 */
	public void setFirstLineFirstExtremity(ImagePoint imagePoint){
		// Create an incomplete angle by a first extremity of the first line
		getParams().setCobbAngle(new BasicObjectCobbAngle(this));
		
		// Create the first line
		BasicObjectLine firstLine = new BasicObjectLine(imagePoint, this);
		getParams().getCobbAngle().setFirstLine(firstLine);
		addBasicObject(firstLine, true);
		
		// Add the extremities of the first line
		addBasicObject(firstLine.getFirstExtremity(), true);
		addBasicObject(firstLine.getSecondExtremity(), true);
		firstLine.setRenderingStrategy(renderingStrategies.get("normal/thin"));
		
		// Create the second line
		BasicObjectLine secondLine = new BasicObjectLine(imagePoint, this);
		// The second line is created now, collapsed onto the first point, and is repositioned by
		// setSecondLineFirstExtremity.
		getParams().getCobbAngle().setSecondLine(secondLine);
		addBasicObject(secondLine, true);
		
		// Add the extremities of the second line
		addBasicObject(secondLine.getFirstExtremity(), true);
		addBasicObject(secondLine.getSecondExtremity(), true);
		secondLine.setRenderingStrategy(renderingStrategies.get("normal/thin"));
	}

	public void setFirstLineSecondExtremity(ImagePoint imagePoint){
		(getParams().getCobbAngle().getFirstLine().getSecondExtremity().getParams()).setImagePoint(imagePoint);
	}
	
	/**
	 * Moves both ends of the second line to the point, so the line has zero length until a mouse
	 * move or the fourth point sets its second end.
	 */
	public void setSecondLineFirstExtremity(ImagePoint imagePoint){
		getParams().getCobbAngle().getSecondLine().getFirstExtremity().getParams().setImagePoint(imagePoint);
		(getParams().getCobbAngle().getSecondLine().getSecondExtremity().getParams()).setImagePoint(imagePoint);
		
	}
	public void setSecondLineSecondExtremity(ImagePoint imagePoint){
		BasicObjectCobbAngle cobbAngle = getParams().getCobbAngle();
		// Setting the last point completes the geometry. Both lines are finished, then the angle,
		// and only after that is the angle's label position computed from them.
		cobbAngle.getSecondLine().getSecondExtremity().getParams().setImagePoint(imagePoint);

		// Finish the lines
		cobbAngle.getFirstLine().finishLine();
		cobbAngle.getSecondLine().finishLine();
		
		// Now, the angle can be considered complete
		cobbAngle.finishCobb();
		cobbAngle.computeLabelPosition();
		// The angle itself is added only now, once it is complete.
		addBasicObject(cobbAngle, false);
		cobbAngle.setRenderingStrategy(renderingStrategies.get("thin/thin"));
	
		// Seven objects go into cobbGroup: each line, its two extremities and the angle.
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getFirstLine()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getFirstLine().getFirstExtremity()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getFirstLine().getSecondExtremity()));
		
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getSecondLine()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getSecondLine().getFirstExtremity()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle().getSecondLine().getSecondExtremity()));
		cobbGroup.addIndependentBasicObject((getParams().getCobbAngle()));
		
		setBasicObjectsActionsProducer();
	}
	
	/**
	 * Gives the same geometry as four clicks, but does not record the measure.
	 */
	public void createCobbAngle(ImagePoint firstLineFirstExtremity, ImagePoint firstLineSecondExtremity,ImagePoint secondLineFirstExtremity, ImagePoint secondLineSecondExtremity){
		setFirstLineFirstExtremity(firstLineFirstExtremity);
		setFirstLineSecondExtremity(firstLineSecondExtremity);
		setSecondLineFirstExtremity(secondLineFirstExtremity);
		setSecondLineSecondExtremity(secondLineSecondExtremity);
	}
	
	@Override
	public void actionWhenMove(MouseEvent me) {
		
		if(currentImageSlice!=null){
			ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()),currentImageSlice);
			// After the first click a move drags the first line's free end, and after the third
			// click it drags the second line's free end. Moves after the second click change
			// nothing.
			if(nbClicks==1){
				getParams().getCobbAngle().getFirstLine().getSecondExtremity().getParams().setImagePoint(meImagePoint);
			} else if(nbClicks==3){
				getParams().getCobbAngle().getSecondLine().getSecondExtremity().getParams().setImagePoint(meImagePoint);
			}
		}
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
		return new ComplexObjectCobbAngle();
	}	
	
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups =  new ArrayList<MoveGroup>();
		groups.add(cobbGroup);
		return groups;
	}
	
	@Override
	public ComplexObjectCobbAngleParams getParams()
	{
		return (ComplexObjectCobbAngleParams)super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Parameters of any other type are silently ignored, which keeps the cast in getParams
		// valid.
		if(complexObjectParams instanceof ComplexObjectCobbAngleParams) {
			super.setParams(complexObjectParams);
		}
	}

	@Override
	public MeasureDataModel getDataModel() {
		// Returns null until a data model exists and the angle has been created.
		if(dataModel!=null && getParams().getCobbAngle()!=null){
			
			// The model is updated only while the update flag is set, and the flag is cleared
			// afterwards, so later calls return the model unchanged. The caption and description
			// are read first and reused for the new value.
			if(measureisBeingUpdated){
				String caption = dataModel.getCaption(MeasureValueType.ANGLE_A1);
				String description = dataModel.getDescription(MeasureValueType.ANGLE_A1);
				
				dataModel.setLabelPosition(buildContextualPoint(getParams().getCobbAngle().getParams().getLabelPosition().getParams().getPoint()));
				dataModel.setUnit("\u00b0");
				dataModel.setPoint(buildContextualPoint(getParams().getCobbAngle().getFirstLine().getFirstExtremity().getParams().getPoint()), 1);
				dataModel.setPoint(buildContextualPoint(getParams().getCobbAngle().getFirstLine().getSecondExtremity().getParams().getPoint()), 2);
				dataModel.setPoint(buildContextualPoint(getParams().getCobbAngle().getSecondLine().getFirstExtremity().getParams().getPoint()), 3);
				dataModel.setPoint(buildContextualPoint(getParams().getCobbAngle().getSecondLine().getSecondExtremity().getParams().getPoint()), 4);
				
				try{
					// A label value of "-1" is not stored. Any exception from adding the value is
					// ignored, so the color is still written.
					if(!"-1".equals(getParams().getCobbAngle().getLabelValue()))
					dataModel.addValue(getParams().getCobbAngle().getLabelValue(), caption ,MeasureValueType.ANGLE_A1, description);
				}catch(Exception e){}
				dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
				
				measureisBeingUpdated = false;
			}
			return dataModel;
		} else {
			return null;
		}
	}
}
