/*
 * Keeps the image's up direction as steady as possible when the reslice axes change, rather than
 * aligning to patient directions. Unchanged X and Y axes are returned as they are. Otherwise the
 * old image's +Y direction is carried into the new image, and the new axes are rotated about their
 * normal by the angle between that direction and the new +Y. The closest flipped or mirrored
 * variant of that result, relative to the old axes, is then returned.
 */
package telvetro.om.image.mpr;

import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

public class MprImageOrientationConstantOrientationNavigationStrategy implements
		MprImageOrientationStrategy {

	private MprImageWindowSliceFilter filter;

	public MprImageOrientationConstantOrientationNavigationStrategy(MprImageWindowSliceFilter filter) {
		this.filter = filter;
	}

	@Override
	public VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes newAxes) {
		VoxelResliceAxes existingAxes = filter.getParam().getVoxelResliceAxes();
		if (existingAxes.getXAxe().equals(newAxes.getXAxe())
				&& existingAxes.getYAxe().equals(newAxes.getYAxe())) {
			return newAxes;
		} else {
			VoxelResliceAxes orientedAxes = reorientAxes(newAxes, existingAxes,
					filter.getVoxelData().getPatientOrientation());
			VoxelResliceAxes flippedOrMirroredAxes = MprImageOrientationSmoothNavigationStrategy
					.computeClosestFlippedOrMirroredAxes(orientedAxes, existingAxes);
			return flippedOrMirroredAxes;
		}
	}

	/**
	 * Space (0,1,0) mapped through the old axes, minus the old origin, gives the old up direction
	 * in voxel space; adding the new origin lets the new axes map it as a point. The angle is in
	 * radians, to match rotateInRadians.
	 */
	private VoxelResliceAxes reorientAxes(VoxelResliceAxes newAxes, VoxelResliceAxes existingAxes,
			PatientOrientation patientOrientation) {

		// transform the old image up vector into the new image
		SpacePosition3D oldYDirectionInThisImage = newAxes
				.computeSpacePosition3D(((VoxelPosition3D) existingAxes.computeVoxelPosition(
						new SpacePosition3D(0, 1, 0)).minus(existingAxes.getOrigin()))
						.plus(newAxes.getOrigin()));

		// angle to the new up vector
		double angleBetweenOldYandNewYDirection = oldYDirectionInThisImage
				.computeAngleInRadian(new SpacePosition3D(0, 1, 0));

		VoxelResliceAxes orientedAxes = checkRotationAngleAndRotate(newAxes, existingAxes,
				angleBetweenOldYandNewYDirection);

		return orientedAxes;
	}

	public static VoxelResliceAxes checkRotationAngleAndRotate(VoxelResliceAxes axes,
			VoxelResliceAxes existingAxes, double angleToRotate) {
		VoxelResliceAxes positiveAxes = axes.rotateInRadians(axes.getZAxe(), angleToRotate);
		VoxelResliceAxes negativeAxes = axes.rotateInRadians(axes.getZAxe(), -angleToRotate);

		// oldXInVoxel holds the same old +Y direction that reorientAxes builds, moved to this
		// axes' origin. Each candidate is scored by how close its mapping lies to image (0,1), and
		// on a tie the negative rotation is kept.
		VoxelPosition3D oldXInVoxel = (VoxelPosition3D) ((VoxelPosition3D) existingAxes.computeVoxelPosition(
				new SpacePosition3D(0, 1, 0)).minus(existingAxes.getOrigin())).plus(axes.getOrigin());

		SpacePosition2D posPatientDir = new SpacePosition2D(positiveAxes
				.computeSpacePosition3D(oldXInVoxel));
		SpacePosition2D negPatientDir = new SpacePosition2D(negativeAxes
				.computeSpacePosition3D(oldXInVoxel));

		double posAngle = new SpacePosition2D(0, 1).computeAngleInDegree(posPatientDir);
		double negAngle = new SpacePosition2D(0, 1).computeAngleInDegree(negPatientDir);
		posAngle = GeometryTools.getMinimumDegreeAngle(posAngle);
		negAngle = GeometryTools.getMinimumDegreeAngle(negAngle);

		// Consider the angles close to 0 degrees
		if (Math.abs(posAngle) < Math.abs(negAngle)) {
			axes = positiveAxes;
		} else {
			axes = negativeAxes;
		}
		return axes;
	}

}
