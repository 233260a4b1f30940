/*
 * Builds a series header holding one note and a two-message thread, writes it with writeToOOS into
 * an in-memory object stream, and reads it back with basicElHeader.createFromOIS. It then compares
 * the received objects with the sent ones field by field. Both calls are given the same value 1.
 * Creation dates are compared only to the whole second.
 */
package lorratec.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.db.basicElHeader;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.image.dicomStudy;

/**
 * The notes and messages of a series travel inside its header, in the tagged blocks that
 * basicElHeader writes with writeToOOS and reads back with createFromOIS.
 */
class NoteWireTest {

	@Test
	void noteAndMessageThreadCrossTheWireInTheSeriesHeader() throws Exception {
		// u-2 is the recipient of the question. A second UserInstance built for u-1 is the
		// recipient of the reply.
		UserInstance reader = new UserInstance("u-2", "radio", "reader", null, null, false);
		Note note = new Note("N1", "Dr Who", "u-1", new GregorianCalendar(2024, 2, 5, 10, 20, 30), "Compare with last year");
		// The question goes to u-2 with recipient flags true and false, no referenced message, and
		// false as its last flag. The assertions below expect it back as read by u-2 and not
		// archived.
		NoteMessage question = new NoteMessage("M1", "Dr Who", "u-1", new GregorianCalendar(2024, 2, 5, 11, 0, 0), "Please review",
				Arrays.asList(new NoteMessage.RecipientInformation(reader, true, false)), null, false);
		// The reply points to "M1" and passes true as its last flag. Its recipient is built with
		// the one-argument RecipientInformation constructor.
		NoteMessage reply = new NoteMessage("M2", "reader", "u-2", new GregorianCalendar(2024, 2, 6, 9, 15, 0), "Done",
				Arrays.asList(new NoteMessage.RecipientInformation(new UserInstance("u-1", "radio", "who", null, null, false))), "M1", true);

		// Notes and messages are added in this order, and the received list is checked in the same
		// order: index 0 is the question, index 1 the reply.
		dicomStudy series = new dicomStudy();
		series.addNote(note);
		series.addNoteMessage(question);
		series.addNoteMessage(reply);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray flushes the bytes that ObjectOutputStream still
		// buffers; without it the reader could see a truncated header.
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			series.writeToOOS(oos, 1);
		}
		basicElHeader received;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			received = basicElHeader.createFromOIS(ois, null, 1);
		}

		// dates travel to the second (util_2 format 1)
		assertNotNull(received, "header not read back");
		assertEquals(1, received.getNotes().size());
		Note gotNote = received.getNotes().get(0);
		// Comparing the five note fields as two lists reports every mismatch in one failure.
		// Milliseconds divided by 1000 give whole seconds, so, for example, 1500 and 1999 both
		// give 1.
		assertEquals(Arrays.asList(note.getId(), note.getUser(), note.getUserId(), note.getCreationDate().getTimeInMillis() / 1000, note.getContent()),
				Arrays.asList(gotNote.getId(), gotNote.getUser(), gotNote.getUserId(), gotNote.getCreationDate().getTimeInMillis() / 1000, gotNote.getContent()));
		List<NoteMessage> messages = received.getNoteMessages();
		assertEquals(2, messages.size());
		for (int i = 0; i < 2; i++) {
			NoteMessage sent = i == 0 ? question : reply;
			NoteMessage got = messages.get(i);
			assertEquals(sent.getId(), got.getId());
			assertEquals(sent.getUser(), got.getUser());
			assertEquals(sent.getUserId(), got.getUserId());
			assertEquals(sent.getCreationDate().getTimeInMillis() / 1000, got.getCreationDate().getTimeInMillis() / 1000);
			assertEquals(sent.getContent(), got.getContent());
			assertEquals(sent.getMessageRefId(), got.getMessageRefId());
			assertEquals(sent.isClosedStatus(), got.isClosedStatus());
			// Each message is expected to carry exactly one recipient, as it was sent.
			assertEquals(1, got.getMessageRecipientInformation().size());
			NoteMessage.RecipientInformation recipient = got.getMessageRecipientInformation().get(0);
			assertEquals(sent.getMessageRecipientInformation().get(0).getUserInstance().getId(), recipient.getUserInstance().getId());
			assertEquals(sent.getMessageRecipientInformation().get(0).isRead(), recipient.isRead());
			assertFalse(recipient.isArchived());
		}
		assertTrue(messages.get(0).isRead("u-2"));
		// The reply's thread id is "M1", the id of the message it refers to.
		assertEquals("M1", messages.get(1).getThreadId());
	}
}
