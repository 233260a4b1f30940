/*
 * Keeps a vertical scroll bar as component 0 and lays the items out in one column, shifted up by
 * the bar's value. show() sizes the bar from the tallest item and hides it when every item fits.
 * Moving the bar, or turning the mouse wheel (which moves the bar), runs the layout again.
 */
package lorratec.generic.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * A popup menu showing at most {@link #getMaximumVisibleRows()} items at once: the others are
 * reached with the scroll bar on its right or the mouse wheel.
 */
public class JScrollPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	private int maximumVisibleRows = 20;
	private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);

	public JScrollPopupMenu() {
		this(null);
	}

	public JScrollPopupMenu(String label) {
		super(label);
		setLayout(new ScrollPopupMenuLayout());
		// The scroll bar passes through addImpl with its index unchanged, so it sits at position 0
		// and every item index after it is shifted by one.
		super.add(scrollBar, 0);
		// Each change of the bar's value lays the items out again at the new offset and repaints
		// them.
		scrollBar.addAdjustmentListener(e -> {
			doLayout();
			repaint();
		});
		addMouseWheelListener((MouseWheelEvent e) -> {
			// A unit scroll moves by the units scrolled times one row height, e.g. 3 units with
			// 20-pixel rows is 60 pixels. Otherwise it moves one block, the visible extent, in the
			// wheel's direction.
			int amount = (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) ? e.getUnitsToScroll() * scrollBar.getUnitIncrement()
					: (e.getWheelRotation() < 0 ? -1 : 1) * scrollBar.getBlockIncrement();
			// The bar's range model keeps the value between 0 and max minus extent, so scrolling
			// past either end stops at that end.
			scrollBar.setValue(scrollBar.getValue() + amount);
			e.consume();
		});
	}

	public int getMaximumVisibleRows() {
		return maximumVisibleRows;
	}

	public void setMaximumVisibleRows(int maximumVisibleRows) {
		this.maximumVisibleRows = maximumVisibleRows;
	}

	/**
	 * Items are added after the scroll bar, which stays the first component.
	 */
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		// An index of -1 still means append. Any other index is moved past the scroll bar so
		// callers can count items from 0.
		super.addImpl(comp, constraints, (comp == scrollBar || index < 0) ? index : index + 1);
	}

	@Override
	public void show(Component invoker, int x, int y) {
		// Subtracts the scroll bar; invisible items are counted too.
		int itemCount = getComponentCount() - 1;
		if (itemCount > maximumVisibleRows) {
			// The tallest item's height serves as the row height, e.g. 30 items of 20 pixels with
			// 20 rows allowed give extent 400, max 600 and values from 0 to 200.
			int unitHeight = 0;
			for (Component comp : getComponents()) {
				if (comp != scrollBar) {
					unitHeight = Math.max(unitHeight, comp.getPreferredSize().height);
				}
			}
			int extent = unitHeight * maximumVisibleRows;
			int max = unitHeight * itemCount;
			scrollBar.setUnitIncrement(unitHeight);
			scrollBar.setBlockIncrement(extent);
			scrollBar.setValues(0, extent, 0, max);
			scrollBar.setVisible(true);
		} else {
			// A hidden bar has an empty range, and the layout ignores its value.
			scrollBar.setValues(0, 0, 0, 0);
			scrollBar.setVisible(false);
		}
		super.show(invoker, x, y);
	}

	/**
	 * Lays the items out one below the other, shifted up by the scroll bar value, the scroll bar
	 * on the right.
	 */
	private final class ScrollPopupMenuLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
			// components are read from the container at layout time
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			// components are read from the container at layout time
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			int width = 0;
			int height = 0;
			int rows = 0;
			for (Component comp : parent.getComponents()) {
				if (comp != scrollBar && comp.isVisible()) {
					Dimension size = comp.getPreferredSize();
					width = Math.max(width, size.width);
					// Only the first maximumVisibleRows visible items add to the height, while
					// every item can widen the popup.
					if (rows < maximumVisibleRows) {
						height += size.height;
					}
					rows++;
				}
			}
			if (scrollBar.isVisible()) {
				width += scrollBar.getPreferredSize().width;
			}
			Insets insets = parent.getInsets();
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			if (scrollBar.isVisible()) {
				int barWidth = scrollBar.getPreferredSize().width;
				scrollBar.setBounds(insets.left + width - barWidth, insets.top, barWidth, height);
				width -= barWidth;
			}
			// Items scrolled past start above the top inset, so they are placed outside the
			// visible area.
			int y = insets.top - (scrollBar.isVisible() ? scrollBar.getValue() : 0);
			for (Component comp : parent.getComponents()) {
				if (comp != scrollBar && comp.isVisible()) {
					int itemHeight = comp.getPreferredSize().height;
					comp.setBounds(insets.left, y, width, itemHeight);
					y += itemHeight;
				}
			}
		}
	}
}
