/*
 * Sets the server's version, upgrade folder and configuration folder, writes .tmu files into
 * upgrade/lists and asks internalCheckIfUpgradeIsNeeded whether a tmaa client should upgrade. The
 * answer is either the single line "OK" or the chosen .tmu file's name followed by its lines.
 */
package lorratec.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.IpHostName;

/**
 * The server gives a client of an older sub-version the .tmu of its entity (name, then lines); without a
 * restriction file the client only gets "OK".
 */
class UpgradeServerTest {

	@Test
	void olderClientGetsItsTmu(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("upgrade/lists"));
		Files.writeString(dir.resolve("upgrade/lists/tmaa_upgrade_4.98_4.98.1.tmu"), "UPGRADE_TITLE \"4.98.1\"\n");
		thisLorratecApplication.setProperty("version", "tms.4.98.1");
		thisLorratecApplication.setProperty("localUpgradePath", dir.resolve("upgrade").toString());
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());
		IpHostName client = new IpHostName("127.0.0.1", "localhost");

		// With no restrictedUpgradeClients.upgrade.xml in localCfgPath, the client gets "OK" even
		// though a newer .tmu exists.
		assertEquals(List.of("OK"), UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.98.0", false, client, "tmaa.hospital.fr"));

		Files.writeString(dir.resolve("restrictedUpgradeClients.upgrade.xml"), "<restrictions/>");
		// Once the restriction file exists, even as an empty <restrictions/>, the 4.98.0 client is
		// given the 4.98.1 file: its name first, then its one line.
		assertEquals(List.of("tmaa_upgrade_4.98_4.98.1.tmu", "UPGRADE_TITLE \"4.98.1\""),
				UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.98.0", false, client, "tmaa.hospital.fr"));
	}

	@Test
	void targetAboveTheServerVersionIsNotServedWhenItsMinorHasTwoDigits(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("upgrade/lists"));
		Files.writeString(dir.resolve("upgrade/lists/tmaa_upgrade_4.09_4.12.0.tmu"), "UPGRADE_TITLE \"4.12.0\"\n");
		Files.writeString(dir.resolve("restrictedUpgradeClients.upgrade.xml"), "<restrictions/>");
		// The server is at 4.9.0 and the target is 4.12.0. Compared as numbers, 12 is above 9, so
		// the target lies beyond the server and the answer is "OK"; comparing the text "12" with
		// "9" would give the opposite order.
		thisLorratecApplication.setProperty("version", "tms.4.9.0");
		thisLorratecApplication.setProperty("localUpgradePath", dir.resolve("upgrade").toString());
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());

		assertEquals(List.of("OK"), UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.9.0", false,
				new IpHostName("127.0.0.1", "localhost"), "tmaa.hospital.fr"));
	}

	@Test
	void theLowestTargetIsServedFirstWhenMinorsHaveDifferentDigitCounts(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("upgrade/lists"));
		Files.writeString(dir.resolve("upgrade/lists/tmaa_upgrade_4.08_4.9.0.tmu"), "UPGRADE_TITLE \"4.9.0\"\n");
		Files.writeString(dir.resolve("upgrade/lists/tmaa_upgrade_4.08_4.10.0.tmu"), "UPGRADE_TITLE \"4.10.0\"\n");
		Files.writeString(dir.resolve("restrictedUpgradeClients.upgrade.xml"), "<restrictions/>");
		thisLorratecApplication.setProperty("version", "tms.4.10.0");
		thisLorratecApplication.setProperty("localUpgradePath", dir.resolve("upgrade").toString());
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());

		// The client is at 4.8.0 and the targets are 4.9.0 and 4.10.0. Compared as numbers, 9
		// comes before 10, so the 4.9.0 file is served first; comparing text would put "10" first.
		assertEquals(List.of("tmaa_upgrade_4.08_4.9.0.tmu", "UPGRADE_TITLE \"4.9.0\""),
				UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.8.0", false, new IpHostName("127.0.0.1", "localhost"), "tmaa.hospital.fr"));
	}
}
