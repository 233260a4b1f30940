package lorratec.util.geometry;

/**
 * A point in the pixel coordinates of a 2D image (x to the right, y down); z is 0 for plain image points.
 */
public class ImagePoint extends Point3D<ImagePoint> implements Comparable<ImagePoint> {

	public ImagePoint(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public ImagePoint(double x, double y) {
		this(x, y, 0);
	}

	/**
	 * The point (0, 0).
	 */
	public ImagePoint() {
		this(0, 0, 0);
	}

	public ImagePoint(ImagePoint other) {
		this(other.getX(), other.getY(), other.getZ());
	}

	/**
	 * Orders by x, then y, then z.
	 */
	@Override
	public int compareTo(ImagePoint other) {
		// Double.compare gives a total order, with -0.0 before 0.0 and NaN equal to itself, so
		// sorting does not break on those values.
		int result = Double.compare(getX(), other.getX());
		if (result == 0) {
			result = Double.compare(getY(), other.getY());
		}
		if (result == 0) {
			result = Double.compare(getZ(), other.getZ());
		}
		return result;
	}

	@Override
	public ImagePoint newPoint(double x, double y, double z) {
		return new ImagePoint(x, y, z);
	}
}
