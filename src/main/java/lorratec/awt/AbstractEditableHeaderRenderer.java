package lorratec.awt;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * A column header showing a check box that the user can click, for instance to select or clear
 * all the rows at once. The subclass tells what a click does in {@link #mousePressedMethod}.
 */
public abstract class AbstractEditableHeaderRenderer implements TableCellRenderer
{
	/**
	 * One check box paints every header cell that uses this renderer, so its state is the state
	 * shown by the header.
	 */
	private final JCheckBox checkBox;
	private JTableHeader listenedHeader;

	/**
	 * @param checkBox the check box shown in the header
	 * @param border the border of the header, null for the look and feel's one
	 */
	public AbstractEditableHeaderRenderer(JCheckBox checkBox, Border border)
	{
		this.checkBox = checkBox;
		// A JCheckBox does not paint its border by default. Without this it would not look like a
		// header cell.
		checkBox.setBorderPainted(true);
		checkBox.setBorder(border != null ? border : UIManager.getBorder("TableHeader.cellBorder"));
	}

	/**
	 * Called when the user clicks the check box of the header, before it changes.
	 *
	 * @param val the state of the check box before the click
	 * @param table the table
	 */
	protected abstract void mousePressedMethod(boolean val, JTable table);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		// A listener is added only when the header differs from the last one seen, so repainting
		// does not stack listeners. The font and colours are copied from the header only then.
		if (table != null && table.getTableHeader() != null && table.getTableHeader() != listenedHeader)
		{
			listenedHeader = table.getTableHeader();
			listenedHeader.addMouseListener(new HeaderListener(table, this));
			checkBox.setFont(listenedHeader.getFont());
			checkBox.setForeground(listenedHeader.getForeground());
			checkBox.setBackground(listenedHeader.getBackground());
		}
		return checkBox;
	}

	/**
	 * Toggles the check box when its column header is clicked.
	 */
	private final class HeaderListener extends MouseAdapter
	{
		private final JTable table;
		private final TableCellRenderer renderer;

		private HeaderListener(JTable table, TableCellRenderer renderer)
		{
			this.table = table;
			this.renderer = renderer;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			TableColumnModel columns = table.getColumnModel();
			int viewColumn = columns.getColumnIndexAtX(e.getX());
			// The header receives clicks for every column. Only a column whose header renderer is
			// this one reacts. getColumnIndexAtX returns -1 past the last column.
			if (viewColumn < 0 || columns.getColumn(viewColumn).getHeaderRenderer() != renderer)
			{
				return;
			}
			boolean old = checkBox.isSelected();
			// The subclass sees the state before the click. The box is flipped after it, then the
			// header is repainted, since the renderer component is not in the component tree.
			mousePressedMethod(old, table);
			checkBox.setSelected(!old);
			table.getTableHeader().repaint();
		}
	}
}
