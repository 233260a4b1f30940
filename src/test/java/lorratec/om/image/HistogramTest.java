/*
 * Paints the histogram of an all-zero CT slice into an off-screen image. Since one bin holds all
 * 64 pixels, that bar reaches the top padding, and the pixel at (400, 20) is red.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistogramTest {

	@Test
	void blackImageIsPaintedWithFullHeightBars(@TempDir Path dir) throws Exception {
		int[][] stored = new int[DicomImageDisplayTest.SIZE][DicomImageDisplayTest.SIZE];
		dicomImage image = DicomImageDisplayTest.read(DicomImageDisplayTest.writeCt(dir, "MONOCHROME2", 0, 1, stored));
		Histogram histogram = new Histogram(image);
		try {
			histogram.computeHistogram(histogram.tab, 0);
			BufferedImage drawn = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
			histogram.paint(drawn.getGraphics());
			// the only bin holds every pixel, so its bar reaches the top padding
			assertEquals(0xff0000, drawn.getRGB(400, 20) & 0xffffff);
		} finally {
			// dispose runs even when an assertion fails.
			histogram.dispose();
		}
	}
}
