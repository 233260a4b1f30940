/*
 * Draws a job status cell as centered text and remembers a tint for it; paint first draws the
 * normal cell, then covers it with that colour at 20% opacity, e.g. green for OK and red for KO.
 */
package lorratec.entity.backuper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class JobStatusRenderer extends DefaultTableCellRenderer implements
        TableCellRenderer {

	private Color highlightColor = null;
	
    public JobStatusRenderer()
    {
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected,
        		hasFocus, row, column);
        // Reset on every call because one renderer instance serves all cells; a status not listed
        // below keeps the default text and gets no tint.
        highlightColor = null;
        setHorizontalTextPosition(SwingConstants.CENTER);
        setHorizontalAlignment(SwingConstants.CENTER);
        
        if (value.equals(Job.JobStatus.OK)) {
        	highlightColor = Color.GREEN;
        	setText("OK");
        } else if (value.equals(Job.JobStatus.KO)) {
            highlightColor = Color.RED;
            setText("KO");
        } else if (value.equals(Job.JobStatus.UNKNOWN)) {
        	highlightColor = Color.WHITE;
        	setText("Unknown");
        } else if (value.equals(Job.JobStatus.WORKING)) {
            highlightColor = Color.ORANGE;
            setText("Working...");
        }
        return this;
    }

    @Override
    public void paint(Graphics g)
    {
    	super.paint(g);
    	if (highlightColor != null) {
	        // A copy of the graphics is used so the translucent composite does not carry over to
	        // later painting.
	        Graphics2D g2D = (Graphics2D)g.create();
	        g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
	        		0.2f));
	        
	        g2D.setColor(highlightColor);
	        g2D.fillRect(0, 0, getWidth(), getHeight());
    	}
    }
}
