/*
 * Runs KeyCreator's command line to make an entity in a temporary folder. It then reads back the
 * entity's profile public key and its private key through the same calls the application uses.
 */
package lorratec.security.keyCreator;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.profile.profile;

/**
 * An entity made by KeyCreator has what tms.initSecurity reads: a profile with its public key and its own private key.
 */
class KeyCreatorTest {

	@Test
	void entityProfileAndPrivateKeyAreReadBackAsTmsReadsThem(@TempDir Path dir) throws Exception {
		// The "-o" option is joined to the folder path with no space between them; process must
		// return true for the test to go on.
		assertTrue(new KeyCreator().process(new String[] { "-o" + dir, "entity", "tms", "tms.hospital.fr", "tms.hospital.fr", "127.0.0.1", "4001", "Main server" }));
		// These properties are set before either key is read; privateKeyPath names the temporary
		// folder that KeyCreator wrote to.
		thisLorratecApplication.setProperty("lorratecName", "tms.hospital.fr");
		thisLorratecApplication.setProperty("privateKeyPath", dir.toString());
		thisLorratecApplication.setProperty("forceUsingOldProfilesAndKeys", "true");
		// The profile path comes from the name tms.hospital.fr: its domain parts, reversed, become
		// the folders fr/hospital, and the host part becomes the file name.
		assertNotNull(profile.readFromSpecificFile(dir.resolve("fr/hospital/tms.profile").toString()).getPublicKey());
		assertNotNull(ClientSessionManager.loadClientPrivateKey("tms.hospital.fr", "<private-key-password>", "").firstElement());
	}
}
