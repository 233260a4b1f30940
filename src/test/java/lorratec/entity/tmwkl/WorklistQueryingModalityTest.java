/*
 * Round-trips a worklist client through its XML file: the test loads a shipped client, sets a
 * description and a room that hold XML special characters, writes it, then reads the same file
 * into a fresh object and checks the changed fields along with the AET and modality list.
 */
package lorratec.entity.tmwkl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A worklist client saved from the window (Info, Worklist, Clients) is read back when tmwkl reloads its clients.
 */
class WorklistQueryingModalityTest {

	@Test
	void clientWithAmpersandAndLessThanIsReadBack(@TempDir Path dir) throws Exception {
		File file = dir.resolve("CT1.worklistClient.xml").toFile();
		// writeToFile takes no path and the test expects the write to reach the file last read, so
		// the client is copied into the temporary folder first.
		Files.copy(Path.of("entity/tmwkl/cfg/clients/CT1.worklistClient.xml"), file.toPath());
		WorklistQueryingModality config = new WorklistQueryingModality();
		config.readFromFile(file);
		config.setDescription("CT & MR <room 2>");
		config.setRooms(List.of("R&D"));
		config.writeToFile();

		WorklistQueryingModality read = new WorklistQueryingModality();
		read.readFromFile(file);
		assertEquals("CT & MR <room 2>", read.getDescription());
		assertEquals("CT1", read.getAet());
		assertEquals(List.of("R&D"), read.getRooms());
		assertEquals(List.of("CT"), read.getModalities());
	}
}
