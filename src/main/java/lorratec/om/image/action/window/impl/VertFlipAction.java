/*
 * Flips the image shown in the last clicked slice vertically, as a post-processing step on its
 * display parameters. The action is offered only while exactly one study is displayed, and it is
 * bound to Alt+V.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

public class VertFlipAction extends ImageWindowAction {

	public VertFlipAction(ImageWindow iw) {
		super(iw, "VertFlip", Language.translate("Vertical Flip"), "flip-vertical_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_MASK) );
	}
	

	public void actionPerformed(ActionEvent e) {
		ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
   	    // With no slice clicked yet, the action does nothing.
   	    if (lastClickedImageSlice != null) {
   	        DisplayedImage  dcmImage = lastClickedImageSlice.getCurrentDisplayedImage();
   	        dcmImage.getParameters().postProcess(dicomImage.PostProcessingType.FLIP_VERTICAL);
   	        
   	        dicomStudy study = dcmImage.getDicomImage().getDicomStudy();

            // Runs after the flip is applied. It passes the study's own StudyInstanceUID back into
            // createDicomNumbersAndUids on that same study.
            study.createDicomNumbersAndUids(study.getStudyInstanceUID());
   	    }
	}

	@Override
    public boolean isValid() {
	    // For example, two side-by-side studies give a size of 2, so the action is not valid.
	    return getImageSliceViewer().getDisplayedStudies().size() == 1;
    }

}
