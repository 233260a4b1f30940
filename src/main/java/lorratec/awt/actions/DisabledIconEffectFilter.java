package lorratec.awt.actions;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/**
 * Turns an icon into its disabled look: grey levels, half transparent.
 */
public class DisabledIconEffectFilter extends RGBImageFilter
{

	public DisabledIconEffectFilter()
	{
		// Allowed because the result depends only on the colour, not on x or y, so a colour table
		// can be filtered once.
		canFilterIndexColorModel = true;
	}

	/**
	 * @param icon the icon, may be null
	 * @return the disabled look of the icon, null for a null icon
	 */
	public static ImageIcon getDisabledIcon(ImageIcon icon)
	{
		if (icon == null)
		{
			return null;
		}
		Image image = Toolkit.getDefaultToolkit().createImage(
				new FilteredImageSource(icon.getImage().getSource(), new DisabledIconEffectFilter()));
		return new ImageIcon(image);
	}

	/**
	 * Keeps the luminance of the pixel, brightened a little, with half its opacity.
	 */
	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		// The unsigned shift keeps alpha in 0..255 before halving: 255 becomes 127.
		int alpha = (rgb >>> 24) / 2;
		int red = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue = rgb & 0xff;
		int gray = (int) (0.30 * red + 0.59 * green + 0.11 * blue);
		// The grey lands in 128..255: black gives 128, so a disabled icon is never darker than mid
		// grey.
		gray = 128 + gray / 2;
		return (alpha << 24) | (gray << 16) | (gray << 8) | gray;
	}
}
