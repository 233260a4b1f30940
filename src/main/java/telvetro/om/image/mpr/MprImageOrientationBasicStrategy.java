/*
 * Classifies reslice axes as axial, sagittal or coronal by which patient direction their normal
 * lies nearest to. It then rotates the axes in plane so patient right points to image left
 * (axial), or patient head points to image top (sagittal and coronal). The rotation is found from
 * a 2D angle in image space; both senses of that angle are tried and the one that lands closer is
 * kept. A final check rotates by 180 degrees when the result comes out inverted. Both public
 * static methods are reused by the other navigation strategies.
 */
package telvetro.om.image.mpr;

import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.util.MprConstants;

/**
 * Orientation strategy that rotates the reslice axes so that the view (axial, sagittal or coronal)
 * stays aligned with the patient directions.
 *
 */
public class MprImageOrientationBasicStrategy implements MprImageOrientationStrategy {
	/**
	 * Rotations smaller than this many degrees are skipped, as the view counts as already aligned.
	 */
	private static final double EPS = 1e-9;

	private MprImageWindowSliceFilter filter;

	public MprImageOrientationBasicStrategy(MprImageWindowSliceFilter filter) {
		this.filter = filter;
	}

	@Override
	public VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes newAxes) {
		MprConstants.MprViewOrientation orientation = computeViewOrientation(newAxes,
				filter.getVoxelData().getPatientOrientation());
		return updateAxesToKeepOrientation(newAxes, orientation, filter.getVoxelData()
				.getPatientOrientation());
	}

	public static MprConstants.MprViewOrientation computeViewOrientation(VoxelResliceAxes axes,
			PatientOrientation patientOrientation) {
		MprConstants.MprViewOrientation orientation;
		// Without axes the view defaults to axial.
		if (axes == null) {
			orientation = MprConstants.MprViewOrientation.AXIAL;
		} else {
			// Comparing against both the normal and its negation makes each angle independent of
			// which way the slice faces.
			double headAngle = Math.min(Math.abs(axes.getZAxe().computeAngleInDegree(
					patientOrientation.getHeadVoxelDirection())), Math
					.abs(axes.getZAxe().multiply(-1).computeAngleInDegree(
							patientOrientation.getHeadVoxelDirection())));

			double rightAngle = Math.min(Math.abs(axes.getZAxe().computeAngleInDegree(
					patientOrientation.getRightVoxelDirection())), Math.abs(((VoxelPosition3D) axes.getZAxe()
					.multiply(-1)).computeAngleInDegree(
							patientOrientation.getRightVoxelDirection())));

			double posteriorAngle = Math.min(Math.abs(axes.getZAxe().computeAngleInDegree(
					patientOrientation.getPosteriorVoxelDirection())), Math.abs(((VoxelPosition3D) axes.getZAxe()
					.multiply(-1)).computeAngleInDegree(
							patientOrientation.getPosteriorVoxelDirection())));

			double minimumAbsAngle = Math.min(headAngle, Math.min(rightAngle, posteriorAngle));

			// Ties are resolved head first, then right. A normal at 45 degrees to both head and
			// right, and 90 to posterior, counts as axial.
			if (Math.abs(headAngle) == minimumAbsAngle) {
				orientation = MprConstants.MprViewOrientation.AXIAL;
			} else if (Math.abs(rightAngle) == minimumAbsAngle) {
				orientation = MprConstants.MprViewOrientation.SAGITTAL;
			} else {
				orientation = MprConstants.MprViewOrientation.CORONAL;
			}
		}
		return orientation;
	}

	public static VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes newAxes,
			MprConstants.MprViewOrientation orientation, PatientOrientation patientOrientation) {
		VoxelResliceAxes result = new VoxelResliceAxes(newAxes);

		// voxel positions of human orientation vectors
		// +X resliceAxis.origin
		VoxelPosition3D patientRight = patientOrientation.getRightVoxelDirection().plus(
				result.getOrigin());
		// Adding the origin turns each patient direction into a point one step from the slice
		// origin, so the axes' point mapping can carry it into image space.
		VoxelPosition3D patientHead = patientOrientation.getHeadVoxelDirection().plus(
				result.getOrigin());
		VoxelPosition3D patientPosterior = patientOrientation.getPosteriorVoxelDirection().plus(
				result.getOrigin());

		// transformations of the voxel positions to the image
		SpacePosition3D patientRightInImage = result.computeSpacePosition3D(patientRight);
		SpacePosition3D patientHeadInImage = result.computeSpacePosition3D(patientHead);
		SpacePosition3D patientPosteriorInImage = result.computeSpacePosition3D(patientPosterior);

		// convert 2d for angle computations
		SpacePosition2D patientRightInImage2d = new SpacePosition2D(patientRightInImage.getX(),
				patientRightInImage.getY());
		// Only X and Y are kept, dropping depth along the normal, so angles are measured within
		// the image plane.
		SpacePosition2D patientHeadInImage2d = new SpacePosition2D(patientHeadInImage.getX(),
				patientHeadInImage.getY());
		SpacePosition2D patientPosteriorInImage2d = new SpacePosition2D(
				patientPosteriorInImage.getX(), patientPosteriorInImage.getY());

		// main image vectors
		SpacePosition2D imageLeft = new SpacePosition2D(-100, 0);
		// Reference directions: image left is negative X and image top is negative Y.
		SpacePosition2D imageTop = new SpacePosition2D(0, -100);

		// Axial views align patient right with image left; the sagittal and coronal branches below
		// both align patient head with image top.
		if (orientation == MprConstants.MprViewOrientation.AXIAL) {
			double angle = imageLeft.computeAngleInDegree(patientRightInImage2d);
			double angleToRotate = angle;
			SpacePosition2D left = new SpacePosition2D(-1, 0);
			if (Math.abs(angleToRotate) > EPS) {
				result = checkRotationAngleAndRotate(result, angleToRotate, patientRight, left);
			}
		} else if (orientation == MprConstants.MprViewOrientation.SAGITTAL) {
			double angle = imageTop.computeAngleInDegree(patientHeadInImage2d);
			double angleToRotate = angle;
			SpacePosition2D top = new SpacePosition2D(0, -1);
			if (Math.abs(angleToRotate) > EPS) {
				result = checkRotationAngleAndRotate(result, angleToRotate, patientHead, top);
			}
		} else {
			double angle = imageTop.computeAngleInDegree(patientHeadInImage2d);
			double angleToRotate = angle;
			SpacePosition2D top = new SpacePosition2D(0, -1);
			if (Math.abs(angleToRotate) > EPS) {
				result = checkRotationAngleAndRotate(result, angleToRotate, patientHead, top);
			}
		}
		// fix 180 degree rotation
		VoxelPosition3D flipAxis = null;
		// In-plane alignment fixes one direction but can leave the image upside down. Each case
		// tests a second patient direction and flips by 180 degrees about an in-plane axis. In
		// axial, a posterior point mapped to negative Y, toward the top, triggers a flip about the
		// X axis.
		switch (orientation) {
			case AXIAL:
				SpacePosition3D mainDirection = result
						.computeSpacePosition3D(patientPosterior);
				if (mainDirection.getY() < 0) {
					flipAxis = result.getXAxe();
				}
				break;

			case SAGITTAL:
				mainDirection = result.computeSpacePosition3D(patientPosterior);
				if (mainDirection.getX() < 0) {
					flipAxis = result.getYAxe();
				}
				break;

			case CORONAL:
				mainDirection = result.computeSpacePosition3D(patientRight);
				if (mainDirection.getX() > 0) {
					flipAxis = result.getYAxe();
				}
				break;

			default:
				break;
		}
		if (flipAxis !=null) {
			result = result.rotateInDegrees(flipAxis, 180.000);
		}

		return result;
	}

	/**
	 * Tries the angle in both senses about the normal and maps the reference point with each. It
	 * keeps the candidate whose 2D direction, after GeometryTools.getMinimumDegreeAngle, has the
	 * smaller absolute angle to the target; on a tie the negative rotation wins.
	 */
	private static VoxelResliceAxes checkRotationAngleAndRotate(VoxelResliceAxes axes,
			double angleToRotate, VoxelPosition3D patientReferenceDirection,
			SpacePosition2D spaceReferenceDirection) {
		VoxelResliceAxes positiveAxes = axes.rotateInDegrees(axes.getZAxe(), angleToRotate);
		VoxelResliceAxes negativeAxes = axes.rotateInDegrees(axes.getZAxe(), -angleToRotate);

		SpacePosition2D posPatientDir = new SpacePosition2D(positiveAxes
				.computeSpacePosition3D(patientReferenceDirection));
		SpacePosition2D negPatientDir = new SpacePosition2D(negativeAxes
				.computeSpacePosition3D(patientReferenceDirection));

		double posAngle = spaceReferenceDirection.computeAngleInDegree(posPatientDir);
		double negAngle = spaceReferenceDirection.computeAngleInDegree(negPatientDir);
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
