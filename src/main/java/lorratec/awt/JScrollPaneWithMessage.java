/*
 * Scroll pane that, when built around a JTable, listens to that table's model and draws a centred
 * message over its own painting while the model has no rows.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * JScrollPane that shows a message when the underlying table is empty.
 */
public class JScrollPaneWithMessage extends JScrollPane implements TableModelListener {
	String emptyMessage = null;
	JTable table = null;
	boolean isEmpty = false;
	Font messageFont = null;

	public JScrollPaneWithMessage(Component comp) {
		super(comp);
		if (comp instanceof JTable) {
			table = (JTable) comp;
			table.getModel().addTableModelListener(this);
		}
	}

	@Override
	public void paint(Graphics gg) {
		super.paint(gg);
		if (emptyMessage == null || table == null || table.getModel() == null || table.getModel().getRowCount() != 0) {
			return;
		}
		// The font is derived once from the table's font and cached, so later table font changes
		// are not picked up.
		if (messageFont == null) {
			Font theFont = table.getFont();
			messageFont = new Font(
					theFont.getName(), theFont.getStyle(), DefaultFont.getDefaultFontSize() + 1);
		}

		gg.setFont(messageFont);
		Rectangle r = new Rectangle(getSize());
		int maxlen = gg.getFontMetrics().stringWidth(emptyMessage);
		// Centred horizontally but never closer than 20 px to the left edge: a width of 400 and a
		// message 100 px wide give x 170, and a height of 350 gives y 80.
		gg.drawString(emptyMessage, Math.max(r.x + 20, r.x + 20 + r.width / 2 - maxlen / 2), r.y + r.height / 7 + 30);
		isEmpty = true;
	}

	public void setEmptyMessage(String newMsg) {
		this.emptyMessage = newMsg;
		getParent().repaint();
		repaint();
	}

	public String getEmptyMessage() {
		return this.emptyMessage;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		if (table == null || table.getModel() == null) {
			return;
		}
		boolean nowEmpty = (table.getModel().getRowCount() == 0);
		// Repaints only when emptiness flips, so the message appears or vanishes without a repaint
		// on every model event.
		if (isEmpty != nowEmpty) {
			isEmpty = nowEmpty;
			repaint();
		}
	}

}
