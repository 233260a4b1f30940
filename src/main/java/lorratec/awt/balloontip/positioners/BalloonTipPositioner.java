package lorratec.awt.balloontip.positioners;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Places a balloon tip relative to the component it is attached to.
 */
public abstract class BalloonTipPositioner
{
	/** Where the tail of the last placed balloon points from, -1 for no tail. */
	protected int tailX = -1;
	/** Whether the last placed balloon is below its component, its tail pointing up. */
	protected boolean tailOnTop = true;

	/**
	 * Computes the bounds of the balloon.
	 *
	 * @param attached the bounds of the component, in the coordinates of the layer holding the
	 *        balloon
	 * @param balloon the preferred size of the balloon, tail included
	 * @param layer the size of the layer holding the balloon
	 * @return the bounds of the balloon in the layer
	 */
	public abstract Rectangle determineBounds(Rectangle attached, Dimension balloon, Dimension layer);

	/**
	 * @return whether the balloons placed by this positioner have a tail
	 */
	public boolean hasTail()
	{
		// When true, BalloonTip adds the style's tail height to the size it asks for.
		return true;
	}

	/**
	 * @return the x of the tip of the tail in the balloon, -1 when the balloon has no tail
	 */
	public int getTailX()
	{
		return tailX;
	}

	/**
	 * @return true when the tail points up
	 */
	public boolean isTailOnTop()
	{
		return tailOnTop;
	}
}
