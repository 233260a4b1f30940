package lorratec.util.geometry;

/**
 * A position in the coordinate system of a reslice plane (see VoxelResliceAxes): x and y in the plane, z along its normal.
 */
public class SpacePosition3D extends Point3D<SpacePosition3D> {

	public SpacePosition3D(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public SpacePosition3D(double x, double y) {
		this(x, y, 0);
	}

	/**
	 * The 2D position with z = 0.
	 */
	public SpacePosition3D(SpacePosition2D position) {
		this(position.getX(), position.getY(), 0);
	}

	/**
	 * Reads the coordinates from the column 0 of the matrix (see {@link #getMatrix()}).
	 */
	public SpacePosition3D(Matrix matrix) {
		// Only rows 0 to 2 of column 0 are read, so a taller column such as a homogeneous result
		// fits.
		this(matrix.getElement(0, 0), matrix.getElement(1, 0), matrix.getElement(2, 0));
	}

	@Override
	public SpacePosition3D newPoint(double x, double y, double z) {
		// Lets generic geometry build results of the SpacePosition3D kind.
		return new SpacePosition3D(x, y, z);
	}
}
