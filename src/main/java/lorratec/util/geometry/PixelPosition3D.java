package lorratec.util.geometry;

/**
 * A position in a stack of images: x and y are pixel coordinates in an image, z is the image index.
 */
public class PixelPosition3D extends Point3D<PixelPosition3D> {

	public PixelPosition3D(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public PixelPosition3D(double x, double y) {
		this(x, y, 0);
	}

	public PixelPosition3D(Point3D<?> other) {
		this(other.getX(), other.getY(), other.getZ());
	}

	/**
	 * Reads the coordinates from the column 0 of the matrix (see {@link #getMatrix()}).
	 */
	public PixelPosition3D(Matrix matrix) {
		// This matches the column result of Matrix.times(Point3D); a fourth row is ignored.
		this(matrix.getElement(0, 0), matrix.getElement(1, 0), matrix.getElement(2, 0));
	}

	/**
	 * Reads {x, y, z} from the first three entries of the array.
	 */
	public PixelPosition3D(double[] coordinates) {
		// Entries after the third are ignored, and fewer than three throw.
		this(coordinates[0], coordinates[1], coordinates[2]);
	}

	@Override
	public PixelPosition3D newPoint(double x, double y, double z) {
		return new PixelPosition3D(x, y, z);
	}
}
