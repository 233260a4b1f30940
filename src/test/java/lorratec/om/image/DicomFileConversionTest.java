package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * Import of a JPEG-baseline file: the file read as DocumentCreator reads it, then its pixels as
 * ReadDicomAndCompress reads them from the copy that dcmdjpeg converted (dicomJPEGToConvert). The image keeps its
 * columns where they are (a white band on the left edge, black elsewhere).
 */
class DicomFileConversionTest {

	@TempDir
	Path tmp;

	/** Reaches the table of the values set by the code, so that the test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplication {
		private CodeProperties() throws java.io.IOException {
		}

		static void remove(String key) {
			codeProperties.removeProperty(key);
		}
	}

	/**
	 * This also runs after a failed test, so the conversion keys never reach later tests.
	 */
	@AfterEach
	void removeConversionKeys() {
		for (String key : new String[] { "dicomJPEGToConvert", "localToolPath", "localTempPath" }) {
			CodeProperties.remove(key);
		}
	}

	@Test
	void importedJpegBaselineImageIsNotShifted() throws Exception {
		// The test is skipped, not failed, where these tools are absent from /usr/bin.
		assumeTrue(new File("/usr/bin/img2dcm").canExecute() && new File("/usr/bin/dcmdjpeg").canExecute()
				&& new File("/usr/bin/convert").canExecute(), "dcmtk or imagemagick is missing");
		File jpeg = tmp.resolve("band.jpg").toFile();
		File dicom = tmp.resolve("band.dcm").toFile();
		for (String[] command : new String[][] {
				{ "/usr/bin/convert", "-size", "16x16", "xc:black", "-fill", "white", "-draw", "rectangle 0,0 3,15", "-colorspace", "Gray", "-quality", "100", jpeg.toString() },
				{ "/usr/bin/img2dcm", jpeg.toString(), dicom.toString() } }) {
			// Tool output goes to a file so that an unread pipe cannot block the process.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("tool.log").toFile()).start();
			// A tool that runs past 15 seconds or exits non-zero skips the test.
			assumeTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", command));
		}
		// The conversion settings are set only once the input file exists; localToolPath is the
		// folder where dcmdjpeg was found above.
		thisLorratecApplication.setProperty("dicomJPEGToConvert", "50");
		thisLorratecApplication.setProperty("localToolPath", "/usr/bin");
		thisLorratecApplication.setProperty("localTempPath", tmp.toString());

		dicomFileManager dfm = new dicomFile(dicom).getDicomFileManager(true);
		RandomAccessFile raf = dfm.getRafFromFile(dicom, true);
		try {
			dfm.positionToPictureStart(raf);
			byte[] pixels = dfm.createDicomImage(raf, !dfm.isLastDicomFileExplicit()).getPixelsByte();
			// Pixel 0 lies in the white band and pixel 8 in the black part of row 0, so a shift
			// would change this result; the 200 and 50 thresholds leave room for JPEG loss.
			assertEquals("white black", ((pixels[0] & 0xff) > 200 ? "white" : "dark") + " " + ((pixels[8] & 0xff) < 50 ? "black" : "light"));
		} finally {
			raf.close();
		}
	}
}
