/*
 * List that paints a hint string in the inactive text-field colour, centred, while its model holds
 * no items. setTip repaints only when a different String reference is given.
 */
package lorratec.awt;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.UIManager;

public class TipList extends JList {

	private String tip = null;

	public void setTip(String tip) {
		if (tip != this.tip) {
			this.tip = tip;
			repaint();
		}
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (tip != null && getModel().getSize()==0) {
			g.setColor(UIManager.getColor("TextField.inactiveForeground"));
			g.setFont(getFont());
			FontMetrics fontMetrics = g.getFontMetrics(getFont());		
			int width = fontMetrics.stringWidth(tip);				
			int height = fontMetrics.getHeight();				
			g.drawString(tip, (getWidth()-width)/2, (getHeight()-height)/2);
		}
	}
}
