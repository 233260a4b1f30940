/*
 * Draws table header cells with one reused JLabel. The multiple-actions column gets an info icon
 * and a translated tooltip in place of its name. Every other column shows its name, with an icon
 * for the sort state that the model reports. Colours and font come from the table's header when it
 * exists, and the border comes from the look and feel.
 */
package lorratec.entity.tmr.gui.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import lorratec.awt.ImageIconManager;
import lorratec.entity.tmr.BrowserTableModelHash;
import lorratec.entity.tmr.MultipleActionsCellManager;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.util.Language;

public class TableHeaderRenderer extends JLabel implements TableCellRenderer
{
    public TableHeaderRenderer()
    {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        JTableHeader header = table.getTableHeader();
        if (header != null)
        {
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        setBorder(UIManager.getBorder("TableHeader.cellBorder"));

        // The same label is returned for every column, so each branch sets its own text, icon and
        // tooltip; otherwise values from the previously painted column would carry over.
        if(table.getModel() instanceof LorratecBrowserAbstractTableModel && ((LorratecBrowserAbstractTableModel) table.getModel()).getMultipleActionsCellManager() != null && value.equals(MultipleActionsCellManager.COLUMN_NAME))
        {
            setText("");
            setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("dialog-info_16.png"));
            setToolTipText(Language.translate("General information"));
        }
        else
        {
            setText((String) value);
            setToolTipText(Language.translate("Use (Ctrl) to specify the secondary column for the sort"));
            // This path casts the model to BrowserTableModelHash, so any other model that reaches
            // it throws ClassCastException.
            BrowserTableModelHash tm = (BrowserTableModelHash) table.getModel();
            int sortStatus = tm.getColumnSortStatus(column);
    
            // bit 1: main sort column, bit 2: secondary sort column; other bits mean descending
            if ((sortStatus & 1) == 1)
            {
                // Only the exact values 1 and 2 count as ascending. For example, 5 has bit 1 set
                // but is not 1, so it shows the main descending icon.
                if (sortStatus == 1)
                {
                    setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortMainAsc.gif"));
                }
                else
                {
                    setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortMainDesc.gif"));
                }
            }
            else if ((sortStatus & 2) != 0)
            {
                if (sortStatus == 2)
                {
                    setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortSecAsc.gif"));
                }
                else
                {
                    setIcon(ImageIconManager.getInstance().retrieveIconFromName("sortSecDesc.gif"));
                }
            }
            else
                setIcon(null);
            
            setHorizontalTextPosition(SwingConstants.LEFT);
        }
        return this;
    }
}
