/*
 * Paints a translucent black shadow band on each side whose flag is set, with an optional solid
 * line just inside that band. getBorderInsets reserves lineWidth plus SHADOW_SIZE on shadowed
 * sides, and paintBorder uses the same per-side offsets, so the line hugs the component and the
 * shadow lies outside it. By default the shadow falls to the bottom and right; the left side comes
 * from the constructor and the top stays off until set.
 */
package lorratec.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.border.AbstractBorder;

/**
 * A border casting a soft shadow on the chosen sides of a component, inside an optional line.
 */
public class DropShadowBorder extends AbstractBorder
{
	private static final int SHADOW_SIZE = 5;
	private static final float SHADOW_OPACITY = 0.5f;

	private final Color lineColor;
	private final int lineWidth;
	private boolean showTopShadow = false;
	private boolean showLeftShadow;
	private boolean showBottomShadow = true;
	private boolean showRightShadow = true;

	/**
	 * @param lineColor the colour of the line around the component
	 * @param lineWidth the width of the line, 0 for none
	 * @param showLeftShadow whether a shadow is cast on the left
	 */
	public DropShadowBorder(Color lineColor, int lineWidth, boolean showLeftShadow)
	{
		this.lineColor = lineColor;
		this.lineWidth = lineWidth;
		this.showLeftShadow = showLeftShadow;
	}

	public void setShowTopShadow(boolean show)
	{
		this.showTopShadow = show;
	}

	public void setShowLeftShadow(boolean show)
	{
		this.showLeftShadow = show;
	}

	public void setShowBottomShadow(boolean show)
	{
		this.showBottomShadow = show;
	}

	public void setShowRightShadow(boolean show)
	{
		this.showRightShadow = show;
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// With lineWidth 1 and the default flags, this gives top 1, left 1 or 6, bottom 6 and
		// right 6.
		insets.top = lineWidth + (showTopShadow ? SHADOW_SIZE : 0);
		insets.left = lineWidth + (showLeftShadow ? SHADOW_SIZE : 0);
		insets.bottom = lineWidth + (showBottomShadow ? SHADOW_SIZE : 0);
		insets.right = lineWidth + (showRightShadow ? SHADOW_SIZE : 0);
		return insets;
	}

	@Override
	public boolean isBorderOpaque()
	{
		// The shadow is translucent and unshadowed sides are not painted, so whatever lies behind
		// must show through.
		return false;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// A copy is used so the hint, composite and clip changes stay off the caller's Graphics;
		// it is disposed in the finally block.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int top = showTopShadow ? SHADOW_SIZE : 0;
			int left = showLeftShadow ? SHADOW_SIZE : 0;
			int bottom = showBottomShadow ? SHADOW_SIZE : 0;
			int right = showRightShadow ? SHADOW_SIZE : 0;
			// the shadow is painted around the component only, never over it
			Area shadowArea = new Area(new Rectangle(x, y, width, height));
			shadowArea.subtract(new Area(new Rectangle(x + left, y + top, width - left - right, height - top - bottom)));
			Shape oldClip = g2.getClip();
			g2.clip(shadowArea);
			// the shadow fades out step by step away from the component
			g2.setColor(Color.BLACK);
			for (int i = 0; i < SHADOW_SIZE; i++)
			{
				// For step i the alpha is 0.5 × (5 − i) / 5 / 5, so step 0 gives 0.1 and step 4
				// gives 0.02; the layers overlap, so pixels next to the component are covered by
				// all five and come out darkest.
				float alpha = SHADOW_OPACITY * (SHADOW_SIZE - i) / SHADOW_SIZE / SHADOW_SIZE;
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				// Each step reaches i + 1 pixels outward, but only on shadowed sides: a side with
				// offset 0 keeps Math.min at 0 and stays flush.
				int sx = x + left - Math.min(left, i + 1);
				int sy = y + top - Math.min(top, i + 1);
				int sw = width - left - right + Math.min(left, i + 1) + Math.min(right, i + 1);
				int sh = height - top - bottom + Math.min(top, i + 1) + Math.min(bottom, i + 1);
				// The corner arc grows with the step, so the outer layers round off the shadow's
				// corners.
				g2.fillRoundRect(sx, sy, sw, sh, 2 * (i + 1), 2 * (i + 1));
			}
			g2.setComposite(AlphaComposite.SrcOver);
			// The clip must be restored before the line is drawn, because the line lies inside the
			// inner rectangle that the shadow clip excludes.
			g2.setClip(oldClip);
			if (lineWidth > 0 && lineColor != null)
			{
				g2.setColor(lineColor);
				for (int i = 0; i < lineWidth; i++)
				{
					// Each pass draws one ring one pixel further inward; the −1 is needed because
					// drawRect covers width + 1 pixels.
					g2.drawRect(x + left + i, y + top + i, width - left - right - 2 * i - 1,
							height - top - bottom - 2 * i - 1);
				}
			}
		}
		finally
		{
			g2.dispose();
		}
	}
}
