/*
 * Serializes each message to bytes with Java object streams and reads it back, as a remote call
 * would. It then checks that every value given to the constructor comes out unchanged, for both
 * the question and the answer.
 */
package lorratec.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The upgrade check crosses RMI as remote service messages: what the client writes, the server reads.
 */
class CheckIfUpgradeNeededMessageTest {

	/**
	 * The cast is unchecked because readObject returns Object; a wrong type would show up only as
	 * a ClassCastException in the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T overTheWire(T message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes its data before toByteArray reads the buffer.
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(message);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) ois.readObject();
		}
	}

	@Test
	void questionAndAnswerKeepTheirFields() throws Exception {
		CheckIfUpgradeNeededMessage question = overTheWire(new CheckIfUpgradeNeededMessage("7.2.1", true, "127.0.0.1", "viewer-host",
				"doctor@site.hospital.country", Collections.singletonMap("os.name", "Linux")));

		assertEquals("7.2.1", question.getClientVersion());
		assertTrue(question.getTMHome());
		assertEquals("127.0.0.1", question.getClientIp());
		assertEquals("viewer-host", question.getClientHostName());
		assertEquals("doctor@site.hospital.country", question.getClientTmAddress());
		assertEquals("Linux", question.getProperties().get("os.name"));

		// The answer message goes through the same round trip, carrying its single boolean.
		assertTrue(overTheWire(new CheckIfUpgradeNeededResultMessage(true)).isUpgradeNeeded());
	}
}
