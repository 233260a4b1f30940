/*
 * Presents a filtered, sortable view of another TableModel. setFilter copies the source rows as
 * vectors and keeps those the condition accepts. It also records each kept row's source index in
 * originalIndexes, so the two vectors line up by position. With no filter, reads go straight to
 * the source. A listener on the source re-runs the current filter on every change, and row indices
 * can be mapped back through this and any further IDecoratingTableModel layers to the innermost
 * model.
 */
package lorratec.awt;

import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.util.Condition;

public class FilteredTableModel extends DefaultTableModel implements IDecoratingTableModel {
	
	private Condition filter;
	
	private TableModel modelToFilter;
	private Vector<Vector> filteredData = new Vector<Vector>();
	private Vector<Integer> originalIndexes = new Vector<Integer>();
	private String filterString = "";
	
	public FilteredTableModel (TableModel model) {
		setModel(model);
	}
	
	public void setFilter(Condition<Vector<Object>> filter){
		this.filter = filter;
		// filteredData is cleared first so that getDataVector below builds a fresh copy of the
		// source instead of returning the previous filtered rows.
		this.filteredData = null;
		if(this.filter != null){
			Vector<Vector> data = getDataVector();
			this.filteredData = new Vector<Vector>();
			this.originalIndexes = new Vector<Integer>();
			for (int i = 0; i < modelToFilter.getRowCount(); i++) {
				if(filter.test(data.elementAt(i))){
					this.filteredData.add(data.get(i));
					this.originalIndexes.add(i);
				}
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Sorts only when a filter has produced rows. Cells are compared by toString(), so "10" sorts
	 * before "9".
	 */
	public void sortByColumnString(int columnIndex) {
		if( columnIndex > -1 && (this.filteredData!=null)&& !this.filteredData.isEmpty()){
			doubleBubbleSort(this.filteredData, originalIndexes, columnIndex);
		}
	}
	
	/** Bubble sorts mainData by the string value of the given column, applying the same swaps to secData. */
	private void doubleBubbleSort(List<Vector> mainData,
			List<Integer> secData, int columnIndex) {
		// Each pass n moves the largest remaining row to position size-1-n, and mirroring every
		// swap keeps secData[i] the source index of mainData[i]. For example, rows ["b", "a"] with
		// indices [0, 1] become ["a", "b"] and [1, 0].
		int n, m;
		for (n = 0; n < mainData.size(); n++)
			for (m = 0; m < mainData.size() - 1 - n; m++)
				if (mainData.get(m).get(columnIndex).toString()
						.compareTo(
								mainData.get(m + 1).get(columnIndex).toString()) > 0) {
					Vector swapMain = mainData.get(m);
					mainData.set(m, mainData.get(m + 1));
					mainData.set(m + 1, swapMain);
					Integer swapSec = secData.get(m);
					secData.set(m, secData.get(m + 1));
					secData.set(m + 1, swapSec);
				}
	}


	/**
	 * @see javax.swing.table.DefaultTableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		// With no filter, this is the source's count; otherwise it is the number of kept rows, or
		// 0 when there is no filter result.
		if(this.filter == null && modelToFilter != null){
			return modelToFilter.getRowCount();
		}else if(this.filteredData != null){
			return this.filteredData.size();
		}else{
			return 0;
		}
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#getDataVector()
	 */
	@Override
	public Vector<Vector> getDataVector() {
		// Without a filter, this builds a new row-by-row copy of the source on every call, reading
		// each cell once.
		if(this.filteredData != null){
			return this.filteredData;
		}else{
			Vector<Vector> data = new Vector<Vector>();
			for (int i = 0; i < modelToFilter.getRowCount(); i++) {
				Vector<Object> row = new Vector<Object>();
				for (int j = 0; j < modelToFilter.getColumnCount(); j++) {
					row.add(modelToFilter.getValueAt(i, j));
				}
				data.add(row);
			}
			return data;
		}
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int column) {
		// With a filter, row is a position in filteredData, not a source row; an empty row vector
		// yields null.
		if(this.filter == null && modelToFilter != null){
			return modelToFilter.getValueAt(row, column);
		}else if(!this.filteredData.isEmpty()){

			Vector rowVector = this.filteredData.get(row);
			if(!rowVector.isEmpty()){
				return rowVector.elementAt(column);
			}else{
				return null;
			}

		}else{
			return null;
		}
	}

	public void setModel(TableModel model){
		// A model cannot filter itself. The listener re-applies the current filter on every source
		// change and, for a header-row event, also reports a structure change. The final setFilter
		// builds the initial state for the new source.
		if(model!=this){
			this.modelToFilter = model;
			model.addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					setFilter(filter);
					// A change of the source's columns is passed on as such, so that the table
					// builds its columns again.
					if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
						fireTableStructureChanged();
					}
				}
			});
			setFilter(filter);
		}
	}
	
	/**
	 * @see javax.swing.table.DefaultTableModel#addTableModelListener(javax.swing.event.TableModelListener)
	 */
	@Override
	public void addTableModelListener(TableModelListener l) {
		super.addTableModelListener(l);
		// Source model changes reach listeners through this model's events (see setModel).
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#removeTableModelListener(javax.swing.event.TableModelListener)
	 */
	@Override
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
		modelToFilter.removeTableModelListener(l);
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		// Columns are never filtered: whenever a source exists, its count is returned.
		if(this.filter == null && this.modelToFilter != null){
			return this.modelToFilter.getColumnCount();
		}else if(this.modelToFilter == null){
			return 0;
		}else{
			return modelToFilter.getColumnCount();
		}
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if(this.modelToFilter == null){
			return null;
		}
		return modelToFilter.getColumnClass(columnIndex);
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		if(this.modelToFilter == null){
			return null;
		}
		return modelToFilter.getColumnName(column);
	}

	/**
	 * @see javax.swing.table.DefaultTableModel#toString()
	 */
	@Override
	public String toString() {
		return "FilteredTableModel : " + (this.filteredData != null ? this.filteredData.size() : 0) + "elements filtered" + this.getColumnCount() + "cols";
	}

	/**
	 * @return the modelToFilter
	 */
	public TableModel getModelToFilter() {
		return this.modelToFilter;
	}
	
	/**
	 * Only stored for getFilterString; the filtering here does not read it.
	 */
	public void setFilterString(String filterString) {
		this.filterString = filterString;
		
	}
	
	@Override
	public TableModel getDecoratedTableModel() {
		// Follows nested decorating models down to the innermost one.
		if(this.getModelToFilter() instanceof IDecoratingTableModel) {
			return ((IDecoratingTableModel) this.getModelToFilter()).getDecoratedTableModel();
		}
		return this.getModelToFilter();
	}
	
	@Override
	public int getDecoratedTableModelIndex(int index) {
		int decoratedIndex;
		// For example, if the filter kept source rows 2 and 5, view row 1 maps to 5, and a row
		// outside the view gives -1. The result is mapped again by the source when it is itself a
		// decorating model.
		if(filter == null) {
			decoratedIndex = index;
		} else if (index >= 0 && index < this.getRowCount()) {
			if(this.filter != null) {
				decoratedIndex = originalIndexes.get(index);
			} else {
				decoratedIndex = index;
			}
		} else {
			decoratedIndex = -1;
		}
		
		if(this.getModelToFilter() instanceof IDecoratingTableModel) {
			return ((IDecoratingTableModel)getModelToFilter()).getDecoratedTableModelIndex(decoratedIndex);
		}
		return decoratedIndex;
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		// Maps the filtered row index back to its source row before asking the source model.
		int sourceRow = this.filter == null ? row : originalIndexes.get(row);
		return this.modelToFilter.isCellEditable(sourceRow, column);
	}
	
	public String getFilterString() {
		return filterString;
	}

}
