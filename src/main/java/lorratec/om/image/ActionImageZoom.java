/*
 * Zoom tool in which a vertical drag or the wheel changes the slice's zoomInside value and then
 * shifts the offset so the image point under the press stays in place. start turns the pressed
 * point into image coordinates, mirroring it first when X is flipped, and changeZoom uses that
 * point as its anchor. stop clears the drag state and sets zoom and offset once more with the flag
 * false, where drag calls pass true. Zoom never falls below getMinimumZoomInside.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

/**
 * This class allows an action of type Zoom.
 * - zoom : drag vertically or use the wheel to zoom in or out the image
 *
 */
public class ActionImageZoom extends ActionImage {
    public static final String ID = "zoom";

    /**
     * Build the action.
     */
    public ActionImageZoom() {
        super("Zoom");
        displayName         = Language.translate("Zoom");
               super.setIconName("zoom.gif");
               toolName = ID;
               setWheelable(true);
    }

    public void move(ImageSlice is, MouseEvent me) {}

    public void start(ImageSlice is,MouseEvent mouseEvent) {
        is.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
        Point p = mouseEvent.getPoint();
        // With a flipped X offset the screen x is mirrored, so the anchor matches the pixel shown
        // under the pointer.
        if(is.isOffsetXFlipped()) {
            p = new Point(is.getWidth() - p.x, p.y);
        }
        is.lastMousePressedPosition = new Point((is.computeRealX(p.x) ), (is.computeRealY(p.y) ) );
    }

    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        changeZoom(is, 0, false, mouseEvent.getPoint());
    }

    private void changeZoom(ImageSlice is, int diffInPixels, boolean absolute, Point p) {
        if(is == null) return;
        if (is.lastDragPosition == null) {
            is.lastDragPosition = p;
        }

        // if the event is not called from scroll, diffInPixels is not valid
        if (absolute == false)
            if (p != null) {
                // Measured from the previous event, not from the press: a 5-pixel drag down adds
                // 10 to zoomInside.
                diffInPixels = p.y - is.lastDragPosition.y;
            }

    		DisplayedImageParam slicePar = is.getSliceParam();

    		int offxOr = slicePar.getOffset().x;
    		int offyOr = slicePar.getOffset().y;
    		float offxOld = is.transformImageOffsetXToScreenLeftBorder(offxOr);
    		float offyOld = is.transformImageOffsetYToScreenTopBorder(offyOr);
    		float zoomxOld = slicePar.getCurrentZoomX();
    		float zoomyOld = slicePar.getCurrentZoomY();
    		// Modify zoom, never below the minimum zoom
    		float zoomInside = slicePar.getZoomInside() + diffInPixels*2;
            boolean maxZoomOutReached = false;
            // When the value is clamped, maxZoomOutReached makes the offset stay as it was.
            if(zoomInside < getMinimumZoomInside(is)) {
                maxZoomOutReached = true;
                zoomInside = getMinimumZoomInside(is);
            }
    		slicePar.setZoomInside(zoomInside, true);
    		float zoomxNew = slicePar.getCurrentZoomX();
    		float zoomyNew = slicePar.getCurrentZoomY();
    		//other approach to ensure the pixel pointed by mouse is fixed at the same position on the screen
    		float offxDiff = 0;
    		float offyDiff = 0;
    		float deltax = 0.0f;
    		float deltay = 0.0f;
            // need to recompute offset to fix the pixel pointed by mouse
    		if(Math.abs(zoomxOld - zoomxNew) > 1e-5) {
    			if(is.lastMousePressedPosition != null) {
    				deltax =  is.lastMousePressedPosition.x * (zoomxOld - zoomxNew);
    			}else {
    				offxDiff = offxOld + p.x * (zoomxOld - zoomxNew);
    			}
    		}
    		if(Math.abs(zoomyOld - zoomyNew) > 1e-5) {
    			if(is.lastMousePressedPosition != null) {
    				deltay =  is.lastMousePressedPosition.y* (zoomyOld - zoomyNew);
    			}else {
    				offyDiff = offyOld + p.y * (zoomyOld - zoomyNew);
    			}
    		}
    		// With no pressed position, for example wheel use without a press, deltax and deltay
    		// stay 0 and the borders keep their old screen position.
    		offxDiff = offxOld + deltax;
    		offyDiff = offyOld + deltay;
            if(!maxZoomOutReached) {
        		// Only the X offset passes through stickToBorder; the Y offset is set as computed.
        		slicePar.setOffset(is.stickToBorder(is.transformScreenLeftBorderToImageOffsetX(offxDiff)), is.transformScreenTopBorderToImageOffsetY(offyDiff), true);
            }
            // Applies the minimum again after the offset has been set.
            if(slicePar.getZoomInside() <= getMinimumZoomInside(is)) {
                slicePar.setZoomInside(getMinimumZoomInside(is));
            }
        is.lastDragPosition = p;
    }

    private int getMinimumZoomInside(final ImageSlice slice) {
        // When the whole image fits in the slice, the minimum is 10000 divided by lastRatio,
        // rounded: a lastRatio of 50 gives 200. Otherwise the value comes from the slice
        // parameters.
        if(slice.getDicomImage().getWidth() <= slice.getWidth() && slice.getDicomImage().getHeight() <= slice.getHeight()) {
            return Math.round(10000.0f / slice.getSliceParam().getLastRatio());
        } else {
            return slice.getSliceParam().getMinimumZoomInside();
        }
    }

    public void scroll(ImageSlice is, MouseWheelEvent me) {
        // A positive rotation, toward the user, raises zoomInside.
        changeZoom(is, me.getWheelRotation()*10, true, me.getPoint());
    }


    public void stop(ImageSlice is,MouseEvent mouseEvent) {
        is.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        is.lastDragPosition = null;
        is.lastMousePressedPosition = null;
        DisplayedImageParam slicePar = is.getSliceParam();
        // Sets the same zoom and offset again, with the flag false this time.
        slicePar.setZoomInside(slicePar.getZoomInside(), false);
        slicePar.setOffset(slicePar.getOffset(), false);
    }

    public boolean is2DAction() {
        return true;
    }

    public boolean is3DAction() {
        return true;
    }

    public int getPropertyNumber() {
        return 1;
    }

    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0);
    }

    public boolean isActionValid(ImageSliceViewer viewer) {
        boolean valid;
        // Not offered in VideoImageWindow viewers; all other viewers use the inherited check.
        if(viewer instanceof VideoImageWindow) {
            valid = false;
        } else {
            valid = super.isActionValid(viewer);
        }
        return valid;
    }

}
