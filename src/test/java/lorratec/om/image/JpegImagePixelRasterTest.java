/*
 * Checks that a raster wrapping a decoded grey image rescales its image and keeps a pixel value
 * that is written and then read back.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A raster holding a decoded JPEG image, as read from a JPEG baseline DICOM file.
 */
class JpegImagePixelRasterTest {

	/**
	 * The sample is 10x + y, so an 8 by 6 image peaks at 75 and every pixel has its own value.
	 */
	private static BufferedImage grey(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.getRaster().setSample(x, y, 0, 10 * x + y);
			}
		}
		return image;
	}

	@Test
	void rescaleResizesTheImage() {
		JpegImagePixelRaster raster = new JpegImagePixelRaster(grey(8, 6));

		raster.rescale(2, 2);

		// A factor of 2 on both axes takes 8 by 6 to 16 by 12, both in the raster and in its
		// image.
		assertEquals(16, raster.getWidth());
		assertEquals(16, raster.getImage().getWidth());
		assertEquals(12, raster.getImage().getHeight());
	}

	@Test
	void greyPixelSetToTheValueReadBackKeepsIt() {
		JpegImagePixelRaster raster = new JpegImagePixelRaster(grey(8, 6));

		raster.setPixel(3, 2, 200);

		assertEquals(200, raster.getPixel(3, 2));
	}
}
