/*
 * Tests dicomTLV encoding. One test writes a header in explicit VR with a UC element among UID and
 * text elements, reads it back through dicomFile, and compares the strings. The other checks that
 * a negative value stored in an SL element is still negative when read back.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Elements as the header writes them to a file and reads them back.
 */
class DicomTLVTest {

	@Test
	void ucElementWrittenInExplicitVrIsReadBack(@TempDir Path dir) throws Exception {
		dicomHeader header = new dicomHeader();
		header.addUidTLV(0x00020010, "1.2.840.10008.1.2.1");
		header.addUidTLV(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
		header.addUidTLV(0x00080018, "1.2.3.4.5.6.3");
		header.addTextTLV(0x00080119, "LONG-CODE-VALUE-1"); // (0008,0119) UC
		header.addTextTLV(0x00100010, "DOE^JOHN");
		File file = dir.resolve("uc.dcm").toFile();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// VALUE_EXPLICIT writes each element's VR into the file, so the UC element's longer
			// length field is exercised.
			header.writeToDicomFile(fos, dicomTLV.VALUE_EXPLICIT, 0, true);
		}

		dicomHeader read = new dicomFile(file).getDicomFileManager(true).getDicomHeader();
		assertEquals("LONG-CODE-VALUE-1", read.getTLVString(0x00080119));
		assertEquals("DOE^JOHN", read.getTLVString(0x00100010));
	}

	@Test
	void negativeSignedLongKeepsItsSign() {
		dicomTLV t = new dicomTLV();
		t.createFromInt(0x0018, 0x6020, -40); // (0018,6020) SL reference pixel x0

		// The element must be read back as -40, not as the unsigned 32-bit value with the same
		// bits.
		assertEquals(-40L, ((Number) t.getValueFromVR()).longValue());
	}
}
