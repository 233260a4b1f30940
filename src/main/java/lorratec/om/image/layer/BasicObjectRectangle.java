package lorratec.om.image.layer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

public class BasicObjectRectangle extends BasicObject {
    /**
     * The handles keep the names they were built with. After a handle is dragged past its
     * opposite, topLeftPoint may no longer be the upper-left one, which is why getTopLeftCorner
     * and getBottomRightCorner search all four.
     */
    private BasicObjectPoint topLeftPoint;
    private BasicObjectPoint topRightPoint;
    private BasicObjectPoint bottomLeftPoint;
    private BasicObjectPoint  bottomRightPoint;
    /**
     * Normalised copy of the shape in image pixels, with non-negative width and height once
     * adaptRectangle has run; the ...PointChanged tests compare the handles against it.
     */
    private Rectangle imageRectangle;

    public BasicObjectRectangle(BasicObjectPoint topLeftPoint, BasicObjectPoint bottomRightPoint, ComplexObject objectOverlay)
    {
        this.topLeftPoint = topLeftPoint;
        this.bottomRightPoint = bottomRightPoint;
        this.complexObject = objectOverlay;
        getParams().setPriorityFactor(0.5);
        // A missing corner is replaced by a point at (0,0), so passing both as null yields a
        // zero-size rectangle at the origin.
        if (this.topLeftPoint==null) this.topLeftPoint = new BasicObjectPoint(0,0, objectOverlay);
        if (this.bottomRightPoint==null) this.bottomRightPoint = new BasicObjectPoint(0,0, objectOverlay);
        // Signed differences: corners (2,3) and (8,7) give width 6 and height 4, while swapping
        // them gives -6 and -4.
        getParams().setImageWidth(this.bottomRightPoint.getParams().getImagePoint().getX() - this.topLeftPoint.getParams().getImagePoint().getX());
        getParams().setImageHeight(this.bottomRightPoint.getParams().getImagePoint().getY() - this.topLeftPoint.getParams().getImagePoint().getY());
		// These place topRight at (bottomRight.x, topLeft.y) and bottomLeft at (topLeft.x,
		// bottomRight.y); with the corners above, that is (8,3) and (2,7).
		topRightPoint = new BasicObjectPoint(new ImagePoint( this.topLeftPoint.getParams().getImagePoint().getX()+getParams().getImageWidth(),this.topLeftPoint.getParams().getImagePoint().getY()),objectOverlay);
        bottomLeftPoint = new BasicObjectPoint(new ImagePoint( this.bottomRightPoint.getParams().getImagePoint().getX()-getParams().getImageWidth(),this.bottomRightPoint.getParams().getImagePoint().getY()),objectOverlay);
		// Every handle, including the two passed in, is forced to painted with the
		// ONLYCIRCLEWHENZOOM shape, overriding whatever they carried.
		this.topLeftPoint.getParams().setPainted(true);
		this.topLeftPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
		topRightPoint.getParams().setPainted(true);
		topRightPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
		bottomLeftPoint.getParams().setPainted(true);
		bottomLeftPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
		this.bottomRightPoint.getParams().setPainted(true);
		this.bottomRightPoint.getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);
        // Built from the raw signed sizes truncated to int, so it is only normalised after
        // adaptRectangle runs.
        imageRectangle = new Rectangle((int)this.topLeftPoint.getParams().getImagePoint().getX(),(int) this.topLeftPoint.getParams().getImagePoint().getY(),(int) getParams().getImageWidth(),(int) getParams().getImageHeight());
    }
    
    /**
     * Both corners start on the same point, giving a zero-size rectangle that grows as its
     * bottom-right handle is moved through setBottomRightPoint.
     */
    public BasicObjectRectangle(ImagePoint point, ComplexObject objectOverlay)
    {
        this(new BasicObjectPoint(point, objectOverlay), 
        	new BasicObjectPoint(point, objectOverlay), objectOverlay);
    }
    
    /**
     * The opposite corner is the first point plus (width, height); negative values place it above
     * or to the left.
     */
    public BasicObjectRectangle(BasicObjectPoint topLeftPoint, double width, double height, ComplexObject objectOverlay)
    {
        this(topLeftPoint, new BasicObjectPoint(topLeftPoint.getParams().getImagePoint().plus(new ImagePoint(width, height)), objectOverlay), objectOverlay);
    }
    
    /**
     * Centres the shape: center (10,20) with width 4 and height 6 gives top-left (8,17) and
     * bottom-right (12,23).
     */
    public BasicObjectRectangle(ImagePoint centerPoint,double width, double height, ComplexObject objectOverlay)
    {
        this(new BasicObjectPoint(centerPoint.minus(new ImagePoint(width/2, height/2)), objectOverlay),
                                  width, height, objectOverlay);
    }

    /**
     * Supplies the params subtype that getParams casts to; any other type would make that cast
     * fail.
     */
    @Override
    protected BasicObjectParams initialiseParams() {
      return new BasicObjectRectangleParams();
    }      

    /**
     * Both values turn negative when bottomRightPoint sits left of or above topLeftPoint, so
     * callers needing a size must use adaptRectangle or take absolute values.
     */
    public void adjustHeightAndWidth() {
		getParams().setImageWidth( bottomRightPoint.getParams().getImagePoint().getX() - topLeftPoint.getParams().getImagePoint().getX() );
		getParams().setImageHeight( bottomRightPoint.getParams().getImagePoint().getY() - topLeftPoint.getParams().getImagePoint().getY() );
	}

	/**
	 * For topLeftPoint (10,10) and bottomRightPoint (4,6), the signed size is -6 by -4 and the
	 * smallest corner is (4,6), giving a rectangle of (4,6) with size 6 by 4.
	 */
	public void adaptRectangle()
    {
        BasicObjectPoint topLeftCorner = getTopLeftCorner();
        imageRectangle.setRect(
        topLeftCorner.getParams().getImagePoint().getX(),
        topLeftCorner.getParams().getImagePoint().getY(),
	    Math.abs(getParams().getImageWidth()),
        Math.abs(getParams().getImageHeight()));
    }    

    /**
     * Walks the other three handles and keeps one whose x and y are both no greater than the
     * current candidate's. For an axis-aligned rectangle, this ends on the corner with the
     * smallest coordinates. Ties keep the later handle.
     */
    BasicObjectPoint  getTopLeftCorner(){
		BasicObjectPoint  topLeftCorner =  topLeftPoint;
		if( topRightPoint.getParams().getImagePoint().getX() <= topLeftCorner.getParams().getImagePoint().getX()
			&& topRightPoint.getParams().getImagePoint().getY() <= topLeftCorner.getParams().getImagePoint().getY() ){
			 topLeftCorner = topRightPoint;
		}
		if( bottomLeftPoint.getParams().getImagePoint().getX() <= topLeftCorner.getParams().getImagePoint().getX()
			&& bottomLeftPoint.getParams().getImagePoint().getY() <= topLeftCorner.getParams().getImagePoint().getY() ){
			 topLeftCorner = bottomLeftPoint;
		}
		if( bottomRightPoint.getParams().getImagePoint().getX() <=  topLeftCorner.getParams().getImagePoint().getX()
			&& bottomRightPoint.getParams().getImagePoint().getY() <=  topLeftCorner.getParams().getImagePoint().getY() ){
			 topLeftCorner = bottomRightPoint;
		}
		return(topLeftCorner);
    }    
 

    /**
     * Same idea in screen space, for views where the slice transform may flip axes. Each corner is
     * tested against the screen position of topLeftPoint alone, so the last one in the order
     * topRight, bottomLeft, bottomRight that passes is returned.
     */
    BasicObjectPoint  getTopLeftCorner(ImageSlice imageSlice){
		BasicObjectPoint  topLeftCorner =  topLeftPoint;
        ScreenPoint topLeftCornerScreen=getComplexObject().toScreenPoint(topLeftCorner.getParams().getImagePoint(),imageSlice);
        ScreenPoint topRightPointScreen=getComplexObject().toScreenPoint(topRightPoint.getParams().getImagePoint(),imageSlice);
        ScreenPoint bottomLeftPointScreen=getComplexObject().toScreenPoint(bottomLeftPoint.getParams().getImagePoint(),imageSlice);
        ScreenPoint bottomRightPointScreen=getComplexObject().toScreenPoint(bottomRightPoint.getParams().getImagePoint(),imageSlice);

		if( topRightPointScreen.getX() <= topLeftCornerScreen.getX() && topRightPointScreen.getY() <= topLeftCornerScreen.getY() )
			 topLeftCorner = topRightPoint;
		if( bottomLeftPointScreen.getX() <= topLeftCornerScreen.getX() && bottomLeftPointScreen.getY() <= topLeftCornerScreen.getY() )
			 topLeftCorner = bottomLeftPoint;
		if( bottomRightPointScreen.getX() <= topLeftCornerScreen.getX() && bottomRightPointScreen.getY() <=  topLeftCornerScreen.getY() )
			 topLeftCorner = bottomRightPoint;
		return(topLeftCorner);
    }    
 


    /**
     * Mirror of getTopLeftCorner: it keeps a handle whose x and y are both no smaller than the
     * candidate's, trying topRight, topLeft and then bottomLeft.
     */
    BasicObjectPoint  getBottomRightCorner(){
		BasicObjectPoint  bottomRightCorner =  bottomRightPoint;
		if( topRightPoint.getParams().getImagePoint().getX() >= bottomRightCorner.getParams().getImagePoint().getX()
			&& topRightPoint.getParams().getImagePoint().getY() >= bottomRightCorner.getParams().getImagePoint().getY() )
			 bottomRightCorner = topRightPoint;
		if( topLeftPoint.getParams().getImagePoint().getX() >= bottomRightCorner.getParams().getImagePoint().getX()
			&& topLeftPoint.getParams().getImagePoint().getY() >= bottomRightCorner.getParams().getImagePoint().getY() )
			 bottomRightCorner = topLeftPoint;
		if( bottomLeftPoint.getParams().getImagePoint().getX() >= bottomRightCorner.getParams().getImagePoint().getX()
			&& bottomLeftPoint.getParams().getImagePoint().getY() >= bottomRightCorner.getParams().getImagePoint().getY() )
			 bottomRightCorner = bottomLeftPoint;
		return(bottomRightCorner);
    }    
 

	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {	  
		// All four handles move by the same displacement, so the shape translates without its
		// neighbour links needing to be realigned.
		topLeftPoint.moveMe(e, displacement, basicObjectSource);  
		topRightPoint.moveMe(e, displacement, basicObjectSource);  
		bottomLeftPoint.moveMe(e, displacement, basicObjectSource);         
		bottomRightPoint.moveMe(e, displacement, basicObjectSource);       
		this.lastMoveEvent = e;
	}

	/**
	 * Truncates both sides to int, so a drift below one pixel from the cached rectangle is not
	 * reported as a change.
	 */
	public boolean topLeftPointChanged(){
        return((int)topLeftPoint.getParams().getImagePoint().getX() != (int)imageRectangle.getX() ||  (int)topLeftPoint.getParams().getImagePoint().getY() !=(int)imageRectangle.getY());   
    }
    
    public boolean topRightPointChanged(){
        // Rebuilds the expected corner from the cached origin plus the signed width held in the
        // params, not from the rectangle's own width.
        return((int)topRightPoint.getParams().getImagePoint().getX() !=(int)(imageRectangle.getX() + getParams().getImageWidth())||  (int)topRightPoint.getParams().getImagePoint().getY() !=(int)imageRectangle.getY());   
    }  
   
    public  boolean bottomLeftPointChanged(){
        // The int cast binds only to getY(), so the height is added as a double before the
        // comparison.
        return((int)bottomLeftPoint.getParams().getImagePoint().getX() != (int)imageRectangle.getX() ||  (int)bottomLeftPoint.getParams().getImagePoint().getY() != (int)imageRectangle.getY()+ getParams().getImageHeight()  );   

    }    

    public boolean bottomRightPointChanged(){
        return((int)bottomRightPoint.getParams().getImagePoint().getX() != (int)imageRectangle.getX()+getParams().getImageWidth() ||  (int)bottomRightPoint.getParams().getImagePoint().getY() != (int)imageRectangle.getY()+getParams().getImageHeight() );   
    }

    /**
     * Marks every handle FIXED, then normalises the cached rectangle so that later statistics read
     * the final shape.
     */
    public void finishRectangle()
    {
        topLeftPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        topRightPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        bottomLeftPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        bottomRightPoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
        adaptRectangle();
    }
    
    /**
     * Unlike setEnabled, this switches only the four handles and leaves the rectangle's own
     * enabled state alone.
     */
    public void enableExtremities(boolean enabled) {
      topLeftPoint.setEnabled(enabled);
      topRightPoint.setEnabled(enabled);
      bottomLeftPoint.setEnabled(enabled);
      bottomRightPoint.setEnabled(enabled);
    }
    
	/**
	 * Active ou desactive le rectangle et ses quatre extremites.
	 * @param enabled de type boolean
	 */
    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      topLeftPoint.setEnabled(enabled);
      topRightPoint.setEnabled(enabled);
      bottomLeftPoint.setEnabled(enabled);
      bottomRightPoint.setEnabled(enabled);
    }    

    @Override
    public List<Action> getActions()
    {
        // A new list on each call holds only the common actions, so callers may change it freely.
        ArrayList<Action> actions = new ArrayList<Action>();
        actions.addAll(getCommonActions());
        return actions;
    }

    @Override
    public List<ImagePoint> getReferenceImagePoints()
    {
        // The order is always top-left, top-right, bottom-left, bottom-right by handle name, which
        // may differ from the geometric order after a flip.
        ArrayList<ImagePoint> referencePoints = new ArrayList<ImagePoint>();

        ImagePoint aboveLeftImagePoint = topLeftPoint.getParams().getImagePoint();
        referencePoints.add(aboveLeftImagePoint);

        ImagePoint aboveRightImagePoint = topRightPoint.getParams().getImagePoint();
        referencePoints.add(aboveRightImagePoint);
        
        ImagePoint underLeftImagePoint = bottomLeftPoint.getParams().getImagePoint();
        referencePoints.add(underLeftImagePoint);
        
        ImagePoint underRightImagePoint = bottomRightPoint.getParams().getImagePoint();
        referencePoints.add(underRightImagePoint);

        return referencePoints;
    }

    public Rectangle getImageRectangle()
    {
        return imageRectangle;
    }

    public BasicObjectPoint getTopLeftPoint()
    {
        return topLeftPoint;
    }

    public BasicObjectPoint getBottomRightPoint() {
      return bottomRightPoint;
    }

    public void setBottomRightPoint(ImagePoint bottomRightImagePoint)
    {
        // The new point is pushed to the two neighbours through the same path a drag of that
        // handle takes.
        bottomRightPoint.getParams().setImagePoint(bottomRightImagePoint);
        todoWhenBottomRightPointChange();
    }

    /**
     * The opposite handle, bottomRightPoint, stays put. Moving topLeftPoint from (0,0) to (2,1)
     * with bottomRightPoint at (10,10) gives bottomLeft (2,10), topRight (10,1), width 8 and
     * height 9.
     */
    protected void todoWhenTopLeftPointChange()
    {
        bottomLeftPoint.getParams().setImagePoint(
            new ImagePoint
            (
                topLeftPoint.getParams().getImagePoint().getX(),
                bottomLeftPoint.getParams().getImagePoint().getY()
            ));
        topRightPoint.getParams().setImagePoint(
            new ImagePoint
            (
                topRightPoint.getParams().getImagePoint().getX(),
                topLeftPoint.getParams().getImagePoint().getY()
            ));
        adjustHeightAndWidth();
        adaptRectangle();
    }
    /**
     * bottomLeftPoint stays put, bottomRightPoint takes the new x and topLeftPoint takes the new
     * y.
     */
    protected void todoWhenTopRightPointChange()
    {
        bottomRightPoint.getParams().setImagePoint(
            new ImagePoint
            (
                topRightPoint.getParams().getImagePoint().getX(),
                bottomRightPoint.getParams().getImagePoint().getY()
            ));
        topLeftPoint.getParams().setImagePoint(
            new ImagePoint
            (
                topLeftPoint.getParams().getImagePoint().getX(),
                topRightPoint.getParams().getImagePoint().getY()
            ));
        adjustHeightAndWidth();
        adaptRectangle();
    }


    /**
     * topRightPoint stays put, bottomRightPoint takes the new y and topLeftPoint takes the new x.
     */
    protected void todoWhenBottomLeftPointChange()
    {
        bottomRightPoint.getParams().setImagePoint(
              new ImagePoint(
                bottomRightPoint.getParams().getImagePoint().getX(),
                bottomLeftPoint.getParams().getImagePoint().getY()
            ));
        topLeftPoint.getParams().setImagePoint(
            new ImagePoint
            (
                bottomLeftPoint.getParams().getImagePoint().getX(),
                topLeftPoint.getParams().getImagePoint().getY()
            ));
        adjustHeightAndWidth();
        adaptRectangle();
    }

    
   /**
    * topLeftPoint stays put, bottomLeftPoint takes the new y and topRightPoint takes the new x, so
    * the size becomes the new bottom-right minus the old top-left.
    */
   protected void todoWhenBottomRightPointChange()
   {
         bottomLeftPoint.getParams().setImagePoint(
             new ImagePoint(
                bottomLeftPoint.getParams().getImagePoint().getX(),
                bottomRightPoint.getParams().getImagePoint().getY()
            ));
         topRightPoint.getParams().setImagePoint(
             new ImagePoint(
                bottomRightPoint.getParams().getImagePoint().getX(),
                topRightPoint.getParams().getImagePoint().getY()
            ));
         adjustHeightAndWidth();
         adaptRectangle();
    }

    public BasicObjectPoint getTopRightPoint()
    {
        return topRightPoint;
    }

    public BasicObjectPoint getBottomLeftPoint()
    {
        return bottomLeftPoint;
    }

    @Override
    public BasicObjectRectangleActor createBasicObjectActor(ImageSlice imageSlice)
    {
        // A new actor is created on each call, tied to the slice it will draw on.
        return new BasicObjectRectangleActor(this,imageSlice);
    }

    public ROIData computeValues(){
		// Measures against the image held in the overlay's references rather than the slice's
		// current image.
		return(computeValues(getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage()));
	}


	public ROIData computeValues(dicomImage di)
	{
		// min and max start at the opposite extremes so that the first pixel sets both.
		float min = java.lang.Float.MAX_VALUE;
		float max = -java.lang.Float.MAX_VALUE;
		float mean = 0;
		float deviation = 0;
		
		int width = di.getWidth();
		int height = di.getHeight();
		int xFusion=0;
		int yFusion=0;
		// The offset applies only when the whole viewer chain exists and a fusion source is set;
		// otherwise the rectangle is read at its own pixel position.
		if (getComplexObject()!=null
				&& getComplexObject().getImageSlice()!=null
				&& getComplexObject().getImageSlice().getImageSliceViewer()!=null
				&& getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController()!=null
				&& getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getViewerSource()!=null){
                xFusion=getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getOffsetXinPixels();
                yFusion=getComplexObject().getImageSlice().getImageSliceViewer().getFusionCorregistrationController().getOffsetYinPixels();
			}
		// The fusion offset moves the window back into the coordinates of the image being
		// measured.
		int topleftX = (int)getImageRectangle().getMinX()-xFusion;
		int topleftY = (int)getImageRectangle().getMinY()-yFusion;
		int rectWidth = (int)getImageRectangle().getWidth();
		int rectHeight = (int)getImageRectangle().getHeight();
		PixelRaster pixels = di.getPixelRaster();
		
		// Calcul des min/max
		double sum = 0;
		int count = 0;
		// Both bounds are inclusive and clipped to the image. A rectangle at (2,3) of width 4 and
		// height 2 in a 100 by 100 image reads x 2..6 and y 3..5, which is 15 pixels.
		for (int y=Math.max(topleftY, 0);y<=Math.min((height-1),topleftY+rectHeight);y++)
		{
			for (int x=Math.max(topleftX, 0);x<=Math.min((width-1),topleftX+rectWidth);x++)
			{
				int value = pixels.getPixel(x, y);
				min = Math.min(min, value);
				max = Math.max(max, value);
				sum+=value;
				count++;
			}
		}
		// If the rectangle lies fully outside the image, count is zero, the double division gives
		// NaN, and min and max keep their starting values.
		mean = (float) (sum/count);
		
		// Calcul de la deviation standard
		sum = 0L;
		count = 0;
		for (int y=Math.max(topleftY, 0);y<=Math.min((height-1),topleftY+rectHeight);y++)
		{
			for (int x=Math.max(topleftX, 0);x<=Math.min((width-1),topleftX+rectWidth);x++)
			{
				int value = pixels.getPixel(x, y);
				sum+=Math.pow(value-mean,2);
				count++;
			}
		}
		deviation = (float) Math.sqrt(sum/count);
		return new ROIData(min, max, mean, deviation);
	}
 

	/**
	 * Multiplies the cached integer width and height by the pixel spacings. A 10 by 20 pixel
	 * rectangle with both spacings at 0.5 gives 50, and the result is 0 when the slice has no
	 * image.
	 */
	public double getSurface() {
		dicomImage dicomImage=complexObject.getImageSlice().getDicomImage();
        if(dicomImage!=null)
        {
		  return getImageRectangle().getWidth() * (complexObject.getPixelSpacingX(dicomImage)) * (getImageRectangle().getHeight() * (complexObject.getPixelSpacingY(dicomImage)));            
        }
        else return 0;
    }
	
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay,ImageSlice currentImageSlice) {
		// Only the two defining corners are copied; the constructor derives the other two from
		// them and resets their painted state and shape.
		BasicObjectRectangle copy = new BasicObjectRectangle(
				(BasicObjectPoint) topLeftPoint.getObjectCopy(objectOverlay,null), 
				(BasicObjectPoint) bottomRightPoint.getObjectCopy(objectOverlay,null),
				objectOverlay);
		return(copy);
	}
    
	@Override
	public BasicObject copyValues(BasicObject object) {
	  return null;
	}
	
	/**
	 * Half of the size difference is removed from the smallest corner and added to the largest
	 * one, so the centre stays fixed. Width 10 resized to 14 moves each side by 2.
	 */
	public void resizeWithDimension(Dimension newDimension) {
		double newWidth = newDimension.getWidth();
		double newHeight = newDimension.getHeight();
		
		double diffJ = (newWidth - getImageRectangle().getWidth())/2;
		double diffI = (newHeight - getImageRectangle().getHeight())/2;
		getTopLeftCorner().getParams().setImagePoint(getTopLeftCorner().getParams().getImagePoint().minus(new ImagePoint(diffJ,diffI)));
		getBottomRightCorner().getParams().setImagePoint(getBottomRightCorner().getParams().getImagePoint().plus(new ImagePoint(diffJ,diffI)));
		// Finds which named handle now holds an extreme corner and replays the matching neighbour
		// updates, so that all four handles agree before the size and rectangle are recomputed.
		if(getTopLeftCorner() == topLeftPoint || getBottomRightCorner() == topLeftPoint) {
			todoWhenTopLeftPointChange();
			todoWhenBottomRightPointChange();
		}
		else if(getTopLeftCorner() == topRightPoint || getBottomRightCorner() == topRightPoint) {
			todoWhenTopRightPointChange();
			todoWhenBottomLeftPointChange();
		}
		else if(getTopLeftCorner() == bottomRightPoint || getBottomRightCorner() == bottomRightPoint)
			todoWhenBottomRightPointChange();
		else if(getTopLeftCorner() == bottomLeftPoint || getBottomRightCorner() == bottomLeftPoint)
			todoWhenBottomLeftPointChange();
		adjustHeightAndWidth();
		adaptRectangle();
	}

    @Override
    public BasicObjectRectangleParams getParams() {
	   // The cast relies on initialiseParams and setParams only ever storing
	   // BasicObjectRectangleParams.
	   return (BasicObjectRectangleParams) super.getParams();
    }
    @Override
    public void setParams(BasicObjectParams basicObjectParams) {
    	// Params of any other type are silently ignored, leaving the current params in place.
    	if ( basicObjectParams instanceof BasicObjectRectangleParams ) {
		super.setParams(basicObjectParams);
           }
    }    
}
