/*
 * Shows or hides the axes of the window's current MPR workspace as a toggle. The action keeps no
 * state itself and passes every read and write to the workspace.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.LanguageCommon;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.workspaces.MprWorkspace;

/**
 * Toggle MPR axes
 */
public class MprShowAxesAction extends MprImageWindowActions.MprImageWindowToggleAction
{
	private static final long	serialVersionUID	= 1L;
	private static final String ACTION_ID = "mprShowAxes"; //$NON-NLS-1$
    /**
     * 128 is InputEvent.CTRL_DOWN_MASK, giving the shortcut Ctrl+A.
     */
    private static final KeyStroke DEFAULT_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_A, 128);

	public MprShowAxesAction(MprImageWindow imageWindow)
	{
		super(imageWindow, ACTION_ID, LanguageCommon.translate("Show/hide MPR axes"));
		setDefaultAccelerator(DEFAULT_ACCELERATOR);
	}

	/**
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#getValue()
	 */
	@Override
	public boolean getValue()
	{
		boolean value = false;
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		// The window may have no workspace, in which case the axes read as hidden.
		if (workspace != null)
		{
			value = workspace.isShowAxesSet();
		}
		return value;
	}

	/**
	 * @see telvetro.om.image.mpr.MprImageWindowActions.MprImageWindowToggleAction#setValue(boolean)
	 */
	@Override
	public void setValue(boolean newValue)
	{
		MprWorkspace workspace = getMprImageWindow().getWorkspace();
		// Without a workspace the request is dropped; nothing is stored to be applied later.
		if (workspace != null)
		{
			workspace.setShowAxes(newValue);
		}
	}
}
