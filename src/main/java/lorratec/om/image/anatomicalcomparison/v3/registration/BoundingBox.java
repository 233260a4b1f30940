package lorratec.om.image.anatomicalcomparison.v3.registration;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.PatientOrientation;

/**
 * This class represents the bounding box in the PATIENT frame.
 */
public class BoundingBox {
	/**
	 * Six values in min/max pairs per image axis: [0]/[1] x, [2]/[3] y, [4]/[5] z. Filled only by
	 * the constructor.
	 */
	private float[] bounds;

	/**
	 * Create a new bounding box. The result is the smallest rectangular
	 * solid that includes the current voxel data of the viewer, expressed
	 * along the normalized image axes.
	 * 
	 * @param viewer
	 *            the viewer whose current voxel data is used. It must be an
	 *            <code>MprImageWindow</code>.
	 */
	BoundingBox(ImageSliceViewer viewer) {
		// get the patient orientation
		PatientOrientation po = ((MprImageWindow) viewer)
				.getCurrentVoxelData().getPatientOrientation();

		// convert the opposite voxel corners to patient positions
		VoxelPosition3D voxelTop = ((MprImageWindow) viewer)
				.getCurrentVoxelData().getBounds();
		PatientPosition3D bottom = po.computePatientPosition(new VoxelPosition3D(
				0.0D, 0.0D, 0.0D));
		// The voxel origin and the voxel bounds are opposite corners of the volume, so these two
		// points span the whole box.
		PatientPosition3D top = po.computePatientPosition(voxelTop);

		// align on image axes
		PatientAxes pa = buildRotationMatrix(po);

		// we inverse it, since we want to move to the image axes and not to patient axes
		pa = new PatientAxes(pa.inverse().getArrayCopy());
		// Both corners go through the same inverted rotation, so the box is expressed along the
		// image axes rather than the patient axes.
		Matrix rotatedTop = pa.times(top);
		Matrix rotatedBottom = pa.times(bottom);

		// the bounds fields define the edges of the bounding box.
		bounds = new float[6];
		// A rotation can swap which corner is smaller on an axis, so each pair takes min and max
		// instead of assuming bottom < top.
		bounds[0] = (float) Math.min(rotatedBottom.getElement(0, 0),
				rotatedTop.getElement(0, 0));
		bounds[1] = (float) Math.max(rotatedBottom.getElement(0, 0),
				rotatedTop.getElement(0, 0));
		bounds[2] = (float) Math.min(rotatedBottom.getElement(1, 0),
				rotatedTop.getElement(1, 0));
		bounds[3] = (float) Math.max(rotatedBottom.getElement(1, 0),
				rotatedTop.getElement(1, 0));
		bounds[4] = (float) Math.min(rotatedBottom.getElement(2, 0),
				rotatedTop.getElement(2, 0));
		bounds[5] = (float) Math.max(rotatedBottom.getElement(2, 0),
				rotatedTop.getElement(2, 0));
	}

	/**
	 * Zeroing the origin before normalizing leaves a pure rotation, so applying it moves no point
	 * by a translation.
	 */
	public static PatientAxes buildRotationMatrix(PatientOrientation po) {
		PatientAxes pa = po.getImageDirectionCosines();
		pa.setOrigin(new PatientPosition3D(0.D, 0.D, 0.D));
		pa = pa.getNormalized();
		return pa;
	}

	/**
	 * @return a six element array, [0] = minimum x, [1] = maximum x, [2] =
	 *         minimum y, etc.
	 */
	public float[] getBounds() {
		// The internal array itself is returned, so changes by a caller alter this box.
		return bounds;
	}

	/**
	 * @return a six element array, [0] = minimum x, [1] = maximum x, [2] =
	 *         minimum y, etc. All elements that represent minimum values will
	 *         be negative and maximums will be positive. This centers the
	 *         bounding box on the origin (0,0,0)
	 */
	public float[] getCenterBounds() {
		float[] centerBounds = new float[6];
		float[] center = getCenter();
		// Example: bounds x = [2, 10] gives center 6, so centered x = [-4, 4].
		centerBounds[0] = bounds[0] - center[0];
		centerBounds[1] = bounds[1] - center[0];
		centerBounds[2] = bounds[2] - center[1];
		centerBounds[3] = bounds[3] - center[1];
		centerBounds[4] = bounds[4] - center[2];
		centerBounds[5] = bounds[5] - center[2];
		return centerBounds;
	}

	/**
	 * @return a three element array [0] = x coord, [1] = y coord, [2] = z coord.
	 */
	public float[] getCenter() {
		float[] center = new float[3];
		// The midpoint of each min/max pair, e.g. (10 + 2) / 2 = 6.
		center[0] = (bounds[1] + bounds[0]) / 2f;
		center[1] = (bounds[3] + bounds[2]) / 2f;
		center[2] = (bounds[5] + bounds[4]) / 2f;
		return center;
	}
}
