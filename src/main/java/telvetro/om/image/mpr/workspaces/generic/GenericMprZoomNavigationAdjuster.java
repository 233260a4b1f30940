package telvetro.om.image.mpr.workspaces.generic;

import telvetro.om.image.mpr.DefaultMprZoomNavigationAdjuster;
import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Zoom adjuster of the views of a generic workspace: while the axes are being dragged, the zoom
 * follows the pixel spacing of the new reslice as the default adjuster does.
 */
public class GenericMprZoomNavigationAdjuster extends DefaultMprZoomNavigationAdjuster {

	/**
	 * Adds no behaviour of its own; it is the base of the export adjuster.
	 */
	public GenericMprZoomNavigationAdjuster(final MprImageWindowSlice slice) {
		super(slice);
	}
}
