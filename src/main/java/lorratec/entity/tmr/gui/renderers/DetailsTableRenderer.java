/*
 * Renders table cells as word-wrapped multi-line text, using one JTextArea that is created on the
 * first call and reused for every cell.
 */
package lorratec.entity.tmr.gui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class DetailsTableRenderer implements TableCellRenderer
{
    JTextArea textArea = null;

    private boolean initialized = false;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
    {
        if (!initialized)
        {
            // Because the area is built lazily, the table background colour is read from UIManager
            // only once, at the first render.
            textArea = new JTextArea("");
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setBackground(UIManager.getColor("Table.background"));
            initialized = true;
        }

        // A null value, or a toString that returns null, is shown as empty text.
        String tx = null;
        if (value != null)
            tx = value.toString();

        if (tx == null)
            tx = "";

        textArea.setText(tx);
        return textArea;
    }

}
