package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A document sent to the TMS carries its recipients in the element header: each recipient is a
 * tagged block, and the header's next field must be read after the recipient's end tag.
 */
class ElUserAccessStreamTest {

	@Test
	void fieldAfterRecipientBlockIsReadPastItsEndTag() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			new ElUserAccess("doctor1@tms.hospital.fr").writeToOOS(oos, 2);
			// The Boolean stands for the header's next field.
			oos.writeObject(Boolean.TRUE);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			ElUserAccess read = new ElUserAccess();
			read.createFromOIS(ois, "5", 2);
			assertEquals("doctor1@tms.hospital.fr", read.getUserTmAddress());
			// The next object read must be that Boolean, so reading the recipient consumed its end
			// tag.
			assertEquals(Boolean.TRUE, TMSerialiser.getNextObject(ois, "eBEH"));
		}
	}
}
