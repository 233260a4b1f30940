/*
 * Draws a text value in a corner and returns the rectangle it occupies, which
 * DisplayedText.paintText stores as the text's bounds. Labels get their position and font from
 * LabelPositionManager. Other values use the slice's default font size and are anchored at the
 * given position according to the corner. computeColorParam then draws either a rounded background
 * or a black shadow. It leaves the graphics colour set to the font colour, which the final
 * drawString uses.
 */
package lorratec.om.image.displayedtexts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import lorratec.om.image.dicomImage;
import lorratec.om.label.DisplayedTextAbstractLabel;
import lorratec.om.label.LabelPositionManager;

/**
 * Paints a string, with an optional background.
 */
public class DisplayedTextBasicPainter implements DisplayedTextPainter {

    /** The displayedText to paint */
    protected final DisplayedText displayedText;

    protected int paddingX = 4;
    protected int paddingY = 2;

    /**
     * Default constructor
     * 
     * @param displayedText
     *            the one to paint
     */
    public DisplayedTextBasicPainter(DisplayedText displayedText) {
        this.displayedText = displayedText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value) {
        // value must be non-null; its toString is what gets drawn, for labels too.
        String text = value.toString();
        Rectangle bounds = new Rectangle();
        FontMetrics fontMetrics = null;

		if (value instanceof DisplayedTextAbstractLabel) {
				LabelPositionManager.LabelPositionAndFont result = LabelPositionManager.computePositionAndFont(g,
						displayedText, (DisplayedTextAbstractLabel) value, corner, position);

				if (((DisplayedTextAbstractLabel) value).isReduced()) {
					((DisplayedTextAbstractLabel) value).setBounds(result.getBounds());
				}
				bounds = result.getBounds();

				// Moves the origin back by twice the padding and grows the size by twice the
				// padding. For example, (100,50,60,12) with padding 4/2 becomes (92,46,68,16).
				bounds.setBounds((int) bounds.getX() - (2 * this.paddingX), (int) bounds.getY() - (2 * this.paddingY), (int) (bounds.getWidth() + 2 * this.paddingX),
						(int) (bounds.getHeight() + 2 * this.paddingY));
				fontMetrics = result.getFontMetrics();

		} else {
			int rowHeight = this.getFontSize();

			// write text
			Font font = displayedText.getImageSlice().getTextFont(rowHeight);
			g.setFont(font);
			fontMetrics = displayedText.getImageSlice().getFontMetrics(font);
			// Width is the text width plus padding on both sides, and height is the row height
			// plus vertical padding, e.g. 50px text in a 12px row gives 58x16.
			bounds.width = fontMetrics.stringWidth(text) + (2 * this.paddingX);
			bounds.height = rowHeight + (2 * this.paddingY);
			// compute position and size
			if (corner.isLeft()) {
				bounds.x = position.x;
			} else {
				bounds.x = position.x - bounds.width;
			}
			if (corner.isTop()) {
				bounds.y = position.y;
			} else {
				bounds.y = position.y - bounds.height;
			}
		}

		computeColorParam(g, color, text, bounds, fontMetrics);

		// Draw the string
		g.drawString(text, bounds.x + this.paddingX, bounds.y + bounds.height - fontMetrics.getMaxDescent() - this.paddingY + 2);

        return bounds;
	}

	private void computeColorParam(Graphics g, Color color, String text, Rectangle bounds,
			FontMetrics fontMetrics) {

		Color backgroundColor = getBackgroundColor();
		// Compute the font color
		Color fontColor = color;
		// A black requested colour is kept; any other colour may be replaced by getColor, e.g. red
		// for a selected image.
		if (!Color.BLACK.equals(color)) {
			Color newColor = getColor();
			if (newColor != null) {
				fontColor = newColor;
			}
		}

		// Compute the countour color
		Color contourColor =  (backgroundColor != null)? backgroundColor.darker() : Color.BLACK;
		// The contour is grey for black or white text, otherwise it matches the font colour.
		if (Color.BLACK.equals(fontColor) || Color.WHITE.equals(fontColor)) {
			contourColor = Color.GRAY;
		} else {
			contourColor = fontColor;
		}

		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// This compares references with Color.black. The background is drawn only when a subclass
		// supplies one; the radius is half the font size and the stroke is size/15, so a 15pt font
		// gives radius 7 and stroke 1.0.
		if (color != Color.black && backgroundColor != null) {
			// Draw the back ground
			g.setColor(backgroundColor);
			int roundedRadius = fontMetrics.getFont().getSize() / 2;
			float stroke = fontMetrics.getFont().getSize() / 15f;
			g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, roundedRadius, roundedRadius);
			g.setColor(contourColor);
			((Graphics2D) g).setStroke(new BasicStroke(stroke));
			g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, roundedRadius, roundedRadius);
		} else {
			// Draw a black shadow of the text
			g.setColor(Color.BLACK);
			// The shadow is drawn before the main text, 1px right and 1px below the box bottom
			// minus descent.
			g.drawString(text, bounds.x + 1, bounds.y + bounds.height - fontMetrics.getMaxDescent() + 1);
		}
		// set the font color
		g.setColor(fontColor);
	}

    public int getFontSize() {
        return displayedText.getImageSlice().getDefaultFontSize();
    }

    /**
     * @return color to use
     */
    public Color getColor() {
        dicomImage currentDicomImage = this.displayedText.getImageSlice().getCurrentlyDisplayedDicomImage();
        // Red only when the current image is selected, its state is not 2, and the slice is not in
        // special paint mode; otherwise it returns null and the caller's colour stays.
        if (currentDicomImage != null && currentDicomImage.getState() != 2 && currentDicomImage.isSelected()
                && !this.displayedText.getImageSlice().isSpecialPaintMode()) {
            return Color.red;
        }
        return null;
    }

    /**
     * @return background color
     */
    protected Color getBackgroundColor() {
    	// Null means no background, so this painter draws the shadow unless a subclass overrides
    	// it.
    	return null;
    }

}
