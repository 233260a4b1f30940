package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daily database backup keeps the previous triplestore backup by copying the backup folder into
 * its own "yesterday" sub-folder.
 */
class CopyDirIntoSubfolderTest {

	@TempDir
	Path dir;

	@Test
	void folderCopiedIntoItsOwnSubfolderIsCopiedOnce() throws Exception {
		Files.writeString(dir.resolve("backup.nq.zip"), "quads");
		File yesterday = dir.resolve("yesterday").toFile();
		yesterday.mkdirs();
		// The destination lies inside the source. With the last flag false, sub-folders are not
		// copied, so yesterday is never copied into itself.
		FileUtilitiesCommon.copyDir(dir.toString(), yesterday.getPath(), false);
		assertTrue(new File(yesterday, "backup.nq.zip").isFile());
		assertFalse(new File(yesterday, "yesterday").exists());
	}
}
