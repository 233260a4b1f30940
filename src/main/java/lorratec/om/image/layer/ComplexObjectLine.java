/*
 * Two-point line measure: the first click starts a line at the clicked point, mouse moves drag its
 * second extremity, and the second click fixes it, fills the move group and records a
 * LineDataModel. setPoints and loadFromDataModel build the same parts directly from two image
 * points or a stored record. Subclasses change the parts through the overridable initialiseParams,
 * createBasicObjectLine and computeImagePoint.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.LineDataModel;
import com.lorratec.core.measure.model.MeasureDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The ComplexObjectLine is a simple line between 2 points. The line is infinite
 * or not depending settings.
 * <p>It is composed of :
 * <p>- 1 BasicObjectLine
 * <p>- 2 BasicObjectPoint
 * <p> The line is created in 2 steps. First step is to click once. The point
 * clicked is considered as the first extremity of the line. Then you move the
 * mouse and click again to determine the second extremity of the line.
 */
public class ComplexObjectLine extends ComplexObject{

	/*************************************************************************************************************/
	/**
	 * Declarations
	 */

	private static int nbOfClicks = 2 ;

	/**
	 * Single move group: once the line is finished, the line is added as the moved object and its
	 * two extremities as independent objects.
	 */
	private MoveGroup lineGroup = new MoveGroup(this) ;

	/*************************************************************************************************************/
	/**
	 * Logic
	 */

	public ComplexObjectLine() {
		// Defaults to a finite line.
		this(false) ;
	}
	
	public ComplexObjectLine(boolean infiniteLine, boolean notRecorded){
		this(infiniteLine) ;
		this.notRecorded = notRecorded ;
	}
	
	public ComplexObjectLine(boolean infiniteLine) {
		super() ;
		// initialiseParams is overridable, so a subclass gets its own parameter type here. Calling
		// super.setParams skips the type check in this class's setParams and in any subclass
		// override.
		super.setParams(initialiseParams()) ;
		getParams().setInfiniteLine(infiniteLine);
	}
	
	public ComplexObjectLine(LineDataModel lineDataModel, ImageSlice imageSlice){
		this() ;
		dataModel = lineDataModel ;
		currentImageSlice = imageSlice ;
	}
	
	public void loadFromDataModel() {
		LineDataModel lineDataModel = (LineDataModel) dataModel;

		// The infinite flag is copied into the params before setPoints builds the line. It is then
		// pushed onto the new basic line, because setPoints does not set it.
		this.getParams().setInfiniteLine(lineDataModel.isInfiniteLine());

		// Point 1 becomes the first extremity and point 2 the second, the same order getDataModel
		// writes.
		setPoints(toImagePoint(lineDataModel.getPointAt(1)), toImagePoint(lineDataModel.getPointAt(2)));

		getParams().getBasicLine().setInfiniteLine(getParams().isInfiniteLine());

		ColorRGB colorRGB = new ColorRGB(lineDataModel.getColorRGB());
		setColor(colorRGB.getColor());
		
		// Loading ends with the same completion event as the second click.
		getEventProducer().fireEvent(new ComplexObjectEvent.ComplexObjectEventComplete(this));
	}
	
	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectLineParams() ;
	}

	/**
	 * Builds a finished line in one step. The line is added before its extremities, finishLine
	 * runs once both points are in place, and the move group and action producers are set last.
	 */
	public void setPoints(ImagePoint p1, ImagePoint p2) {
		BasicObjectPoint first = new BasicObjectPoint(p1, this) ;
		BasicObjectPoint second = new BasicObjectPoint(p2, this) ;
		getParams().setBasicLine(createBasicObjectLine(first, second));
		addBasicObject(getParams().getBasicLine(), false) ;
		addBasicObject(first, true) ;
		addBasicObject(second, true) ;
		getParams().getBasicLine().finishLine() ;
		lineGroup.addMovedBasicObject(getParams().getBasicLine()) ;
		lineGroup.addIndependentBasicObject(first) ;
		lineGroup.addIndependentBasicObject(second) ;
		setBasicObjectsActionsProducer();
	}
	
	BasicObjectLine createBasicObjectLine(BasicObjectPoint basicObjectPoint1, BasicObjectPoint basicObjectPoint2){
		return new BasicObjectLine(basicObjectPoint1, basicObjectPoint2, this);
	}
	
	protected int getNbOfClicks() {
		return nbOfClicks ;
	}

	protected void actionWhenClick(MouseEvent me) {

		if (currentImageSlice != null){
			if (nbClicks == 1) {
				// First click: adds the line and both its extremities; the position comes from
				// computeImagePoint, which a subclass may constrain.
				getParams().setBasicLine(createBasicObjectLine(computeImagePoint(me)));
				getParams().getBasicLine().setInfiniteLine(getParams().isInfiniteLine());
				addBasicObject(getParams().getBasicLine(), false) ;
				addBasicObject(getParams().getBasicLine().getFirstExtremity(), true) ;
				addBasicObject(getParams().getBasicLine().getSecondExtremity(), true) ;
			} else if (nbClicks == 2) {
				// Second click: the second extremity takes its final position before finishLine,
				// then the move group is filled.
				getParams().getBasicLine().getSecondExtremity().getParams().setImagePoint(computeImagePoint(me)) ;
				getParams().getBasicLine().finishLine() ;
				lineGroup.addMovedBasicObject(getParams().getBasicLine()) ;
				lineGroup.addIndependentBasicObject(getParams().getBasicLine().getFirstExtremity()) ;
				lineGroup.addIndependentBasicObject(getParams().getBasicLine().getSecondExtremity()) ;
				setBasicObjectsActionsProducer() ;
				
				// The completion event fires even when notRecorded is set; only the data model
				// step depends on that flag.
				getEventProducer().fireEvent(new ComplexObjectEvent.ComplexObjectEventComplete(this));
				if (!notRecorded){
					if (dataModel == null){
						// A record passed to the constructor is reused; otherwise a new
						// LineDataModel is created and initialised before measureCompleted.
						dataModel = new LineDataModel(false) ;
						initiateMeasureDataModel(dataModel);	
					}
					measureCompleted(true) ;
				}
			}
		}

	}

	BasicObjectLine createBasicObjectLine(ImagePoint imagePoint){
		return new BasicObjectLine(imagePoint, this);
	}
	
	ImagePoint computeImagePoint(MouseEvent event){
		return toImagePoint(new ScreenPoint(event.getX(), event.getY()), currentImageSlice);
	}
	
	protected void actionWhenMove(MouseEvent me) {
		if (currentImageSlice != null){
			// Moving the mouse drags the second extremity only between the two clicks.
			if (nbClicks == 1) {
				getParams().getBasicLine().getSecondExtremity().getParams().setImagePoint(computeImagePoint(me)) ;
			}
		}
	}

	protected void removeMoveGroups(){
		lineGroup.clearAll() ;
	}

	protected void actionWhenPressed(MouseEvent me) {
	}

	@Override
	protected void actionWhenDragged(MouseEvent me) {
	}

	public List<Action> getActions() {
		return getCommonActions() ;
	}

	@Override
	public ComplexObject newComplexObject() {

		return new ComplexObjectLine();
	}

	@Override
	public boolean inMultiSliceMeasure() {
		return true;
	}

	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<MoveGroup>();
		groups.add(lineGroup);
		return groups;
	}

	public ComplexObjectLineParams getParams() {
		return (ComplexObjectLineParams) super.getParams() ;
	}

	/**
	 * Only accepts ComplexObjectLineParams instances.
	 */
	public void setParams(ComplexObjectParams complexObjectParams) {
		if (complexObjectParams instanceof ComplexObjectLineParams) {
			super.setParams(complexObjectParams) ;
		}
	}
	
	@Override
	public MeasureDataModel getDataModel() {
		// Returns null when there is no record. The points, infinite flag and colour are rewritten
		// only while measureisBeingUpdated is set and a line exists, and the flag is then cleared
		// so later calls return the record as it is.
		if (dataModel == null) {
			return null ;
		} else if (measureisBeingUpdated && getParams().getBasicLine() != null) {
			dataModel.setPoint(buildContextualPoint(getParams().getBasicLine().getFirstExtremity().getParams().getPoint()),1);
			dataModel.setPoint(buildContextualPoint(getParams().getBasicLine().getSecondExtremity().getParams().getPoint()),2);
			((LineDataModel)	dataModel).setInfiniteLine(getParams().getBasicLine().getParams().isInfiniteLine());
			dataModel.setColorRGB(getColor().getRed() + "," + getColor().getGreen() + "," + getColor().getBlue());
			measureisBeingUpdated = false;
		}
		return dataModel;
	}
}
