package com.lorratec.core.utils;

/**
 * Conversions and text forms of matrices.
 */
public final class MatrixUtils {

	private MatrixUtils() {
	}

	public static float[][] doubleMatrixToFloatMatrix(final double[][] matrix) {
		// Each row keeps its own length, so ragged matrices keep their shape.
		final float[][] result = new float[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			result[i] = new float[matrix[i].length];
			for (int j = 0; j < matrix[i].length; j++) {
				// Narrowing keeps about 7 significant digits, and values beyond the float range
				// become infinite. 0.1 becomes 0.1f.
				result[i][j] = (float) matrix[i][j];
			}
		}
		return result;
	}

	public static double[][] floatMatrixToDoubleMatrix(final float[][] matrix) {
		final double[][] result = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			result[i] = new double[matrix[i].length];
			for (int j = 0; j < matrix[i].length; j++) {
				// Widening is exact but shows the float's error: 0.1f becomes 0.10000000149011612.
				result[i][j] = matrix[i][j];
			}
		}
		return result;
	}

	/**
	 * @param matrix the matrix, may be null
	 * @param multiLine true to write one row per line, false for one line "[[a, b], [c, d]]"
	 * @return the text form of the matrix
	 */
	public static String dumpMatrix(final float[][] matrix, final boolean multiLine) {
		if (matrix == null) {
			return "null";
		}
		final StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < matrix.length; i++) {
			if (i > 0) {
				// The space after the newline lines rows up under the first bracket: "[[1.0,
				// 2.0],\n [3.0, 4.0]]".
				text.append(multiLine ? ",\n " : ", ");
			}
			text.append('[');
			for (int j = 0; j < matrix[i].length; j++) {
				if (j > 0) {
					text.append(", ");
				}
				text.append(matrix[i][j]);
			}
			text.append(']');
		}
		return text.append(']').toString();
	}
}
