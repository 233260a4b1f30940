package lorratec.awt.columnchooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * A table whose columns are chosen, as the worklist query shows it.
 */
class ColumnChooserTest {

	@Test
	void storesTheDefaultSortOnFirstUse(@TempDir Path cfg) throws Exception {
		thisLorratecApplication.setProperty("localCfgPath", cfg.toString());
		thisLorratecApplication.setProperty("globalName", "chooser");
		thisLorratecApplication.setProperty("chooserColumns", "B");
		JTable table = new JTable(new DefaultTableModel(new Object[] { "A", "B" }, 1));

		new ColumnChooser(null, table, "chooserColumns", "chooserColumnSort", new ArrayList<>(List.of("A")));

		assertEquals("1", thisLorratecApplication.getProperties("chooserColumnSort"));
		assertTrue(Files.readString(cfg.resolve("chooser.lorratec.cfg")).contains("chooserColumnSort = 1"));
	}

	@Test
	void cellUpdateOfTheBasicModelNamesTheDisplayedColumn() {
		DefaultTableModel basic = new DefaultTableModel(new Object[] { "A", "B", "C" }, 1);
		JTable table = new JTable(basic);
		new ColumnChooser(null, table, null, null, new ArrayList<>(List.of("C", "A")));
		List<Integer> columns = new ArrayList<>();
		table.getModel().addTableModelListener(e -> columns.add(e.getColumn()));

		basic.setValueAt("x", 0, 0);

		assertEquals(List.of(1), columns);
		assertEquals("x", table.getValueAt(0, 1));
	}
}
