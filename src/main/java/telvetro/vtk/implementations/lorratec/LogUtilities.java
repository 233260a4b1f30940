package telvetro.vtk.implementations.lorratec;

import java.util.Arrays;

/**
 * Writes the arrays of VTK (extents, spacings, origins, bounds) for the log.
 */
final class LogUtilities {

	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private LogUtilities() {
	}

	/**
	 * @return the values as "[v0, v1, ...]", "null" for a null array
	 */
	static String toString(int[] values) {
		return Arrays.toString(values);
	}

	/**
	 * @return the values as "[v0, v1, ...]", "null" for a null array
	 */
	static String toString(double[] values) {
		return Arrays.toString(values);
	}
}
