/*
 * Models a perpendicular segment: a perpendicular line with no reference point plus a middle point
 * between its two extremities. The middle point starts at the truncated midpoint of the
 * extremities, moves with the segment and is copied with it. Once it is set through
 * setMiddlePoint, the params flag it as adjusted, and the actor then stops recomputing it.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * Extend the BasicObjectPerpendicularLine in order to add a middle point
 */
public class BasicObjectPerpendicularSegment extends BasicObjectPerpendicularLine {
    
    private BasicObjectPoint middlePoint;
    
    public BasicObjectPerpendicularSegment(BasicObjectLine baseLine, BasicObjectPoint firstExtremity,
            BasicObjectPoint secondExtremity,  ComplexObject objectOverlay) {
        super(baseLine, firstExtremity, secondExtremity, objectOverlay);
        setType(BasicObjectPerpendicularLineParams.BasicObjectPerpendicularLineType.NOREFERENCE);
        // Sum of both extremities, halved below. For example, extremities (10,20) and (15,31) give
        // the sum (25,51) and a middle point of (12,25) after the int truncation.
        ImagePoint circleCenterImagePoint = this.getFirstExtremity().getParams().getImagePoint()
                .plus(this.getSecondExtremity().getParams().getImagePoint());
        middlePoint = new BasicObjectPoint((int) (circleCenterImagePoint.getX() / 2.0),
                (int) (circleCenterImagePoint.getY() / 2.0), objectOverlay);
    }

    @Override
    protected BasicObjectParams initialiseParams() {
        return new BasicObjectPerpendicularSegmentParams();
    }

    /**
     * Force the middle point position of a BasicObjectPerpendicularSegment
     * 
     * @param middlePoint
     */
    public void setMiddlePoint(BasicObjectPoint middlePoint) {
        this.middlePoint = middlePoint;
        // Tells the actor to keep this point and shift the extremities onto it, instead of
        // recomputing the midpoint on each paint.
        getParams().setAdjustedMiddlePoint(true);
    }
    
    @Override
    public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
        // The middle point is moved first with the same displacement, and the rest of the line is
        // then moved through the superclass.
        middlePoint.moveMe(e, displacement, basicObjectSource);
        super.moveMe(e, displacement, basicObjectSource);
    }
    
    public BasicObjectPoint getMiddlePoint() {
        return middlePoint;
    }
    
    @Override
    public BasicObjectPerpendicularSegmentActor createBasicObjectActor(ImageSlice imageSlice) {
        return new BasicObjectPerpendicularSegmentActor(this, imageSlice);
    }

    @Override
    public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
        BasicObjectPerpendicularSegment copy = new BasicObjectPerpendicularSegment((BasicObjectLine)getBaseLine().getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectPoint) getFirstExtremity().getCopyAndAddToOverlay(objectOverlay),
                (BasicObjectPoint) getSecondExtremity().getCopyAndAddToOverlay(objectOverlay), objectOverlay);
        // The middle point is copied separately and added to the same overlay as the copied base
        // line and extremities.
        copy.middlePoint = (BasicObjectPoint) middlePoint.getCopyAndAddToOverlay(objectOverlay);
        return copy;
    }
    
    @Override
    public BasicObjectPerpendicularSegmentParams getParams() {
        return (BasicObjectPerpendicularSegmentParams) super.getParams();
    }

    /**
     * Only BasicObjectPerpendicularSegmentParams or its subclasses are accepted; any other params
     * object is ignored without error, and the current params stay in place.
     */
    @Override
    public void setParams(BasicObjectParams basicObjectParams) {
        // accept BasicObjectPerpendicularSegmentParams or derived classes
        if (basicObjectParams instanceof BasicObjectPerpendicularSegmentParams)
            super.setParams(basicObjectParams);
    }
}
