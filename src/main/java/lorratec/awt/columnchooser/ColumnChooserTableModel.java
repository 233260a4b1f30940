package lorratec.awt.columnchooser;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.IDecoratingTableModel;
import lorratec.awt.TableModelWithValue;
import lorratec.awt.TableSorter;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ITableModelWithColumnId;
import lorratec.util.Language;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.worklist.WkObject;

/**
 * Decorator that shows only the configured subset of the basic model's columns, mapping display
 * indexes to model indexes by header value.
 */
public class ColumnChooserTableModel extends AbstractTableModel implements IDecoratingTableModel, TableModelWithValue<Object> {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final TableSorter<WkObject> tableSorter;
	private final String configVarSort;

	private ColumnChooser columnChooser;

	private TableModel basicTableModel;
	private Enumeration<TableColumn> basicTableColumns;
	private List<ColumnChooserTableColumn> advancedTableColumnsList;
	private List<String> defaultColumns;

	private String configVar;

	private IEventListener eventListener;

	private List<ColumnChooserTableColumn> displayedColumns;

	public ColumnChooserTableModel(ColumnChooser columnChooser,
			String configVar,
			String configVarSort,
			List<String> defaultColumns,
			TableSorter<WkObject> tableSorter) {
		this.columnChooser = columnChooser;
		this.configVar = configVar;
		this.configVarSort = configVarSort;

		this.basicTableModel = columnChooser.getBasicTableModel();
		this.basicTableColumns = columnChooser.getBasicTableColumns();

		this.advancedTableColumnsList = new ArrayList<>();
		this.defaultColumns = defaultColumns;

		// Forwards changes from the basic model, remapping the column index where it maps to a
		// displayed column.
		this.basicTableModel.addTableModelListener(new TableModelListenerColumn());

		this.tableSorter = tableSorter;

		adaptTableColumns();
		// Drop the cached displayed columns whenever the properties change
		eventListener = new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				if (event instanceof LorratecProperties.LorratecPropertiesEvent) {
					displayedColumns = null;
				}
			}
		};
		thisLorratecApplication.getProperties().addEventListener(eventListener);
		// Re-sorting on change is enabled only when the worklistColumnSort property is non-empty;
		// events from the sorter itself are skipped to avoid sorting again.
		if (!thisLorratecApplication.getListProperty("worklistColumnSort", ",").isEmpty()) {
			this.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(final TableModelEvent e) {
					if (!(e.getSource() instanceof TableSorter<?>)) {
						int[] configVarSortValue = thisLorratecApplication
								.getIntListFromProperty(thisLorratecApplication.getProperties(configVarSort));
						Integer configVarSortMain = 1;
						if ((configVarSortValue != null) && (configVarSortValue.length > 0)) {
							configVarSortMain = configVarSortValue[0];
						}
						if (tableSorter != null) {
							// The sort value is one-based and signed: 3 sorts the third shown
							// column ascending, -3 sorts it descending; the sorter takes its
							// index in the basic model.
							tableSorter.sortByColumn(getModelIndex(Math.abs(configVarSortMain) - 1), configVarSortMain > 0, true);
						}
					}
				}

			});
		}

	}

	private class TableModelListenerColumn implements TableModelListener {
		@Override
		public void tableChanged(TableModelEvent e) {
			// The column index in the event is a model index, passed on as the display index of
			// that column; when the column is not displayed, the event is passed on unchanged.
			int column = e.getColumn();
			int displayIndex = ((column >= 0) && (column < advancedTableColumnsList.size()))
					? getDisplayedColumns().indexOf(advancedTableColumnsList.get(column)) : -1;
			if (displayIndex != -1) {
				TableModelEvent evt = new TableModelEvent((TableModel) e.getSource(), e.getFirstRow(), e.getLastRow(),
						displayIndex, e.getType());
				ColumnChooserTableModel.this.fireTableChanged(evt);
			} else {
				ColumnChooserTableModel.this.fireTableChanged(e);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return getDisplayedColumns().size();
	}

	@Override
	public int getRowCount() {
		return basicTableModel.getRowCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		int modelIndex = this.getModelIndex(columnIndex);
		if (modelIndex != -1) {
			return basicTableModel.getValueAt(rowIndex, modelIndex);
		} else {
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		int modelIndex = this.getModelIndex(columnIndex);
		if (modelIndex != -1) {
			this.basicTableModel.setValueAt(aValue, rowIndex, modelIndex);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		int modelIndex = this.getModelIndex(columnIndex);
		return (modelIndex != -1) && this.basicTableModel.isCellEditable(rowIndex, modelIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		int modelIndex = this.getModelIndex(columnIndex);
		if (modelIndex != -1) {
			return basicTableModel.getColumnClass(modelIndex);
		} else {
			return null;
		}
	}

	@Override
	public String getColumnName(int column) {
		// The header shown is the translated identifier of the displayed column.
		return Language.translate(getDisplayedColumns().get(column).getIdentifier().toString());

	}

	/**
	 * Get the model column index for a display column index.
	 * 
	 * @param displayIndex Index of the column displayed
	 * @return The index of the column in the model or -1
	 */
	private int getModelIndex(int displayIndex) {
		if ((displayIndex >= 0) && (displayIndex < getDisplayedColumns().size())) {
			ColumnChooserTableColumn columnChooserTableColumn = getDisplayedColumns().get(displayIndex);
			// Returns the position in the full column list, which matches the basic model index
			// only while every basic column was added in model order.
			int i = 0;
			for (ColumnChooserTableColumn column : advancedTableColumnsList) {
				if (column.getHeaderValue().equals(columnChooserTableColumn.getHeaderValue())) {
					return i;
				}
				i++;
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Add every column of the table in {@link #advancedTableColumnsList}.
	 */
	private void adaptTableColumns() {

		ITableModelWithColumnId tableModelWithColumnId = getTableModelWithColumnId(basicTableModel);
		// The enumeration is consumed here, so this can run only once for a given set of columns.
		while (basicTableColumns.hasMoreElements()) {
			TableColumn tableColumn = basicTableColumns.nextElement();
			if (tableModelWithColumnId != null) {
				advancedTableColumnsList
						.add(new ColumnChooserTableColumn(tableColumn, getColumnId((String) tableColumn.getIdentifier())));
			} else {
				advancedTableColumnsList.add(new ColumnChooserTableColumn(tableColumn, null));
			}
		}
	}

	/**
	 * Get all columns that can be displayed.
	 * 
	 * @return List of columns
	 */
	public List<ColumnChooserTableColumn> getTableColumns() {
		return advancedTableColumnsList;
	}

	/**
	 * Get the column for the identifier.
	 * 
	 * @param identifier Identifier of the column
	 * @return {@link ColumnChooserTableColumn} or null if not found
	 */
	public ColumnChooserTableColumn getTableColumn(String identifier) {
		for (ColumnChooserTableColumn tableColumn : advancedTableColumnsList) {
			// Matches either the raw identifier or its translation, ignoring case, so stored
			// values in either form resolve.
			if (tableColumn.getIdentifier().toString().equalsIgnoreCase(identifier) || Language
					.translate(tableColumn.getIdentifier().toString()).equalsIgnoreCase(identifier)) {
				return tableColumn;
			}
		}
		return null;
	}

	/**
	 * Init the configuration.
	 */
	public void initDisplayedColumn() {
		List<String> columnList = null;
		if (configVar != null) {
			columnList = thisLorratecApplication.getListProperty(configVar, ",");
		} else {
			columnList = columnChooser.getDisplayedColumnsWhenNullConfigVar();
		}
		// Only sets flags to true; columns no longer listed keep their previous displayed flag.
		for (String columnToBeDisplayed : columnList) {
			ColumnChooserTableColumn tableColumn = getTableColumn(getColumnNameFromId(columnToBeDisplayed));
			if (tableColumn != null) {
				tableColumn.setDisplayed(true);
			} else {
				LOGGER.error("Column " + columnToBeDisplayed + " could not be displayed");
			}
		}
		fireTableStructureChanged();
	}

	/**
	 * Get every column displayed.
	 * 
	 * @return List of columns
	 */
	public List<ColumnChooserTableColumn> getDisplayedColumns() {
		if (displayedColumns == null) {
			List<String> columnIdList;
			if (configVar != null) {
				columnIdList = thisLorratecApplication.getListProperty(configVar, ",");
			} else {
				columnIdList = columnChooser.getDisplayedColumnsWhenNullConfigVar();
			}
			displayedColumns = columnIdList2displayedColumns(columnIdList);
			// If half or fewer of the stored ids resolve, the defaults are used instead; for
			// example, 1 of 4 resolving falls back, 3 of 4 does not. An empty stored list gives 0
			// <= 0 and also falls back.
			if (displayedColumns.size() <= (columnIdList.size() / 2)) {
				columnIdList = defaultColumns;
				displayedColumns = columnIdList2displayedColumns(columnIdList);
			}
		}
		return displayedColumns;
	}

	/**
	 * Convert list of column id to displayed columns.
	 * 
	 * @param columnIdList List of columns by id
	 * @return Displayed columns
	 */
	private List<ColumnChooserTableColumn> columnIdList2displayedColumns(List<String> columnIdList) {
		if (columnIdList.isEmpty()) {
			LOGGER.info("Property " + configVar + " not found.  Default columns displayed.");
			// An empty list falls back to the default columns.
			columnIdList = defaultColumns;
		}
		// Assigns the cache field directly as well as returning it.
		displayedColumns = new ArrayList<>();
		for (String columnToBeDisplayed : columnIdList) {
			ColumnChooserTableColumn tableColumn = getTableColumn(getColumnNameFromId(columnToBeDisplayed));
			if (tableColumn == null) {
				LOGGER.error("Column " + columnToBeDisplayed + " could not be displayed");
			} else {
				displayedColumns.add(tableColumn);
			}
		}
		return displayedColumns;
	}

	/**
	 * Get the id for the column name.
	 * 
	 * @param columnName Name of the colum in the GUI
	 * @return Id of the column
	 */
	public String getColumnId(String columnName) {
		ITableModelWithColumnId tableModelWithColumnId = getTableModelWithColumnId(basicTableModel);
		if (tableModelWithColumnId != null) {
			// Linear search over model columns; an unknown name is returned unchanged as its own
			// id.
			for (int i = 0; i < tableModelWithColumnId.getColumnCount(); i++) {
				if (tableModelWithColumnId.getColumnName(i).equals(columnName)) {
					return tableModelWithColumnId.getColumnId(i);
				}
			}
		}
		return columnName;
	}

	/**
	 * Get the name for a column id.
	 * 
	 * @param columnId Id of the column
	 * @return Name of the column
	 */
	public String getColumnNameFromId(String columnId) {
		ITableModelWithColumnId tableModelWithColumnId = getTableModelWithColumnId(basicTableModel);
		if (tableModelWithColumnId != null) {
			// Reverse of getColumnId; an unknown id is returned unchanged, which lets name-based
			// entries still resolve.
			for (int i = 0; i < tableModelWithColumnId.getColumnCount(); i++) {
				if (tableModelWithColumnId.getColumnId(i).equals(columnId)) {
					return tableModelWithColumnId.getColumnName(i);
				}
			}
		}
		return columnId;
	}

	/**
	 * Test if the model or one decorated is {@link ITableModelWithColumnId}.
	 * 
	 * @param model Model to test
	 * @return {@link ITableModelWithColumnId} or null
	 */
	public static ITableModelWithColumnId getTableModelWithColumnId(final TableModel model) {
		if (model == null) {
			return null;
		}
		if (model instanceof ITableModelWithColumnId) {
			return (ITableModelWithColumnId) model;
		}
		// Follows the chain of decorating models until one with column ids is found, or returns
		// null at the end of the chain.
		if (model instanceof IDecoratingTableModel) {
			return getTableModelWithColumnId(((IDecoratingTableModel) model).getDecoratedTableModel());
		}
		return null;
	}

	/**
	 * Test if the model or one decorated is {@link ColumnChooserTableModel}.
	 * 
	 * @param model Model to test
	 * @return {@link ColumnChooserTableModel} or null
	 */
	public static ColumnChooserTableModel getColumnChooserTableModel(final TableModel model) {
		if (model == null) {
			return null;
		}
		if (model instanceof ColumnChooserTableModel) {
			return (ColumnChooserTableModel) model;
		}
		if (model instanceof IDecoratingTableModel) {
			return getColumnChooserTableModel(((IDecoratingTableModel) model).getDecoratedTableModel());
		}
		return null;
	}

	@Override
	public TableModel getDecoratedTableModel() {
		// Skips one level: returns what the basic model decorates, not the basic model itself,
		// when it is a decorator.
		if (basicTableModel instanceof IDecoratingTableModel) {
			return ((IDecoratingTableModel) basicTableModel).getDecoratedTableModel();
		}
		return basicTableModel;
	}

	@Override
	public int getDecoratedTableModelIndex(int index) {
		// Display indexes are not remapped here; the index is passed to the basic model as is.
		if (basicTableModel instanceof IDecoratingTableModel) {
			return ((IDecoratingTableModel) basicTableModel).getDecoratedTableModelIndex(index);
		}
		return index;
	}

	/**
	 * Set table model.
	 * 
	 * @param basicTableModel Table model
	 */
	public void setBasicTableModel(TableModel basicTableModel) {
		// Only replaces the reference; the column list and the model listener stay tied to the
		// earlier model.
		this.basicTableModel = basicTableModel;
	}

	/**
	 * Get the value of row.
	 * 
	 * @return Value of row
	 */
	@Override
	public Object getValueAtRow(final int row) {
		if (basicTableModel instanceof TableModelWithValue<?>) {
			return ((TableModelWithValue<?>) basicTableModel).getValueAtRow(row);
		}
		return null;
	}
}
