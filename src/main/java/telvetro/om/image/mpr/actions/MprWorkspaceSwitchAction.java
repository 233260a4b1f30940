/*
 * Switches the window to a given generic MPR workspace through the window's workspace manager,
 * using the workspace id; when Ctrl is held it opens a duplicate instead. The constructors match
 * those of the open action, but by default they use the workspace's switch shortcut. The id prefix
 * is public, so other code can build the same ids. The action is valid only while the workspace
 * accepts the window's displayed studies.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprWorkspaceSwitchAction extends MprImageWindowActions.MprImageWindowAction
{
	
	public static final String ID_PREFIX = "switchMprWorkspaceTo"; //$NON-NLS-1$
	
	private MprWorkspaceGeneric newWorkspace;

	public MprWorkspaceSwitchAction(MprImageWindow imageWindow, MprWorkspaceGeneric workspace)
	{
		super(imageWindow, ID_PREFIX + workspace.getName(), Language.translateMessage("{0}", workspace.getName()));
		setIcon(workspace.getIcon());
        setDefaultAccelerator(workspace.getDefaultSwitchAccelerator());
		newWorkspace = workspace;
	}
	
    public MprWorkspaceSwitchAction(MprImageWindow imageWindow, MprWorkspaceGeneric workspace, KeyStroke keystroke)
    {
        super(imageWindow, ID_PREFIX + workspace.getName(), Language.translateMessage("{0}", workspace.getName()));
        setIcon(workspace.getIcon());
        setDefaultAccelerator(keystroke);
        newWorkspace = workspace;
    }

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent event)		
	{
		// Nothing happens if the window or its workspace manager is missing.
		if ( getMprImageWindow() != null && getMprImageWindow().getWorkspacesManager() != null)
		{
			MprWorkSpacesManager manager = getMprImageWindow().getWorkspacesManager();
			// with Ctrl held, the workspace is opened as a duplicate instead of switched to
			if ((event.getModifiers()&ActionEvent.CTRL_MASK) !=0 )
			{
				manager.duplicateWorkspace(getMprImageWindow(), newWorkspace.getId());
			}
			else
			{
				manager.switchWorkspace(getMprImageWindow(), newWorkspace.getId(), true);
				// Only the switch branch tells the viewer manager that this window is the current
				// image slice viewer; the duplicate branch sends no such notice.
				ViewerManager.notifyCurrentImageSliceViewerChanged(getMprImageWindow());	
			}
		}
	}
    
	public boolean isValid()
	{
		return super.isValid() && newWorkspace.isValid(getMprImageWindow().getDisplayedStudies());
	}

	public MprWorkspaceGeneric getWorkspace()
	{
		return newWorkspace;
	}
}
