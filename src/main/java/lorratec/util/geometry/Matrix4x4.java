package lorratec.util.geometry;

/**
 * A 4 x 4 homogeneous transformation matrix. Its upper left 3 x 3 block is the rotation (and
 * scaling) part.
 */
public class Matrix4x4 extends Matrix {

	/**
	 * The identity.
	 */
	public Matrix4x4() {
		super(identityArray(4));
	}

	/**
	 * Wraps the 4 x 4 array itself, without copying it.
	 */
	public Matrix4x4(double[][] data) {
		super(data);
	}

	/**
	 * Reads 16 values in row-major order, the layout of VTK's vtkMatrix4x4.
	 */
	public Matrix4x4(double[] rowMajor) {
		super(rowMajor, 4);
	}

	/**
	 * A deep copy of the other matrix.
	 */
	public Matrix4x4(Matrix other) {
		super(other);
	}

	/**
	 * A deep copy of this matrix.
	 */
	public Matrix4x4 getMatrixCopy() {
		return new Matrix4x4(getArrayCopy());
	}

	/**
	 * The rotation about the x axis in degrees, taking the upper left 3 x 3 block as the rotation
	 * R = Rz . Ry . Rx applied to column vectors.
	 */
	public double getRx() {
		// With R = Rz . Ry . Rx, elements (2,1) and (2,2) are cos(y)sin(x) and cos(y)cos(x). atan2
		// keeps the quadrant.
		return Math.toDegrees(Math.atan2(getElement(2, 1), getElement(2, 2)));
	}

	/**
	 * The rotation about the y axis in degrees (see {@link #getRx()}).
	 */
	public double getRy() {
		// Element (2,0) is -sin(y). The clamp stops rounding just past 1 from making asin return
		// NaN, and the result lies in [-90, 90].
		final double sine = Math.max(-1.0, Math.min(1.0, -getElement(2, 0)));
		return Math.toDegrees(Math.asin(sine));
	}

	/**
	 * The rotation about the z axis in degrees (see {@link #getRx()}).
	 */
	public double getRz() {
		// Elements (1,0) and (0,0) are cos(y)sin(z) and cos(y)cos(z).
		return Math.toDegrees(Math.atan2(getElement(1, 0), getElement(0, 0)));
	}

	/**
	 * Rotates the vector about the axis through the origin by the angle, right-handed (Rodrigues'
	 * formula).
	 */
	protected static <P extends Point3D<P>> P rotate(P vector, Point3D<?> axis, double radians) {
		final Point3D<?> k = axis.getNormalized();
		final double cos = Math.cos(radians);
		final double sin = Math.sin(radians);
		final double kv = k.innerProduct(vector);
		// A zero axis stays zero after normalising, so the result is then only the vector times
		// cos.
		return vector.multiply(cos).plus(k.crossProduct(vector).multiply(sin)).plus(k.multiply(kv * (1 - cos)));
	}
}
