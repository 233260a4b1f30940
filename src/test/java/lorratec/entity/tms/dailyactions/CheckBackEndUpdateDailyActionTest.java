package lorratec.entity.tms.dailyactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.upgrade.Upgrade;

/**
 * The partial upgrade that the back-end update check makes for tmrhe is written where the upgrade server looks for the
 * upgrade files of a client (the "lists" folder of localUpgradePath).
 */
class CheckBackEndUpdateDailyActionTest {

	@Test
	void partialUpgradeIsOfferedByTheUpgradeServer(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("localUpgradePath", dir.toString());
		File jar = Files.write(dir.resolve("backend.jar"), new byte[] { 1, 2, 3 }).toFile();

		// Version 5.02, build 7.
		assertTrue(new CheckBackEndUpdateDailyAction().createTheTmu(jar, "5.02", 7));

		// Looked up in the "lists" folder of localUpgradePath, where the action must have written
		// the file.
		List<String> offered = Upgrade.getAvailableUpgradeInstructionFiles(dir + File.separator + "lists", "tmrhe", 5, 2, 6);
		// The build number is padded to three digits in the file name: 7 becomes 007.
		assertEquals(List.of("tmrhe_upgrade_5.02_5.02.007.tmu"), offered);
	}
}
