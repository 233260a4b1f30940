/*
 * sourceSeries writes a minimal explicit VR little endian CT file with a 4-row by 2-column, 16-bit
 * image. It reads the header back through dicomFileManager and wraps it in a one-slice dicomStudy.
 * The first test hands that study to the SEG builder from DicomBuilderManager and sends the result
 * through the on-disk propagation channel. It then reopens the written file to check that patient
 * and study identity carry over while modality, SOP class and series UID are the segmentation's
 * own. The second test checks which slices getSliceImpactedBySegmentation returns for whole,
 * ranged and invalid requests.
 */
package com.lorratec.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.dicom.builders.DicomBuilder;
import com.lorratec.dicom.builders.DicomType;
import com.lorratec.dicom.propagation.PropagationChannelManager;
import com.lorratec.dicom.propagation.PropagationChannelType;
import com.lorratec.dicom.propation.destination.DestinationOnDisk;

import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

/**
 * A segmentation drawn on a series is stored as a DICOM SEG object built from the header of the
 * series' first image, then propagated; here on disk.
 */
class DicomSegPropagationTest {

	/** The CT image the segmentation is drawn on: every value the builder copies is present. */
	private static dicomStudy sourceSeries(File file) throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
		attrs.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY");
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6");
		attrs.setString(Tag.ContentDate, VR.DA, "20240102");
		attrs.setString(Tag.ContentTime, VR.TM, "101500");
		attrs.setString(Tag.AccessionNumber, VR.SH, "ACC7");
		attrs.setString(Tag.Modality, VR.CS, "CT");
		attrs.setString(Tag.Manufacturer, VR.LO, "ACME");
		attrs.setString(Tag.ReferringPhysicianName, VR.PN, "WHO^DR");
		attrs.setString(Tag.ManufacturerModelName, VR.LO, "SCAN 1");
		attrs.setString(Tag.PatientName, VR.PN, "DOE^JANE");
		attrs.setString(Tag.PatientID, VR.LO, "PID-7");
		attrs.setString(Tag.PatientBirthDate, VR.DA, "19700101");
		attrs.setString(Tag.PatientSex, VR.CS, "F");
		attrs.setString(Tag.DeviceSerialNumber, VR.LO, "SN1");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		attrs.setString(Tag.StudyID, VR.SH, "S1");
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setInt(Tag.Rows, VR.US, 4);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 12);
		// HighBit sits at BitsStored minus one (11 = 12 - 1), so the stored bits start at bit zero
		// of each 16-bit sample.
		attrs.setInt(Tag.HighBit, VR.US, 11);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
		// 4 rows × 2 columns × 2 bytes per 16-bit sample = 16 bytes, matching the declared
		// geometry.
		attrs.setBytes(Tag.PixelData, VR.OW, new byte[16]);
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			// createFileMetaInformation adds the file meta group with the transfer syntax, which
			// lets dicomFileManager open the file as DICOM.
			dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
		}
		// 2, 4 and 16 match the Columns, Rows and BitsAllocated written above.
		dicomImage image = new dicomImage(2, 4, 16);
		// The header is read back from the file rather than taken from attrs, so the builder works
		// from what a loaded series would carry.
		image.setDicomHeader(new dicomFileManager(file, false).getDicomHeader());
		dicomStudy study = new dicomStudy();
		study.addThisSliceToStudy(image);
		return study;
	}

	@Test
	void segmentationIsWrittenOnDiskAsANewSeriesOfTheSameStudy(@TempDir Path dir) throws Exception {
		DicomBuilder builder = DicomBuilderManager.getInstance().getBuilderForSpecificDicom(DicomType.DICOM_SEG);
		builder.setDicomStudy(sourceSeries(dir.resolve("ct.dcm").toFile()));
		// The builder is built from the study before it is sent; send receives the built builder.
		builder.buildDicom();
		// Only a target path; the on-disk channel writes the file there.
		File seg = dir.resolve("seg.dcm").toFile();

		// The third argument is passed as null, and the assertion requires send to report success.
		assertTrue(PropagationChannelManager.getInstance().getPropagationChannel(PropagationChannelType.PROPAGATION_ON_DISK)
				.send(builder, new DestinationOnDisk(seg), null));

		dicomFileManager written = new dicomFileManager(seg, false);
		assertTrue(written.isValid());
		dicomHeader header = written.getDicomHeader();
		assertEquals("DOE^JANE", header.getTLVString(Tag.PatientName).trim());
		assertEquals("PID-7", header.getTLVString(Tag.PatientID).trim());
		assertEquals("1.2.3.4", header.getTLVString(Tag.StudyInstanceUID).trim());
		assertEquals("SEG", header.getTLVString(Tag.Modality).trim());
		assertEquals("1.2.840.10008.5.1.4.1.1.66.4", header.getTLVString(Tag.SOPClassUID).trim());
		// The instance UID in the dataset and the one in the file meta must agree. They are
		// compared untrimmed, so their padding must agree too.
		assertEquals(header.getTLVString(Tag.SOPInstanceUID), header.getTLVString(Tag.MediaStorageSOPInstanceUID));
		// A new series of the same study: the series UID must differ from the source's, while the
		// study UID checked above is kept.
		assertNotEquals("1.2.3.4.5", header.getTLVString(Tag.SeriesInstanceUID).trim());
		// Rows 4 and Columns 2 carry over from the source without being swapped.
		assertEquals(4, header.getTLV(Tag.Rows).getInt());
		assertEquals(2, header.getTLV(Tag.Columns).getInt());
	}

	@Test
	void slicesImpactedBySegmentationAreAllOrAHalfOpenRange(@TempDir Path dir) throws Exception {
		dicomStudy series = sourceSeries(dir.resolve("ct.dcm").toFile());
		// The series now has three slices at indexes 0, 1 and 2; only the first has a header.
		series.addThisSliceToStudy(new dicomImage(2, 4, 16));
		series.addThisSliceToStudy(new dicomImage(2, 4, 16));

		// -1, -1 asks for every slice: all 3.
		assertEquals(3, DicomBuilder.getSliceImpactedBySegmentation(-1, -1, series).size());
		// (1, 3) gives slices 1 and 2, so the end index is excluded.
		List<dicomImage> range = DicomBuilder.getSliceImpactedBySegmentation(1, 3, series);
		assertEquals(List.of(series.getDicomImage(1), series.getDicomImage(2)), range);
		// A range whose start equals its end gives null, not an empty list.
		assertNull(DicomBuilder.getSliceImpactedBySegmentation(2, 2, series));
		// End 4 lies past the three slices, where 3 would be the largest accepted end, so null is
		// returned.
		assertNull(DicomBuilder.getSliceImpactedBySegmentation(1, 4, series));
		// A null series gives null even for the whole-series request.
		assertNull(DicomBuilder.getSliceImpactedBySegmentation(-1, -1, null));
	}
}
