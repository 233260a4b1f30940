/*
 * Checks that the manager switches colour whenever the row value changes. The model has 100000
 * rows, each value spanning two rows, and the first colour asked for is near the end of the table.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import org.junit.jupiter.api.Test;

import lorratec.awt.TableModelWithValue;

/**
 * The alternating row colours of a long browser table.
 */
class AlternateTableBackgroundManagerTest {

	@Test
	void aRowNearTheEndOfALongTableIsColouredFirst() {
		int rows = 100000;
		// two rows per value: A,A,B,B,C,C,...
		TableModelWithValue<Integer> model = new Rows(rows);
		AlternateTableBackgroundManager manager = new AlternateTableBackgroundManager(model, Comparator.naturalOrder(), Color.WHITE, Color.GRAY);

		// Value v covers rows 2v and 2v+1, and the colour follows its parity. Row 99999 holds
		// 49999 (odd, GRAY), row 99997 holds 49998 (even, WHITE), row 1 holds 0 (WHITE) and row 2
		// holds 1 (GRAY).
		assertEquals(Color.GRAY, manager.getBackgroundColor(rows - 1));
		assertEquals(Color.WHITE, manager.getBackgroundColor(rows - 3));
		assertEquals(Color.WHITE, manager.getBackgroundColor(1));
		assertEquals(Color.GRAY, manager.getBackgroundColor(2));
	}

	private static final class Rows extends AbstractTableModel implements TableModelWithValue<Integer> {
		private final int rows;

		Rows(int rows) {
			this.rows = rows;
		}

		@Override
		public int getRowCount() {
			return rows;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return getValueAtRow(rowIndex);
		}

		@Override
		public Integer getValueAtRow(int rowIndex) {
			// Integer division pairs the rows: 0 and 1 give 0, while 2 and 3 give 1.
			return rowIndex / 2;
		}
	}
}
