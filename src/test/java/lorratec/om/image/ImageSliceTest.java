/*
 * Checks that a global zoom follows the header's final width, even when that width is not a whole
 * multiple of the loaded width.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.mammo.factory.ImageSliceFactory;

class ImageSliceTest {

	@Test
	void globalZoomFollowsANonIntegerFinalWidthRatio(@TempDir Path dir) throws Exception {
		int size = DicomImageDisplayTest.SIZE;
		DicomImageDisplayTest.loadCluts(dir);
		dicomImage image = DicomImageDisplayTest.read(DicomImageDisplayTest.writeCt(dir, "MONOCHROME2", 0, 1, new int[size][size]));
		ImageSlice slice = ImageSliceFactory.getInstance().getImageSlice(null, true, true);
		slice.setSize(100, 100);
		slice.setDisplayedImage(new DisplayedImage(image));
		slice.setLastRatio();
		// With the final size equal to the 8 loaded columns, this value is the baseline for the
		// same global zoom.
		float sameSize = slice.computeZoomInsideForGlobalZoom(100);
		// the header declares 12 columns over the 8 loaded: a ratio of 1.5
		image.setFinalDimension((short) 12, (short) 12);
		// Dividing by the baseline cancels the slice size, leaving only 12 / 8 = 1.5.
		assertEquals(1.5f, slice.computeZoomInsideForGlobalZoom(100) / sameSize, 0.001f);
	}
}
