/*
 * Copies one table cell's text, or a given string, to the system clipboard under the supplied
 * owner. Both constructors store the text and enable the action only when it is non-null and
 * non-empty.
 */
package lorratec.awt;

import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

import lorratec.util.Language;

/**
 *
 * Copy the text on the cell specified in the constructor.
 */
public class CopyCellAction extends AbstractAction {

	private ClipboardOwner clipboardOwner;
	private String value;

	public CopyCellAction(ClipboardOwner clipboardOwner, JTable table, int row, int col) {
		super(Language.translate("Copy cell"));
		this.clipboardOwner = clipboardOwner;
		// The cell's toString is stored only when the action is enabled, so value stays null for a
		// null or empty cell.
		setEnabled(table.getValueAt(row, col) != null && !table.getValueAt(row, col).toString().isEmpty());
		if (isEnabled()) {
			value = table.getValueAt(row, col).toString();
		}
	}

	public CopyCellAction(ClipboardOwner clipboardOwner, String value) {
		super(Language.translate("Copy cell"));
		this.clipboardOwner = clipboardOwner;
		this.value = value;
		setEnabled(value != null && !value.isEmpty());
	}

	public void actionPerformed(ActionEvent e) {
		// value is null when the cell was null or empty at construction; then nothing is copied.
		if (value != null) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), clipboardOwner);
		}
	}
}
