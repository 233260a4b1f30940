package lorratec.om.image.previewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

import lorratec.om.image.previewer.enums.ShapePattern;

/**
 * The colour tag of a study in the previewer: a shape (oval, rectangle, cross, triangle) in the
 * colour of the study, on a background, so that the study can be recognised in the viewers.
 */
public class PreviewPatternIcon implements Icon {

	private final PatientStudyPattern pattern;
	private final int width;
	private final int height;
	private Color backgroundColor = null;

	public PreviewPatternIcon(PatientStudyPattern pattern, int width, int height) {
		this.pattern = pattern;
		this.width = width;
		this.height = height;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		drawPatternIcon(pattern, g, x, y, width, height, backgroundColor, false, Math.max(1, width / 8));
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	/**
	 * Draws the shape of the pattern in its colour in the given box.
	 *
	 * @param background colour filling the box first, none when null
	 * @param drawBorder whether a frame in the colour of the pattern surrounds the box
	 * @param strokeWidth width of the lines of the outlined shapes (cross, empty)
	 */
	public static void drawPatternIcon(PatientStudyPattern pattern, Graphics g, int x, int y, int width, int height, Color background,
			boolean drawBorder, int strokeWidth) {
		if (pattern == null) {
			return;
		}
		// The work is done on a copy, so the colour, stroke and antialiasing set below never reach
		// the caller's Graphics. The copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (background != null) {
			g2.setColor(background);
			g2.fillRect(x, y, width, height);
		}
		// a small margin keeps the shape off the edge of the box
		int margin = Math.max(1, Math.min(width, height) / 8);
		// For a 16x16 box the margin is 2, so the shape fills 12x12 starting at (x+2, y+2).
		int sx = x + margin;
		int sy = y + margin;
		int sw = width - 2 * margin;
		int sh = height - 2 * margin;
		// A pattern without a colour is drawn in yellow.
		g2.setColor(pattern.getColor() == null ? Color.yellow : pattern.getColor());
		g2.setStroke(new BasicStroke(strokeWidth));
		// A pattern without a shape counts as EMPTY, which the default branch draws as an outlined
		// rectangle.
		ShapePattern shape = pattern.getPattern() == null ? ShapePattern.EMPTY : pattern.getPattern();
		switch (shape) {
		case OVAL:
			g2.fillOval(sx, sy, sw, sh);
			break;
		case RECT:
			g2.fillRect(sx, sy, sw, sh);
			break;
		case CROSS:
			g2.drawLine(sx, sy, sx + sw, sy + sh);
			g2.drawLine(sx, sy + sh, sx + sw, sy);
			break;
		case TRIANGLE:
			// The triangle points up, with its base along the bottom and its apex at the middle of
			// the top.
			g2.fillPolygon(new Polygon(new int[] { sx, sx + sw / 2, sx + sw }, new int[] { sy + sh, sy, sy + sh }, 3));
			break;
		default:
			g2.drawRect(sx, sy, sw, sh);
			break;
		}
		if (drawBorder) {
			// drawRect covers width+1 pixels, so width-1 and height-1 keep the right and bottom
			// edges inside the box.
			g2.drawRect(x, y, width - 1, height - 1);
		}
		g2.dispose();
	}
}
