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
 * Renders a port activity cell with centred text and a faint tint for its state.
 */
public class DcmtkActivityRenderer extends DefaultTableCellRenderer implements
        TableCellRenderer {

    /**
     * Store the color that the component should have
     */
    private Color highlightColor = null;

    public DcmtkActivityRenderer() {
    }

    /**
     * Configure the table cell before it is rendered:
     * set its text and highlightColor from the given
     * port activity.
     *
     * @param table
     * @param activity
     * @param isSelected
     * @param hasFocus
     * @param row
     * @param column
     * @return
     */
    public Component getTableCellRendererComponent(JTable table, Object activity, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, activity, isSelected, hasFocus, row, column);

        // Set the color that should be painted if this
        // component is rendered to null
        highlightColor = null;

        this.setHorizontalTextPosition(SwingConstants.CENTER);
        this.setHorizontalAlignment(SwingConstants.CENTER);

        // The value must not be null, since equals is called on it; Busy is shown as "Active".
        if (activity.equals(DcmtkHandler.PortActivity.Busy)) {
            highlightColor = Color.ORANGE;
            setText("Active");
        } else if (activity.equals(DcmtkHandler.PortActivity.Off)) {
            highlightColor = Color.GRAY;
            setText("Off");
        } else if (activity.equals(DcmtkHandler.PortActivity.Idle)) {
            highlightColor = Color.WHITE;
            setText("Idle");
        }

        // Returning this, one instance is reused for every cell of the column.
        return this;  // Return reference to component configured
    }

    public void paint(Graphics g) {
        // Paint the cell and then fill
        // with the highlightColor if necessary
        super.paint(g);
        if (highlightColor != null) {
            // A copy of the graphics is drawn on so the composite and colour do not leak into
            // later painting.
            Graphics2D g2D = (Graphics2D) g.create();

            // Alpha 0.2 lays a light tint over the painted text instead of hiding it.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
            g2D.setColor(highlightColor);
            g2D.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
