/*
 * Text actor that shows the slab thickness and projection method of an MPR slice and also lets the
 * user edit them with the mouse. Its text and colour come from the MprMipParams of the slice's
 * current filter: white when no projection is active, orange otherwise. A click toggles between no
 * projection and the last method. A vertical drag, set up by mousePressed, changes the thickness
 * relative to the value captured at the press. Dragging down to the minimum slice thickness
 * switches projection off.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.MessageFormat;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MipMethod;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.util.Language;
import lorratec.util.MathTools;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprMipParams;

public class DisplayedTextMipParams extends DisplayedTextActor implements MouseListener, MouseMotionListener {
	/**
	 * Thickness change per pixel of vertical drag: with 0.1, a 10-pixel drag changes the size by
	 * 1.0.
	 */
	static final double		DEFAULT_MOUSE_MOTION_FACTOR = 0.1;
	
	int mouseDragStartX = -1;	// used for mousePressed, mouseReleased
	int mouseDragStartY = -1;	// used for mouseDragged, mousePressed, mouseReleased
	/**
	 * Baseline for the drag. Each new size is computed from it and the total displacement since
	 * the press, not accumulated per event.
	 */
	double mouseDragStartMip;	// used for mouseDragged
	MipMethod mouseDragMipStartMethod;	// used for mouseDragged
	double mouseMotionFactor = DEFAULT_MOUSE_MOTION_FACTOR;
	
	
    public DisplayedTextMipParams(ImageSlice imageSlice, DisplayedTextList.Corner corner) {
    	this(imageSlice, corner, 0);
    }

    public DisplayedTextMipParams(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        calculateMinThickness();
		setPainter(new DisplayedTextBasicPainter(this) {
			@Override
			public Color getColor() {
				Color	color = Color.WHITE;
				MprMipParams	params = getSliceMipParams();
				if(params != null && params.getMipMethod() != MipMethod.MIP_NONE)
					color = Color.ORANGE;
				return color;
			}
			
		});
    }

    @Override
    public Object getText() {
        // Nothing is drawn until the slice shows an image that has a header.
        if (getImageSlice() == null || getImageSlice().getCurrentlyDisplayedDicomImage() == null || getImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader() == null)
            return null;

        StringBuilder	text = null;
        MprMipParams	params = getSliceMipParams();
        double			mipSize = params != null ? params.getMipSize() : 0;
        
        if(params != null) {
        	text = new StringBuilder();
            switch(params.getMipMethod()) {
	    		// Falls through: with no projection, the shown thickness is the minimum slice
	    		// thickness, under the same T label as averaging.
	    		case MIP_NONE: 
	    			mipSize = calculateMinThickness();
	    		case MIP_AVERAGE: 
	    			text.append(Language.translate("T")).append(": ");
	    			break;
	    		case MIP_MINIMUM: 
	    			text.append(Language.translate("MinIP")).append(": ");
	    			break;
	    		case MIP_MAXIMUM: 
	    			text.append(Language.translate("MIP")).append(": ");
	    			break;
	    		default:
	    			break;
            }
            
            // Whole-body slabs show a word instead of a number; otherwise the size is printed with
            // one decimal, for example 2.0 mm.
            if(params.isWholeBody())
                text.append(Language.translate("Whole"));
            else
                text.append(MessageFormat.format("{0,number,###0.0} mm", MathTools.round(mipSize, 1)));
        }
        return text;
    }
	
	  public MprMipParams getMipParams(MprImageWindowSlice slice) {
		   // Read fresh on each call from the parameters of the slice's current filter.
		   return slice.getCurrentFilter().getParam().getMipParams();
	  }

	  @Override
	    public boolean isValid() {
		  	if(!super.isValid())
		  		return false;
	    	return !getImageSlice().specialPaintMode;
	    }
	    
	    @Override
	    public boolean isVisible() {
	    	 // Unlike the debug texts, this one follows the viewer's display-text setting and also
	    	 // needs a large enough slice and slice parameters.
	    	 if(!isSliceLargeEnoughToDisplayText())
	    		 return false;
	    	 ImageSliceViewer	imageSliceViewer = getImageSlice().getImageSliceViewer();
	    	 if(getImageSlice().getSliceParam() == null)
	    		 return false;
	    	if(imageSliceViewer == null)
	    		return false;
	    	if(!imageSliceViewer.getImageWindowParam().getDisplayText())
	    		return false;
	    	return true;
	    }
        
   	
		@Override
		public DisplayedTextList.Corner getCorner() {
			return getCornerForMammo(super.getCorner());
		}
    
	/**
	 * Just return this
	 */
	@Override
	public MouseListener getMouseListener() {
		return this;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
     	MprMipParams	params = getSliceMipParams();

     	// A click toggles. From no projection, it restores the last method and makes averaging the
     	// default if averaging is what came back; otherwise it turns projection off and makes that
     	// the default.
     	if(params.getMipMethod() == MipMethod.MIP_NONE) {
	
	       	params.restoreLast();
	 		if(params.getMipMethod() == MipMethod.MIP_AVERAGE)
	   			params.setDefaultMethod(MipMethod.MIP_AVERAGE);
     	}
     	else {
     		params.setMipMethod(MipMethod.MIP_NONE);
     		params.setDefaultMethod(MipMethod.MIP_NONE);
     	}
     	e.consume();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		mouseDragStartX = e.getX();
		mouseDragStartY = e.getY();
     	MprMipParams	params = getSliceMipParams();

     	// A drag started with no projection begins at the minimum thickness with averaging, so
     	// dragging thicker turns averaging on.
     	if(params.getMipMethod() == MipMethod.MIP_NONE) {
     		mouseDragStartMip = calculateMinThickness();
     		mouseDragMipStartMethod = MipMethod.MIP_AVERAGE;
     	}
     	else {
     		mouseDragStartMip = params.getMipSize();
     		mouseDragMipStartMethod = params.getMipMethod();
     	}
     	e.consume();
	}

	/**
	 * Return MIP parameters of the current image slice
	 */
	public MprMipParams getSliceMipParams() {
		MprImageWindowSlice imageSlice = (MprImageWindowSlice)getImageSlice();
     	return getMipParams(imageSlice);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		mouseDragStartX = -1;
		mouseDragStartY = -1;
     	e.consume();
	}

	
	/**
	 * Just return this
	 */
	@Override
	public MouseMotionListener getMouseMotionListener() {
		return this;
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		MprMipParams	params = getSliceMipParams();
		// Moving up gives a negative delta and a thicker slab: starting at 5.0 and dragging 20
		// pixels up gives 5.0 + 2.0 = 7.0.
		int				delta = e.getY() - mouseDragStartY;
		double			newMipValue = mouseDragStartMip - delta * mouseMotionFactor;
		
		// At or below the minimum, the size is clamped and no projection becomes the current,
		// default and last method.
		if(newMipValue <= calculateMinThickness()) {
			newMipValue = calculateMinThickness();
			params.setDefaultMethod(MipMethod.MIP_NONE);
			params.setMipMethod(MipMethod.MIP_NONE);
			params.setLastMethod(MipMethod.MIP_NONE);
		}
		else if(params.getMipMethod() == MipMethod.MIP_NONE && newMipValue != params.getMipSize()) {
			params.setMipMethod(mouseDragMipStartMethod);
			if(mouseDragMipStartMethod == MipMethod.MIP_AVERAGE)
				params.setDefaultMethod(MipMethod.MIP_AVERAGE);
		}
		params.setMipSize(newMipValue);
		e.consume();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
	
	/**
	 * Change mouse motion factor
	 */
	public void setMouseMotionFactor(double mouseMotionFactor) {
		this.mouseMotionFactor = mouseMotionFactor;
	}
	
	protected float 	calculateMinThickness() {
		return imageSlice.getMinThickness();
	}
	
	@Override
	public Cursor getActorCursor(MouseEvent e) {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

}
