package lorratec.awt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;

/**
 * Builds the decorative images of the menus: a horizontal gradient strewn with small squares.
 */
public final class ImageCreator
{
	/** The middle tone of the headers. */
	public static final Color mainMidColor = color("MenuItem.selectionBackground", new Color(40, 90, 170));
	/** The darkest tone of the headers. */
	public static final Color mainUltraDarkColor = mainMidColor.darker().darker();

	private static final int CUBE_SIZE = 5;

	private ImageCreator()
	{
	}

	private static Color color(String key, Color defaultColor)
	{
		Color color = UIManager.getColor(key);
		// A plain Color built from the RGB value, so the constant is no longer the UIResource the
		// look and feel may have returned.
		return color != null ? new Color(color.getRGB()) : defaultColor;
	}

	/**
	 * An image in the first colour up to the start of the transition, in the second one after its
	 * end, with a gradient between; in the transition, squares of the second colour, more and
	 * more opaque towards its end, make the change look like crumbling cubes.
	 *
	 * @param width the width of the image
	 * @param height the height of the image
	 * @param leftColor the colour at the left
	 * @param rightColor the colour at the right
	 * @param transitionStart the x where the transition starts
	 * @param transitionEnd the x where it ends
	 * @return the image
	 */
	public static BufferedImage getGradientCubesImage(int width, int height, Color leftColor, Color rightColor,
			int transitionStart, int transitionEnd)
	{
		// BufferedImage rejects a width or height of 0 or less, so the image is at least 1x1; the
		// fills below still use the given sizes.
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try
		{
			// The end point is kept at least one pixel right of the start, so an empty or reversed
			// transition still gives two distinct gradient points.
			g.setPaint(new GradientPaint(transitionStart, 0, leftColor, Math.max(transitionStart + 1, transitionEnd), 0,
					rightColor));
			g.fillRect(0, 0, width, height);
			// Never 0, so progress can be divided out; it runs from 0 at transitionStart up to
			// just under 1.
			int span = Math.max(1, transitionEnd - transitionStart);
			for (int x = transitionStart; x < transitionEnd; x += CUBE_SIZE)
			{
				float progress = (float) (x - transitionStart) / span;
				for (int y = 0; y < height; y += CUBE_SIZE)
				{
					// a fixed scatter: the same cells are drawn for the same size of image
					int hash = (x / CUBE_SIZE) * 31 + (y / CUBE_SIZE) * 17;
					// hash % 7 gives thresholds 0, 1/7 … 6/7: a cell with remainder 3 appears once
					// progress passes about 0.43, so the cubes thicken towards the end.
					if ((hash % 7) / 7.0f < progress)
					{
						// Opacity grows from 30% to 100%: at progress 0.5 it is 0.65, an alpha of
						// 165.
						int alpha = (int) (255 * Math.min(1f, 0.3f + progress * 0.7f));
						g.setColor(new Color(rightColor.getRed(), rightColor.getGreen(), rightColor.getBlue(), alpha));
						// One pixel smaller than the step, leaving a one-pixel gap between
						// neighbouring cubes.
						g.fillRect(x, y, CUBE_SIZE - 1, CUBE_SIZE - 1);
					}
				}
			}
		}
		finally
		{
			g.dispose();
		}
		return image;
	}
}
