package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * File and folder operations.
 */
public class FileUtilities extends FileUtilitiesCommon {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The encoding of the text files written by the programs. */
	public static final Charset LORRATEC_DEFAULT_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Receives the packets of a file read by {@link FileUtilities#loadBytesInPackets}.
	 */
	public interface IByteFileLoaderListener {
		/**
		 * @param bytes the bytes of the packet
		 * @param packetNbr the number of the packet, from 0
		 * @param nbOfPackets the number of packets of the file
		 * @return false to stop reading
		 */
		boolean bytesLoaded(byte[] bytes, int packetNbr, int nbOfPackets);
	}

	/**
	 * Order of the files listed by {@link FileUtilities#listOfSortedFiles}.
	 */
	public enum FileSortCriterion {
		SORT_NAME, SORT_LAST_MODIF_DATE
	}

	/**
	 * Size of a folder: its files and the space they use.
	 */
	public static class FolderInfo {
		private final long spaceUsed;
		private final int nbFiles;

		public FolderInfo(long spaceUsed, int nbFiles) {
			this.spaceUsed = spaceUsed;
			this.nbFiles = nbFiles;
		}

		/**
		 * @return the bytes of the files of the folder and its sub-folders
		 */
		public long getSpaceUsed() {
			return spaceUsed;
		}

		/**
		 * @return the number of files of the folder and its sub-folders
		 */
		public int getFileCount() {
			return nbFiles;
		}
	}

	private FileUtilities() {
	}

	// ------------------------------------------------------------------ names and paths

	/**
	 * @return the path between double quotes (for a command line), unchanged when already quoted; without
	 *         quotes where '\\' is not the separator, as Runtime.exec(String) and new File take them literally there
	 */
	public static String quotePath(String path) {
		// The length > 1 test keeps a lone '"' from counting as quoted.
		boolean quoted = path.startsWith("\"") && path.endsWith("\"") && path.length() > 1;
		// For example, "a b" becomes a b outside Windows, and a b becomes "a b" on Windows.
		if (File.separatorChar != '\\') {
			return quoted ? path.substring(1, path.length() - 1) : path;
		}
		return quoted ? path : "\"" + path + "\"";
	}

	public static String quotePath(File file) {
		return quotePath(file.getPath());
	}

	/**
	 * @return the path with '/' replaced by the separator of the platform
	 */
	public static String convertPathToFileSeparator(String path) {
		return (path == null) ? null : path.replace('/', File.separatorChar);
	}

	/**
	 * @return the path with '\' replaced by '/'
	 */
	public static String convertPathToSlash(String path) {
		return (path == null) ? null : path.replace('\\', '/');
	}

	/**
	 * @return the last element of a path written with '/' or '\'
	 */
	public static String getName(String path) {
		String p = convertPathToSlash(path);
		// One trailing slash is dropped, so "a/b/" gives "b"; a null path throws.
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * @return the name of the file, as {@link #getName(String)} gives it for its path
	 */
	public static String getName(File file) {
		return getName(file.getPath());
	}

	/**
	 * @return the name of the folder holding the file of the path
	 */
	public static String getLastDirectoryName(String path) {
		File parent = new File(convertAnyPathToFileSeparator(path)).getParentFile();
		return (parent == null) ? null : parent.getName();
	}

	/**
	 * @return the extension of the file name (without the dot), empty if none
	 */
	public static String getExtension(String fileName) {
		String name = getName(fileName);
		// Only the last dot counts: "a.tar.gz" gives "gz" and ".profile" gives "profile".
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * @return the file name without its extension
	 */
	public static String getBaseFileName(String fileName) {
		String name = getName(fileName);
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? name : name.substring(0, dot);
	}

	public static String getBaseFileName(File file) {
		return getBaseFileName(file.getName());
	}

	/**
	 * @return the path relative to the current folder
	 */
	public static String computeRelativePath(File file) {
		return computeRelativePath(file, new File(System.getProperty("user.dir")));
	}

	/**
	 * @return the name of the first folder of a path under its base folder, for instance "a" for
	 *         base/a/b/file
	 */
	public static String getDirRelativeToBaseDir(String path, String baseDir) {
		// For example, base/a/b/file under base gives "a", and a file directly in base gives its
		// own name.
		String relative = computeRelativePath(new File(path), new File(baseDir));
		relative = convertPathToSlash(relative);
		int slash = relative.indexOf('/');
		return (slash < 0) ? relative : relative.substring(0, slash);
	}

	/**
	 * @return true for a path starting with a drive letter ("C:\...") or "\\"
	 */
	public static boolean isWindowsAbsolutePath(String path) {
		// "C:\x", "c:/x" and "\\server\share" qualify; "C:x" and "/x" do not.
		return path != null && ((path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/'))
				|| path.startsWith("\\\\"));
	}

	/**
	 * @return the disk of a path: the drive ("C:") on Windows, the first folder ("/data") elsewhere
	 */
	public static String extractDiskNameFromPath(String path) {
		// Made absolute first, so a relative path gets the disk of the current folder.
		String p = convertPathToSlash(new File(path).getAbsolutePath());
		if (p.length() >= 2 && p.charAt(1) == ':') {
			return p.substring(0, 2).toUpperCase(Locale.ROOT);
		}
		// A UNC path's disk is server plus share: //srv/share/dir gives //srv/share.
		if (p.startsWith("//")) {
			int end = p.indexOf('/', p.indexOf('/', 2) + 1);
			return (end < 0) ? p : p.substring(0, end);
		}
		// /data/x gives /data, and "/" alone gives "/".
		int end = p.indexOf('/', 1);
		return (end < 0) ? p : p.substring(0, end);
	}

	/**
	 * @return true when both paths are on the same disk
	 */
	public static boolean isSamePhysicalDrive(String path1, String path2) {
		try {
			// File stores need existing paths, so the nearest existing parent stands in for a path
			// not yet created.
			File f1 = existingParent(new File(path1));
			File f2 = existingParent(new File(path2));
			if (f1 != null && f2 != null) {
				return Files.getFileStore(f1.toPath()).equals(Files.getFileStore(f2.toPath()));
			}
		} catch (IOException e) {
			LOGGER.warn("isSamePhysicalDrive: " + e);
		}
		// Falls back to comparing disk names when a path has no existing parent or its store
		// cannot be read.
		return extractDiskNameFromPath(path1).equalsIgnoreCase(extractDiskNameFromPath(path2));
	}

	private static File existingParent(File f) {
		File current = f.getAbsoluteFile();
		while (current != null && !current.exists()) {
			current = current.getParentFile();
		}
		return current;
	}

	/**
	 * @return true when both files are the same file on disk
	 */
	public static boolean compareNames(File file1, File file2) {
		if (file1 == null || file2 == null) {
			// Two nulls are equal, one null is not.
			return file1 == file2;
		}
		try {
			// Canonical paths resolve ".." and links, so two spellings of one file compare equal.
			return file1.getCanonicalPath().equals(file2.getCanonicalPath());
		} catch (IOException e) {
			return file1.getAbsolutePath().equals(file2.getAbsolutePath());
		}
	}

	/**
	 * @return the canonical path of an existing file (a folder when directory is true), null when
	 *         it does not exist
	 */
	public static String checkFile(String path, boolean directory) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		// With directory false any existing path passes, folders included.
		if (!f.exists() || (directory && !f.isDirectory())) {
			return null;
		}
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	/**
	 * @return the size written with its unit, for instance "1.5 MB"
	 */
	public static String sizeToString(long size) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		// Stops at TB, so larger sizes show as thousands of TB. 1572864 gives "1.5 MB" and 1023
		// gives "1023 bytes".
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
		return (unit == 0) ? size + " " + units[0] : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}

	/**
	 * @return the size rounded up to a whole number of blocks
	 */
	public static long roundFileSizeToBlockSize(long size, long blockSize) {
		if (blockSize <= 0) {
			return size;
		}
		// Size 5000 with blocks of 4096 gives 8192; 0 stays 0.
		return ((size + blockSize - 1) / blockSize) * blockSize;
	}

	// ------------------------------------------------------------------ creation

	/**
	 * @return a file that does not exist in the folder: prefix + suffix, or prefix + "_" + number +
	 *         suffix
	 */
	public static File getUniqueFileName(File directory, String prefix, String suffix) {
		String suf = (suffix == null) ? "" : suffix;
		// With prefix "log" and suffix ".txt" the tries are log.txt, log_1.txt, log_2.txt and so
		// on.
		File f = new File(directory, prefix + suf);
		int i = 1;
		while (f.exists()) {
			f = new File(directory, prefix + "_" + i + suf);
			i++;
		}
		return f;
	}

	/**
	 * Creates a new folder in the temporary folder of the program.
	 *
	 * @throws IOException if it cannot be created
	 */
	public static File createTempDirectory(String prefix) throws IOException {
		return createTempDirectory(null, prefix);
	}

	/**
	 * Creates a new folder in a folder (the temporary folder of the program when null).
	 *
	 * @throws IOException if it cannot be created
	 */
	public static File createTempDirectory(File parent, String prefix) throws IOException {
		File dir = getTempFileName(parent, prefix, "");
		// mkdirs() also returns false when the folder already exists, which is reported as a
		// failure here.
		if (!dir.mkdirs()) {
			throw new IOException("Cannot create the folder " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * Creates the folder and its sub-folder "em" (where the documents of a header folder are put).
	 *
	 * @return the path of the "em" folder, null if it cannot be created
	 */
	public static String createHeaderAndEmDir(String headerPath) {
		File em = new File(headerPath, "em");
		// An existing "em" folder is kept. The failure is reported to System_Out_Display and not
		// thrown.
		if (!em.isDirectory() && !em.mkdirs()) {
			System_Out_Display.addSaveError("Cannot create the folder " + em.getAbsolutePath());
			return null;
		}
		return em.getPath();
	}

	/**
	 * Writes a file of the given size filled with zeros.
	 */
	public static void writeEmptyFile(File file, long size) throws IOException {
		createParentDirectories(file);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// An existing longer file is cut down to size.
			raf.setLength(size);
		}
	}

	/**
	 * Sets the date of the file to now, creating it when missing.
	 */
	public static void touch(File file) throws IOException {
		if (!file.exists()) {
			if (!createEmptyFile(file)) {
				throw new IOException("Cannot create " + file.getAbsolutePath());
			}
		} else if (!file.setLastModified(System.currentTimeMillis())) {
			throw new IOException("Cannot change the date of " + file.getAbsolutePath());
		}
	}

	/**
	 * Marks the file (and, for a folder, its content) to be deleted when the program stops.
	 */
	public static void tryToDeleteOnExit(File file) {
		// Registered before its children. Files registered for deletion on exit are removed in
		// reverse order, so the children go first and the folder is empty by then.
		file.deleteOnExit();
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				tryToDeleteOnExit(f);
			}
		}
	}

	// ------------------------------------------------------------------ read and write

	public static byte[] getBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void saveBytes(byte[] bytes, File file) throws IOException {
		createParentDirectories(file);
		Files.write(file.toPath(), bytes);
	}

	public static String getText(File file) throws IOException {
		// Decoded with the platform default charset, unlike the Lorratec variants.
		return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
	}

	/**
	 * @return all the text of a reader (which is not closed)
	 */
	public static String getText(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[8192];
		int n;
		while ((n = reader.read(buffer)) > 0) {
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}

	public static String getText(File file, Charset charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	public static String getText(File file, String charsetName) throws IOException {
		return getText(file, Charset.forName(charsetName));
	}

	public static String getTextLorratecDefaultEncoding(File file) throws IOException {
		return getText(file, LORRATEC_DEFAULT_ENCODING);
	}

	public static List<String> getLines(File file, Charset charset) throws IOException {
		return Files.readAllLines(file.toPath(), charset);
	}

	public static List<String> getLinesDefaultLorratecEncoding(File file) throws IOException {
		return getLines(file, LORRATEC_DEFAULT_ENCODING);
	}

	public static void saveTextDefaultSysEncoding(String text, File file) throws IOException {
		createParentDirectories(file);
		Files.write(file.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	/**
	 * Reads a file in packets handed to a listener.
	 *
	 * @return false if the file cannot be read or the listener stopped the reading
	 */
	public static boolean loadBytesInPackets(File file, int packetSize, IByteFileLoaderListener listener) {
		long length = file.length();
		// There is at least one packet, so an empty file still gives one call with an empty array.
		// Ten bytes in packets of 4 give 3 packets of 4, 4 and 2.
		int nbOfPackets = (int) Math.max(1, (length + packetSize - 1) / packetSize);
		try (InputStream in = new FileInputStream(file)) {
			for (int packet = 0; packet < nbOfPackets; packet++) {
				// The length is read once, so bytes added meanwhile are not read, and a file that
				// shrank ends the reading with false.
				int size = (int) Math.min(packetSize, length - (long) packet * packetSize);
				byte[] bytes = new byte[Math.max(0, size)];
				int read = 0;
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						return false;
					}
					read += n;
				}
				if (!listener.bytesLoaded(bytes, packet, nbOfPackets)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			LOGGER.error("loadBytesInPackets: cannot read " + file.getAbsolutePath(), e);
			return false;
		}
	}

	/**
	 * Uncompresses a gzip file.
	 *
	 * @param deleteSource true to delete the gzip file once uncompressed
	 */
	public static void ungzipFile(String sourceFileName, String destinationFileName, boolean deleteSource) throws IOException {
		File source = new File(sourceFileName);
		File dest = new File(destinationFileName);
		createParentDirectories(dest);
		try (InputStream in = new GZIPInputStream(new FileInputStream(source)); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		if (deleteSource && !source.delete()) {
			throw new IOException("Cannot delete " + source.getAbsolutePath());
		}
	}

	/**
	 * @return true when the bytes read from the start of the file are all 0 (or the file is empty)
	 * @param maxBytes the number of bytes read at most
	 */
	public static boolean isFileEmpty(RandomAccessFile file, int maxBytes) throws IOException {
		// The file pointer is restored even when reading fails.
		long position = file.getFilePointer();
		try {
			file.seek(0);
			// At most maxBytes are read, so a long file is judged on its start only.
			byte[] bytes = new byte[(int) Math.min(maxBytes, file.length())];
			file.readFully(bytes);
			for (byte b : bytes) {
				if (b != 0) {
					return false;
				}
			}
			return true;
		} finally {
			file.seek(position);
		}
	}

	// ------------------------------------------------------------------ copy, move, delete

	/**
	 * Copies a file then checks that the copy has the same length.
	 */
	public static void copyFileWithCheck(String source, String destination) throws IOException, InterruptedException {
		copyFile(source, destination, true);
	}

	/**
	 * Copies a file, telling the progress in percent of the bytes copied.
	 *
	 * @param source path of the file
	 * @param destination path of the copy, or of the folder receiving it
	 * @param progressModel may be null
	 * @throws InterruptedException when the progress model is canceled; the partial copy is then
	 *             deleted
	 */
	public static void copyFile(String source, String destination, ProgressModel progressModel) throws IOException, InterruptedException {
		File src = new File(source);
		File dest = new File(destination);
		// A folder destination receives a file of the same name as the source.
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		createParentDirectories(dest);
		long length = src.length();
		if (progressModel != null) {
			progressModel.setMinimum(0);
			progressModel.setMaximum(100);
			progressModel.setValue(0);
		}
		boolean canceled = false;
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[65536];
			long copied = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				// Cancel is checked once per 64 KB buffer read.
				if (progressModel != null && progressModel.isCanceled()) {
					canceled = true;
					break;
				}
				out.write(buffer, 0, n);
				copied += n;
				if (progressModel != null && length > 0) {
					// 3 MB copied of 12 MB gives 25. An empty file leaves the value at 0.
					progressModel.setValue((int) (copied * 100 / length));
				}
			}
		}
		if (canceled) {
			// After the try, so the output stream is already closed when the partial copy is
			// deleted.
			dest.delete();
			throw new InterruptedException("Copy of " + source + " canceled");
		}
		// The copy keeps the source's modification date.
		dest.setLastModified(src.lastModified());
	}

	/**
	 * Copies files or folders, each to its destination, telling the progress.
	 *
	 * @param copies the destination of each file or folder
	 */
	public static void copyDir(Map<File, File> copies, ProgressModel progressModel) throws IOException, InterruptedException {
		copyDir(copies, progressModel, null);
	}

	/**
	 * Copies files or folders, each to its destination, telling the progress (the number of files
	 * copied).
	 *
	 * @param copies the destination of each file or folder
	 * @param filter the files copied, all when null
	 * @throws InterruptedException when the progress model is canceled
	 */
	public static void copyDir(Map<File, File> copies, ProgressModel progressModel, FileFilter filter) throws IOException, InterruptedException {
		// Every file is listed first, so the progress maximum is the total file count.
		List<File[]> files = new ArrayList<File[]>();
		for (Map.Entry<File, File> copy : copies.entrySet()) {
			List<File> sources = new ArrayList<File>();
			findAllFiles(copy.getKey(), sources, null, true, filter);
			for (File source : sources) {
				// Files found under a folder keep their path relative to it, and a single file
				// goes to the destination as given.
				File destination = copy.getKey().isDirectory() ? new File(copy.getValue(), computeRelativePath(source, copy.getKey())) : copy.getValue();
				files.add(new File[] { source, destination });
			}
		}
		if (progressModel != null) {
			progressModel.setMinimum(0);
			progressModel.setMaximum(files.size());
		}
		int done = 0;
		for (File[] pair : files) {
			if (progressModel != null && progressModel.isCanceled()) {
				// Checked between files only; a file being copied runs to its end.
				throw new InterruptedException("Copy canceled");
			}
			copyFile(pair[0].getPath(), pair[1].getPath(), true);
			done++;
			if (progressModel != null) {
				progressModel.setValue(done);
			}
		}
	}

	/**
	 * Copies the files of a folder accepted by a filter to another folder.
	 */
	public static void copyFiles(File directory, FilenameFilter filter, File destinationDirectory) throws IOException, InterruptedException {
		File[] files = directory.listFiles(filter);
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Sub-folders are skipped.
			if (f.isFile()) {
				copyFile(f.getPath(), new File(destinationDirectory, f.getName()).getPath());
			}
		}
	}

	/**
	 * Deletes a file, trying again after a pause while it fails.
	 *
	 * @return true if the file no longer exists
	 */
	public static boolean deleteFileAndRetry(File file, long waitMillis, int nbTries) {
		for (int i = 0; i < nbTries; i++) {
			// A file already gone counts as deleted.
			if (!file.exists() || file.delete()) {
				return true;
			}
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		// After all tries or an interrupt, success means the file is gone; with nbTries 0 this
		// only checks existence.
		return !file.exists();
	}

	/**
	 * Deletes a folder (see {@link #deleteDir(String, boolean, boolean)}), trying again after a
	 * pause while it fails.
	 */
	public static void deleteDirAndRetry(String path, boolean recursive, boolean keepDirectory, long waitMillis, int nbTries) throws DeleteDirException {
		// Tries at least once even when nbTries is 0, waits waitMillis between tries, and rethrows
		// the last failure.
		for (int i = 1;; i++) {
			try {
				deleteDir(path, recursive, keepDirectory);
				return;
			} catch (DeleteDirException e) {
				if (i >= nbTries) {
					throw e;
				}
			}
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeleteDirException("Interrupted while deleting " + path);
			}
		}
	}

	/**
	 * Deletes a folder, telling the progress.
	 *
	 * @param keepDirectory true to keep the folder itself (emptied)
	 * @throws IOException if a file cannot be deleted
	 */
	public static void deleteDirectory(File directory, ProgressModel progressModel, boolean keepDirectory) throws IOException {
		List<File> files = new ArrayList<File>();
		findAllFiles(directory, files);
		if (progressModel != null) {
			progressModel.setMinimum(0);
			progressModel.setMaximum(files.size());
		}
		int done = 0;
		// The separator is appended so that /data/ab is not taken as lying under /data/a.
		String root = directory.getCanonicalPath() + File.separator;
		// A failed delete is an error only when the file still exists.
		for (File f : files) {
			// A file reached through a link to a folder elsewhere is left: the link itself goes below.
			if (f.getCanonicalPath().startsWith(root) && !f.delete() && f.exists()) {
				throw new IOException("Cannot delete " + f.getAbsolutePath());
			}
			done++;
			if (progressModel != null) {
				progressModel.setValue(done);
			}
		}
		try {
			// deleteDir then removes what remains, keeping the folder itself when keepDirectory is
			// true.
			deleteDir(directory.getPath(), true, keepDirectory);
		} catch (DeleteDirException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the files of a folder whose names match a regular expression.
	 */
	public static void deleteFilesWildcard(File directory, String regex) {
		// The pattern must match the whole name, for instance ".*\.tmp". Sub-folders are not
		// searched.
		Pattern pattern = Pattern.compile(regex);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && pattern.matcher(f.getName()).matches() && !f.delete()) {
					LOGGER.warn("deleteFilesWildcard: cannot delete " + f.getAbsolutePath());
				}
			}
		}
	}

	// ------------------------------------------------------------------ listing and sizes

	/**
	 * Adds to the list the files of the folder and its sub-folders (or the file itself).
	 */
	public static void findAllFiles(File directory, List<File> files) {
		findAllFiles(directory, files, null, true, (FileFilter) null);
	}

	/**
	 * Adds to the list the files of the folder and its sub-folders, until the monitor is canceled.
	 */
	public static void findAllFiles(File directory, List<File> files, ICancelMonitor cancelMonitor) {
		findAllFiles(directory, files, cancelMonitor, true, (FileFilter) null);
	}

	/**
	 * Adds to the list the files of the folder accepted by a filter.
	 *
	 * @param recursive true to look in the sub-folders
	 * @param filter may be null
	 */
	public static void findAllFiles(File directory, List<File> files, ICancelMonitor cancelMonitor, boolean recursive, FileFilter filter) {
		// Checked on each call, so a cancel stops the walk at the next folder or file visited.
		if (cancelMonitor != null && cancelMonitor.isCanceled()) {
			return;
		}
		// A file given in place of a folder is itself the result, when the filter accepts it.
		if (directory.isFile()) {
			if (filter == null || filter.accept(directory)) {
				files.add(directory);
			}
			return;
		}
		File[] children = directory.listFiles();
		// Null when the path is not a folder or cannot be listed, and then nothing is added.
		if (children == null) {
			return;
		}
		for (File child : children) {
			// The filter applies to files only; sub-folders are entered whatever their name.
			if (child.isDirectory()) {
				if (recursive) {
					findAllFiles(child, files, cancelMonitor, true, filter);
				}
			} else if (filter == null || filter.accept(child)) {
				files.add(child);
			}
		}
	}

	/**
	 * Adds to the list the files of the folder whose names a filter accepts.
	 *
	 * @param recursive true to look in the sub-folders
	 */
	public static void findAllFiles(File directory, List<File> files, ICancelMonitor cancelMonitor, boolean recursive, FilenameFilter filter) {
		// The name filter sees each file's parent folder and name.
		findAllFiles(directory, files, cancelMonitor, recursive, (FileFilter) f -> filter.accept(f.getParentFile(), f.getName()));
	}

	/**
	 * @return the files of the folder and its sub-folders accepted by the filter (all when null)
	 */
	public static List<File> listRecursive(File directory, FileFilter filter) {
		List<File> files = new ArrayList<File>();
		findAllFiles(directory, files, null, true, filter);
		return files;
	}

	/**
	 * Adds to the list the paths of the files under a folder, down to a depth (0: the folder only).
	 */
	public static void searchFilesRecursively(List<String> fileNames, String path, int maxDepth) {
		// maxDepth 1 reads the folder and its direct sub-folders.
		File[] children = new File(path).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (maxDepth > 0) {
					searchFilesRecursively(fileNames, child.getPath(), maxDepth - 1);
				}
			} else {
				fileNames.add(child.getPath());
			}
		}
	}

	/**
	 * @return the files of the folder accepted by the filter, sorted
	 */
	public static File[] listOfSortedFiles(File directory, FilenameFilter filter, FileSortCriterion criterion) {
		// Null when the folder cannot be listed.
		File[] files = (filter == null) ? directory.listFiles() : directory.listFiles(filter);
		if (files == null) {
			return null;
		}
		// Any criterion other than SORT_LAST_MODIF_DATE, null included, sorts by name,
		// case-sensitively.
		Comparator<File> comparator = (criterion == FileSortCriterion.SORT_LAST_MODIF_DATE) ? Comparator.comparingLong(File::lastModified) : Comparator.comparing(File::getName);
		Arrays.sort(files, comparator);
		return files;
	}

	/**
	 * @return the folders matching a pattern whose elements may hold '*' and '?', for instance
	 *         /data/*&#47;logs
	 */
	public static List<File> computeDirectoryList(String pattern) {
		List<File> current = new ArrayList<File>();
		String p = convertPathToSlash(pattern);
		// A leading / starts at the root, a drive such as "C:" starts at that drive, and anything
		// else starts at the current folder.
		boolean absolute = p.startsWith("/");
		String[] parts = p.split("/");
		int start = 0;
		if (absolute) {
			current.add(new File("/"));
		} else if (parts.length > 0 && parts[0].length() == 2 && parts[0].charAt(1) == ':') {
			current.add(new File(parts[0] + File.separator));
			start = 1;
		} else {
			current.add(new File("."));
		}
		for (int i = start; i < parts.length; i++) {
			String part = parts[i];
			// Empty parts from "//" or a trailing "/" are skipped.
			if (part.isEmpty()) {
				continue;
			}
			List<File> next = new ArrayList<File>();
			if (part.contains("*") || part.contains("?")) {
				// "log?_*" becomes log._.* and is matched against whole names. Only '.' is
				// escaped, so other regex characters in a part keep their meaning.
				Pattern regex = Pattern.compile(part.replace(".", "\\.").replace("*", ".*").replace("?", "."));
				for (File dir : current) {
					File[] children = dir.listFiles();
					if (children != null) {
						for (File child : children) {
							if (child.isDirectory() && regex.matcher(child.getName()).matches()) {
								next.add(child);
							}
						}
					}
				}
			} else {
				for (File dir : current) {
					File child = new File(dir, part);
					if (child.isDirectory()) {
						next.add(child);
					}
				}
			}
			// Each part narrows the set, and a part matching nothing leaves the list empty.
			current = next;
		}
		return current;
	}

	public static int nbFilesInDirectory(File directory) {
		String[] names = directory.list();
		// Counts files and folders at this level only; 0 when the path is not a folder.
		return (names == null) ? 0 : names.length;
	}

	/**
	 * @return the bytes of the files of the folder and its sub-folders
	 */
	public static long directoryLengthRecursive(File directory) {
		long total = 0;
		for (File f : listRecursive(directory, null)) {
			// Only files count; folders themselves add nothing.
			total += f.length();
		}
		return total;
	}

	public static long nbBytesInDirectory(File directory) {
		return directoryLengthRecursive(directory);
	}

	public static long sizeOfDirectory(File directory) {
		return directoryLengthRecursive(directory);
	}

	/**
	 * @return the bytes of a file, or of a folder and its content
	 */
	public static long sizeOf(File file) {
		return file.isDirectory() ? directoryLengthRecursive(file) : file.length();
	}

	/**
	 * @return the size and number of files of a folder, null if it does not exist
	 */
	public static FolderInfo computeFolderInfo(File directory) {
		// Null here, whereas the size methods give 0 for a missing folder.
		if (!directory.isDirectory()) {
			return null;
		}
		List<File> files = listRecursive(directory, null);
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		return new FolderInfo(size, files.size());
	}

	/**
	 * @return the free space of the disk of the path in MB, -1 if the path does not exist
	 */
	public static long computeDiskFreeSpace(String path) {
		File f = new File(path);
		if (!f.exists()) {
			return -1;
		}
		// Usable space for this JVM in whole MB: 5368709120 bytes give 5120.
		return f.getUsableSpace() / 1024 / 1024;
	}

	// ------------------------------------------------------------------ files being written

	/**
	 * @return true when no other program writes the file (it can be locked)
	 */
	public static boolean isFileWriteFinished(File file) {
		// Checked first because opening with "rw" would create a missing file.
		if (!file.isFile()) {
			return false;
		}
		try (FileChannel channel = new RandomAccessFile(file, "rw").getChannel()) {
			// tryLock returns null when another program holds the lock. Opening with "rw" makes a
			// read-only file count as not finished.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return false;
			}
			lock.release();
			return true;
		} catch (IOException | java.nio.channels.OverlappingFileLockException e) {
			return false;
		}
	}

	/**
	 * @return true while the file grows (its length changes within a second)
	 */
	public static boolean isBeingTransfered(File file) {
		long length = file.length();
		try {
			// Blocks the caller for a second. An interrupt cuts the wait short and stays set.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Also true when the file cannot be locked or no longer exists.
		return file.length() != length || !isFileWriteFinished(file);
	}

	/**
	 * Waits until the file can be moved (no other program writes it), at most the given time.
	 *
	 * @return true if the file can be moved
	 */
	public static boolean waitOrCheckForFileToBeMovable(String path, long maxWaitMillis, boolean debug) {
		File file = new File(path);
		long end = System.currentTimeMillis() + maxWaitMillis;
		while (true) {
			// Checked before the deadline, so a zero wait still gives one check.
			if (isFileWriteFinished(file)) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				if (debug) {
					System.out.println("File [" + path + "] still not movable after " + maxWaitMillis + " ms");
				}
				return false;
			}
			try {
				// Polled every 200 ms.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
