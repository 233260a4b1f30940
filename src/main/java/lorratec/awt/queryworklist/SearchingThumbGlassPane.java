/*
 * Transparent overlay that paints a faint, untilted, bold 30-point translated Retrieving
 * thumbnails ... label. Its measured width centres it horizontally, and its baseline sits on the
 * panel's vertical midpoint.
 */
package lorratec.awt.queryworklist;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import lorratec.util.Language;

public class SearchingThumbGlassPane extends JPanel {

	public SearchingThumbGlassPane() {
		super();
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		Font f = g2.getFont();
		g2.translate(getWidth() / 2, getHeight() / 2);
		g2.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, 30));

		g2.setColor(new Color(0, 0, 0, 32));
		String s = Language.translate("Retrieving thumbnails") + " ...";
		int w = g2.getFontMetrics().charsWidth(s.toCharArray(), 0, s.length());
		g2.drawString(s, -w / 2, 0);
	}
}
