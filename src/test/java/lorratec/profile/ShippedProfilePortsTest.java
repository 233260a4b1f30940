package lorratec.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * The programs that run together bind the ports of their shipped profiles: backuper and tmpToolPaper, admin and
 * tmpToolWeb have ports of their own, and tmp keeps the same tmpToolWeb profile as tmpToolWeb.
 */
class ShippedProfilePortsTest {

	@Test
	void programsRunningTogetherHaveDistinctPorts() throws Exception {
		// Set before any profile is read.
		thisLorratecApplication.setProperty("forceUsingOldProfilesAndKeys", "true");

		assertNotEquals(port("backuper/profiles/fr/hospital/backuper.profile"), port("tmpToolPaper/profiles/fr/hospital/tmptoolpaper.profile"));
		assertNotEquals(port("admin/profiles/fr/hospital/admin.profile"), port("tmpToolWeb/profiles/fr/hospital/tmptoolweb.profile"));
		// tmp ships its own copy of the tmptoolweb profile; its port must stay equal to
		// tmpToolWeb's.
		assertEquals(port("tmpToolWeb/profiles/fr/hospital/tmptoolweb.profile"), port("tmp/profiles/fr/hospital/tmptoolweb.profile"));
	}

	private static int port(String file) throws Exception {
		// Paths are under entity/; a file that holds no entity profile fails the cast.
		return ((entityProfile) profile.readFromSpecificFile("entity/" + file)).getPort();
	}
}
