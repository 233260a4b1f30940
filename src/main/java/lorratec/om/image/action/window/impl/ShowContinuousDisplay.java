/*
 * Toggle for continuous display backed by the window's own flag: getValue reads
 * isContinuousDisplay, and setValue stores the flag, then redraws.
 */
package lorratec.om.image.action.window.impl;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Enable the continuous display on a study.
 * 
 * @see ImageWindow#setContinuedDisplay(boolean)
 * @see ImageWindow#doDisplayContinuousDisplay()
 */
public class ShowContinuousDisplay extends ImageWindowToggleAction {

	public ShowContinuousDisplay(ImageWindow iw) {
		super(iw, "ShowContinuousDisplay", Language.translate("Continuous Display"));
	}

	@Override
	public boolean getValue() {
		return getImageWindow().isContinuousDisplay();
	}

	@Override
	public void setValue(boolean newValue) {
		// The flag is stored before doDisplayContinuousDisplay so that the redraw sees the new
		// value.
		getImageWindow().setContinuedDisplay(newValue);
        getImageWindow().doDisplayContinuousDisplay();
	}

	@Override
	public boolean isValid() {
		// Hidden for tmr.isTmrLite() and for ortho windows.
		return !tmr.isTmrLite() && !getImageWindow().isOrthoWindow();
	}

	@Override
	public boolean isToolbarable() {
		// Returning false keeps this toggle off the toolbar.
		return false;
	}
}
