package lorratec.awt.balloontip.styles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * The look of a balloon tip: how its body and its tail are painted, and the room left around its
 * contents.
 */
public abstract class BalloonTipStyle
{
	/**
	 * Both colours are fixed at construction, so a different look needs a new style object.
	 */
	protected final Color fillColor;
	protected final Color borderColor;

	/**
	 * @param fillColor the colour inside the balloon
	 * @param borderColor the colour of its outline
	 */
	protected BalloonTipStyle(Color fillColor, Color borderColor)
	{
		this.fillColor = fillColor;
		this.borderColor = borderColor;
	}

	public Color getFillColor()
	{
		return fillColor;
	}

	public Color getBorderColor()
	{
		return borderColor;
	}

	/**
	 * @return the height of the tail pointing at the component
	 */
	public abstract int getTailHeight();

	/**
	 * @return the room between the outline of the body and the contents
	 */
	public abstract Insets getContentInsets();

	/**
	 * Paints the balloon in the given area, tail included.
	 *
	 * @param g the graphics
	 * @param width the width of the area
	 * @param height the height of the area, tail included
	 * @param tailX the x of the tip of the tail, or a negative value for a balloon without tail
	 * @param tailOnTop true when the tail points up (balloon below the component), false down
	 */
	public abstract void paintBalloon(Graphics2D g, int width, int height, int tailX, boolean tailOnTop);
}
