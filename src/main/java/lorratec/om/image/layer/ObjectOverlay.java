/*
 * Abstract base for an editable overlay drawn on an image slice. Each object keeps its image link
 * in its ObjectOverlayParams references and can belong to a MultiSliceObject, whose study layer
 * selects the ImageLayerObjects the object is registered in on that image. Registration follows a
 * set order: setReference stores the references and multi-slice object, addMe registers the
 * object, and removeMe undoes both before clearing the links. Static helpers convert points
 * between image and display coordinates through the slice's post-processings, and draw outlined
 * text labels kept inside the displayed image bounds. A shared static counter numbers objects;
 * setNumber keeps it above every number assigned so far.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;

/**
 * Basic class for real objects, painted and manipulated by the editor
 * for drawing ROIs on top of sliceWindows. Each <b>ObjectOverlay</b> may
 * contain a <b>MultiSliceObject</b> hierarchical description for speedy
 * MPR and cumulative operations.
 */
public abstract class ObjectOverlay implements Serializable
{
    //=========================
    //-- Protected attributes
    //=========================
    protected MultiSliceObject myMultiSliceObject = null;

    
    /**
     * Returns the Object's parameters
     */
    public abstract ObjectOverlayParams getObjectOverlayParams();
    
    //==========================
    //-- Private static members
    //==========================
    /** Next object number */
    private static int counter = 0;
    //=========================
    //-- Public static members
    //=========================
    public static final String UNIT_MM="mm";
    public static final String UNIT_PIX="pix";
	/**
	 * Each anchor names the corner (or centre) of the label rectangle that sits at the given
	 * position; drawString moves the position to the rectangle's top-left from it, and any other
	 * value is treated like NW.
	 */
	public static final int TEXT_ANCHOR_SW = 0;  // sud ouest
	public static final int TEXT_ANCHOR_NW = 1;  // nord ouest
	public static final int TEXT_ANCHOR_NE = 2;  // nord est
	public static final int TEXT_ANCHOR_SE = 3;  // sud est
	public static final int TEXT_ANCHOR_CENTER = 4;


    /**
     * Only stored and returned by setImageSlice and getImageSlice here.
     */
    protected ImageSlice currentImageSlice = null;
    
    //==============
    //-- Constructor
    //==============
    ObjectOverlay()
    {
        // setNumber raises counter past the number given, so successive objects get 0, 1, 2 and so
        // on; if the params are still null at this point, setNumber returns without numbering and
        // counter stays as it was.
        setNumber(counter);
    }
    
    
    /**
     * Unlike the other overload, this registers the object with the slice's objects provider and
     * does not call addMe.
     */
    public void setReference(ImageSlice imageSlice, MultiSliceObject msobj)
    {
        setReference(imageSlice.getObjectReferences());
        
        myMultiSliceObject = msobj;
        
        imageSlice.getObjectsProvider().addObject(this);
        
        
    }
    
    public boolean setReference(ObjectReferences ref, MultiSliceObject msobj)
    {
        setReference(ref);
        
        myMultiSliceObject = msobj;
        
        return addMe();
    }
    
    /**
     * Needs the object references to be set first, because their dicomImage is read without a null
     * check.
     */
    public boolean addMe()
    {
        dicomImage di = getObjectOverlayParams().getObjectReferences().getDicomImage();
        return addMe(di);
    }
    
    /**
     * The object is added to the multi-slice object even when no image or layer is found; true
     * means it was also added to the image layer. Example: a null di leaves it registered only in
     * the multi-slice object and returns false.
     */
    public boolean addMe(dicomImage di)
    {
        if (myMultiSliceObject != null)
        {
            myMultiSliceObject.addObject(this);
            
            if (di != null)
            {
                ImageLayerObjects il = (ImageLayerObjects)di.getImageLayers().getImageLayer(myMultiSliceObject.getStudyLayer());
                if (il != null)
                {
                    il.addObject(this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the image-layer entry is removed; the multi-slice object and the references are kept,
     * unlike removeMe.
     */
    public boolean removeMeFromImageLayer()
    {
        if (myMultiSliceObject != null)
        {
            dicomImage di =getObjectOverlayParams().getObjectReferences().getDicomImage();
            if (di != null){
                ImageLayerObjects il = (ImageLayerObjects)di.getImageLayers().getImageLayer(myMultiSliceObject.getStudyLayer());
                if (il!=null){
                    il.removeObjectRefs(this);
                    return true;
                }
            }
        }
        return false;
    }
    
    public dicomImage getDicomImage()
    {
        if (getObjectOverlayParams().getObjectReferences() == null)
            return null;
        return getObjectOverlayParams().getObjectReferences().getDicomImage();
    }
    
    /**
     * The references are stored even when null. The display unit comes from the image's own unit
     * first, else pixels when the image is not in millimetres, else millimetres.
     */
    public void setReference(ObjectReferences ref)
    {
        getObjectOverlayParams().setObjectReferences(ref);
        if (ref == null) return;
        dicomImage di = ref.getDicomImage();
        if (di != null)
        {
            if (di.getUnit() != null)
                getObjectOverlayParams().setMeasureDisplayUnit(di.getUnit());
            else
            if (!di.isInMillimeters)
                getObjectOverlayParams().setMeasureDisplayUnit(UNIT_PIX);
            else
                getObjectOverlayParams().setMeasureDisplayUnit(UNIT_MM);
        }
    }
    
    public MultiSliceObject getMultiSliceObject()
    {
        return myMultiSliceObject;
    }
    
    /**
     * Returns null when the references, their image or the multi-slice object is missing.
     */
    public ImageLayerObjects getImageLayer()
    {
        if (getObjectOverlayParams().getObjectReferences() != null && getObjectOverlayParams().getObjectReferences().getDicomImage() != null && myMultiSliceObject != null)
            return (ImageLayerObjects)getObjectOverlayParams().
                getObjectReferences().
                getDicomImage().
                getImageLayers().
                getImageLayer(myMultiSliceObject.getStudyLayer());
        else
            return null;
    }
    
    public abstract boolean isComplete();
    
    /**
     * 
     * @return true if all slice have the complexobject assciated with complete layer number
     */
    public boolean isOnAllSlices()
    {
        // False when there is no multi-slice object or it has no study layer.
        if (myMultiSliceObject != null)
        {
            StudyLayerObjects sl = myMultiSliceObject.getStudyLayer();
            if (sl != null)
            {
                return sl.isObjectOnAllSlices(this);
            }
        }
        return false;
    }
    
    /**
     * Add or remove from all slice the complexobject with complete layer number
     */
    public boolean setOnAllSlices(boolean on)
    {
        if (myMultiSliceObject != null)
        {
            StudyLayerObjects sl = myMultiSliceObject.getStudyLayer();
            if (sl != null)
            {
                return sl.setObjectOnAllSlices(this, on);
            }
        }
        return false;
    }
    
    /**
     * Get the processing color 
     */
    public Color getColor()
    {
        // Precedence: the object's own color, then the default color when it has no multi-slice
        // object, then the multi-slice object's color.
        if (getObjectOverlayParams().getColor() != null)
            return getObjectOverlayParams().getColor();
        if (myMultiSliceObject == null)
            return MultiSliceObject.DEFAULT_COLOR;
        
        return myMultiSliceObject.getColor();
    }
    
    /**
     * Duplicate Object
     */
    abstract ComplexObject copy(MultiSliceObject msref);
    
    /**
     * The number goes through setNumber, so copying can also raise the shared counter.
     */
    protected void copyData(ObjectOverlay ol)
    {
        if (ol == null)
            return;
        
        ol.setNumber(getObjectOverlayParams().getNumber());
        ol.getObjectOverlayParams().setMeasureDisplayUnit(getObjectOverlayParams().getMeasureDisplayUnit()); // peut etre null !!
    }
    
    /**
     * Remove all references on the object to dispose
     */
    public void removeMe()
    {
        // Order matters: the image-layer lookup needs the references, so the object leaves the
        // layer first, then the multi-slice object, and only then are the references and the
        // multi-slice link cleared.
        if (myMultiSliceObject != null)
        {
            StudyLayerObjects sl = myMultiSliceObject.getStudyLayer();
            if (sl != null)
            {
                if (getObjectOverlayParams().getObjectReferences() != null && getObjectOverlayParams().getObjectReferences().getDicomImage() != null)
                {
                    ImageLayerObjects il = (ImageLayerObjects)getObjectOverlayParams().getObjectReferences().getDicomImage().getImageLayers().getImageLayer(sl);
                    if (il != null)
                        il.removeObjectRefs(this);
                }
                
                if (this.myMultiSliceObject != null)
                    this.myMultiSliceObject.removeObjectRefs(this);
            }
        }
        
        setReference(null);
        
        myMultiSliceObject = null;
    }
    
    /**
     * Paint the object on a damn limited screen
     */
    public abstract void paint(Graphics g, ImageSlice imageSlice, boolean selected);
    
    public Point2D.Double computeDisplayPointWithComplexParams(double x,double y, ImageSlice imageSlice)
    {
        return computeDisplayPoint(x,y,imageSlice, computeAllPostProcessings(imageSlice));
    }


    /**
     * Subclasses can override this to change the post-processings applied in
     * computeDisplayPointWithComplexParams.
     */
    protected List<dicomImage.PostProcessingType> computeAllPostProcessings(ImageSlice is)
    {
        return is.getSliceParam().getAllPostProcessings();
    }
    
    public static Point2D.Double computeDisplayPoint(double x,double y, ImageSlice imageSlice, List<dicomImage.PostProcessingType>  allPostProcessings){
        
        // The image point is first mapped through the post-processings, then converted to display
        // coordinates by the slice.
        Point2D.Double point = imageSlice.getCurrentDisplayedImage().getDicomImage().getPostProcessedPoint(new Point2D.Double(x,y),allPostProcessings);    
        double xNew = imageSlice.computeDisplayXDouble(point.x);
        double yNew = imageSlice.computeDisplayYDouble(point.y);  
        
        
        return new Point2D.Double(xNew, yNew);
    }
    
    public static Point2D.Double computeDisplayPoint(double x,double y, ImageSlice imageSlice){ 
        return computeDisplayPoint(x, y, imageSlice, imageSlice.getSliceParam().getAllPostProcessings());
    }
    
    /**
     * Get the surface or length depending on number of points in object
     * Surface/Length is computed according to the image pixelSpacing units.
     */
    public double getSurfaceMeasure()
    {
        // Returns 0 unless a subclass overrides it.
        return 0.0;
    }
    
    public static int computeTextLabelHeight(String[] texts, Font f)
    {
        // One font size per line plus 3 pixels; for example, a 12-point font with 2 lines gives
        // 27.
        return f.getSize()*texts.length + 3;
    }
    
    /**
     * Draws a list of strings of texts around posx,posy according to the anchor point,
     * after storing the label size in the object's parameters.
     * If necessary, the text is shifted to stay visible in the current slice window.
     * @return The text rectangle
     */
    protected Rectangle drawString(String[] texts, double posx, double posy, int anchorPoint,  Graphics g, ImageSlice imageSlice)
    {
        Font f = g.getFont(); 
        int width = 0;
        for (String text : texts)
           width = Math.max(width, g.getFontMetrics().charsWidth(text.toCharArray(), 0, text.length()));
        
        // The stored width has no margin; the static drawString adds 4 pixels to the rectangle it
        // returns.
        getObjectOverlayParams().setLabelRectWidth(width);
        getObjectOverlayParams().setLabelRectHeight(computeTextLabelHeight(texts, f));

        return drawString(texts, new ScreenPoint(posx,posy), anchorPoint, g, imageSlice);
    }
    
    /**
     * Draws a list of strings of texts around posx,posy according to the anchor point.
     * If necessary, the text is shifted to stay visible in the current slice window.
     * @return The text rectangle
     */
    public static Rectangle drawString(String[] texts, Point3D position, 
                                       int anchorPoint,  Graphics g, ImageSlice imageSlice)
    {
        double posx = position.getX();
        double posy = position.getY();
        
        Font f = g.getFont();
        int width = 0;
        for (String text : texts)
           width = Math.max(width, g.getFontMetrics().charsWidth(text.toCharArray(), 0, text.length()));
        
        // With no text, or only empty strings, nothing is drawn and a zero-size rectangle at the
        // position is returned.
        if (width == 0) return new Rectangle((int)posx, (int)posy, 0, 0);
        
        int height = computeTextLabelHeight(texts, f);
        
        // Moves the position to the top-left of the label. Example: SE at (100,100) with width 50
        // and height 27 gives (50,73).
        switch(anchorPoint)
        {
            case TEXT_ANCHOR_SW:
            {
                posy -= height;
            } break;
            case TEXT_ANCHOR_NW:
            {
            } break;
            case TEXT_ANCHOR_NE:
            {
                posx -= width;
            } break;
            case TEXT_ANCHOR_SE:
            {
                posx -= width;
                posy -= height;
            } break;
            case TEXT_ANCHOR_CENTER:
            {
                posx -= width/2;
                posy -= height/2;
            } break;
        }
        
        // 2 pixel margin on each side of the text
        posx -= 2;
        width= width + 4;
        
        // Compute text rect bounds
        Point2D.Double displayPointMin = computeDisplayPoint(1,1,  imageSlice);
            // The image bounds on screen run from image point (1,1) to the full-image size, scaled
            // by the full-to-current ratios; min and max are taken per axis because the two mapped
            // corners need not come out ordered.
            dicomImage myDicomImage = imageSlice.getCurrentDisplayedImage().getDicomImage();
        Point2D.Double displayPointMax = computeDisplayPoint(myDicomImage.getWidth()  * myDicomImage.getXratioFullImageCurrentImage(),
                                                     myDicomImage.getHeight() * myDicomImage.getYratioFullImageCurrentImage(),
                                                     imageSlice);
        double xmin = Math.min(displayPointMin.x, displayPointMax.x);
        double ymin = Math.min(displayPointMin.y, displayPointMax.y);
        double xmax = Math.max(displayPointMin.x, displayPointMax.x);
        double ymax = Math.max(displayPointMin.y, displayPointMax.y);

        double dx = 0;
        double dy = 0;
        // The label is pushed back inside the bounds. Example: xmin 0, xmax 512, width 60, posx
        // 480 gives posx 452. The left edge is checked first, so a label wider than the image is
        // aligned on the left.
        if (posx < xmin)
        {
            dx = xmin - posx;
            posx = xmin;
        }
        else
        if (posx+width > xmax)
        {
            dx = (xmax - width) - posx ;
            posx = xmax - width;
        }
        
        if (posy < ymin)
        {
            dy = ymin - posy;
            posy = ymin;
        }
        else
        if (posy+height > ymax)
        {
            dy = (ymax - height) - posy ;
            posy = ymax - height;
        }

        // drawOutLineString changes the Graphics color, so the caller's color is put back
        // afterwards.
        Color lastColor = g.getColor();
        drawOutLineString(f, posx, posy, texts, g, lastColor);
        g.setColor(lastColor);

        return new Rectangle((int)posx, (int)posy, width, height);
    }

    public static void drawOutLineString(Font f, double posx, double posy, String[] texts, Graphics g, Color color){
        drawOutLineString(f, posx, posy, texts, g, color, Color.BLACK);
    }
    public static void drawOutLineString(Font f, double posx, double posy, String[] texts, Graphics g, Color color, Color bgColor){
        // Each line is drawn nine times in gray at offsets of -1 to 1 on both axes, making a halo,
        // then once in the given color on top. Line i has its baseline at posy plus (i+1) font
        // sizes, so posy is the top of the label, and the extra 2 pixels match the left margin.
        for (int i=0; i<texts.length;i++){
            g.setColor(Color.GRAY);

            for(int j=-1; j<=1;j++){
                for(int k=-1; k<=1;k++){
                    g.drawString(texts[i],(int)posx + 2  + j, (int)posy + (i+1)*f.getSize() + k);
                } 
            } 

            g.setColor(color);

            // j'affiche le texte
            g.drawString(texts[i],(int)posx + 2, (int)posy + (i+1)*f.getSize());
        }
    }
    
    public void setNumber(int number)
    {
        // Without params nothing is numbered and the counter is unchanged.
        if (getObjectOverlayParams() == null) return;
        getObjectOverlayParams().setNumber(number);
        // Keeps new numbers from reusing assigned ones. Example: setNumber(10) with counter at 3
        // moves counter to 11.
        if (number >= counter)
        	counter = number + 1;
    }
    
    protected Point2D.Float computeRealPointWithComplexParams(double x,double y, ImageSlice is)
    {
        // Hook for subclasses; by default it is the plain computeRealPoint.
        return computeRealPoint(x,y,is);
    }
    
    public static Point2D.Float computeRealPoint(double x,double y, ImageSlice is)
    {
        // Reverses computeDisplayPoint: the slice gives the current-image point, the ratios scale
        // it to the full image, and the post-processings are undone last.
        float xNew = is.computeRealFloatX((float)x) * is.getCurrentDisplayedImage().getDicomImage().getXratioFullImageCurrentImage();
        float yNew = is.computeRealFloatY((float)y) * is.getCurrentDisplayedImage().getDicomImage().getYratioFullImageCurrentImage();   
        Point2D.Double point =(is.getCurrentDisplayedImage().getDicomImage().getUnPostProcessedPoint(new Point2D.Double(xNew,yNew), is.getSliceParam().getAllPostProcessings())); 
   
        return new Point2D.Float((float)point.x, (float)point.y);
    }
    
    public void setColor(Color c)
    {
    	setColor(c,false);
    }
    
    public void setColor(Color c,boolean keepinitialColor)
    {
    	// The first color change records the color shown before it as the initial color.
    	if (getObjectOverlayParams().getInitialColor() == null)
    		getObjectOverlayParams().setInitialColor(getColor());
        // The color is also set on the multi-slice object, which getColor uses for objects that
        // have no color of their own.
        if (getMultiSliceObject() != null)
     	   getMultiSliceObject().setColor(c);
        getObjectOverlayParams().setColor(c);
        // With keepinitialColor true the recorded initial color is kept, so it can be brought back
        // later; otherwise the new color becomes the initial one.
        if (!keepinitialColor)
       	   getObjectOverlayParams().setInitialColor(c);
    }

    
    public boolean isVolumic()
    {
        return false;
    }

    public boolean inMultiSliceMeasure()
    {
        return false;
    }

    public abstract void setEnabled(boolean b);
    
    public abstract boolean isEnabled();

    protected Color getInitialColor()
    {
        // The initial color is captured lazily from the current color on first request.
        if (getObjectOverlayParams().getInitialColor()==null){
            getObjectOverlayParams().setInitialColor(getColor());
        }
        return getObjectOverlayParams().getInitialColor();
    }




    public void setImageSlice(ImageSlice imageSlice)
    {
        currentImageSlice=imageSlice;
    }
    
    public ImageSlice getImageSlice()
    {
        return currentImageSlice;
    }



    public void setMultiSliceObject(MultiSliceObject o)
    {
        // Only the field is set; no registration with the multi-slice object or the image layer
        // takes place, unlike setReference.
        myMultiSliceObject = o;
    }
}
