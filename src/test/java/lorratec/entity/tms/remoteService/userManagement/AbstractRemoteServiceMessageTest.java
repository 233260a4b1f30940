package lorratec.entity.tms.remoteService.userManagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import lorratec.db.TMSerialiser;
import lorratec.interactivity.message.remote.InteractiveImageMessage;

/**
 * Remote service messages are streamed as tagged blocks, so that peers of different versions
 * understand each other: the fields that an older peer did not write keep their defaults.
 */
class AbstractRemoteServiceMessageTest {

	private static final String END_TAG = "e" + InteractiveImageMessage.class.getName();

	/**
	 * Writes the message as a peer whose InteractiveImageMessage knows only the session id and the
	 * image: its block ends where the text would come.
	 */
	private static byte[] writtenByOlderPeer(InteractiveImageMessage message, Object next) throws IOException {
		// Compared by identity in replaceObject, so only this field is replaced.
		String unknownField = message.getText();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes) {
			{
				// replaceObject is called only once replacement is enabled.
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object obj) {
				if (obj == unknownField) {
					// The end tag takes the text's place, so the block ends there as an older
					// peer's would.
					return new TMSerialiser.TAG(END_TAG);
				}
				// the block's own end tag, already written in place of the field
				return obj instanceof TMSerialiser.TAG && END_TAG.equals(((TMSerialiser.TAG) obj).getName()) ? null : obj;
			}
		}) {
			oos.writeObject(message);
			// A following object shows that reading the message takes nothing beyond its block.
			oos.writeObject(next);
		}
		return bytes.toByteArray();
	}

	@Test
	void fieldsUnknownToTheWriterKeepTheirDefaults() throws Exception {
		InteractiveImageMessage sent = new InteractiveImageMessage("session-7");
		sent.setImage(new byte[] { 1, 2, 3 });
		// A new String, not the literal, so that identity matches the text field alone.
		sent.setText(new String("not known by the older peer"));

		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(writtenByOlderPeer(sent, "next object")))) {
			InteractiveImageMessage read = (InteractiveImageMessage) ois.readObject();
			assertEquals("session-7", read.getSessionId());
			assertArrayEquals(new byte[] { 1, 2, 3 }, read.getImage());
			// The text field was not in the block, so it keeps its default, null.
			assertNull(read.getText());
			assertEquals("next object", ois.readObject());
		}
	}
}
