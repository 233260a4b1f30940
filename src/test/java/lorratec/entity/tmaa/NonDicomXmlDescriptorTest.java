/*
 * Feeds a document and its XML descriptor through the descriptor extension with auditing on,
 * collecting what the extension hands to the study handler. It then checks that exactly one
 * medical file results, and that its study and series UIDs are neither the accession number nor
 * the document's file name. Issuers are configured once for the class, because patient identifiers
 * depend on them. The audit flag and the extension's temp directory are process-wide, so both are
 * reset in finally.
 */
package lorratec.entity.tmaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.identifier.IssuerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import telvetro.entity.tmaa.extension.TMAANonDicomXmlExtension;

/**
 * A document described by a descriptor XML file (TMAANonDicomXmlExtension, as tmaa's extension.lorratec.cfg registers
 * it), dropped in the acquisition directory of a site that audits.
 */
class NonDicomXmlDescriptorTest {

	/** The patient id issuers that every site configures (a patient without id gets a temporary one). */
	@BeforeAll
	static void configureIssuers() {
		// Issuers are code, name and OID triples separated by semicolons; the next lines say which
		// OID is local, global and temporary.
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME,
				"HOSP,Hospital Id,1.2.250.1;REGION,Other Patient Id,1.2.250.2;TMP,Temporary oid,1.2.250.3");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.250.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.250.3");
		// Called after the setters so the map is built from the properties just set.
		IssuerManager.getInstance().reloadIssuerMap();
	}

	@Test
	void anAuditedDataBundleKeepsItsStudyAndSeriesUids(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("letter1.doc"), "Letter to the referring physician.");
		// The descriptor's name starts with the prefix and ends with the suffix given to
		// loadExtension below, and its files element names the document.
		Files.writeString(dir.resolve("descriptor1.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<info>\n"
				+ "  <patient><lastName>DELTA</lastName><firstName>Dora</firstName></patient>\n"
				+ "  <accessionNumber>ACC400</accessionNumber>\n"
				+ "  <modality>OT</modality>\n"
				+ "  <files><file>letter1.doc</file></files>\n"
				+ "</info>\n");
		List<MedicalFile> handled = new ArrayList<>();
		// Every handled study is recorded; removeFile does nothing, so both input files stay in
		// the temporary directory.
		AcquisitionDirectoryReader.IMedicalStudyHandler handler = new AcquisitionDirectoryReader.IMedicalStudyHandler() {
			@Override
			public void handleStudy(MedicalFile medicalFile) {
				handled.add(medicalFile);
			}

			@Override
			public void removeFile(File file) {
			}
		};
		// the extension works in ./temp/nondicom.xml
		boolean hadTemp = new File("temp").exists();
		// Auditing is switched on only around the extension's run and back off in finally, so
		// later tests find it disabled.
		thisLorratecApplication.setProperty("audit.enabled", "true");
		try {
			TMAANonDicomXmlExtension extension = new TMAANonDicomXmlExtension();
			extension.loadExtension(Map.of("descriptor.prefix", "descriptor", "descriptor.suffix", ".xml"));

			// Both files go in one list, the document before its descriptor, with a reader on the
			// same directory.
			extension.processFiles(List.of(dir.resolve("letter1.doc").toFile(), dir.resolve("descriptor1.xml").toFile()),
					handler, new AcquisitionDirectoryReader(dir.toString()));
		} finally {
			thisLorratecApplication.setProperty("audit.enabled", "false");
			// Only a temp directory that this run created is deleted; one that existed beforehand
			// is kept.
			if (!hadTemp) {
				FileUtils.deleteDirectory(new File("temp"));
			}
		}

		assertEquals(1, handled.size());
		// Only inequality is checked, not the form of the generated UIDs.
		assertNotEquals("ACC400", handled.get(0).getStudyIUID());
		assertNotEquals("letter1.doc", handled.get(0).getSeriesIUID());
	}
}
