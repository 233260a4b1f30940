package lorratec.awt.columnchooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * The check box of one column in the column chooser: checked when the column is shown, with the
 * icon of its sort (primary or secondary, ascending or descending) drawn at its right.
 */
public class ColumnChooserCheckBox extends JCheckBox
{
	private final ColumnChooserPropertyDefinition propertyDefinition;
	private Icon sortIcon;
	/** true for the primary sort, false for the secondary one, null for none. */
	private Boolean sortMain;
	private boolean ascSort;

	/**
	 * @param propertyDefinition the column
	 */
	public ColumnChooserCheckBox(ColumnChooserPropertyDefinition propertyDefinition)
	{
		super(propertyDefinition.getText());
		this.propertyDefinition = propertyDefinition;
	}

	public ColumnChooserPropertyDefinition getPropertyDefinition()
	{
		return propertyDefinition;
	}

	/**
	 * Sets the sort icon, drawn beside the text; the check mark stays.
	 */
	@Override
	public void setIcon(Icon icon)
	{
		// super.setIcon is not called, so the check box keeps its check mark; this icon is painted
		// separately in paintComponent.
		this.sortIcon = icon;
		revalidate();
		repaint();
	}

	/**
	 * @return the sort icon, null when the column is not sorted
	 */
	public Icon getSortIcon()
	{
		return sortIcon;
	}

	/**
	 * @return true for the primary sort, false for the secondary one, null when not sorted
	 */
	public Boolean isPrimarySort()
	{
		return sortMain;
	}

	public void setSortMain(Boolean sortMain)
	{
		this.sortMain = sortMain;
	}

	public boolean isAscSort()
	{
		return ascSort;
	}

	public void setAscSort(boolean ascSort)
	{
		this.ascSort = ascSort;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if (sortIcon != null)
		{
			// Widened by the icon and a gap so that the icon, drawn at the right, does not cover
			// the text.
			size.width += sortIcon.getIconWidth() + getIconTextGap();
			size.height = Math.max(size.height, sortIcon.getIconHeight());
		}
		return size;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (sortIcon != null)
		{
			Insets insets = getInsets();
			// Right-aligned inside the insets and centred vertically.
			int x = getWidth() - insets.right - sortIcon.getIconWidth();
			int y = (getHeight() - sortIcon.getIconHeight()) / 2;
			sortIcon.paintIcon(this, g, x, y);
		}
	}
}
