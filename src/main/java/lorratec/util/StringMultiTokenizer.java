package lorratec.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A string tokenizer whose delimiters are whole strings (one or several of them, "\t" or " -> "
 * for example). Two consecutive delimiters give an empty token, unless the tokenizer is built to
 * skip the empty tokens. An empty source has no token.
 */
public class StringMultiTokenizer implements Enumeration<Object> {

	private final String source;
	private final String[] delimiters;
	private final boolean skipEmptyTokens;
	/** Start of the unread part of the source; source.length() + 1 once all is read */
	private int position = 0;

	public StringMultiTokenizer(String source, String delimiter) {
		this(source, new String[] { delimiter }, false);
	}

	/**
	 * @param skipEmptyTokens true to skip the empty tokens (consecutive delimiters then count as
	 *            one)
	 */
	public StringMultiTokenizer(String source, String delimiter, boolean skipEmptyTokens) {
		this(source, new String[] { delimiter }, skipEmptyTokens);
	}

	/**
	 * A tokenizer with several delimiters: a token ends at the first of them found.
	 */
	public StringMultiTokenizer(String source, String... delimiters) {
		this(source, delimiters, false);
	}

	/**
	 * A tokenizer with several delimiters (the strings of the list): a token ends at the first
	 * of them found.
	 */
	public StringMultiTokenizer(String source, java.util.List<String> delimiters) {
		this(source, delimiters.toArray(new String[delimiters.size()]), false);
	}

	private StringMultiTokenizer(String source, String[] delimiters, boolean skipEmptyTokens) {
		this.source = (source == null) ? "" : source;
		this.delimiters = delimiters;
		this.skipEmptyTokens = skipEmptyTokens;
		if (this.source.isEmpty()) {
			// An empty or null source starts past the end, so it gives no token at all rather than
			// one empty token.
			position = 1;
		}
		// When skipping, leading delimiters are consumed here so the first token is never empty.
		skipEmpty();
	}

	/**
	 * @return {index of the next delimiter at or after from, its length}, or {-1, 0}
	 */
	private int[] findDelimiter(int from) {
		int best = -1;
		int length = 0;
		for (String d : delimiters) {
			// An empty delimiter would match at every position, so null and empty ones are
			// ignored.
			if (d == null || d.isEmpty()) {
				continue;
			}
			int index = source.indexOf(d, from);
			// The earliest delimiter wins, and at the same index the longer one. With "-" and
			// "->", "a->b" gives "a", "b" and not "a", ">b".
			if (index >= 0 && (best < 0 || index < best || (index == best && d.length() > length))) {
				best = index;
				length = d.length();
			}
		}
		return new int[] { best, length };
	}

	private void skipEmpty() {
		if (!skipEmptyTokens) {
			return;
		}
		boolean found = true;
		while (found && position < source.length()) {
			found = false;
			for (String d : delimiters) {
				// Unlike findDelimiter, this consumes the first delimiter of the array that
				// matches, not the longest.
				if (d != null && !d.isEmpty() && source.startsWith(d, position)) {
					position += d.length();
					found = true;
					break;
				}
			}
		}
		if (position >= source.length() && position > 0) {
			// only delimiters were left: no more token
			position = source.length() + 1;
		}
	}

	public boolean hasMoreTokens() {
		return position <= source.length();
	}

	@Override
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	/**
	 * @return the next token
	 * @throws NoSuchElementException when there is no token left
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		int[] delimiter = findDelimiter(position);
		String token;
		if (delimiter[0] < 0) {
			token = source.substring(position);
			// With no delimiter left, the rest is the last token, even when empty. Without
			// skipping, "a," split at "," gives "a", "".
			position = source.length() + 1;
		} else {
			token = source.substring(position, delimiter[0]);
			position = delimiter[0] + delimiter[1];
			skipEmpty();
		}
		return token;
	}

	@Override
	public Object nextElement() {
		return nextToken();
	}

	/**
	 * @return the whole unread part of the source, delimiters included; no token is left after
	 */
	public String nextTokens() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		// No skipping here: the rest is returned as it is, leading delimiters included.
		String rest = source.substring(position);
		position = source.length() + 1;
		return rest;
	}

	/**
	 * @return the number of tokens left
	 */
	public int countTokens() {
		// Counting reads every remaining token, then restores the position. Each call costs a full
		// pass.
		int savedPosition = position;
		int count = 0;
		while (hasMoreTokens()) {
			nextToken();
			count++;
		}
		position = savedPosition;
		return count;
	}

	/**
	 * @return the number of tokens left
	 */
	public int countRemainingTokens() {
		return countTokens();
	}
}
