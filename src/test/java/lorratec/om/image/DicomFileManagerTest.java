package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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
		assumeTrue(new File("/usr/bin/img2dcm").canExecute() && new File("/usr/bin/convert").canExecute(), "dcmtk or imagemagick is missing");
		File jpeg = tmp.resolve("grey.jpg").toFile();
		File dicom = tmp.resolve("grey.dcm").toFile();
		for (String[] command : new String[][] { { "/usr/bin/convert", "-size", "16x16", "gradient:black-white", "-colorspace", "Gray", jpeg.toString() },
				{ "/usr/bin/img2dcm", jpeg.toString(), dicom.toString() } }) {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("tool.log").toFile()).start();
			assumeTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", command));
		}

		RandomAccessFile raf = new dicomFileManager(dicom.getPath()).getRafFromFile(dicom, true);
		assertNotNull(raf);
		raf.close();
		assertTrue(dicom.exists());
	}
}
