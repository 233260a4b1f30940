package lorratec.util;

/**
 * Conversions between length units.
 */
public class Unit {

	/** Millimetres in one inch */
	public static final double MM_PER_INCH = 25.4;

	private Unit() {
	}

	/**
	 * @return the length in inches
	 */
	public static double mmToInch(double millimetres) {
		// E.g. 50.8 mm gives 2.0 inches.
		return millimetres / MM_PER_INCH;
	}
}
