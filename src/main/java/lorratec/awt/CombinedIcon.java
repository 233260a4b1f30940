/*
 * Paints a main icon with a smaller overlay scaled to a share of its height and placed at its
 * bottom-right corner, while the reported size stays that of the main icon.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class CombinedIcon implements Icon {

	private Icon image;
	private Icon subImage;
	int width = -1, height = -1;
	private final double subProportion;

	public CombinedIcon(Icon image, Icon subImage, double subProportion) {
		this.image = image;
		this.subImage = subImage;
		this.subProportion = subProportion;
		width = image.getIconWidth();
		height = image.getIconHeight();
	}

	public CombinedIcon(Icon image, Icon subImage, int subHeight) {
		// Turns a pixel height into a share of the main icon, e.g. 8 on a 16-pixel icon gives 0.5.
		this(image, subImage, (double)subHeight / image.getIconHeight());
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		image.paintIcon(c, g, x, y);
		if (subImage != null) {
			int width = getIconWidth();
			int height = getIconHeight();

			// With a 16x16 icon and 0.5, the overlay is 8 high; if it is also 8 wide, it starts at
			// x+13 and y+13, the +5 pushing it past the right and bottom edges.
			ResizedIcon resizedIcon = new ResizedIcon(subImage, (int) (height * subProportion));

			resizedIcon.paintIcon(c, g,
				x + width - resizedIcon.getIconWidth() + 5,
				y + height - resizedIcon.getIconHeight() + 5);
		}
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
