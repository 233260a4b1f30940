package lorratec.entity.tmrgp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The update check as tmrgp runs it at start: the answer of the update server is parsed and
 * compared with the program's full version (version of the configuration, then the build number).
 */
class TmrgpUpdateCheckTest {

	private static UpdateCheckResult answer(String currentVersion) throws Exception {
		String xml = "<?xml version=\"1.0\"?><update><currentversion>" + currentVersion + "</currentversion></update>";
		// The answer is built as the update server's XML, with only currentversion.
		return new TmrgpUpdateCheck(null).parseResult(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void aNewerVersionIsOfferedAndAnEqualOneIsNot() throws Exception {
		assertTrue(answer("4.98.1").isVersionAvailable("4.98.0.1"));
		assertFalse(answer("4.98.0.1").isVersionAvailable("4.98.0.1"));
		assertFalse(answer("4.97.9").isVersionAvailable("4.98.0.1"));
	}
}
