/*
 * Makes a displayed-text actor that has no text of its own and instead supplies a tooltip. The
 * tooltip text can be replaced through the setter, while the position stays fixed whatever the
 * mouse does.
 */
package lorratec.om.image.actors;

import java.awt.Point;
import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;

public class TooltipActor extends DisplayedTextActor implements ISliceActorWithTooltip {

	private String toolTipText;
	private Point tooltipPosition;

	public TooltipActor(ImageSlice imageSlice, DisplayedTextList.Corner corner, String toolTipText, Point tooltipPosition) {
		super(imageSlice, corner, 100.0F);
		this.toolTipText = toolTipText;
		this.tooltipPosition = tooltipPosition;
	}


	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	@Override
	public String getTooltipText() {
		return this.toolTipText;
	}

	@Override
	public Point getTooltipPosition(MouseEvent mouseEvent) {
		return this.tooltipPosition;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	/**
	 * Returns null, so the actor contributes no displayed text and only the tooltip is shown.
	 */
	@Override
	public Object getText() {
		return null;
	}
}
