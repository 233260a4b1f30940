/*
 * Writes DICOM files with dcm4che, or plain text, into a temporary folder and runs
 * AcquisitionDirectoryReader.processFiles with a handler that records handed studies and removed
 * files. Each test checks what the reader reports and what is left on disk, over one or two passes
 * on the same reader. The patient id issuers are configured once for the class before any reading.
 * The last test checks how getSeriesIUIDFromEndFile parses end-file names.
 */
package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.image.dicomFile;
import lorratec.util.DefaultProgressModel;

/**
 * The auto-archiver reads what is dropped in its acquisition directory: each DICOM file becomes a
 * study handed to the study handler, a file that is not DICOM is set aside.
 */
class AcquisitionDirectoryReaderTest {

	/** The patient id issuers that every site configures (the ids of an incoming file take the local one). */
	@BeforeAll
	static void configureIssuers() {
		// Entries are separated by ';', each with three comma-separated fields ending in an OID;
		// the local, global and temporary OIDs below each match one entry.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		// The singleton is reloaded after the properties are set, so it sees them.
		IssuerManager.getInstance().reloadIssuerMap();
	}

	/**
	 * JUnit creates a new test instance per method by default, so both lists start empty in each
	 * test.
	 */
	private final List<MedicalFile> handled = new ArrayList<>();

	private final List<File> removed = new ArrayList<>();

	/**
	 * Records each callback in the lists, so the tests can assert on what the reader reported.
	 */
	private final AcquisitionDirectoryReader.IMedicalStudyHandler handler = new AcquisitionDirectoryReader.IMedicalStudyHandler() {
		@Override
		public void handleStudy(MedicalFile medicalFile) {
			handled.add(medicalFile);
		}

		@Override
		public void removeFile(File file) {
			removed.add(file);
		}
	};

	/** A 2 x 2 CT image of 16 bit pixels, written as a Part 10 file. */
	private static void writeCtImage(File file, String patientName, String studyUid, String seriesUid, String sopUid) throws Exception {
		// Stores 12 bits in 16, with HighBit 11 = BitsStored - 1, unsigned. The 8 pixel bytes are
		// 2 × 2 pixels of 2 bytes little endian, with values 1, 2, 3 and 4.
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, sopUid);
		attrs.setString(Tag.Modality, VR.CS, "CT");
		attrs.setString(Tag.PatientName, VR.PN, patientName);
		attrs.setString(Tag.PatientID, VR.LO, "PID-42");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setInt(Tag.Rows, VR.US, 2);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 12);
		attrs.setInt(Tag.HighBit, VR.US, 11);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
		attrs.setBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			// The file meta information declares Explicit VR Little Endian, the encoding the data
			// set is written in.
			dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
		}
	}

	@Test
	void dicomFilesBecomeStudiesWithTheirPatientStudyAndSeries(@TempDir Path dir) throws Exception {
		writeCtImage(dir.resolve("IM0001").toFile(), "DOE^JOHN", "1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");

		AcquisitionDirectoryReader reader = new AcquisitionDirectoryReader(dir.toString());
		// The flag is true on the first pass and false on the repeat passes below.
		reader.processFiles(new DefaultProgressModel(), handler, true);

		assertEquals(1, handled.size());
		dicomFile study = (dicomFile) handled.get(0);
		assertEquals("DOE^JOHN", study.getPatientName());
		assertEquals("PID-42", study.getPatientId());
		assertEquals("CT", study.getModality());
		assertEquals("1.2.3.4", study.getStudyInstanceUID());
		assertEquals("1.2.3.4.5", study.getSeriesInstanceUID());
		// The reader maps the file back to the very study it handed over.
		assertEquals(study, reader.getCorrespondingExamFile(dir.resolve("IM0001").toFile()));
	}

	@Test
	void aFileThatIsNotDicomIsSetAsideAsError(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("scan0001.bin"), "this is not a DICOM file, only some text long enough to be read");

		AcquisitionDirectoryReader reader = new AcquisitionDirectoryReader(dir.toString());
		reader.processFiles(new DefaultProgressModel(), handler, true);

		assertTrue(handled.isEmpty());
		// The text file must end up renamed with ".err" and never handed as a study.
		assertFalse(Files.exists(dir.resolve("scan0001.bin")));
		assertTrue(Files.exists(dir.resolve("scan0001.bin.err")));
	}

	@Test
	void filesAlreadyTakenOrWithACommonNonDicomExtensionAreLeftAlone(@TempDir Path dir) throws Exception {
		writeCtImage(dir.resolve("IM0001").toFile(), "DOE^JOHN", "1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");
		Files.writeString(dir.resolve("notes.txt"), "a note left beside the images");

		AcquisitionDirectoryReader reader = new AcquisitionDirectoryReader(dir.toString());
		reader.processFiles(new DefaultProgressModel(), handler, true);
		// The second pass must not hand the already-taken image again, and the .txt file stays
		// untouched across both passes.
		reader.processFiles(new DefaultProgressModel(), handler, false);

		assertEquals(1, handled.size());
		assertTrue(Files.exists(dir.resolve("notes.txt")));
		assertFalse(Files.exists(dir.resolve("notes.txt.err")));
	}

	@Test
	void aFileDeletedFromTheDirectoryIsReportedRemoved(@TempDir Path dir) throws Exception {
		writeCtImage(dir.resolve("IM0001").toFile(), "DOE^JOHN", "1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");

		AcquisitionDirectoryReader reader = new AcquisitionDirectoryReader(dir.toString());
		reader.processFiles(new DefaultProgressModel(), handler, true);
		// Deleted between passes, so only the second pass can notice it; it reports the same File
		// path through removeFile.
		Files.delete(dir.resolve("IM0001"));
		reader.processFiles(new DefaultProgressModel(), handler, false);

		assertEquals(List.of(dir.resolve("IM0001").toFile()), removed);
	}

	@Test
	void endFileNamesGiveTheSeriesTheyClose() {
		// The series UID is the text between "TM-" and ".tmEnd". Empty text there, or a missing
		// "TM-" prefix, gives null.
		assertEquals("1.2.3.4.5", AcquisitionDirectoryReader.getSeriesIUIDFromEndFile("TM-1.2.3.4.5.tmEnd"));
		assertNull(AcquisitionDirectoryReader.getSeriesIUIDFromEndFile("TM-.tmEnd"));
		assertNull(AcquisitionDirectoryReader.getSeriesIUIDFromEndFile("1.2.3.4.5.tmEnd"));
	}
}
