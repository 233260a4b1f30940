/*
 * Checks the shipped note-mail templates and the disk form of queued mails. The first test builds
 * one context holding a message, a note and a study, and runs each template through FileTemplate.
 * The other two tests save a MailRequest with saveToDisk and read it back through the reader
 * constructor, as a queued mail is reloaded.
 */
package lorratec.notes.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.util.FileTemplate;
import lorratec.util.mail.MailRequest;
import lorratec.util.properties.PropertiesObjects;

/**
 * tms's note and message mails read templates/noteMails/<type>_ENG.txt from its folder: each shipped
 * template gives a subject (first line) and a body filled from the notifier's context.
 */
class NoteMailTemplatesTest {

	@Test
	void shippedTemplatesFillSubjectAndBody() throws Exception {
		// All four templates share this one context, so any of them may refer to the message, the
		// note or the study.
		PropertiesObjects context = new PropertiesObjects();
		context.put("message", new NoteMessage("u-1", "Doctor One", "Please review", Collections.emptyList(), null, false));
		context.put("note", new Note("u-1", "Doctor One", "Compare with last year"));
		context.put("study", new ElMM.StudyIdentifier(new Patient("LEADTEST^ONE", new PersonIdentifier("L1"), null), null, null, "1.2.3"));
		FileTemplate template = new FileTemplate(context);
		for (String name : new String[] {"new_message", "delete_message", "new_note", "delete_note"}) {
			List<String> lines = Files.readAllLines(new File("entity/tms/templates/noteMails/" + name + "_ENG.txt").toPath());
			assertEquals(2, lines.size(), name);
			// Subject and body are joined and filled together. For every template, the patient
			// name followed by its identifier in parentheses must appear in one of them.
			assertTrue(template.generateFromString(lines.get(0) + lines.get(1)).contains("LEADTEST^ONE (L1)"), name);
		}
		List<String> lines = Files.readAllLines(new File("entity/tms/templates/noteMails/new_message_ENG.txt").toPath());
		// The patient text comes from the study's Patient (its name, plus L1 in the body), and the
		// author and text come from the NoteMessage.
		assertEquals("New message from Doctor One on LEADTEST^ONE", template.generateFromString(lines.get(0)));
		assertEquals("Doctor One wrote on the document of LEADTEST^ONE (L1): Please review", template.generateFromString(lines.get(1)));
	}

	@Test
	void queuedMailWithAMultiLineBodyIsReloadedWhole() throws Exception {
		// The body holds a bare newline, a CRLF and a backslash. A line-based reload could split
		// or alter each of them, so the round trip must return the body unchanged, along with the
		// timestamp and recipient.
		MailRequest mail = new MailRequest("tms@tms.hospital.fr", "tms", "doctor2@hospital.example", "New message",
				"Doctor One wrote:\nPlease review\r\nC:\\scans", null, "127.0.0.1", "normal", null, null, 8025);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mail.saveToDisk(new DataOutputStream(bytes));
		// The reader constructor rebuilds the request from the saved text line by line.
		MailRequest read = new MailRequest(new BufferedReader(new StringReader(bytes.toString())));
		assertEquals(mail.getBody(), read.getBody());
		assertEquals(mail.getTimestamp(), read.getTimestamp());
		assertEquals("doctor2@hospital.example", read.getRecipient());
	}

	@Test
	void queuedMailKeepsAnAccentedPatientName() throws Exception {
		// The umlauts are non-ASCII, so subject and body survive only if writing and reading agree
		// on the character encoding.
		MailRequest mail = new MailRequest("tms@tms.hospital.fr", "tms", "doctor2@hospital.example", "New message from Doctor One on MÜLLER^JÜRGEN",
				"Doctor One wrote on the document of MÜLLER^JÜRGEN (MÜLLER01): Please review", null, "127.0.0.1", "normal", null, null, 8025);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mail.saveToDisk(new DataOutputStream(bytes));
		// The queue's .rim file is read back with a FileReader, in the default charset.
		MailRequest read = new MailRequest(new BufferedReader(new StringReader(bytes.toString())));
		assertEquals(mail.getSubject(), read.getSubject());
		assertEquals(mail.getBody(), read.getBody());
	}
}
