/*
 * Keeps new reslice axes unchanged when their X and Y directions equal the current ones. Otherwise
 * it first aligns them to the patient directions with the basic strategy. It then swaps in
 * whichever flipped or mirrored variant lies closest to the current axes, which avoids sudden
 * image flips while navigating.
 */
package telvetro.om.image.mpr;

import lorratec.util.geometry.VoxelResliceAxes;

public class MprImageOrientationBasicNavigationStrategy implements MprImageOrientationStrategy {
	private MprImageWindowSliceFilter filter;
	private MprImageOrientationBasicStrategy basicStrategy;

	public MprImageOrientationBasicNavigationStrategy(MprImageWindowSliceFilter filter) {
		this.filter = filter;
		this.basicStrategy = new MprImageOrientationBasicStrategy(filter);
	}

	@Override
	public VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes newAxes) {
		VoxelResliceAxes existingAxes = filter.getParam().getVoxelResliceAxes();
		if (existingAxes.getXAxe().equals(newAxes.getXAxe())
				&& existingAxes.getYAxe().equals(newAxes.getYAxe())) {
			return newAxes;
		} else {
			VoxelResliceAxes orientedAxes = basicStrategy.updateAxesToKeepOrientation(newAxes);
			VoxelResliceAxes flippedOrMirroredAxes = MprImageOrientationSmoothNavigationStrategy
					.computeClosestFlippedOrMirroredAxes(orientedAxes, existingAxes);
			return flippedOrMirroredAxes;
		}

	}

}
