package com.lorratec.core.string;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Helpers for regular expressions and the simplified patterns of the settings ('*' for any text,
 * '?' for one character).
 */
public final class PatternUtils {

	/** Characters with a meaning in regular expressions, '*' aside. */
	private static final String SPECIAL_CHARACTERS = "\\.[]{}()<>+-=!?^$|";

	private PatternUtils() {
	}

	/**
	 * Turns a simplified pattern into a regular expression: '*' matches any text, '?' any one
	 * character, and every other character itself.
	 *
	 * @param simplified the simplified pattern, e.g. "CT*"
	 * @return the regular expression, e.g. "CT.*"
	 */
	public static String convertSimplifiedRegex(final String simplified) {
		final StringBuilder regex = new StringBuilder();
		for (final char c : simplified.toCharArray()) {
			// The simplified form has no escape, so a literal '*' or '?' cannot be matched.
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				// Each character is quoted on its own, so regex characters stay literal. "a.b"
				// becomes \Qa\E\Q.\E\Qb\E.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/**
	 * Escapes the characters of a text that have a meaning in regular expressions, except '*', which
	 * callers turn into a wildcard themselves.
	 *
	 * @param text the text
	 * @return the text with a backslash before each special character
	 */
	public static String escapeString(final String text) {
		final StringBuilder escaped = new StringBuilder(text.length() + 8);
		for (final char c : text.toCharArray()) {
			// The backslash is in the list, so it gets doubled. "1.5*" becomes "1\.5*". Java
			// accepts a backslash before any non-letter, so escaping '<' or '=' is harmless.
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * @param value a text, may be null
	 * @param regex a regular expression
	 * @return true when the whole text matches; false for a null text or an invalid expression
	 */
	public static boolean evaluateRegularExpression(final String value, final String regex) {
		if (value == null || regex == null) {
			return false;
		}
		try {
			// The expression must match the whole text: "CT" does not match "CT1". It is compiled
			// again on every call.
			return Pattern.matches(regex, value);
		} catch (final PatternSyntaxException e) {
			return false;
		}
	}
}
