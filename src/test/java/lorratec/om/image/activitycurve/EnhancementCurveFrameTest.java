package lorratec.om.image.activitycurve;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * The frame gives every curve a color, also once its eight own colors are in use.
 */
class EnhancementCurveFrameTest {

	@Test
	void ninthCurveGetsAColor() {
		float[] x = { 0f, 10f };
		float[] y = { 0f, 20f };
		float[] means = { 100f, 120f };
		EnhancementCurveFrame frame = new EnhancementCurveFrame(new EnhancementCurveData("ROI0", x, y, means), null);
		try {
			// ROI1..ROI8 plus ROI0 make nine curves; ROI8 is the ninth, past the eight own
			// colours.
			for (int i = 1; i < 9; i++) {
				frame.refreshGraph(new EnhancementCurveData("ROI" + i, x, y, means));
			}

			assertNotNull(frame.getColorSerie("ROI8"));
		} finally {
			frame.dispose();
		}
	}
}
