package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.util.geometry.ImagePoint;

/**
 * The opposite of an axis point is its mirror through the center, also while the other axis point
 * is not set (an ellipse copied with its major point only).
 */
class BasicObjectEllipseParamsTest {

	@Test
	void aMajorPointWithoutMinorPointGetsItsOpposite() {
		BasicObjectEllipseParams params = new BasicObjectEllipseParams();
		params.setCenterPoint(new BasicObjectPoint(new ImagePoint(5, 5), null));

		// Center (5, 5) and major point (8, 5) give the mirror 2 × 5 − 8 = 2, even with no minor
		// point set.
		params.setSemiMajorAxisPoint(new BasicObjectPoint(new ImagePoint(8, 5), null));

		assertEquals(2.0, params.getOppositeSemiMajorAxisPoint().getParams().getImagePoint().getX(), 1e-9);
	}
}
