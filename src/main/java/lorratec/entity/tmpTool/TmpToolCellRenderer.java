package lorratec.entity.tmpTool;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the text cells of the session table; the status of a failed session is shown in red.
 */
public class TmpToolCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The model index keeps the test right when columns are moved. A status counts as failed
		// on its text prefix "Failed".
		boolean failed = table.convertColumnIndexToModel(column) == SessionTableModel.COLUMN_STATUS && value != null
				&& value.toString().startsWith("Failed");
		if (!isSelected) {
			// Set on every unselected cell because the component is reused; otherwise red would
			// stay on the next cells drawn.
			c.setForeground(failed ? Color.RED : table.getForeground());
		}
		return c;
	}
}
