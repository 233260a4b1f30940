/*
 * Parses an HL7 patient update with HAPI's PipeParser, checks that the handler accepts A08 but not
 * A03 as an update or merge, and reads the single XML file it writes back. Issuer properties and
 * the DTD are set up in the target folder first. A second test shows that an impossible birth date
 * makes writeUpdateXML return false and leave the folder empty.
 */
package telvetro.patientModifications.ihe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.XmlUtilities;

/**
 * An ADT^A08 is written as a patient update file that validates against the shipped DTD.
 */
class Hl7PatientModificationMessageHandlerTest {

	/**
	 * Segments end with \r as HL7 pipe encoding needs; the assigning authority HOSP in PID matches
	 * the code of the local issuer configured in the test.
	 */
	private static final String A08 = "MSH|^~\\&|HIS|HOSP|TMS|HOSP|20261212155000||ADT^A08|MSG1|P|2.5\r"
			+ "EVN|A08|20261212155000\r"
			+ "PID|1||PID22B^^^HOSP||DUPONT^JEAN-PIERRE||19700202|M\r"
			+ "PV1|1|O\r";

	@Test
	void updateMessageWrittenAsValidUpdateFile(@TempDir Path folder) throws Exception {
		// The DTD is copied next to where the update file will be written, so the written file can
		// be checked against it there.
		Files.copy(Path.of("entity/tms/data/hl7PatientUpdate/patientModification.dtd"), folder.resolve("patientModification.dtd"), StandardCopyOption.REPLACE_EXISTING);
		thisLorratecApplication.setProperty("hl7PatientUpdatePath", folder.toString());
		// Each issuer is name, code and OID separated by commas, with ';' between issuers; the
		// local and global OID properties select the first and second.
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
		Message msg = new PipeParser().parse(A08);
		Hl7PatientModificationMessageHandler handler = new Hl7PatientModificationMessageHandler();

		assertTrue(handler.isUpdateMergeMessage(msg));
		assertFalse(handler.isUpdateMergeMessage(new PipeParser().parse(A08.replace("ADT^A08", "ADT^A03"))));
		assertTrue(handler.writeUpdateXML(msg));

		// Only .xml files are counted, so the copied DTD does not affect the check that exactly
		// one file was written.
		File[] written = folder.toFile().listFiles((dir, name) -> name.endsWith(".xml"));
		assertEquals(1, written.length);
		XmlUtilities xml = new XmlUtilities(written[0]);
		assertEquals("UPDATE", xml.getElementCData(xml.getDocumentElement(), "EVENT_TYPE", true));
		assertEquals("DUPONT^JEAN-PIERRE", xml.getDocument().getElementsByTagName("NAME").item(0).getTextContent());
		assertEquals("19700202", xml.getDocument().getElementsByTagName("BIRTH_DATE").item(0).getTextContent());
	}

	@Test
	void updateWithInvalidBirthDateWritesNoFile(@TempDir Path folder) throws Exception {
		thisLorratecApplication.setProperty("hl7PatientUpdatePath", folder.toString());
		// Month 13 makes the birth date invalid; no DTD is copied here, so any file at all in the
		// folder would fail the last check.
		Message msg = new PipeParser().parse(A08.replace("19700202", "19701302"));

		assertFalse(new Hl7PatientModificationMessageHandler().writeUpdateXML(msg));
		assertEquals(0, folder.toFile().list().length);
	}
}
