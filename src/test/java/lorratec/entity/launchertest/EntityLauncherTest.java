/*
 * Writes a static.lorratec.cfg naming launchertest as globalName, plus a cfg folder holding
 * launchertest.lorratec.cfg. It points user.dir at the temporary folder and calls
 * EntityLauncher.start with one percent-encoded argument. The launchertest entity records its
 * arguments and the configured greeting and returns 7, which must come back as the exit code.
 */
package lorratec.entity.launchertest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.EntityLauncher;

/**
 * Every program starts from EntityLauncher: it reads the configuration files and starts the entity that
 * globalName names, with the decoded arguments, and returns its exit code.
 */
class EntityLauncherTest {

	@Test
	void startsTheEntityThatGlobalNameNames(@TempDir Path dir) throws Exception {
		File cfg = Files.createDirectories(dir.resolve("cfg")).toFile();
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = launchertest\nlocalCfgPath = " + cfg.getAbsolutePath()
				+ "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.toPath().resolve("launchertest.lorratec.cfg"), "greeting = hello\n");
		String userDir = System.getProperty("user.dir");
		// The launcher must find static.lorratec.cfg here. Because user.dir is shared by the whole
		// VM, it is restored in the finally block.
		System.setProperty("user.dir", dir.toString());
		try {
			// "%20" decodes to a blank and "%22" to a double quote. The decoded -study 1 "two
			// words" is split at blanks outside quotes into three arguments, with the quotes kept.
			int exitCode = EntityLauncher.start(new String[] { "-study%201%20%22two%20words%22" });

			assertEquals(7, exitCode);
			assertArrayEquals(new String[] { "-study", "1", "\"two words\"" }, launchertest.startArguments);
			assertEquals("hello", launchertest.configuredGreeting);
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
