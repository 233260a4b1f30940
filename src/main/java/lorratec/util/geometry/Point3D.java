package lorratec.util.geometry;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import lorratec.db.TMSerialiser;

/**
 * Base of every point and position of the geometry package: three double coordinates, and the
 * vector arithmetic on them. The operations never change this point; they return a new point of
 * the same kind, made by {@link #newPoint(double, double, double)}.
 *
 * @param <T> the concrete point type
 */
public abstract class Point3D<T extends Point3D<T>> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Tolerance of {@link #equalsApprox(Point3D)}. */
	public static final double EPSILON = 1.0E-4;

	private double x;

	private double y;

	private double z;

	protected Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Creates a point of the same kind as this one.
	 */
	public abstract T newPoint(double x, double y, double z);

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * The x and y coordinates as a 2D point.
	 */
	public Point2D.Double getPoint() {
		return new Point2D.Double(x, y);
	}

	/**
	 * The coordinates {x, y, z}.
	 */
	public double[] getArray() {
		return new double[] { x, y, z };
	}

	/**
	 * The point as a homogeneous column vector (x, y, z, 1), a 4 x 1 matrix, as
	 * {@link Matrix#times(Point3D)} multiplies it.
	 */
	public Matrix getMatrix() {
		return new Matrix(new double[][] { { x }, { y }, { z }, { 1.0 } });
	}

	public T copy() {
		return newPoint(x, y, z);
	}

	public T plus(Point3D<?> other) {
		return newPoint(x + other.getX(), y + other.getY(), z + other.getZ());
	}

	public T minus(Point3D<?> other) {
		return newPoint(x - other.getX(), y - other.getY(), z - other.getZ());
	}

	public T multiply(double factor) {
		return newPoint(x * factor, y * factor, z * factor);
	}

	/**
	 * Multiplies coordinate by coordinate, for example a voxel position by a pixel size.
	 */
	public T multiply(Point3D<?> factors) {
		return newPoint(x * factors.getX(), y * factors.getY(), z * factors.getZ());
	}

	/**
	 * The opposite vector.
	 */
	public T invert() {
		return multiply(-1);
	}

	/**
	 * The point with each coordinate rounded to the nearest integer.
	 */
	public T roundInt() {
		return newPoint(Math.round(x), Math.round(y), Math.round(z));
	}

	/**
	 * This vector turned about the axis (a direction through the origin) by the angle,
	 * right-handed.
	 */
	public T rotateInDegrees(Point3D<?> axis, double degrees) {
		// newPoint makes a T for rotate. The axis need not have length 1, because rotate
		// normalises it.
		return Matrix4x4.rotate(newPoint(x, y, z), axis, Math.toRadians(degrees));
	}

	public T divide(double divisor) {
		return newPoint(x / divisor, y / divisor, z / divisor);
	}

	/**
	 * Divides coordinate by coordinate, the reverse of {@link #multiply(Point3D)}.
	 */
	public T divide(Point3D<?> divisors) {
		return newPoint(x / divisors.getX(), y / divisors.getY(), z / divisors.getZ());
	}

	/**
	 * The scalar product with the other vector.
	 */
	public double innerProduct(Point3D<?> other) {
		return x * other.getX() + y * other.getY() + z * other.getZ();
	}

	/**
	 * The vector product this x other.
	 */
	public T crossProduct(Point3D<?> other) {
		return newPoint(y * other.getZ() - z * other.getY(), z * other.getX() - x * other.getZ(),
				x * other.getY() - y * other.getX());
	}

	/**
	 * The length of the vector from the origin to this point.
	 */
	public double getLength() {
		return Math.sqrt(innerProduct(this));
	}

	/**
	 * The vector of length 1 in the same direction; a zero vector is returned as it is.
	 */
	public T getNormalized() {
		final double length = getLength();
		// A zero vector is returned as a copy instead of dividing 0 by 0 into NaN.
		if (length == 0) {
			return copy();
		}
		return divide(length);
	}

	public double computeDistanceTo(Point3D<?> other) {
		final double dx = x - other.getX();
		final double dy = y - other.getY();
		final double dz = z - other.getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * The distance to the nearest point of the segment.
	 */
	@SuppressWarnings("unchecked")
	public double computeDistanceTo(LineSegment<?> segment) {
		// The casts are not checked at run time, so the segment is expected to hold points of this
		// kind.
		return computeDistanceTo(((LineSegment<T>) segment).computeNearestPoint((T) this));
	}

	/**
	 * The distance to the line, in the plane z = 0.
	 */
	@SuppressWarnings("unchecked")
	public double computeDistanceTo(Line2D<?> line) {
		return ((Line2D<T>) line).computeDistanceTo(this);
	}

	/**
	 * The orthogonal projection of this point on the line.
	 */
	@SuppressWarnings("unchecked")
	public T computeNearestPoint(Line2D<?> line) {
		return ((Line2D<T>) line).computeProjection((T) this);
	}

	/**
	 * The unsigned angle between this vector and the other, between 0 and PI. The cosine is
	 * clamped to [-1, 1] so that rounding never gives NaN; a zero vector gives NaN.
	 */
	public double computeAngleInRadian(Point3D<?> other) {
		// A zero vector makes this 0 / 0, which is NaN. The clamp only catches rounding just past
		// +-1.
		final double cosine = innerProduct(other) / (getLength() * other.getLength());
		return Math.acos(Math.max(-1.0, Math.min(1.0, cosine)));
	}

	/**
	 * The unsigned angle between this vector and the other, between 0 and 180 degrees.
	 */
	public double computeAngleInDegree(Point3D<?> other) {
		return Math.toDegrees(computeAngleInRadian(other));
	}

	/**
	 * True when no coordinate differs by more than {@link #EPSILON}.
	 */
	public boolean equalsApprox(Point3D<?> other) {
		return equalsApprox(other, EPSILON);
	}

	/**
	 * True when no coordinate differs by more than the tolerance.
	 */
	public boolean equalsApprox(Point3D<?> other, double tolerance) {
		// Each coordinate is checked alone, a box rather than a sphere. Differences of 1e-4 on all
		// three axes pass, though the distance is about 1.7e-4.
		return other != null && Math.abs(x - other.getX()) <= tolerance && Math.abs(y - other.getY()) <= tolerance
				&& Math.abs(z - other.getZ()) <= tolerance;
	}

	/**
	 * True when every coordinate lies in its closed interval.
	 */
	public boolean isWithinBounds(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax) {
		return x >= xMin && x <= xMax && y >= yMin && y <= yMax && z >= zMin && z <= zMax;
	}

	/**
	 * Serialises the three coordinates between the start and end tags of the concrete class name.
	 */
	public TMSerialiser getMyTMSerialiser() {
		// The tag is the runtime simple class name, so a stream can only be read back into the
		// same concrete class.
		final String tagName = getClass().getSimpleName();
		return new TMSerialiser() {

			@Override
			public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
				oos.writeObject(new TMSerialiser.TAG("s" + tagName));
				oos.writeObject(Double.valueOf(x));
				oos.writeObject(Double.valueOf(y));
				oos.writeObject(Double.valueOf(z));
				oos.writeObject(new TMSerialiser.TAG("e" + tagName));
			}

			@Override
			public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod)
					throws IOException, ClassNotFoundException, Exception {
				final String endTag = "e" + tagName;
				TMSerialiser.seek(ois, "s" + tagName);
				// Any Number is accepted and widened to double.
				x = ((Number) TMSerialiser.getNextObject(ois, endTag)).doubleValue();
				y = ((Number) TMSerialiser.getNextObject(ois, endTag)).doubleValue();
				z = ((Number) TMSerialiser.getNextObject(ois, endTag)).doubleValue();
				TMSerialiser.seek(ois, endTag);
			}
		};
	}

	/**
	 * Reads the three coordinates between the brackets of the text written by
	 * {@link #toString()}, such as "PatientPosition3D[1.5,-2.0,30.25]".
	 */
	protected static double[] parseCoordinates(String text) {
		// Text without brackets makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException. NaN and Infinity, which toString can write, parse back.
		final String inner = text.substring(text.indexOf('[') + 1, text.lastIndexOf(']'));
		final String[] parts = inner.split(",");
		// split drops trailing empty strings, so "1,2," yields two parts and is rejected.
		if (parts.length != 3) {
			throw new NumberFormatException("Three coordinates expected: " + text);
		}
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
				Double.parseDouble(parts[2].trim()) };
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class is compared, so a PatientPosition3D never equals a PixelPosition3D with
		// the same coordinates. Double.compare makes NaN equal NaN and 0.0 differ from -0.0.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final Point3D<?> other = (Point3D<?>) obj;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		// Double.hashCode uses the same bits as Double.compare, which keeps the hash consistent
		// with equals. Changing a coordinate with a setter changes the hash.
		int result = Double.hashCode(x);
		result = 31 * result + Double.hashCode(y);
		return 31 * result + Double.hashCode(z);
	}

	@Override
	public String toString() {
		// parseCoordinates reads this format back, so changing it breaks the String constructors.
		return getClass().getSimpleName() + "[" + x + "," + y + "," + z + "]";
	}
}
