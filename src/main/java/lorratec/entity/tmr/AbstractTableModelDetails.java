/*
 * Read-only single-column table model titled with the translated "Details", showing one string per
 * row from data, with a parallel elements list that getElement reads by row index.
 */
package lorratec.entity.tmr;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import lorratec.util.Language;

public class AbstractTableModelDetails extends AbstractTableModel {
	private List data = null;
	private List elements = null;
	String columnTitle=null;


	/**
	 * Constructor
	 */
	AbstractTableModelDetails() {
		super();

		//Fill the column title
		columnTitle=Language.translate("Details");
		data = new Vector();
		elements = new Vector();
	}


	public void fillData(List<String> data, List elements) {
		// The lists are kept as given, not copied, so clear() empties the caller's data list.
		this.data = data;
		this.elements = elements;
		fireTableDataChanged();
	}

	public int getColumnCount() { return 1; }

	public void clear() {
		if (data != null) {
			data.clear();
		}
		fireTableDataChanged();
	}

	public int getRowCount() { return (data!=null ? data.size() : 0); }

	public String getColumnName(int col) {
		return columnTitle;
	}

	public Object getValueAt(int row, int col) {
		if ((data != null) && (!data.isEmpty())) {
			return data.get(row);
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getColumnClass(int col) {
		// String.class, as columnTitle is a String set in the constructor.
		return columnTitle.getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	protected Object getElement(int row) {
		// A null elements list, or a row beyond its end, gives null.
		if (elements != null && row < elements.size()) {
			return elements.get(row);
		}
		return null;
	}
}
