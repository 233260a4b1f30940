/*
 * On Shift+Alt+R, applies ROTATE_270 post-processing to the image displayed in the last clicked
 * slice. It then regenerates the study's DICOM numbers and UIDs from the study instance UID. The
 * action is offered only while exactly one study is displayed.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

/**
 * Rotating the image of the selected slice in anti clockwise.
 * 
 */
public class AntiClockRotationAction extends ImageWindowAction {
	public AntiClockRotationAction(ImageWindow iw) {
		super(iw, "AntiClockRotation", Language.translate("Anti Clockwise Rotation"), "AntiClockRotation_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.Event.SHIFT_MASK | java.awt.Event.ALT_MASK));
	}

	public void actionPerformed(ActionEvent event) {
		ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
		// Nothing happens until a slice has been clicked.
		if (lastClickedImageSlice != null) {
			DisplayedImage currentDisplayedImage = lastClickedImageSlice.getCurrentDisplayedImage();
			currentDisplayedImage.getParameters().postProcess(dicomImage.PostProcessingType.ROTATE_270);
			dicomStudy study = currentDisplayedImage.getDicomImage().getDicomStudy();
			// Runs after the rotation and passes the current study instance UID as the base.
			study.createDicomNumbersAndUids(study.getStudyInstanceUID());
		}
	}

	public boolean isValid() {
		// Only available when a single study is displayed
		return getImageSliceViewer().getDisplayedStudies().size() == 1;
	}
}
