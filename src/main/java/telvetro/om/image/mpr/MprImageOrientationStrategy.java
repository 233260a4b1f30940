/*
 * Contract for adjusting new reslice axes so the displayed orientation is kept.
 */
package telvetro.om.image.mpr;

import lorratec.util.geometry.VoxelResliceAxes;

public interface MprImageOrientationStrategy {

	VoxelResliceAxes updateAxesToKeepOrientation(VoxelResliceAxes axes);

}
