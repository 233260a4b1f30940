package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Extracts a zip file into a directory.
 */
public class Unzip {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** true to replace the files that already exist (the default), false to keep them */
	private boolean forceOverwriteIfExist = true;

	/**
	 * @param force true to replace the files that already exist, false to keep them
	 */
	public void setForceOverwriteIfExist(boolean force) {
		this.forceOverwriteIfExist = force;
	}

	/**
	 * Extracts every entry of the zip file under the destination directory (created when
	 * missing).
	 *
	 * @return true when every entry was extracted
	 */
	public boolean unZip(String zipFileName, String destinationDirectory) {
		File destination = new File(destinationDirectory);
		try (ZipFile zipFile = new ZipFile(zipFileName)) {
			// The trailing separator keeps a sibling such as "dest2" from passing the startsWith
			// check for "dest".
			String destinationPath = destination.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destination, entry.getName());
				// Canonical paths resolve ".." and links, so an entry that would land outside the
				// destination stops the whole extraction.
				if (!target.getCanonicalPath().startsWith(destinationPath)) {
					LOGGER.error("Unzip: entry [" + entry.getName() + "] of [" + zipFileName + "] lies outside [" + destination + "]");
					// Entries extracted before this one stay on disk.
					return false;
				}
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						LOGGER.error("Unzip: impossible to create directory [" + target + "]");
						return false;
					}
					continue;
				}
				File parent = target.getParentFile();
				// Parents are created even when the zip holds no directory entry for them.
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					LOGGER.error("Unzip: impossible to create directory [" + parent + "]");
					return false;
				}
				// A kept file still counts as extracted for the return value.
				if (target.exists() && !forceOverwriteIfExist) {
					LOGGER.info("Unzip: [" + target + "] exists, kept");
					continue;
				}
				try (InputStream in = zipFile.getInputStream(entry)) {
					// Without REPLACE_EXISTING, Files.copy fails when the target exists.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// getTime returns -1 when the entry has no time; the copy then keeps the current
				// time.
				if (entry.getTime() > 0) {
					target.setLastModified(entry.getTime());
				}
			}
			return true;
		} catch (IOException e) {
			LOGGER.error("Unzip: impossible to unzip [" + zipFileName + "] into [" + destinationDirectory + "]", e);
			return false;
		}
	}
}
