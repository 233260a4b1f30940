/*
 * Keeps a reslice plane's on-screen orientation steady when its axes change. The public entry
 * compares the new axes with the current axes held by the filter's parameters. When X or Y differ,
 * it first turns the new plane about its normal so that patient right, head and posterior project
 * towards image left and top, with each cue weighted by how close the plane's normal is to that
 * patient direction. It then picks, from the plane and its three 180-degree turns, the one that
 * moves four screen reference points least from where the current axes put them. The filter is the
 * only shared state: it supplies the current axes and the voxel data's patient orientation.
 */
package telvetro.om.image.mpr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lorratec.util.geometry.GeometryTools;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

public class MprImageOrientationSmoothNavigationStrategy implements
		MprImageOrientationStrategy {
	private final MprImageWindowSliceFilter filter;

	public MprImageOrientationSmoothNavigationStrategy(
			MprImageWindowSliceFilter filter) {
		this.filter = filter;
	}

	/**
	 * Returns the new axes unchanged when X and Y already match the current ones. Otherwise it
	 * orients them on the patient first and only then chooses the flip closest to the current
	 * view, so the final choice is made against the patient-aligned plane.
	 */
	@Override
	public VoxelResliceAxes updateAxesToKeepOrientation(
			VoxelResliceAxes newAxes) {
		VoxelResliceAxes existingAxes = filter.getParam().getVoxelResliceAxes();
		if (existingAxes.getXAxe().equals(newAxes.getXAxe())
				&& existingAxes.getYAxe().equals(newAxes.getYAxe())) {
			return newAxes;
		}
		VoxelResliceAxes orientedAxes = updateAxesToKeepOrientation2(newAxes);
		VoxelResliceAxes flippedOrMirroredAxes = computeClosestFlippedOrMirroredAxes(
				orientedAxes, existingAxes);
		return flippedOrMirroredAxes;
	}

	protected VoxelResliceAxes updateAxesToKeepOrientation2(
			VoxelResliceAxes newAxes) {
		VoxelResliceAxes result = new VoxelResliceAxes(newAxes);

		// Patient orientation comes from the filter's voxel data, so the filter must have voxel
		// data loaded before this is called.
		PatientOrientation patientOrientation = filter.getVoxelData()
				.getPatientOrientation();

		// get the position of right, head and posterior in the image
		VoxelPosition3D patientRight = patientOrientation.getRightVoxelDirection().plus(result.getOrigin());
		// Each patient direction is added to the plane origin, so projecting it below gives an
		// in-plane point relative to that origin.
		VoxelPosition3D patientHead = patientOrientation.getHeadVoxelDirection().plus(result.getOrigin());
		VoxelPosition3D patientPosterior = patientOrientation.getPosteriorVoxelDirection().plus(result.getOrigin());

		// These map the patient-direction points into image coordinates. Dropping Z below keeps
		// only where they fall within the image plane.
		SpacePosition3D patientRightInImage = result.computeSpacePosition3D(patientRight);
		SpacePosition3D patientHeadInImage = result.computeSpacePosition3D(patientHead);
		SpacePosition3D patientPosteriorInImage = result.computeSpacePosition3D(patientPosterior);

		SpacePosition2D patientRightInImage2d = new SpacePosition2D(
				patientRightInImage.getX(), patientRightInImage.getY());
		SpacePosition2D patientHeadInImage2d = new SpacePosition2D(
				patientHeadInImage.getX(), patientHeadInImage.getY());
		SpacePosition2D patientPosteriorInImage2d = new SpacePosition2D(
				patientPosteriorInImage.getX(), patientPosteriorInImage.getY());

		// x = left
		SpacePosition2D imageLeft = new SpacePosition2D(-100, 0);

		// y = -top
		SpacePosition2D imageTop = new SpacePosition2D(0, -100);

		// vector is only the normal axe with and without the flip
		double headAngle = Math.min(Math.abs(newAxes.getZAxe().computeAngleInRadian(patientOrientation.getHeadVoxelDirection())), Math.abs(newAxes.getZAxe().multiply(-1).computeAngleInRadian(patientOrientation.getHeadVoxelDirection())));
		// Each of these angles is the smaller of the normal's angle to the patient direction and
		// the flipped normal's angle, so a plane seen from either side scores the same. headAngle
		// on the line above is built the same way.
		double rightAngle = Math.min(Math.abs(newAxes.getZAxe().computeAngleInRadian(patientOrientation.getRightVoxelDirection())), Math.abs(newAxes.getZAxe().multiply(-1).computeAngleInRadian(patientOrientation.getRightVoxelDirection())));
		double posteriorAngle = Math.min(Math.abs(newAxes.getZAxe().computeAngleInRadian(patientOrientation.getPosteriorVoxelDirection())), Math.abs(newAxes.getZAxe().multiply(-1).computeAngleInRadian(patientOrientation.getPosteriorVoxelDirection())));



		/*
		 * Now we have all the patient direction relative to image plan.
		 * we combine them with the pound
		 */

		// first, rotate along the normal with the best vector in a high pound ( patient_right here )
		double axialPound = computeAnglePound(headAngle);
		// This is the angle from screen left, given as (-100, 0), to where patient right lands in
		// the image. Only its direction matters, not its length.
		double axialAngle = imageLeft.computeAngleInRadian(patientRightInImage2d);
		double axialAngleToRotate = axialAngle;
		SpacePosition2D left = new SpacePosition2D(-1, 0);
		// Angles at or below 1e-9 are kept as they are. Larger ones go through the sign check,
		// which may negate them.
		if (Math.abs(axialAngleToRotate) > 1e-9) {
			axialAngleToRotate = checkRotationAngleAndRotate2(result, axialAngleToRotate, patientRight, left);
		}

		// second, rotate along the normal with the best vector in a high pound ( patient_head here )
		double sagittalPound = computeAnglePound(rightAngle);
		// The sagittal and coronal steps both measure patient head against screen top (0, -100);
		// they differ only in the pound applied later.
		double sagittalAngle = imageTop.computeAngleInRadian(patientHeadInImage2d);
		double sagittalAngleToRotate = sagittalAngle;
		SpacePosition2D top = new SpacePosition2D(0, -1);
		if (Math.abs(sagittalAngleToRotate) > 1e-9) {
			sagittalAngleToRotate = checkRotationAngleAndRotate2(result, sagittalAngleToRotate, patientHead, top);
		}

		// third, rotate along the normal with the best vector in a high pound ( patient_head here )
		double coronalPound = computeAnglePound(posteriorAngle);
		double coronalAngle = imageTop.computeAngleInRadian(patientHeadInImage2d);
		double coronalAngleToRotate = coronalAngle;
		SpacePosition2D coronalTop = new SpacePosition2D(0, -1);
		if (Math.abs(coronalAngleToRotate) > 1e-9) {
			coronalAngleToRotate = checkRotationAngleAndRotate2(result, coronalAngleToRotate, patientHead, coronalTop);
		}

		// Each candidate angle becomes a unit direction scaled by its pound squared. Squaring
		// favours the dominant cue: pounds of 1.5 and 0.5 weigh 2.25 and 0.25, a 9:1 ratio instead
		// of 3:1.
		SpacePosition2D axialVector = (SpacePosition2D) (new SpacePosition2D(Math
				.cos(axialAngleToRotate), Math.sin(axialAngleToRotate)).multiply(axialPound * axialPound));

		SpacePosition2D sagittalVector = (SpacePosition2D) new SpacePosition2D(Math
				.cos(sagittalAngleToRotate), Math.sin(sagittalAngleToRotate))
				.multiply(sagittalPound * sagittalPound);

		SpacePosition2D coronalVector = (SpacePosition2D) new SpacePosition2D(Math
				.cos(coronalAngleToRotate), Math.sin(coronalAngleToRotate))
				.multiply(coronalPound * coronalPound);


		// combining the vectors with pound
		SpacePosition2D resultVector = (axialVector.plus(sagittalVector)).plus(coronalVector);

		// final rotation angle
		double angle;
		// When both X and Y are near zero, the final angle is set to 0.
		// atan2 uses the signs of both X and Y, so the full angle is kept.
		if (Math.abs(resultVector.getX()) < 1e-5 && Math.abs(resultVector.getY()) < 1e-5) {
			// A near-zero sum means the weighted directions cancel out, so no rotation is applied.
			angle = 0.0;
		} else {
			angle = Math.atan2(resultVector.getY(), resultVector.getX());
		}

		// rotation with the final angle
		return result.rotateInRadians(result.getZAxe(), angle);
	}

	/**
	 * compute the pound from an angle. <br>
	 * high pound if the angle is near zero <br>
	 * low pound if the angle is near pi/2
	 */
	private double computeAnglePound(double angle) {
		// The result falls as the magnitude of the reduced angle grows, so a normal aligned with a
		// patient direction gives that direction the largest pound.
		return Math.PI / 2 - Math.abs(GeometryTools.getMinimumRadianAngle(angle));
	}


	/**
	 * Tries turning the axes by +angle and by -angle about the normal and projects the patient
	 * reference direction through each result. It returns whichever signed angle leaves that
	 * projection closer to the screen reference direction.
	 */
	private static double checkRotationAngleAndRotate2(final VoxelResliceAxes axes, double angleToRotate, final VoxelPosition3D patientReferenceDirection, SpacePosition2D spaceReferenceDirection)
	{
		VoxelResliceAxes positiveAxes = axes.rotateInDegrees(axes.getZAxe(), angleToRotate);
		VoxelResliceAxes negativeAxes = axes.rotateInDegrees(axes.getZAxe(), -angleToRotate);

		SpacePosition2D posPatientDir = new SpacePosition2D(positiveAxes.computeSpacePosition3D(patientReferenceDirection));
		SpacePosition2D negPatientDir = new SpacePosition2D(negativeAxes.computeSpacePosition3D(patientReferenceDirection));

		double posAngle = spaceReferenceDirection.computeAngleInRadian(posPatientDir);
		double negAngle = spaceReferenceDirection.computeAngleInRadian(negPatientDir);

		posAngle = GeometryTools.getMinimumRadianAngle(posAngle);
		negAngle = GeometryTools.getMinimumRadianAngle(negAngle);

		// The comparison is strict, so when both sides are equally close the negated angle is
		// returned.
		if (Math.abs(posAngle) < Math.abs(negAngle)) {
			return angleToRotate;
		} else {
			return -angleToRotate;
		}
	}

	/**
	 * Orients the new axes on the patient and returns the flipped or mirrored
	 * variant closest to the current axes.
	 */
	private VoxelResliceAxes updateAxesToKeepOrientationDuringNavigation(
			VoxelResliceAxes newAxes) {
		VoxelResliceAxes existingAxes = filter.getParam().getVoxelResliceAxes();
		if (existingAxes.getXAxe().equals(newAxes.getXAxe())
				&& existingAxes.getYAxe().equals(newAxes.getYAxe())) {
			return newAxes;
		}
		VoxelResliceAxes orientedAxes = updateAxesToKeepOrientation2(newAxes);
		VoxelResliceAxes flippedOrMirroredAxes = computeClosestFlippedOrMirroredAxes(
				orientedAxes, existingAxes);
		return flippedOrMirroredAxes;
	}

	static VoxelResliceAxes computeClosestFlippedOrMirroredAxes(
			VoxelResliceAxes axes, VoxelResliceAxes existingAxes) {
		// The order of candidates matters: the unturned plane comes first, then turns about X, Y
		// and Z. computeClosestAxes keeps the first candidate unless another beats it by more than
		// 0.1.
		VoxelResliceAxes result = new VoxelResliceAxes(axes);

		List<VoxelResliceAxes> possibleAxes = new ArrayList<VoxelResliceAxes>();
		possibleAxes.add(result);
		possibleAxes.add(result.rotateInDegrees(result.getXAxe(), 180));
		possibleAxes.add(result.rotateInDegrees(result.getYAxe(), 180));
		possibleAxes.add(result.rotateInDegrees(result.getZAxe(), 180));
		return computeClosestAxes(possibleAxes, existingAxes);
	}

	/**
	 * Compare existingAxes with every possible axes and return the closest axe
	 */
	private static VoxelResliceAxes computeClosestAxes(
			Collection<VoxelResliceAxes> possibleAxes,
			VoxelResliceAxes existingAxes) {
		if (possibleAxes == null || possibleAxes.isEmpty()) {
			return null;
		}
		if (possibleAxes.size() == 1) {
			return possibleAxes.iterator().next();
		}

		// The four points are the corners of a 2000 by 2000 square in the z = 0 screen plane.
		// Their summed displacement measures how far a candidate moves the visible image.
		List<SpacePosition3D> points = new ArrayList<SpacePosition3D>();
		points.add(new SpacePosition3D(0, 0, 0));
		points.add(new SpacePosition3D(2000, 2000, 0));
		points.add(new SpacePosition3D(0, 2000, 0));
		points.add(new SpacePosition3D(2000, 0, 0));
		double minTotalDistance = Double.MAX_VALUE;
		List<Double> distances = new ArrayList<Double>();
		for (VoxelResliceAxes possibleAxe : possibleAxes) {
			double totalDistance = 0;
			for (SpacePosition3D point : points) {
				double distanceBetweenPoints = calculatePositionDelta(point,
						existingAxes, possibleAxe);
				totalDistance += distanceBetweenPoints;
			}
			distances.add(totalDistance);
			if (minTotalDistance > totalDistance) {
				minTotalDistance = totalDistance;
				// A total under 10 counts as a match and stops the search, so the distances list
				// can be shorter than the candidate list.
				if (totalDistance < 10)
					break;
			}
		}
		// The first candidate is kept unless the best total undercuts it by more than 0.1. For
		// example, totals of 500, 40 and 3 stop at the third (3 < 10) and return it.
		if (Math.abs(minTotalDistance - distances.get(0)) > 0.1) {
			Iterator<VoxelResliceAxes> iterator = possibleAxes.iterator();
			// Distances and candidates are walked in step. Exact equality works because
			// minTotalDistance is the same double that was stored in the list.
			for (double min : distances) {
				VoxelResliceAxes axe = iterator.next();
				if (min == minTotalDistance)
					return axe;
			}
		}

		return possibleAxes.iterator().next();
	}

	private static double calculatePositionDelta(SpacePosition3D point,
			VoxelResliceAxes existingAxes, VoxelResliceAxes newAxes) {
		VoxelPosition3D voxelPosition;
		// A screen point goes through the current axes into voxel space and back out through the
		// candidate axes. Z is zeroed so only in-plane displacement is measured.
		voxelPosition = existingAxes.computeVoxelPosition(point);
		SpacePosition3D newPosition = newAxes.computeSpacePosition3D(voxelPosition);
		newPosition.setZ(0);
		return newPosition.computeDistanceTo(point);
	}
}
