/*
 * Registers a DES session key, a session entry with no partner keys and the session's algorithms
 * for session m1. It then serialises a message at a session-key security level and checks which
 * level leads the written stream.
 */
package lorratec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityAlgoForSession;
import lorratec.security.SecurityToolboxManager;
import lorratec.security.keyForSession;

/**
 * A message of a session whose partner public key is not known yet is still written at its session key level.
 */
class MessageTest {

	@Test
	void sessionKeyLevelIsKeptWithoutPartnerPublicKey() throws Exception {
		KeyIdentifier sessionKey = new KeyIdentifier("m1:session");
		// The toolbox stores the key under this identifier. The keyForSession below points to it
		// with the same KeyIdentifier and leaves its other three slots null.
		SecurityToolboxManager.getToolbox().addKey(new SecretKeySpec("12345678".getBytes(), "DES"), sessionKey);
		Message.addKeyForSession(new keyForSession("m1", null, null, null, sessionKey));
		ClientSessionManager.addSecurityAlgoForSession(new SecurityAlgoForSession("m1", "RSA", "DES", "MD5", "MD5-RSA"));

		Message msg = new Message("m1");
		msg.put("Testpatient^Anna");
		msg.setSecurityLevel(Message.SEC_DIGEST_SK_ENCR);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			msg.writeObj(out);
		}
		// readInt takes the first value writeObj put after the stream header, which must still be
		// the level set above.
		assertEquals(Message.SEC_DIGEST_SK_ENCR, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readInt());
	}
}
