package lorratec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.profile.userProfile;
import lorratec.security.KeyIdentifier;
import lorratec.security.SecurityToolboxManager;
import lorratec.security.keyForSession;

/**
 * A user logs in with keys regenerated since the server last saw them: the session retries with the
 * old private key, which it looks up under the session's private key id followed by ".old".
 */
class ClientSessionOldKeysTest {

	@Test
	void oldPrivateKeyIsFoundUnderTheSessionsOldKeyId() throws Exception {
		// Three RSA pairs are made: the user's current keys, the user's old keys and the server's
		// keys.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair user = generator.generateKeyPair();
		KeyPair userOld = generator.generateKeyPair();
		KeyPair server = generator.generateKeyPair();

		userProfile client = new userProfile("Doctor One", "doctor1", "");
		client.setPublicKey(user.getPublic().getEncoded());
		thisLorratecApplication.setProfile(client);
		entityProfile serverProfile = new entityProfile();
		serverProfile.setPublicKey(server.getPublic().getEncoded());

		// The old private key is handed over next to the current one and must be stored under the
		// client key id followed by ".old".
		ClientSessionManager.updateSecurityToolbox("127.0.0.1", 4001, user.getPrivate(), userOld.getPrivate(), serverProfile);

		keyForSession session = new keyForSession("s1", KeyIdentifier.buildClientPrivateKeyId("doctor1"), null, null, null);
		// With old keys in use, getPrKeyId must give the id that the old private key was stored
		// under.
		session.setUsesOldKeys(true);
		// what the server ciphered for the old key is read with the key found under that id
		byte[] clear = "nonce".getBytes();
		// querySize gives the output buffer length, asked before both encryption and decryption.
		byte[] cipher = new byte[SecurityToolboxManager.getToolbox().querySize("encrypt/RSA", userOld.getPublic(), clear.length)];
		SecurityToolboxManager.getToolbox().encryptData("encrypt/RSA", userOld.getPublic(), clear, cipher);
		byte[] read = new byte[SecurityToolboxManager.getToolbox().querySize("decrypt/RSA", session.getPrKeyId(), cipher.length)];
		int size = SecurityToolboxManager.getToolbox().decryptData("decrypt/RSA", session.getPrKeyId(), cipher, read);
		// Only the first size bytes hold the clear text, since the buffer may be longer.
		assertEquals("nonce", new String(read, 0, size));
	}
}
