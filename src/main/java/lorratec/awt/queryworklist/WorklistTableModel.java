/*
 * Read-only table model with one WkObject per row, whose columns are defined as a list of name,
 * default flag and value provider. Row and column lookups go to its own two lists rather than
 * DefaultTableModel's data vector, so setWorklists is the only way rows change. getValueAt asks
 * the column's provider for the value of that row's WkObject.
 */
package lorratec.awt.queryworklist;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.TableModelWithValue;
import lorratec.util.CalendarUtilities;
import lorratec.worklist.WkObject;

public class WorklistTableModel extends DefaultTableModel implements TableModelWithValue, TableModel {

	private List<WkObject> worklists = new ArrayList<WkObject>();
	private List<WorklistTableModelColumn> columns = new ArrayList<WorklistTableModelColumn>();

	public WorklistTableModel() {
		super(0, 0);

		columns.add(new WorklistTableModelColumn("Patient name", true, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getPatientName();
			}
		}));
		columns.add(new WorklistTableModelColumn("Patient ID", true, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getPatientId();
			}
		}));
		columns.add(new WorklistTableModelColumn("Birth date", true, new WorklistTableModelColumnValueProvider() {

			public Object getValue(WkObject wko) {
				return CalendarUtilities.getStringFromDateCalendar(wko.getPatientBirthdateCalendar(),
						1);
			}
		}));

		columns.add(new WorklistTableModelColumn("Patient Birth Place", true, new WorklistTableModelColumnValueProvider() {

			public Object getValue(WkObject wko) {
				return wko.getPatientBirthPlace();
			}
		}));

		columns.add(new WorklistTableModelColumn("Study date", true, new WorklistTableModelColumnValueProvider() {

			public Object getValue(WkObject wko) {
				return wko.getStandardDateAndTime();
			}
		}));
		columns.add(new WorklistTableModelColumn("Study ID", true, new WorklistTableModelColumnValueProvider() {

			public Object getValue(WkObject wko) {
				// Concatenation shows a missing part as the text null; for example, accession A12
				// with no description displays as A12 (null).
				return wko.getAccessionNumber() + " (" + wko.getDescription() + ")";
			}
		}));
		columns.add(new WorklistTableModelColumn("Modality", true, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getModality();
			}
		}));
		columns.add(new WorklistTableModelColumn("Exam orientation", false, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getExamOrientation();
			}
		}));
		columns.add(new WorklistTableModelColumn("Sex", false, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getSex();
			}
		}));
		columns.add(new WorklistTableModelColumn("Room", false, new WorklistTableModelColumnValueProvider() {
			public Object getValue(WkObject wko) {
				return wko.getExamStationAET();
			}
		}));

	}

	public void setWorklists(List<WkObject> worklists) {
		this.worklists.clear();
		// Entries are copied into the model's own list, so later changes to the caller's list do
		// not show until setWorklists is called again. A null argument throws.
		for (WkObject wko : worklists) {
			this.worklists.add(wko);
		}
		fireTableDataChanged();
	}

	public Object getValueAtRow(int row) {
		// Out-of-range rows such as -1 return null rather than throwing, unlike getValueAt.
		return row >= 0 && row < worklists.size() ? worklists.get(row) : null;
	}

	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int columnIndex) {
		return columns.get(columnIndex).getColumnName();
	}

	/**
	 * The null check matters during construction: DefaultTableModel's constructor calls this
	 * override before the worklists field initialiser has run.
	 */
	public int getRowCount() {
		return worklists == null ? 0 : worklists.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		WkObject wko = worklists.get(rowIndex);
		return columns.get(columnIndex).getValueComputation().getValue(wko);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Names of the columns flagged as default, in declaration order: the first seven, from Patient
	 * name to Modality. Exam orientation, Sex and Room are left out.
	 */
	public List<String> getDefaultColumns() {
		List<String> result = new ArrayList<>();
		for (WorklistTableModelColumn column : columns) {
			if (column.isDefault()) {
				result.add(column.getColumnName());
			}
		}
		return result;
	}

}
