package lorratec.util;

import java.util.List;

/**
 * Static helpers on collections.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Compares two lists whatever the order of their elements: equal when both are null, or of the
	 * same size with every element of the first held by the second. Membership only is compared,
	 * so [a,a] equals [a,b] when the second holds both.
	 */
	public static boolean equalListsSortInsensitive(List<?> one, List<?> two) {
		// Null equals only null: null against an empty list gives false.
		if (one == null || two == null) {
			return one == two;
		}
		// Equal sizes plus membership is not a multiset check; duplicates are not counted.
		if (one.size() != two.size()) {
			return false;
		}
		for (Object o : one) {
			if (!two.contains(o)) {
				return false;
			}
		}
		return true;
	}
}
