package lorratec.entity.dcmtkManager.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import lorratec.entity.dcmtkManager.DcmtkHandler;

/**
 * Renders a port status cell: Idle and Busy both show as OK, Broke as KO.
 */
public class DcmtkStatusRenderer extends DefaultTableCellRenderer implements
        TableCellRenderer {

    /**
     * Store the color that the component should have
     */
    private Color highlightColor = null;

    public DcmtkStatusRenderer() {
    }

    /**
     * Configure the table cell before it is rendered:
     * set its text and highlightColor from the given
     * port status.
     *
     * @param table
     * @param status
     * @param isSelected
     * @param hasFocus
     * @param row
     * @param column
     * @return
     */
    public Component getTableCellRendererComponent(JTable table, Object status, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, status, isSelected, hasFocus, row, column);

        // Set the color that should be painted if this
        // component is rendered to null
        highlightColor = null;

        this.setHorizontalTextPosition(SwingConstants.CENTER);
        this.setHorizontalAlignment(SwingConstants.CENTER);

        // The status must not be null, since equals is called on it.
        if (status.equals(DcmtkHandler.PortStatus.Idle) || status.equals(DcmtkHandler.PortStatus.Busy)) {
            highlightColor = Color.GREEN;
            setText("OK");
        } else if (status.equals(DcmtkHandler.PortStatus.Off)) {
            highlightColor = Color.GRAY;
            setText("Off");
        } else if (status.equals(DcmtkHandler.PortStatus.Broke)) {
            highlightColor = Color.RED;
            setText("KO");
        } else if (status.equals(DcmtkHandler.PortStatus.Starting)) {
            highlightColor = Color.WHITE;
            setText("Starting ...");
        }

        // One instance configured in place serves every cell of the column.
        return this;  // Return reference to component configured
    }

    public void paint(Graphics g) {
        // Paint the cell and then fill
        // with the highlightColor if necessary
        super.paint(g);
        if (highlightColor != null) {
            // Painting on a copy keeps the composite and colour change out of later drawing.
            Graphics2D g2D = (Graphics2D) g.create();

            // Alpha 0.2 gives a light overlay so the text stays readable.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
            g2D.setColor(highlightColor);
            g2D.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
