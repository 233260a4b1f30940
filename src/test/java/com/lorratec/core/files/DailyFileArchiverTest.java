package com.lorratec.core.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cleanup of the daily archive folders: the folders dated before the retention date are the
 * ones to delete.
 */
class DailyFileArchiverTest {

	@Test
	void foldersWithOneDigitMonthOrDayAreDatedToo(@TempDir Path dir) throws Exception {
		// A month and day of one digit, with no leading zero, must still be read as a date.
		Files.createDirectories(dir.resolve("2020-1-5"));
		Files.createDirectories(dir.resolve("2020-12-31"));
		Files.createDirectories(dir.resolve("2021-02-03"));

		// 2020-1-5 and 2020-12-31 fall before 2021-01-01, and 2021-02-03 is kept, so two folders
		// are deleted.
		List<File> toDelete = new DailyFileArchiver(dir).getDirectoriesToDelete(dir, LocalDate.of(2021, 1, 1));

		assertEquals(2, toDelete.size());
	}
}
