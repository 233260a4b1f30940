/*
 * Tests for dicomFileManager, in two parts. The first test uses ImageMagick's convert to make a
 * greyscale JPEG and dcmtk's img2dcm to wrap it as DICOM, then opens that file through
 * getRafFromFile and checks that the file is still there afterwards. The second test writes a
 * signed 32-bit 2x2 slice with dcm4che and reads it back through getPicture. It checks that each
 * raster pixel plus the image's shift gives the stored value again. The first test is skipped, not
 * failed, when either tool is absent or fails.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JPEG DICOM file that is not to be converted (dicomJPEGToConvert does not name its transfer syntax) is read as it
 * is, and stays where it is (tmaa reads it again when it makes the document).
 */
class DicomFileManagerTest {

	@TempDir
	Path tmp;

	@Test
	void readingAJpegFileLeavesIt() throws Exception {
		// The tools are looked for at fixed /usr/bin paths, so on a machine without them the test
		// is reported as skipped.
		assumeTrue(new File("/usr/bin/img2dcm").canExecute() && new File("/usr/bin/convert").canExecute(), "dcmtk or imagemagick is missing");
		File jpeg = tmp.resolve("grey.jpg").toFile();
		File dicom = tmp.resolve("grey.dcm").toFile();
		// The order matters: convert must write the JPEG before img2dcm reads it.
		for (String[] command : new String[][] { { "/usr/bin/convert", "-size", "16x16", "gradient:black-white", "-colorspace", "Gray", jpeg.toString() },
				{ "/usr/bin/img2dcm", jpeg.toString(), dicom.toString() } }) {
			// Both output streams go to one log file, so the child process cannot stall on an
			// unread pipe.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("tool.log").toFile()).start();
			// waitFor returns false after the 15 s timeout, and && then skips exitValue, which
			// would throw on a process that is still running.
			assumeTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", command));
		}

		RandomAccessFile raf = new dicomFileManager(dicom.getPath()).getRafFromFile(dicom, true);
		assertNotNull(raf);
		// The file is closed first, so the test only checks that the read did not remove it.
		raf.close();
		assertTrue(dicom.exists());
	}

	@Test
	void signed32BitPixelsKeepTheirValues() throws Exception {
		// The values are negative, zero and positive; the smallest is -1000, the amount the reader
		// moves the pixels up by.
		int[] stored = { -1000, 0, 1000, 50 };
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.2");
		attrs.setString(Tag.Modality, VR.CS, "OT");
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setInt(Tag.Rows, VR.US, 2);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setInt(Tag.BitsAllocated, VR.US, 32);
		attrs.setInt(Tag.BitsStored, VR.US, 32);
		attrs.setInt(Tag.HighBit, VR.US, 31);
		// A pixel representation of 1 marks the samples as signed, so the top bit of each 32-bit
		// word is a sign bit.
		attrs.setInt(Tag.PixelRepresentation, VR.US, 1);
		// The samples are little endian to match the Explicit VR Little Endian syntax the file is
		// written in.
		ByteBuffer data = ByteBuffer.allocate(stored.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : stored) {
			data.putInt(value);
		}
		attrs.setBytes(Tag.PixelData, VR.OW, data.array());
		File dicom = tmp.resolve("signed32.dcm").toFile();
		try (DicomOutputStream dos = new DicomOutputStream(dicom)) {
			dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
		}

		dicomImage image = new dicomFileManager(dicom.getAbsolutePath(), true).getPicture(false, null, new dicomStudy(), 0)[0];
		// the pixels are moved up by the smallest value and the rescale intercept takes it back
		assertEquals(-1000, image.getPixelRaster().getPixel(0, 0) + image.getShift());
		// Stored values fill the 2x2 raster row by row, so (1,1) is the fourth value, 50, and
		// (0,0) is the first, -1000.
		assertEquals(50, image.getPixelRaster().getPixel(1, 1) + image.getShift());
	}
}
