package lorratec.momo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document received from the server is written to its file in the cache, whose folders are made first.
 */
class DesplitterTest {

	@Test
	void writesIntoFoldersNotYetMade(@TempDir Path dir) {
		// The parent folders do not exist yet. The file must still be written once close returns
		// true.
		Path file = dir.resolve("store").resolve("2026").resolve("doc.tm");
		Desplitter desplitter = new Desplitter(file.toString());

		assertTrue(desplitter.addObject("header"));
		assertTrue(desplitter.close());
		assertTrue(Files.exists(file));
	}
}
