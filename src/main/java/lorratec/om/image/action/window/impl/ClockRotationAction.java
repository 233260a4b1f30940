/*
 * On Alt+R, applies ROTATE_90 post-processing to the image displayed in the last clicked slice. It
 * then rebuilds the study's DICOM numbers and UIDs from the study instance UID. Like the
 * anti-clockwise action, it is offered only with one displayed study.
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
 * Rotating the image of the selected slice in clockwise.
 * 
 */
public class ClockRotationAction extends ImageWindowAction {
	public ClockRotationAction(ImageWindow iw) {
		super(iw, "ClockRotation", Language.translate("Clockwise Rotation"), "ClockRotation_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, java.awt.Event.ALT_MASK));
	}

	public void actionPerformed(ActionEvent event) {
		ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
		// Without a clicked slice the shortcut does nothing.
		if (lastClickedImageSlice != null) {
			DisplayedImage currentDisplayedImage = lastClickedImageSlice.getCurrentDisplayedImage();
			currentDisplayedImage.getParameters().postProcess(dicomImage.PostProcessingType.ROTATE_90);
			dicomStudy study = currentDisplayedImage.getDicomImage().getDicomStudy();
			// Runs after the rotation and passes the existing study instance UID as the base.
			study.createDicomNumbersAndUids(study.getStudyInstanceUID());
		}
	}

	public boolean isValid() {
		// Only available when a single study is displayed
		return getImageSliceViewer().getDisplayedStudies().size() == 1;
	}
}
