package lorratec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records where each file was opened so that one collected without close() can be reported with
 * its creation stack trace (as {@link SentinelFileInputStream} does for streams).
 */
public class SentinelRandomAccessFile extends RandomAccessFile {
	private boolean closed = false;

	private final Throwable throwable;

	public SentinelRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
		// Never thrown. It only records the stack of the code that opened the file.
		this.throwable = new Throwable();
	}

	public SentinelRandomAccessFile(String name, String mode) throws FileNotFoundException {
		super(name, mode);
		this.throwable = new Throwable();
	}

	@Override
	public void close() throws IOException {
		// Marked closed before super.close(), so a close that throws is still not reported as a
		// leak.
		closed = true;
		super.close();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		// Runs only when the object is collected, so a leak is reported at an unpredictable time,
		// or never.
		if (!closed && this.throwable != null) {
			System_Out_Display.addSaveError(this.throwable, "RandomAccessFile was not correctly closed. Construction was created here :");
		}
		super.finalize();
	}
}
