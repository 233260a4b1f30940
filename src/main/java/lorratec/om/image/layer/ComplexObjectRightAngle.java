/*
 * Builds a right-angle measurement from one click, or rebuilds it from a RightAngleDataModel.
 * Either path creates two extremity points and a BasicObjectRightAngle from them. The angle joins
 * a move group as the moved object, with both extremities as independent objects. getDataModel
 * writes the extremity positions and colour back into the model at slots 1 and 2 while
 * measureisBeingUpdated is set.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.RightAngleDataModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.measure.tmr.model.ColorRGB;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class ComplexObjectRightAngle extends ComplexObject {

    /**
     * One click is enough to finish the measurement.
     */
    private int nbOfClicks = 1 ;
    private BasicObjectPoint firstExtremity = null ;
    private BasicObjectPoint secondExtremity = null ;
    private BasicObjectRightAngle rightAngle = null ;
    private MoveGroup rightAngleGroup = new MoveGroup(this) ;

    public ComplexObjectRightAngle() {
        super() ;
    }

    public ComplexObjectRightAngle(RightAngleDataModel rightAngleDataModel, ImageSlice imageSlice) {
        this() ;

        dataModel = rightAngleDataModel ;
        currentImageSlice = imageSlice ;
    }

    //if ComplexObjectRightAngle is created from a dataModel
    //we draw a right angle and its two extremity points
    @Override
    public void loadFromDataModel() {
        // Model slots 1 and 2 hold the extremities; getDataModel writes to the same slots, so both
        // places must change together.
        firstExtremity = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(1)), this) ;
        addBasicObject(firstExtremity, true) ;
        secondExtremity = new BasicObjectPoint(toImagePoint(dataModel.getPointAt(2)), this) ;
        addBasicObject(secondExtremity, true) ;

        rightAngle = new BasicObjectRightAngle(firstExtremity, secondExtremity, this) ;
        // The angle is finished before it is added, since no further clicks will build it.
        rightAngle.finishAngle() ;
        
        addBasicObject(rightAngle, false);
        rightAngleGroup.addMovedBasicObject(rightAngle);
        rightAngleGroup.addIndependentBasicObject(firstExtremity);
        rightAngleGroup.addIndependentBasicObject(secondExtremity);

        ColorRGB colorRGB = new ColorRGB(dataModel.getColorRGB()) ;
        setColor(colorRGB.getColor()) ;
        
        setBasicObjectsActionsProducer() ;
    }
    
    @Override
    protected ComplexObjectParams initialiseParams() {
        return new ComplexObjectRightAngleParams() ;
    }

    @Override
    protected int getNbOfClicks() {
        return nbOfClicks ;
    }

    @Override
    protected void actionWhenClick(MouseEvent me) {
        
        if (currentImageSlice != null) {
        
            ImagePoint meImagePoint = toImagePoint(new ScreenPoint(me.getX(),me.getY()), currentImageSlice) ;

            if (nbClicks == 1) { //a single click draws the whole right angle
                // Each extremity is offset from the click by a tenth of the image width. For
                // example, a click at (100,200) on a 500-wide image gives a first point at
                // (150,200) and a second at (100,150).
                firstExtremity = new BasicObjectPoint((int)(meImagePoint.getX() + getMyDicomImage().getWidth()/10), 
                        (int)meImagePoint.getY(), this) ;
                addBasicObject(firstExtremity, true) ;

                secondExtremity = new BasicObjectPoint((int)meImagePoint.getX(), 
                        (int)(meImagePoint.getY() - getMyDicomImage().getWidth()/10), this);
                addBasicObject(secondExtremity, true) ;

                rightAngle = new BasicObjectRightAngle(firstExtremity, secondExtremity, this) ;
                rightAngle.finishAngle();
                addBasicObject(rightAngle, false);
                rightAngleGroup.addMovedBasicObject(rightAngle);
                rightAngleGroup.addIndependentBasicObject(firstExtremity);
                rightAngleGroup.addIndependentBasicObject(secondExtremity);
                
                setBasicObjectsActionsProducer() ;

                // When notRecorded is set, the shapes are drawn but no data model is created and
                // measureCompleted is not called.
                if (!notRecorded) {
                    if (dataModel == null) {
                        // The model is created only on the first recording; an object loaded from
                        // a model reuses it.
                        dataModel = new RightAngleDataModel(false) ;
                        initiateMeasureDataModel(dataModel) ;
                    }
                    measureCompleted(true) ;
                }
            }
        }
    }

    @Override
    protected void actionWhenMove(MouseEvent me) {
        
    }
    
    @Override
    protected void removeMoveGroups() {
        // Clears the single group that getMoveGroups reports.
        rightAngleGroup.clearAll() ;
    }

    @Override
    protected void actionWhenPressed(MouseEvent me) {
    }

    @Override
    protected void actionWhenDragged(MouseEvent me) {
    }
    
    @Override
    public List<Action> getActions() {
        return getCommonActions() ;
    }
    
    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectRightAngle() ;
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        groups.add(rightAngleGroup);
        return groups;
    }

    //return subParams as ComplexObjectRightAngleParams
    @Override
    public ComplexObjectRightAngleParams getParams() {
        return (ComplexObjectRightAngleParams)super.getParams() ;
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are silently ignored, so the cast in getParams stays valid.
        if (complexObjectParams instanceof ComplexObjectRightAngleParams) {
            super.setParams(complexObjectParams);
        }
    }

    @Override
    public MeasureDataModel getDataModel() {

        // Null when nothing was ever recorded, for example when the object was created with
        // notRecorded set.
        if (dataModel == null)
            return null ;

        // The write-back runs once per update; the flag is reset so later calls return the model
        // unchanged.
        if (measureisBeingUpdated) {
            dataModel.setPoint(buildContextualPoint(firstExtremity.getParams().getPoint()),1) ;
            dataModel.setPoint(buildContextualPoint(secondExtremity.getParams().getPoint()),2) ;
            // Colour is stored as comma-separated red, green and blue, e.g. "255,0,0" for pure
            // red.
            dataModel.setColorRGB(getColor().getRed()+","+getColor().getGreen()+","+getColor().getBlue());
            measureisBeingUpdated = false ;
        }
        
        return dataModel;
    }
}
