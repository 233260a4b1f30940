package lorratec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * A thread reading the standard (or error) output of a process line by line and handing each line
 * to its listener. Reading the outputs keeps the process from blocking on a full pipe.
 */
public class ProcessOutputStreamReader extends Thread {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Receives the lines read from the process.
	 */
	public interface IProcessOutputStreamListener {
		void onNewLine(ProcessOutputStreamReader reader, String line);
	}

	private final String description;
	private final Process process;
	/**
	 * These fields are read by the running thread. Set them before start(), which makes them
	 * visible to it.
	 */
	private boolean verbose;
	private boolean readErrorOutputStream = false;
	private IProcessOutputStreamListener listener = null;

	/**
	 * @param description the command, for the logs
	 * @param process the process whose output is read
	 * @param verbose true to log every line read
	 */
	public ProcessOutputStreamReader(String description, Process process, boolean verbose) {
		super("ProcessOutputStreamReader " + description);
		this.description = description;
		this.process = process;
		this.verbose = verbose;
		// Daemon, so a reader still blocked on a process that never closes its output does not
		// keep the JVM alive.
		setDaemon(true);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * @param readErrorOutputStream true to read the error output instead of the standard one
	 */
	public void setReadErrorOutputStream(boolean readErrorOutputStream) {
		this.readErrorOutputStream = readErrorOutputStream;
	}

	public void setListener(IProcessOutputStreamListener listener) {
		this.listener = listener;
	}

	public String getDescription() {
		return description;
	}

	public Process getProcess() {
		return process;
	}

	@Override
	public void run() {
		// The stream is chosen once, when run starts. Reading both outputs takes two readers, one
		// of them set to the error stream.
		InputStream in = readErrorOutputStream ? process.getErrorStream() : process.getInputStream();
		String streamName = readErrorOutputStream ? "err" : "out";
		// InputStreamReader decodes with the platform default charset. Closing the reader also
		// closes the process stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			// readLine returns null once the process closes this stream, usually at exit.
			while ((line = reader.readLine()) != null) {
				if (verbose) {
					LOGGER.info("[" + description + "] " + streamName + "> " + line);
				}
				if (listener != null) {
					try {
						listener.onNewLine(this, line);
					} catch (RuntimeException e) {
						LOGGER.error("ProcessOutputStreamReader: listener failed on line [" + line + "] of [" + description + "]", e);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.warn("ProcessOutputStreamReader: reading the " + streamName + " stream of [" + description + "] stopped: " + e);
		}
	}
}
