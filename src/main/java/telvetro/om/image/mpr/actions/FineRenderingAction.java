/*
 * Toggle for the fine-rendering flag of the MPR window: the state is read from the window's
 * parameter object but written through the window's setFineRendering rather than on the parameter
 * itself.
 */
package telvetro.om.image.mpr.actions;

import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;

public class FineRenderingAction extends MprImageWindowActions.MprImageWindowToggleAction {
	public FineRenderingAction(MprImageWindow mprWindow) {
		super(mprWindow, "fineRendering", Language.translate("Immediate navigation"));
	}
	
	@Override
	public boolean getValue() {
		return getMprImageWindow().getMprImageWindowParam().isFineRendering();
	}
	
	@Override
	public void setValue(boolean newValue) {
		getMprImageWindow().setFineRendering(newValue);
	}
	
}
