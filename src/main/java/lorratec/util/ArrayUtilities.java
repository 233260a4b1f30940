package lorratec.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Static helpers on arrays: search, comparison, conversion to and from strings.
 */
public class ArrayUtilities {

	private ArrayUtilities() {
	}

	// ------------------------------------------------------------------ to string

	public static String intArrayToString(int[] array) {
		return Arrays.toString(array);
	}

	public static String longArrayToString(long[] array) {
		return Arrays.toString(array);
	}

	public static String toString(int[] array) {
		return Arrays.toString(array);
	}

	public static String toString(long[] array) {
		return Arrays.toString(array);
	}

	public static String toString(float[] array) {
		return Arrays.toString(array);
	}

	public static String toString(double[] array) {
		return Arrays.toString(array);
	}

	public static String toString(Object[] array) {
		// deepToString, so nested arrays show their contents instead of their identity.
		return Arrays.deepToString(array);
	}

	/**
	 * @return the elements joined with the separator, "null" for a null array
	 */
	public static String toString(Object[] array, String separator) {
		if (array == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// Null elements are written as "null"; an empty array gives "".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ from string

	/**
	 * @return the tokens of the string split at the separator characters, trimmed
	 */
	public static String[] toArray(String value, String separators) {
		if (value == null) {
			return new String[0];
		}
		// Consecutive separators give no empty token ("a,,b" with "," gives a and b). A token of
		// spaces becomes "" when space is not a separator.
		StringTokenizer st = new StringTokenizer(value, separators);
		List<String> result = new ArrayList<>();
		while (st.hasMoreTokens()) {
			result.add(st.nextToken().trim());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return the numbers of the string split at the separator characters
	 * @throws NumberFormatException when a token is no number
	 */
	public static float[] toFloatArray(String value, String separators) {
		String[] tokens = toArray(value, separators);
		float[] result = new float[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			// An empty token, for example from "1, ,2" with "," only, throws
			// NumberFormatException.
			result[i] = Float.parseFloat(tokens[i]);
		}
		return result;
	}

	// ------------------------------------------------------------------ search

	/**
	 * @return the index of the first element equal to object, -1 when none
	 */
	public static int indexOf(Object object, Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				// Objects.equals, so a null object matches the first null element.
				if (Objects.equals(array[i], object)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean contains(Object[] array, Object object) {
		return indexOf(object, array) >= 0;
	}

	/**
	 * @return the first element meeting the condition, null when none
	 */
	public static <T> T find(T[] array, Condition<? super T> condition) {
		if (array != null) {
			for (T element : array) {
				// The condition also receives null elements and must accept them.
				if (condition.test(element)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * @return true when both are null, or arrays (of objects or primitives, nested or not) with
	 *         equal elements, or equal objects
	 */
	public static boolean equals(Object array1, Object array2) {
		// Also compares primitive arrays and nested arrays element by element, which Arrays.equals
		// on Object[] would not.
		return Objects.deepEquals(array1, array2);
	}

	// ------------------------------------------------------------------ computation

	public static int sum(int[] array) {
		int sum = 0;
		for (int v : array) {
			// No overflow check: the sum wraps past Integer.MAX_VALUE.
			sum += v;
		}
		return sum;
	}

	/**
	 * @return the largest value (Integer.MIN_VALUE for an empty array)
	 */
	public static int getMaximum(short[] array) {
		int max = Integer.MIN_VALUE;
		for (short v : array) {
			max = Math.max(max, v);
		}
		return max;
	}

	/**
	 * @return the largest value (Integer.MIN_VALUE for an empty array)
	 */
	public static int getMaximum(int[] array) {
		int max = Integer.MIN_VALUE;
		for (int v : array) {
			max = Math.max(max, v);
		}
		return max;
	}

	// ------------------------------------------------------------------ building

	/**
	 * @return a new array holding the elements of both
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T[] array1, T[] array2) {
		// The result has the runtime component type of array1; an element of array2 that does not
		// fit it throws ArrayStoreException. Neither array may be null.
		T[] result = (T[]) Array.newInstance(array1.getClass().getComponentType(), array1.length + array2.length);
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}

	/**
	 * @return the array with the element added at the end, or the array itself when it already
	 *         holds the element
	 */
	public static String[] addUniqueToArray(String[] array, String element) {
		if (array == null) {
			return new String[] { element };
		}
		// A null element is found by contains(), so it is added at most once.
		if (contains(array, element)) {
			return array;
		}
		String[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}
}
