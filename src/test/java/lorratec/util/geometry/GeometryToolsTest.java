/*
 * Checks removeIntersections on a self-crossing four-point outline and on a simple square, then
 * uses isPointInsidePolygon to tell which area was kept.
 */
package lorratec.util.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A region drawn by hand may cross itself: GeometryTools keeps the largest simple piece of it.
 */
class GeometryToolsTest {

	@Test
	void selfCrossingRegionKeepsItsLargestPiece() {
		// a bow tie: the left triangle (0,0)-(0,10)-(5,5) and the larger right one (5,5)-(20,-10)-(20,20)
		List<ImagePoint> bowTie = Arrays.asList(new ImagePoint(0, 0), new ImagePoint(20, 20), new ImagePoint(20, -10), new ImagePoint(0, 10));

		// The edges (0,0)-(20,20) and (20,-10)-(0,10) cross at (5,5), giving a left triangle of
		// area 25 and a right one of area 225.
		List<ImagePoint> simple = GeometryTools.removeIntersections(bowTie);

		// The crossing point plus (20,20) and (20,-10); the tolerance allows for a computed x of
		// 5.
		assertEquals(3, simple.size());
		assertTrue(simple.stream().allMatch(p -> p.getX() >= 5 - 1e-9), simple.toString());
		// (15,5) lies in the right triangle and (2,5) in the dropped left one.
		assertTrue(GeometryTools.isPointInsidePolygon(new ImagePoint(15, 5), simple));
		assertFalse(GeometryTools.isPointInsidePolygon(new ImagePoint(2, 5), simple));
	}

	@Test
	void simpleRegionIsKeptAsDrawn() {
		List<ImagePoint> square = Arrays.asList(new ImagePoint(0, 0), new ImagePoint(10, 0), new ImagePoint(10, 10), new ImagePoint(0, 10));

		List<ImagePoint> simple = GeometryTools.removeIntersections(square);

		// No edges cross, so all four corners stay.
		assertEquals(4, simple.size());
		assertTrue(GeometryTools.isPointInsidePolygon(new ImagePoint(5, 5), simple));
		assertFalse(GeometryTools.isPointInsidePolygon(new ImagePoint(15, 5), simple));
	}
}
