package lorratec.entity.tmpTool;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Table of the publishing sessions: the tooltip of a cell gives its whole text, which the column may cut.
 */
public class TmpToolTable extends JTable {

	private static final long serialVersionUID = 1L;

	@Override
	public String getToolTipText(MouseEvent event) {
		Point p = event.getPoint();
		int row = rowAtPoint(p);
		int column = columnAtPoint(p);
		// Outside any cell there is no tooltip.
		if (row < 0 || column < 0) {
			return null;
		}
		Object value = getValueAt(row, column);
		// Swing shows no tooltip for null, so empty cells don't pop an empty box.
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}
}
