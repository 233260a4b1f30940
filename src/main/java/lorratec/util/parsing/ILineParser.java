package lorratec.util.parsing;

/**
 * Receives the lines of a file read by {@link SimpleFileParser}, one at a time.
 */
public interface ILineParser {

	/**
	 * @param lineToParse a line of the file, without its line end
	 */
	void parseLine(String lineToParse);
}
