/*
 * Checks that DocMMToolTipTable, built over a PropertiesTableModel of two documents, takes its
 * tooltip from the document in the sorted row under the mouse. The table's model is a TableSorter,
 * so view rows differ from model rows once sorted.
 */
package lorratec.entity.tms.dailyactions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.awt.TableSorter;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.DocMMTableColumnCompleteList;
import lorratec.net.PropertiesTableModel;

/**
 * The table of "Show selected documents" describes in its tooltip the document of the row under
 * the mouse.
 */
class DocMMToolTipTableTest {

	/**
	 * A DocMM named like its only series, wrapped in a BrowserElement.
	 */
	private static BrowserElement document(String name) {
		El2D series = new El2D();
		series.setId(name + ".1");
		series.setName(name);
		series.setCreationDate(Calendar.getInstance());
		series.setAcquisitionDate(Calendar.getInstance());
		series.setObjectType(false);
		DocMM doc = new DocMM();
		doc.setName(name);
		doc.setObjectType(false);
		doc.setLastModifDate(Calendar.getInstance());
		doc.addElement(series);
		return new BrowserElement(doc, series);
	}

	@Test
	void theTooltipDescribesTheHoveredRowOnceSorted() {
		// In model order ZULU comes first and ALPHA second; sorting reverses them.
		PropertiesTableModel model = new PropertiesTableModel(List.of(document("ZULU"), document("ALPHA")), new DocMMTableColumnCompleteList());
		DocMMToolTipTable table = new DocMMToolTipTable(null, model, "docMMInfoColumns");
		// Exam Name, ascending: ALPHA on the first row
		((TableSorter<?>) table.getModel()).sortByColumn(4);

		// The rectangle of view row 0, the first row after sorting.
		Rectangle firstRow = table.getCellRect(0, 0, true);
		// One pixel inside the first row. The tooltip must map view row 0 to model row 1 (ALPHA),
		// not read model row 0 (ZULU).
		String tooltip = table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, firstRow.x + 1, firstRow.y + 1, 0, false));

		// The tooltip is the failure message, showing what was described.
		assertTrue(tooltip.contains("<b>Name = </b>ALPHA<br>"), tooltip);
	}
}
