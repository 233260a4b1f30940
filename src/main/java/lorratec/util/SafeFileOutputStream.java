package lorratec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Writes to a temporary ".new" file beside the destination and only moves it over the destination
 * on close, so readers never see a half-written file (the stream counterpart of
 * {@link SafeFileWriter}).
 */
public class SafeFileOutputStream extends OutputStream {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final FileOutputStream fileOutputStream;

	private final File destinationFile;

	private final File tempFile;

	private boolean closed = false;

	public SafeFileOutputStream(String fileName) throws IOException {
		this(new File(fileName));
	}

	public SafeFileOutputStream(File file) throws IOException {
		this.destinationFile = file;
		// A bare file name has no parent, so the temp file goes in the current directory, beside
		// the destination.
		File directory = (file.getParent() == null) ? new File(".") : new File(file.getParent());
		// The temp file sits in the destination's directory so the move stays within one file
		// system.
		tempFile = FileUtilitiesCommon.getTempFileName(directory, file.getName(), ".new");
		fileOutputStream = new FileOutputStream(tempFile);
	}

	@Override
	public void write(int b) throws IOException {
		fileOutputStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		fileOutputStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		fileOutputStream.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		fileOutputStream.flush();
	}

	/**
	 * Closes the temporary file and moves it over the destination.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		// Set before anything can fail. A second close, or a close after a failed move, does
		// nothing and finalize leaves the files alone.
		closed = true;
		// Closing first writes out every byte and releases the handle before the file is moved.
		fileOutputStream.close();
		try {
			Files.move(tempFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.error("Error to move temp file '{}' to '{}': {}", tempFile, destinationFile, e.getMessage());
			// Fallback: delete the destination then rename
			if (!(destinationFile.delete() && tempFile.renameTo(destinationFile))) {
				// Reached when the delete or the rename fails. The written data then remains only
				// in the temp file.
				throw new IOException("Impossible to move temp file '" + tempFile + "' to '" + destinationFile + "'", e);
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		// An unclosed stream leaves its temp file behind; it is deleted so the destination is
		// never replaced by abandoned content.
		if (!closed && tempFile.exists()) {
			try {
				fileOutputStream.close();
				tempFile.delete();
			} catch (IOException | RuntimeException e) {
				LOGGER.error("Error closing temp file [" + tempFile + "]: " + e);
			}
		}
		super.finalize();
	}
}
