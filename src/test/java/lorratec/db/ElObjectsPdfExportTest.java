/*
 * Checks that exporting a DICOM PDF document writes the encapsulated PDF as its own file. A header
 * holds the PDF bytes in (0042,0011), the instance carrying it is added to an ElObjects document,
 * and export must write image.pdf with the same bytes and return that single name.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.om.image.DicomPdfExportFormat;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.DicomObjectsInstance;

/**
 * TOOL-4: the publisher's PDF export of a DICOM PDF document writes the encapsulated PDF (0042,0011) as image.pdf.
 */
class ElObjectsPdfExportTest {

	@Test
	void encapsulatedPdfIsWritten(@TempDir Path tmp) throws Exception {
		// A short ASCII payload that starts like a PDF; its exact bytes are compared after export.
		byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
		dicomHeader header = new dicomHeader();
		// (0042,0011) is the DICOM Encapsulated Document element, from which the PDF is taken.
		header.addATLV(new dicomTLV(0x0042, 0x0011, pdf));
		DicomObjectsInstance instance = new DicomObjectsInstance();
		instance.setDicomHeader(header);
		instance.setUID("1.2.250.27.4");
		ElObjects document = new ElObjects();
		document.getData().add(instance);

		// export returns the names of the files it wrote, here only image.pdf.
		assertEquals(List.of("image.pdf"), document.export(tmp.toFile(), new DicomPdfExportFormat(null), new Hashtable<>()));
		// The written file must hold exactly the encapsulated bytes, with nothing added or cut.
		assertArrayEquals(pdf, Files.readAllBytes(tmp.resolve("image.pdf")));
	}
}
