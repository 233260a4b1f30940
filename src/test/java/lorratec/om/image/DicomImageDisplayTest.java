package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.dicomImage.PostProcessingType;
import lorratec.om.image.mammo.factory.ImageSliceFactory;
import lorratec.util.couple;

/**
 * Display of a DICOM image: the file is read as the viewer reads each file of a series, shown in an
 * image slice (the panel that ImageWindow holds; no window is opened) whose window and rotation are
 * set as the viewer's tools set them, and drawn off screen through the JAI chain (lookup table,
 * transpose, scale), as an export draws it.
 */
class DicomImageDisplayTest {

	/**
	 * SIZE is both the image side and the drawing size, so each stored pixel maps to one drawn
	 * pixel.
	 */
	static final int SIZE = 8;

	/**
	 * Writes a signed 16-bit CT slice; pixels[y][x] are stored values, window is the header's centre
	 * and width, if given.
	 */
	static File writeCt(Path dir, String photometric, int intercept, float slope, int[][] pixels, String... window)
			throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.1");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		attrs.setString(Tag.Modality, VR.CS, "CT");
		attrs.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		attrs.setString(Tag.PatientID, VR.LO, "PID-1");
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, photometric);
		attrs.setInt(Tag.Rows, VR.US, pixels.length);
		attrs.setInt(Tag.Columns, VR.US, pixels[0].length);
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 16);
		attrs.setInt(Tag.HighBit, VR.US, 15);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 1);
		// These tags carry the rescale intercept and slope, and below them the window centre and
		// width.
		attrs.setString(0x00281052, VR.DS, String.valueOf(intercept));
		attrs.setString(0x00281053, VR.DS, String.valueOf(slope));
		// The window is written only when both centre and width are given; any other count writes
		// none.
		if (window.length == 2) {
			attrs.setString(0x00281050, VR.DS, window[0]);
			attrs.setString(0x00281051, VR.DS, window[1]);
		}
		// Two bytes per pixel, little-endian to match the syntax written below; rows go top to
		// bottom.
		ByteBuffer data = ByteBuffer.allocate(pixels.length * pixels[0].length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int[] row : pixels) {
			for (int value : row) {
				// The cast keeps the low 16 bits, so stored values must fit in a signed short.
				data.putShort((short) value);
			}
		}
		attrs.setBytes(Tag.PixelData, VR.OW, data.array());
		// Each call gets its own file name, so one folder can hold several slices.
		File file = File.createTempFile("slice", ".dcm", dir.toFile());
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
		}
		return file;
	}

	/**
	 * Reads the file as the viewer loads each file of a series (dicomStudy.readDicomFiles, whose
	 * patient identification needs the site's identifier settings, is left out).
	 */
	static dicomImage read(File file) {
		dicomStudy study = new dicomStudy();
		dicomImage[] images = new dicomFileManager(file.getAbsolutePath(), true).getPicture(false, null, study, 0);
		assertEquals(1, images.length);
		return images[0];
	}

	/** The colour tables, as the session loads them from the settings folder (here empty: built-in GRAY). */
	static void loadCluts(Path settings) {
		ClutManager.getInstance().refresh(settings.toFile());
	}

	/** Grey level of the RGB pixel drawn at x, y. */
	static int grey(BufferedImage image, int x, int y) {
		// Only the blue byte is read; for a grey pixel the three channels are equal.
		return image.getRGB(x, y) & 0xff;
	}

	@Test
	void windowAndRotationAreAppliedToTheDrawnPixels(@TempDir Path dir) throws Exception {
		// Hounsfield values (intercept -1024): air, soft tissue and bone on the top row, water elsewhere.
		int[][] stored = new int[SIZE][SIZE];
		for (int[] row : stored) {
			// 1024 stored with intercept -1024 gives 0 HU, water.
			Arrays.fill(row, 1024);
		}
		stored[0][0] = 24; // -1000 HU
		stored[0][1] = 1064; // 40 HU
		stored[0][2] = 2024; // 1000 HU
		loadCluts(dir);
		dicomImage image = read(writeCt(dir, "MONOCHROME2", -1024, 1, stored));

		ImageSlice slice = ImageSliceFactory.getInstance().getImageSlice(null, true, true);
		// The slice is sized by hand because it is never laid out in a window.
		slice.setSize(SIZE, SIZE);
		DisplayedImage displayed = new DisplayedImage(image);
		slice.setDisplayedImage(displayed);
		// soft tissue window, centre 40 HU, width 400 HU, then a quarter turn clockwise
		displayed.getParameters().setContrasteAndLuminance(image.toContrasteAndLuminance(40, 400));
		displayed.getParameters().postProcess(PostProcessingType.ROTATE_90);

		BufferedImage drawn = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		// Drawing into a BufferedImage needs no screen.
		slice.paint(drawn.getGraphics(), false, true);

		// the top row turns into the right column, from the top
		assertEquals(0, grey(drawn, SIZE - 1, 0), "air is below the window: black");
		// Centre 40 HU with width 400 HU maps to 127.5, so a tolerance of 1 covers rounding either
		// way.
		assertEquals(127, grey(drawn, SIZE - 1, 1), 1, "the window centre is mid grey");
		assertEquals(255, grey(drawn, SIZE - 1, 2), "bone is above the window: white");
		// water (0 HU) is 40 HU under the centre of a 400 HU window: 255 * 160 / 400
		assertEquals(102, grey(drawn, 0, 0), 1);
		// The pixel below the bone is water again, so the rotation moved only the top row into
		// this column.
		assertEquals(102, grey(drawn, SIZE - 1, 3), 1);
	}

	@Test
	void jpegExportWithImprovedContrastWritesTheFile(@TempDir Path dir) throws Exception {
		int[][] stored = new int[SIZE][SIZE];
		for (int y = 0; y < SIZE; y++) {
			// Each row is 10 above the one before: -24 HU on the first row up to 46 HU on the
			// last.
			Arrays.fill(stored[y], 1000 + 10 * y);
		}
		loadCluts(dir);
		dicomImage image = read(writeCt(dir, "MONOCHROME2", -1024, 1, stored));
		Vector<couple<String, String>> params = new Vector<>();
		// improveContrast is turned on through a parameter pair, the way the export settings give
		// it.
		params.add(new couple<>("improveContrast", "yes"));
		File jpeg = dir.resolve("slice.jpg").toFile();

		image.export(jpeg, new JpegExportFormat(params), null);

		// Only a non-empty file is checked, not the pixels it holds.
		assertTrue(jpeg.length() > 0);
	}
}
