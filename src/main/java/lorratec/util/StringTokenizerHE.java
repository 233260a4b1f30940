package lorratec.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A string tokenizer that Handles Empty tokens: unlike {@link java.util.StringTokenizer}, two
 * consecutive delimiters give an empty token, and so do a leading or trailing delimiter ("a||b|"
 * split at "|" gives "a", "", "b", ""). Any character of the delimiter string is a delimiter.
 */
public class StringTokenizerHE implements Enumeration<Object> {

	private final String source;
	private final String delimiters;
	/** Start of the next token; source.length() + 1 once every token has been read */
	private int position = 0;

	public StringTokenizerHE(String source, String delimiters) {
		this.source = (source == null) ? "" : source;
		// With no delimiter the whole source is one token. An empty or null source still gives one
		// empty token.
		this.delimiters = (delimiters == null) ? "" : delimiters;
	}

	public boolean hasMoreTokens() {
		// position == length still leaves a token: "a|" gives "a", then "".
		return position <= source.length();
	}

	@Override
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	/**
	 * @return the next token, possibly empty
	 * @throws NoSuchElementException when there is no token left
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		int end = position;
		while (end < source.length() && delimiters.indexOf(source.charAt(end)) < 0) {
			end++;
		}
		String token = source.substring(position, end);
		// end + 1 steps over the delimiter. At the end of the source it lands on length + 1,
		// meaning no token is left.
		position = end + 1;
		return token;
	}

	@Override
	public Object nextElement() {
		return nextToken();
	}

	/**
	 * Restarts the reading at the first token.
	 */
	public void initResearch() {
		position = 0;
	}

	/**
	 * Skips the given number of tokens (as many as are left at most).
	 */
	public void skipField(int count) {
		for (int i = 0; i < count && hasMoreTokens(); i++) {
			nextToken();
		}
	}

	/**
	 * @return the number of tokens left
	 */
	public int countTokens() {
		if (!hasMoreTokens()) {
			return 0;
		}
		int count = 1;
		// Tokens left = delimiters from position + 1. "a||b|" from the start holds 3 delimiters,
		// so 4 tokens.
		for (int i = position; i < source.length(); i++) {
			if (delimiters.indexOf(source.charAt(i)) >= 0) {
				count++;
			}
		}
		return count;
	}
}
