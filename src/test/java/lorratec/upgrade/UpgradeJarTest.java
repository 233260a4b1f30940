/*
 * Finds tm-upgrade.jar next to the location PerformUpgrade's classes came from and loads it in a
 * class loader whose parent is the platform loader. The first test drives a whole upgrade through
 * reflection on the classes from that jar. The second test checks that
 * Upgrade.launchExecuteUpgradeJar succeeds when the entity's classes folder holds a
 * tm-upgrade.jar.
 */
package lorratec.upgrade;

import static lorratec.upgrade.PerformUpgradeTest.property;
import static lorratec.upgrade.PerformUpgradeTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The second part of an entity's upgrade: Upgrade.launchExecuteUpgradeJar starts PerformUpgrade with this
 * java and the build's tm-upgrade.jar alone on the class path.
 */
class UpgradeJarTest {

	@TempDir
	Path tmp;

	@AfterEach
	void removeEntity() {
		PerformUpgradeTest.removeEntityProperties();
	}

	@Test
	void upgradeJarAloneAppliesAnUpgrade() throws Exception {
		// resolveSibling looks for the jar in the parent of the classes location, not inside it.
		Path jar = Path.of(PerformUpgrade.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("tm-upgrade.jar");
		Path prg = tmp.resolve("tmaac");
		Path cfg = write(prg.resolve("cfg/tmaac.lorratec.cfg"), "version = tmaac.4.98.0\n");
		write(tmp.resolve("upgrade/files/tmaac/4.98.1/doc/notes.txt"), "notes");
		Path tmu = write(tmp.resolve("upgrade/lists/tmaac_upgrade_4.98_4.98.1.tmu"), "FILE_ADD \"doc/notes.txt\"\n");
		// Using the platform loader as parent hides the test class path, so a class missing from
		// the jar fails here instead of being found elsewhere.
		try (URLClassLoader alone = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
			// setProperty has to be called on the jar's copy of the class; the test's own
			// thisLorratecApplicationCommon is a different class with its own static state.
			Method set = alone.loadClass("lorratec.util.thisLorratecApplicationCommon").getMethod("setProperty", String.class, String.class);
			// localBasePath "." puts the entity at prgPath itself, so FILE_ADD "doc/notes.txt"
			// lands at tmaac/doc/notes.txt.
			for (String[] p : new String[][] { { "prgPath", prg.toString() }, { "localUpgradePath", tmp.resolve("upgrade").toString() },
					{ "localBasePath", "." }, { "globalName", "tmaac" }, { "localSysInfoPath", tmp.toString() } }) {
				set.invoke(null, p[0], p[1]);
			}
			Class<?> pu = alone.loadClass("lorratec.upgrade.PerformUpgrade");
			// Takes the first public constructor and passes one null argument, like new
			// PerformUpgrade(null) in the other tests.
			Object upgrade = pu.getConstructors()[0].newInstance((Object) null);
			assertEquals(true, pu.getMethod("checkLocalIfToUpgrade", String.class, boolean.class).invoke(upgrade, tmu.toString(), true));
			for (String step : new String[] { "cleanUpgradeDir", "backup", "executeUpgradeInstructions" }) {
				Method m = pu.getDeclaredMethod(step);
				m.setAccessible(true);
				m.invoke(upgrade);
			}
		}
		assertEquals("notes", Files.readString(prg.resolve("doc/notes.txt")));
		// The version in the entity file moves from tmaac.4.98.0 to the target of the .tmu name,
		// 4.98.1.
		assertEquals("tmaac.4.98.1", property(cfg, "version"));
	}

	@Test
	void launchStartsTheUpgradeJarOfTheEntityFolder() throws Exception {
		Path prg = Files.createDirectories(tmp.resolve("prg"));
		PerformUpgradeTest.setEntity(tmp, prg, tmp.resolve("upgrade"));
		// An empty file at classes/tm-upgrade.jar under prgPath is all this test provides for the
		// launch to start.
		write(prg.resolve("classes/tm-upgrade.jar"), "");
		Path tmu = write(tmp.resolve("upgrade/lists/tmrhe_upgrade_7.02_7.03.0.tmu"), "FILE_ADD \"doc/notes.txt\"\n");
		PerformUpgrade local = new PerformUpgrade(null);
		assertTrue(local.checkLocalIfToUpgrade(tmu.toString(), false));
		assertTrue(new Upgrade(local).launchExecuteUpgradeJar());
	}
}
