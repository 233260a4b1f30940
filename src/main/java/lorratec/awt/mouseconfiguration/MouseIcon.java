/*
 * A Swing Icon that draws a mouse outline with one ToolSides marked, using MouseDrawer and the
 * "Lorratec.mouse.icons.color" UIManager color. Its width is the height divided by 1.5 and
 * rounded, so height 30 gives width 20.
 */
package lorratec.awt.mouseconfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.UIManager;

import lorratec.awt.icon.MouseDrawer;
import lorratec.om.image.MouseToolsManager.ToolSides;

class MouseIcon implements Icon {
	private final ToolSides	side;
	private Dimension		dimension;
	private Color			backgroundColor;

	public MouseIcon(ToolSides side, int height, Color background) {
		this.side = side;
		this.backgroundColor = background;
		this.dimension = new Dimension((int) Math.round(height / 1.5), height);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int width = dimension.width - 2;
		// The drawing area is smaller than the icon; for a 20x30 icon this gives width 18 and
		// height 28 - 6 - 2 = 20, with integer division making 20 / 3 equal 6.
		int height = (dimension.height - 2) - dimension.width / 3 - 2;
		// Draws on a copy of the Graphics so that translating it leaves the caller's context
		// unchanged; the copy is disposed afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		MouseDrawer.draw(g2, new Dimension(width, height), UIManager.getColor("Lorratec.mouse.icons.color"), backgroundColor, side, true);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return dimension.width;
	}

	@Override
	public int getIconHeight() {
		return dimension.height;
	}
}
