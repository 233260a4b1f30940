/*
 * Defines an invisible displayed text that paints nothing but carries a rectangle and a tooltip
 * string, so the slice can show a tooltip over that area. Because isVisible returns false and
 * getText returns null, the text is never drawn. The bounds come from the constructor or setBounds
 * and are read back by getTooltipPosition.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActorWithTooltip;

public class DisplayedTextTooltip extends DisplayedText implements ISliceActorWithTooltip {

	private Rectangle bounds;
	private String toolTip;

	public DisplayedTextTooltip(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority, final Rectangle bounds, final String toolTip) {
		super(imageSlice, corner, priority);

		this.bounds = bounds;
		this.toolTip = toolTip;
	}

	@Override
	public Rectangle getBounds() {
		return this.bounds;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public Object getText() {
		return null;
	}

	@Override
	public void setBounds(final Rectangle bounds) {
		this.bounds = bounds;
	}

	public void setToolTipText(final String value) {
		this.toolTip = value;
	}

	// ISliceActorWithTooltip
	public String getTooltipText() {
		return this.toolTip;
	}

	public Point getTooltipPosition(final MouseEvent mouseEvent) {
		// getLocation returns a new Point, so shifting y does not move the stored bounds; bounds
		// must be non-null here. Example: bounds (10, 20, 100, 15) put the tooltip at (10, 35),
		// the bottom-left corner.
		final Point location = this.getBounds().getLocation();
		location.y += this.getBounds().height;
		return location;
	}
}
