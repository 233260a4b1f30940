package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A menu item which displays a header label in a visually appealing way.
 */

public final class HeaderMenuItem extends JMenuItem {
	/**
	 * Disabled header item drawn with a gradient background and shadowed white text.
	 */
	private static final long serialVersionUID = 1;

	private static final Font HEADER_FONT = new Font("Arial", Font.BOLD, 14);

	/**
	 * Constructs a new HeaderMenuItem with the given text label.
	 * 
	 * @param text
	 *            the text of the menu item
	 */
	public HeaderMenuItem(String text) {
		super(text);
		// Disabled so the header cannot be chosen as an action.
		this.setEnabled(false);
	}

	/**
	 * Constructs a new HeaderMenuItem with the given text label and icon.
	 * 
	 * @param text
	 *            the text of the menu item
	 * @param icon
	 *            the icon of the menu item
	 */
	public HeaderMenuItem(String text, Icon icon) {
		super(text, icon);
		this.setEnabled(false);
	}

	/**
	 * Paints the header in a neat gradient style.
	 * 
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The gradient spans the full item; the two stops sit at 70% and 90% of the width, for
		// example 140 and 180 for a 200-pixel item.
		graphics.drawImage(ImageCreator.getGradientCubesImage(this.getWidth(), this.getHeight(), ImageCreator.mainMidColor, ImageCreator.mainUltraDarkColor, (int) (0.7 * this.getWidth()), (int) (0.9 * this.getWidth())), 0, 0, null);

		graphics.setFont(HEADER_FONT);

		Icon icon = getIcon();

		Insets insets = getInsets();

		int x = insets.left;

		if (icon != null) {
			// Only the icon is offset by insets.top; the text baseline below is the line height,
			// measured from the top edge without insets.
			icon.paintIcon(this, graphics, x, insets.top);

			x += icon.getIconWidth();
			x += getIconTextGap();
		}

		int y = (int) graphics.getFontMetrics().getLineMetrics(getText(), graphics).getHeight();

		graphics.setColor(Color.black);
		// Black copy one pixel down and right gives a drop shadow under the white text.
		graphics.drawString(getText(), x + 1, y + 1);

		graphics.setColor(Color.white);
		graphics.drawString(getText(), x, y);
	}

	/**
	 * Returns the preferred size of the menu item, widened by 10 pixels.
	 * 
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();

		// Extra width keeps the larger bold font from being clipped by the size the look and feel
		// computes.
		d.width += 10;

		return d;
	}

}
