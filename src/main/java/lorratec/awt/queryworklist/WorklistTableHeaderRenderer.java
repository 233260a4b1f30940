/*
 * Renders each worklist header cell with one reused, opaque label styled from the table's own
 * header. When the model has a multiple-actions manager, that column shows only an info icon with
 * a tooltip. Every other column shows its name, with a sort arrow on the column chosen by the
 * worklistColumnSort property.
 */
package lorratec.awt.queryworklist;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.ImageIconManager;
import lorratec.entity.tmr.MultipleActionsCellManager;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class WorklistTableHeaderRenderer extends JLabel implements TableCellRenderer {

	public WorklistTableHeaderRenderer() {
		super();
		setOpaque(true);
		setHorizontalAlignment(CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {

		JTableHeader header = table.getTableHeader();
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}

		setBorder(UIManager.getBorder("TableHeader.cellBorder"));

		if ((table.getModel() instanceof LorratecBrowserAbstractTableModel)
				&& (((LorratecBrowserAbstractTableModel) table.getModel()).getMultipleActionsCellManager() != null)
				&& value.equals(MultipleActionsCellManager.COLUMN_NAME)) {

			setText("");
			setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("dialog-info_16.png"));
			setToolTipText(Language.translate("General information"));

		} else {
			setText((String) value);

			// The first property value encodes the main sort: its absolute value is a one-based
			// column number and its sign the direction. For example, -3 puts the descending icon
			// on column index 2. With no value it stays 0, which matches no column.
			int[] configVarSortValue = thisLorratecApplication.getIntListFromProperty(thisLorratecApplication
					.getProperties("worklistColumnSort"));
			Integer configVarSortMain = 0;
			if (configVarSortValue != null && configVarSortValue.length > 0) {
				configVarSortMain = configVarSortValue[0];
			}

			if (column + 1 == Math.abs(configVarSortMain)) {
				if (configVarSortMain > 0) {
					setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortMainAsc.gif"));
				} else {
					setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortMainDesc.gif"));
				}
			} else {
				// Because one label serves every header cell, the icon must be cleared here, or a
				// previous column's arrow would carry over.
				setIcon(null);
			}

			setHorizontalTextPosition(LEFT);
		}

		return this;
	}
}
