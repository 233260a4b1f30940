package lorratec.util.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets the application writes and reads its files with.
 */
public final class Charsets {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
	public static final Charset US_ASCII = StandardCharsets.US_ASCII;

	private Charsets() {
	}

	/**
	 * @param encoding the name of a character set, null or empty for the default one of the system
	 * @return the character set
	 * @throws java.nio.charset.IllegalCharsetNameException if the name is not valid
	 * @throws java.nio.charset.UnsupportedCharsetException if the character set is not available
	 */
	public static Charset getCharset(String encoding) {
		// A null, empty or blank name gives the system default; other names are trimmed, so "
		// UTF-8 " finds UTF-8.
		if (encoding == null || encoding.trim().isEmpty()) {
			return Charset.defaultCharset();
		}
		return Charset.forName(encoding.trim());
	}
}
