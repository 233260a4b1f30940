package lorratec.util.parsing;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text file line by line and hands each line to an {@link ILineParser}.
 */
public class SimpleFileParser {

	private final String filePath;

	/**
	 * @param filePath the path of the file to read
	 */
	public SimpleFileParser(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Reads the whole file, in its order.
	 *
	 * @param parser receives the lines
	 * @throws IOException if the file does not exist or cannot be read
	 */
	public void parse(ILineParser parser) throws IOException {
		// FileReader reads with the platform's default charset. The reader is closed even when
		// parseLine throws, and the exception goes on to the caller.
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				parser.parseLine(line);
			}
		}
	}
}
