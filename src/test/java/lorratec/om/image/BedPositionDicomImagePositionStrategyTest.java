/*
 * Two image windows with no images loaded must give an invalid bed start position.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class BedPositionDicomImagePositionStrategyTest {

	@Test
	void viewersWithoutImagesGiveNoBedStartPoint() {
		ImageWindow first = new ImageWindow();
		ImageWindow second = new ImageWindow();
		// The windows are disposed in finally, so they are released even when the assertion fails.
		try {
			BedPositionStartPositionStrategyResult result = new BedPositionDicomImagePositionStrategy().compute(List.of(first, second));
			assertFalse(result.isValid());
		} finally {
			first.dispose();
			second.dispose();
		}
	}
}
