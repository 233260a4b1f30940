package lorratec.om.image.layer;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;

/**
 * Actor of a label whose text and arrows are computed from other objects: they are refreshed
 * before each paint of a displayed label.
 */
public class BasicObjectComputedLabelActor extends BasicObjectLabelActor {

	private final Runnable update;

	/**
	 * @param update refreshes the text and arrows of the label
	 */
	public BasicObjectComputedLabelActor(BasicObjectLabel relatedLabel, ImageSlice imageSlice, Runnable update) {
		super(relatedLabel, imageSlice);
		this.update = update;
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		// Only a label shown on this slice is refreshed. The parent paint runs either way.
		if (displayedOnThisSlice()) {
			update.run();
		}
		super.paint(g, s);
	}
}
