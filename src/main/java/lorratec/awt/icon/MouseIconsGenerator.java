package lorratec.awt.icon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import lorratec.om.image.MouseToolsManager;

/**
 * MouseIconsGenerator.java - This class is able to generate mouse icons, according to
 * an input ImageIcon by adding decentered mouse drawer to the basic icon.
 * 
 */

public class MouseIconsGenerator {

	// ----------------------------------------------
	// Private Instance Properties
	// ----------------------------------------------

	private Color mouseColor;
	private Color backgroundColor;

	// ----------------------------------------------
	// Public Constructors
	// ----------------------------------------------

	public MouseIconsGenerator(final Color backgroundColor) {
		super();
		// The mouse color comes from the look and feel key and may be null when the key is not
		// defined.
		mouseColor = UIManager.getColor("Lorratec.mouse.icons.color");
		this.backgroundColor = backgroundColor;
	}

	// ----------------------------------------------
	// Public API
	// ----------------------------------------------

	/**
	 * Generate the original icon with a small mouse drawn in its upper left corner.
	 * 
	 * @param side
	 *            mouse side to color
	 * @param originalIcon
	 *            icon to decorate
	 * @return the decorated icon, or null if the original icon is null or empty
	 */
	public ImageIcon generateMouseIcon(final MouseToolsManager.ToolSides side, final ImageIcon originalIcon) {
		ImageIcon formated = null;
		// An icon is accepted when either side is positive, so a zero-width icon still goes
		// through and yields an empty mouse.
		if (originalIcon != null && (originalIcon.getIconWidth() > 0 || originalIcon.getIconHeight() > 0)) {
			final Dimension dim = new Dimension(originalIcon.getIconWidth(), originalIcon.getIconHeight());
			// Ten extra rows below the icon leave room for the image, which is drawn shifted down
			// by six pixels.
			final BufferedImage buff = new BufferedImage(dim.width, dim.height + 10, BufferedImage.TYPE_INT_ARGB);
			final Graphics g = buff.getGraphics();
			final Graphics2D g2 = (Graphics2D) g;
			// The mouse takes about a quarter of the icon's area: a 32x32 icon gives a 13x12 mouse
			// and a 15x17 clip-out box.
			final Dimension mdim = new Dimension((int) dim.getWidth() / 2 - 3, (int) dim.getHeight() / 2 - 4);
			final Dimension cdim = new Dimension(mdim.width + 2, mdim.height + 5);
			// clip out the area where the mouse is drawn
			final Polygon polygon = new Polygon();
			// This L-shaped polygon covers everything except the top-left box, so the image never
			// paints under the mouse.
			polygon.addPoint(cdim.width, 0);
			polygon.addPoint(dim.width, 0);
			polygon.addPoint(dim.width, dim.height);
			polygon.addPoint(0, dim.height);
			polygon.addPoint(0, cdim.height);
			polygon.addPoint(cdim.width, cdim.height);
			g2.setClip(polygon);
			g2.drawImage(originalIcon.getImage(), 6, 6, originalIcon.getIconWidth(), originalIcon.getIconHeight(),
						null);
			// The clip must be reset before drawing the mouse, otherwise the mouse would be
			// clipped away itself.
			g2.setClip(null);
			MouseDrawer.draw(g2, mdim, mouseColor, backgroundColor, side, false);
			formated = new ImageIcon(buff);
		}
		return formated;
	}
}
