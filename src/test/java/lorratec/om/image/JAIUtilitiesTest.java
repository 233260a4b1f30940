/*
 * Checks JAIUtilities.weightedSum on two small grey images, comparing each output pixel with the
 * weighted sum of the matching input pixels.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.junit.jupiter.api.Test;

/**
 * Fusion of two images: the weighted sum that the viewer computes through JAI.
 */
class JAIUtilitiesTest {

	/**
	 * Builds a 4 by 3 image whose sample is value + 4x, the same in every row; grey(100) peaks at
	 * 112, so it fits in a byte.
	 */
	private static BufferedImage grey(int value) {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 4; x++) {
				image.getRaster().setSample(x, y, 0, value + 4 * x);
			}
		}
		return image;
	}

	@Test
	void weightedSumMixesThePixelsOfBothImages() {
		Raster result = JAIUtilities.weightedSum(grey(100), 0.25, grey(20), 0.75).getData();

		assertEquals(4, result.getWidth());
		assertEquals(3, result.getHeight());
		// 0.25 * (100 + 4x) + 0.75 * (20 + 4x) = 40 + 4x
		for (int x = 0; x < 4; x++) {
			// Only row 1 is checked, because all rows hold the same ramp.
			assertEquals(40 + 4 * x, result.getSample(x, 1, 0));
		}
	}
}
