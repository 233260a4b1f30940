/*
 * Records a Throwable at construction, which captures the creating call stack. If the stream is
 * garbage collected without close having been called, finalize reports that stack through
 * System_Out_Display as a stream left open.
 */
package lorratec.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SentinelFileInputStream extends FileInputStream {
	private boolean closed = false;

	private final Throwable throwable;

	public SentinelFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.throwable = new Throwable();
	}

	public SentinelFileInputStream(FileDescriptor fdObj) {
		super(fdObj);
		this.throwable = new Throwable();
	}

	public SentinelFileInputStream(String name) throws FileNotFoundException {
		super(name);
		this.throwable = new Throwable();
	}

	@Override
	public void close() throws IOException {
		// The flag is set before closing, so a failing close still suppresses the report.
		closed = true;
		super.close();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		if (!closed && this.throwable != null) {
			System_Out_Display.addSaveError(this.throwable, "FileInputStream was not correctly closed. Construction was created here :");
		}
		super.finalize();
	}

}
