package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file feeder as its command line runs it: the files of the source folder that match the filter are moved to the
 * destination by groups of nbFilesToMove, and the count of moved files is the program's exit code.
 */
class ProgressiveFileMoveTest {

	@Test
	void movesTheMatchingFilesByGroupsAndCountsThem(@TempDir Path dir) throws Exception {
		Path source = Files.createDirectories(dir.resolve("src"));
		Path destination = Files.createDirectories(dir.resolve("dst"));
		for (int i = 1; i <= 7; i++) {
			Files.writeString(source.resolve("US" + i + ".dcm"), "image " + i);
		}
		Files.writeString(source.resolve("CR1.dcm"), "other");
		try {
			// main's own steps (main ends the JVM with the count)
			Constructor<ProgressiveFileMove> constructor = ProgressiveFileMove.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			Method run = ProgressiveFileMove.class.getDeclaredMethod("progressiveFileMove", String[].class);
			run.setAccessible(true);
			int moved = (Integer) run.invoke(constructor.newInstance(), (Object) new String[] { "--sourceDir=" + source,
					"--sourceFilter=US*", "--nbFilesToMove=5", "--destDir=" + destination, "--checkDelay=1", "--nbDestFiles=10", "--loop=false" });

			assertEquals(7, moved);
			String[] arrived = destination.toFile().list();
			Arrays.sort(arrived);
			assertEquals(Arrays.asList("US1.dcm", "US2.dcm", "US3.dcm", "US4.dcm", "US5.dcm", "US6.dcm", "US7.dcm"), Arrays.asList(arrived));
			assertEquals(Arrays.asList("CR1.dcm"), Arrays.asList(source.toFile().list()));
		} finally {
			// the program writes its directory listing batch in the current folder
			new File("dirCommand.bat").delete();
		}
	}

	@Test
	void aConditionFileThatCannotBeReadMovesNothing(@TempDir Path dir) throws Exception {
		Path source = Files.createDirectories(dir.resolve("src"));
		Path destination = Files.createDirectories(dir.resolve("dst"));
		Path other = Files.createDirectories(dir.resolve("else"));
		Files.writeString(source.resolve("US1.dcm"), "image");
		// a folder given as the condition file cannot be read
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				ProgressiveFileMove.class.getName(), "--sourceDir=" + source, "--destDir=" + destination, "--elseDir=" + other,
				"--conditionFile=" + other, "--nbFilesToMove=5", "--checkDelay=1", "--nbDestFiles=10", "--loop=false").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));

		assertEquals(1, p.exitValue());
		assertEquals(Arrays.asList("US1.dcm"), Arrays.asList(source.toFile().list()));
		assertEquals(0, destination.toFile().list().length);
	}
}
