package lorratec.util;

import java.lang.reflect.Array;

/**
 * Helps writing hashCode methods: start with a seed (23 for example) and hash each field in
 * turn, result = HashCodeUtil.hash(result, field).
 */
public final class HashCodeUtil {

	/** A suggested starting value */
	public static final int SEED = 23;

	private static final int ODD_PRIME_NUMBER = 37;

	private HashCodeUtil() {
	}

	private static int firstTerm(int seed) {
		// Multiplying by the odd prime before adding makes field order count: 23 then 1 then 2
		// gives 31526, 23 then 2 then 1 gives 31562. Overflow wraps silently.
		return ODD_PRIME_NUMBER * seed;
	}

	public static int hash(int seed, boolean value) {
		return firstTerm(seed) + (value ? 1 : 0);
	}

	public static int hash(int seed, char value) {
		return firstTerm(seed) + value;
	}

	public static int hash(int seed, int value) {
		return firstTerm(seed) + value;
	}

	public static int hash(int seed, long value) {
		// Folds the high 32 bits into the low ones, so both halves of the long count.
		return firstTerm(seed) + (int) (value ^ (value >>> 32));
	}

	public static int hash(int seed, float value) {
		return hash(seed, Float.floatToIntBits(value));
	}

	public static int hash(int seed, double value) {
		return hash(seed, Double.doubleToLongBits(value));
	}

	/**
	 * Hashes an object: null counts as 0, an array is hashed element by element.
	 */
	public static int hash(int seed, Object object) {
		int result = seed;
		if (object == null) {
			// null still advances the seed, so a null field changes the result.
			result = hash(result, 0);
		} else if (!object.getClass().isArray()) {
			result = hash(result, object.hashCode());
		} else {
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				// Elements go through this same method, so nested arrays are hashed by content; an
				// empty array leaves the seed unchanged.
				result = hash(result, Array.get(object, i));
			}
		}
		return result;
	}
}
