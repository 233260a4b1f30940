/*
 * Builds 16-bit rasters filled with a known ramp and checks pixel counting, plus minimum and
 * maximum from a header with no bits-stored value.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Pixel counting and minimum/maximum of a 16-bit raster.
 */
class PixelRasterBImageShortTest {

	/**
	 * Pixels are filled row by row with 100 + i, so a 4 by 3 raster runs from 100 to 111.
	 */
	private static PixelRasterBImageShort raster(int width, int height) {
		short[] pixels = new short[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (short) (100 + i);
		}
		PixelRasterBImageShort raster = new PixelRasterBImageShort(width, height, 16);
		raster.initArrayOfPixels(pixels);
		return raster;
	}

	@Test
	void countPixelsWithStepOneVisitsEveryPixelOnce() {
		// A predicate that always matches, with step 1, must count every pixel of a 5 by 4 raster
		// exactly once: 20.
		assertEquals(5 * 4, raster(5, 4).countPixels(value -> true, 1));
	}

	@Test
	void minMaxOfAnUnsignedImageWithoutBitsStored() {
		PixelRasterBImageShort raster = raster(4, 3);
		dicomHeader header = new dicomHeader();

		// A bare header has no bits stored, so the extremes come from the pixels: 100 and 111.
		assertEquals(100, raster.getMinimumPixelValue(header));
		assertEquals(111, raster.getMaximumPixelValue(header));
	}
}
