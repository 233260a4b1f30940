/*
 * Builds a 100 by 200 raster with tissue in columns 30 to 99 on every row. It runs the breast
 * detection over that raster, using flip and background helpers built on the same raster, and
 * checks one row of the outline.
 */
package lorratec.om.image.mammo.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.om.image.PixelRasterBImageShort;
import lorratec.om.image.enums.Side;

class BreastAreaDetectionTest {

	@Test
	void tissueReachingTheImageEdgeGivesTheMinimalWidthPastTheChestWall() {
		int width = 100;
		int height = 200;
		// background (0) up to column 29, tissue (1000) from the chest wall at column 30 to the edge
		short[] pixels = new short[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 30; x < width; x++) {
				pixels[y * width + x] = 1000;
			}
		}
		PixelRasterBImageShort raster = new PixelRasterBImageShort(width, height, 16);
		raster.initArrayOfPixels(pixels);

		BreastAreaDetection detection = new BreastAreaDetection(raster, new HorizontalFlipProcessing(raster, Side.LEFT, false),
				new BackgroundDetection(raster, 10, false));

		// Row 100 is the middle of the 200 rows. Tissue that runs to the last column still yields
		// only CONSIDERED_MIN_WIDTH + 1 there.
		assertEquals(BreastAreaDetection.CONSIDERED_MIN_WIDTH + 1, detection.getBreastOutline()[100]);
	}
}
