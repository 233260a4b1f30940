/*
 * Writes a one-slice PET file with dcm4che, reads it back through dicomStudy.readDicomFiles, and
 * checks the SUV that SUVParameters derives from it. writePet produces the base slice. The later
 * tests reread that file, rewrite a few attributes and save it again, so every variant keeps the
 * same 75 kg weight, 370 MBq dose and 6586.2 s half-life. Each test sets the same application
 * properties before reading, because test order is not fixed. Every expected value comes from one
 * hour of decay between injection and scan.
 */
package lorratec.om.image.suv.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;

/**
 * SUV of a PET slice: the slice is read as the viewer reads the files of a series, its SUV
 * parameters built as the MPR builds them (suvPermission on), then changed as the SUV parameters
 * dialog changes them.
 */
class SUVComputerFactoryTest {

	/** A PET slice in Bq/ml, 75 kg, 370 MBq of F-18 injected at 9:00, scanned at 10:00. */
	static File writePet(Path dir) throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.128");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.1");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		attrs.setString(Tag.Modality, VR.CS, "PT");
		// Series and acquisition times are both 10:00 here. The second test moves only the series
		// time to tell which of the two the scan time is taken from.
		attrs.setString(0x00080021, VR.DA, "20261201");
		attrs.setString(0x00080031, VR.TM, "100000");
		attrs.setString(0x00080022, VR.DA, "20261201");
		attrs.setString(0x00080032, VR.TM, "100000");
		attrs.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		attrs.setString(Tag.PatientID, VR.LO, "PID-1");
		attrs.setString(0x00101030, VR.DS, "75");
		attrs.setString(0x00280051, VR.CS, "DECY", "ATTN");
		attrs.setString(0x00541001, VR.CS, "BQML");
		attrs.setString(0x00541102, VR.CS, "START");
		Attributes radiopharmaceutical = new Attributes();
		// The injection time sits one hour before the acquisition time, which gives the 3600 s of
		// decay the tests expect.
		radiopharmaceutical.setString(0x00181072, VR.TM, "090000");
		radiopharmaceutical.setString(0x00181074, VR.DS, "370000000");
		radiopharmaceutical.setString(0x00181075, VR.DS, "6586.2");
		// The radiopharmaceutical values go in a one-item sequence; the second argument of
		// newSequence is only the initial capacity.
		attrs.newSequence(0x00540016, 1).add(radiopharmaceutical);
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setInt(Tag.Rows, VR.US, 2);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 16);
		attrs.setInt(Tag.HighBit, VR.US, 15);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
		// Rows and Columns of 2 with 16 bits allocated make four pixels, which the 8 bytes of
		// pixel data fill exactly.
		attrs.setBytes(Tag.PixelData, VR.OW, new byte[] { 0x40, 0x1f, 0, 0, 0, 0, 0, 0 });
		File file = new File(dir.toFile(), "pet.dcm");
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			// The file meta information is built from the dataset itself with the given transfer
			// syntax UID and is written ahead of the dataset.
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
		}
		return file;
	}

	@Test
	void suvOfAPetSliceAndItsEditedWeight(@TempDir Path dir) throws Exception {
		// The issuer list holds entries separated by semicolons, each with three comma-separated
		// fields. The local and global OID properties each match the third field of one entry, and
		// all of this is set before the study is read.
		thisLorratecApplication.setProperty("suvPermission", "true");
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		dicomStudy study = new dicomStudy();
		// The SUV is computed from the study only after readDicomFiles has returned true.
		assertTrue(study.readDicomFiles(new String[] { writePet(dir).getAbsolutePath() }, false, null, false));

		SUVParameters suv = new SUVParameters(study);
		// This stops the test before toSUV if the parameters could not be set up from the slice.
		assertTrue(suv.isCorrectlyInitialized());
		// With units BQML in the slice, the factory picked SUVComputerBQML; the cast below relies
		// on this assertion.
		assertTrue(suv.getSUVComputer() instanceof SUVComputerBQML);
		// one hour of decay: 370 MBq * 2^(-3600 / 6586.2) = 253.3 MBq; SUV = 8000 Bq/ml * 75000 g / 253.3 MBq
		assertEquals(2.369f, suv.toSUV(8000), 0.001f);

		// the SUV parameters dialog: patient's weight 150 kg, then the factor computed again
		SUVComputerBQML computer = (SUVComputerBQML) suv.getSUVComputer();
		// SUV is proportional to weight, so going from 75 to 150 kg doubles it: 2.3687 * 2 =
		// 4.7374, within the 0.001 tolerance of 4.737.
		computer.setPatientWeight(150);
		// toSUV is read again only after computeScaleFactor, so the assertion sees the factor for
		// the new weight.
		computer.computeScaleFactor();
		assertEquals(4.737f, suv.toSUV(8000), 0.001f);
	}

	@Test
	void suvOfAPetSliceWhoseSeriesTimeIsAfterItsAcquisitionTime(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("suvPermission", "true");
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		// series time 10:30, acquisition 10:00: the scan time is the earliest acquisition of the series
		File file = writePet(dir);
		// The file is reread rather than rebuilt, so every other attribute stays as writePet wrote
		// it.
		Attributes attrs;
		try (DicomInputStream dis = new DicomInputStream(file)) {
			attrs = dis.readDataset();
		}
		// Only the series time changes. If the scan time were taken from it, decay would last 5400
		// s: 370 * 2^(-5400 / 6586.2) is about 209.6 MBq, which gives an SUV near 2.86 instead of
		// 2.369.
		attrs.setString(0x00080031, VR.TM, "103000");
		// Writing back to the same path replaces the base slice, so the study reads only the
		// modified one.
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
		}
		dicomStudy study = new dicomStudy();
		assertTrue(study.readDicomFiles(new String[] { file.getAbsolutePath() }, false, null, false));

		SUVParameters suv = new SUVParameters(study);
		assertTrue(suv.isCorrectlyInitialized());
		// injection at 9:00, scan at 10:00: one hour of decay, as in the test above
		assertEquals(2.369f, suv.toSUV(8000), 0.001f);
	}

	/** The PET slice of {@link #writePet} in counts (Siemens/CTI), injected and acquired at the given times. */
	static File writeCtiPet(Path dir, String name, String injectionTime, String acquisitionTime) throws Exception {
		// Starts from the BQML slice and saves the variant under its own name, so several variants
		// can sit in one temporary directory next to pet.dcm.
		File file = writePet(dir);
		Attributes attrs;
		try (DicomInputStream dis = new DicomInputStream(file)) {
			attrs = dis.readDataset();
		}
		attrs.setString(Tag.Manufacturer, VR.LO, "Siemens/CTI");
		// The units become counts and the manufacturer is set, which makes a count-based slice;
		// the test below checks that the factory picks SUVComputerCTI for it.
		attrs.setString(0x00541001, VR.CS, "CNTS");
		attrs.setString(0x00541322, VR.DS, "1");
		// Series and acquisition time both get the acquisition time, so it does not matter which
		// of them the scan time comes from.
		attrs.setString(0x00080031, VR.TM, acquisitionTime);
		attrs.setString(0x00080032, VR.TM, acquisitionTime);
		// The injection time lives in the first item of the radiopharmaceutical sequence, which
		// writePet created with exactly one item.
		attrs.getSequence(0x00540016).get(0).setString(0x00181072, VR.TM, injectionTime);
		File cti = new File(dir.toFile(), name);
		try (DicomOutputStream dos = new DicomOutputStream(cti)) {
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
		}
		return cti;
	}

	@Test
	void suvOfACtiPetSliceInjectedBeforeMidnightAndAcquiredAfter(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("suvPermission", "true");
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		dicomStudy sameDay = new dicomStudy();
		// Same-day case: 9:00 to 10:00 is 3600 s.
		assertTrue(sameDay.readDicomFiles(new String[] { writeCtiPet(dir, "day.dcm", "090000", "100000").getAbsolutePath() }, false, null, false));
		dicomStudy overMidnight = new dicomStudy();
		// Over midnight, 23:30 to 00:30 is 3600 s only if the scan is taken as the next day;
		// subtracting the clock times alone would give -82800 s.
		assertTrue(overMidnight.readDicomFiles(new String[] { writeCtiPet(dir, "night.dcm", "233000", "003000").getAbsolutePath() }, false, null, false));

		SUVParameters day = new SUVParameters(sameDay);
		SUVParameters night = new SUVParameters(overMidnight);
		// Both slices must go through SUVComputerCTI, so that the comparison tests the midnight
		// handling of one computer.
		assertTrue(day.getSUVComputer() instanceof SUVComputerCTI);
		assertTrue(night.getSUVComputer() instanceof SUVComputerCTI);
		// one hour of decay in both: the same SUV
		assertEquals(day.toSUV(8000), night.toSUV(8000), 0.001f);
	}
}
