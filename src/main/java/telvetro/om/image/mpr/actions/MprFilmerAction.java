/*
 * Sends the last clicked MPR slice to the filmer print preview. It takes the slice's export image,
 * copies the on-screen zoom and pan onto it, attaches the slice's study and passes only the part
 * of the image visible in the panel. The action exists only when the tmr HE check passes and the
 * dicomPermission or printPermission property is true.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.image.ImageToPrintForFilmer;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.sliceParam;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprFilmerAction extends MprImageWindowActions.MprImageWindowAction {
	private static final long serialVersionUID = 1L;
	
	public MprFilmerAction(MprImageWindow iw) {
        super(iw, "Filmer", Language.translate("Filmer"), "print-preview_32.png");
        setTooltip(Language.translate("Filmer"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
    }
	
	@Override
    public void actionPerformed(ActionEvent e) {
		// The last clicked slice must be an MPR slice for this cast. The export image is what gets
		// printed; the displayed image only supplies view settings.
		MprImageWindowSlice slice = (MprImageWindowSlice) getMprImageWindow().getLastClickedImageSlice();
		dicomImage image = slice.getDicomImageForExport();
    	sliceParam imageSliceParam = image.getSliceParam();
    	
    	dicomImage originalImage = slice.getDicomImage();
    	sliceParam originalSliceParam = originalImage.getSliceParam();
    	
    	// Only when luminance and contrast are both zero are they replaced, with contrast 127 and
    	// luminance 255; if just one is zero, both are kept.
    	if(imageSliceParam.getLuminance() == 0 && imageSliceParam.getContraste() == 0){
    		imageSliceParam.setContraste(127);
        	imageSliceParam.setLuminance(255);
    	}
    	// Copying the ratio, zoom and offsets frames the export image like the on-screen view.
    	imageSliceParam.setLastRatio(originalSliceParam.getLastRatio());
    	imageSliceParam.setZoomInside(originalSliceParam.getZoomInside());
    	imageSliceParam.setOffsetX(originalSliceParam.getOffsetX());
    	imageSliceParam.setOffsetY(originalSliceParam.getOffsetY());
		
		DisplayedStudy displayedStudy = slice.getDisplayedStudyForRenderingInterface();
		image.setDicomStudy(displayedStudy.getDicomStudy());
		
		// The panel's screen rectangle, from (0, 0) to its width and height, is mapped to image
		// coordinates and clipped to the image bounds. A zoomed-in view therefore prints only what
		// is visible, and a zoomed-out view prints no area outside the image.
		Rect2D<ImagePoint> partOfTheImageToPrint = 
				slice.computeRealRectangle(new Rect2D<ScreenPoint>(new ScreenPoint(0, 0), new ScreenPoint(slice.getWidth(), slice.getHeight())));
		partOfTheImageToPrint = partOfTheImageToPrint.computeIntersection(new Rect2D<ImagePoint>(new ImagePoint(0, 0), new ImagePoint(image.getWidth(), image.getHeight())));
		FilmerWindow.previewImages(-1, displayedStudy, VectorUtilities.newVector(new ImageToPrintForFilmer(image, partOfTheImageToPrint)),
				null, getMprImageWindow(), getMprImageWindow(), false);
	}
	
	@Override
	public boolean isValid() {
		// Both properties default to false when absent.
		return tmr.isTmrHE() && (thisLorratecApplication.getBooleanProperty("dicomPermission", false) || thisLorratecApplication.getBooleanProperty("printPermission", false));
	}
}
