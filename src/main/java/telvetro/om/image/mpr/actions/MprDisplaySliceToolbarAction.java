/*
 * Toggle for slice toolbars. Both accessors call static methods of ImageSliceToolbar with no
 * window argument, so the setting is not tied to this window. The action has no icon.
 */
package telvetro.om.image.mpr.actions;

import lorratec.om.image.ImageSliceToolbar;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class MprDisplaySliceToolbarAction extends MprImageWindowActions.MprImageWindowToggleAction {
	public MprDisplaySliceToolbarAction(MprImageWindow imageWindow) {
		super(imageWindow, "displaySliceToolbar", Language.translate("Display slice toolbar"), null);
	}
	
	@Override
	public boolean getValue() {
		return ImageSliceToolbar.isDisplayToolbars();
	}
	
	@Override
	public void setValue(boolean newValue) {
		ImageSliceToolbar.setDisplayToolbars(newValue);
	}
}
