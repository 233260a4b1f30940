/*
 * Drag tool that sets the contrast and luminance of the slice's current displayed image from mouse
 * movement. start sets a hand cursor. Each drag measures the movement since the slice's
 * lastDragPosition and stores new values flagged as adjusting. stop clears lastDragPosition and
 * reapplies the current values with adjusting off. Two formulas are used: a min-max mode, chosen
 * by the study's window parameters, and a default mode in which luminance is either derived from
 * contrast or clamped.
 */
package lorratec.om.image;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ActionImageContrast extends ActionImage {

	public static final String ID="contrast";

	public ActionImageContrast() {
		super("Contrast");
		displayName = Language.translate("Contrast");
		super.setIconName("contrast.gif");
		toolName  = "contrast";
	}

	public void move(ImageSlice is, MouseEvent me) {
	}
	
	public void start(ImageSlice is, MouseEvent mouseEvent) {
		DisplayedImage image = is.getCurrentDisplayedImage();
		if (image == null) {
			return;
		}
		is.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
		
	public void drag(ImageSlice is, MouseEvent mouseEvent) {
		DisplayedImage image = is.getCurrentDisplayedImage();
		if (image == null) {
			return;
		}
		setContrasteAndLuminance(is, mouseEvent, image, true);
	}

	private void setContrasteAndLuminance(ImageSlice is, MouseEvent me, DisplayedImage image, boolean isAdjusting) {
		boolean useOldIvertedBehavior = thisLorratecApplication.getBooleanProperty("contrast.control.inverted", false);
		Point p = me.getPoint();
		// The first drag after stop has no previous point, so it uses itself and both deltas are
		// zero.
		if (is.lastDragPosition == null) {
			is.lastDragPosition = p;
		}
		
		ContrasteAndLuminance contrasteAndLuminance = image.getParameters().getContrasteAndLuminance();
		float contrast = contrasteAndLuminance.getContraste();
		float luminance = contrasteAndLuminance.getLuminance();
		
		if ((is.getImageSliceViewer() != null) && is.getCurrentDisplayedStudy().getImageWindowParam().isMinMaxCB()) {
			
	        // The deltas scale mouse motion to the image's intensity span; the arithmetic is int,
	        // so it truncates before becoming float. With a range of 1000 on a slice 500 pixels
	        // wide, a 50-pixel move gives 100.
	        int pixelIntensityRange   = image.getDicomImage().getMax() - image.getDicomImage().getMin();
	        float pixelIntensityDeltaX = (p.x - is.lastDragPosition.x) * pixelIntensityRange / is.getSize().width;
	        float pixelIntensityDeltaY = (p.y - is.lastDragPosition.y) * pixelIntensityRange / is.getSize().height;

			// In min-max mode luminance moves against horizontal motion. Vertical motion adds to
			// it when viewer.mednuc.contrast.minmax.bottomUpDecrease is true, its default, and
			// subtracts otherwise.
			luminance -= (int) pixelIntensityDeltaX;
	        boolean bottomToTop = thisLorratecApplication.getBooleanProperty("viewer.mednuc.contrast.minmax.bottomUpDecrease", true);
	        if (bottomToTop) {
	    		luminance += (int) pixelIntensityDeltaY;
	        }
	        else {
	    		luminance -= (int) pixelIntensityDeltaY;
	        }
//			from min
			contrast = image.getDicomImage().getMin() + luminance / 2;			
		}
		else {
	        // The range is at least 255, so images with a low maximum still respond to drags.
	        int pixelIntensityRange   = Math.max(image.getDicomImage().getMax(), 255);
	        float pixelIntensityDeltaX = (p.x - is.lastDragPosition.x) * pixelIntensityRange / is.getSize().width;
	        // Contrast then changes by half the vertical delta: a delta of 40 subtracts 20, or
	        // adds 20 when the colours are inverted and contrast.control.inverted is set.
	        float pixelIntensityDeltaY = (p.y - is.lastDragPosition.y) * pixelIntensityRange / is.getSize().height;
			
//			from max		
			contrast += (int) (image.getColors().isColorInverted() && useOldIvertedBehavior ? pixelIntensityDeltaY / 2  : -pixelIntensityDeltaY / 2);			

	        // With saturation computing on, contrast is floored at 0 and luminance is derived from
	        // it through the image's original luminance-to-contrast ratio, so horizontal motion
	        // has no effect.
	        if (is.getCurrentDisplayedStudy().getImageWindowParam().isSaturationComputingUsed()) {
	        	if (contrast < 0) {
					contrast = 0;
				}
	    		luminance = contrast * image.getDicomImage().getOriginalLuminanceOverContrastRatio();
	        }
	        else {

	    		luminance += (int) pixelIntensityDeltaX;
	    		// Luminance keeps the sign it had before this drag. A start value of 0 or more is
	    		// clamped to [1, 65535]; a negative one is clamped to [-65535, -1], so it never
	    		// reaches or crosses zero.
	    		if (contrasteAndLuminance.getLuminance() >= 0) {
	    			if (luminance >= 65535f) {
	    				luminance = 65535f;
	    			}
	    			else if (luminance <= 0) {
	    				luminance = 1;
	    			}
	    		}
	    		else {
	    			if (luminance >=  0) {
	    				luminance = -1f;
	    			}
	    			else if (luminance < -65535f) {
	    				luminance = -65535f;
	    			}
	    		}
	        }		
		}
		
		// isAdjusting is true for drag updates; stop passes false for the final update.
		image.getParameters().setContrasteAndLuminance(new ContrasteAndLuminance(contrast, luminance), isAdjusting);
		is.lastDragPosition = p;
	}

	public void stop(ImageSlice is, MouseEvent mouseEvent) {
		DisplayedImage image = is.getCurrentDisplayedImage();
		if (image == null) {
			return;
		}

		// Clearing the point makes the next drag start with zero delta.
		is.lastDragPosition = null;
		
		// Redraw the image without deactivating the contrast from
		// the display filter.
		image.getParameters().setContrasteAndLuminance(image.getParameters().getContrasteAndLuminance(), false);
		
		is.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public boolean is2DAction() {
		return true;
	}

	public boolean is3DAction() {
		return true;
	}

	public int getPropertyNumber() {
		return 3;
	}

	public KeyStroke getAccelerator() {
		return KeyStroke.getKeyStroke('C', 0);
	}
}
