package lorratec.util.geometry;

/**
 * A position or a direction in the voxel coordinates of a volume.
 */
public class VoxelPosition3D extends Point3D<VoxelPosition3D> {

	public VoxelPosition3D(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public VoxelPosition3D(double x, double y) {
		this(x, y, 0);
	}

	public VoxelPosition3D(Point3D<?> other) {
		// Copies the coordinates of any point kind as they are, with no change of coordinate
		// system.
		this(other.getX(), other.getY(), other.getZ());
	}

	/**
	 * Reads the coordinates from the column 0 of the matrix (see {@link #getMatrix()}).
	 */
	public VoxelPosition3D(Matrix matrix) {
		// Only rows 0 to 2 of column 0 are read; further rows are ignored.
		this(matrix.getElement(0, 0), matrix.getElement(1, 0), matrix.getElement(2, 0));
	}

	/**
	 * Reads {x, y, z} from the first three entries of the array.
	 */
	public VoxelPosition3D(double[] coordinates) {
		// A shorter array throws ArrayIndexOutOfBoundsException; extra entries are ignored.
		this(coordinates[0], coordinates[1], coordinates[2]);
	}

	@Override
	public VoxelPosition3D newPoint(double x, double y, double z) {
		return new VoxelPosition3D(x, y, z);
	}
}
