package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.geometry.Ellipse2D;
import lorratec.util.geometry.ImagePoint;

/**
 * The <code>BasicObjectEllipse</code> represents any ellipse defined by its 
 * parameters:
 *  <ul>
 *   <li>one center (c),</li>
 *   <li>a point on a minor axe (m),</li>
 *   <li>and one on a major axe (M).</li>
 *  </ul>
 *  This point on the minor and major axes could be anywhere between the center 
 *  and the border.
 */ 
   
public class BasicObjectEllipse extends BasicObject implements IReferencePointsProvider
{
    /**
     * We make this Constructor to handle easily the moving of the BasicObjectEllipse 
     * from a basic object point served by a mouse listener.
     * 
     * @param centerArg
     * @param semiMinorAxisPointArg
     * @param semiMajorAxisPointArg
     * @param objectOverlay
     */
    public BasicObjectEllipse(BasicObjectPoint centerArg,
                              BasicObjectPoint semiMinorAxisPointArg,
                              BasicObjectPoint semiMajorAxisPointArg,
                              ComplexObject objectOverlay)
    {
        // The overlay must be set before the points are placed because fitInImage and the params
        // may use it.
        this.complexObject = objectOverlay;
        
        
        getParams().setCenterPoint(centerArg);
        // The center is shown as a cross; the axis points keep their shape until finishEllipse.
        getParams().getCenterPoint().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CROSS);
        getParams().getCenterPoint().getParams().setPainted(true);
        getParams().getCenterPoint().setCircle(this);
        // The center is moved inside the image only when fitInImage returns a point; null leaves
        // it unchanged.
        if (fitInImage(getParams().getCenterPoint().getParams().getImagePoint())!=null)
        {
            getParams().getCenterPoint().getParams().setImagePoint(fitInImage(getParams().getCenterPoint().getParams().getImagePoint()));
        }
        
        getParams().setSemiMinorAxisPoint(semiMinorAxisPointArg);
        getParams().getSemiMinorAxisPoint().getParams().setPainted(true);
        
        getParams().setSemiMajorAxisPoint(semiMajorAxisPointArg);
        getParams().getSemiMajorAxisPoint().getParams().setPainted(true);
    }
    
    
    /**
     * This method will create the 3 extremities of the ellipse as BasicObjectPoint.
     * These points are positionned at the ImagePoint given in parameter, at the same
     * position as the center.
     * 
     * @param ip 
     * @param objectOverlay 
     */
    public BasicObjectEllipse(ImagePoint ip, ComplexObject objectOverlay)
    {
        
        // We start from the same position for all points (center, semiMinorAxis,
        // semiMajorAxis). They are moved afterwards.
        this(new BasicObjectPoint(ip, objectOverlay),
             new BasicObjectPoint(ip, objectOverlay),
             new BasicObjectPoint(ip, objectOverlay),
             objectOverlay);
    }    
    
    /**
     * Creates the params of this ellipse.
     * {@inheritDoc}
     */
    @Override
    protected BasicObjectParams initialiseParams()
    {
        // getParams casts to this type, so these params must stay BasicObjectEllipseParams.
        return new BasicObjectEllipseParams();
    }
    
    
    /** 
     * Moves this BasicObjectEllipse to a new BasicObjectMouseEvent.
     * The center and the 2 points are moved exactly by the same way (we just move the BasicObjectEllipse).
     * {@inheritDoc}
     */
    @Override
    public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource)
    {
        // All five points get the same displacement, so the ellipse moves without changing its
        // shape.
        getParams().getCenterPoint().moveMe(e, displacement, basicObjectSource);
        getParams().getSemiMinorAxisPoint().moveMe(e, displacement, basicObjectSource);
        getParams().getSemiMajorAxisPoint().moveMe(e, displacement, basicObjectSource);

        getParams().getOppositeSemiMinorAxisPoint().moveMe(e, displacement, basicObjectSource);
        getParams().getOppositeSemiMajorAxisPoint().moveMe(e, displacement, basicObjectSource);
        
        lastMoveEvent = e;
    }

    
    /**
     * @return The surface determined by this BasicObjectEllipse. If the major or 
     *         minor axis are not parallels to the x and y axis of the image, the
     *         surface is meaniless because :
     *          <ul>
     *            <li> The ellipse will be turned regarding the x axis.
     *            <li> The axes will have a variable length following our pixel spacing (e.g. different values along the x &y axis).
     *         </ul>
     *         In that case 0 is returned.
     */    
    public double getSurfaceMeasure()
    {
        // The surface is defined only when the major point is level with the center and the minor
        // point is above or below it, within 0.00001 pixels.
        if (Math.abs(getParams().getSemiMajorAxisPoint().getParams().getImagePoint().getY()-getParams().getCenterPoint().getParams().getImagePoint().getY())>0.00001) 
        {
            return 0;
        }
        
        if (Math.abs(getParams().getSemiMinorAxisPoint().getParams().getImagePoint().getX()-getParams().getCenterPoint().getParams().getImagePoint().getX())>0.00001) 
        {
            return 0;
        }
        
        Ellipse2D ellipse = createEllipse2D();
        
        return ellipse.getSurface();
    }

    
    /**
     * @return The perimeter determined by this BasicObjectEllipse. If the major or 
     *         minor axis are not parallels to the x and y axis of the image, the
     *         perimeter is meaniless because :
     *          <ul>
     *            <li> The ellipse will be turned regarding the x axis.
     *            <li> The axes will have a variable length following our pixel spacing (e.g. different values along the x &y axis).
     *         </ul>
     *         In that case 0 is returned. The measure is approximative.
     */
    public double getPerimeterApproximativeMeasure()
    {
        // Same axis-alignment rule as for the surface; a turned ellipse gives 0.
        if (Math.abs(getParams().getSemiMajorAxisPoint().getParams().getImagePoint().getY()-getParams().getCenterPoint().getParams().getImagePoint().getY())>0.00001) 
        {
            return 0;
        }
        
        if (Math.abs(getParams().getSemiMinorAxisPoint().getParams().getImagePoint().getX()-getParams().getCenterPoint().getParams().getImagePoint().getX())>0.00001) 
        {
            return 0;
        }
        
        Ellipse2D ellipse = createEllipse2D();
        return ellipse.getApproximativeCircumference();
    }
    
    /**
     * Semi-axes are absolute differences from the center, so a point on either side of it gives a
     * positive length.
     */
    private Ellipse2D createEllipse2D()
    {
        // Semi-axes lengths, scaled by the pixel spacing of the referenced image
        double a = Math.abs(getParams().getSemiMajorAxisPoint().getParams().getImagePoint().getX()-
                   getParams().getCenterPoint().getParams().getImagePoint().getX());
        
        double b = Math.abs(getParams().getSemiMinorAxisPoint().getParams().getImagePoint().getY()-
                   getParams().getCenterPoint().getParams().getImagePoint().getY());        
        
        // The pixel spacing of the referenced image turns pixels into physical length; e.g. 40
        // pixels at 0.5 gives 20.
        dicomImage dicomImage = getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage();
        a*=getComplexObject().getPixelSpacingX(dicomImage);
        b*=getComplexObject().getPixelSpacingY(dicomImage);
        
        return new Ellipse2D(getParams().getCenterPoint().getParams().getImagePoint(), a,b);
    }
    
    
    /** 
     * Fixes the ellipse extremities parameters.
     * 
     */
    public void finishEllipse()
    {
        // Fixing all three points ends creation; the axis points then show their circle only when
        // zoomed.
        getParams().getCenterPoint().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        getParams().getSemiMinorAxisPoint().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        getParams().getSemiMinorAxisPoint().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);

        getParams().getSemiMajorAxisPoint().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        getParams().getSemiMajorAxisPoint().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
    }
    
    /**
     * Disables & enables the center point.
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Only the center point follows the enabled state; the axis points keep theirs.
        getParams().getCenterPoint().setEnabled(enabled);
        
        //TODO : disable/enable also other points.

        getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(this));
    }


    //*******************************************************************************
    //    METHODS : ACTIONS ON POPUP MENU & MENU ACTIONS (some implemented here but others in sub BasicObject class.
    //*******************************************************************************
    
    /**
     * The mother's BasicObject class add to this list the actions common to all BasicObjects.
     * {@inheritDoc}
     */
    @Override
    public List<Action> getActions()
    {
        List<Action> actions = new ArrayList<>();
     
        actions.addAll(getCommonActions());
        
        return actions;
    }
    
    
    //*******************************************************************************
    //    METHODS : IMPLEMENTS INTERFACE IImagePointsProvider
    //*******************************************************************************

    /** 
     * Returns the three image locations for pasting this <code>BasicObjectEllipse</code> on each slice 
     * thanks to ComplexObject.getSliceLocation(). The two opposite axis points are not in the list.
     * {@inheritDoc}
     */
    @Override
    public List<ImagePoint> getReferenceImagePoints()
    {
        // A new list is built on every call, so callers may add to it, as
        // getReferenceImagePointsForRegion does.
        List<ImagePoint> referencePoints = new ArrayList<>();
        referencePoints.add(getParams().getCenterPoint().getParams().getImagePoint());
        referencePoints.add(getParams().getSemiMinorAxisPoint().getParams().getImagePoint());
        referencePoints.add(getParams().getSemiMajorAxisPoint().getParams().getImagePoint());
        return referencePoints;
    }    
    
    /** 
     * Returns 5 points : the returned imagePoints are exactly
     * the directions or extremities-axes which define a region. 
     * 
     * {@inheritDoc}
     */
    @Override
    public List<ImagePoint> getReferenceImagePointsForRegion()
    {
        // Order is center, minor, major, opposite minor, opposite major.
        List<ImagePoint> referencePoints = getReferenceImagePoints();
        referencePoints.add(getParams().getOppositeSemiMinorAxisPoint().getParams().getImagePoint());
        referencePoints.add(getParams().getOppositeSemiMajorAxisPoint().getParams().getImagePoint());

        return referencePoints;
    }       
    
    
    /**
     * Method overridden because here we will use BasicObjectEllipseActor.
     * @param imageSlice
     */
    @Override
    public BasicObjectEllipseActor createBasicObjectActor(ImageSlice imageSlice)
    {
        return new BasicObjectEllipseActor(this, imageSlice);
    }
    
    
    //*******************************************************************************
    //    METHODS : IMPLEMENTS INTERFACE IReferencePointsProvider
    //*******************************************************************************

    /** 
     * @return the reference image points of this ellipse, without its center.
     */
    @Override
    public List<ImagePoint> getReferenceImagePointsWithoutCenter()
    {
        List<ImagePoint> referencePoints = getReferenceImagePoints();
        // Removes the first equal point; if an axis point equals the center, only one of them is
        // removed.
        referencePoints.remove(this.getParams().getCenterPoint().getParams().getImagePoint());
        return referencePoints;
    }
    
    //*******************************************************************************
    //    METHODS : ITransfertorable INTERFACE IMPLEMENTATION
    //*******************************************************************************
          
    /** 
     * Returns a new Object equals to this BasicObject.
     * {@inheritDoc}
     */
    @Override
    public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice)
    {
        // The minor axis point is copied with getObjectCopy and not added to the overlay, unlike
        // the center and major points.
        return new BasicObjectEllipse((BasicObjectPoint) getParams().getCenterPoint().getCopyAndAddToOverlay(objectOverlay),
                        (BasicObjectPoint) getParams().getSemiMinorAxisPoint().getObjectCopy(objectOverlay, null),
                        (BasicObjectPoint) getParams().getSemiMajorAxisPoint().getCopyAndAddToOverlay(objectOverlay),
                        objectOverlay);
    }
    

    
    /** @return a copy of this <code>BasicObjectEllipse</code>, using {@link #getObjectCopy(ComplexObject, ImageSlice)} 
     * and {@link #getParams()}, added to the given overlay.
     * {@inheritDoc}
     */
    @Override
    public BasicObject getCopyAndAddToOverlay(ComplexObject objectOverlay, boolean linkedBasicObject,ImageSlice currentImageSlice)
    {
        // The params copy is taken before the null check, so it is made even when no object is
        // returned.
        BasicObject copie = getObjectCopy(objectOverlay, currentImageSlice);

        BasicObjectParams copieParams = getParams().getCopy(objectOverlay);
        
        if (copie == null)
        {
            return null;
        }
        
        objectOverlay.addBasicObject(copie, linkedBasicObject);
        {
            copie.lastMoveEvent = this.lastMoveEvent;
            
            // The copied params replace those set by the constructor, so the params points take
            // over from the constructor arguments.
            copie.setParams(copieParams);
       
            copie.renderingStrategy = this.renderingStrategy;
        }

        return copie;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public BasicObject copyValues(BasicObject anObject)
    {
        // Returns null, so callers get no copy of values from this ellipse.
        return null;
    }

    /**
     * Returns the params of the ellipse.
     * {@inheritDoc}
     */
    @Override
    public BasicObjectEllipseParams getParams()
    {
        return (BasicObjectEllipseParams) super.getParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParams(BasicObjectParams basicObjectParams)
    {
        // Params of any other type are ignored, keeping the getParams cast valid.
        if(basicObjectParams instanceof BasicObjectEllipseParams)
        {
            super.setParams(basicObjectParams);
        }
    }
}
