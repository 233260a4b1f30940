package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * File and folder operations used by every program, including the upgrade program.
 */
public class FileUtilitiesCommon {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The line separator of the platform. */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Seeded with the start time so that names differ from those of an earlier run, and atomic so
	 * that concurrent callers never get the same number.
	 */
	private static final AtomicLong tempCounter = new AtomicLong(System.currentTimeMillis());

	/**
	 * Thrown when a folder cannot be deleted.
	 */
	public static class DeleteDirException extends Exception {
		private static final long serialVersionUID = 1L;

		public DeleteDirException(String message) {
			super(message);
		}
	}

	protected FileUtilitiesCommon() {
	}

	// ------------------------------------------------------------------ names

	/**
	 * @return the path with '/' and '\' replaced by the separator of the platform
	 */
	public static String convertAnyPathToFileSeparator(String path) {
		if (path == null) {
			return null;
		}
		// Both separators are mapped, so mixed paths work on any platform; on Unix a backslash
		// inside a name also becomes '/'.
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * @return the text with the characters that cannot be in a file name replaced by '_'
	 */
	public static String convertStringToFileName(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Each character is replaced one for one, so the length is unchanged: "a:b?" gives
			// "a_b_".
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the path of the file relative to the base folder (with the separator of the
	 *         platform), or its absolute path when it is not under the base folder
	 */
	public static String computeRelativePath(File file, File base) {
		String filePath = file.getAbsoluteFile().toPath().normalize().toString();
		String basePath = base.getAbsoluteFile().toPath().normalize().toString();
		// Without the trailing separator, base "/a/b" would match "/a/bc/x" and give "c/x". A root
		// such as "/" already ends with it and is left unchanged.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (filePath.startsWith(basePath)) {
			return filePath.substring(basePath.length());
		}
		return filePath;
	}

	/**
	 * @return a file that does not exist yet in the folder, named prefix + number + suffix
	 * @param directory the folder, null for the temporary folder of the program
	 * @param suffix may be null
	 */
	public static File getTempFileName(File directory, String prefix, String suffix) {
		File dir = directory;
		if (dir == null) {
			String tempPath = thisLorratecApplicationCommon.getProperties("localTempPath");
			// An empty property falls back to the temporary folder of the JVM.
			dir = new File(tempPath.isEmpty() ? System.getProperty("java.io.tmpdir") : tempPath);
		}
		String pre = (prefix == null) ? "" : prefix;
		String suf = (suffix == null) ? "" : suffix;
		File f;
		do {
			// The file is not created; the loop only skips names already on disk.
			f = new File(dir, pre + tempCounter.incrementAndGet() + suf);
		} while (f.exists());
		return f;
	}

	// ------------------------------------------------------------------ creation

	/**
	 * Creates the folders above the file.
	 *
	 * @throws IOException if they cannot be created
	 */
	public static void createParentDirectories(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		// mkdirs returns false when another thread created the folder meanwhile; the second
		// isDirectory check counts that as success.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create the folder " + parent.getAbsolutePath());
		}
	}

	/**
	 * Creates an empty file, replacing the one that exists.
	 *
	 * @return false (and the error is logged) if the file cannot be written
	 */
	public static boolean createEmptyFile(File file) {
		try {
			createParentDirectories(file);
			// Writing no bytes truncates a file that exists.
			Files.write(file.toPath(), new byte[0]);
			return true;
		} catch (IOException e) {
			System_Out_Display.addSaveError(e, "Cannot create the file " + file.getAbsolutePath());
			return false;
		}
	}

	// ------------------------------------------------------------------ copy

	/**
	 * Copies a file.
	 *
	 * @param source path of the file
	 * @param destination path of the copy, or of the folder receiving it
	 */
	public static void copyFile(String source, String destination) throws IOException, InterruptedException {
		copyFile(source, destination, false);
	}

	/**
	 * Copies a file.
	 *
	 * @param source path of the file
	 * @param destination path of the copy, or of the folder receiving it
	 * @param check true to check that the copy has the length of the file
	 * @throws IOException if the copy fails
	 * @throws InterruptedException if the thread is interrupted
	 */
	public static void copyFile(String source, String destination, boolean check) throws IOException, InterruptedException {
		File src = new File(source);
		File dest = new File(destination);
		// When the destination is a folder, the copy keeps the source name.
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		// interrupted() clears the flag; moveFile sets it again when it catches the exception.
		if (Thread.interrupted()) {
			throw new InterruptedException("Copy of " + source + " interrupted");
		}
		createParentDirectories(dest);
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		// Only lengths are compared, not contents.
		if (check && dest.length() != src.length()) {
			throw new IOException("The copy " + dest.getAbsolutePath() + " (" + dest.length() + " bytes) differs from " + source + " (" + src.length() + " bytes)");
		}
	}

	/**
	 * Copies the files of a folder, replacing those of the destination.
	 *
	 * @param source the folder copied
	 * @param destination the folder receiving the content
	 * @param recursive true to copy the subfolders too (the backup of the DB copies a folder's files into its own subfolder)
	 */
	public static void copyDir(String source, String destination, boolean recursive) throws IOException {
		File src = new File(source);
		File dest = new File(destination);
		if (!src.isDirectory()) {
			throw new IOException("Not a folder: " + src.getAbsolutePath());
		}
		if (!dest.isDirectory() && !dest.mkdirs()) {
			throw new IOException("Cannot create the folder " + dest.getAbsolutePath());
		}
		File[] files = src.listFiles();
		if (files == null) {
			throw new IOException("Cannot read the folder " + src.getAbsolutePath());
		}
		for (File f : files) {
			File target = new File(dest, f.getName());
			if (f.isDirectory()) {
				if (recursive) {
					copyDir(f.getPath(), target.getPath(), true);
				}
			} else {
				Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	// ------------------------------------------------------------------ move

	/**
	 * Moves a file by renaming it.
	 *
	 * @return true if the file was moved
	 */
	public static boolean moveFile(File source, File destination) {
		return moveFile(source, destination, false);
	}

	/**
	 * Moves a file.
	 *
	 * @param copyIfRenameFails true to copy then delete the file when it cannot be renamed (other
	 *            disk)
	 * @return true if the file was moved
	 */
	public static boolean moveFile(File source, File destination, boolean copyIfRenameFails) {
		try {
			createParentDirectories(destination);
		} catch (IOException e) {
			LOGGER.error("moveFile: " + e.getMessage());
			return false;
		}
		// The existing destination file is deleted first because renameTo can fail on some
		// platforms when the target exists.
		if (destination.exists() && destination.isFile() && !destination.delete()) {
			LOGGER.error("moveFile: cannot replace " + destination.getAbsolutePath());
			return false;
		}
		if (source.renameTo(destination)) {
			return true;
		}
		if (!copyIfRenameFails) {
			return false;
		}
		try {
			// A folder is copied whole and then deleted; if that delete fails, false is returned
			// although the copy is complete.
			if (source.isDirectory()) {
				copyDir(source.getPath(), destination.getPath(), true);
				deleteDir(source.getPath(), true, false);
			} else {
				copyFile(source.getPath(), destination.getPath(), true);
				if (!source.delete()) {
					LOGGER.error("moveFile: " + source.getAbsolutePath() + " copied but not deleted");
					return false;
				}
			}
			return true;
		} catch (IOException | DeleteDirException e) {
			LOGGER.error("moveFile: cannot move " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), e);
			return false;
		} catch (InterruptedException e) {
			// Restores the flag cleared by interrupted() so that callers still see the
			// interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Moves a file given by its path by renaming it.
	 *
	 * @return true if the file was moved
	 */
	public static boolean moveFile(String source, String destination) {
		return moveFile(source, destination, false);
	}

	/**
	 * Moves a file given by its path.
	 */
	public static boolean moveFile(String source, String destination, boolean copyIfRenameFails) {
		return moveFile(new File(source), new File(destination), copyIfRenameFails);
	}

	/**
	 * Moves the files of a folder accepted by a filter to another folder.
	 *
	 * @return the names of the files moved
	 */
	public static String[] moveFiles(File directory, FilenameFilter filter, File destinationDirectory) {
		List<String> moved = new ArrayList<String>();
		// Null when the folder cannot be read or is not a folder; nothing is moved and an empty
		// array is returned.
		String[] names = directory.list(filter);
		if (names != null) {
			for (String name : names) {
				if (moveFile(new File(directory, name), new File(destinationDirectory, name), true)) {
					moved.add(name);
				}
			}
		}
		// Files that failed are left out; moveFile has logged why.
		return moved.toArray(new String[moved.size()]);
	}

	// ------------------------------------------------------------------ delete

	/**
	 * Deletes a folder and its content.
	 */
	public static void deleteDir(String path) throws DeleteDirException {
		deleteDir(path, true, false);
	}

	/**
	 * Deletes the content of a folder.
	 *
	 * @param path the folder
	 * @param recursive true to delete the subfolders too, false to delete only its files (the backup of the DB keeps
	 *            its subfolders of earlier backups)
	 * @param keepDirectory true to keep the folder itself
	 * @throws DeleteDirException if something could not be deleted
	 */
	public static void deleteDir(String path, boolean recursive, boolean keepDirectory) throws DeleteDirException {
		File dir = new File(path);
		// A missing folder counts as already deleted.
		if (!dir.exists()) {
			return;
		}
		List<String> failures = new ArrayList<String>();
		deleteContent(dir, recursive, failures);
		// The folder is only deleted when all its content was, so the error lists the entries that
		// blocked it instead of the folder.
		if (!keepDirectory && failures.isEmpty() && !dir.delete()) {
			failures.add(dir.getAbsolutePath());
		}
		if (!failures.isEmpty()) {
			throw new DeleteDirException("Cannot delete " + failures);
		}
	}

	private static void deleteContent(File dir, boolean recursive, List<String> failures) {
		File[] files = dir.listFiles();
		// Null for a plain file or an unreadable folder; a plain file given as path is then
		// deleted by deleteDir itself.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Without recursion, subfolders are neither emptied nor deleted.
				if (!recursive) {
					continue;
				}
				// isDirectory follows links, so a link to a folder is only deleted itself; the
				// content of its target is kept.
				if (!Files.isSymbolicLink(f.toPath())) {
					deleteContent(f, true, failures);
				}
			}
			if (!f.delete()) {
				failures.add(f.getAbsolutePath());
			}
		}
	}
}
