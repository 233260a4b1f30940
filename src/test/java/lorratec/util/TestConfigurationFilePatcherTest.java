/*
 * Runs a TestConfigurationFilePatcher wrapper in test mode with no test database URL property, and
 * checks that driver, url and databaseName reach the wrapped listener unchanged and in their
 * original order. The three system properties it touches are saved first and restored in finally,
 * each one either cleared or set back to its old value.
 */
package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test mode without a test database connect string: the database properties file is read with its own connection.
 */
class TestConfigurationFilePatcherTest {

	@TempDir
	Path dir;

	@Test
	void testModeWithoutConnectStringKeepsTheConnectionOfTheFile() throws Exception {
		String[] keys = { TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, TestConfigurationFilePatcher.TEST_DB_URL_KEY,
				TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			saved[i] = System.getProperty(keys[i]);
		}
		List<String> read = new ArrayList<>();
		try {
			System.setProperty(TestConfigurationFilePatcher.TEST_MODE_ENABLED_KEY, "true");
			// The URL key is cleared rather than set to an empty string, because a missing connect
			// string is the case under test.
			System.clearProperty(TestConfigurationFilePatcher.TEST_DB_URL_KEY);
			System.setProperty(TestConfigurationFilePatcher.TEST_TEMPORARY_FOLDER_KEY, dir.toString());
			ConfigurationFileCommon.IConfigurationFileListener listener = new TestConfigurationFilePatcher(TestConfigurationFilePatcher.TEST_DB_URL_KEY)
					.wrap(property -> read.add(property.getName() + "=" + property.getValue()));
			// The properties are fed one at a time, as a configuration file reader would; the two
			// null arguments leave the remaining Property fields unset.
			for (String[] property : new String[][] { { "driver", "org.mariadb.jdbc.Driver" }, { "url", "jdbc:mariadb://127.0.0.1:3306/" },
					{ "databaseName", "tm" } }) {
				listener.onPropertyDefinition(new ConfigurationFileCommon.IConfigurationFileListener.Property(property[0], property[1], null, null));
			}
		} finally {
			for (int i = 0; i < keys.length; i++) {
				// A property that was absent before must be cleared again, because
				// System.setProperty rejects a null value.
				if (saved[i] == null) {
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], saved[i]);
				}
			}
		}
		assertEquals(List.of("driver=org.mariadb.jdbc.Driver", "url=jdbc:mariadb://127.0.0.1:3306/", "databaseName=tm"), read);
	}
}
