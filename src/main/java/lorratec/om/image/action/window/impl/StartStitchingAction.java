/*
 * Opens a StitchingViewer on the current window to stitch several acquisitions; the toolbar button
 * uses the shorter label "Stitch".
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.StitchingViewer;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

/**
 * Opens a window allowing to stitch several acquisitions.
 * 
 * @see StitchingViewer#StitchingViewer(ImageWindow)
 */
public class StartStitchingAction extends ImageWindowAction {

	public StartStitchingAction(ImageWindow iw) {
		super(iw, "StartStitching", Language
				.translate("Stitching tool"));
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Stitch");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The constructor throws IncompatibleImagesException when it rejects the images; no
			// viewer is shown and only an error line is recorded.
			new StitchingViewer(getImageWindow()).setVisible(true);
		} catch (StitchingViewer.IncompatibleImagesException ex) {
			System_Out_Display
					.addSaveMailError("StartStitchingAction.actionPerformed: incompatible images --> action aborted");
		}
	}

	@Override
	public boolean isActionEnabled() {
		// Enabled after decompression finishes, and only for studies that are not volumic.
		return getImageSliceViewer().isDecompressionFinished()
				&& !getImageSliceViewer().getDicomStudy().isVolumicStudy();
	}

	@Override
	public boolean isValid() {
		// Adds tmr.isTmrHE() to the base class checks.
		return super.isValid() && tmr.isTmrHE();
	}
}
