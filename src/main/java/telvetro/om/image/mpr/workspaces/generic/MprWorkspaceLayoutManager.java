package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Passes the layout calls on to a wrapped manager, which the workspace reads back through
 * getLayoutManager to change the constraints when the orientation changes.
 */
public class MprWorkspaceLayoutManager implements LayoutManager {

	protected final LayoutManager layoutManager;

	public MprWorkspaceLayoutManager(LayoutManager baseLayoutManager) {
		this.layoutManager = baseLayoutManager;
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		layoutManager.addLayoutComponent(name, comp);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		layoutManager.removeLayoutComponent(comp);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutManager.preferredLayoutSize(parent);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutManager.minimumLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		layoutManager.layoutContainer(parent);
	}
}
