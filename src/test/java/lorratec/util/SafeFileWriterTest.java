package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SafeFileWriter writes a temporary file and moves it over the destination when closed.
 */
class SafeFileWriterTest {

	@Test
	void secondCloseKeepsTheWrittenFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("studyUID.txt").toFile();
		try (SafeFileWriter writer = new SafeFileWriter(file)) {
			writer.write("1.2.3");
			// The explicit close is followed by the one from try-with-resources. The second must
			// leave the file already moved into place.
			writer.close();
		}

		assertEquals("1.2.3", Files.readString(file.toPath()));
	}
}
