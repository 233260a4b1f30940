package telvetro.vtk.interfaces.lorratec;

import java.util.Locale;

/**
 * Reads a 4x4 transform stored row by row in a 16-element array, so the translation sits in the
 * last column at indices 3, 7 and 11.
 */
public class MatrixTools {
	/**
	 * Extract the matrix information as a human readable string
	 * 
	 * @param matrix
	 * @return
	 */
	public static String getMatrixInfo(double[] matrix) {

		String matrixInfo;
		// Any length other than 16 yields a message instead of an exception, so this text can
		// reach the display.
		if (matrix.length != 16) {
			matrixInfo = "Cannot display, bad matrix size";
		} else {
			double rx = MatrixTools.getRx(matrix);
			double ry = MatrixTools.getRy(matrix);
			double rz = MatrixTools.getRz(matrix);

			double tx = MatrixTools.getTx(matrix);
			double ty = MatrixTools.getTy(matrix);
			double tz = MatrixTools.getTz(matrix);

			// A single wrap only, and atan2 already returns within -180..180, so these branches
			// only matter if the getters change.
			if (rx >= 360.0) {
				rx -= 360.0;
			} else if (rx <= -360.0) {
				rx += 360.0;
			}
			if (ry >= 360.0) {
				ry -= 360.0;
			} else if (ry <= -360.0) {
				ry += 360.0;
			}
			if (rz >= 360.0) {
				rz -= 360.0;
			} else if (rz <= -360.0) {
				rz += 360.0;
			}

			// Uses the default locale, so the decimal separator can differ from toString, which
			// forces English.
			matrixInfo = String.format(
					"Rx:%6.1f Ry:%6.1f Rz:%6.1f Tx:%6.1f Ty:%6.1f Tz:%6.1f",
					rx, ry, rz, tx, ty, tz);
		}

		return matrixInfo;
	}

	public static double getTy(double[] matrix) {
		return matrix[7];
	}

	public static double getTz(double[] matrix) {
		return matrix[11];
	}

	public static double getTx(double[] matrix) {
		return matrix[3];
	}

	public static double getRz(double[] matrix) {
		// Yaw from the first row: identity gives atan2(0, 1) = 0 degrees.
		return Math.atan2(matrix[1], matrix[0]) * 180.0 / Math.PI;
	}

	public static double getRy(double[] matrix) {
		// Pitch from -m[2] against the length of (m[6], m[10]); the square root keeps the result
		// within -90..90 degrees.
		return Math.atan2(
				-matrix[2],
				Math.sqrt(Math.pow(matrix[6], 2) + Math.pow(matrix[10], 2)))
				* 180.0 / Math.PI;
	}

	public static double getRx(double[] matrix) {
		return Math.atan2(matrix[6], matrix[10]) * 180.0 / Math.PI;
	}

	/**
	 * Formats with the English locale so that the decimal point stays a dot whatever the host
	 * settings.
	 */
	public static String toString(double[] matrix, String format) {
		StringBuilder ret = new StringBuilder();
		ret.append("[");
		for (double d : matrix) {
			ret.append(String.format(Locale.ENGLISH, format, d));
			ret.append(", ");
		}
		// Trims the trailing ", ": the space is deleted here and the comma becomes "]". For {1,2}
		// with "%.0f" the output is "[1, 2]".
		ret.deleteCharAt(ret.length() - 1);
		ret.replace(ret.length() - 1, ret.length(), "]");
		return ret.toString();
	}
	
	/**
	 * Exports a linear transform to a formated matrix string
	 * 
	 * @param matrix
	 *            the linear transform to export
	 * @param format
	 *            The number format to apply on items of the matrix for the display.
	 * @return a formated text
	 */
	public static String toMatrixString(double[] matrix, String format) {
		StringBuilder ret = new StringBuilder();
		if (matrix.length != 16) {
			ret.append("Cannot display, bad matrix size (" + matrix.length + ", sould be 16)");
		} else {
			// Row-major layout: element (row, col) is at row * 4 + col, one bracketed line for
			// each row.
			for (int row = 0; row < 4; row++) {
				if (row != 0) {
					ret.append("\n");
				}
				ret.append("[");
				for (int col = 0; col < 4; col++) {
					if (col != 0) {
						ret.append(", ");
					}
					ret.append(String.format(format, matrix[row * 4 + col]));
				}
				ret.append("]");
			}
		}
		return ret.toString();
	}
	
	/**
	 * Extract the delta position between 2 matrices
	 * 
	 * @param matrix1
	 * @param matrix2
	 * @return
	 */
	public static double[] getDeltaPos(double[] matrix1, double[] matrix2) {
		// Translation of matrix2 minus that of matrix1, as {dx, dy, dz}.
		double[] ret = new double[3];
		ret[0] = MatrixTools.getTx(matrix2) - MatrixTools.getTx(matrix1);
		ret[1] = MatrixTools.getTy(matrix2) - MatrixTools.getTy(matrix1);
		ret[2] = MatrixTools.getTz(matrix2) - MatrixTools.getTz(matrix1);
		return ret;
	}
	
	/**
	 * Extract the delta rotation between 2 matrices
	 * 
	 * @param matrix1
	 * @param matrix2
	 * @return
	 */
	public static double[] getDeltaRot(double[] matrix1, double[] matrix2) {
		// Plain subtraction of the angles with no wrapping, so a difference across the +/-180
		// boundary can come out near 360.
		double[] ret = new double[3];
		ret[0] = MatrixTools.getRx(matrix2) - MatrixTools.getRx(matrix1);
		ret[1] = MatrixTools.getRy(matrix2) - MatrixTools.getRy(matrix1);
		ret[2] = MatrixTools.getRz(matrix2) - MatrixTools.getRz(matrix1);
		return ret;
	}
}
