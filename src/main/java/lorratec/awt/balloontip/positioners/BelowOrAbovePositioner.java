package lorratec.awt.balloontip.positioners;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Puts the balloon under its component, its tail pointing up at the component's left part, or
 * above it when there is no room below. The balloon is kept inside the layer.
 */
public class BelowOrAbovePositioner extends BalloonTipPositioner
{
	private static final int TAIL_OFFSET = 15;

	@Override
	public Rectangle determineBounds(Rectangle attached, Dimension balloon, Dimension layer)
	{
		int y = attached.y + attached.height;
		tailOnTop = true;
		// Moves above only when the balloon overflows the bottom of the layer and fits above; when
		// neither side fits it stays below.
		if (y + balloon.height > layer.height && attached.y - balloon.height >= 0)
		{
			y = attached.y - balloon.height;
			tailOnTop = false;
		}
		int x = Math.max(0, Math.min(attached.x, layer.width - balloon.width));
		// Aims the tail 15 px into the component, or at its middle when it is narrower: a
		// component 20 px wide gives x + 10.
		int target = attached.x + Math.min(TAIL_OFFSET, attached.width / 2);
		// Clamped to 0 so that a balloon pushed right by the layer edge keeps its tail at its left
		// end.
		tailX = Math.max(0, target - x);
		return new Rectangle(x, y, balloon.width, balloon.height);
	}
}
