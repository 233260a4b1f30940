/*
 * Builds a composite displayed text that lays out the list of subtexts supplied by subclasses side
 * by side on one line. It installs itself as its own painter, so paint draws each valid, visible
 * subtext in turn and accumulates their widths into one bounding rectangle. It counts as valid or
 * visible when any subtext does, and its actors merge those of all subtexts.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.label.DisplayedTextCriticalLabel;
import lorratec.om.label.LabelPositionManager;

public abstract class DisplayedTextWithSubItems extends DisplayedText implements DisplayedTextPainter {

	public DisplayedTextWithSubItems(final ImageSlice imageSlice, final DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}

	public DisplayedTextWithSubItems(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice, corner, priority);
		// Makes this class's paint method the one used to draw the whole group.
		this.setPainter(this);
	}

	public abstract List<DisplayedText> getSubTexts();

	public Object getText() {
		// Collects each subtext's value in list order; with no subtexts an empty list is returned
		// rather than null.
		final List result = new ArrayList();
		final List<DisplayedText> subTexts = this.getSubTexts();
		if (subTexts.isEmpty())
			return result;
		for (DisplayedText text : subTexts)
			result.add(text.getText());
		return result;
	}

	public boolean isValid() {
		final List<DisplayedText> subTexts = this.getSubTexts();
		if (subTexts == null || subTexts.isEmpty())
			return false;
		for (final DisplayedText text : subTexts)
			if (text.isValid())
				return true;
		return false;
	}

	public boolean isVisible() {
		final List<DisplayedText> subTexts = this.getSubTexts();
		if (subTexts == null || subTexts.isEmpty())
			return false;

		for (final DisplayedText text : subTexts)
			if ((text instanceof DisplayedTextCriticalLabel) || text.isVisible())
				return true;
		return false;
	}

	public Rectangle paint(final Graphics g, final Color color, final DisplayedTextList.Corner corner, final Point position, final Object value) {
		final List<DisplayedText> subTexts = this.getSubTexts();

		// Construction de la liste des sous textes à afficher
		final List<DisplayedText> listToDisplay = new ArrayList<DisplayedText>();
		listToDisplay.addAll(subTexts);

		// In right corners each item is placed further left, so reversing keeps the left-to-right
		// reading order. Example: A and B are drawn as B at the anchor, then A to its left.
		if (!corner.isLeft()) // Dans les corner de droite, inverse l'ordre des éléments
			Collections.reverse(listToDisplay);

		boolean result = false;
		final Rectangle bounds = new Rectangle();

		LabelPositionManager.resetVerticalShift();

		for (final DisplayedText text : listToDisplay) {
			final Point textPosition = new Point(0, position.y);

			// Each item is offset from the anchor by the width already used, rightward in left
			// corners and leftward in right corners.
			if (corner.isLeft())
				textPosition.x = position.x + bounds.width;
			else
				textPosition.x = position.x - bounds.width;

			// Only subtexts that are valid, visible and actually painted advance the position and
			// grow the bounds.
			if (text.isValid() && text.isVisible()) {
				if (text.paintText(g, color, corner, textPosition, text)) {
					result = true;
					final Rectangle textBounds = text.getBounds();
					bounds.height = Math.max(textBounds.height, bounds.height);
					// Items are separated by a 5-pixel gap. Example: widths 40 and 30 start the
					// second item 45 pixels from the anchor, for a total width of 80.
					bounds.width += textBounds.width + 5;
				}
			}
		}

		// The rectangle grows away from the anchor, leftward in right corners and upward in bottom
		// corners.
		if (corner.isLeft())
			bounds.x = position.x;
		else
			bounds.x = position.x - bounds.width;

		if (corner.isTop())
			bounds.y = position.y;
		else
			bounds.y = position.y - bounds.height;

		// Returns null when no subtext painted, rather than an empty rectangle.
		return result ? bounds : null;
	}

	public ArrayList<ISliceActor> getActors() {
		// Adds every subtext's actors to the list from the base class.
		final ArrayList<ISliceActor> actors = super.getActors();
		final List<DisplayedText> subTexts = this.getSubTexts();
		for (final DisplayedText text : subTexts)
			actors.addAll(text.getActors());
		return actors;
	}
}
