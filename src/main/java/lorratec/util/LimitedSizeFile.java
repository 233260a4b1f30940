package lorratec.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/**
 * A text file that lines are appended to and that keeps a bounded size: once it holds more than
 * upperLimit lines, the oldest ones are dropped so that lowerLimit lines remain. A negative limit
 * means no limit.
 */
public class LimitedSizeFile {

	private final File file;
	private final int lowerLimit;
	private final int upperLimit;
	private BufferedWriter writer;
	private int lineCount;

	/**
	 * Opens the file (created when missing) for appending.
	 */
	public LimitedSizeFile(String fileName, int lowerLimit, int upperLimit) throws IOException {
		this.file = new File(fileName);
		this.upperLimit = upperLimit;
		// The lower limit is capped at the upper one, so shrinking always ends at or below the
		// upper limit: lower 10, upper 5 becomes 5.
		this.lowerLimit = (upperLimit >= 0 && lowerLimit > upperLimit) ? upperLimit : lowerLimit;
		// Existing lines are counted so the limit holds across restarts.
		this.lineCount = file.exists() ? Files.readAllLines(file.toPath(), Charset.defaultCharset()).size() : 0;
		this.writer = new BufferedWriter(new FileWriter(file, true));
	}

	/**
	 * Appends a line, then drops the oldest lines when the file exceeds its upper limit.
	 */
	public synchronized void writeLine(String line) throws IOException {
		writer.write(line);
		writer.newLine();
		// Flushed at each line so that shrink reads every line written.
		writer.flush();
		lineCount++;
		if (upperLimit >= 0 && lineCount > upperLimit) {
			shrink();
		}
	}

	private void shrink() throws IOException {
		// Closed before the file is rewritten, so nothing buffered is written after the shrink.
		writer.close();
		List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
		int keep = Math.max(0, lowerLimit);
		List<String> kept = lines.subList(Math.max(0, lines.size() - keep), lines.size());
		try (SafeFileWriter out = new SafeFileWriter(file)) {
			for (String l : kept) {
				out.write(l);
				out.write(System.lineSeparator());
			}
		}
		lineCount = kept.size();
		writer = new BufferedWriter(new FileWriter(file, true));
	}

	public synchronized void close() throws IOException {
		writer.close();
	}
}
