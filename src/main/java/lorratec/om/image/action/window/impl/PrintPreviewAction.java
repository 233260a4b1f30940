/*
 * Opens the window's print preview, gated by the same permission and decompression checks as the
 * print actions.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Opens a window to preview the image(s) to print
 * 
 * @see ImageWindow#printPreview()
 */
public class PrintPreviewAction extends ImageWindowAction {

	public PrintPreviewAction(ImageWindow iw) {
		super(iw, "PrintPreview", Language
				.translate("Paper (Print preview on paper)"),
				"print-preview_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().printPreview();
	}

	@Override
	public boolean isValid() {
		// Unlike PrintAllAction, only printPermission is checked, so the preview stays available
		// in ortho windows; an absent property counts as false.
		return thisLorratecApplication.getBooleanProperty("printPermission",
				false);
	}

	@Override
	public boolean isActionEnabled() {
		// Enabled once the window has finished decompressing its images.
		return getImageWindow().isDecompressionFinished();
	}
}
