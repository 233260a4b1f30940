package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The header check of DicomHeaderComparison: a DICOM file's header read, encoded, decoded and written again gives the
 * same dump as the original (dcmtk's dcmdump); a file that is not DICOM is refused.
 */
class DicomHeaderComparisonTest {

	@Test
	void headerSurvivesTheRoundTripAndTextIsRefused(@TempDir Path dir) throws Exception {
		File dicom = dir.resolve("study.dcm").toFile();
		dicomHeader dh = new dicomHeader();
		dh.addTextTLV(0x100010, "DOE^JOHN");
		dh.addTextTLV(0x100020, "PAT1");
		dh.addTextTLV(0x80050, "ACC1");
		try (FileOutputStream out = new FileOutputStream(dicom)) {
			dh.writeToDicomFile(out, 1, 0, true);
		}
		File text = Files.writeString(dir.resolve("notes.txt"), "not a DICOM file").toFile();

		// Each call gets its own working folder so the second run cannot see files left by the
		// first.
		assertTrue(DicomHeaderComparison.testLoadSaveDicomHeader(dicom, dir.resolve("a").toFile(), "/usr/bin/dcmdump", false));
		assertFalse(DicomHeaderComparison.testLoadSaveDicomHeader(text, dir.resolve("b").toFile(), "/usr/bin/dcmdump", false));
	}
}
