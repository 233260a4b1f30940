package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A recipient travels inside a document header (basicElHeader) from tmaa to tms: after reading it, the stream must
 * stand at the header's next field.
 */
class ElUserAccessTest {

	@Test
	void readingARecipientLeavesTheStreamAfterItsBlock() throws Exception {
		// Both streaming methods must leave the stream right after the block.
		for (int streamingMethod : new int[] { 0, 1 }) {
			ElUserAccess sent = new ElUserAccess("tms.hospital.fr");
			// Rights are written too, so the block holds more than the address.
			sent.setRights(new byte[] { 1, 2 });
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				sent.writeToOOS(out, streamingMethod);
				out.writeObject(Boolean.TRUE);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				ElUserAccess received = new ElUserAccess();
				received.createFromOIS(in, "5", streamingMethod);
				assertEquals("tms.hospital.fr", received.getUserTmAddress());
				// Read with plain readObject: any part of the block left unread makes this fail.
				assertEquals(Boolean.TRUE, in.readObject(), "the field written after the recipient");
			}
		}
	}
}
