/*
 * Opens the display options frame for the image slice viewer passed at construction.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.Options;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

public class ChangeDisplayOptionsAction extends ImageSliceViewerAction {

	/**
	 * Creates a new action to bring up the image display properties dialog
	 * 
	 * @param iw
	 *            an image window
	 */
	public ChangeDisplayOptionsAction(ImageSliceViewer iw) {
		super(iw, "ChangeDisplayOptions", Language.translate("Viewer options") + "...");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Options.displayOptionsFrame(getImageSliceViewer(), 2);
	}

	@Override
	public boolean isValid() {
		// Hidden on a read-only file system, on the Lite and GP editions, and when the current
		// instance is TMD; all four checks must be false for the action to appear.
		return !thisLorratecApplication.isReadOnlyFileSystem() && !tmr.isTmrLite() && !tmr.isTmrGP()
				&& !thisLorratecApplication.isCurrentInstanceTMD();
	}

	/**
	 * Always false, so this action reports that it cannot be placed on a toolbar.
	 */
	public boolean isToolbarable() {
		return false;
	}
}
