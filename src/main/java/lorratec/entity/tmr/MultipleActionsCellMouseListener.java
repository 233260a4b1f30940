package lorratec.entity.tmr;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes the clicks made on a cell holding action buttons ({@link BrowserTableActionListComponent},
 * the "Info" column) to the button under the mouse: the table only paints the component, so it
 * would not receive them. The click is consumed, so that it does not open the row too.
 */
public class MultipleActionsCellMouseListener extends MouseAdapter {

	private final BrowserTable table;

	public MultipleActionsCellMouseListener(BrowserTable table) {
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		// rowAtPoint and columnAtPoint return -1 when the click falls outside every row or column.
		if (row < 0 || column < 0) {
			return;
		}
		Object value = table.getValueAt(row, column);
		if (!(value instanceof BrowserTableActionListComponent)) {
			return;
		}
		BrowserTableActionListComponent component = (BrowserTableActionListComponent) value;
		Rectangle cell = table.getCellRect(row, column, false);
		// lay the component out as it is painted in the cell, so the button positions match
		component.setBounds(0, 0, cell.width, cell.height);
		component.doLayout();
		// The point is moved into the cell's own frame by subtracting the cell origin. A click at
		// (130,45) in a cell starting at (100,40) reaches the component at (30,5).
		MouseEvent cellEvent = new MouseEvent(component, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x, e.getY() - cell.y,
				e.getClickCount(), e.isPopupTrigger(), e.getButton());
		component.dispatchEvent(cellEvent);
		e.consume();
		// The table only paints the component, so a change made by the button shows only once the
		// cell is repainted.
		table.repaint(cell);
	}
}
