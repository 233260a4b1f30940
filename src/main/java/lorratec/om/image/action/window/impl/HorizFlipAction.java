/*
 * Flips the image in the last clicked slice horizontally, then regenerates the DICOM numbers and
 * UIDs of that image's study. It is offered only when the viewer shows exactly one study, and it
 * is bound to Alt+H.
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

public class HorizFlipAction
	extends ImageWindowAction
{
	public HorizFlipAction( final ImageWindow iw )
	{
		super( iw, "HorizFlip", Language.translate("Horizontal Flip"),
				"flip-horizontal_32.png" );
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_MASK ));
	}


	@Override
	public void actionPerformed( final ActionEvent event )
	{
		final ImageSlice lastClickedImageSlice = getImageSliceViewer().getLastClickedImageSlice();
		// With no slice clicked yet, the action does nothing.
		if ( lastClickedImageSlice != null )
		{
			final DisplayedImage currentDisplayedImage = lastClickedImageSlice.getCurrentDisplayedImage();
			// The flip is applied to the displayed image of the clicked slice only, through its
			// parameters.
			currentDisplayedImage.getParameters().postProcess( dicomImage.PostProcessingType.FLIP_HORIZONTAL );
			final dicomStudy studyOfImage = currentDisplayedImage.getDicomImage().getDicomStudy();
			// Regeneration starts from the study's current instance UID, after the flip has been
			// applied.
			studyOfImage.createDicomNumbersAndUids( studyOfImage.getStudyInstanceUID() );
		}
	}


	@Override
	public boolean isValid()
	{
		// With two studies shown side by side, for example, the size is 2 and the action is
		// hidden.
		return getImageSliceViewer().getDisplayedStudies().size() == 1 ;
	}

}
