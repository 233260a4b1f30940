package lorratec.awt;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.util.Language;

/**
 *
 * Action to copy in clipboard the content of a table.
 * Careful if you used a JTablePretty !!
 * Text data are display with getText() or if not with getValueAt(),
 * for icons a tooltip
 */
public class CopyTableAction extends AbstractAction {

	private final JTable table;

	public CopyTableAction(JTable table) {
		super(Language.translate("Copy table"));
		this.table = table;
	}

	/**
	 *
	 * @param table
	 * @param row
	 * @param col
	 * @return the display text if it is a JLabel, if not the tooltip. If no tooltip the model value from table.getValueAt()
	 */
	private static String getText(JTable table, int row, int col) {
		TableCellRenderer renderer = table.getCellRenderer(row, col);
		// The prepared renderer component gives the text as displayed, not the raw model value.
		Component component = table.prepareRenderer(renderer, row, col);
		if(component instanceof JLabel) {
			JLabel label = (JLabel) component;
			if(label.getText() != null) {
				return label.getText();
			}
		}
		// Assumes every renderer component is a JComponent; any other type throws here.
		String toolTip = ((JComponent)component).getToolTipText();
		if(toolTip != null) {
			return toolTip;
		}
		// Last resort; a null model value throws here.
		return table.getValueAt(row, col).toString();
	}

	/**
	 * Copy the table in the clipboard
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// Null indices make row i the view row i, covering every row.
		copyToClipboardText(table, table.getRowCount(), null);
	}

	private static String getHeader(TableModel model){
		StringBuilder sb = new StringBuilder();

		// identify if the column for action button exist
		boolean containMultipleActionsCellManager = hasMultipleActionsCellManager(model);

		// Headers
		for (int j = 0; j < (containMultipleActionsCellManager ? model.getColumnCount() - 1 : model.getColumnCount()) ; j++) {
			sb.append(model.getColumnName(j));
			sb.append("\t");
		}

		return sb.toString();
	}

	private static String getData(JTable table, int nbRowToDisplay, int[] indexOfRowToDisplay){
		TableModel model = table.getModel();
		StringBuilder sb = new StringBuilder();

		// identify if the column for button action exist
		boolean containMultipleActionsCellManager = hasMultipleActionsCellManager(model);

		// Data
		for (int i = 0; i < nbRowToDisplay; i++) {
			for (int j = 0; j < (containMultipleActionsCellManager ? model.getColumnCount() - 1 : model.getColumnCount()); j++) {
				// A non-null index array must hold at least nbRowToDisplay entries, given as view
				// rows.
				// Columns follow model order, as the header does; a column absent from the view gives an empty cell.
				int viewColumn = table.convertColumnIndexToView(j);
				sb.append(viewColumn < 0 ? "" : getText(table, indexOfRowToDisplay == null ? i : indexOfRowToDisplay[i], viewColumn));
				sb.append("\t");
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	private static boolean hasMultipleActionsCellManager(TableModel model){
		if(model instanceof LorratecBrowserAbstractTableModel){
			LorratecBrowserAbstractTableModel lorratecModel = (LorratecBrowserAbstractTableModel)model;
			return lorratecModel.getMultipleActionsCellManager() != null;
		}
		return false;
	}

	/**
	 * Copy the table in the clipboard
	 * @param table
	 * @param nbRowToDisplay
	 * @param indexOfRowToDisplay
	 */
	public static void copyToClipboardText(JTable table, int nbRowToDisplay, int[] indexOfRowToDisplay) {
		TableModel model = table.getModel();
		StringBuilder tableRepresentation = new StringBuilder();
		tableRepresentation.append(getHeader(model));
		// Output is tab-separated, each cell followed by a tab: two columns A and B give
		// "A\tB\t\n".
		tableRepresentation.append("\n");
		tableRepresentation.append(getData(table, nbRowToDisplay, indexOfRowToDisplay));

		final StringSelection strSel = new StringSelection(tableRepresentation.toString());
		// The selection is its own clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, strSel);
	}
}
