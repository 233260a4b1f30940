package lorratec.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Shows an icon at another height, the width following so that the proportions are kept.
 */
public class ResizedIcon implements Icon
{
	private final Icon icon;
	private final int height;
	private final int width;

	/**
	 * @param icon the icon to show
	 * @param height the height to show it at
	 */
	public ResizedIcon(Icon icon, int height)
	{
		this.icon = icon;
		this.height = height;
		int iconHeight = icon.getIconHeight();
		// Width scales with the height ratio, rounded: a 32x16 icon shown at height 24 is 48 wide.
		// Without a positive source height the icon counts as square.
		this.width = iconHeight > 0 ? (int) Math.round((double) icon.getIconWidth() * height / iconHeight) : height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int iconHeight = icon.getIconHeight();
		// Nothing is painted then, which also keeps the scale below from dividing by zero.
		if (iconHeight <= 0)
		{
			return;
		}
		// Paints on a copy so that the hints, translation and scale never reach the caller's
		// Graphics; the copy is disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.translate(x, y);
			double scale = (double) height / iconHeight;
			g2.scale(scale, scale);
			icon.paintIcon(c, g2, 0, 0);
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}
}
