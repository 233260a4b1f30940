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
 * TMS-10: the server gives a client of an older sub-version the .tmu of its entity (name, then lines); without a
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

		assertEquals(List.of("OK"), UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.98.0", false, client, "tmaa.hospital.fr"));

		Files.writeString(dir.resolve("restrictedUpgradeClients.upgrade.xml"), "<restrictions/>");
		assertEquals(List.of("tmaa_upgrade_4.98_4.98.1.tmu", "UPGRADE_TITLE \"4.98.1\""),
				UpgradeServer.internalCheckIfUpgradeIsNeeded("tmaa.4.98.0", false, client, "tmaa.hospital.fr"));
	}
}
