/*
 * Toggles the rotation adjustment of the window's current MPR workspace, passing both the read and
 * the write of the state to the workspace.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

/**
 * Toggle MPR rotation adjustment
 */
public class MprRotationModeAction extends MprImageWindowActions.MprImageWindowToggleAction
{
	private static final long	serialVersionUID	= 1L;
	private static final String ACTION_ID = "mprRotationMode"; //$NON-NLS-1$
    /**
     * 128 is InputEvent.CTRL_DOWN_MASK, so the shortcut is Ctrl+R.
     */
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_R, 128);

	public MprRotationModeAction(MprImageWindow imageWindow)
	{
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Activate/deactivate MPR rotation"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#getValue()
	 */
	@Override
	public boolean getValue()
	{
		boolean value = false;
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		// With no workspace the toggle reads as off, and setValue likewise does nothing in that
		// case.
		if (workspace != null)
		{
			value = workspace.isRotationAdjustmentActive();
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#setValue(boolean)
	 */
	@Override
	public void setValue(boolean newValue)
	{
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		if (workspace != null)
		{
			// The new state goes straight to the workspace and this action keeps no copy, so
			// getValue reflects whatever the workspace holds.
			workspace.activateRotationAdjustment(newValue);
		}
	}
}
