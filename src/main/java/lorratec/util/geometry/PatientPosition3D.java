package lorratec.util.geometry;

/**
 * A position or a direction in the patient coordinate system, in mm (x to the patient left, y posterior, z head).
 */
public class PatientPosition3D extends Point3D<PatientPosition3D> {

	public PatientPosition3D(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public PatientPosition3D(double x, double y) {
		this(x, y, 0);
	}

	public PatientPosition3D(Point3D<?> other) {
		this(other.getX(), other.getY(), other.getZ());
	}

	/**
	 * Reads the coordinates from the column 0 of the matrix (see {@link #getMatrix()}).
	 */
	public PatientPosition3D(Matrix matrix) {
		// This matches the result of Matrix.times(Point3D): one column with x, y and z in rows
		// 0-2. A fourth row is ignored.
		this(matrix.getElement(0, 0), matrix.getElement(1, 0), matrix.getElement(2, 0));
	}

	/**
	 * Reads {x, y, z} from the first three entries of the array.
	 */
	public PatientPosition3D(double[] coordinates) {
		// Entries after the third are ignored, and fewer than three throw
		// ArrayIndexOutOfBoundsException.
		this(coordinates[0], coordinates[1], coordinates[2]);
	}

	/**
	 * Parses the text written by {@link #toString()}, such as "PatientPosition3D[1.5,-2.0,30.25]".
	 */
	public PatientPosition3D(String text) {
		// Text without the brackets or without three numbers throws, as parseCoordinates does.
		this(parseCoordinates(text));
	}

	@Override
	public PatientPosition3D newPoint(double x, double y, double z) {
		return new PatientPosition3D(x, y, z);
	}
}
