package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageWindow;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The calibration operation consists in measuring of a distance between two points and setting
 * up a scale in function of the mm/inch.
 * 
 * The definition of what the calibration means is done by the assembly of several
 * basic objects.
 * So the job of this class is to "ask" a calibration concept to be made and creates the Basic Objects
 * based on a parameter.
 * 
 */
public class ComplexObjectCalibration
        extends ComplexObject{

    /**
     * 
     * Defines the number of clicks to be manipulated by the
     * AbstractComplexObject (this object).
     * It is used by the abstract parent during the mouse
     * manipulation methods.
     * 
     */
    private static int  nbOfClicks  = 2   ;

    /**
     * 
     * This object dictates to the abstract parent the groups which exists.
     * In fact, each group is responsible for an independent move operation
     * after the creation of the complex object being finished.
     * 
     */
    private MoveGroup calibrationGroup = new MoveGroup(this);
    

    // --------------------------------------------------------------------------------
    
    public ComplexObjectCalibration(){
        super();
    }

    
    // --------------------------------------------------------------------------------
    
    @Override
    protected ComplexObjectParams initialiseParams() {
        return new ComplexObjectCalibrationParams();
    }
    
    @Override
    public void actionWhenClick(MouseEvent me){
        // Clicks are ignored until a slice is attached, because conversion to image coordinates
        // needs it.
        if (currentImageSlice != null){
            ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
            // The first click creates the line and the calibration objects; the second click fixes
            // the end point and opens the dialog.
            if (nbClicks == 1){
                setPoint1(meImagePoint);
            } 
            else{
                if(nbClicks==2){
                    setPoint2(meImagePoint);
                    // The dialog is seeded with the measured distance narrowed to float; its
                    // result is read straight after setVisible, which relies on the dialog
                    // blocking until it closes.
                    calibrationSpecification cs = new calibrationSpecification((ImageWindow)currentImageSlice.getImageSliceViewer(),(float)getParams().getBasicCalibration().measureDistance(),getParams().getBasicCalibration().getDicomImage());
                    cs.pack();
                    cs.setVisible(true);
                    // The calibration value is overridden only when the user changed the distance;
                    // an unchanged distance keeps the measured scale.
                    if (cs.getOrigDist() != cs.getNewDist()){
                        getParams().getBasicCalibration().getParams().setSpecifiedCalibrationValue(true);
                        getParams().getBasicCalibration().getParams().setCalibrationValue(cs.getNewDist());
                        getParams().getBasicCalibration().getParams().setForAllImagesOfStudy(cs.getApplyToField().isSelected());
                    }
                    // The groups and action producers are set up whether or not the dialog was
                    // confirmed; the measure is recorded only on OK.
                    addObjectsInGroup();
                    setBasicObjectsActionsProducer();
                    if (cs.isOkResult()){
                        recordMeasure("Calibration measure");
                    }
                }
            }
        }    
    }
    
    /**
     * Both extremities start at the clicked point; the line itself is not draggable, but its
     * extremities are added as movable.
     */
    public void setPoint1(ImagePoint point){
        getParams().setBasicLine(new BasicObjectLine(point, this));
        addBasicObject(getParams().getBasicLine(),false);
        addBasicObject(getParams().getBasicLine().getFirstExtremity(),true);
        addBasicObject(getParams().getBasicLine().getSecondExtremity(),true);        
        getParams().setBasicCalibration(new BasicObjectCalibration(getParams().getBasicLine(), this));
        getParams().getBasicCalibration().getParams().setCalibration(true);        
        addBasicObject(getParams().getBasicCalibration(),false);        
    }
    
    /**
     * The end point must be set before finishLine and before the label is placed, since the label
     * position and distance come from the final line.
     */
    public void setPoint2(ImagePoint point){
        getParams().getBasicLine().getSecondExtremity().getParams().setImagePoint(point);
        getParams().getBasicLine().finishLine();
        getParams().getBasicCalibration().adaptLabelPosition();
        getParams().getBasicCalibration().finishDistance();
    }
    
    // --------------------------------------------------------------------------------
    
    
    /**
     * The group of objects to manage in a unified manner
     * is with only the line connecting the points, those points
     * being acted upon with specific messages.
     * 
     */
    public void addObjectsInGroup(){
        calibrationGroup.addMovedBasicObject(getParams().getBasicLine());
        calibrationGroup.addIndependentBasicObject(getParams().getBasicCalibration());
        calibrationGroup.addIndependentBasicObject(getParams().getBasicLine().getFirstExtremity());
        calibrationGroup.addIndependentBasicObject(getParams().getBasicLine().getSecondExtremity());
    }
    
    @Override
    protected void actionWhenPressed(MouseEvent me){
        
    }
    
    @Override
    protected void actionWhenDragged(MouseEvent me){
        
    }

    @Override
    public void actionWhenMove(MouseEvent me){
        if (currentImageSlice != null){
            ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(), me.getY()), currentImageSlice);
            // Between the first and second clicks the free end follows the mouse as a rubber-band
            // preview.
            if (nbClicks == 1){
                getParams().getBasicLine().getSecondExtremity().getParams().setImagePoint(meImagePoint);
                getParams().getBasicCalibration().adaptLabelPosition();
            } 
        }
    }
    
    // --------------------------------------------------------------------------------

    @Override
    public int getNbOfClicks(){
        return nbOfClicks;
    }

    // --------------------------------------------------------------------------------
    
    @Override
    protected void removeMoveGroups(){
        calibrationGroup.clearAll();
    }

    // --------------------------------------------------------------------------------
    
    @Override
    public List<Action> getActions(){
        return getCommonActions();
    }
    
    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectCalibration();
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        groups.add(calibrationGroup);
        return groups;
    }

    @Override
    public ComplexObjectCalibrationParams getParams() {
        // This cast is guaranteed only because setParams rejects every other params type.
        return (ComplexObjectCalibrationParams)super.getParams();
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are silently ignored, leaving the previous params in place.
        if(complexObjectParams instanceof ComplexObjectCalibrationParams){
            super.setParams(complexObjectParams);
        }
    }

}
