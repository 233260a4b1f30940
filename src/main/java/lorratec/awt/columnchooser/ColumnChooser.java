/*
 * Puts a column-chooser model in front of a JTable and keeps its shown columns and sort settings
 * in application properties. The constructor seeds missing properties with defaults; when a
 * property name is null, it keeps the default or full column list in memory only. It then swaps
 * the table's model for a ColumnChooserTableModel built from this object, keeping the original
 * model, column model and columns reachable through the getters. When the table leaves its
 * component hierarchy, the current column and sort properties are written back as user or entity
 * parameters, and processColumnChooserAction hands out an action bound to the property names in
 * force at that time.
 */
package lorratec.awt.columnchooser;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.TableSorter;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ITableModelWithColumnId;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;

public class ColumnChooser {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private JTable table;
	private final TableModel basicTableModel;
	private final TableColumnModel basicTableColumnModel;
	/**
	 * Taken once at construction from the original column model; getBasicTableColumns returns this
	 * same Enumeration, which can be walked through only once.
	 */
	private final Enumeration<TableColumn> basicTableColumns;

	private List<String> defaultColumns;
	private ColumnChooserTableModel columnChooserTableModel;
	private Frame parentFrame;
	private List<String> displayedColumnsWhenNullConfigVar;
	private String configVar;
	private String configVarSort;
	/**
	 * May be null, as the five-argument constructor passes it; only handed on to the chooser table
	 * model.
	 */
	private TableSorter<WkObject> tableSorter;
	/**
	 * Chooses where saveColumnsInCfgFile stores: true as user parameters, false as entity
	 * parameters.
	 */
	private boolean saveInUserCfg;

	public ColumnChooser(Frame parentFrame, JTable table, String configVar, String configVarSort, List<String> defaultColumns, boolean saveInUserConfig, TableSorter<WkObject> tableSorter) {
		this.parentFrame = parentFrame;
		this.table = table;
		this.configVar = configVar;
		this.configVarSort = configVarSort;
		this.defaultColumns = defaultColumns;
		this.basicTableModel = table.getModel();
		this.basicTableColumnModel = table.getColumnModel();
		this.basicTableColumns = basicTableColumnModel.getColumns();
		this.saveInUserCfg = saveInUserConfig;
		this.tableSorter = tableSorter;
		// A null list is replaced by an empty one so the isEmpty checks below can run.
		if (this.defaultColumns == null) {
			this.defaultColumns = new ArrayList<String>();
		}

		if (configVar != null) {
			// The property is split on commas; an empty result leads to the defaults, or every
			// column when there are none, being joined with comma and space, set in memory and
			// saved as an entity parameter.
			if (thisLorratecApplication.getListProperty(configVar, ",").isEmpty()) {
				LOGGER.info("Property " + configVar + " is empty.  Default columns displayed.");
				if (this.defaultColumns.isEmpty()) {
					this.defaultColumns = getAllColumns();
					LOGGER.info("No default columns.  All columns displayed.");
				}
				thisLorratecApplication.setProperty(configVar, VectorUtilities.toString(this.defaultColumns, ", "));
				thisLorratecApplication.saveEntityParameter(parentFrame, configVar, VectorUtilities.toString(this.defaultColumns, ", "), "");
			}
		} else {
			// With no property name nothing is stored: the columns to show are kept in memory, the
			// defaults if any, else all columns.
			if (!this.defaultColumns.isEmpty()) {
				setDisplayedColumnsWhenNullConfigVar(this.defaultColumns);
				LOGGER.info("Null configuration variable.  Columns displayed will be not saved.  Default columns displayed.");

			} else {
				displayedColumnsWhenNullConfigVar = getAllColumns();
				LOGGER.info("Null configuration variable.  Columns displayed will be not saved.  All columns displayed.");

			}
		}

		if (configVarSort != null) {
			// Only a sort property never set gets the default; an empty one is kept, as "No sort"
			// of the chooser dialog stores it.
			if (!thisLorratecApplication.getProperties().isPropertyDefined(configVarSort)) {
				LOGGER.info("Property " + configVarSort + " is empty.  Default sort displayed.");
				// The default sort 1 (first column, ascending) is stored in memory and as an entity
				// parameter.
				thisLorratecApplication.setProperty(configVarSort, "1");
				thisLorratecApplication.saveEntityParameter(parentFrame, configVarSort, "1", "");
			}
		} else {
			// A null sort property name leads to the same in-memory column fallback as a null
			// column property name.
			if (!this.defaultColumns.isEmpty()) {
				setDisplayedColumnsWhenNullConfigVar(this.defaultColumns);
				LOGGER.info("Null configuration variable.  Columns displayed will be not saved.  Default columns displayed.");
			} else {
				displayedColumnsWhenNullConfigVar = getAllColumns();
				LOGGER.info("Null configuration variable.  Columns displayed will be not saved.  All columns displayed.");
			}
		}

		// getAllColumns above reads table.getModel() while it is still the original one;
		// initDisplayedColumn runs before the table gets the chooser model, and the original model
		// stays reachable through getBasicTableModel.
		columnChooserTableModel = new ColumnChooserTableModel(this, configVar, configVarSort, this.defaultColumns, tableSorter);
		columnChooserTableModel.initDisplayedColumn();
		this.table.setModel(columnChooserTableModel);

		this.table.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// Saving happens when the table or one of its ancestors is removed from the
				// hierarchy, provided either property name is set.
				if (configVar != null || configVarSort != null) {
					saveColumnsInCfgFile();
				}

			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
			}
		});
	}

	public ColumnChooser(Frame parentFrame, JTable table, String configVar, String configVarSort, List<String> defaultColumns) {
		// Uses entity-parameter storage and no table sorter.
		this(parentFrame, table, configVar, configVarSort, defaultColumns, false, null);
	}

	/**
	 * Names follow the current column model order. A model with column ids, as found by
	 * getTableModelWithColumnId, supplies the id for each column's model index; otherwise the
	 * column identifier is used, which Swing takes from the header value when none was set.
	 */
	private List<String> getAllColumns() {
		List<String> columnList = new ArrayList<String>();
		Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn tableColumn = columns.nextElement();
			ITableModelWithColumnId tableWithColumnId = ColumnChooserTableModel.getTableModelWithColumnId(table.getModel());
			if (tableWithColumnId != null) {
				String name = tableWithColumnId.getColumnId(tableColumn.getModelIndex());
				columnList.add(name);
			} else {
				columnList.add(tableColumn.getIdentifier().toString());
			}
		}
		return columnList;
	}

	public ColumnChooserTableModel getColumnChooserTableModel() {
		return columnChooserTableModel;
	}

	public JTable getTable() {
		return table;
	}

	public TableModel getBasicTableModel() {
		return basicTableModel;
	}

	public TableColumnModel getBasicTableColumnModel() {
		return basicTableColumnModel;
	}

	public Enumeration<TableColumn> getBasicTableColumns() {
		return basicTableColumns;
	}

	public List<String> getDefaultColumns() {
		return defaultColumns;
	}

	public String getConfigVar() {
		return configVar;
	}

	public void setConfigVar(String configVar) {
		this.configVar = configVar;
	}

	public String getConfigVarSort() {
		return configVarSort;
	}

	public void setConfigVarSort(String configVarSort) {
		this.configVarSort = configVarSort;
	}

	/**
	 * Each call builds a new action from the property names held at that moment, so setConfigVar
	 * and setConfigVarSort affect only actions created later.
	 */
	public ColumnChooserAction processColumnChooserAction() {
		return new ColumnChooserAction(parentFrame, this, configVar, configVarSort);
	}

	// Save the column and sort properties, as user or entity parameters
	private void saveColumnsInCfgFile() {
		// Reading each list property and joining it again with comma and space stores every value
		// with the same separator before it is saved.
		String columnsVar = VectorUtilities.toString(thisLorratecApplication.getListProperty(configVar), ", ");
		String columnsVarSort = VectorUtilities.toString(thisLorratecApplication.getListProperty(configVarSort), ", ");
		thisLorratecApplication.setProperty(configVar, columnsVar);
		thisLorratecApplication.setProperty(configVarSort, columnsVarSort);

		// User parameters are saved for both names in one call; entity parameters are saved one
		// name at a time.
		if (saveInUserCfg) {
			List<String> list = new ArrayList<String>();
			list.add(configVar);
			list.add(configVarSort);
			thisLorratecApplication.saveUserParameters(parentFrame, list);
		} else {
			thisLorratecApplication.saveEntityParameter(parentFrame, configVar, columnsVar, "");
			thisLorratecApplication.saveEntityParameter(parentFrame, configVarSort, columnsVarSort, "");
		}
	}

	public void setDisplayedColumnsWhenNullConfigVar(List<String> displayedColumnsWhenNullConfigVar) {
		this.displayedColumnsWhenNullConfigVar = displayedColumnsWhenNullConfigVar;
	}

	public List<String> getDisplayedColumnsWhenNullConfigVar() {
		return displayedColumnsWhenNullConfigVar;
	}

	/**
	 * Returns 0 whatever the configuration.
	 */
	public int getSortedColumnsWhenNullConfigVar() {
		return 0;
	}
}
