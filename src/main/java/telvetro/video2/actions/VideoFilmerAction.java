/*
 * Opens the filmer print preview for the video window's first slice. The export image gets a
 * default window/level when both values are zero, and the displayed image's zoom and offsets. It
 * is tied to the window's study and sent with the visible part of the slice, clipped to the image.
 * isValid enables the action only on tmr.isTmrHE with the dicom or print permission.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.actions.Action;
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

import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.gui.VideoImageWindowSlice;

public class VideoFilmerAction extends Action {
	private static final long serialVersionUID = 1L;
	
	VideoImageWindow videoImageWindow;
	
	public VideoFilmerAction(VideoImageWindow iw) {
		super("Filmer", Language.translate("Filmer"), "print-preview_32.png");
		setTooltip(Language.translate("Filmer"));
		// The space bar with no modifiers triggers the action.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
		this.videoImageWindow = iw;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {

		// Uses slice 0 only and casts it, so the window's slice list must be non-empty and hold a
		// VideoImageWindowSlice.
		VideoImageWindowSlice slice = (VideoImageWindowSlice)videoImageWindow.getImageSlices().get(0);
		dicomImage image = slice.getDicomImageForExport();
		//what matters is the slice param of current window
		sliceParam sliceParam = image.getSliceParam();
		//hack for window/level
		dicomImage diOr = slice.getDicomImage();
		sliceParam spOr = diOr.getSliceParam();

		// Both values at zero are replaced by contrast 127 and luminance 255; any other pair is
		// kept as it is.
		if (sliceParam.getLuminance() == 0 && sliceParam.getContraste() == 0) {
			sliceParam.setContraste(127);
			sliceParam.setLuminance(255);
		}

		// Ratio, zoom and offsets come from the displayed image so the printed framing matches the
		// screen, while window/level stays from the export image.
		sliceParam.setLastRatio(spOr.getLastRatio());
		sliceParam.setZoomInside(spOr.getZoomInside());
		sliceParam.setOffsetX(spOr.getOffsetX());
		sliceParam.setOffsetY(spOr.getOffsetY());

		DisplayedStudy study = videoImageWindow.getBaseDisplayedStudy();

		image.setDicomStudy(study.getDicomStudy());

		// The slice's screen area, (0,0) to (width,height), is mapped to image coordinates and
		// clipped to the image; e.g. a view mapping to (-50,-20)-(690,500) on a 640x480 image
		// becomes (0,0)-(640,480).
		Rect2D<ImagePoint> partOfTheImageToPrint = slice.computeRealRectangle(new Rect2D<>(new ScreenPoint(0.0,0.0), new ScreenPoint(slice.getWidth(),slice.getHeight())));
		partOfTheImageToPrint = partOfTheImageToPrint.computeIntersection(new Rect2D<>(new ImagePoint( 0.0,0.0), new ImagePoint( image.getWidth(), image.getHeight())));

		FilmerWindow.previewImages(-1.0F, study, 
				VectorUtilities.newVector(new ImageToPrintForFilmer(image, partOfTheImageToPrint)), null, videoImageWindow, videoImageWindow, false); 
	}

				
	@Override
	public boolean isValid() {
		// Both permission properties default to false when unset, so at least one must be set true
		// explicitly.
		return tmr.isTmrHE() && 
				(thisLorratecApplication.getBooleanProperty("dicomPermission", false) || thisLorratecApplication.getBooleanProperty("printPermission", false)); 
	}
}
