/*
 * Writes a three-frame RTDOSE file to a temporary folder with dcm4che, then reads it with
 * dicomStudy.readDicomFiles. The test checks that the file splits into one dicomImage per frame,
 * that each header is marked as coming from a multi-frame file with its own index, and that each
 * image's z position is its frame offset. It then looks up the image closest to z = 8 and checks
 * that it is frame 2, carrying that frame's pixel data.
 */
package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * The dose grid of a DVH: an RTDOSE of three frames 4 mm apart is read as the dose layer
 * reads it, one image per frame, each frame knowing its index in the grid, and the frame at a slice
 * position is found as the dose plane is mapped onto the images of a series.
 */
class MultiFrameDicomHeaderBuilderTest {

	/**
	 * Builds the smallest dose dataset the test needs: one sample per pixel, 2 by 2 pixels, 16-bit
	 * unsigned samples and three frames. It returns the written file so the reader sees it exactly
	 * as it would see a file on disk.
	 */
	static File writeDoseGrid(Path dir) throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.481.2");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.9.1");
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.9");
		attrs.setString(Tag.Modality, VR.CS, "RTDOSE");
		attrs.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		attrs.setString(Tag.PatientID, VR.LO, "PID-1");
		// The grid sits at z = 0, so each frame's z equals its offset.
		attrs.setString(0x00200032, VR.DS, "-4", "-4", "0");
		attrs.setString(0x00200037, VR.DS, "1", "0", "0", "0", "1", "0");
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setString(0x00280008, VR.IS, "3");
		// The AT value names the tag filled just below with 0, 4 and 8, so frame i lies at z = 4i,
		// as the loop asserts.
		attrs.setInt(0x00280009, VR.AT, 0x3004000C);
		attrs.setInt(Tag.Rows, VR.US, 2);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setString(0x00280030, VR.DS, "4", "4");
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 16);
		attrs.setInt(Tag.HighBit, VR.US, 15);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
		attrs.setString(0x30040002, VR.CS, "GY");
		attrs.setString(0x30040004, VR.CS, "PHYSICAL");
		attrs.setString(0x3004000A, VR.CS, "PLAN");
		attrs.setString(0x3004000C, VR.DS, "0", "4", "8");
		attrs.setString(0x3004000E, VR.DS, "0.001");
		// 3 frames × 2 rows × 2 columns × 2 bytes gives 24 bytes, so each frame holds 8 bytes.
		byte[] pixels = new byte[3 * 2 * 2 * 2];
		for (int frame = 0; frame < 3; frame++) {
			// Only the first byte of each frame is set, to frame + 1. That makes frame 2 the only
			// frame with a maximum of 3, which the last assertion relies on.
			pixels[frame * 8] = (byte) (frame + 1);
		}
		attrs.setBytes(Tag.PixelData, VR.OW, pixels);
		File file = new File(dir.toFile(), "dose.dcm");
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
		}
		return file;
	}

	@Test
	void framesOfADoseGridKeepTheirIndex(@TempDir Path dir) throws Exception {
		// These are process-wide application properties, so they stay set for later tests run in
		// the same JVM.
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		dicomStudy dose = new dicomStudy();
		assertTrue(dose.readDicomFiles(new String[] { writeDoseGrid(dir).getAbsolutePath() }, false, null, false));

		// One file with three frames yields three images.
		assertEquals(3, dose.data.size());
		Set<Integer> frames = new HashSet<>();
		for (dicomImage image : dose.data) {
			dicomHeader header = image.getDicomHeader();
			assertTrue(header.isMultiFrameOrigin());
			frames.add(header.getIndexInMultiFrame());
			// the frame's position is the grid's position plus the frame's offset
			assertEquals(4f * header.getIndexInMultiFrame(), image.getImagePositionZ());
		}
		// A set is used so the check does not depend on the order in which the images are stored.
		assertEquals(Set.of(0, 1, 2), frames);
		// A z of 8 matches the offset of frame 2 exactly.
		dicomImage[] atSlice = dose.getImagesClosestTo(8f);
		assertNotNull(atSlice);
		assertEquals(1, atSlice.length);
		assertEquals(2, atSlice[0].getDicomHeader().getIndexInMultiFrame());
		assertEquals(3, atSlice[0].getMax());
	}
}
