package lorratec.util.matcher;

/**
 * Matches texts against patterns with wildcards: '*' stands for any sequence of characters
 * (empty included), '?' for exactly one character. The case is ignored.
 */
public final class WildcardMatcher {

	private WildcardMatcher() {
	}

	/**
	 * @param text the text, false for null
	 * @param pattern the pattern, false for null
	 * @return true if the whole text matches the pattern
	 */
	public static boolean matches(String text, String pattern) {
		if (text == null || pattern == null) {
			return false;
		}
		String t = text.toLowerCase();
		String p = pattern.toLowerCase();
		int ti = 0;
		int pi = 0;
		int starPi = -1;
		int starTi = 0;
		while (ti < t.length()) {
			if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == t.charAt(ti))) {
				ti++;
				pi++;
			} else if (pi < p.length() && p.charAt(pi) == '*') {
				// Record the star and first let it match nothing; starTi is where its share of the
				// text begins.
				starPi = pi++;
				starTi = ti;
			} else if (starPi >= 0) {
				// the last '*' takes one more character
				pi = starPi + 1;
				ti = ++starTi;
			} else {
				return false;
			}
		}
		// Trailing stars match the empty rest, so "ab*" matches "ab".
		while (pi < p.length() && p.charAt(pi) == '*') {
			pi++;
		}
		return pi == p.length();
	}
}
