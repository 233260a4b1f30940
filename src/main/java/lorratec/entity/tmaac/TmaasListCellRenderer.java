package lorratec.entity.tmaac;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders the cells of the TMAA table with the given renderer, in grey for the TMAAs that are not refreshed and in
 * red for those that are refreshed but not connected.
 */
public class TmaasListCellRenderer implements TableCellRenderer {

	private final TableCellRenderer renderer;

	public TmaasListCellRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		TableModel model = table.getModel();
		// Selected rows keep the delegate's selection colours. Tables of other models are left as
		// the delegate drew them.
		if (!isSelected && model instanceof TmaasListModel) {
			// The view row is converted because the table may be sorted or filtered; the model is
			// indexed by model rows.
			TmaacConnectionManager connection = ((TmaasListModel) model).getConnection(table.convertRowIndexToModel(row));
			if (!connection.mustBeRefreshed()) {
				c.setForeground(Color.GRAY);
			} else if (!connection.isConnected()) {
				c.setForeground(Color.RED);
			} else {
				// The delegate usually reuses one component for all cells, so the colour must be
				// reset or grey and red would leak to other rows.
				c.setForeground(table.getForeground());
			}
		}
		return c;
	}
}
