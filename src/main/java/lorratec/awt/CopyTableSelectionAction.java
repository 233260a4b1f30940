package lorratec.awt;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

import lorratec.util.Language;

/**
 *
 * Action to copy in clipboard the selection of a table.
 * Careful if you used a JTablePretty !!
 * Text data are display with getText() or if not with getValueAt(),
 * for icons a tooltip
 */
public class CopyTableSelectionAction extends AbstractAction {

	private final JTable table;

	public CopyTableSelectionAction(JTable table) {
		super(Language.translate("Copy selection"));
		this.table = table;
	}

	public void actionPerformed(ActionEvent e) {
		// Selected rows are view indices, which getText expects; an empty selection copies only
		// the header line.
		int nbRows = table.getSelectedRowCount();
		int[] rowsSelected = table.getSelectedRows();
		CopyTableAction.copyToClipboardText(table, nbRows, rowsSelected);
	}

}
