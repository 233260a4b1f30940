/*
 * Builds two critical labels from the same Label, both in the bottom-right corner of a 600 by 600
 * slice. One label is reduced, and LabelPositionManager is told of the change. Placing the other
 * label must then give bounds one default font size tall that end at the anchor point.
 */
package lorratec.om.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;

/**
 * A critical label reduced on one slice is drawn on another slice at the reduced size, where it
 * is placed as reduced.
 */
class LabelPositionManagerTest {

	@Test
	void labelReducedElsewhereIsDrawnAtReducedSize() {
		ImageSlice slice = new ImageSlice(null, false);
		slice.setSize(600, 600);
		Label label = new Label("1", "CRITICAL", "", "", false, true, Color.RED, new LabelUser("doctor1"));
		DisplayedTextCriticalLabel hovered = new DisplayedTextCriticalLabel(slice, DisplayedTextList.Corner.BOTTOMRIGHT, label);
		DisplayedTextCriticalLabel other = new DisplayedTextCriticalLabel(slice, DisplayedTextList.Corner.BOTTOMRIGHT, label);
		Graphics g = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB).getGraphics();
		// The hovered label is placed once at full size and then marked reduced, both on itself
		// and through the manager; the other label is never reduced directly.
		LabelPositionManager.computePositionAndFont(g, hovered, hovered, DisplayedTextList.Corner.BOTTOMRIGHT, new Point(590, 590));
		hovered.setReduced(true);
		LabelPositionManager.switchReducedState(hovered, true);

		LabelPositionManager.LabelPositionAndFont result = LabelPositionManager.computePositionAndFont(g, other, other,
				DisplayedTextList.Corner.BOTTOMRIGHT, new Point(590, 590));

		assertEquals(slice.getDefaultFontSize(), result.getBounds().height);
		// The box is anchored at the bottom right, so it ends at the anchor's y and its top is 590
		// minus the font size; with a default size of 12 that would be 578.
		assertEquals(590 - slice.getDefaultFontSize(), result.getBounds().y);
	}
}
