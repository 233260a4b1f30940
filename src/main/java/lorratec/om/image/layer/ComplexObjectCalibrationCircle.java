/*
 * Builds a calibration circle from two clicks. The first click creates a circle at its centre. The
 * second click fixes the radius point, completes the circle and builds a calibration distance on
 * its horizontal diameter. When a current slice exists, a dialog is then shown so the user can
 * enter a calibration value. Until the second click, mouse moves place the radius point directly;
 * after it, they go to the circle's moveRadius. Two move groups keep the circle and centre
 * together while the radius point, or the calibration, is left independent.
 * ComplexObjectCalibrationCircleParams replays setCenterPoint then setRadiusPoint when rebuilding
 * a saved object, so both methods also serve reloading.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageWindow;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectCalibrationCircle extends ComplexObject
{

    /* Data members ------------------------------------------------------- */
    
    private static int nbOfClicks = 2;
    
    /**
     * Filled in setRadiusPoint: the circle and its centre move together, and the radius point is
     * registered as independent.
     */
    protected MoveGroup circleGroup = new MoveGroup(this);
    /**
     * Filled in setRadiusPoint once the calibration exists: the circle and its centre move
     * together, and the calibration measure is independent.
     */
    private MoveGroup calibrationGroup = new MoveGroup(this);

    /* Implements abstract methods of ComplexObject ----------------------- */
    
    @Override
    protected ComplexObjectParams initialiseParams()
    {
        // getParams casts to this type, so the params created here must stay a
        // ComplexObjectCalibrationCircleParams.
        return new ComplexObjectCalibrationCircleParams();
    }

    @Override
    protected int getNbOfClicks()
    {
        // nbOfClicks is 2: one click for the centre and one for the radius point.
        return nbOfClicks;
    }

    @Override
    protected void actionWhenClick(MouseEvent me)
    {
        // Clicks are ignored without a current slice. A click count of 1 places the centre and 2
        // places the radius point; any other count does nothing here.
        if (this.currentImageSlice != null) {
            ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), this.currentImageSlice);
            if (this.nbClicks == 1) {           	
            	setCenterPoint(meImagePoint);
            }
            else if (this.nbClicks == 2) {
            	setRadiusPoint(meImagePoint);
            }
        }
    }
    /* Other methods ------------------------------------------------------ */
    
    public void setCenterPoint(ImagePoint point) {
    	// Must run before setRadiusPoint and before mouse moves, since both read the circle
    	// created here. The circle itself is registered with false and its two points with true.
    	getParams().setBasicCircle(new BasicObjectCircle(point, this));
    	addBasicObject(getParams().getBasicCircle(), false);
		addBasicObject(getParams().getBasicCircle().getParams().getCenterPoint(), true);
		addBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint(), true);
    }
    
    /**
     * Requires setCenterPoint to have run first. The order matters: the circle is finished before
     * createComposition reads its diameter, and the calibration must exist before calibrationGroup
     * registers it.
     */
    public void setRadiusPoint(ImagePoint point) {
    	getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(point);
			
		//end of circle
		getParams().getBasicCircle().finishCircle();
		getParams().getBasicCircle().setCalibration(true);
		
    	// Also sets the calibration object that calibrationGroup reads just below; running the
    	// group setup first would register an unset calibration.
    	createComposition();
				
		// Build the move groups
		this.circleGroup.addMovedBasicObject(getParams().getBasicCircle());
		this.circleGroup.addMovedBasicObject(getParams().getBasicCircle().getParams().getCenterPoint());
		this.circleGroup.addIndependentBasicObject(getParams().getBasicCircle().getParams().getRadiusPoint());
				
		this.calibrationGroup.addMovedBasicObject(getParams().getBasicCircle());
		this.calibrationGroup.addMovedBasicObject(getParams().getBasicCircle().getParams().getCenterPoint());
		this.calibrationGroup.addIndependentBasicObject(getParams().getBasicCalibration());
				
		// Transmitting action to basic components 
		setBasicObjectsActionsProducer();
    }
    
    private void createComposition()
    {
		// The calibration distance spans the finished circle's horizontal diameter.
		getParams().setBasicCalibration(
				new BasicObjectCalibration(getParams().getBasicCircle().getHorizontalDiameter(),this));
		getParams().getBasicCalibration().getParams().setCalibration(true);
		getParams().getBasicCalibration().adaptLabelPosition();
		getParams().getBasicCalibration().finishDistance();
		this.addBasicObject(getParams().getBasicCalibration(), false);
		
		// Without a current slice the calibration is still built, but no dialog is shown and no
		// measure is recorded.
		if (this.currentImageSlice != null) {
			// The dialog starts from the measured distance, cast to float. Its answer is read
			// right after setVisible.
			calibrationSpecification cs = new calibrationSpecification(
					(ImageWindow) this.currentImageSlice.getImageSliceViewer(), 
					(float) getParams().getBasicCalibration().measureDistance(),
					getParams().getBasicCalibration().getDicomImage());
			cs.pack();
			cs.setVisible(true);
			// A specified calibration value and the apply-to-all-images flag are stored only when
			// the user changed the distance.
			if (cs.getOrigDist() != cs.getNewDist()) {
				getParams().getBasicCalibration().getParams().setSpecifiedCalibrationValue(true);
				getParams().getBasicCalibration().getParams().setCalibrationValue(cs.getNewDist());
				getParams().getBasicCalibration().getParams().setForAllImagesOfStudy(cs.getApplyToField().isSelected());
			}
			// The measure is recorded only when the dialog reports an OK result, independently of
			// whether the distance changed.
			if (cs.isOkResult()){
				recordMeasure("Calibration circle measure");
			}
		}
    }
    
    @Override
    protected void actionWhenMove(MouseEvent me)
    {
        if (this.currentImageSlice != null) {
            ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), this.currentImageSlice);

            // After one click the cursor position becomes the radius point, so the circle follows
            // the mouse. Otherwise the move is delegated to the circle's moveRadius.
            if (this.nbClicks == 1) {
            	getParams().getBasicCircle().getParams().getRadiusPoint().getParams().setImagePoint(meImagePoint);
            } else {
                getParams().getBasicCircle().moveRadius(meImagePoint);
            }
        }
    }

    @Override
    protected void removeMoveGroups()
    {
        // Empties both groups that setRadiusPoint fills.
        circleGroup.clearAll();
        calibrationGroup.clearAll();
    }

    @Override
    protected void actionWhenPressed(MouseEvent me)    {    }

    @Override
    protected void actionWhenDragged(MouseEvent me)    {    }

    @Override
    public List<Action> getActions()
    {
        return getCommonActions();
    }

    @Override
    public ComplexObject newComplexObject()
    {
        return new ComplexObjectCalibrationCircle();
    }

    @Override
    protected List<MoveGroup> getMoveGroups()
    {
        // A new list is built on each call, with the circle group before the calibration group.
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        groups.add(this.circleGroup);
        groups.add(this.calibrationGroup);
        return groups;
    }
    
    /* Getters ------------------------------------------------------------ */
    @Override
    public ComplexObjectCalibrationCircleParams getParams()
    {
        // The cast holds because setParams accepts only this type and initialiseParams creates it.
        return (ComplexObjectCalibrationCircleParams) super.getParams();
    }
    
    /* Setters ------------------------------------------------------------ */
    
    /** {@inheritDoc}  */
    @Override
    public void setParams(ComplexObjectParams complexObjectParams)
    {
        // Params of any other type are ignored silently, and the current params stay in place.
        if (complexObjectParams instanceof ComplexObjectCalibrationCircleParams) {
            super.setParams(complexObjectParams);
        }
    }
}
