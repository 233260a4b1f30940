/*
 * Transparent overlay that paints a faint translated No result label across its centre. The label
 * is bold 48-point text at alpha 32, centred by its measured width and tilted by minus pi/16.
 * setOpaque(false) keeps the dialog visible beneath it.
 */
package lorratec.awt.queryworklist;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import lorratec.util.Language;

public class NoResultGlassPane extends JPanel {

	public NoResultGlassPane() {
		super();
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		Font f = g2.getFont();
		g2.translate(getWidth() / 2, getHeight() / 2);
		g2.rotate(-Math.PI / 16);
		g2.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, 48));

		g2.setColor(new Color(0, 0, 0, 32));
		String s = Language.translate("No result");
		int w = g2.getFontMetrics().charsWidth(s.toCharArray(), 0, s.length());
		g2.drawString(s, -w / 2, 0);

	}
}
