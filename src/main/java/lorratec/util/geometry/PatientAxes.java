package lorratec.util.geometry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * The axes of an image or a slice in the patient coordinate system, as a 4 x 4 matrix whose rows
 * are the x axis, the y axis, the z axis and the origin (row 3, the translation). A voxel position
 * v maps to the patient position (v, 1) . M: origin + vx . X + vy . Y + vz . Z. The axes carry the
 * pixel size, so their length is the size of one voxel in mm.
 */
public class PatientAxes extends Matrix4x4 {

	private static final String SERIAL_TAG_NAME = "PatientAxes";

	/**
	 * The identity: unit axes along the patient axes, origin at 0.
	 */
	public PatientAxes() {
		super();
	}

	/**
	 * Wraps the 4 x 4 array itself, without copying it.
	 */
	public PatientAxes(double[][] data) {
		super(data);
	}

	/**
	 * Reads 16 values in row-major order whose columns are the axes and the origin (the transpose
	 * of this matrix, as the viewers write reslice data), as {@link #getData()} writes them.
	 */
	public PatientAxes(double[] columnAxes) {
		// The values are transposed once so the rows hold the axes. getData transposes back, so
		// the two round-trip.
		super(new Matrix(columnAxes, 4).transpose());
	}

	/**
	 * A deep copy of the other matrix.
	 */
	public PatientAxes(Matrix other) {
		super(other);
	}

	private PatientPosition3D getRow(int row) {
		return new PatientPosition3D(getElement(row, 0), getElement(row, 1), getElement(row, 2));
	}

	private void setRow(int row, Point3D<?> value) {
		setElement(row, 0, value.getX());
		setElement(row, 1, value.getY());
		setElement(row, 2, value.getZ());
	}

	public PatientPosition3D getXAxe() {
		return getRow(0);
	}

	public PatientPosition3D getYAxe() {
		return getRow(1);
	}

	public PatientPosition3D getZAxe() {
		return getRow(2);
	}

	public PatientPosition3D getOrigin() {
		return getRow(3);
	}

	public void setXAxe(PatientPosition3D axe) {
		setRow(0, axe);
	}

	public void setYAxe(PatientPosition3D axe) {
		setRow(1, axe);
	}

	public void setZAxe(PatientPosition3D axe) {
		setRow(2, axe);
	}

	public void setOrigin(PatientPosition3D origin) {
		setRow(3, origin);
	}

	/**
	 * The patient position of a voxel position: (v, 1) . M.
	 */
	public PatientPosition3D computePatientPosition(VoxelPosition3D position) {
		final double[] result = applyToRow(this, position);
		return new PatientPosition3D(result[0], result[1], result[2]);
	}

	/**
	 * Same mapping as {@link #computePatientPosition(VoxelPosition3D)}, for axes that describe an
	 * ultrasound region: the result is in the physical units of the region.
	 */
	public RegionPoint computeRegionPoint(VoxelPosition3D position) {
		final double[] result = applyToRow(this, position);
		return new RegionPoint(result[0], result[1], result[2]);
	}

	/**
	 * The voxel position of a patient (or region) position: (p, 1) . M^-1.
	 *
	 * @throws ArithmeticException when the axes are degenerate
	 */
	public VoxelPosition3D computeVoxelPosition3D(Point3D<?> position) {
		// The full 4 x 4 is inverted on every call. With the identity's fourth column (0,0,0,1),
		// this maps patient positions back to voxels.
		final double[] result = applyToRow(inverse(), position);
		return new VoxelPosition3D(result[0], result[1], result[2]);
	}

	/**
	 * Only columns 0-2 are read, so the fourth column never changes the result. With origin
	 * (10,0,0) and X axis (0.5,0,0), voxel (4,0,0) maps to x = 10 + 4 x 0.5 = 12.
	 */
	private static double[] applyToRow(Matrix matrix, Point3D<?> position) {
		final double[] row = { position.getX(), position.getY(), position.getZ(), 1.0 };
		final double[] result = new double[3];
		for (int j = 0; j < 3; j++) {
			for (int k = 0; k < 4; k++) {
				result[j] += row[k] * matrix.getElement(k, j);
			}
		}
		return result;
	}

	/**
	 * A copy whose three axes have length 1; the origin is kept.
	 */
	public PatientAxes getNormalized() {
		// The copy comes first, so the origin and the fourth column are kept and only the axes are
		// replaced. A zero axis stays zero.
		final PatientAxes result = new PatientAxes(this);
		result.setXAxe(getXAxe().getNormalized());
		result.setYAxe(getYAxe().getNormalized());
		result.setZAxe(getZAxe().getNormalized());
		return result;
	}

	/**
	 * A copy with every element rounded to 6 decimals, free of floating point noise.
	 */
	public PatientAxes round() {
		return new PatientAxes(getRoundedArray());
	}

	/**
	 * The normal of the image plane, X x Y.
	 */
	private PatientPosition3D getNormal() {
		// The normal's length is the product of the axis lengths times the sine of their angle,
		// and its sign follows their order.
		return getXAxe().crossProduct(getYAxe());
	}

	/**
	 * True when the image normal makes an angle of at most the tolerance with the direction,
	 * either way.
	 */
	private boolean isNormalNear(PatientPosition3D direction, double toleranceInDegrees) {
		final double angle = getNormal().computeAngleInDegree(direction);
		// Angles near 180 also count because the normal's sign is arbitrary. A zero normal gives
		// NaN, so the answer is false.
		return angle <= toleranceInDegrees || angle >= 180.0 - toleranceInDegrees;
	}

	/**
	 * True when the image plane is within the tolerance (in degrees) of an axial plane.
	 */
	public boolean isNearlyAxial(double toleranceInDegrees) {
		return isNormalNear(new PatientPosition3D(0, 0, 1), toleranceInDegrees);
	}

	/**
	 * True when the image plane is within the tolerance (in degrees) of a coronal plane.
	 */
	public boolean isNearlyCoronal(double toleranceInDegrees) {
		return isNormalNear(new PatientPosition3D(0, 1, 0), toleranceInDegrees);
	}

	/**
	 * True when the image plane is within the tolerance (in degrees) of a sagittal plane.
	 */
	public boolean isNearlySagittal(double toleranceInDegrees) {
		return isNormalNear(new PatientPosition3D(1, 0, 0), toleranceInDegrees);
	}

	/**
	 * The 16 elements in the layout of {@link #PatientAxes(double[])}: the axes in the columns.
	 */
	@Override
	public double[] getData() {
		return transpose().getData();
	}

	/**
	 * Serialises the 16 elements, as {@link #getData()} gives them.
	 */
	public TMSerialiser getMyTMSerialiser() {
		return new TMSerialiser() {

			@Override
			public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
				oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
				// The data is written in the column layout of getData, not the row layout of this
				// matrix.
				oos.writeObject(getData());
				oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
			}

			@Override
			public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod)
					throws IOException, ClassNotFoundException, Exception {
				final String endTag = "e" + SERIAL_TAG_NAME;
				TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
				final double[] values = (double[]) TMSerialiser.getNextObject(ois, endTag);
				// The values go through the constructor so the layout is transposed back. They are
				// then copied into this instance, which the serialiser was made from.
				copyMatrix(new PatientAxes(values));
				// This leaves the stream after the end tag of this object.
				TMSerialiser.seek(ois, endTag);
			}
		};
	}
}
