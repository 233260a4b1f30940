package telvetro.om.image.mpr.workspaces;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Interface to implement by workspaces exposing a working panel.
 */
public interface IWorkspaceWithWorkingPanel extends MprWorkspace {

    /**
     * Gets the working panel.
     */
    @Override
    public MprImageWindowSlice getWorkingPanel();

    /**
     * Tells whether reconstruction is enabled on the working panel.
     */
    public boolean isReconstructionEnabledOnWorkingPanel();
}
