package lorratec.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds ZIP archives.
 */
public final class ZipUtility {

	private ZipUtility() {
	}

	/**
	 * Writes the content of a directory (its files and sub-directories, with their paths relative
	 * to it) into a ZIP archive.
	 *
	 * @param directory the directory archived
	 * @param zipFile the archive written (replaced if it exists)
	 * @throws IOException if a file cannot be read or the archive cannot be written
	 */
	public static void zipDirectory(File directory, File zipFile) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException("Not a directory: " + directory.getAbsolutePath());
		}
		// Closing the stream writes the end of the archive; try-with-resources does it even when
		// adding a file fails.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// The canonical path of the archive is passed so that an archive lying inside the
			// archived directory is skipped instead of copied into itself.
			addDirectory(zos, directory, "", zipFile.getCanonicalFile());
		}
	}

	private static void addDirectory(ZipOutputStream zos, File directory, String prefix, File zipFile) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Cannot list the directory " + directory.getAbsolutePath());
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// Directories get their own entry ending in '/', so empty ones are kept in the
				// archive.
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				addDirectory(zos, file, name + "/", zipFile);
			} else if (!file.getCanonicalFile().equals(zipFile)) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
