/*
 * Exercises ColumnChooser on tables whose displayed columns come from a property listing column
 * names, with the sort kept in a second property. Properties are set through
 * thisLorratecApplication.setProperty, and the chooser reads them back. The tests cover three
 * things: writing a default sort to the configuration file, remapping model events to displayed
 * columns, and carrying a sort chosen in AdvancedColumnChooserDialog over to a new sorter.
 */
package lorratec.awt.columnchooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.awt.TableSorter;
import lorratec.awt.browsercolumnchooser.CheckBoxList;
import lorratec.generic.thisLorratecApplication;
import lorratec.worklist.WkObject;

/**
 * A table whose columns are chosen, as the worklist query shows it.
 */
class ColumnChooserTest {

	/**
	 * localCfgPath and globalName decide the file the sort is saved to: cfg/chooser.lorratec.cfg.
	 */
	@Test
	void storesTheDefaultSortOnFirstUse(@TempDir Path cfg) throws Exception {
		thisLorratecApplication.setProperty("localCfgPath", cfg.toString());
		thisLorratecApplication.setProperty("globalName", "chooser");
		thisLorratecApplication.setProperty("chooserColumns", "B");
		JTable table = new JTable(new DefaultTableModel(new Object[] { "A", "B" }, 1));

		new ColumnChooser(null, table, "chooserColumns", "chooserColumnSort", new ArrayList<>(List.of("A")));

		// The sort is checked both as a live property and as a line written in the file.
		assertEquals("1", thisLorratecApplication.getProperties("chooserColumnSort"));
		assertTrue(Files.readString(cfg.resolve("chooser.lorratec.cfg")).contains("chooserColumnSort = 1"));
	}

	@Test
	void cellUpdateOfTheBasicModelNamesTheDisplayedColumn() {
		// The basic model has columns A, B, C; choosing "C", "A" gives a displayed table with C at
		// index 0 and A at index 1.
		DefaultTableModel basic = new DefaultTableModel(new Object[] { "A", "B", "C" }, 1);
		JTable table = new JTable(basic);
		new ColumnChooser(null, table, null, null, new ArrayList<>(List.of("C", "A")));
		List<Integer> columns = new ArrayList<>();
		table.getModel().addTableModelListener(e -> columns.add(e.getColumn()));

		// Column 0 of the basic model is A, so the event must name displayed column 1, where the
		// new value is then read.
		basic.setValueAt("x", 0, 0);

		assertEquals(List.of(1), columns);
		assertEquals("x", table.getValueAt(0, 1));
	}

	@Test
	void theSortChosenBesideAnUntickedColumnComesBackOnThatColumn() {
		// The test opens a dialog, so it needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		thisLorratecApplication.setProperty("worklistColumns", "A, B, C, D");
		thisLorratecApplication.setProperty("worklistColumnSort", "1");
		AdvancedColumnChooserDialog dialog = openDialog(new TableSorter<>(new DefaultTableModel(new Object[] { "A", "B", "C", "D" }, 2)));
		// untick B, sort on C ascending
		BorderLayout layout = (BorderLayout) dialog.getMainPanel().getLayout();
		// Row 1 is B; row 2, C, is selected before the third button of the east panel is clicked.
		rows(dialog).getModel().getElementAt(1).setSelected(false);
		rows(dialog).setSelectedIndex(2);
		((JButton) ((JPanel) layout.getLayoutComponent(BorderLayout.EAST)).getComponent(2)).doClick();
		// OK of "Customize columns", then a new worklist window
		thisLorratecApplication.setProperty("worklistColumns", "A, C, D");
		// The properties are updated as the dialog's OK would do, before a second dialog is opened
		// on a fresh sorter.
		thisLorratecApplication.setProperty("worklistColumnSort", dialog.getSortValue());
		TableSorter<WkObject> sorter = new TableSorter<>(new DefaultTableModel(new Object[] { "A", "B", "C", "D" }, 2));

		dialog = openDialog(sorter);

		// Index 2 is C in the sorter's model A, B, C, D, so the sort has followed C rather than
		// staying on index 1.
		assertEquals(2, sorter.getSortingColumn());
		// the rows of the dialog: A, C, D, B
		assertEquals(Boolean.TRUE, ((ColumnChooserCheckBox) rows(dialog).getModel().getElementAt(1)).isPrimarySort());
	}

	/**
	 * The check box list is the view of the scroll pane at the centre of the main panel.
	 */
	private static CheckBoxList rows(AdvancedColumnChooserDialog dialog) {
		BorderLayout layout = (BorderLayout) dialog.getMainPanel().getLayout();
		return (CheckBoxList) ((JScrollPane) layout.getLayoutComponent(BorderLayout.CENTER)).getViewport().getView();
	}

	private static AdvancedColumnChooserDialog openDialog(TableSorter<WkObject> sorter) {
		ColumnChooser chooser = new ColumnChooser(null, new JTable(sorter), "worklistColumns", "worklistColumnSort", null, true, sorter);
		// worklistColumnSort must hold at least one integer; otherwise the list is empty and index
		// 0 fails.
		int sort = thisLorratecApplication.getIntListFromProperty(thisLorratecApplication.getProperties("worklistColumnSort"))[0];
		AdvancedColumnChooserDialog dialog = new AdvancedColumnChooserDialog(null, "", chooser.getColumnChooserTableModel(), sort, null);
		dialog.constructDialog();
		return dialog;
	}
}
