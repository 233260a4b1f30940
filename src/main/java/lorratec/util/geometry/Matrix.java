package lorratec.util.geometry;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A dense matrix of doubles, stored row by row ({@code data[row][column]}).
 * <p>
 * Points are multiplied as homogeneous column vectors: see {@link #times(Point3D)}.
 */
public class Matrix implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Tolerance of {@link #equalsApprox(Matrix)}. */
	public static final double EPSILON = 1.0E-4;

	/** Below this absolute pivot a matrix is taken as singular. */
	private static final double SINGULAR_PIVOT = 1.0E-12;

	/**
	 * Rows are expected to share one length, because getNcol reads only row 0.
	 */
	protected double[][] data;

	/**
	 * A zero matrix.
	 */
	public Matrix(int rows, int columns) {
		this.data = new double[rows][columns];
	}

	/**
	 * Wraps the array itself, without copying it.
	 */
	public Matrix(double[][] data) {
		this.data = data;
	}

	/**
	 * A deep copy of the other matrix.
	 */
	public Matrix(Matrix other) {
		this(copyOf(other.data));
	}

	/**
	 * A matrix of the given number of rows filled from an array in row-major order.
	 */
	public Matrix(double[] rowMajor, int rows) {
		// The column count comes from integer division, and rows must be positive. 16 values in 4
		// rows give 4 columns, and any leftover values are ignored.
		this(rows, rowMajor.length / rows);
		final int columns = getNcol();
		for (int i = 0; i < rows; i++) {
			System.arraycopy(rowMajor, i * columns, data[i], 0, columns);
		}
	}

	protected static double[][] copyOf(double[][] array) {
		final double[][] copy = new double[array.length][];
		for (int i = 0; i < array.length; i++) {
			copy[i] = array[i].clone();
		}
		return copy;
	}

	/**
	 * The n x n identity.
	 */
	public static Matrix identityMatrix(int n) {
		return new Matrix(identityArray(n));
	}

	protected static double[][] identityArray(int n) {
		final double[][] result = new double[n][n];
		for (int i = 0; i < n; i++) {
			result[i][i] = 1.0;
		}
		return result;
	}

	public int getNrow() {
		return data.length;
	}

	public int getNcol() {
		// An empty matrix reports 0 columns instead of failing on data[0].
		return data.length == 0 ? 0 : data[0].length;
	}

	public double getElement(int row, int column) {
		return data[row][column];
	}

	public void setElement(int row, int column, double value) {
		data[row][column] = value;
	}

	/**
	 * The internal array itself: changes to it change this matrix.
	 */
	public double[][] getArrayReference() {
		return data;
	}

	/**
	 * Same as {@link #getArrayReference()}.
	 */
	public double[][] getArrayPointer() {
		return data;
	}

	public double[][] getArrayCopy() {
		return copyOf(data);
	}

	/**
	 * The elements in row-major order, as VTK expects them.
	 */
	public double[] getData() {
		final int columns = getNcol();
		final double[] result = new double[getNrow() * columns];
		for (int i = 0; i < getNrow(); i++) {
			System.arraycopy(data[i], 0, result, i * columns, columns);
		}
		return result;
	}

	/**
	 * Copies the elements of the other matrix into this one (both must have the same size).
	 */
	public void copyMatrix(Matrix other) {
		// The loop runs over this matrix's size, so an other matrix with fewer rows or columns
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < getNrow(); i++) {
			System.arraycopy(other.data[i], 0, data[i], 0, getNcol());
		}
	}

	public Matrix transpose() {
		final Matrix result = new Matrix(getNcol(), getNrow());
		for (int i = 0; i < getNrow(); i++) {
			for (int j = 0; j < getNcol(); j++) {
				result.data[j][i] = data[i][j];
			}
		}
		return result;
	}

	/**
	 * The product this x other.
	 */
	public Matrix times(Matrix other) {
		if (getNcol() != other.getNrow()) {
			throw new IllegalArgumentException("Matrix inner dimensions must agree: " + getNrow() + "x" + getNcol()
					+ " times " + other.getNrow() + "x" + other.getNcol());
		}
		final Matrix result = new Matrix(getNrow(), other.getNcol());
		for (int i = 0; i < getNrow(); i++) {
			for (int j = 0; j < other.getNcol(); j++) {
				double sum = 0;
				for (int k = 0; k < getNcol(); k++) {
					sum += data[i][k] * other.data[k][j];
				}
				result.data[i][j] = sum;
			}
		}
		return result;
	}

	/**
	 * The product of this matrix and the point taken as a column vector: (x, y, z, 1) for a matrix
	 * with 4 columns, (x, y, z) for one with 3. The coordinates of the result are in column 0.
	 */
	public Matrix times(Point3D<?> point) {
		// A 3-column matrix takes (x, y, z) with no homogeneous 1. Any other width goes to the 4 x
		// 1 vector and throws unless there are 4 columns.
		if (getNcol() == 3) {
			return times(new Matrix(new double[][] { { point.getX() }, { point.getY() }, { point.getZ() } }));
		}
		return times(point.getMatrix());
	}

	/**
	 * The product with a scalar.
	 */
	public Matrix times(double factor) {
		final Matrix result = new Matrix(getNrow(), getNcol());
		for (int i = 0; i < getNrow(); i++) {
			for (int j = 0; j < getNcol(); j++) {
				result.data[i][j] = data[i][j] * factor;
			}
		}
		return result;
	}

	/**
	 * LU decomposition with partial pivoting of a square matrix, in place on a copy. Returns null
	 * when the matrix is singular.
	 *
	 * @param lu the copy to decompose
	 * @param permutation receives the row order
	 * @return the sign of the permutation, or 0 when the matrix is singular
	 */
	private static int decompose(double[][] lu, int[] permutation) {
		final int n = lu.length;
		int sign = 1;
		for (int i = 0; i < n; i++) {
			permutation[i] = i;
		}
		// Partial pivoting: the largest magnitude in column k is moved onto the diagonal to limit
		// rounding error.
		for (int k = 0; k < n; k++) {
			int pivot = k;
			for (int i = k + 1; i < n; i++) {
				if (Math.abs(lu[i][k]) > Math.abs(lu[pivot][k])) {
					pivot = i;
				}
			}
			// The decomposition stops at the first pivot below SINGULAR_PIVOT and leaves lu half
			// done. Every caller gets a copy and throws it away.
			if (Math.abs(lu[pivot][k]) < SINGULAR_PIVOT) {
				return 0;
			}
			// The row and its permutation entry are swapped together. Each swap flips the sign of
			// the determinant.
			if (pivot != k) {
				final double[] row = lu[pivot];
				lu[pivot] = lu[k];
				lu[k] = row;
				final int p = permutation[pivot];
				permutation[pivot] = permutation[k];
				permutation[k] = p;
				sign = -sign;
			}
			for (int i = k + 1; i < n; i++) {
				// The multiplier is stored in the lower part, because L has an implicit unit
				// diagonal. The rest of the row is then reduced.
				lu[i][k] /= lu[k][k];
				for (int j = k + 1; j < n; j++) {
					lu[i][j] -= lu[i][k] * lu[k][j];
				}
			}
		}
		return sign;
	}

	private void checkSquare() {
		if (getNrow() != getNcol()) {
			throw new IllegalArgumentException("Matrix must be square: " + getNrow() + "x" + getNcol());
		}
	}

	public double determinant() {
		checkSquare();
		final double[][] lu = getArrayCopy();
		final int sign = decompose(lu, new int[lu.length]);
		// The determinant is the sign times the product of U's diagonal. [[0,1],[1,0]] takes one
		// swap with diagonal 1, 1, so it gives -1. A singular matrix skips the loop and gives
		// exactly 0, even when the true value is only tiny.
		double result = sign;
		for (int i = 0; i < lu.length && sign != 0; i++) {
			result *= lu[i][i];
		}
		return result;
	}

	public boolean isSingular() {
		checkSquare();
		return decompose(getArrayCopy(), new int[getNrow()]) == 0;
	}

	/**
	 * Solves this x result = rhs for a square matrix.
	 *
	 * @throws ArithmeticException when the matrix is singular
	 */
	public double[] solveLinearSet(double[] rhs) {
		checkSquare();
		final int n = getNrow();
		final double[][] lu = getArrayCopy();
		final int[] permutation = new int[n];
		if (decompose(lu, permutation) == 0) {
			throw new ArithmeticException("Matrix is singular");
		}
		final double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			// Forward substitution reads rhs in the permuted row order. There is no division
			// because L's diagonal is 1.
			double sum = rhs[permutation[i]];
			for (int j = 0; j < i; j++) {
				sum -= lu[i][j] * x[j];
			}
			x[i] = sum;
		}
		// Back substitution divides by U's diagonal, which decompose has already checked against
		// SINGULAR_PIVOT.
		for (int i = n - 1; i >= 0; i--) {
			double sum = x[i];
			for (int j = i + 1; j < n; j++) {
				sum -= lu[i][j] * x[j];
			}
			x[i] = sum / lu[i][i];
		}
		return x;
	}

	/**
	 * The inverse of a square matrix.
	 *
	 * @throws ArithmeticException when the matrix is singular
	 */
	public Matrix inverse() {
		checkSquare();
		final int n = getNrow();
		final Matrix result = new Matrix(n, n);
		final double[] unit = new double[n];
		// Column j of the inverse solves for the j-th unit vector. Each solve decomposes again, so
		// there are n decompositions.
		for (int j = 0; j < n; j++) {
			Arrays.fill(unit, 0);
			unit[j] = 1;
			final double[] column = solveLinearSet(unit);
			for (int i = 0; i < n; i++) {
				result.data[i][j] = column[i];
			}
		}
		return result;
	}

	/**
	 * True when both matrices have the same size and no element differs by more than
	 * {@link #EPSILON}.
	 */
	public boolean equalsApprox(Matrix other) {
		if (other == null || other.getNrow() != getNrow() || other.getNcol() != getNcol()) {
			return false;
		}
		for (int i = 0; i < getNrow(); i++) {
			for (int j = 0; j < getNcol(); j++) {
				if (Math.abs(data[i][j] - other.data[i][j]) > EPSILON) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A copy with every element rounded to 6 decimals, which removes the noise of floating point
	 * operations (for example 0.9999999999 becomes 1).
	 */
	protected double[][] getRoundedArray() {
		final double[][] result = getArrayCopy();
		for (final double[] row : result) {
			for (int j = 0; j < row.length; j++) {
				row[j] = Math.round(row[j] * 1.0E6) / 1.0E6;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Matrix)) {
			return false;
		}
		// Elements are compared exactly, not within EPSILON. Matrix and its subclasses compare
		// equal when their arrays match.
		return Arrays.deepEquals(data, ((Matrix) obj).data);
	}

	@Override
	public int hashCode() {
		// The hash follows the mutable array, so a matrix changed while it is a key in a hash set
		// is lost there.
		return Arrays.deepHashCode(data);
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		for (final double[] row : data) {
			result.append(Arrays.toString(row)).append('\n');
		}
		return result.toString();
	}
}
