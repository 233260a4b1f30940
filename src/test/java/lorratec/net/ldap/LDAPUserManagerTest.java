package lorratec.net.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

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
		Files.write(dir.resolve(LDAPUserConfig.PRIMARY_CONF_FILE_NAME), ("ldap.users.enabled = true\n"
				+ "ldap.users.searchbase = dc=hospital,dc=fr\n"
				+ "ldap.users.group.query = (cn=radiologists)\n"
				+ "ldap.users.group.lorratec.group = radiology\n").getBytes());
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());

		assertThrows(LDAPException.class, () -> LDAPUserManager.getInstance().getAllLorratecUserInLDAP());
	}

	@Test
	void usersPageIsFilledOnTheEventDispatchThread() throws Exception {
		thisLorratecApplication.setProperty("localCfgPath", dir.toString());
		// the configuration folder is taken once, by the first test that reads the configuration
		Path folder = Files.createDirectories(Path.of(LDAPUserConfig.PRIMARY_CONF_FILE_FOLDER_PATH));
		Path cfg = Files.write(folder.resolve(LDAPUserConfig.PRIMARY_CONF_FILE_NAME), ("ldap.users.enabled = true\n"
				+ "ldap.users.server.primary.url = ldap://127.0.0.1:1\n"
				+ "ldap.users.searchbase = dc=hospital,dc=fr\n"
				+ "ldap.users.group.query = (cn=radiologists)\n"
				+ "ldap.users.group.lorratec.group = radiology\n").getBytes());
		LDAPUserManager.reset();
		try {
			// the event thread is kept busy while the page searches: nothing may change the shown table meanwhile
			TableModel[] model = new TableModel[1];
			int[] rows = new int[1];
			SwingUtilities.invokeAndWait(() -> {
				model[0] = new LDAPOnlineInfoListingUser().getTableModel();
				for (int i = 0; i < 20 && model[0].getRowCount() == 1; i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				rows[0] = model[0].getRowCount();
			});
			assertEquals(1, rows[0], "rows changed off the event thread");
			for (int i = 0; i < 100 && rows[0] < 2; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> rows[0] = model[0].getRowCount());
			}
			assertEquals("Connection error", model[0].getValueAt(1, 0));
		} finally {
			LDAPUserManager.reset();
			Files.delete(cfg);
			if (!folder.equals(dir)) {
				Files.delete(folder);
			}
		}
	}
}
