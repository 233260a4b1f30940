package lorratec.net.ldap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * tms's LDAP user synchronisation takes the list of the users of the directory; a list that could not be read must
 * not pass for an empty one, or the synchronisation disables every local user.
 */
class LDAPUserManagerTest {

	@TempDir
	Path dir;

	@Test
	void userListFailsWhenNoServerIsConfigured() throws Exception {
		// Synchronisation is enabled but no server is named, so reading the user list must throw
		// rather than return an empty list.
		Files.write(dir.resolve(LDAPUserConfig.PRIMARY_CONF_FILE_NAME), ("ldap.users.enabled = true\n"
				+ "ldap.users.searchbase = dc=hospital,dc=fr\n"
				+ "ldap.users.group.query = (cn=radiologists)\n"
				+ "ldap.users.group.lorratec.group = radiology\n").getBytes());
		// The manager reads its configuration from this folder, so the file is written before the
		// property points at it.
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());

		assertThrows(LDAPException.class, () -> LDAPUserManager.getInstance().getAllLorratecUserInLDAP());
	}
}
