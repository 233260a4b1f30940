package lorratec.generic.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * The log window (Help > Show log window) opens on the last part of today's aggregated log of
 * localSysInfoPath, the parts counted as numbers. Needs a display.
 */
class LogWindowTest {

	@Test
	void opensOnTheLastPartOfTodaysLog(@TempDir Path dir) throws Exception {
		// The test is skipped without a display, since the window cannot be made headless.
		assumeFalse(GraphicsEnvironment.isHeadless());
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// Part 10 must win over part 2: compared as text, "2" would sort after "10".
		Files.writeString(dir.resolve("aggregated." + today + ".2.log"), "first part\n");
		Files.writeString(dir.resolve("aggregated." + today + ".10.log"), "last part\n");
		// A higher part from another day must be ignored, because only today's files count.
		Files.writeString(dir.resolve("aggregated.2020-01-31.40.log"), "another day\n");
		thisLorratecApplication.setProperty("localSysInfoPath", dir.toString());

		LogWindow window = new LogWindow("log");
		try {
			assertEquals("aggregated." + today + ".10.log", window.findDefaultFileToDisplay().getName());
		} finally {
			// The window is disposed in finally, so a failed assertion leaves no window open.
			window.dispose();
		}
	}
}
