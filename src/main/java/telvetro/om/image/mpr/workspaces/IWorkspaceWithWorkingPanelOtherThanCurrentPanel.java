package telvetro.om.image.mpr.workspaces;

/**
 * Interface to implement by workspaces using a working panel other than current panel.
 */
public interface IWorkspaceWithWorkingPanelOtherThanCurrentPanel extends IWorkspaceWithWorkingPanel {
}
