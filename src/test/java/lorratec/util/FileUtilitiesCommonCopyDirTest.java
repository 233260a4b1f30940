/*
 * Runs copyDir and deleteDir on real temporary folders: first with their non-recursive flag, to
 * move a folder's own files into one of its sub-folders while the sub-folders stay, then
 * recursively on a folder that holds a symbolic link, to check that the link's target survives.
 */
package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DB backup moves today's files of its folder to its own "backup.yesterday" sub-folder with copyDir and
 * deleteDir not recursive: the files go there once, the sub-folders stay where they are.
 */
class FileUtilitiesCommonCopyDirTest {

	@Test
	void backupFilesMovedToItsOwnSubFolder(@TempDir Path backup) throws Exception {
		Files.writeString(backup.resolve("tm.txt.zip"), "dump");
		File yesterday = backup.resolve("backup.yesterday").toFile();
		File temp = backup.resolve("TempBackup").toFile();
		assertTrue(yesterday.mkdir() && temp.mkdir());

		// Not recursive, so only tm.txt.zip is copied; backup.yesterday is not copied into itself.
		FileUtilitiesCommon.copyDir(backup.toString(), yesterday.getPath(), false);
		FileUtilitiesCommon.deleteDir(backup.toString(), false, true);

		// The sub-folder gets the dump once and nothing else.
		assertArrayEquals(new String[] {"tm.txt.zip"}, yesterday.list());
		assertTrue(temp.isDirectory());
		// The top folder lost its dump but kept both sub-folders.
		assertArrayEquals(new String[] {"TempBackup", "backup.yesterday"}, java.util.Arrays.stream(backup.toFile().list()).sorted().toArray());
	}

	@Test
	void deleteDirLeavesTheTargetOfALinkedFolder(@TempDir Path root) throws Exception {
		Path elsewhere = Files.createDirectory(root.resolve("elsewhere"));
		Files.writeString(elsewhere.resolve("keep.txt"), "data");
		Path dir = Files.createDirectory(root.resolve("dir"));
		Files.createSymbolicLink(dir.resolve("link"), elsewhere);

		FileUtilitiesCommon.deleteDir(dir.toString(), true, false);

		// NOFOLLOW_LINKS checks the folder itself, not whatever a link could point to.
		assertFalse(Files.exists(dir, LinkOption.NOFOLLOW_LINKS));
		assertTrue(Files.isRegularFile(elsewhere.resolve("keep.txt")));
	}
}
