package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A tool path quoted for a command line (movescu, findscu, storescu...) runs through Runtime.exec(String).
 */
class FileUtilitiesTest {

	@Test
	void quotedToolPathRuns() throws Exception {
		// /bin/echo prints ok without quotes, so the quotes around each argument are removed
		// before the program gets them.
		ExecuteCommand command = new ExecuteCommand(FileUtilities.quotePath(new File("/bin", "echo")) + " " + FileUtilities.quotePath("\"ok\""));
		command.run();
		assertEquals("ok", command.getOutput().trim());
	}
}
