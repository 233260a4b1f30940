package lorratec.net;

import javax.swing.table.TableModel;

/**
 * add colum id for a table model
 *
 */
public interface ITableModelWithColumnId extends TableModel
{
	/**
	 * Returns a stable identifier for the column, as opposed to its display name.
	 */
	public String getColumnId(int column);
}
