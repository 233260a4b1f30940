package lorratec.util.geometry;

/**
 * A position in the plane of a reslice (see VoxelResliceAxes), z is 0.
 */
public class SpacePosition2D extends Point3D<SpacePosition2D> {

	public SpacePosition2D(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public SpacePosition2D(double x, double y) {
		this(x, y, 0);
	}

	/**
	 * The projection of the 3D position on the plane z = 0.
	 */
	public SpacePosition2D(SpacePosition3D position) {
		// z is dropped and x and y are kept as they are.
		this(position.getX(), position.getY());
	}

	/**
	 * Reads x and y from the first two entries of the array.
	 */
	public SpacePosition2D(double[] coordinates) {
		// Only two entries are read. A shorter array throws ArrayIndexOutOfBoundsException.
		this(coordinates[0], coordinates[1]);
	}

	@Override
	public SpacePosition2D newPoint(double x, double y, double z) {
		return new SpacePosition2D(x, y, z);
	}
}
