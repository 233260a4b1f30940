/*
 * Adds the LayoutManager2 methods to MprWorkspaceLayoutManager by forwarding each one to the
 * inherited layoutManager field, cast to LayoutManager2. The constructor accepts only a
 * LayoutManager2, which it passes to the superclass.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

public class MprWorkspaceLayoutManager2 extends MprWorkspaceLayoutManager implements LayoutManager2 {

	public MprWorkspaceLayoutManager2(LayoutManager2 baseLayoutManager) {
		
		super(baseLayoutManager);
		
	}
	
	/**
	 * Constraints pass through unchanged, so their meaning is set by the wrapped manager.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		
		((LayoutManager2) layoutManager).addLayoutComponent(comp, constraints);
		
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		
		return ((LayoutManager2) layoutManager).maximumLayoutSize(target);
		
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		
		return ((LayoutManager2) layoutManager).getLayoutAlignmentX(target);
		
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		
		return ((LayoutManager2) layoutManager).getLayoutAlignmentY(target);
		
	}

	@Override
	public void invalidateLayout(Container target) {
		
		((LayoutManager2) layoutManager).invalidateLayout(target);
		
	}

}
