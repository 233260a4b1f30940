/*
 * Tests FilteredTableModel over a DefaultTableModel. One test checks that editability follows the
 * source row behind each shown row. The other checks that a column change in the source reaches a
 * JTable built on the filtered model.
 */
package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import lorratec.util.Condition;

/**
 * A table filtered as the browser's filter field does it.
 */
class FilteredTableModelTest {

	@Test
	void editabilityIsThatOfTheShownRow() {
		// Source rows 0 and 1 hold "done" and row 2 holds "open"; only "open" cells are editable.
		DefaultTableModel source = new DefaultTableModel(new Object[][] { { "done" }, { "done" }, { "open" } }, new Object[] { "State" }) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return "open".equals(getValueAt(row, column));
			}
		};
		FilteredTableModel filtered = new FilteredTableModel(source);
		filtered.setFilter(new Condition<Vector<Object>>() {
			@Override
			public boolean test(Vector<Object> row) {
				return "open".equals(row.get(0));
			}
		});

		// The filter keeps only source row 2, so shown row 0 maps to it and must be editable.
		assertEquals(1, filtered.getRowCount());
		assertEquals("open", filtered.getValueAt(0, 0));
		assertTrue(filtered.isCellEditable(0, 0));
		// With no filter, shown row 0 is source row 0, which is "done" and so not editable.
		filtered.setFilter(null);
		assertFalse(filtered.isCellEditable(0, 0));
	}

	@Test
	void aChangeOfTheSourceColumnsReachesTheTable() {
		DefaultTableModel source = new DefaultTableModel(new Object[][] { { "a", "b" } }, new Object[] { "A", "B" });
		JTable table = new JTable(new FilteredTableModel(source));

		// The table only reports 1 column if the filtered model passes on the source's structure
		// change.
		source.setColumnCount(1);

		assertEquals(1, table.getColumnCount());
	}
}
