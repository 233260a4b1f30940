package telvetro.om.image.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import telvetro.vtk.VtkProcessingServerRemoteInterface;
import telvetro.vtk.rmi.vtkProcessingServerRemoteStub;

/**
 * The volume of the MPR of a short series (a PET of 5 slices): every decompressed slice is
 * imported into VTK, on Debian's VTK 9 and the vtkLorratec stand-in (target/native), as in
 * VtkLibrariesLoaderTest.
 */
class VoxelDataSourceTest {

	static final int SLICES = 5;

	private static File debianVtkFolder() throws IOException {
		try (Stream<Path> folders = Files.list(Path.of("/usr/lib"))) {
			return folders.map(p -> p.resolve("java")).filter(Files::isDirectory).flatMap(p -> {
				try {
					return Files.list(p);
				} catch (IOException e) {
					return Stream.empty();
				}
			}).filter(p -> p.getFileName().toString().startsWith("vtk-Linux-")).map(Path::toFile).findFirst().orElse(null);
		}
	}

	static String writeSlice(Path dir, int k, String... patientOrientation) throws Exception {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.128");
		attrs.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6." + (k + 1));
		attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4");
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4.5");
		attrs.setString(Tag.Modality, VR.CS, "PT");
		attrs.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY", "AXIAL");
		attrs.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		attrs.setString(Tag.PatientID, VR.LO, "PID-1");
		attrs.setString(0x00200013, VR.IS, String.valueOf(k + 1));
		attrs.setString(0x00200032, VR.DS, "0", "0", String.valueOf(4 * k));
		if (patientOrientation.length == 0) {
			attrs.setString(0x00200037, VR.DS, "1", "0", "0", "0", "1", "0");
		} else {
			attrs.setString(0x00200020, VR.CS, patientOrientation);
		}
		attrs.setString(0x00180050, VR.DS, "4");
		attrs.setString(0x00280030, VR.DS, "4", "4");
		attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
		attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		attrs.setInt(Tag.Rows, VR.US, 2);
		attrs.setInt(Tag.Columns, VR.US, 2);
		attrs.setInt(Tag.BitsAllocated, VR.US, 16);
		attrs.setInt(Tag.BitsStored, VR.US, 16);
		attrs.setInt(Tag.HighBit, VR.US, 15);
		attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
		attrs.setBytes(Tag.PixelData, VR.OW, new byte[] { (byte) (k + 1), 0, 0, 0, 0, 0, 0, 0 });
		File file = new File(dir.toFile(), "slice" + k + ".dcm");
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
		}
		return file.getAbsolutePath();
	}

	/**
	 * The slices of a short series read as a study, with VTK set up as the MPR window needs it.
	 */
	static dicomStudy readSeries(Path dir, String... patientOrientation) throws Exception {
		File debian = debianVtkFolder();
		File lorratec = new File("target/native/libvtkLorratec.so").getAbsoluteFile();
		assumeTrue(debian != null && lorratec.exists(), "libvtk9-java or target/native/libvtkLorratec.so missing");
		Path vtk = Files.createDirectory(dir.resolve("vtk"));
		for (File wrapper : debian.listFiles()) {
			Files.createSymbolicLink(vtk.resolve(wrapper.getName()), wrapper.toPath());
		}
		Files.createSymbolicLink(vtk.resolve(lorratec.getName()), lorratec.toPath());
		thisLorratecApplication.setProperty("localVtkLibrary", vtk.toString());
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		String[] files = new String[SLICES];
		for (int k = 0; k < SLICES; k++) {
			files[k] = writeSlice(dir, k, patientOrientation);
		}
		dicomStudy study = new dicomStudy();
		assertTrue(study.readDicomFiles(files, false, null, true));
		return study;
	}

	@Test
	void everySliceOfAShortSeriesIsImported(@TempDir Path dir) throws Exception {
		dicomStudy study = readSeries(dir);

		// as the MPR window makes it: one pixel size manager per volume
		VoxelDataSource volume = new VoxelDataSource(study, null);
		volume.setPixelSizeManager(new MprPixelSizeManager());
		boolean imported = false;
		for (dicomImage image : study.data) {
			assertFalse(imported, "the volume is built only once all slices are decompressed");
			image.setDim();
			imported = volume.onImageDecompressed(image, false, null);
		}
		assertTrue(imported);
		assertTrue(volume.getImagesNotYetImported().isEmpty());
		assertTrue(volume.areAllImagesTransfered());
	}

	/**
	 * Opened from the browser, the volume is made when the first slice is decompressed and
	 * the others are still blank pictures without header: every slice stays in the volume.
	 */
	@Test
	void slicesNotYetDecompressedStayInTheVolume(@TempDir Path dir) throws Exception {
		dicomStudy study = readSeries(dir);
		for (int k = 1; k < SLICES; k++) {
			dicomImage blank = dicomImage.createPseudoDicomImage(k);
			blank.setDicomStudy(study);
			study.data.set(k, blank);
		}
		assertEquals(SLICES, new VoxelDataSource(study, null).getDisplayedImagesCount());
	}

	/**
	 * A slice of the MPR drawn twice: the second image takes its header from a displayed
	 * slice of the series, whose own header keeps its instance number.
	 */
	@Test
	void secondMprImageKeepsTheDisplayedSliceHeader(@TempDir Path dir) throws Exception {
		dicomStudy study = readSeries(dir);
		VoxelDataSource volume = new VoxelDataSource(study, null);
		volume.setPixelSizeManager(new MprPixelSizeManager());
		for (dicomImage image : study.data) {
			image.setDim();
			volume.onImageDecompressed(image, false, null);
		}
		MprImageWindowSliceFilter filter = new MprImageWindowSliceFilter(
				new MprImageWindowSliceParam(MprImageWindowSliceParam.buildAxialResliceAxes(null)).getFilterParam(), "axial");
		filter.setProcessingServer(volume.getProcessingServer());
		filter.setViewerId("viewer");
		filter.initialize(volume);
		MprDicomImageProducer producer = new MprDicomImageProducer(filter, study);
		List<dicomImage> produced = new ArrayList<>();
		producer.getDicomImage((image, progress, max) -> produced.add(image), null, null);
		producer.getDicomImage((image, progress, max) -> produced.add(image), null, null);
		assertEquals(2, produced.size());
		assertNotNull(volume.getOneDisplayedImage().getDicomHeader().findATLV(0x00200013));
	}

	/**
	 * A series without Image Orientation whose Patient Orientation gives an oblique row direction
	 * ("LP\F"): the first decompression finishes, the volume keeping its default axes.
	 */
	@Test
	void obliquePatientOrientationKeepsTheDefaultAxes(@TempDir Path dir) throws Exception {
		dicomStudy study = readSeries(dir, "LP", "F");
		VoxelDataSource volume = new VoxelDataSource(study, null);
		volume.setPixelSizeManager(new MprPixelSizeManager());
		boolean imported = false;
		for (dicomImage image : study.data) {
			image.setDim();
			imported = volume.onImageDecompressed(image, false, null);
		}
		assertTrue(imported);
		assertEquals("L", PatientOrientation.computeLateralityString(volume.getPatientOrientation().getImageDirectionCosines().getXAxe()));
	}

	/**
	 * A series whose orientation the volume cannot read, with 4 mm pixels: its axes are 4 mm long,
	 * also once the orientation is rebuilt by inverting the stack.
	 */
	@Test
	void axesAreScaledOnceWithoutOrientation(@TempDir Path dir) throws Exception {
		dicomStudy study = readSeries(dir, "LP", "F");
		VoxelDataSource volume = new VoxelDataSource(study, null);
		volume.setPixelSizeManager(new MprPixelSizeManager());
		for (dicomImage image : study.data) {
			image.setDim();
			volume.onImageDecompressed(image, false, null);
		}
		volume.computePixelSpacing();
		PatientOrientation orientation = volume.getPatientOrientation();
		orientation.setImageStackInverted(true);
		assertEquals(4, orientation.getImageDirectionCosines().getXAxe().getLength(), 1e-6);
		assertEquals(4, orientation.getImageDirectionCosines().getZAxe().getLength(), 1e-6);
	}

	/**
	 * With a remote VTK server (vtkProcessingServer = remote:...) that is not running, the volume
	 * is not made: the server's RemoteException reaches the M.P.R. window.
	 */
	@Test
	void noVolumeWithoutItsRemoteServer() {
		vtkProcessingServerRemoteStub stopped = new vtkProcessingServerRemoteStub((VtkProcessingServerRemoteInterface) null);
		assertThrows(RemoteException.class, () -> new VoxelDataSource(null, stopped));
	}
}
