package lorratec.util;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Static helpers on strings: tokenizing, replacing, formatting, escaping.
 */
public class StringUtilities {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Default format of one element in format1DMatrix / format2DMatrix */
	private static final String DEFAULT_MATRIX_ELEMENT_FORMAT = "%10.4f";

	/** Names of the values hidden by maskPasswordForLogging */
	private static final String[] PASSWORD_KEYS = { "password", "passwd", "pwd", "pass" };

	private StringUtilities() {
	}

	// ------------------------------------------------------------------ replacing and removing

	/**
	 * Replaces every occurrence of oldString (taken literally) by newString.
	 *
	 * @return the new string, null for a null source
	 */
	public static String replace(String source, String oldString, String newString) {
		// An empty oldString would make String.replace insert newString between every pair of
		// characters.
		if (source == null || oldString == null || oldString.isEmpty()) {
			return source;
		}
		// String.replace is literal, so regex characters in oldString need no escaping.
		return source.replace(oldString, (newString == null) ? "" : newString);
	}

	/**
	 * Removes from the source every occurrence of the given strings.
	 */
	public static String removeFromString(String source, String[] toRemove, boolean caseSensitive) {
		if (source == null || toRemove == null) {
			return source;
		}
		String result = source;
		for (String r : toRemove) {
			if (r == null || r.isEmpty()) {
				continue;
			}
			if (caseSensitive) {
				result = result.replace(r, "");
			} else {
				StringBuilder sb = new StringBuilder();
				// Indexes found in the lower-case copy are applied to result. This assumes
				// lower-casing keeps every character at its position.
				String lower = result.toLowerCase(Locale.ROOT);
				String lowerR = r.toLowerCase(Locale.ROOT);
				int from = 0;
				int index;
				while ((index = lower.indexOf(lowerR, from)) >= 0) {
					sb.append(result, from, index);
					from = index + r.length();
				}
				sb.append(result.substring(from));
				result = sb.toString();
			}
		}
		return result;
	}

	/**
	 * Removes every character of source that appears in characters.
	 */
	public static String removeGivenCharacters(String source, String characters) {
		if (source == null || characters == null) {
			return source;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (characters.indexOf(c) < 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces every run of consecutive occurrences of toReduce by one occurrence.
	 */
	public static String removeMultipleOccurences(String source, String toReduce) {
		if (source == null || toReduce == null || toReduce.isEmpty()) {
			return source;
		}
		String doubled = toReduce + toReduce;
		String result = source;
		// One pass can leave a run: "aaaa" with "a" becomes "aa" and needs a second pass.
		while (result.contains(doubled)) {
			result = result.replace(doubled, toReduce);
		}
		return result;
	}

	/**
	 * Replaces every run of white spaces by one space.
	 */
	public static String removeMultipleSpaces(String source) {
		// Matches only the space character. Tabs and line breaks are left as they are.
		return (source == null) ? null : source.replaceAll(" {2,}", " ");
	}

	/**
	 * Removes the leading zeros of a number ("007" gives "7", "000" gives "0").
	 */
	public static String removeLeadingZeros(String source) {
		if (source == null) {
			return null;
		}
		int i = 0;
		// Stops before the last character, so "000" keeps one '0' and "" stays "".
		while (i < source.length() - 1 && source.charAt(i) == '0') {
			i++;
		}
		return source.substring(i);
	}

	/**
	 * Removes the indentation (leading blanks and tabs) of a line.
	 */
	public static String removeIdentation(String source) {
		if (source == null) {
			return null;
		}
		int i = 0;
		while (i < source.length() && (source.charAt(i) == ' ' || source.charAt(i) == '\t')) {
			i++;
		}
		return source.substring(i);
	}

	/**
	 * Removes the characters of characters at both ends of source.
	 */
	public static String trim(String source, String characters) {
		if (source == null || characters == null) {
			return source;
		}
		int begin = 0;
		int end = source.length();
		while (begin < end && characters.indexOf(source.charAt(begin)) >= 0) {
			begin++;
		}
		// end > begin makes a string made only of trimmed characters give "".
		while (end > begin && characters.indexOf(source.charAt(end - 1)) >= 0) {
			end--;
		}
		return source.substring(begin, end);
	}

	/**
	 * Removes the trailing component separators '^' of a DICOM person name ("DOE^JOHN^^" gives
	 * "DOE^JOHN").
	 */
	public static String trimHats(String name) {
		if (name == null) {
			return null;
		}
		int end = name.length();
		while (end > 0 && name.charAt(end - 1) == '^') {
			end--;
		}
		return name.substring(0, end);
	}

	/**
	 * Removes one pair of enclosing double (or single) quotes.
	 */
	public static String removeExternalQuotes(String source) {
		if (source == null || source.length() < 2) {
			return source;
		}
		char first = source.charAt(0);
		char last = source.charAt(source.length() - 1);
		if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
			return source.substring(1, source.length() - 1);
		}
		return source;
	}

	/**
	 * Replaces the accented letters by their plain letters ("é" gives "e").
	 */
	public static String removeAccentuetedCharacters(String source) {
		if (source == null) {
			return null;
		}
		// NFD splits "é" into "e" plus a combining accent, which the regex then removes.
		return Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Reduces a string to ASCII: accents removed, any other non ASCII character dropped.
	 */
	public static String reduceToASCII(String source) {
		if (source == null) {
			return null;
		}
		// Letters with no decomposition are dropped, not replaced: "straße" gives "strae".
		return removeAccentuetedCharacters(source).replaceAll("[^\\x00-\\x7F]", "");
	}

	/**
	 * Removes the prototype mark from a viewer title.
	 */
	public static String removePrototypeFromTitle(String title) {
		if (title == null) {
			return null;
		}
		// Case-insensitive, with optional brackets and leading blanks: "Viewer [PROTOTYPE]" gives
		// "Viewer".
		return title.replaceAll("(?i)\\s*[\\(\\[]?prototype[\\)\\]]?", "").trim();
	}

	// ------------------------------------------------------------------ tokens

	/**
	 * @return the tokens of source split at any character of delimiters (as StringTokenizer does:
	 *         no empty token), with the delimiters as tokens when returnDelimiters is true
	 */
	public static String[] getTokens(String source, String delimiters, boolean returnDelimiters) {
		if (source == null) {
			return new String[0];
		}
		StringTokenizer st = new StringTokenizer(source, delimiters, returnDelimiters);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = st.nextToken();
		}
		return result;
	}

	public static String[] getTokens(String source, String delimiters) {
		return getTokens(source, delimiters, false);
	}

	public static List<String> getTokensList(String source, String delimiters, boolean returnDelimiters) {
		// Copied because Arrays.asList returns a fixed-size list.
		return new ArrayList<>(Arrays.asList(getTokens(source, delimiters, returnDelimiters)));
	}

	public static List<String> getTokensList(String source, String delimiters) {
		return getTokensList(source, delimiters, false);
	}

	/**
	 * @return the tokens of source split at any character of delimiters, the empty ones included
	 *         ("a,,b" gives "a", "", "b")
	 */
	public static String[] getTokensHE(String source, String delimiters) {
		if (source == null) {
			return new String[0];
		}
		StringTokenizerHE st = new StringTokenizerHE(source, delimiters);
		List<String> result = new ArrayList<>();
		while (st.hasMoreTokens()) {
			result.add(st.nextToken());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Splits a string made by {@link #escapeString(String, char, char)} with '\\' as escape
	 * character: the separators preceded by '\\' stay in the tokens, the escape characters are
	 * removed, empty tokens are kept.
	 */
	public static Vector<String> getEscapedTokensHE(String source, char separator) {
		Vector<String> result = new Vector<>();
		if (source == null) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// An escape character takes the next character as it is, separator or not. A backslash
			// in last position is kept as a plain character.
			if (c == '\\' && i + 1 < source.length()) {
				current.append(source.charAt(++i));
			} else if (c == separator) {
				result.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// The last token is always added, so "" gives one empty token and "a," gives "a", "".
		result.add(current.toString());
		return result;
	}

	/**
	 * Puts escapeChar before every toEscape and every escapeChar of source.
	 */
	public static String escapeString(String source, char toEscape, char escapeChar) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length() + 8);
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// The escape character is escaped too, so getEscapedTokensHE reads the text back:
			// "a,b\c" becomes "a\,b\\c".
			if (c == toEscape || c == escapeChar) {
				sb.append(escapeChar);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the remaining tokens of the tokenizer joined with separator
	 */
	public static String getNextTokensFromStringTokenizer(StringTokenizer st, String separator) {
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreTokens()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(st.nextToken());
		}
		return sb.toString();
	}

	/**
	 * @return the lines of the text (separated by \r\n, \n or \r)
	 */
	public static String[] extractLinesFromString(String text) {
		if (text == null) {
			return new String[0];
		}
		// "\r\n" comes first so a CRLF counts as one break. split drops trailing empty lines:
		// "a\n\n" gives just "a".
		return text.split("\r\n|\n|\r");
	}

	/**
	 * @return the number of occurrences of pattern in source
	 */
	public static int countOccurenciesOf(String pattern, String source) {
		if (pattern == null || source == null || pattern.isEmpty()) {
			return 0;
		}
		int count = 0;
		int index = source.indexOf(pattern);
		while (index >= 0) {
			count++;
			// Skipping the whole match keeps occurrences from overlapping: "aa" occurs once in
			// "aaa".
			index = source.indexOf(pattern, index + pattern.length());
		}
		return count;
	}

	/**
	 * @return the lowest position in source of one of the candidates, -1 when none is found
	 */
	public static int indexOfFirst(String source, String[] candidates) {
		int result = -1;
		if (source == null || candidates == null) {
			return result;
		}
		for (String candidate : candidates) {
			int index = source.indexOf(candidate);
			// An empty candidate is found at 0 and so always wins.
			if (index >= 0 && (result < 0 || index < result)) {
				result = index;
			}
		}
		return result;
	}

	/**
	 * @return true when every character of source belongs to allowed
	 */
	public static boolean containsOnly(String source, String allowed) {
		if (source == null) {
			return false;
		}
		// An empty source contains only allowed characters and gives true.
		for (int i = 0; i < source.length(); i++) {
			if (allowed.indexOf(source.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Wildcard match: '*' stands for any sequence of characters, '?' for one character.
	 */
	public static boolean matchWildcardString(String pattern, String value) {
		if (pattern == null || value == null) {
			// Two nulls match each other, while a single null matches nothing.
			return pattern == value;
		}
		int p = 0;
		int v = 0;
		int starP = -1;
		int starV = 0;
		while (v < value.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
				p++;
				v++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				// Remembers the last '*' and where in value it started matching.
				starP = p++;
				starV = v;
			} else if (starP >= 0) {
				// On a mismatch, that star absorbs one more character and matching resumes after
				// it. Only the last star needs to backtrack.
				p = starP + 1;
				v = ++starV;
			} else {
				return false;
			}
		}
		// Trailing stars match the empty string, so "a*" matches "a".
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	// ------------------------------------------------------------------ joining

	/**
	 * @return the elements (toString) joined with separator
	 */
	public static String concatenateStrings(Iterable<?> elements, String separator) {
		StringBuilder sb = new StringBuilder();
		if (elements != null) {
			boolean first = true;
			for (Object o : elements) {
				if (!first) {
					sb.append(separator);
				}
				// A null element is written as "null".
				sb.append(o);
				first = false;
			}
		}
		return sb.toString();
	}

	public static String concatenateStrings(Object[] elements, String separator) {
		return (elements == null) ? "" : concatenateStrings(Arrays.asList(elements), separator);
	}

	/**
	 * @return the elements joined with separator
	 */
	public static String getListAsString(Iterable<?> list, String separator) {
		return concatenateStrings(list, separator);
	}

	/**
	 * @return the elements joined with ",", read back by {@link #getListString(String)}
	 */
	public static String getListAsString(Iterable<?> list) {
		return concatenateStrings(list, ",");
	}

	/**
	 * @return the elements of a string made by {@link #getListAsString(Iterable)}
	 */
	public static List<String> getListString(String value) {
		List<String> result = new ArrayList<>();
		if (value != null && !value.isEmpty()) {
			// Elements are trimmed and trailing empty ones dropped. An element holding ',' comes
			// back as several.
			for (String s : value.split(",")) {
				result.add(s.trim());
			}
		}
		return result;
	}

	/**
	 * @return the columns joined with tabulations, each column cleared of tabulations and line
	 *         breaks
	 */
	public static String buildTsv(List<?> columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sb.append('\t');
			}
			Object o = columns.get(i);
			if (o != null) {
				// Tabs and line breaks would shift columns or split the row, so they become
				// spaces. null gives an empty column.
				sb.append(o.toString().replaceAll("[\t\r\n]", " "));
			}
		}
		return sb.toString();
	}

	/**
	 * Inserts toInsert after the first occurrence of marker; source is returned unchanged when it
	 * has no marker.
	 */
	public static String insertAfter(String source, String marker, String toInsert) {
		if (source == null || marker == null) {
			return source;
		}
		int index = source.indexOf(marker);
		if (index < 0) {
			return source;
		}
		index += marker.length();
		return source.substring(0, index) + toInsert + source.substring(index);
	}

	/**
	 * Among names that differ only by their separators, the one giving the most: the longest
	 * once the separators are removed, then the one with the most separators (most structured).
	 */
	public static String getBestName(List<String> names, String separators) {
		String best = null;
		int bestLength = -1;
		int bestSeparators = -1;
		if (names == null) {
			return null;
		}
		for (String name : names) {
			if (name == null) {
				continue;
			}
			// Length without separators or outer blanks. "AB-CD" and "ABCD" both count 4, and
			// "AB-CD" wins with one separator. On a full tie the first name stays.
			int length = removeGivenCharacters(name, separators).trim().length();
			int nbSeparators = name.length() - removeGivenCharacters(name, separators).length();
			if (length > bestLength || (length == bestLength && nbSeparators > bestSeparators)) {
				best = name;
				bestLength = length;
				bestSeparators = nbSeparators;
			}
		}
		return best;
	}

	// ------------------------------------------------------------------ formatting

	/**
	 * Formats a message with {@link MessageFormat}: {0}, {1}... are replaced by the arguments.
	 */
	public static String formatMessage(String pattern, Object... arguments) {
		if (pattern == null) {
			return null;
		}
		try {
			// MessageFormat reads a single quote as the start of quoted text: "don't {0}" must be
			// written "don''t {0}" or {0} is not replaced.
			return MessageFormat.format(pattern, arguments);
		} catch (IllegalArgumentException e) {
			LOGGER.warn("StringUtilities.formatMessage: bad pattern [" + pattern + "]: " + e);
			return pattern;
		}
	}

	/**
	 * @return the number with the given count of decimals
	 */
	public static String formatNumber(double value, int decimals) {
		// Locale.US keeps '.' as decimal separator whatever the default locale. A negative count
		// gives no decimals.
		return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
	}

	/**
	 * @return the value rounded to the given count of decimals
	 */
	public static Float limitDecimals(double value, int decimals) {
		// Math.round rounds halves towards positive infinity: -0.125 with 2 gives -0.12, while
		// MathTools.round gives -0.13.
		return Float.valueOf((float) (Math.round(value * Math.pow(10, decimals)) / Math.pow(10, decimals)));
	}

	/**
	 * @return the value with leading zeros up to length characters
	 */
	public static String zeroPrepend(long value, int length) {
		return fillWithPrecedingZero(String.valueOf(value), length);
	}

	/**
	 * @return the string with leading zeros up to length characters
	 */
	public static String fillWithPrecedingZero(String value, int length) {
		StringBuilder sb = new StringBuilder();
		if (value == null) {
			value = "";
		}
		// A value already as long as length or longer is returned unchanged, never cut.
		for (int i = value.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(value).toString();
	}

	/**
	 * @return the last length characters of source (source itself when shorter)
	 */
	public static String end(String source, int length) {
		if (source == null || source.length() <= length) {
			return source;
		}
		return source.substring(source.length() - length);
	}

	/**
	 * @return the first maxLength characters of source (source itself when shorter)
	 */
	public static String limitString(String source, int maxLength) {
		if (source == null || source.length() <= maxLength) {
			return source;
		}
		// A negative maxLength gives "".
		return source.substring(0, Math.max(0, maxLength));
	}

	/**
	 * Cuts the text in lines of at most width characters, at the spaces where possible.
	 */
	public static String wrapString(String source, int width) {
		if (source == null || source.length() <= width) {
			return source;
		}
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (String word : source.split(" ")) {
			// A word longer than width is cut into pieces of width characters, each on its own
			// line. Split at single spaces, so consecutive spaces give empty words.
			while (word.length() > width) {
				if (lineLength > 0) {
					sb.append('\n');
				}
				sb.append(word, 0, width).append('\n');
				word = word.substring(width);
				lineLength = 0;
			}
			// + 1 for the space that would join the word to the line.
			if (lineLength > 0 && lineLength + 1 + word.length() > width) {
				sb.append('\n');
				lineLength = 0;
			} else if (lineLength > 0) {
				sb.append(' ');
				lineLength++;
			}
			sb.append(word);
			lineLength += word.length();
		}
		return sb.toString();
	}

	/**
	 * Puts the character at the given index in upper or lower case.
	 */
	public static String changeCharCase(String source, int index, boolean upperCase) {
		if (source == null || index < 0 || index >= source.length()) {
			return source;
		}
		char c = source.charAt(index);
		c = upperCase ? Character.toUpperCase(c) : Character.toLowerCase(c);
		return source.substring(0, index) + c + source.substring(index + 1);
	}

	/**
	 * @return the vector, each element formatted with elementFormat (a {@link String#format}
	 *         pattern, a default one for null), separated by spaces
	 */
	public static String format1DMatrix(double[] vector, String elementFormat) {
		if (vector == null) {
			return "null";
		}
		String format = (elementFormat == null) ? DEFAULT_MATRIX_ELEMENT_FORMAT : elementFormat;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vector.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Locale.US keeps '.' as decimal separator, so the output can be read back by
			// parse1DMatrix.
			sb.append(String.format(Locale.US, format, vector[i]));
		}
		return sb.toString();
	}

	/**
	 * @return the matrix, one line per row (see {@link #format1DMatrix(double[], String)})
	 */
	public static String format2DMatrix(double[][] matrix, String elementFormat) {
		if (matrix == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < matrix.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(format1DMatrix(matrix[i], elementFormat));
		}
		return sb.toString();
	}

	/**
	 * Reads a vector of numbers separated by spaces, commas or semicolons (enclosing brackets
	 * allowed).
	 *
	 * @throws NumberFormatException when a value is not a number
	 */
	public static double[] parse1DMatrix(String value) {
		// value must not be null. One leading opening bracket and one trailing closing bracket are
		// removed, whatever their kinds.
		String cleaned = value.trim().replaceAll("^[\\[\\(\\{]|[\\]\\)\\}]$", "").trim();
		if (cleaned.isEmpty()) {
			return new double[0];
		}
		// Runs of separators count as one, so "1, 2" gives two values. A leading separator leaves
		// an empty first element, which throws NumberFormatException.
		String[] elements = cleaned.split("[\\s,;]+");
		double[] result = new double[elements.length];
		for (int i = 0; i < elements.length; i++) {
			result[i] = Double.parseDouble(elements[i]);
		}
		return result;
	}

	// ------------------------------------------------------------------ escaping

	/**
	 * Escapes the XML special characters (&amp; &lt; &gt; &quot; &apos;).
	 */
	public static String prepareStringForXML(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length() + 16);
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// One pass over the source, so the entities written are never escaped again, and
			// "&lt;" in the input becomes "&amp;lt;".
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the escape sequences of the text (\n, \r, \t, \\, \", \') by the characters they
	 * stand for.
	 */
	public static String transformToEscapedChars(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\\' && i + 1 < source.length()) {
				char n = source.charAt(i + 1);
				switch (n) {
				case 'n':
					sb.append('\n');
					i++;
					continue;
				case 'r':
					sb.append('\r');
					i++;
					continue;
				case 't':
					sb.append('\t');
					i++;
					continue;
				case '\\':
				case '"':
				case '\'':
					sb.append(n);
					i++;
					continue;
				// Unknown sequences such as "\x" are kept, backslash included, and so is a
				// trailing backslash.
				default:
					break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the value as an SQL string literal (quotes doubled, backslashes doubled), NULL for
	 *         null
	 */
	public static String sqlQuote(String value) {
		if (value == null) {
			return "NULL";
		}
		// Both doubled, so neither a quote nor a backslash in value can end the literal.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * @return the value as an SQL literal: numbers and booleans as they are, anything else quoted
	 */
	public static String sqlFormat(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return sqlQuote(value.toString());
	}

	/**
	 * Hides the values of the password arguments of a text meant for the logs ("password=abc" or
	 * "-password abc" give "password=****").
	 */
	public static String maskPasswordForLogging(String text) {
		if (text == null) {
			return null;
		}
		String result = text;
		for (String key : PASSWORD_KEYS) {
			// \b skips keys inside longer words ("mypassword=x" is kept). The value ends at a
			// blank, ',', ';', '&' or quote: "pwd=abc&user=x" gives "pwd=****&user=x".
			result = result.replaceAll("(?i)(\\b" + key + "\\s*[=:]\\s*)[^\\s,;&\"']+", "$1****");
			// The command-line form: "-pass abc" gives "-pass ****".
			result = result.replaceAll("(?i)(-" + key + "\\s+)[^\\s,;&\"']+", "$1****");
		}
		return result;
	}

	/**
	 * @return the XML indented by indent spaces, or the XML unchanged when it cannot be parsed
	 */
	public static String buildPrettyXml(String xml, int indent) {
		if (xml == null) {
			return null;
		}
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// newTransformer() gives the identity transform, so only the layout changes.
			// indent-amount is the JDK transformer's own output property.
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Any failure, a parse error included, returns the XML as it was given.
			LOGGER.debug("StringUtilities.buildPrettyXml: not well formed XML: " + e);
			return xml;
		}
	}

	// ------------------------------------------------------------------ stack traces

	/**
	 * @return the stack of the calling thread on one line
	 */
	public static String getInlineStackTrace() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// 0 is getStackTrace, 1 is this method
		for (int i = 2; i < stack.length; i++) {
			if (i > 2) {
				sb.append(" <- ");
			}
			sb.append(stack[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the stack trace of the throwable, at most maxLines lines, separated by separator
	 */
	public static String getStackTrace(Throwable t, int maxLines, String separator) {
		StringWriter sw = new StringWriter();
		// The text holds the causes too ("Caused by:"), before being cut to maxLines. A maxLines
		// of zero or less gives "".
		t.printStackTrace(new PrintWriter(sw));
		String[] lines = extractLinesFromString(sw.toString());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length && i < maxLines; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}
}
