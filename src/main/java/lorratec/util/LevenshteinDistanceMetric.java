package lorratec.util;

/**
 * The Levenshtein distance between two strings: the least number of characters to insert, delete
 * or replace to turn one into the other.
 */
public class LevenshteinDistanceMetric {

	private LevenshteinDistanceMetric() {
	}

	/**
	 * @return the distance (a null string counts as empty)
	 */
	public static int distance(String s1, String s2) {
		String a = (s1 == null) ? "" : s1;
		String b = (s2 == null) ? "" : s2;
		// Two rows instead of the full matrix: memory grows with the length of b only.
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
				// Least of insertion, deletion and replacement (free when the characters match);
				// "kitten" and "sitting" give 3.
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] tmp = previous;
			previous = current;
			current = tmp;
		}
		// After the last swap, previous holds the last row; for an empty a it is still row 0,
		// giving b's length.
		return previous[b.length()];
	}
}
