/*
 * Checks that the selected rows of a sorted table map back to the model's objects. A one-column
 * model of three strings is wrapped in a TableSorter that becomes the table's model. After
 * sorting, view row 0 is selected, and TableUtilities.getSelectedObjects must return the object of
 * the model row behind it.
 */
package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.junit.jupiter.api.Test;

/**
 * The objects of the selected rows of a sorted table (dcmtkManager's port list: Modify, Delete, Echo).
 */
class TableSorterTest {

	/**
	 * getValueAtRow supplies the object for a model row. Here it is the same string the single
	 * column shows.
	 */
	private static class Ports extends AbstractTableModel implements TableModelWithValue<String> {
		private final String[] ports = { "STORE 104", "QR 11112", "WKL 3000" };

		public int getRowCount() {
			return ports.length;
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int row, int column) {
			return ports[row];
		}

		public String getValueAtRow(int row) {
			return ports[row];
		}
	}

	@Test
	void selectedObjectsOfASortedTable() {
		JTable table = new JTable();
		TableSorter<String> sorter = new TableSorter<String>(new Ports(), table);
		table.setModel(sorter);
		// With false, sorting is descending: "WKL 3000", "STORE 104", "QR 11112". View row 0 is
		// therefore model row 2.
		sorter.sortByColumn(0, false);
		table.setRowSelectionInterval(0, 0);
		List<String> selected = new ArrayList<String>();
		// getSelectedObjects must resolve the selected view row through the sorter; without that
		// it would return "STORE 104", model row 0.
		TableUtilities.getSelectedObjects(selected, table);
		assertEquals(List.of("WKL 3000"), selected);
	}
}
