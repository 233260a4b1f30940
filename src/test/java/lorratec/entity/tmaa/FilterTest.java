/*
 * Checks how a Filter read from a filter file reports its recipients, priority, preview choice and
 * per-image compression, whether it accepts an image by where the file lies, and how a filter
 * instance fills its recipients from image headers. Each test skips itself unless dump2dcm is
 * installed, because every image is built by running it. Each test also initializes
 * Correspondancies so that compression codes can be looked up. The image helpers write a text dump
 * into the JUnit temporary directory and convert it to a DICOM file beside it.
 */
package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.em.image.CompressionDefinition;
import lorratec.om.image.dicomFile;
import lorratec.db.Correspondancies;
import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;

/**
 * The filter that tmaa ships gives its documents their recipient and priority, the preview of their first
 * image (the thumbnail of tmrhe's previewer), and JPEG 90 to 8-bit grey images (lossless to images of more
 * than 15 bits).
 */
class FilterTest {

	/**
	 * JUnit gives each test a fresh directory, so dumps, images and filter files written under
	 * fixed names such as "8.dump" never clash across tests.
	 */
	@TempDir
	Path tmp;

	@Test
	void theShippedFilterSetsRecipientPriorityAndCompression() throws Exception {
		assumeTrue(new File("/usr/bin/dump2dcm").canExecute(), "dcmtk's dump2dcm is missing");
		// Loads the correspondence tables that the compression assertions compare codes against;
		// the arguments are used as they stand.
		Correspondancies.initialize(null, true);
		// The path is relative to the working directory, so the test must run from the project
		// root, where the shipped filter file is found.
		Filter filter = new Filter(new File("entity/tmaa/filters/secondaryCapture.filter").getAbsolutePath());
		assertEquals(List.of("doctor1@tms.hospital.fr"), filter.getRecipients());
		assertEquals(FilterPriority.HIGH, filter.getPriority());
		assertEquals("FIRST", filter.getPreviewSelection());

		// 8 bits stored with 8 allocated falls under the JPEG rule, which the next lines check at
		// quality 90.
		CompressionDefinition grey8 = filter.getCompression(new dicomFile(image(8)));
		assertEquals(Correspondancies.getIFromCompressionVersion("JPEG"), grey8.getCompressionVersion());
		assertEquals(90, grey8.getSingleCompressionQuality());
		// With 16 bits stored and 16 allocated, the image falls under the lossless rule for images
		// of more than 15 bits.
		CompressionDefinition grey16 = filter.getCompression(new dicomFile(image(16)));
		assertEquals(Correspondancies.getIFromCompressionType("Lossless"), grey16.getCompressionType());
	}

	@Test
	void aFilenameFilterAcceptsAFileWhoseNameBeginsWithIt() throws Exception {
		assumeTrue(new File("/usr/bin/dump2dcm").canExecute(), "dcmtk's dump2dcm is missing");
		Correspondancies.initialize(null, true);
		File image = image(8);
		// Filter lines are tab-separated key and value; FILENAME holds the image's parent
		// directory, which is a prefix of the image's full path.
		Path filterFile = Files.writeString(tmp.resolve("byName.filter"), "NAME\tBy name\nANALYSE\t1\nFILENAME\t" + image.getParent() + "\n");
		assertTrue(new Filter(filterFile.toString()).isInScope(new dicomFile(image)));
	}

	@Test
	void receiversAreParsedFromTheFirstFileThatHasThem() throws Exception {
		assumeTrue(new File("/usr/bin/dump2dcm").canExecute(), "dcmtk's dump2dcm is missing");
		Correspondancies.initialize(null, true);
		// Patient identifiers need an issuer map, so one local issuer is configured and the map is
		// reloaded before any header is parsed.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME, "HOSP,Hospital Id,1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		IssuerManager.getInstance().reloadIssuerMap();
		// RECEIVER PARSE points at tag (0008,0090), the element that the second image's extra dump
		// line sets; the trailing 0 is used as it stands.
		Path filterFile = Files.writeString(tmp.resolve("parse.filter"), "NAME\tParsed receivers\nANALYSE\t1\nRECEIVER\tPARSE\t0x0008\t0x0090\t0\n");
		FilterInstance instance = new FilterInstanceManager(new Filter(filterFile.toString())).getFilterInstance();
		// The first image has no (0008,0090), so only the second, carrying Doctor2, can supply the
		// recipient, which is expected in lower case.
		instance.associateNewStudy(new dicomFile(image(8)));
		instance.associateNewStudy(new dicomFile(image("second", 8, "(0008,0090) PN [Doctor2]")));
		assertEquals(List.of("doctor2"), List.of(instance.getRecipients()));
	}

	/** A 2 x 2 grey Secondary Capture image of the given bits stored, made with dcmtk's dump2dcm */
	private File image(int bits) throws Exception {
		// The bit depth doubles as the file name, so image(8) and image(16) write separate files.
		return image(String.valueOf(bits), bits);
	}

	/** The same image with other lines of dump2dcm added, in its own file */
	private File image(String name, int bits, String... lines) throws Exception {
		// Any depth above 8 allocates 16 bits: 8 gives 8, while 12 or 16 give 16.
		int allocated = bits > 8 ? 16 : 8;
		// High bit is bits - 1, and the pixel data holds four samples for the 2 x 2 image: OB
		// bytes when 8 bits are allocated, OW words otherwise. Extra lines go in after the
		// modality.
		Path dump = Files.writeString(tmp.resolve(name + ".dump"), String.join("\n", "(0008,0016) UI =SecondaryCaptureImageStorage",
				"(0008,0018) UI [1.2.826.0.1.3680043.9.7777.25.8." + bits + "]", "(0008,0060) CS [OT]", String.join("\n", lines), "(0010,0020) LO [PAT8]",
				"(0020,000d) UI [1.2.826.0.1.3680043.9.7777.25.8]", "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 2",
				"(0028,0011) US 2", "(0028,0100) US " + allocated, "(0028,0101) US " + bits, "(0028,0102) US " + (bits - 1),
				"(0028,0103) US 0", "(7fe0,0010) " + (allocated == 8 ? "OB 01\\02\\03\\04" : "OW 0001\\0002\\0003\\0004"), ""));
		File image = tmp.resolve(name + ".dcm").toFile();
		Process p = new ProcessBuilder("/usr/bin/dump2dcm", dump.toString(), image.toString()).inheritIO().start();
		// A conversion that passes 15 seconds or exits non-zero skips the test instead of failing
		// it. The && ensures exitValue is read only after the process has ended.
		assumeTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0);
		return image;
	}
}
