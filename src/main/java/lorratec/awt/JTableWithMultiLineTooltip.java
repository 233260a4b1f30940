/*
 * Table whose cell tooltips use the multi-line tooltip and sit under the hovered cell's text, and
 * which make tooltips appear faster and stay up while the mouse is over the table.
 */
package lorratec.awt;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

public class JTableWithMultiLineTooltip extends JTable {

	/**
	 * Swaps the shared ToolTipManager delays on mouse entry and restores the saved ones on exit;
	 * those delays are shared, so every component sees them while the mouse is inside.
	 */
	static class MyMouseAdapter extends MouseAdapter {
		// 4 seconds after showing we hide the tooltip
		int oldTooltipDismissDelay = 4000;
		int oldInitialDelay = 1000;

		@Override
		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);
			oldTooltipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
			oldInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
			ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			ToolTipManager.sharedInstance().setInitialDelay(100);

		}

		@Override
		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			ToolTipManager.sharedInstance().setDismissDelay(oldTooltipDismissDelay);
			ToolTipManager.sharedInstance().setInitialDelay(oldInitialDelay);
		}
	}

	public JTableWithMultiLineTooltip(TableModel dm) {
		super(dm);
		addMouseListener(new MyMouseAdapter());
	}

	@Override
	public JToolTip createToolTip() {
		return new JMultiLineToolTip();
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int col = columnAtPoint(e.getPoint());
		if (row < 0 || col < 0) {
			return e.getPoint();
		}
		Object val = getValueAt(row, col);
		// A null or blank cell value returns null, which leaves placement to the ToolTipManager's
		// default.
		if (val == null || (val.toString() != null && StringUtils.isEmpty(StringUtils.trim(val.toString())))) {
			return null;
		}

		Rectangle r = getCellRect(row, col, true);
		// A cell at x 100 and y 32 with height 16 and row spacing 1 gives the point (105, 44).
		return new Point(r.x + 5, r.y + r.height - getIntercellSpacing().height - 3);
	}
}
