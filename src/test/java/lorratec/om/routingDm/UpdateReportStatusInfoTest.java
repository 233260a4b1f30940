/*
 * Round-trips three kinds of routing record and checks the fields read back. An
 * UpdateReportStatusInfo is written to a DataOutputStream and read again through a line reader. A
 * link-elements receiver vector and a VIP access justification receiver vector are each reloaded
 * through AbstractReceiverVector.readFromFile from the file they report. The issuer properties are
 * set once for the whole class before any test runs.
 */
package lorratec.om.routingDm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.Patient;
import lorratec.db.UserIdentification;
import lorratec.generic.thisLorratecApplication;
import lorratec.service.interfaces.VipAccessJustificationMessage;

/**
 * A report status change, an elements link or a VIP access justification is kept in its .rim record
 * until delivered: the record read back gives the fields that were written.
 */
class UpdateReportStatusInfoTest {

	/**
	 * The local and global OIDs match entries of the issuer list, so each of them can be found in
	 * it.
	 */
	@BeforeAll
	static void issuers() {
		thisLorratecApplication.setProperty("persons.id.issuers", "Local hospital,HOSP,1.2.250.1.999.1.1;Regional,REGION,1.2.250.1.999.1.2");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.local.oid", "1.2.250.1.999.1.1");
		thisLorratecApplication.setProperty("identification.patient.id.issuer.global.oid", "1.2.250.1.999.1.2");
	}

	@Test
	void commentEndingWithANewLineKeepsTheFollowingFields() throws Exception {
		Patient patient = new Patient();
		patient.setName("DOE^JOHN");
		// The comment ends with a newline and the reader works line by line; the IP check shows
		// that the fields after the comment still line up when read back.
		UpdateReportStatusInfo info = new UpdateReportStatusInfo(patient, "12", null, "1.2.3.4",
				UserIdentification.getAdminUserIdentification(), 2, null, "Report typed\n", null, "10.0.0.7");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.writeObject(new DataOutputStream(bytes));
		UpdateReportStatusInfo read = new UpdateReportStatusInfo();
		// ISO-8859-1 maps each byte to one char, so the reader sees exactly the bytes that were
		// written.
		read.readObject(new BufferedReader(new StringReader(bytes.toString("ISO-8859-1"))));

		assertEquals("Report typed\n", read.getComment());
		assertEquals("10.0.0.7", read.getIp());
	}

	@Test
	void linkElementsRecordKeepsAnAccentedPatientName(@TempDir Path dir) throws Exception {
		// directory is a static shared field, so its previous value is kept here and put back in
		// finally; otherwise it would leak into other tests.
		String previous = AbstractReceiverVector.directory;
		AbstractReceiverVector.directory = dir.toString() + File.separator;
		try {
			LinkElementsReceiverVector vector = new LinkElementsReceiverVector(
					new LinkElementsInfo("3", "7", "MÜLLER^JÜRGEN", "12"), List.of("tms.hospital.fr"));

			AbstractReceiverVector read = AbstractReceiverVector.readFromFile(vector.getFile());

			assertEquals("MÜLLER^JÜRGEN", read.getPatient().getName());
		} finally {
			AbstractReceiverVector.directory = previous;
		}
	}

	@Test
	void vipAccessJustificationRecordIsReadBack(@TempDir Path dir) throws Exception {
		String previous = AbstractReceiverVector.directory;
		AbstractReceiverVector.directory = dir.toString() + File.separator;
		try {
			VipAccessJustificationMessageReceiverVector vector = new VipAccessJustificationMessageReceiverVector(
					new VipAccessJustificationMessage("session-1", "Emergency", 42, "DOE^JOHN", "CT chest",
							"doctor1@tms.hospital.fr", "Doctor One"), new Vector<>(List.of("tms.hospital.fr")));

			AbstractReceiverVector read = AbstractReceiverVector.readFromFile(vector.getFile());

			// readFromFile returns the base type, so the cast also checks that the file was
			// reloaded as a VIP justification vector.
			VipAccessJustificationMessage message = (VipAccessJustificationMessage) ((VipAccessJustificationMessageReceiverVector) read)
					.getHopLimitedMessage();
			assertEquals("Emergency", message.getComments());
			// The number 42 comes back through getElI as an Integer, so the numeric field keeps
			// both its type and its value.
			assertEquals(Integer.valueOf(42), message.getElI());
			assertEquals("Doctor One", message.getOwnerName());
		} finally {
			AbstractReceiverVector.directory = previous;
		}
	}
}
