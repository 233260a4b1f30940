/*
 * Exercises MeasureManagementTable on a nine-column model whose last column holds a MeasureModel
 * for each row. Before each test a fresh controller is registered on the MeasureManager singleton,
 * and it is removed after the test. The tests cover row heights after a column move, row colours
 * by series, and the rendering of a moved column. They need a display and are skipped when
 * headless.
 */
package lorratec.measure.tmr.management.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorratec.core.measure.model.MeasureDataModel;

import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.measure.tmr.model.ExamInfoModel;

/**
 * The measures management table reads each row's measure from the MEASURE column (model index 8,
 * next to EXAM_ID at 7) and colours the rows by series.
 */
class MeasureManagementTableTest {

	private MeasureManagementController controller;

	@BeforeEach
	void setUp() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		controller = new MeasureManagementController(new ArrayList<>(), new ArrayList<>(), new ExamInfoModel());
		// The controller lives on a shared singleton, so tearDown clears it to keep it out of
		// other tests.
		MeasureManager.getInstance().setController(controller);
	}

	@AfterEach
	void tearDown() {
		MeasureManager.getInstance().setController(null);
	}

	private static DefaultTableModel measures(String... seriesUIDs) {
		DefaultTableModel model = new DefaultTableModel(0, 9);
		for (String seriesUID : seriesUIDs) {
			MeasureModel measure = new MeasureModel(new MeasureDataModel(false), "exam");
			measure.setSerieUID(seriesUID);
			// Rows differ only by the series UID of their measure; every text cell is the same in
			// each row.
			model.addRow(new Object[] { "", "", "name", "type", "value", "description", "", "exam", measure });
		}
		return model;
	}

	@Test
	void rowHeightsAreSetOnceTheUserMovedTheColumns() {
		DefaultTableModel model = measures("A");
		MeasureManagementTable table = new MeasureManagementTable(model);
		// Moving model column 8 to view position 0 makes view and model indices differ, so the
		// measure is no longer at view column 8.
		table.moveColumn(8, 0);

		model.fireTableDataChanged();

		// The height is checked after fireTableDataChanged, so it must hold on the data-change
		// path and not only after construction.
		assertEquals(30, table.getRowHeight(0));
	}

	@Test
	void aSeriesComingBackAfterAnotherKeepsItsColour() {
		Color alternate = UIManager.getColor("Lorratec.table.alternate.color");
		// The key is set only around the constructor and restored straight after. The colours
		// checked below therefore come from what the table took while it was being built.
		UIManager.put("Lorratec.table.alternate.color", Color.LIGHT_GRAY);
		MeasureManagementTable table = new MeasureManagementTable(measures("A", "B", "A"));
		UIManager.put("Lorratec.table.alternate.color", alternate);

		Color[] backgrounds = new Color[3];
		for (int row = 0; row < 3; row++) {
			backgrounds[row] = table.prepareRenderer(table.getCellRenderer(row, 2), row, 2).getBackground();
		}

		assertNotEquals(backgrounds[0], backgrounds[1]);
		// Rows 0 and 2 are series A and row 1 is series B, so A's colour must come back after B.
		assertEquals(backgrounds[0], backgrounds[2]);
	}

	@Test
	void aMovedColumnIsRenderedAsItsOwnColumn() {
		MeasureManagementTable table = new MeasureManagementTable(measures("A"));
		// Model column 4 holds "value". After the move it is view column 0, and it must render
		// that text, which the renderer wraps in html.
		table.moveColumn(4, 0);

		Component value = table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);

		assertEquals("<html>value</html>", assertInstanceOf(JLabel.class, value).getText());
	}
}
