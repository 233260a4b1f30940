package lorratec.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A report's location read from the message header: MSH-1 is the field separator, so MSH-4 is
 * the sending facility.
 */
class Hl7ReportReaderTest {

	@Test
	void siteInTheHeaderIsTheSendingFacility() {
		String[] lines = { "MSH|^~\\&|RIS|RADIOLOGY|TMS|HOSP|202612130900||ORU^R01|MSG1|P|2.5",
				"PID|||P1001||MARTIN^PAUL||19600101|M" };

		assertEquals("RADIOLOGY", Hl7ReportReader.getHl7Field(lines, "MSH-4-1"));
		assertEquals("P1001", Hl7ReportReader.getHl7Field(lines, "PID-3-1"));
	}
}
