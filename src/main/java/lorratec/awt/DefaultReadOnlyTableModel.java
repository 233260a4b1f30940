package lorratec.awt;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A DefaultTableModel whose cells cannot be edited from the table: the model is filled by code
 * (addRow, setValueAt) and only shown to the user.
 */
public class DefaultReadOnlyTableModel extends DefaultTableModel
{

	/**
	 * An empty model with no columns and no rows.
	 */
	public DefaultReadOnlyTableModel()
	{
		// All the constructors pass through to DefaultTableModel unchanged; only editing differs.
		super();
	}

	/**
	 * A model with the given columns and number of empty rows.
	 *
	 * @param columnNames the column names
	 * @param rowCount the number of rows
	 */
	public DefaultReadOnlyTableModel(Object[] columnNames, int rowCount)
	{
		super(columnNames, rowCount);
	}

	/**
	 * A model with the given columns and number of empty rows.
	 *
	 * @param columnNames the column names
	 * @param rowCount the number of rows
	 */
	public DefaultReadOnlyTableModel(Vector<?> columnNames, int rowCount)
	{
		super(columnNames, rowCount);
	}

	/**
	 * A model holding the given data.
	 *
	 * @param data the rows, each an array of cell values
	 * @param columnNames the column names
	 */
	public DefaultReadOnlyTableModel(Object[][] data, Object[] columnNames)
	{
		super(data, columnNames);
	}

	/**
	 * A model holding the given data.
	 *
	 * @param data the rows, each a vector of cell values
	 * @param columnNames the column names
	 */
	public DefaultReadOnlyTableModel(Vector<? extends Vector> data, Vector<?> columnNames)
	{
		super(data, columnNames);
	}

	/**
	 * No cell can be edited.
	 */
	@Override
	public boolean isCellEditable(int row, int column)
	{
		// JTable asks this before starting an editor, so the user cannot edit any cell. setValueAt
		// on the model still changes cells.
		return false;
	}
}
