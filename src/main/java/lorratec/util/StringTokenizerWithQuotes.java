package lorratec.util;

/**
 * A separator inside double quotes does not end a token; the quote characters themselves are kept
 * in the token.
 */
public class StringTokenizerWithQuotes {
	// A string tokenizer that takes into account the quotes.
	// an element between quotes will be taken as one, whatever the delimiter
	// is present between them

	private String globalString = null;

	private int searchPos = 0;

	private String separator = null;

	public StringTokenizerWithQuotes(String mainString, String thisSeparator) {
		globalString = mainString;
		separator = thisSeparator;
	}

	public boolean hasMoreElements() {
		// Uses <= so a trailing separator still yields a final empty token; "a," gives "a" then
		// "".
		return searchPos <= globalString.length();
	}

	public String nextToken() {
		int last = searchPos;

		boolean validEndFound = false;

		String subString = null;

		if (searchPos > globalString.length()) {
			return null;
		}

		while (!validEndFound) {
			int posOfNextSeparator = globalString.indexOf(separator, last);

			if (posOfNextSeparator == -1) {
				last = globalString.length();
			} else {
				last = posOfNextSeparator;
			}

			subString = globalString.substring(searchPos, last);

			// an odd number of quotes in the subString means the separator is
			// inside quotes: look for the next one
			if ((StringUtilities.countOccurenciesOf("\"", subString) % 2 == 0) || (last == globalString.length())) {
				validEndFound = true;
			} else
				last++;
		}

		searchPos = last + 1;

		return subString;
	}

}
