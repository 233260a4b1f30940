package lorratec.awt.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred size follows the wrapping: when the components do not fit the
 * width of the container, they go on new rows and the container asks for the height of all the
 * rows. With fill height, the components of a row are stretched to the height of the row.
 */
public class WrapLayout extends FlowLayout
{
	private boolean fillHeight = false;

	public WrapLayout()
	{
		super();
	}

	public WrapLayout(int align)
	{
		super(align);
	}

	public WrapLayout(int align, int hgap, int vgap)
	{
		super(align, hgap, vgap);
	}

	public boolean isFillHeight()
	{
		return fillHeight;
	}

	/**
	 * @param fillHeight true to give the components of a row the height of the row
	 */
	public void setFillHeight(boolean fillHeight)
	{
		this.fillHeight = fillHeight;
	}

	@Override
	public Dimension preferredLayoutSize(Container target)
	{
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target)
	{
		Dimension minimum = layoutSize(target, false);
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	@Override
	public void layoutContainer(Container target)
	{
		super.layoutContainer(target);
		if (!fillHeight)
		{
			return;
		}
		synchronized (target.getTreeLock())
		{
			// a row starts where a component stands left of the one before it
			List<List<Component>> rows = new ArrayList<List<Component>>();
			List<Component> row = null;
			Component previous = null;
			for (Component c : target.getComponents())
			{
				if (!c.isVisible())
				{
					continue;
				}
				if (row == null || c.getX() <= previous.getX())
				{
					row = new ArrayList<Component>();
					rows.add(row);
				}
				row.add(c);
				previous = c;
			}
			for (List<Component> r : rows)
			{
				int top = Integer.MAX_VALUE;
				int bottom = Integer.MIN_VALUE;
				for (Component c : r)
				{
					top = Math.min(top, c.getY());
					bottom = Math.max(bottom, c.getY() + c.getHeight());
				}
				for (Component c : r)
				{
					c.setBounds(c.getX(), top, c.getWidth(), bottom - top);
				}
			}
		}
	}

	private Dimension layoutSize(Container target, boolean preferred)
	{
		synchronized (target.getTreeLock())
		{
			int targetWidth = target.getSize().width;
			Container container = target;
			while (container.getSize().width == 0 && container.getParent() != null)
			{
				container = container.getParent();
			}
			targetWidth = container.getSize().width;
			if (targetWidth == 0)
			{
				targetWidth = Integer.MAX_VALUE;
			}

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			int maxWidth = targetWidth - horizontalInsetsAndGap;

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			for (int i = 0; i < target.getComponentCount(); i++)
			{
				Component m = target.getComponent(i);
				if (m.isVisible())
				{
					Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
					if (rowWidth + d.width > maxWidth)
					{
						addRow(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}
					if (rowWidth != 0)
					{
						rowWidth += hgap;
					}
					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}
			addRow(dim, rowWidth, rowHeight);

			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + vgap * 2;

			// inside a scroll pane the container must not be wider than the view
			Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scrollPane != null && target.isValid())
			{
				dim.width -= (hgap + 1);
			}
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight)
	{
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0)
		{
			dim.height += getVgap();
		}
		dim.height += rowHeight;
	}
}
