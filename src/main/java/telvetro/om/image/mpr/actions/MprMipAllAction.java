/*
 * Toggle, bound to Alt+M, that applies maximum intensity projection to all views through the MIP
 * controller of the workspace control panel. It reads as on only when the controller's mip-all
 * state is set and its current parameters use MIP_MAXIMUM, so mip-all with another method reads as
 * off. Switching it rewrites the method of the current parameters to MIP_MAXIMUM or MIP_NONE and
 * applies them to all views.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.MipMethod;
import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprMipParams;
import telvetro.om.image.mpr.workspaces.MprWorkspace;
import telvetro.om.image.mpr.workspaces.generic.MipController;
import telvetro.om.image.mpr.workspaces.generic.MprControlPanel;

public class MprMipAllAction extends MprImageWindowActions.MprImageWindowToggleAction {
	private static final long serialVersionUID = 1L;
	private static final String ACTION_ID = "mprMipAll";
	private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.ALT_MASK);

	public MprMipAllAction(MprImageWindow imageWindow) {
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Apply MIP to all views"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}
	
	@Override
	public boolean getValue() {
		boolean value = false;
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		if (workspace != null) {
			MprControlPanel controlPanel = workspace.getControlPanel();
			if (controlPanel != null) {
				MipController mipController = controlPanel.getMipController();
				if (mipController != null) {
					value = mipController.isMipAllSet() && (mipController.getCurrentMipParams() != null) && (mipController.getCurrentMipParams().getMipMethod() == MipMethod.MIP_MAXIMUM);
				}
			}
		}
		return value;
	}
	
	@Override
	public void setValue(boolean mipAll) {
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		// As in getValue, a missing workspace leaves nothing to toggle.
		MprControlPanel controlPanel = (workspace != null) ? workspace.getControlPanel() : null;
		if (controlPanel != null) {
			MipController mipController = controlPanel.getMipController();
			if (mipController != null && mipController.getCurrentMipParams() != null) {
				// The mip-all state is set before applyMipToAll when turning on, and cleared only
				// after it when turning off, so applyMipToAll runs with the state set in both
				// directions; keep this order.
				if (mipAll) {
					mipController.setMipAllState(true);
				}
				MprMipParams currentMipParams = mipController.getCurrentMipParams();
				if (mipAll) {
					// Current MIP params exist here; the null case is checked above, as in
					// getValue.
					currentMipParams.setMipMethod(MipMethod.MIP_MAXIMUM);
				}
				else {
					currentMipParams.setMipMethod(MipMethod.MIP_NONE);
				}
				mipController.applyMipToAll();
				if (!mipAll) {
					mipController.setMipAllState(false);
				}
			}
		}
	}
}
