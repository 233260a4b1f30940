package telvetro.om.image.mpr.workspaces;

import java.util.List;

import telvetro.om.image.mpr.vrt.VrtImageSlice;

/**
 * Workspace showing 3D (VRT) slices besides its MPR slices.
 */
public interface WorkspaceWithVrt extends MprWorkspace {

	/**
	 * Every VRT slice of the workspace.
	 */
	public List<VrtImageSlice> getVrtSlices();

	/**
	 * The VRT slices the VRT tools act on.
	 */
	public List<VrtImageSlice> getActiveVrtSlices();
}
