/*
 * Applies a fixed set of reslice axes, given as a double array, to an MPR slice while keeping that
 * slice's focus point. The target is either a slice fixed at construction or, with the workspace
 * constructor, the workspace's working panel, looked up each time the action runs.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowActions;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceParam;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;

public class SetResliceAxesAction extends MprImageWindowActions.MprImageWindowAction
{
	private MprImageWindowSlice slice;
	private double[] axesData = null;
    private IWorkspaceWithWorkingPanel workspace = null;

	public SetResliceAxesAction(MprImageWindowSlice slice, String subId, String text, String icon, double[] axesData)
	{
		// The id wraps subId as SetAxes(subId), so actions for different axes sets get distinct
		// ids.
		super(slice.getMprImageWindow(), "SetAxes(" + subId + ")", text, icon);
		this.slice = slice;
		this.axesData = axesData;
	}
	
	public SetResliceAxesAction(MprImageWindow imageWindow, IWorkspaceWithWorkingPanel workspace, String subId, String text, String icon, double[] axesData)
	{
	    super(imageWindow, "SetAxes(" + subId + ")", text, icon);
	    this.workspace = workspace;
        this.axesData = axesData;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		final MprImageWindowSlice sl = getSlice();
		// The focus point is read before the axes change and set again afterwards, so reslicing
		// leaves the slice focused on the same voxel.
		VoxelPosition3D focusPoint = sl.getFocusPoint();
		sl.setVoxelResliceAxes(MprImageWindowSliceParam.buildResliceAxes(getMprImageWindow(), axesData), true);
		sl.setFocusPoint(focusPoint, false);
	}
	
	public MprImageWindowSlice getSlice()
	{
	    if (slice != null)
	    {
	        return slice;
	    }
	    // Reached only when the action was built with a workspace, since the slice field is then
	    // null.
	    return workspace.getWorkingPanel();
	}
}
