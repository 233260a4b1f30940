/*
 * Toggle that makes the window use filters instead of contrast/brightness; the choice is stored in
 * ImageWindowParam and applied by refreshing the view.
 */
package lorratec.om.image.action.window.impl;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Use filters in place of the contrast/brightness settings.
 * 
 * @see ImageWindowParam#setFilterDisplay(boolean)
 */
public class ShowFilter extends ImageWindowToggleAction {

	public ShowFilter(ImageWindow iw) {
		super(iw, "ShowFilter", Language
				.translate("Use filters in place of C&B"));
	}

	@Override
	public boolean getValue() {
		return getImageWindow().getImageWindowParam().displayFilter();
	}

	@Override
	public void setValue(boolean newValue) {
		// Parameter first, refresh second; in the other order the view would be redrawn with the
		// old setting.
		getImageWindow().getImageWindowParam().setFilterDisplay(newValue);
		getImageWindow().doDisplayRefreshTheView();
	}

	@Override
	public boolean isValid() {
		// Hidden for tmr.isTmrLite(), ortho windows and TMD instances.
		return !tmr.isTmrLite() && !getImageWindow().isOrthoWindow()
				&& !thisLorratecApplication.isCurrentInstanceTMD();
	}

	@Override
	public boolean isToolbarable() {
		// Returning false keeps this toggle off the toolbar.
		return false;
	}
}
