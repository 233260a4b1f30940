package lorratec.awt;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays the components of a container that uses a SpringLayout out in a grid whose columns are as
 * wide as their widest component and whose rows are as high as their highest one.
 */
public final class SpringUtilities
{

	private SpringUtilities()
	{
	}

	/**
	 * Puts the first rows * cols components of the parent in a compact grid and sizes the parent to
	 * hold it.
	 *
	 * @param columnMajor true to fill the grid column after column, false row after row
	 * @param parent the container, which must use a SpringLayout
	 * @param rows the number of rows
	 * @param cols the number of columns
	 * @param initialX the x of the grid in the parent
	 * @param initialY the y of the grid in the parent
	 * @param xPad the space between columns
	 * @param yPad the space between rows
	 * @throws IllegalArgumentException if the parent does not use a SpringLayout
	 */
	public static void makeCompactGrid(boolean columnMajor, Container parent, int rows, int cols, int initialX,
			int initialY, int xPad, int yPad)
	{
		// Checked before any constraint is touched, so a wrong container is left unchanged.
		if (!(parent.getLayout() instanceof SpringLayout))
		{
			throw new IllegalArgumentException("The container must use a SpringLayout");
		}
		SpringLayout layout = (SpringLayout) parent.getLayout();

		// Each column is as wide as its widest cell. All its cells get that width and the same x.
		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++)
		{
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
			{
				Component cell = getCell(parent, columnMajor, r, c, rows, cols);
				if (cell != null)
				{
					width = Spring.max(width, layout.getConstraints(cell).getWidth());
				}
			}
			for (int r = 0; r < rows; r++)
			{
				Component cell = getCell(parent, columnMajor, r, c, rows, cols);
				if (cell != null)
				{
					SpringLayout.Constraints constraints = layout.getConstraints(cell);
					constraints.setX(x);
					constraints.setWidth(width);
				}
			}
			// The pad follows every column, the last included, so the parent's east edge lies xPad
			// past the grid.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++)
		{
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
			{
				Component cell = getCell(parent, columnMajor, r, c, rows, cols);
				if (cell != null)
				{
					height = Spring.max(height, layout.getConstraints(cell).getHeight());
				}
			}
			for (int c = 0; c < cols; c++)
			{
				Component cell = getCell(parent, columnMajor, r, c, rows, cols);
				if (cell != null)
				{
					SpringLayout.Constraints constraints = layout.getConstraints(cell);
					constraints.setY(y);
					constraints.setHeight(height);
				}
			}
			// As with the columns: each row is as high as its highest cell, and a trailing yPad
			// follows the last row.
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		// Tying the parent's edges to the running springs makes its preferred size hold the whole
		// grid.
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
	}

	/**
	 * @return the component at the row and column, null past the last component
	 */
	private static Component getCell(Container parent, boolean columnMajor, int row, int col, int rows, int cols)
	{
		// With 3 rows and 2 columns, cell (1,1) is component 4 column-major and component 3
		// row-major. Missing cells leave gaps, and components past rows * cols are left alone.
		int index = columnMajor ? col * rows + row : row * cols + col;
		return index < parent.getComponentCount() ? parent.getComponent(index) : null;
	}
}
