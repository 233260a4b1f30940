package lorratec.awt.icon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/**
 * RoundedIconEffectsFactory.java - Effects factory class for generation of rounded icon effects.<br>
 * 
 * There are several patterns of rounded look icons which can be displayed on any toolbar button, alone or in conjunction<br>
 * with a mouse icon :
 * <ul>
 * <li>Normal pattern : displayed when button is not selected
 * <li>Over pattern : identical to the normal or selected one with an additional highlight, displayed under mouse
 * <li>Selected pattern : displayed when button is selected and can be assimilated to a visual "Toggle" button
 * <li>Disable pattern : displayed when button is not enabled
 * </ul>
 * <p>
 * 
 * The patterns can be customized, plus, an "autoResize" property allows to force or not the resize of the origine icon when formated<br>
 * with one pattern
 */

public abstract class RoundedIconEffectsFactory implements IconEffectsFactory {

	// ----------------------------------------------
	// Public Constants
	// ----------------------------------------------

	/** Radius of rounded icon border */
	public static final int ROUNDED_BORDER_RADIUS = 5;

	/** Alpha color coefficient of disabled icon. This coefficient is applied to alpha value of icon pixels to nearly tranparent it */
	public static final float DISABLE_ALPHA_COEFFICIENT = 0.3f;

	// ----------------------------------------------
	// Protected Instance Properties
	// ----------------------------------------------

	/** Default color used as the over's icon highlight (unselected) color */
	protected Color normalHighlightColor;

	/** Default color used as the over's icon highlight (selected) color */
	protected Color selectedHighlightColor;
	
	/** Default color used to binded selected icon (draw border roundrect) */
	protected Color borderColor;
	
	/**
	 * Default color used for the topmost color of the gradient selected icon top background paint
	 */
	protected Color selectedBackgroundTopColor;
	
	/**
	 * Default color used for the bottommost color of the gradient selected icon bottom background paint
	 */
	protected Color selectedBackgroundBottomColor;

	/** Flag to determine if icon resize or not when format it with effect factory */
	protected boolean autoResizeIcon = false;

	// ----------------------------------------------
	// Public Constructors
	// ----------------------------------------------

	public RoundedIconEffectsFactory(final boolean autoResize) {
		super();
		setIconAutoResize(autoResize);
	}

	// ----------------------------------------------
	// Private Api
	// ----------------------------------------------

	private void checkIconDimension(final Dimension dim) {
		// Ten equals 2 * ROUNDED_BORDER_RADIUS; below it preFormatImageIcon would compute a zero
		// or negative target size.
		final int minSize = 10;
		if (dim == null || dim.getWidth() < minSize || dim.getHeight() < minSize) {
			throw new IllegalArgumentException(
					"The privided width & height must be greater than 2 * ROUNDED_BORDER_RADIUS (= " + minSize + ")");
		}
	}

	// ----------------------------------------------
	// Public API
	// ----------------------------------------------

	/**
	 * Allow to control icon format in relation with size (if original icon must be resize or not, according to dimension value). This can
	 * be usefull when icon not requires to be resized to build its new image.
	 * 
	 * @param autoResize
	 *            true to always resize the original icon
	 */
	public void setIconAutoResize(final boolean autoResize) {
		autoResizeIcon = autoResize;
	}

	/**
	 * Each public factory method validates the dimension first, so an invalid size throws
	 * IllegalArgumentException before any drawing.
	 */
	@Override
	public ImageIcon createDisableIcon(final ImageIcon icon, final Dimension dim) {
		checkIconDimension(dim);
		return generateDisableIcon(icon, dim);
	}

	@Override
	public ImageIcon createNormalIcon(final ImageIcon icon, final Dimension dim) {
		checkIconDimension(dim);
		return generateNormalIcon(icon, false, dim);
	}

	@Override
	public ImageIcon createNormalOverIcon(final ImageIcon icon, final Dimension dim) {
		checkIconDimension(dim);
		return generateNormalIcon(icon, true, dim);
	}

	@Override
	public ImageIcon createSelectedIcon(final ImageIcon icon, final Dimension dim) {
		checkIconDimension(dim);
		return generateSelectedIcon(icon, false, dim);
	}

	@Override
	public ImageIcon createSelectedOverIcon(final ImageIcon icon, final Dimension dim) {
		checkIconDimension(dim);
		return generateSelectedIcon(icon, true, dim);
	}

	// ----------------------------------------------
	// Private Supports
	// ----------------------------------------------

	/**
	 * Generate disable icon from specified original icon and dimension use as default border for destination icon
	 */
	private ImageIcon generateDisableIcon(final ImageIcon originalIcon, final Dimension dimension) {
		if (originalIcon == null) {
			throw new IllegalArgumentException("The provided original icon cannot be null !");
		}

		final ImageIcon original = preFormatImageIcon(originalIcon, dimension);
		final BufferedImage buff = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = buff.createGraphics();

		// original icon centering
		final int xp = (dimension.width - original.getIconWidth()) / 2;
		final int yp = (dimension.height - original.getIconHeight()) / 2;

		g.drawImage(original.getImage(), xp, yp, null);
		// The image is finished before filtering, so the alpha filter sees the fully composed
		// pixels.
		g.dispose();

		// filter all alpha canal colors
		final ImageIcon originalImage = new ImageIcon(buff);

		final FilteredImageSource filteredSrc = new FilteredImageSource(originalImage.getImage().getSource(),
				new DisabledEffectFilter(DISABLE_ALPHA_COEFFICIENT));
		final Image disabledImage = Toolkit.getDefaultToolkit().createImage(filteredSrc);
		return new ImageIcon(disabledImage);
	}

	/**
	 * Generate normal icon from specified original icon and dimension use as default border for destination icon
	 */
	private ImageIcon generateNormalIcon(final ImageIcon originalIcon, final boolean isHighlight, final Dimension dimension) {
		if (originalIcon == null) {
			throw new IllegalArgumentException("The provided original icon cannot be null !");
		}

		final ImageIcon original = preFormatImageIcon(originalIcon, dimension);
		final BufferedImage buff = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
		final Graphics g = buff.getGraphics();
		final Graphics2D g2 = (Graphics2D) g;

		if (isHighlight) {
			// The outer gradient stop uses the same color with zero alpha, so the highlight fades
			// out instead of turning black at the edge.
			final Color radialGradientExtremColor = new Color(normalHighlightColor.getRed(),
					normalHighlightColor.getGreen(), normalHighlightColor.getBlue(), 0);
			final Color[] colors = { normalHighlightColor, radialGradientExtremColor };
			// The fade is complete at 80 percent of the radius; the rest of the square stays
			// transparent.
			final float[] dist = { 0.0f, 0.8f };
			final Point centerPoint = new Point(dimension.width / 2, dimension.height / 2);
			// The radius is half the smaller side, so on a 24x16 target it is 8 and the glow stays
			// inside the short edge.
			g2.setPaint(new RadialGradientPaint(centerPoint, (Math.min(dimension.width, dimension.height) / 2), dist, colors));
			g.fillRect(0, 0, dimension.width, dimension.height);
		}

		// original icon centering
		final int xp = (dimension.width - original.getIconWidth()) / 2;
		final int yp = (dimension.height - original.getIconHeight()) / 2;

		g.drawImage(original.getImage(), xp, yp, original.getIconWidth(), original.getIconHeight(), null);
		return new ImageIcon(buff);
	}

	/**
	 * Generate selected icon from specified original icon and dimension use as default border for destination icon
	 */
	private ImageIcon generateSelectedIcon(final ImageIcon originalIcon, final boolean isHighlight, final Dimension dimension) {

		if (originalIcon == null) {
			throw new IllegalArgumentException("The provided original icon cannot be null !");
		}

		final ImageIcon original = preFormatImageIcon(originalIcon, dimension);
		final BufferedImage buff = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
		final Graphics g = buff.getGraphics();
		final Graphics2D g2 = (Graphics2D) g;

		// The vertical gradient runs from the top color at y 0 to the bottom color at the last
		// row.
		g2.setPaint(new GradientPaint(new Point(0, 0), selectedBackgroundTopColor, new Point(0, dimension.height),
				selectedBackgroundBottomColor));

		// background icon drawing
		g.fillRoundRect(0, 0, dimension.width - 1, dimension.height - 1, ROUNDED_BORDER_RADIUS, ROUNDED_BORDER_RADIUS);

		if (isHighlight) {

			final Color radialGradientCenterColor = selectedHighlightColor;
			final Color radialGradientExtremColor = new Color(radialGradientCenterColor.getRed(),
					radialGradientCenterColor.getGreen(), radialGradientCenterColor.getBlue(), 0);
			final Color[] colors = { radialGradientCenterColor, radialGradientExtremColor };
			// The selected highlight reaches further than the normal one, fading out at 90 percent
			// of the radius.
			final float[] dist = { 0.0f, 0.9f };
			final Point centerPoint = new Point(dimension.width / 2, dimension.height / 2);
			g2.setPaint(new RadialGradientPaint(centerPoint, (Math.min(dimension.width, dimension.height) / 2), dist, colors));
			g.fillRect(0, 0, dimension.width, dimension.height);
		}

		// border of icon drawing
		g.setColor(borderColor);
		// The border is drawn after the highlight so the highlight never covers it.
		g.drawRoundRect(0, 0, dimension.width - 1, dimension.height - 1, ROUNDED_BORDER_RADIUS, ROUNDED_BORDER_RADIUS);

		// original icon centering
		final int xp = (dimension.width - original.getIconWidth()) / 2;
		final int yp = (dimension.height - original.getIconHeight()) / 2;

		g.drawImage(original.getImage(), xp, yp, original.getIconWidth(), original.getIconHeight(), null);
		return new ImageIcon(buff);
	}

	/**
	 * Pre-format an image icon according to icon & requested width height. Mostly if icon is bigger than requested destination icon
	 */
	private ImageIcon preFormatImageIcon(final ImageIcon icon, final Dimension dimension) {
		ImageIcon formatedImageIcon = icon;
		final int maxWidth = dimension.width - (2 * ROUNDED_BORDER_RADIUS);
		final int maxHeight = dimension.height - (2 * ROUNDED_BORDER_RADIUS);
		// The icon is scaled only when it is too big in both directions, or when auto resize is
		// on. With a 32x32 target the inner size is 22x22; a 30x16 icon is not scaled, and scaling
		// ignores the aspect ratio.
		if ((icon.getIconWidth() > maxWidth && icon.getIconHeight() > maxHeight) || autoResizeIcon) {
			formatedImageIcon = new ImageIcon(icon.getImage().getScaledInstance(maxWidth, maxHeight, Image.SCALE_SMOOTH));
		}
		return formatedImageIcon;
	}

	// ----------------------------------------------
	// Public Inner Classes
	// ----------------------------------------------

	/**
	 * DisabledEffectFilter - Filter any RGB pixel color and convert it according to desired filtered alpha coefficient (to have a
	 * disabled visual, icon is "translate" to transparent by applying this filter).
	 * 
	 */
	public static class DisabledEffectFilter extends RGBImageFilter {

		// ----------------------------------------------
		// Public Instance Properties
		// ----------------------------------------------
		/** Used to conrerve my original filtered alpha preference */
		public float alphaCoefficient;

		// ----------------------------------------------
		// Public Constructors
		// ----------------------------------------------

		public DisabledEffectFilter(final float coefficient) {
			// The filter only changes alpha per pixel value and ignores position, so it may be
			// applied to an indexed color palette.
			canFilterIndexColorModel = true;
			alphaCoefficient = coefficient;
		}

		// ----------------------------------------------
		// Public/Overriden API
		// ----------------------------------------------

		@Override
		public int filterRGB(final int x, final int y, final int rgb) {

			// Pixels arrive in the default ARGB model, so the components are read with that model.
			final ColorModel cm = ColorModel.getRGBdefault();

			int alpha = cm.getAlpha(rgb);
			final int red = cm.getRed(rgb);
			final int green = cm.getGreen(rgb);
			final int blue = cm.getBlue(rgb);

			// The cast truncates: alpha 255 times 0.3 gives 76. A coefficient above 1 could exceed
			// 255 and spill into the sign bit.
			alpha = (int) (alpha * alphaCoefficient);
			// Only alpha changes; red, green and blue are repacked in the same ARGB layout.
			return alpha << 24 | red << 16 | green << 8 | blue;
		}
	}
}
