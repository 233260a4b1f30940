/*
 * Opens a copy of a given generic MPR workspace in the window by asking the window's workspace
 * manager to duplicate it by id. Both constructors name the action after the workspace and take
 * its icon; they differ only in where the shortcut comes from. The action is valid only while the
 * workspace accepts the window's displayed studies.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;
import lorratec.util.geometry.PatientPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.workspaces.MprWorkSpacesManager;
import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

public class MprWorkspaceOpenAction extends MprImageWindowActions.MprImageWindowAction
{
	
	private static final String ID_PREFIX = "openNewMprWorkspace"; //$NON-NLS-1$
	
	private MprWorkspaceGeneric newWorkspace;

    public MprWorkspaceOpenAction(MprImageWindow imageWindow, MprWorkspaceGeneric workspace)
    {
        // The id is the prefix followed by the workspace name, so each workspace gets its own
        // action id. The label is the name passed through translateMessage.
        super(imageWindow, ID_PREFIX + workspace.getName(), Language.translateMessage("{0}", workspace.getName()));
        setIcon(workspace.getIcon());
        setDefaultAccelerator(workspace.getDefaultOpenAccelerator());
        newWorkspace = workspace;
    }
    
    public MprWorkspaceOpenAction(MprImageWindow imageWindow, MprWorkspaceGeneric workspace, KeyStroke keystroke)
    {
        super(imageWindow, ID_PREFIX + workspace.getName(), Language.translateMessage("{0}", workspace.getName()));
        setIcon(workspace.getIcon());
        setDefaultAccelerator(keystroke);
        newWorkspace = workspace;
    }

    public void actionPerformed(ActionEvent e)
    {
    	if ( getMprImageWindow() != null && getMprImageWindow().getWorkspacesManager() != null)
    	{
    		// The current viewer and its focus point are captured before duplicating, and the
    		// point is set back on that same viewer afterwards, so it keeps its position across
    		// the duplication.
    		ImageSliceViewer activeViewer = ViewerManager.getCurrentImageSliceViewer();
    		PatientPosition3D pos =  ViewerManager.getCurrentImageSliceViewer().getFocusPoint();
    		MprWorkSpacesManager manager = getMprImageWindow().getWorkspacesManager();
    		manager.duplicateWorkspace(getMprImageWindow(), newWorkspace.getId());
    		activeViewer.setFocusPoint(pos);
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
