package lorratec.generic;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table whose tooltip describes the cell under the mouse: the text given by its tooltip
 * provider, or else the text of the cell (useful when the column is too narrow to show it).
 */
public class LorratecToolTipTable extends JTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Gives the tooltip of a cell.
	 */
	public interface TableTooltipRenderer {
		/**
		 * @param row the row in the table (view)
		 * @param column the column in the table (view)
		 * @param tableElement the value of the cell
		 * @return the tooltip, null for none
		 */
		String getTooltip(int row, int column, Object tableElement);
	}

	/**
	 * A table model that comes with the tooltips and the renderer of its cells.
	 */
	public interface TableModelWithRenderer {
		TableTooltipRenderer getTooltipRenderer();

		TableCellRenderer getCellRenderer();
	}

	private TableTooltipRenderer tooltipProvider;

	public LorratecToolTipTable() {
		super();
		// the tooltip manager only asks a component registered with it
		setToolTipText("");
	}

	/**
	 * @param tooltipProvider the provider of the tooltips, null to show the text of the cells
	 */
	public void setTooltipProvider(TableTooltipRenderer tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
	}

	public TableTooltipRenderer getTooltipProvider() {
		return tooltipProvider;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// View indexes, as handed to the provider; -1 means the mouse is outside the rows or
		// columns.
		int row = rowAtPoint(event.getPoint());
		int column = columnAtPoint(event.getPoint());
		if (row < 0 || column < 0) {
			return null;
		}
		Object value = getValueAt(row, column);
		// A provider always wins, even when it returns null; the cell text is then not used
		// instead.
		if (tooltipProvider != null) {
			return tooltipProvider.getTooltip(row, column, value);
		}
		// A null or empty cell gives no tooltip rather than an empty box.
		if (value == null || value.toString().isEmpty()) {
			return null;
		}
		return value.toString();
	}
}
