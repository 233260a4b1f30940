/*
 * Stacks the visible children of a container from top to bottom. Both size queries take the widest
 * child as the width and the sum of child heights as the height, then add the insets.
 * layoutContainer always gives each child its preferred height, so in a parent shorter than that
 * sum the lower children extend past its bottom.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components of a container out one below the other, in the order they were added, each at
 * its preferred height and at the full width of the container.
 */
public class VerticalBagLayout implements LayoutManager {

	/**
	 * Children are read from the container at each layout, so nothing needs recording when one is
	 * added or removed.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		// The tree lock keeps the child list from changing while the sizes are summed.
		synchronized (parent.getTreeLock()) {
			int width = 0;
			int height = 0;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
					width = Math.max(width, d.width);
					height += d.height;
				}
			}
			Insets insets = parent.getInsets();
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			// A parent 300 wide with left and right insets of 5 gives every child a width of 290,
			// placed at x 5.
			int width = parent.getWidth() - insets.left - insets.right;
			int y = insets.top;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					int height = c.getPreferredSize().height;
					c.setBounds(insets.left, y, width, height);
					y += height;
				}
			}
		}
	}
}
