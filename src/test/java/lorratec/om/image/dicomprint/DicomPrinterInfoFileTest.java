/*
 * Writes printer and film layout files into a temporary folder and reads them back through the
 * preset managers. Each manager is given the root folder and reads its own subfolder, "dicomprint"
 * or "dicomPrintLayout", and looks presets up by the name stored in the file, not by the file
 * name.
 */
package lorratec.om.image.dicomprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.dicomprint.enums.FilmSize;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;

/**
 * DICOM printing settings read from their files: the printer (DicomPrinterInfo through setPropertyValue and the
 * property names) with every value the print job sends to dcmtk, and the film layout whose boxes place the images
 * on the printed page.
 */
class DicomPrinterInfoFileTest {

	@Test
	void savedPrinterIsReadBackByThePresetManager(@TempDir Path dir) {
		// The arguments map, in order, to name, AE title, address, port, description, printer
		// section, film size, the two option strings, maximum width and height, minimum and
		// maximum density, and resolution, as the getters below show.
		DicomPrinterInfo saved = new DicomPrinterInfo("Film room", "FILMSCP", "localhost", "10400", "Ground floor",
				"PRINTER_2", FilmSize.IN14X17, "--decimate-crop", "--no-spool", 4096, 5120, 20, 320, 87);
		// The image request size is not a constructor argument, so it is set separately to check
		// that it also survives the round trip.
		saved.setImgRequestSize(358);
		File dicomprintDir = dir.resolve("dicomprint").toFile();
		dicomprintDir.mkdirs();
		saved.saveToDisk(new File(dicomprintDir, "film-room.dicomprint").getAbsolutePath());

		// The preset is looked up by its name "Film room", not by the file name.
		DicomPrinterInfo read = (DicomPrinterInfo) new DicomPrinterPresetManager(dir.toFile()).getPreset("Film room");

		assertNotNull(read);
		assertEquals("FILMSCP", read.getAetitle());
		assertEquals("localhost", read.getAddress());
		assertEquals("10400", read.getPort());
		assertEquals("Ground floor", read.getDescription());
		assertEquals("PRINTER_2", read.getPrinterSection());
		assertEquals(FilmSize.IN14X17, read.getFilmSize());
		assertEquals("--decimate-crop", read.getPsPrtOptions());
		assertEquals("--no-spool", read.getPrScuOptions());
		assertEquals(4096, read.getMaxPrintResolutionWidth());
		assertEquals(5120, read.getMaxPrintResolutionHeight());
		assertEquals(20, read.getMinDensityForMammo());
		assertEquals(320, read.getMaxDensityForMammo());
		assertEquals(87, read.getResolutionInMicrons());
		assertEquals(358, read.getImgRequestSize());
	}

	@Test
	void handEditedPrinterFileKeepsTheDefaultForABadNumber(@TempDir Path dir) throws Exception {
		Path printerDir = Files.createDirectories(dir.resolve("dicomprint"));
		Files.writeString(printerDir.resolve("edited.dicomprint"),
				"name=Edited\naetitle=FILMSCP\nfilmsize=14inx17in\nmaxprintresolutionheight=5120\nmaxprintresolutionwidth=4k\n");

		DicomPrinterInfo read = (DicomPrinterInfo) new DicomPrinterPresetManager(dir.toFile()).getPreset("Edited");

		assertNotNull(read);
		assertEquals("FILMSCP", read.getAetitle());
		assertEquals(FilmSize.IN14X17, read.getFilmSize());
		// The default of -1 remains for the width that could not be parsed, while the valid height
		// is read normally.
		assertEquals(-1, read.getMaxPrintResolutionWidth());
		assertEquals(5120, read.getMaxPrintResolutionHeight());
	}

	@Test
	void layoutFileWithASpanningBoxPlacesTheImagesOnThePage(@TempDir Path dir) throws Exception {
		Path layoutDir = Files.createDirectories(dir.resolve("dicomPrintLayout"));
		Files.writeString(layoutDir.resolve("big-left.dcmPrtLayout"),
				"name=Big left\nrows=2\ncolumns=3\nportrait=false\ndescription=\nboxes=0-4,2,5\n");

		DicomPrintLayoutInfo layout = (DicomPrintLayoutInfo) new DicomPrintLayoutPresetManager(dir.toFile())
				.getPreset("Big left");

		assertNotNull(layout);
		List<DicomPrintLayoutBox> boxes = layout.getBoxes();
		assertEquals(3, boxes.size());
		// On a 3000 by 2000 page, each of the 2 by 3 cells is 1000 by 1000, so the spanning box
		// covers 2000 by 2000 at the origin.
		Dimension page = new Dimension(3000, 2000);
		assertEquals(new Rectangle(0, 0, 2000, 2000), layout.getBounds(boxes.get(0), page));
		assertEquals(new Rectangle(2000, 0, 1000, 1000), layout.getBounds(boxes.get(1), page));
		assertEquals(new Rectangle(2000, 1000, 1000, 1000), layout.getBounds(boxes.get(2), page));
	}
}
