package lorratec.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template of strings holding named values, "{PATIENT_ID}_{LAST_NAME}.pdf" for example: the
 * text between braces names a value, the rest must appear as it is. A string matching the
 * template gives the values of its names ("123_DOE.pdf" gives PATIENT_ID=123, LAST_NAME=DOE).
 */
public class PropertyString {

	/**
	 * Thrown when a template is not well formed.
	 */
	public static class PropertyStringFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public PropertyStringFormatException(String message) {
			super(message);
		}
	}

	private static final Pattern NAME_PATTERN = Pattern.compile("\\{([^{}]+)\\}");

	private final String template;
	private final List<String> propertyNames = new ArrayList<>();
	private final Pattern pattern;
	private final Pattern caseInsensitivePattern;

	/**
	 * @throws PropertyStringFormatException when the template holds no name, an empty name, an
	 *             unbalanced brace, or two names next to each other (they could not be told
	 *             apart)
	 */
	public PropertyString(String template) throws PropertyStringFormatException {
		if (template == null) {
			throw new PropertyStringFormatException("null template");
		}
		this.template = template;
		StringBuilder regex = new StringBuilder();
		Matcher m = NAME_PATTERN.matcher(template);
		int last = 0;
		while (m.find()) {
			String literal = template.substring(last, m.start());
			// A brace left in a fixed part has no partner, as in "a{b" or "x}{N}".
			if (literal.indexOf('{') >= 0 || literal.indexOf('}') >= 0) {
				throw new PropertyStringFormatException("unbalanced brace in template [" + template + "]");
			}
			// last > 0 means a name has just ended. An empty fixed part then means "{A}{B}", which
			// the reluctant groups could not split. A name at the very start is allowed.
			if (last > 0 && literal.isEmpty()) {
				throw new PropertyStringFormatException("two names without separator in template [" + template + "]");
			}
			String name = m.group(1).trim();
			if (name.isEmpty()) {
				throw new PropertyStringFormatException("empty name in template [" + template + "]");
			}
			// Fixed parts are quoted so "." in ".pdf" matches only a dot. Each value is at least
			// one character and reluctant. "{A}_{B}.pdf" on "1_2_3.pdf" gives A=1, B=2_3, because
			// the match must cover the whole string.
			regex.append(Pattern.quote(literal)).append("(.+?)");
			propertyNames.add(name);
			last = m.end();
		}
		String end = template.substring(last);
		if (end.indexOf('{') >= 0 || end.indexOf('}') >= 0) {
			throw new PropertyStringFormatException("unbalanced brace in template [" + template + "]");
		}
		if (propertyNames.isEmpty()) {
			throw new PropertyStringFormatException("no name in template [" + template + "]");
		}
		regex.append(Pattern.quote(end));
		// DOTALL lets a value contain line breaks.
		pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		// matches() is case sensitive but parse() is not. "123_DOE.PDF" parses against
		// "{ID}_{NAME}.pdf" yet does not match it.
		caseInsensitivePattern = Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * @return the names of the template, in order
	 */
	public List<String> getPropertyNameList() {
		// A copy, so callers cannot change the names parse relies on.
		return new ArrayList<>(propertyNames);
	}

	/**
	 * @return true when the string matches the template (case sensitive)
	 */
	public boolean matches(String value) {
		return value != null && pattern.matcher(value).matches();
	}

	/**
	 * Reads the values of a string matching the template, its fixed parts compared without case.
	 *
	 * @return the values by name (the last one wins when a name appears twice), empty when the
	 *         string does not match
	 */
	public Map<String, String> parse(String value) {
		Map<String, String> result = new LinkedHashMap<>();
		if (value == null) {
			return result;
		}
		Matcher m = caseInsensitivePattern.matcher(value);
		if (m.matches()) {
			for (int i = 0; i < propertyNames.size(); i++) {
				// Group i + 1 holds name i. A repeated name keeps the position of its first entry
				// in the map and the value of its last.
				result.put(propertyNames.get(i), m.group(i + 1));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return template;
	}
}
