/*
 * Prints all images by passing command code 4 to addACommand, the all-images counterpart of
 * PrintAction's code 3; it has no accelerator.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Print all the images
 * 
 * @see ImageWindow#addACommand(int)
 */
public class PrintAllAction extends ImageWindowAction {

	public PrintAllAction(ImageWindow iw) {
		super(iw, "PrintAll", Language.translate("Print all on paper"),
				"print_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().addACommand(4);
	}

	@Override
	public boolean isValid() {
		// printPermission is read as a boolean that counts as false when absent, and ortho windows
		// hide the action.
		return thisLorratecApplication.getBooleanProperty("printPermission",
				false)
				&& !getImageWindow().isOrthoWindow();
	}

	@Override
	public boolean isActionEnabled() {
		// Greyed out until decompression has finished, like the single print.
		return getImageWindow().isDecompressionFinished();
	}
}
