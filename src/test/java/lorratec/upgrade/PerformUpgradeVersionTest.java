package lorratec.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.util.thisLorratecApplicationCommon;

/**
 * The batch upgrader as main starts it on an entity folder: the configuration it reads gives the entity's version from
 * &lt;globalName&gt;.lorratec.cfg (where the upgrader writes the new version), so an instruction file applies once and
 * not again once that file holds the target version.
 */
class PerformUpgradeVersionTest {

	@Test
	void versionOfTheEntityFileChoosesTheInstructionFile(@TempDir Path dir) throws Exception {
		// The entity folder holds static.lorratec.cfg, which names the entity (tmd) and the cfg
		// folder where tmd.lorratec.cfg carries its version.
		Path cfg = Files.createDirectories(dir.resolve("entity/cfg"));
		Files.writeString(dir.resolve("entity/static.lorratec.cfg"), "globalName = tmd\nlocalCfgPath = " + cfg + "\n");
		Path upgrade = Files.createDirectories(dir.resolve("upgrade/lists"));
		Files.writeString(upgrade.resolve("tmd_upgrade_4.98_4.98.1.tmu"), "FILE_ADD \"$B/tools/readme.txt\"\n");
		String userDir = System.getProperty("user.dir");
		// user.dir is JVM-wide, so the finally block puts it back even when an assertion fails.
		System.setProperty("user.dir", dir.resolve("entity").toString());
		try {
			Files.writeString(cfg.resolve("tmd.lorratec.cfg"), "version = tmd.4.98.0\n");
			// A new instance rereads the configuration, so the version written just before is the
			// one the upgrader sees.
			new thisLorratecApplicationCommon();
			thisLorratecApplicationCommon.setProperty("localUpgradePath", dir.resolve("upgrade").toString());
			PerformUpgrade toDo = new PerformUpgrade(null);
			assertTrue(toDo.checkLocalIfToUpgrade(null, true));
			// Entity 4.98.0 is in sub-version 4.98, so tmd_upgrade_4.98_4.98.1.tmu applies and its
			// last number, 4.98.1, is the target.
			assertEquals("4.98.1", toDo.getTargetVersion());

			// Once the file holds the target, the same instruction file must no longer apply.
			Files.writeString(cfg.resolve("tmd.lorratec.cfg"), "version = tmd.4.98.1\n");
			new thisLorratecApplicationCommon();
			assertFalse(new PerformUpgrade(null).checkLocalIfToUpgrade(null, true));
		} finally {
			System.setProperty("user.dir", userDir);
			PerformUpgradeTest.removeEntityProperties();
		}
	}
}
