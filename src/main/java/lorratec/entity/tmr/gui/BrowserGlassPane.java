/*
 * Paints a faint watermark across the whole panel: the application's prototype string in bold
 * 128-point black at alpha 32 of 255, turned 45 degrees counter-clockwise and centred on the
 * panel.
 */
package lorratec.entity.tmr.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import lorratec.generic.thisLorratecApplication;

public class BrowserGlassPane extends JPanel
{
	public BrowserGlassPane()
	{
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// The watermark transform is applied to a copy of the graphics so the caller's context
		// keeps its own translation and rotation.
		Graphics2D g2 = (Graphics2D) g.create();
		Font f = g2.getFont();

		g2.translate(getWidth() / 2, getHeight() / 2);
		g2.rotate(-Math.PI / 4);

		g2.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, 128));
		g2.setColor(new Color(0, 0, 0, 32));

		String s = thisLorratecApplication.getPrototypeString();
		int w = g2.getFontMetrics().charsWidth(s.toCharArray(), 0, s.length());

		// Centring works because the origin is at the panel's centre: x starts at minus half the
		// text width, and the baseline runs through the centre.
		g2.drawString(s, -w / 2, 0);
	}
}
