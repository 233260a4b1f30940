/*
 * Toggle, bound to F11, that maximizes or restores the working panel of the MPR window. The state
 * is read back from the window for that panel on each query rather than stored in the action.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprMaximizeSliceAction extends MprImageWindowActions.MprImageWindowToggleAction {
	private static final long serialVersionUID = 1L;
	
	private static final String ACTION_ID = "mprMaximizeSlice";
	private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
	private static final String ICON = "maximize-slice_32.png";
	
	public MprMaximizeSliceAction(MprImageWindow imageWindow) {
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Maximize/restore MPR view"), ICON);
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}
	
	@Override
	public boolean getValue() {
		boolean value = false;
		// The working panel must be an MPR slice, or this cast fails.
		value = getMprImageWindow().isSliceMaximized((MprImageWindowSlice) getMprImageWindow().getWorkingPanel());
		return value;
	}
	
	@Override
	public void setValue(boolean newValue) {
		// newValue is not passed on: the window toggles the panel from its current state, with
		// true as the second argument.
		getMprImageWindow().toggleMaximizeSlice((MprImageWindowSlice) getMprImageWindow().getWorkingPanel(), true);
	}
}
