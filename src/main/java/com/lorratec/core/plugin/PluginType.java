package com.lorratec.core.plugin;

/**
 * Kinds of plugins; each kind is read from its own sub-directory of the plugin directory.
 */
public enum PluginType {
	/** Layouts of the MPR workspaces. */
	MPR_LAYOUT("mpr-layout");

	/**
	 * A path element below the plugin directory. Renaming it changes where plugins of this kind
	 * are looked for.
	 */
	private final String directoryName;

	PluginType(final String directoryName) {
		this.directoryName = directoryName;
	}

	/**
	 * @return the name of the sub-directory holding the plugins of this kind.
	 */
	public String getDirectoryName() {
		return directoryName;
	}
}
