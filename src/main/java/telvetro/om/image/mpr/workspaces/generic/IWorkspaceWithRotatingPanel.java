package telvetro.om.image.mpr.workspaces.generic;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Workspace with a slice on which the rotating MIP is played.
 */
public interface IWorkspaceWithRotatingPanel {

	public MprImageWindowSlice getRotatingMipPanel();
}
