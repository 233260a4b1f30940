package lorratec.extention;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The viewers read their command plugins at start; without localCommandPluginsPath they have none.
 */
class PluginCommandTest {

	@Test
	void noPluginFolderGivesNoPlugin() {
		// This holds only while localCommandPluginsPath is unset in the test run.
		assertTrue(PluginCommand.getExtentions().isEmpty());
	}
}
