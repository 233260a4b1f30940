package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a file whose syntax is of the JPEG family (a DICOM video here) as the DICOMDIR browser
 * opens a series: when no conversion is configured the file is read in place and stays on disk.
 */
class DicomFileManagerSourceTest {

	@Test
	void readingAVideoFileKeepsTheSource(@TempDir Path dir) throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4.1");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.1");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		attrs.setString(Tag.Modality, VR.CS, "XC");
		attrs.setString(Tag.PatientID, VR.LO, "PID-1");
		// Four pixel bytes are enough, since only whether the file survives reading is checked.
		attrs.setBytes(Tag.PixelData, VR.OB, new byte[] { 1, 2, 3, 4 });
		File file = new File(dir.toFile(), "VIDEO1");
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			// The file meta information names this transfer syntax, which is what makes the reader
			// treat the file as the JPEG-family case.
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.4.102"), attrs);
		}

		// The constructor reads the file, and no conversion property is set here.
		new dicomFileManager(file, true);

		assertTrue(file.exists(), "the source file was deleted by reading it");
	}
}
