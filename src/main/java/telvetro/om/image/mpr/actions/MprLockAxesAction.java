/*
 * Toggle, bound to Shift+A, for the lock-axes state of the current MPR workspace. The state is
 * kept by the workspace, not by this action, so it follows a workspace switch. With no workspace,
 * getValue reports false and setValue does nothing.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

public class MprLockAxesAction extends MprImageWindowActions.MprImageWindowToggleAction {
	private static final long serialVersionUID = 1L;
	private static final String ACTION_ID = "mprLockAxes";
	/**
	 * SHIFT_DOWN_MASK requires Shift to be held together with A.
	 */
	private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.SHIFT_DOWN_MASK);

	public MprLockAxesAction(MprImageWindow imageWindow) {
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Lock/unlock MPR axes"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}
	
	@Override
	public boolean getValue() {
		boolean value = false;
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		if (workspace != null) {
			value = workspace.isLockAxesSet();
		}
		return value;
	}
	
	@Override
	public void setValue(boolean newValue) {
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		if (workspace != null) {
			workspace.setLockAxes(newValue);
		}
	}
}
