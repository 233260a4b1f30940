/*
 * Base table model that owns an ordered list of FilterInstanceTmaacObject rows; subclasses supply
 * the columns and cell values. Each add, clear or removal calls fireTableDataChanged, so attached
 * tables refresh in full rather than row by row.
 */
package lorratec.entity.tmaac;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.awt.TableModelWithValue;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;

public abstract class FilterInstanceTableModel extends AbstractTableModel implements TableModelWithValue<FilterInstanceTmaacObject> {

	private final List<FilterInstanceTmaacObject> filterInstances = new ArrayList<FilterInstanceTmaacObject>();

	public abstract Object getValueAt(int rowIndex, int columnIndex);
	
	@Override
	public abstract String getColumnName(int columnIndex);
	
	@Override
	public abstract int getColumnCount();
	
	@Override
	public final int getRowCount() {
		return filterInstances.size();
	}
	
	public final void addFilterInstance(final FilterInstanceTmaacObject filterInstanceToAdd) {
		filterInstances.add(filterInstanceToAdd);
		fireTableDataChanged();
	}

	public final void clear() {
		filterInstances.clear();
		fireTableDataChanged();
	}
	
	/**
	 * getFilterInstanceModel uses List.get, so an out-of-range row throws
	 * IndexOutOfBoundsException. Null is returned only when a null row was added.
	 */
	public final FilterInstance getFilterInstance(final int rowIndex) {
		final FilterInstanceTmaacObject filterInstanceTmaacObject = getFilterInstanceModel(rowIndex);
		if (filterInstanceTmaacObject == null) {
			return null;
		}
		return filterInstanceTmaacObject.getFilterInstance();
	}
	
	public final FilterInstanceTmaacObject getFilterInstanceModel(final int rowIndex) {
		return filterInstances.get(rowIndex);
	}
	
	@Override
	public FilterInstanceTmaacObject getValueAtRow(int row) {
		return getFilterInstanceModel(row);
	}

	/**
	 * Passes VectorUtilities.removeIf a condition that is true for rows whose tmaa name is in
	 * tmaaNames. The change event fires even when no row matched.
	 */
	public void removeFilterInstanceOfTmaas(final List<String> tmaaNames) {
		VectorUtilities.removeIf(filterInstances, new Condition<FilterInstanceTmaacObject>() {
			@Override
			public boolean test(final FilterInstanceTmaacObject object) {
				return tmaaNames.contains(object.getTmaaName());
			}
		});
		fireTableDataChanged();
	}
}
