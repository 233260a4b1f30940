/*
 * Writes a one-line extension configuration to a temporary file, points the localExtension
 * property at it and has the extension manager load it, while a stub extension records the
 * argument map it receives. The case checked is a quoted value holding a colon, which is also the
 * separator between arguments, followed by an unquoted argument.
 */
package lorratec.extention;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;

/**
 * A program reads cfg/extension.lorratec.cfg at start: {@code <index> = <class>:name="value":...}.
 */
class ExtensionManagerTest {

	public static class ArgsExtension implements Extension {
		/**
		 * Static so the test can read the map without holding the instance the manager builds from
		 * the class name.
		 */
		static Map<String, String> loadedArgs;
		private String index;

		public boolean loadExtension(Map<String, String> args) { loadedArgs = args; return true; }
		public boolean setIndex(String index) { this.index = index; return true; }
		public String getIndex() { return index; }
		public boolean init(String[] args) { return true; }
		public Object execute(Object command) { return null; }
		public boolean finish() { return true; }
	}

	@Test
	void quotedArgumentFollowedByAnUnquotedOneIsLoaded(@TempDir Path dir) throws Exception {
		Path cfg = dir.resolve("extension.lorratec.cfg");
		// Example: host="pacs:104" must give host mapped to pacs:104, with the quotes removed and
		// the inner colon kept, and port=4010 must give port mapped to 4010.
		Files.writeString(cfg, "test.args = " + ArgsExtension.class.getName() + ":host=\"pacs:104\":port=4010\n");
		thisLorratecApplication.setProperty("localExtension", cfg.toString());

		// The preemptive ten-second limit turns a loader that never returns on this input into a
		// failed test instead of a hung build.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ExtensionManager.loadExtensionsFromConfigFile());
		assertEquals(Map.of("host", "pacs:104", "port", "4010"), ArgsExtension.loadedArgs);
	}
}
