package lorratec.util;

/**
 * Small numeric helpers: comparison with a tolerance, rounding to a number of decimals.
 */
public class MathTools {

	private MathTools() {
	}

	/**
	 * @return 0 when a and b differ by epsilon at most, -1 when a is smaller, 1 when a is larger
	 */
	public static int compare(double a, double b, double epsilon) {
		// The tolerance is inclusive. A NaN on either side fails both tests and gives 1.
		if (Math.abs(a - b) <= epsilon) {
			return 0;
		}
		return (a < b) ? -1 : 1;
	}

	/**
	 * @return the text of the value rounded to the given number of decimals, e.g. "12.35" for 12.3456 and 2
	 */
	public static String limitDecimals(float value, int decimals) {
		// The float is widened to double and shows its binary tail ("12.345600128173828" for
		// 12.3456f). It is rounded first and then cast back, so the text comes out short
		// ("12.35").
		return String.valueOf((float) limitDecimalAsDouble(value, decimals));
	}

	/**
	 * @return the text of the value rounded to the given number of decimals
	 */
	public static String limitDecimals(double value, int decimals) {
		return String.valueOf(limitDecimalAsDouble(value, decimals));
	}

	/**
	 * @return the value rounded to the given number of decimals (NaN and infinities unchanged)
	 */
	public static double limitDecimalAsDouble(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Going through Double.toString rounds the shortest decimal text of the value, not its
		// binary expansion. So 2.675 gives 2.68 rather than 2.67. A negative decimals rounds to
		// tens: 1234 with -1 gives 1230.
		return new java.math.BigDecimal(Double.toString(value)).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * @return the value rounded to the given number of decimals
	 */
	public static float round(float value, int decimals) {
		return (float) limitDecimalAsDouble(value, decimals);
	}

	/**
	 * @return the value rounded to the given number of decimals
	 */
	public static double round(double value, int decimals) {
		return limitDecimalAsDouble(value, decimals);
	}
}
