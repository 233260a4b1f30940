/*
 * Runs instruction files through PerformUpgrade on a temporary entity named tmrhe, whose
 * configuration starts at version tmrhe.7.02.1. The tests cover conditional sections, the stop on
 * a missing FILE_ADD source, the backup before FILE_DEL, the choice and joining of .tmu files by
 * version, and the expansion of path flags. Most tests go through runUpgrade; two call
 * checkLocalIfToUpgrade and the three private steps themselves.
 */
package lorratec.upgrade;

import static lorratec.upgrade.PerformUpgradeTest.property;
import static lorratec.upgrade.PerformUpgradeTest.runUpgrade;
import static lorratec.upgrade.PerformUpgradeTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.util.thisLorratecApplicationCommon;

/**
 * The rules of the instruction interpreter of an upgrade: which instruction files apply, which
 * sections run, what is saved before, what stops the upgrade, how the paths expand.
 */
class PerformUpgradeInstructionsTest {

	@TempDir
	Path tmp;

	Path prg;
	Path upgrade;
	Path cfg;

	@AfterEach
	void removeEntity() {
		PerformUpgradeTest.removeEntityProperties();
	}

	@BeforeEach
	void entity() throws Exception {
		prg = Files.createDirectories(tmp.resolve("prg"));
		upgrade = Files.createDirectories(tmp.resolve("upgrade"));
		PerformUpgradeTest.setEntity(tmp, prg, upgrade);
		// The starting version lies below the 7.03.0 target named by the instruction file, so the
		// upgrade applies.
		cfg = write(prg.resolve("entity/tmrhe/cfg/tmrhe.lorratec.cfg"), "version = tmrhe.7.02.1\n");
	}

	/**
	 * Every test's instructions go into one file whose name carries the entity, tmrhe, and the
	 * target version, 7.03.0.
	 */
	Path instructions(String text) throws Exception {
		return write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.03.0.tmu"), text);
	}

	@Test
	void onlyTheConditionalSectionsThatApplyRun() throws Exception {
		// With site.kind set to clinic, the EQUALS "hospital" section is skipped and the
		// DOESNT_EQUAL section runs, so only "applied" reaches the file.
		thisLorratecApplicationCommon.setProperty("site.kind", "clinic");
		runUpgrade(instructions("CONDITIONAL_SECTION \"site.kind\" \"EQUALS\" \"hospital\"\n"
				+ "CFG_ADD \"$B/cfg/$N.lorratec.cfg\" \"skipped = 1\"\n"
				+ "END_OF_CONDITIONAL_SECTION\n"
				+ "CONDITIONAL_SECTION \"site.kind\" \"DOESNT_EQUAL\" \"hospital\"\n"
				+ "CFG_ADD \"$B/cfg/$N.lorratec.cfg\" \"applied = 1\"\n"
				+ "END_OF_CONDITIONAL_SECTION\n"));

		assertNull(property(cfg, "skipped"));
		assertEquals("1", property(cfg, "applied"));
	}

	@Test
	void missingFileToAddStopsTheUpgradeBeforeTheNextInstructions() throws Exception {
		// The version folder exists but holds no tools/none.txt. The failing FILE_ADD stops the
		// run, so the CFG_ADD after it never writes and the version stays tmrhe.7.02.1.
		Files.createDirectories(upgrade.resolve("files/tmrhe/7.03.0"));
		Exception e = assertThrows(Exception.class, () -> runUpgrade(instructions("FILE_ADD \"$B/tools/none.txt\"\n"
				+ "CFG_ADD \"$B/cfg/$N.lorratec.cfg\" \"after = 1\"\n")));

		assertTrue(e.getMessage().contains("doesn't exist"), e.getMessage());
		assertNull(property(cfg, "after"));
		assertEquals("tmrhe.7.02.1", property(cfg, "version"));
	}

	@Test
	void filesAreSavedBeforeDeletionUnlessNoBackupIsAsked() throws Exception {
		write(prg.resolve("entity/tmrhe/data/kept.txt"), "k");
		write(prg.resolve("entity/tmrhe/data/dropped.txt"), "d");
		// A plain FILE_DEL first copies the file under upgrade/backup with the same relative path;
		// "no_backup" deletes the file without a copy.
		runUpgrade(instructions("FILE_DEL \"$B/data/kept.txt\"\n"
				+ "FILE_DEL \"$B/data/dropped.txt\" \"no_backup\"\n"));

		assertFalse(Files.exists(prg.resolve("entity/tmrhe/data/kept.txt")));
		assertFalse(Files.exists(prg.resolve("entity/tmrhe/data/dropped.txt")));
		assertEquals("k", Files.readString(upgrade.resolve("backup/entity/tmrhe/data/kept.txt")));
		assertFalse(Files.exists(upgrade.resolve("backup/entity/tmrhe/data/dropped.txt")));
	}

	@Test
	void onlyTheInstructionFilesOfTheEntityAboveItsVersionAreJoinedInOrder() throws Exception {
		thisLorratecApplicationCommon.setProperty("version", "tmrhe.7.02.1");
		// With version tmrhe.7.02.1, the 7.02.1 file is not above the current version and is left
		// out, and the "other" file belongs to another entity.
		write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.02.1.tmu"), "FILE_DEL \"old\"\n");
		write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.03.0.tmu"), "FILE_DEL \"b\"\n");
		write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.02.2.tmu"), "  FILE_DEL \"a\"\n");
		write(upgrade.resolve("lists/other_upgrade_7.02_7.09.0.tmu"), "FILE_DEL \"other\"\n");

		PerformUpgrade performUpgrade = new PerformUpgrade(null);
		// A null file makes checkLocalIfToUpgrade find the instruction files in the lists folder
		// itself.
		assertTrue(performUpgrade.checkLocalIfToUpgrade(null, true));

		// The two files left are joined in version order, 7.02.2 then 7.03.0, whatever order they
		// were written in. Each one starts with a VERSION line, and the leading spaces of "
		// FILE_DEL" are trimmed.
		assertEquals(List.of("VERSION \"7.02.2\"", "FILE_DEL \"a\"", "VERSION \"7.03.0\"", "FILE_DEL \"b\""), performUpgrade.getInstructions());
	}

	@Test
	void chainedInstructionFilesKeepTheFilesOfTheIntermediateVersion() throws Exception {
		thisLorratecApplicationCommon.setProperty("version", "tmrhe.7.02.1");
		write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.02.2.tmu"), "FILE_ADD \"$B/tools/a.txt\"\n");
		write(upgrade.resolve("lists/tmrhe_upgrade_7.02_7.03.0.tmu"), "FILE_ADD \"$B/tools/b.txt\"\n");
		// Each FILE_ADD takes its file from its own version folder, files/tmrhe/7.02.2 or
		// files/tmrhe/7.03.0, so both files arrive only if the joined list switches source folder
		// at each VERSION line.
		write(upgrade.resolve("files/tmrhe/7.02.2/entity/tmrhe/tools/a.txt"), "a");
		write(upgrade.resolve("files/tmrhe/7.03.0/entity/tmrhe/tools/b.txt"), "b");

		PerformUpgrade performUpgrade = new PerformUpgrade(null);
		assertTrue(performUpgrade.checkLocalIfToUpgrade(null, true));
		// These are the same three private steps that runUpgrade runs, reached by reflection.
		// InvocationTargetException is unwrapped so that the step's own exception fails the test.
		for (String step : new String[] { "cleanUpgradeDir", "backup", "executeUpgradeInstructions" }) {
			java.lang.reflect.Method m = PerformUpgrade.class.getDeclaredMethod(step);
			m.setAccessible(true);
			try {
				m.invoke(performUpgrade);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}

		assertEquals("a", Files.readString(prg.resolve("entity/tmrhe/tools/a.txt")));
		assertEquals("b", Files.readString(prg.resolve("entity/tmrhe/tools/b.txt")));
	}

	@Test
	void pathFlagsExpandFromTheEntityAndUnknownFlagsAreRefused() throws Exception {
		// $B becomes the program folder plus localBasePath, $N becomes globalName and "$$" becomes
		// one literal "$". So "$B/cfg/$N$$1.cfg" becomes prg/entity/tmrhe/cfg/tmrhe$1.cfg.
		assertEquals(prg.resolve("entity/tmrhe/cfg/tmrhe$1.cfg").toString(), PerformUpgrade.expandPath(prg.toString(), "$B/cfg/$N$$1.cfg"));
		// A path with no flag comes back unchanged.
		assertEquals("/abs/x", PerformUpgrade.expandPath(prg.toString(), "/abs/x"));
		// The unknown flag $Z raises UpgradeFailedException; this overload takes the path alone.
		assertThrows(UpgradeFailedException.class, () -> PerformUpgrade.expandPath("$Z/x"));
	}
}
