package lorratec.awt;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model showing the rows of another model sorted on one column. The view row i shows the
 * model row getSortedRows()[i]; the sort follows the changes of the model. A click on a column
 * header sorts on that column.
 *
 * @param <T> the type of the objects behind the rows when the model is a {@link TableModelWithValue}
 */
public class TableSorter<T> extends AbstractTableModel implements TableModelListener, IDecoratingTableModel
{
	private final TableModel model;
	private JTable table;

	/** The model row of each view row. */
	private int[] indexes = new int[0];

	/** The sorted column, -1 when unsorted. */
	private int sortingColumn = -1;
	private boolean ascending = true;

	/**
	 * @param model the model to sort
	 */
	public TableSorter(TableModel model)
	{
		this(model, null);
	}

	/**
	 * @param model the model to sort
	 * @param table the table showing this sorter, used to read and keep the selection
	 */
	public TableSorter(TableModel model, JTable table)
	{
		this.model = model;
		this.table = table;
		// The sorter stays registered on the model for as long as the model lives.
		model.addTableModelListener(this);
		reallocateIndexes();
	}

	/**
	 * @return the sorted model
	 */
	public TableModel getModel()
	{
		return model;
	}

	@Override
	public TableModel getDecoratedTableModel()
	{
		return model;
	}

	@Override
	public int getDecoratedTableModelIndex(int line)
	{
		return getModelRow(line);
	}

	/**
	 * @return the model row shown by each view row
	 */
	public int[] getSortedRows()
	{
		// A copy, so callers cannot change the mapping.
		return indexes.clone();
	}

	/**
	 * @param viewRow a view row
	 * @return the model row it shows
	 */
	public int getModelRow(int viewRow)
	{
		return indexes[viewRow];
	}

	/**
	 * @param modelRow a model row
	 * @return the view row showing it, -1 if none does
	 */
	public int getViewRow(int modelRow)
	{
		// A linear search over all rows.
		for (int i = 0; i < indexes.length; i++)
		{
			if (indexes[i] == modelRow)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the sorted column, -1 when unsorted
	 */
	public int getSortingColumn()
	{
		return sortingColumn;
	}

	/**
	 * @return whether the sort is ascending
	 */
	public boolean isAscending()
	{
		return ascending;
	}

	/**
	 * @return the objects of the rows selected in the table, in view order; the model must be a
	 *         {@link TableModelWithValue}
	 */
	@SuppressWarnings("unchecked")
	public List<T> getSelectedObjects()
	{
		List<T> result = new ArrayList<T>();
		if (table != null && model instanceof TableModelWithValue)
		{
			for (int viewRow : table.getSelectedRows())
			{
				// The table's selected rows are taken as rows of this sorter.
				result.add(((TableModelWithValue<T>) model).getValueAtRow(indexes[viewRow]));
			}
		}
		return result;
	}

	/**
	 * Sorts ascending on the column.
	 */
	public void sortByColumn(int column)
	{
		sortByColumn(column, true);
	}

	/**
	 * Sorts on the column.
	 */
	public void sortByColumn(int column, boolean ascending)
	{
		sortByColumn(column, ascending, false);
	}

	/**
	 * Sorts on the column.
	 *
	 * @param column the model column
	 * @param ascending the direction
	 * @param keepSelection true to select again, after the sort, the rows selected before it
	 */
	public void sortByColumn(int column, boolean ascending, boolean keepSelection)
	{
		List<Integer> selected = new ArrayList<Integer>();
		if (keepSelection && table != null)
		{
			// Kept as model rows, because the sort moves the view rows.
			for (int viewRow : table.getSelectedRows())
			{
				if (viewRow < indexes.length)
				{
					selected.add(indexes[viewRow]);
				}
			}
		}
		this.sortingColumn = column;
		this.ascending = ascending;
		sort();
		// A whole-table change makes JTable clear its selection, hence the reselection after it.
		fireTableChanged(new TableModelEvent(this));
		if (keepSelection && table != null)
		{
			table.clearSelection();
			for (int modelRow : selected)
			{
				int viewRow = getViewRow(modelRow);
				if (viewRow >= 0)
				{
					table.addRowSelectionInterval(viewRow, viewRow);
				}
			}
		}
	}

	/**
	 * Lets a click on a header of the table sort on that column: a click sorts ascending, a click
	 * with shift descending.
	 *
	 * @return the listener added to the header, so that it can be removed
	 */
	public MouseListener addMouseListenerToHeaderInTable(JTable table)
	{
		return addMouseListenerToHeaderInTable(table, true);
	}

	/**
	 * Lets a click on a header of the table sort on that column.
	 *
	 * @param table the table showing this sorter
	 * @param shiftForDescending true: a click sorts ascending, a click with shift descending;
	 *        false: a click on the sorted column reverses the direction
	 * @return the listener added to the header, so that it can be removed
	 */
	public MouseListener addMouseListenerToHeaderInTable(final JTable table, final boolean shiftForDescending)
	{
		this.table = table;
		table.setColumnSelectionAllowed(false);
		MouseListener listener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				TableColumnModel columnModel = table.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				// Only single clicks sort: the second click of a double click is ignored, while
				// the first has already sorted.
				if (e.getClickCount() != 1 || viewColumn < 0)
				{
					return;
				}
				// Header positions follow the user's column moves, so they are turned into model
				// columns.
				int column = table.convertColumnIndexToModel(viewColumn);
				boolean asc;
				if (shiftForDescending)
				{
					asc = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0;
				}
				else
				{
					// A new column sorts ascending; the sorted column flips direction.
					asc = column != sortingColumn || !ascending;
				}
				sortByColumn(column, asc, true);
			}
		};
		JTableHeader header = table.getTableHeader();
		header.addMouseListener(listener);
		return listener;
	}

	private void reallocateIndexes()
	{
		int rows = model.getRowCount();
		indexes = new int[rows];
		for (int row = 0; row < rows; row++)
		{
			indexes[row] = row;
		}
	}

	private void sort()
	{
		if (indexes.length != model.getRowCount())
		{
			reallocateIndexes();
		}
		// A column out of range leaves the current order.
		if (sortingColumn < 0 || sortingColumn >= model.getColumnCount())
		{
			return;
		}
		// Boxed for a Comparator. Arrays.sort on objects is stable, so equal values keep their
		// previous order.
		Integer[] boxed = new Integer[indexes.length];
		for (int i = 0; i < indexes.length; i++)
		{
			boxed[i] = indexes[i];
		}
		final Collator collator = Collator.getInstance();
		Comparator<Integer> comparator = new Comparator<Integer>()
		{
			@Override
			public int compare(Integer row1, Integer row2)
			{
				int result = compareValues(model.getValueAt(row1, sortingColumn), model.getValueAt(row2, sortingColumn),
						collator);
				// Descending negates the whole comparison, so nulls then come last.
				return ascending ? result : -result;
			}
		};
		Arrays.sort(boxed, comparator);
		for (int i = 0; i < boxed.length; i++)
		{
			indexes[i] = boxed[i];
		}
	}

	/**
	 * Nulls come first; numbers, dates and booleans compare by value, comparable objects of the
	 * same class naturally, anything else by its text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object o1, Object o2, Collator collator)
	{
		if (o1 == null || o2 == null)
		{
			// Nulls come first ascending; two nulls are equal.
			return o1 == null ? (o2 == null ? 0 : -1) : 1;
		}
		if (o1 instanceof Number && o2 instanceof Number)
		{
			// Mixed number types compare as doubles, so longs above 2^53 may tie.
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		if (o1 instanceof Date && o2 instanceof Date)
		{
			return ((Date) o1).compareTo((Date) o2);
		}
		if (o1 instanceof Boolean && o2 instanceof Boolean)
		{
			return Boolean.compare((Boolean) o1, (Boolean) o2);
		}
		if (o1 instanceof String && o2 instanceof String)
		{
			return collator.compare(o1, o2);
		}
		// Comparables of different classes fall through to their text.
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
		{
			return ((Comparable) o1).compareTo(o2);
		}
		// The text comparison uses the default locale's collator.
		return collator.compare(o1.toString(), o2.toString());
	}

	/**
	 * The model changed: the rows are sorted again.
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		// Any change, even a single cell, rebuilds the mapping in model order before sorting, so
		// ties then follow model order.
		reallocateIndexes();
		sort();
		// HEADER_ROW means the columns changed, so the table must rebuild them.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			fireTableStructureChanged();
		}
		else
		{
			fireTableDataChanged();
		}
	}

	@Override
	public int getRowCount()
	{
		return indexes.length;
	}

	@Override
	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// The row is a view row, mapped to its model row.
		return model.getValueAt(indexes[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		model.setValueAt(value, indexes[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(indexes[row], column);
	}
}
