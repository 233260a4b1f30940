package lorratec.om.image;

import static lorratec.om.image.DicomImageDisplayTest.SIZE;
import static lorratec.om.image.DicomImageDisplayTest.loadCluts;
import static lorratec.om.image.DicomImageDisplayTest.read;
import static lorratec.om.image.DicomImageDisplayTest.writeCt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The grey levels that a window gives to stored pixel values: the window the image opens with,
 * physical units through the rescale slope and intercept, signed pixels, inverted (MONOCHROME1)
 * display. The lookup table is the one the rendering chain applies (SliceColor of the image).
 */
class DicomImageWindowRulesTest {

	@TempDir
	Path dir;

	/** A slice of one stored value, with the given values on the top row. */
	private static int[][] pixels(int background, int... topRow) {
		// Every pixel holds the background except the first values of row 0.
		int[][] stored = new int[SIZE][SIZE];
		for (int[] row : stored) {
			Arrays.fill(row, background);
		}
		System.arraycopy(topRow, 0, stored[0], 0, topRow.length);
		return stored;
	}

	/** The grey level that the displayed image's lookup table gives to a stored value. */
	private static int grey(DisplayedImage displayed, int stored) {
		// The table is rebuilt before each read, so parameters changed after the image opened are
		// seen. The mask gives 0..255.
		displayed.getColors().createClut(null);
		return displayed.getColors().getGrayMap()[stored] & 0xff;
	}

	@Test
	void theHeaderWindowInPhysicalUnitsIsTheFirstWindow() throws Exception {
		loadCluts(dir);
		// slope 2, intercept -1024: stored 532 is 40 HU, the window 40 / 400 HU covers stored 432..632
		dicomImage image = read(writeCt(dir, "MONOCHROME2", -1024, 2, pixels(532, 400, 700), "40", "400"));
		DisplayedImage displayed = new DisplayedImage(image);

		// Stored 431 and 633 lie just outside 432..632, so they give plain black and plain white.
		assertEquals(0, grey(displayed, 431));
		assertEquals(127, grey(displayed, 532), 1);
		assertEquals(255, grey(displayed, 633));
		// The window is kept in HU, not in stored values.
		assertEquals(40f, image.getCBCenter());
		assertEquals(400f, image.getCBWidth());
	}

	@Test
	void withoutAHeaderWindowTheWholeRangeIsShown() throws Exception {
		loadCluts(dir);
		// No window in the header: the window covers the stored range 100..1100, centred on 600.
		dicomImage image = read(writeCt(dir, "MONOCHROME2", 0, 1, pixels(600, 100, 1100)));
		DisplayedImage displayed = new DisplayedImage(image);

		assertEquals(0, grey(displayed, 100));
		assertEquals(127, grey(displayed, 600), 1);
		// The top of the range maps to 254, not 255, hence the tolerance.
		assertEquals(254, grey(displayed, 1100), 1);
	}

	@Test
	void negativeStoredPixelsAreShiftedWithoutChangingTheirPhysicalValue() throws Exception {
		loadCluts(dir);
		// The background is 0, and row 0 starts with -1000 and 500.
		dicomImage image = read(writeCt(dir, "MONOCHROME2", 0, 1, pixels(0, -1000, 500)));
		PixelRaster raster = image.getPixelRaster();

		// Stored -1000 becomes 0: the raster is shifted up by 1000, and the physical value is
		// still -1000.
		assertEquals(0, raster.getPixel(0, 0));
		assertEquals(-1000f, image.getPhysicalValue(0, 0));
		assertEquals(500f, image.getPhysicalValue(1, 0));
		// a window given in physical units still centres on the physical value
		DisplayedImage displayed = new DisplayedImage(image);
		displayed.getParameters().setContrasteAndLuminance(image.toContrasteAndLuminance(0, 200));
		// Window 0 / 200 is -100..100. The background (0) sits at its centre, -1000 lies below it
		// and 500 lies above it.
		assertEquals(127, grey(displayed, raster.getPixel(2, 0)), 1);
		assertEquals(0, grey(displayed, raster.getPixel(0, 0)));
		assertEquals(255, grey(displayed, raster.getPixel(1, 0)));
	}

	@Test
	void monochrome1IsShownInvertedAndTheUserInversionUndoesIt() throws Exception {
		loadCluts(dir);
		// The window 1000 / 400 covers 800..1200. Under MONOCHROME1, low values are white.
		dicomImage image = read(writeCt(dir, "MONOCHROME1", 0, 1, pixels(1000, 500, 1500), "1000", "400"));
		DisplayedImage displayed = new DisplayedImage(image);

		assertEquals(255, grey(displayed, 500), "below the window: white");
		assertEquals(0, grey(displayed, 1500), "above the window: black");

		// Inverting an image that is shown inverted brings back the MONOCHROME2 greys.
		displayed.getParameters().setColorInverted(true);
		assertEquals(0, grey(displayed, 500));
		assertEquals(255, grey(displayed, 1500));
	}
}
