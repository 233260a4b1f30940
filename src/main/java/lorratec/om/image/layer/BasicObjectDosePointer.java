package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * Pointer whose value point starts where the first arrow extremity is.
 */
public class BasicObjectDosePointer extends BasicObjectPointerValue
{
    public BasicObjectDosePointer(BasicObjectPoint fistArrowExtremityArg, ComplexObject objectOverlay)
    {
        super(fistArrowExtremityArg, objectOverlay);
        // The value point is the first arrow extremity itself, so moving one point moves
        // the other.
        this.valuePoint = fistArrowExtremityArg;
    }

    /**
     * Call parent method retaining a new BasicObjectPoint.
     */
    public BasicObjectDosePointer(ImagePoint imagePoint, ComplexObject objectOverlay)
    {
        this(new BasicObjectPoint(imagePoint, objectOverlay), objectOverlay);
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected BasicObjectLabelParams initialiseParams()
    {
        return new BasicObjectPointerValueParams();
    }

    /**
     * Method overridden because here we will use BasicObjectDosePointerActor.
     * @param imageSlice
     */
    @Override
    public BasicObjectDosePointerActor createBasicObjectActor(ImageSlice imageSlice)
    {
        return new BasicObjectDosePointerActor(this, imageSlice);
    }
    
    /** 
     * Returns a new Object equals to this BasicObjectDosePointer.
     * As this basic object uses a basic object point, we have to copy the 
     * <code>valuePoint</code> attribute too.
     * {@inheritDoc}
     */
    @Override
    public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice)
    {
        // A pointer whose value point is not yet fixed is not copied; callers get null.
        if (this.valuePoint.getParams().getStatus() != BasicObjectPointParams.BasicObjectPointStatus.FIXED)
        {
            return null;
        }
        
        BasicObjectDosePointer bop = new BasicObjectDosePointer((BasicObjectPoint) this.valuePoint.getCopyAndAddToOverlay(objectOverlay),
                                                                objectOverlay);
        
        // We need to reattach the 2 messed arrows
        bop.setFirstArrowExtremity(bop.getValuePoint());
        
        // Called after the arrow is attached to the value point, so it sees the final link.
        bop.finishPointerValue();
        
        return bop;
    }
    
}
