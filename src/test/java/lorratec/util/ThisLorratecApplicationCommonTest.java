package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dev mode saved in the program's configuration file ("Set and save dev mode") is on at the next start.
 */
class ThisLorratecApplicationCommonTest {

	@Test
	void theSavedDevModeIsOnAtStart(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("tmrhe.lorratec.cfg"), "devMode = yes\n");
		thisLorratecApplicationCommon.setProperty("globalName", "tmrhe");
		thisLorratecApplicationCommon.setProperty("localCfgPath", dir.toString());

		new thisLorratecApplicationCommon();

		assertTrue(thisLorratecApplicationCommon.isDevModeEnabled());
	}
}
