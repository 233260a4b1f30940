package lorratec.om.image.export;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A filled rectangle painted on exported images, for instance to hide a part of the image. The
 * rectangle is given in the reference dimension of its overlay and is scaled to each image.
 */
public class ExportRectangleOverlayElement extends ExportOverlayElement
{
	private final Rectangle rect;
	private final Color color;

	public ExportRectangleOverlayElement(ExportOverlay parent, Rectangle rect, Color color)
	{
		super(parent);
		this.rect = rect;
		this.color = color;
	}

	public Rectangle getRect()
	{
		return rect;
	}

	public Color getColor()
	{
		return color;
	}

	/**
	 * Scales the rectangle from the reference dimension of the overlay to an image of the given
	 * size; with no reference dimension the rectangle is returned as it is. For example a
	 * rectangle (10,10,100,50) for a reference of 1000x1000 gives (5,5,50,25) on a 500x500 image.
	 */
	public Rectangle getAdjustedRect(int width, int height)
	{
		Dimension reference = parent.getReferenceDimension();
		if (reference == null || reference.width <= 0 || reference.height <= 0)
		{
			return new Rectangle(rect);
		}
		double sx = (double) width / reference.width;
		double sy = (double) height / reference.height;
		// The start is floored and the end ceiled, so the scaled area never shrinks. For example
		// x=3 and width 5 at scale 0.5 give x=1 and x2=ceil(4)=4, so a width of 3 and not 2.5.
		int x = (int) Math.floor(rect.x * sx);
		int y = (int) Math.floor(rect.y * sy);
		int x2 = (int) Math.ceil((rect.x + rect.width) * sx);
		int y2 = (int) Math.ceil((rect.y + rect.height) * sy);
		return new Rectangle(x, y, x2 - x, y2 - y);
	}
}
