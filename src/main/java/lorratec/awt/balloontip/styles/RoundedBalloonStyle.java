/*
 * Paints a balloon as one area, a rounded rectangle for the body joined with a triangle for the
 * tail, then fills it with the fill colour and outlines it with the border colour. The tail takes
 * TAIL_HEIGHT pixels of the given height, above the body when it points up and below it when it
 * points down; a negative tailX gives no tail, and the body then fills the whole height.
 */
package lorratec.awt.balloontip.styles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A balloon with rounded corners and a triangular tail.
 */
public class RoundedBalloonStyle extends BalloonTipStyle
{
	private static final int TAIL_HEIGHT = 8;
	private static final int TAIL_HALF_WIDTH = 6;

	private final int arcWidth;
	private final int arcHeight;

	/**
	 * @param arcWidth the width of the rounded corners
	 * @param arcHeight the height of the rounded corners
	 * @param fillColor the colour inside the balloon
	 * @param borderColor the colour of its outline
	 */
	public RoundedBalloonStyle(int arcWidth, int arcHeight, Color fillColor, Color borderColor)
	{
		super(fillColor, borderColor);
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	@Override
	public int getTailHeight()
	{
		return TAIL_HEIGHT;
	}

	@Override
	public Insets getContentInsets()
	{
		// The insets grow with the corners so the contents stay clear of the rounding; with
		// arcWidth 10 and arcHeight 10 they are 7 at top and bottom and 9 at left and right.
		int h = Math.max(4, arcHeight / 2 + 2);
		int w = Math.max(6, arcWidth / 2 + 4);
		return new Insets(h, w, h, w);
	}

	@Override
	public void paintBalloon(Graphics2D g, int width, int height, int tailX, boolean tailOnTop)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean withTail = tailX >= 0;
		int tail = withTail ? TAIL_HEIGHT : 0;
		int bodyY = withTail && tailOnTop ? tail : 0;
		// One pixel less in width and height keeps the outline drawn by draw inside the area.
		Area shape = new Area(new RoundRectangle2D.Float(0, bodyY, width - 1, height - tail - 1, arcWidth, arcHeight));
		if (withTail)
		{
			// The tip is clamped so the base of the triangle sits on the straight part of the
			// edge; with width 100 and arcWidth 10, tailX is kept between 11 and 89.
			int x = Math.max(arcWidth / 2 + TAIL_HALF_WIDTH, Math.min(width - arcWidth / 2 - TAIL_HALF_WIDTH, tailX));
			Path2D.Float triangle = new Path2D.Float();
			if (tailOnTop)
			{
				// The base starts one pixel inside the body, so the two areas overlap instead of
				// only touching.
				triangle.moveTo(x - TAIL_HALF_WIDTH, bodyY + 1);
				triangle.lineTo(x, 0);
				triangle.lineTo(x + TAIL_HALF_WIDTH, bodyY + 1);
			}
			else
			{
				int bottom = height - tail - 1;
				triangle.moveTo(x - TAIL_HALF_WIDTH, bottom - 1);
				triangle.lineTo(x, height - 1);
				triangle.lineTo(x + TAIL_HALF_WIDTH, bottom - 1);
			}
			triangle.closePath();
			shape.add(new Area(triangle));
		}
		g.setColor(fillColor);
		g.fill(shape);
		g.setColor(borderColor);
		g.draw(shape);
	}
}
