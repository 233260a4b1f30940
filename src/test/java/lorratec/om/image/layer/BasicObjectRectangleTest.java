/*
 * Checks that resizing a rectangle about its centre also moves the derived corner points, not only
 * the two corners it was built from.
 */
package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import lorratec.util.geometry.ImagePoint;

/**
 * A rectangle resized around its centre keeps its four corner points on the new rectangle.
 */
class BasicObjectRectangleTest {

	@Test
	void resizingMovesTheDerivedCornersWithTheRectangle() {
		// Corners (10,10) and (30,20) give a centre of (20,15).
		BasicObjectRectangle rectangle = new BasicObjectRectangle(new BasicObjectPoint(new ImagePoint(10, 10), null),
				new BasicObjectPoint(new ImagePoint(30, 20), null), null);

		// A 40 by 30 size around (20,15) spans (0,0) to (40,30), so the top-right corner is (40,0)
		// and the bottom-left is (0,30).
		rectangle.resizeWithDimension(new Dimension(40, 30));

		assertEquals(new ImagePoint(40, 0), rectangle.getTopRightPoint().getParams().getImagePoint());
		assertEquals(new ImagePoint(0, 30), rectangle.getBottomLeftPoint().getParams().getImagePoint());
	}
}
