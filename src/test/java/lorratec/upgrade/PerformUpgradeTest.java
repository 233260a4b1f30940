package lorratec.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.util.ConfigurationFileCommon;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * An upgrade step as the batch upgrader runs it on an entity folder: the instruction file is found
 * and read (checkLocalIfToUpgrade), then doUpgrade's own steps run in its order (clean, backup,
 * instructions); doUpgrade itself is not called because it opens the progress dialog and ends the JVM.
 */
class PerformUpgradeTest {

	@TempDir
	Path tmp;

	Path prg;
	Path upgrade;

	@BeforeEach
	void entityFolders() throws Exception {
		prg = Files.createDirectories(tmp.resolve("prg"));
		upgrade = Files.createDirectories(tmp.resolve("upgrade"));
		setEntity(tmp, prg, upgrade);
	}

	/** Reaches the table of the values set by the code, so that a test removes what it set there. */
	static final class CodeProperties extends thisLorratecApplicationCommon {
		/**
		 * Never built; the class only gives static access to codeProperties.
		 */
		private CodeProperties() throws IOException {
		}

		static void remove(String... keys) {
			for (String key : keys) {
				// Reached through the subclass.
				codeProperties.removeProperty(key);
			}
		}
	}

	@AfterEach
	void removeEntity() {
		removeEntityProperties();
	}

	static void removeEntityProperties() {
		// Every key that these test classes set must be listed, or it stays in the static table
		// for later classes.
		CodeProperties.remove("prgPath", "localUpgradePath", "localBasePath", "globalName", "localSysInfoPath", "site.kind", "version");
	}

	/** The properties main and the entity files give the upgrader. */
	static void setEntity(Path tmp, Path prg, Path upgrade) {
		thisLorratecApplicationCommon.setProperty("prgPath", prg.toString());
		thisLorratecApplicationCommon.setProperty("localUpgradePath", upgrade.toString());
		// Relative to prgPath, so $B expands to prg/entity/tmrhe.
		thisLorratecApplicationCommon.setProperty("localBasePath", "entity/tmrhe");
		thisLorratecApplicationCommon.setProperty("globalName", "tmrhe");
		thisLorratecApplicationCommon.setProperty("localSysInfoPath", tmp.toString());
	}

	static Path write(Path file, String text) throws Exception {
		// Missing parent folders are created first, so any nested path can be written.
		Files.createDirectories(file.getParent());
		// UTF-8, the charset the readers of these files are given.
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	static String property(Path cfg, String name) throws Exception {
		return new ConfigurationFileCommon(cfg.toFile()).getProperty(name);
	}

	/** Loads the instruction file as main does, then runs doUpgrade's steps. */
	static PerformUpgrade runUpgrade(Path tmuFile) throws Exception {
		PerformUpgrade upgrade = new PerformUpgrade(null);
		// The file is passed directly; true means an upgrade is due.
		assertTrue(upgrade.checkLocalIfToUpgrade(tmuFile.toString(), true));
		// doUpgrade's order: backup must come before the instructions so the saved files hold the
		// old values.
		for (String step : new String[] { "cleanUpgradeDir", "backup", "executeUpgradeInstructions" }) {
			Method m = PerformUpgrade.class.getDeclaredMethod(step);
			// The steps are private, so they are called by reflection.
			m.setAccessible(true);
			try {
				m.invoke(upgrade);
			} catch (InvocationTargetException e) {
				// Unwrapped so callers see the real exception and its message, e.g. "doesn't
				// exist".
				throw (Exception) e.getCause();
			}
		}
		return upgrade;
	}

	@Test
	void upgradeStepBacksUpThenAppliesTheInstructionsToTheEntityFiles() throws Exception {
		Path cfg = write(prg.resolve("entity/tmrhe/cfg/tmrhe.lorratec.cfg"), "version = tmrhe.7.02.1\nold.key = 5\nmoved.key = 9\n");
		// The folder 7.03.0 is the target version in the name of the instruction file.
		write(upgrade.resolve("files/tmrhe/7.03.0/entity/tmrhe/tools/readme.txt"), "new tool");
		Path tmu = write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.03.0.tmu"),
				"FILE_ADD \"$B/tools/readme.txt\"\n"
				+ "CFG_CHG_NAM \"$B/cfg/$N.lorratec.cfg\" \"old.key\" \"new.key\" \"0\"\n"
				+ "CFG_MOV \"$B/cfg/$N.lorratec.cfg\" \"$B/cfg/$N.extra.cfg\" \"moved.key\"\n");

		runUpgrade(tmu);

		// the file touched is saved first, as it was
		Path saved = upgrade.resolve("backup/entity/tmrhe/cfg/tmrhe.lorratec.cfg");
		assertEquals("5", property(saved, "old.key"));
		assertEquals("tmrhe.7.02.1", property(saved, "version"));
		// then the instructions apply, and the entity takes the target version
		assertEquals("new tool", Files.readString(prg.resolve("entity/tmrhe/tools/readme.txt")));
		assertEquals("5", property(cfg, "new.key"));
		assertNull(property(cfg, "old.key"));
		assertNull(property(cfg, "moved.key"));
		assertEquals("9", property(prg.resolve("entity/tmrhe/cfg/tmrhe.extra.cfg"), "moved.key"));
		// The version takes the target from the name of the instruction file.
		assertEquals("tmrhe.7.03.0", property(cfg, "version"));
	}
}
