package lorratec.util;

import java.util.Map;

/**
 * Helpers on maps.
 */
public class MapUtils {

	private MapUtils() {
	}

	/**
	 * @return the map as {key=value, ...}, each value cut to maxValueLength characters ("..."
	 *         marking a cut one), for the logs
	 */
	public static String mapToTruncatedString(Map<?, ?> map, int maxValueLength) {
		if (map == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			String value = String.valueOf(e.getValue());
			// With maxValueLength 3, "abcdef" becomes "abc...". A negative maximum turns every
			// value, even an empty one, into "...".
			if (value.length() > maxValueLength) {
				value = value.substring(0, Math.max(0, maxValueLength)) + "...";
			}
			sb.append(e.getKey()).append('=').append(value);
		}
		return sb.append('}').toString();
	}
}
