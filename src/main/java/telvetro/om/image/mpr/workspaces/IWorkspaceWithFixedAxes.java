/*
 * Marker type for MPR workspaces; it declares no members of its own.
 */
package telvetro.om.image.mpr.workspaces;

public interface IWorkspaceWithFixedAxes extends MprWorkspace{

}
