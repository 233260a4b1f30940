package telvetro.om.image.mpr.workspaces;

import telvetro.om.image.mpr.workspaces.generic.MprWorkspaceGeneric;

/**
 * Plugin of type MPR_LAYOUT: gives a layout from which the workspaces manager builds one more
 * generic workspace.
 */
public interface MprWorkspaceLayoutPlugin {

	/**
	 * The layout MprWorkspaceGeneric is built from; each plugin gives one.
	 */
	public MprWorkspaceGeneric.MprWorkspaceLayout getLayout();
}
