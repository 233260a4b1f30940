package lorratec.util.geometry;

/**
 * The axes of a reslice plane in the voxel coordinates of a volume, as VTK's reslice axes: a 4 x 4
 * matrix whose columns are the x axis, the y axis, the z axis (the normal of the plane) and the
 * origin (column 3, the translation). A space position s of the plane maps to the voxel position
 * M . (s, 1) = origin + sx . X + sy . Y + sz . Z.
 */
public class VoxelResliceAxes extends Matrix4x4 implements Cloneable {

	/** Below this length the normals of two planes are taken as parallel. */
	private static final double PARALLEL_EPSILON = 1.0E-9;

	/**
	 * The identity: the axial plane through the voxel origin.
	 */
	public VoxelResliceAxes() {
		super();
	}

	/**
	 * Wraps the 4 x 4 array itself, without copying it.
	 */
	public VoxelResliceAxes(double[][] data) {
		super(data);
	}

	/**
	 * Reads 16 values in row-major order, the layout of VTK.
	 */
	public VoxelResliceAxes(double[] rowMajor) {
		super(rowMajor);
	}

	/**
	 * A deep copy of the other matrix.
	 */
	public VoxelResliceAxes(Matrix other) {
		super(other);
	}

	/**
	 * The identity reslice axes; only the size 4 exists.
	 */
	public static VoxelResliceAxes identityMatrix(int n) {
		if (n != 4) {
			throw new IllegalArgumentException("Reslice axes are 4x4, not " + n + "x" + n);
		}
		return new VoxelResliceAxes();
	}

	@Override
	public VoxelResliceAxes clone() {
		return new VoxelResliceAxes(this);
	}

	/**
	 * Reads rows 0 to 2 only; row 3 of the column is left out.
	 */
	private VoxelPosition3D getColumn(int column) {
		return new VoxelPosition3D(getElement(0, column), getElement(1, column), getElement(2, column));
	}

	/**
	 * Row 3 of the column is not written.
	 */
	private void setColumn(int column, Point3D<?> value) {
		setElement(0, column, value.getX());
		setElement(1, column, value.getY());
		setElement(2, column, value.getZ());
	}

	public VoxelPosition3D getXAxe() {
		return getColumn(0);
	}

	public VoxelPosition3D getYAxe() {
		return getColumn(1);
	}

	/**
	 * The z axis, the normal of the reslice plane.
	 */
	public VoxelPosition3D getZAxe() {
		return getColumn(2);
	}

	public VoxelPosition3D getOrigin() {
		return getColumn(3);
	}

	public void setXAxe(VoxelPosition3D axe) {
		setColumn(0, axe);
	}

	public void setYAxe(VoxelPosition3D axe) {
		setColumn(1, axe);
	}

	public void setZAxe(VoxelPosition3D axe) {
		setColumn(2, axe);
	}

	public void setOrigin(VoxelPosition3D origin) {
		setColumn(3, origin);
	}

	/** The x of the origin. */
	public double getTx() {
		return getElement(0, 3);
	}

	/** The y of the origin. */
	public double getTy() {
		return getElement(1, 3);
	}

	/** The z of the origin. */
	public double getTz() {
		return getElement(2, 3);
	}

	/**
	 * The voxel position of a position of the plane's space: M . (s, 1).
	 */
	public VoxelPosition3D computeVoxelPosition(SpacePosition3D position) {
		return new VoxelPosition3D(times(position));
	}

	/**
	 * The position in the plane's space of a voxel position: M^-1 . (v, 1). Its z is the distance
	 * to the plane in units of the z axis.
	 *
	 * @throws ArithmeticException when the axes are degenerate
	 */
	public SpacePosition3D computeSpacePosition3D(VoxelPosition3D position) {
		return new SpacePosition3D(inverse().times(position));
	}

	/**
	 * The projection of a voxel position on the reslice plane, along the z axis.
	 */
	public VoxelPosition3D computeProjection(VoxelPosition3D position) {
		final SpacePosition3D inPlane = computeSpacePosition3D(position);
		// Zeroing the z in plane space removes only the part along the z axis. With the identity
		// axes, (1, 2, 3) projects to (1, 2, 0).
		inPlane.setZ(0);
		return computeVoxelPosition(inPlane);
	}

	/**
	 * The line where the other reslice plane cuts this one, in the 2D space of this plane, or
	 * null when the planes are parallel.
	 */
	public Line2D<SpacePosition2D> computeIntersection(VoxelResliceAxes other) {
		// A point (sx, sy) of this plane is origin + sx.X + sy.Y; it lies on the other plane when
		// its offset to the other origin is orthogonal to the other normal N:
		// (N.X) sx + (N.Y) sy = N.(otherOrigin - origin).
		final VoxelPosition3D normal = other.getXAxe().crossProduct(other.getYAxe());
		final double a = normal.innerProduct(getXAxe());
		final double b = normal.innerProduct(getYAxe());
		final double d = normal.innerProduct(other.getOrigin().minus(getOrigin()));
		// a and b grow with the length of the normal and of this plane's axes. Scaling the
		// threshold by them keeps the parallel test independent of units. Unit axes give scale 1.
		final double scale = normal.getLength() * Math.max(getXAxe().getLength(), getYAxe().getLength());
		if (Math.hypot(a, b) <= PARALLEL_EPSILON * scale) {
			return null;
		}
		// The line is a.sx + b.sy = d in this plane's space. Take this plane as the identity and
		// the other with X = (0, 1, 0), Y = (0, 0, 1) and origin (2, 0, 0). Then N = (1, 0, 0), a
		// = 1, b = 0 and d = 2, which is the line sx = 2.
		return new Line2D<SpacePosition2D>(a, b, d, new SpacePosition2D(0, 0));
	}

	/**
	 * A copy whose three axes are turned about the axis (a direction through the origin of the
	 * plane) by the angle, right-handed; the origin stays.
	 */
	public VoxelResliceAxes rotateInDegrees(VoxelPosition3D axis, double degrees) {
		return rotateInRadians(axis, Math.toRadians(degrees));
	}

	/**
	 * Same as {@link #rotateInDegrees(VoxelPosition3D, double)} with an angle in radians.
	 */
	public VoxelResliceAxes rotateInRadians(VoxelPosition3D axis, double radians) {
		final VoxelResliceAxes result = new VoxelResliceAxes(this);
		// Only columns 0 to 2 change; the origin column is carried over from the copy.
		result.setXAxe(rotate(getXAxe(), axis, radians));
		result.setYAxe(rotate(getYAxe(), axis, radians));
		result.setZAxe(rotate(getZAxe(), axis, radians));
		return result;
	}

	/**
	 * A copy turned about the line through the point along the axis: the axes turn as in
	 * {@link #rotateInDegrees(VoxelPosition3D, double)} and the origin turns about the point.
	 */
	public VoxelResliceAxes rotateAroundPointInDegrees(VoxelPosition3D point, VoxelPosition3D axis, double degrees) {
		final VoxelResliceAxes result = rotateInDegrees(axis, degrees);
		// The offset from the point is turned and then added back. Origin (2, 0, 0) turned 90
		// degrees about z through (1, 0, 0) gives (1, 1, 0).
		result.setOrigin(point.plus(rotate(getOrigin().minus(point), axis, Math.toRadians(degrees))));
		return result;
	}

	/**
	 * A copy turned about the line through the two points (directed from the first to the second)
	 * by the angle: see {@link #rotateAroundPointInDegrees(VoxelPosition3D, VoxelPosition3D, double)}.
	 */
	public VoxelResliceAxes rotateInDegrees(VoxelPosition3D linePoint1, VoxelPosition3D linePoint2, double degrees) {
		// Swapping the two points reverses the axis, which turns the plane the other way.
		return rotateAroundPointInDegrees(linePoint1, linePoint2.minus(linePoint1), degrees);
	}

	/**
	 * A copy whose three axes have length 1; the origin is kept.
	 */
	public VoxelResliceAxes getNormalized() {
		final VoxelResliceAxes result = new VoxelResliceAxes(this);
		result.setXAxe(getXAxe().getNormalized());
		result.setYAxe(getYAxe().getNormalized());
		// The origin is a position, not a direction, so it is not normalized.
		result.setZAxe(getZAxe().getNormalized());
		return result;
	}

	/**
	 * A copy with every element rounded to 6 decimals, free of floating point noise.
	 */
	public VoxelResliceAxes round() {
		return new VoxelResliceAxes(getRoundedArray());
	}

	/**
	 * A readable description: the axes, the origin and the rotation angles.
	 */
	public String getInfo() {
		return String.format("X: %s%nY: %s%nZ: %s%nOrigin: %s%nRotation: %.1f, %.1f, %.1f", format(getXAxe()),
				format(getYAxe()), format(getZAxe()), format(getOrigin()), getRx(), getRy(), getRz());
	}

	private static String format(Point3D<?> point) {
		return String.format("(%.3f, %.3f, %.3f)", point.getX(), point.getY(), point.getZ());
	}
}
