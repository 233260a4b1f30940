package lorratec.awt.balloontip.positioners;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Puts the balloon, without tail, inside the bottom right corner of its component.
 */
public class ComponentBottomRight extends BalloonTipPositioner
{
	private final int hOffset;
	private final int vOffset;

	/**
	 * @param hOffset the room between the balloon and the right edge of the component
	 * @param vOffset the room between the balloon and the bottom edge of the component
	 */
	public ComponentBottomRight(int hOffset, int vOffset)
	{
		this.hOffset = hOffset;
		this.vOffset = vOffset;
	}

	@Override
	public boolean hasTail()
	{
		return false;
	}

	@Override
	public Rectangle determineBounds(Rectangle attached, Dimension balloon, Dimension layer)
	{
		// A negative tailX tells the style to paint no tail.
		tailX = -1;
		int x = attached.x + attached.width - hOffset - balloon.width;
		int y = attached.y + attached.height - vOffset - balloon.height;
		// Only the left and top edges are clamped: a balloon larger than its component starts at 0
		// rather than to the left of the layer.
		return new Rectangle(Math.max(0, x), Math.max(0, y), balloon.width, balloon.height);
	}
}
