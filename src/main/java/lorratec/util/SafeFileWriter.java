/*
 * Writes text into a temporary file next to the target and moves it over the target only on close,
 * so the target is never left holding a partial write. Every write and flush goes straight to the
 * inner writer on the temporary file. Close does the move at most once; later calls return at
 * once. If the writer is garbage collected unclosed, finalize deletes the temporary file and the
 * target is left untouched.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

public class SafeFileWriter extends Writer {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * A plain FileWriter when no charset is given, which uses the platform default charset.
	 */
	private OutputStreamWriter fileWriter;

	private File destinationFile;

	private File tempFile;

	private boolean closed = false;

	public SafeFileWriter(String fileName, Charset encoding) throws IOException {
		this(new File(fileName), encoding);
	}

	public SafeFileWriter(File file) throws IOException {
		this(file, null);
	}

	public SafeFileWriter(File file, Charset encoding) throws IOException {
		super();

		this.destinationFile = file;

		// A bare name such as "out.txt" has no parent, so the temporary file goes in the current
		// directory, keeping it beside the target.
		if (this.destinationFile.getParent() == null) {
			tempFile = FileUtilitiesCommon.getTempFileName(new File("."), this.destinationFile.getName(), ".new");
		} else {
			tempFile = FileUtilitiesCommon.getTempFileName(new File(this.destinationFile.getParent()),
					this.destinationFile.getName(), ".new");
		}

		if (encoding != null) {
			fileWriter = new OutputStreamWriter(new FileOutputStream(tempFile), encoding);
		} else {
			fileWriter = new FileWriter(tempFile);
		}
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// The inner writer is closed first so buffered characters reach the temporary file before
		// it is moved.
		fileWriter.close();

		String errorDetails = "";
		try {
			Path tempFileP = tempFile.toPath();
			Path destinationFileP = destinationFile.toPath();

			// Files.move with REPLACE_EXISTING can replace an empty directory but fails on a
			// non-empty one.
			if (tempFile.isFile() && destinationFile.isDirectory() && destinationFile.exists()) {
				LOGGER.warn(
						"Request to replace FOLDER {} with a FILE {} which would have the same name. This is legitimate but not very common case!",
						destinationFileP, tempFileP);
			}

			Files.move(tempFileP, destinationFileP, StandardCopyOption.REPLACE_EXISTING);

		} catch (Exception e) {
			LOGGER.error("Error to move temp {} '{}' to original {} '{}'.", tempFile.isFile() ? "FILE" : "FOLDER",
					tempFile, destinationFile.isFile() ? "FILE" : "FOLDER", destinationFile);
			errorDetails = e.getMessage();

			e.printStackTrace();
			// Fallback: the && chain renames only after the target was deleted, so if deletion
			// fails the temporary file stays.
			if (tempFile.exists() && destinationFile.delete() && tempFile.renameTo(destinationFile)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Rename {} '{}' to {} '{}'", tempFile.isFile() ? "FILE" : "FOLDER", tempFile,
							destinationFile.isFile() ? "FILE" : "FOLDER", destinationFile);
				}
			}
		}

		// A temporary file still present means both the move and the fallback failed; the error is
		// only logged, close does not rethrow it.
		if (tempFile.exists()) {
			LOGGER.error("Impossible to move temp {} '{}' to original {} '{}'. {}",
					tempFile.isFile() ? "FILE" : "FOLDER", tempFile, destinationFile.isFile() ? "FILE" : "FOLDER",
					destinationFile, errorDetails);
		}

		// Set even after a failed move, so a second close does not retry.
		closed = true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Only an unclosed writer deletes its temporary file; after close the file was already
		// moved or deliberately kept.
		if (!closed && tempFile != null && tempFile.exists()) {
			try {
				tempFile.delete();
			} catch (RuntimeException e) {
				LOGGER.error("Error closing temp file [" + tempFile + "]: " + e);
			}
		}
		super.finalize();
	}

	@Override
	public boolean equals(Object obj) {
		// equals, hashCode and toString all answer for the inner writer, not for this object.
		return fileWriter.equals(obj);
	}

	@Override
	public void flush() throws IOException {
		fileWriter.flush();
	}

	public String getEncoding() {
		return fileWriter.getEncoding();
	}

	@Override
	public int hashCode() {
		return fileWriter.hashCode();
	}

	@Override
	public String toString() {
		return fileWriter.toString();
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		fileWriter.write(cbuf);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		fileWriter.write(cbuf, off, len);
	}

	@Override
	public void write(int c) throws IOException {
		fileWriter.write(c);
	}

	@Override
	public void write(String str) throws IOException {
		fileWriter.write(str);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		fileWriter.write(str, off, len);
	}
}
